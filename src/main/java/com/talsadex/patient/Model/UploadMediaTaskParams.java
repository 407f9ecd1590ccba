/*
 * What UploadMediaTask uploads: the file, its MIME type, and the URL to PUT it to.
 */
package com.talsadex.patient.Model;

import java.io.File;

public class UploadMediaTaskParams {
    private String uploadUrl;
    private File uploadFile;
    private String mediaType;

    public UploadMediaTaskParams(String uploadUrl, File uploadFile, String mediaType) {
        this.uploadUrl = uploadUrl;
        this.uploadFile = uploadFile;
        this.mediaType = mediaType;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public File getUploadFile() {
        return uploadFile;
    }

    public String getMediaType() {
        return mediaType;
    }
}
