/*
 * One picture or video in the patient's progress gallery, with its label and its place in the
 * section.
 */
package com.talsadex.patient.Model;

public class MyProgressItem {
    public enum MediaType {
        IMAGE,
        VIDEO
    }

    private String itemLabel;
    private String mediaURL;
    private MediaType mediaType;
    private Integer sortIndex;

    public MyProgressItem(String itemLabel, String mediaURL, MediaType mediaType, Integer sortIndex) {
        this.itemLabel = itemLabel;
        this.mediaURL = mediaURL;
        this.mediaType = mediaType;
        this.sortIndex = sortIndex;
    }

    public String getItemLabel() {
        return itemLabel;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }
}
