/*
 * Contract for reporting video processing progress as a number and final success.
 */
package com.talsadex.squarevideo.listener;

public interface VideoProcessingListener {
    void onProgress(double progress);
    void onCompletion(boolean success);
}
