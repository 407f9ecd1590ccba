/*
 * The material of a resource: a web link (url) or a media file (mediaUrl, protocol-relative, with its
 * MIME type). mediaStatus (0 = none, 1 = queued, 2 = downloaded) and mediaLocalPath are set by the
 * app only; a copy from the server leaves them null and the repository keeps the stored values. It is
 * Serializable (through BaseModel) because screens pass it in an Intent.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import com.talsadex.patient.Utility.Constants;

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

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getVideoText() {
        return videoText;
    }

    public boolean isVideoAspectFill() {
        return videoAspectFill;
    }

    public int getMediaStatus() {
        return mediaStatus == null ? Constants.MEDIA_STATUS_NOT_DOWNLOADED : mediaStatus;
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
