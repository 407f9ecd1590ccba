/*
 * Wraps an FFmpeg library to load its binary and to run one fixed compression command on a video
 * file. loadBinary records success in shared preferences under a flag that isBinaryLoaded reads
 * back, so callers can check it before compressing. compressVideo builds the argument list, runs
 * it asynchronously and passes a result code to a VideoCompressedInteface when the library signals
 * finish. The success or failure callback sets a static field, and onFinish then reads it.
 */
package com.talsadex.patient.Utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

public class VideoCompressionHelper {
    /**
     * Static and shared by every compressVideo call; it starts at 0, which equals
     * VIDEO_COMPRESSION_SUCCESS.
     */
    private static int status;
    public static final int VIDEO_COMPRESSION_SUCCESS = 0;
    public static final int VIDEO_COMPRESSION_FAILURE = 1;

    /**
     * A load failure or an unsupported device leaves the preference flag unset, so isBinaryLoaded
     * keeps returning false.
     */
    public static void loadBinary(final Context context) {
        FFmpeg ffmpeg;
        ffmpeg = FFmpeg.getInstance(context);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {


                @Override
                public void onStart() {

                }

                @Override
                public void onFailure() {


                }

                @Override
                public void onSuccess() {
                    setBinaryLoadedStatus(context);

                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FFmpegNotSupportedException e) {

        }
    }

    public static void setBinaryLoadedStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Video_Compression", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ffmpeg_binary_loaded", true);
        // commit writes synchronously, and the flag persists across restarts in the
        // Video_Compression preferences.
        editor.commit();

    }

    public static boolean isBinaryLoaded(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Video_Compression", Context.MODE_PRIVATE);

        return pref.getBoolean("ffmpeg_binary_loaded", false);
    }

    public static void compressVideo(final Context context, String inputPat, String outputPat, final VideoCompressedInteface videoCompressedInteface) {

        // -y overwrites the output, scale=-1:480 sets the height to 480 with the width kept in
        // proportion, then 25 fps libx264 video at 1265.625k, and 48k stereo audio at 22050 Hz.
        String[] args = {"-y", "-i", inputPat, "-strict", "experimental", "-vf", "scale=-1:480", "-r", "25", "-vcodec", "libx264",
                "-s", "480x640", "-pix_fmt", "yuv420p",
                "-b", "1265.625k", "-ab", "48k", "-ac", "2", "-ar", "22050",
                outputPat};

        FFmpeg ffmpeg;
        ffmpeg = FFmpeg.getInstance(context);
        try {
            ffmpeg.execute(args, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    System.out.println("FFMpeg lib onStart");
                }


                @Override
                public void onProgress(String message) {
                    System.out.println("FFMpeg lib onProgress" + message);
                }

                @Override
                public void onFailure(String message) {
                    status = VIDEO_COMPRESSION_FAILURE;
                    System.out.println("FFMpeg lib onFailure" + message);

                }

                @Override
                public void onSuccess(String message) {
                    status = VIDEO_COMPRESSION_SUCCESS;
                    System.out.println("FFMpeg lib onSuccess" + message);

                }

                @Override
                public void onFinish() {
                    // onFinish reports whichever of success or failure ran last; when another
                    // command is already running the call fails at once, below.
                    videoCompressedInteface.videoCompressionDone(status);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Here the command never starts, so failure is reported at once on the calling thread.
            videoCompressedInteface.videoCompressionDone(VIDEO_COMPRESSION_FAILURE);
        }
    }

    public static abstract class VideoCompressedInteface {
        public abstract void videoCompressionDone(int status);
    }
}
