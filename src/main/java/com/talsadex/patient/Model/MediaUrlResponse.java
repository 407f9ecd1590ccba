/*
 * The API's answer to a media upload request: the URL to upload the file to.
 */
package com.talsadex.patient.Model;

public class MediaUrlResponse {
    private String uploadUrl;

    public String getUploadUrl() {
        return uploadUrl;
    }
}
