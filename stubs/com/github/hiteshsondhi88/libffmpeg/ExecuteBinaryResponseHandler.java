// Replacement for libffmpeg's ExecuteBinaryResponseHandler: the callbacks of FFmpeg.execute, which
// callers override.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /**
     * One line of ffmpeg's output (its log and progress lines).
     */
    public void onProgress(String message) {
    }

    /**
     * ffmpeg exited with 0; the message is its whole output.
     */
    public void onSuccess(String message) {
    }

    /**
     * ffmpeg could not run or exited with another code; the message is its whole output.
     */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
