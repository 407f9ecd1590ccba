/*
 * A message in an episode's conversation, from the patient or from a therapist, or a system message
 * (systemType "progress"). Media are lists of media ids. episodeId, read, mediaGUID, localMediaUrl
 * and uploadUrl are kept by the app; the repository keeps them when the server's copy is saved again.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.Date;

public class IHHAPI_Message extends BaseModel {
    private String objectId;
    private String episodeId;
    private String text;
    /**
     * Each media kind has its own array, and any of them is null unless it is set or arrives with
     * the message.
     */
    private String[] images;
    private String[] video;
    private String[] audio;
    private String[] pdf;
    private boolean fromPatient;
    private IHHAPI_Patient patientSender;
    private IHHAPI_Therapist therapistSender;
    private Date timestamp;
    private boolean system;
    private String systemType;
    /**
     * Because read is a primitive boolean, a message built here, or one read without the field,
     * starts as unread (false).
     */
    private boolean read;
    /**
     * mediaGUID, localMediaUrl and uploadUrl are only changed through their setters, so they stay
     * null until the app assigns them.
     */
    private String mediaGUID;
    private String localMediaUrl;
    private String uploadUrl;

    /**
     * The empty constructor lets the app build an outgoing message with the setters. Any field
     * that is not set stays at its default: null for objects and arrays, false for the flags.
     */
    public IHHAPI_Message() {
    }

    public String getObjectId() {
        return objectId;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the array itself, not a copy, so a caller that changes an element also changes this
     * message.
     */
    public String[] getImages() {
        return images;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public String[] getVideo() {
        return video;
    }

    public void setVideo(String[] video) {
        this.video = video;
    }

    public String[] getAudio() {
        return audio;
    }

    public void setAudio(String[] audio) {
        this.audio = audio;
    }

    /**
     * pdf has a getter but no setter in this class, so a message built with the empty constructor
     * keeps it null.
     */
    public String[] getPdf() {
        return pdf;
    }

    public boolean isFromPatient() {
        return fromPatient;
    }

    public void setFromPatient(boolean fromPatient) {
        this.fromPatient = fromPatient;
    }

    public IHHAPI_Patient getPatientSender() {
        return patientSender;
    }

    public void setPatientSender(IHHAPI_Patient patientSender) {
        this.patientSender = patientSender;
    }

    /**
     * No setter exists for therapistSender, so on a locally built message it stays null;
     * patientSender is the only sender the app can assign.
     */
    public IHHAPI_Therapist getTherapistSender() {
        return therapistSender;
    }

    /**
     * The constructor sets no time and there is no setter, so timestamp is null on a locally built
     * message.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getMediaGUID() {
        return mediaGUID;
    }

    public void setMediaGUID(String mediaGUID) {
        this.mediaGUID = mediaGUID;
    }

    public String getLocalMediaUrl() {
        return localMediaUrl;
    }

    public void setLocalMediaUrl(String localMediaUrl) {
        this.localMediaUrl = localMediaUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
}
