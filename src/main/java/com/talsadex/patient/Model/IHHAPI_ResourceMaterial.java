/*
 * The material of a resource: a web link (url) or a media file (mediaUrl, protocol-relative, with its
 * MIME type). mediaStatus (0 = none, 1 = queued, 2 = downloaded) and mediaLocalPath are set by the
 * app only; a copy from the server leaves them null and the repository keeps the stored values. It is
 * Serializable (through BaseModel) because screens pass it in an Intent.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

public class IHHAPI_ResourceMaterial extends BaseModel {
    private String id;
    private String name;
    private String title;
    private String url;
    private String mediaUrl;
    private String mediaType;
    private String mediaName;
    private String videoText;
    private boolean videoAspectFill;
    private Integer mediaStatus;
    private String mediaLocalPath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public String getVideoText() {
        return videoText;
    }

    public void setVideoText(String videoText) {
        this.videoText = videoText;
    }

    public boolean isVideoAspectFill() {
        return videoAspectFill;
    }

    public void setVideoAspectFill(boolean videoAspectFill) {
        this.videoAspectFill = videoAspectFill;
    }

    public int getMediaStatus() {
        return mediaStatus == null ? 0 : mediaStatus;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public String getMediaLocalPath() {
        return mediaLocalPath;
    }

    public void setMediaLocalPath(String mediaLocalPath) {
        this.mediaLocalPath = mediaLocalPath;
    }
}
