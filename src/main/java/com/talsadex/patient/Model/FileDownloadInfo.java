/*
 * An entry of the media download queue: where the file comes from, where it goes, whom to tell when
 * it is done, and how many bytes are already downloaded (to resume from there).
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Manager.MediaDownloadManager;

public class FileDownloadInfo {
    private String sourceURL;
    private String destinationPath;
    private MediaDownloadManager.DownloadMediaManagerListener completionCallback;
    private long downloadSize;
    private boolean isDownloading;
    private int downloadTaskId;

    public FileDownloadInfo(String sourceURL, String destinationPath, MediaDownloadManager.DownloadMediaManagerListener completionCallback) {
        this.sourceURL = sourceURL;
        this.destinationPath = destinationPath;
        this.completionCallback = completionCallback;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public MediaDownloadManager.DownloadMediaManagerListener getCompletionCallback() {
        return completionCallback;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public int getDownloadTaskId() {
        return downloadTaskId;
    }
}
