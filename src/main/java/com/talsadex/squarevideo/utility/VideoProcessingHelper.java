/*
 * Runs FFmpeg jobs through the libffmpeg wrapper to turn recordings into square or size-limited
 * MP4 files, reporting progress and completion to a VideoProcessingListener. cropVideo crops a
 * square from the top-left corner. compressVideo caps the larger side at MAX_SIZE.
 * scaleAndCropVideo scales the shorter side to MAX_SIZE and center-crops a MAX_SIZE square. The
 * last two first prepare a MediaPlayer to learn the source size. Progress comes from FFmpeg's log
 * lines, and the listener and total duration are static, so each new job overwrites what the
 * previous one left.
 */
package com.talsadex.squarevideo.utility;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.talsadex.squarevideo.listener.VideoProcessingListener;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoProcessingHelper {
    /**
     * The duration of the running job's input, read from its "Duration:" line.
     */
    private static Double totalDurationOfVideo;
    /**
     * Target side length in pixels for scaling and square output.
     */
    private static int MAX_SIZE = 1080;
    /**
     * Set only by loadBinary. stopCropping needs loadBinary to have run first.
     */
    private static FFmpeg ffmpeg;
    /**
     * Listener of the most recently started job. stopCropping reports to it.
     */
    private static VideoProcessingListener videoProcessingListener;

    /**
     * The Android media scanner skips directories that contain a file with this name, so
     * intermediate clips stay out of galleries.
     */
    private static final String NOMEDIA = ".nomedia";

    /**
     * Each load outcome is only printed. On an unsupported device the exception is swallowed, so
     * callers get no signal either way.
     */
    public static void loadBinary(Context context) {
        ffmpeg = FFmpeg.getInstance(context);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                    System.out.println("FFMpeg lib binary onStart");
                }

                @Override
                public void onFailure() {
                    System.out.println("FFMpeg lib binary onFailure");
                }

                @Override
                public void onSuccess() {
                    System.out.println("FFMpeg lib binary onSuccess");
                }

                @Override
                public void onFinish() {
                    System.out.println("FFMpeg lib binary onFinish");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // FFmpeg is not supported by this device; ignored
        }
    }

    /**
     * Reports a failed completion only when the wrapper says it killed a running process. If
     * nothing was running, the listener is not called.
     */
    public static void stopCropping() {
        if (ffmpeg.killRunningProcesses()){
            videoProcessingListener.onCompletion(false);
        }
    }

    public static void cropVideo(Activity context, Camera.Size recordingSize, String videoPath,
                                 String outputPath, final long vidFileName,
                                 final String targetDirectory,
                                 final VideoProcessingListener videoProcessingListener) {
        System.out.println("Video converison : " + videoPath + " " + outputPath);
        // Stored statically so stopCropping can notify this job's listener.
        VideoProcessingHelper.videoProcessingListener = videoProcessingListener;

        // The marker path is the storage path with targetDirectory appended directly.
        addNoMediaFile(Environment.getExternalStorageDirectory().getPath() + targetDirectory);

        int width;
        // Square side is the shorter side of the recording
        if (recordingSize.height > recordingSize.width) {
            width = recordingSize.width;
        } else {
            width = recordingSize.height;
        }

        // -y lets FFmpeg overwrite an existing output file. The crop filter is combined with a
        // fixed 2000k video bitrate and the ultrafast preset.
        String[] cmd = {"-y", "-i", videoPath, "-vcodec", "libx264", "-b:v", "2000k", "-vf",
                "crop=" + width + ":" + width + ":0:0", "-threads", "5", "-preset", "ultrafast",
                "-strict", "-2", outputPath};
        //-i :input file url
        // crop=w:h:x:y

        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    System.out.println("FFMpeg lib onStart");
                }

                @Override
                public void onProgress(String message) {
                    System.out.println("FFMpeg lib onProgress" + message);
                    calculateProcessInPercentage(message, videoProcessingListener);
                }

                @Override
                public void onFailure(String message) {
                    System.out.println("FFMpeg lib onFailure" + message);
                    // Removes the raw <vidFileName>.mp4 before reporting failure, so a failed crop
                    // leaves no raw clip behind.
                    new File(Environment.getExternalStorageDirectory().getPath() + "/"
                            + targetDirectory + "/" + vidFileName + ".mp4").delete();
                    videoProcessingListener.onCompletion(false);
                }

                @Override
                public void onSuccess(String message) {
                    System.out.println("FFMpeg lib onSuccess" + message);
                    // The raw clip is also removed on success, once the cropped output exists.
                    VideoProcessingHelper.deleteVideo(
                            Environment.getExternalStorageDirectory().getPath() + "/"
                                    + targetDirectory + "/"
                                    + vidFileName + ".mp4");
                    videoProcessingListener.onCompletion(true);
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes asynchronously. The command is built only after the player has prepared and
     * reported the source's size.
     */
    public static void compressVideo(final Context context, final String videoPath,
                                     final String compressedVideoPath,
                                     final VideoProcessingListener videoProcessingListener) {
        VideoProcessingHelper.videoProcessingListener = videoProcessingListener;

        //create media player in android which is nothing but class for controlling audio and video
        MediaPlayer mp = new MediaPlayer();
        try {
            //media player source currently assigned to as video path
            mp.setDataSource(videoPath);
            //Prepare the player asynchronously so that it doesn't block the UI
            mp.prepareAsync();

            //setOnPreparedListener to listen callback when is when media player is ready
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                //onPrepared callback then we 'll be able to get the width and height of original video
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Width and height are valid only after preparation, so the compress command
                    // cannot be built earlier.
                    int vidImageWidth = mediaPlayer.getVideoWidth();
                    int vidImageHeight = mediaPlayer.getVideoHeight();
                    FFmpeg ffmpeg = FFmpeg.getInstance(context);
                    try {
                        ffmpeg.execute(
                                getCompressCommand(videoPath, vidImageWidth, vidImageHeight,
                                        compressedVideoPath),
                                new ExecuteBinaryResponseHandler() {
                                    @Override
                                    public void onSuccess(String s) {
                                        System.out.println("FFMpeg lib onSuccess" + s);
                                        videoProcessingListener.onCompletion(true);
                                    }

                                    @Override
                                    public void onProgress(String s) {
                                        System.out.println("FFMpeg lib onProgress" + s);
                                        calculateProcessInPercentage(s, videoProcessingListener);
                                    }

                                    @Override
                                    public void onFailure(String s) {
                                        System.out.println("FFMpeg lib onFailure" + s);
                                        videoProcessingListener.onCompletion(false);
                                    }

                                    @Override
                                    public void onStart() {
                                        System.out.println("FFMpeg lib onStart");
                                    }

                                    @Override
                                    public void onFinish() {
                                    }
                                });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                    }
                }
            });


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like compressVideo, this learns the source size from a prepared MediaPlayer, then builds its
     * command with a scale factor derived from the shorter side.
     */
    public static void scaleAndCropVideo(final Activity context, final String videoPath,
                                         final String compressedVideoPath,
                                         final String targetDirectory,
                                         final VideoProcessingListener videoProcessingListener) {
        VideoProcessingHelper.videoProcessingListener = videoProcessingListener;

        addNoMediaFile(Environment.getExternalStorageDirectory().getPath() + targetDirectory);

        //create media player in android which is nothing but class for controlling audio and video
        MediaPlayer mp = new MediaPlayer();
        try {
            //media player source currently assigned to as video path
            mp.setDataSource(videoPath);
            //Prepare the player asynchronously so that it doesn't block the UI
            mp.prepareAsync();

            //setOnPreparedListener to listen callback when is when media player is ready
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    int originalVideoWidth = mediaPlayer.getVideoWidth();
                    int originalVideoHeight = mediaPlayer.getVideoHeight();
                    float ratio;
                    //Scale factor that brings the shorter side to MAX_SIZE
                    if (originalVideoWidth > originalVideoHeight) {
                        // For example, 1280x720 gives 1080 / 720 = 1.5, and a portrait 720x1280
                        // gives 1080 / 720 = 1.5 too.
                        ratio = (float) MAX_SIZE / originalVideoHeight;
                    } else {
                        ratio = (float) MAX_SIZE / originalVideoWidth;
                    }

                    // Both callbacks report to the listener passed here, while the static field
                    // also names it for stopCropping.
                    FFmpeg ffmpeg = FFmpeg.getInstance(context);
                    try {
                        ffmpeg.execute(
                                getScaleCropCommand(videoPath, originalVideoWidth,
                                        originalVideoHeight, ratio,
                                        compressedVideoPath),
                                new ExecuteBinaryResponseHandler() {
                                    @Override
                                    public void onSuccess(String s) {
                                        videoProcessingListener.onCompletion(true);
                                    }

                                    @Override
                                    public void onProgress(String s) {
                                        System.out.println("FFMpeg lib onProgress" + s);
                                        calculateProcessInPercentage(s, videoProcessingListener);
                                    }

                                    @Override
                                    public void onFailure(String s) {
                                        videoProcessingListener.onCompletion(false);
                                    }

                                    @Override
                                    public void onStart() {
                                        System.out.println("FFMpeg lib onStart");
                                    }

                                    @Override
                                    public void onFinish() {
                                    }
                                });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every branch re-encodes to 25 fps H.264 yuv420p at 1265.625k video and 48k stereo audio at
     * 22050 Hz. Only the scale filter differs between branches.
     */
    private static String[] getCompressCommand(String videoPath, int originalVideoWidth,
                                               int originalVideoHeight, String outputPath) {


        //Keep the original size if it fits within MAX_SIZE, otherwise scale the longer side down to MAX_SIZE
        String[] cmdForCompression;
        if (originalVideoWidth <= MAX_SIZE && originalVideoHeight <= MAX_SIZE) {
            // For example, 640x480 stays scale=640:480.
            String imageOriginalWidthAndHeight = originalVideoWidth + ":" + originalVideoHeight;
            cmdForCompression =
                    new String[]{"-y", "-i", videoPath, "-strict", "experimental", "-vf",
                            "scale=" + imageOriginalWidthAndHeight, "-r", "25", "-vcodec",
                            "libx264", "-pix_fmt", "yuv420p", "-b", "1265.625k", "-ab", "48k", "-ac",
                            "2", "-ar", "22050",
                            outputPath};
        } else if (originalVideoWidth > originalVideoHeight) {
            // In FFmpeg's scale filter, -1 derives the other side from the aspect ratio. For
            // example, 1920x1080 becomes 1080 wide and about 608 high.
            cmdForCompression =
                    new String[]{"-y", "-i", videoPath, "-strict", "experimental", "-vf",
                            "scale=" + MAX_SIZE + ":-1", "-r", "25", "-vcodec",
                            "libx264", "-pix_fmt", "yuv420p",
                            "-b", "1265.625k", "-ab", "48k", "-ac", "2", "-ar", "22050",
                            outputPath};
        } else {
            // Portrait or square inputs above MAX_SIZE get their height set to MAX_SIZE, and the
            // width follows the aspect ratio.
            cmdForCompression =
                    new String[]{"-y", "-i", videoPath, "-strict", "experimental", "-vf",
                            "scale=-1:" + MAX_SIZE, "-r", "25", "-vcodec",
                            "libx264", "-pix_fmt", "yuv420p", "-b",
                            "1265.625k", "-ab", "48k", "-ac", "2", "-ar", "22050",
                            outputPath};
        }
        return cmdForCompression;
    }

    private static String[] getScaleCropCommand(String videoPath, int originalVideoWidth,
                                                int originalVideoHeight, float ratio,
                                                String outputPath) {

        // Casting truncates. 1280x720 at ratio 1.5 gives exactly 1920x1080.
        int imageWidthDynamicValue = (int) (originalVideoWidth * ratio);
        int imageHeightDynamicValue = (int) (originalVideoHeight * ratio);
        String imageWidthHeightDynamicValues =
                imageWidthDynamicValue + ":" + imageHeightDynamicValue;
        String[] cmdForScalingAndCropping;
        // Sources within MAX_SIZE on both sides are only re-encoded at their own size, with no
        // crop, so the output is not square unless the input was.
        if (originalVideoWidth <= MAX_SIZE && originalVideoHeight <= MAX_SIZE) {
            String imageOriginalWidthAndHeight = originalVideoWidth + ":" + originalVideoHeight;
            cmdForScalingAndCropping =
                    new String[]{"-y", "-i", videoPath, "-strict", "experimental", "-vf",
                            "scale=" + imageOriginalWidthAndHeight, "-r", "25", "-vcodec",
                            "libx264", "-pix_fmt", "yuv420p", "-b", "1265.625k", "-ab", "48k", "-ac",
                            "2", "-ar", "22050",
                            outputPath};
        } else if (originalVideoWidth > originalVideoHeight) {
            // Landscape: after scaling, the crop is centered horizontally. 1920x1080 gives
            // crop=1080:1080:420:0.
            cmdForScalingAndCropping =
                    new String[]{"-y", "-i", videoPath, "-vcodec", "libx264", "-b:v", "2000k", "-vf",
                            "scale=" + imageWidthHeightDynamicValues + " , crop=" + MAX_SIZE + ":" +
                                    MAX_SIZE + ":" + (imageWidthDynamicValue - MAX_SIZE) / 2 + ":0",
                            "-threads", "5", "-preset", "ultrafast", "-strict", "-2",
                            outputPath};
        } else {
            // Portrait, and square inputs above MAX_SIZE: the crop is centered vertically.
            // 720x1280 scales to 1080x1920 and crops at 0:420. A 2000x2000 input scales to
            // 1080x1080 and crops at 0:0.
            cmdForScalingAndCropping =
                    new String[]{"-y", "-i", videoPath, "-vcodec", "libx264", "-b:v", "2000k", "-vf",
                            "scale=" + imageWidthHeightDynamicValues + " , crop=" + MAX_SIZE + ":" +
                                    MAX_SIZE + ":0" + ":" + (imageHeightDynamicValue - MAX_SIZE) / 2,
                            "-threads", "5", "-preset", "ultrafast", "-strict", "-2",
                            outputPath};
        }
        return cmdForScalingAndCropping;
    }

    /**
     * Deletes only when the path exists. The boolean result of delete is ignored.
     */
    public static void deleteVideo(String videoPath) {
        //Perform this operation only for local files
        if (checkIfLocalFile(videoPath)) {
            new File(videoPath).delete();
        }
    }

    /**
     * True for any existing path, including a directory. Paths that are not files on the device
     * are never deleted.
     */
    public static boolean checkIfLocalFile(String videoPath) {
        if (new File(videoPath).exists()) {
            return true;
        }
        return false;
    }

    /**
     * Creates missing parent directories, then an empty marker file. Any failure is printed and
     * otherwise ignored.
     */
    private static void addNoMediaFile(String directoryPath) {
        try {
            File file = new File(directoryPath + File.separator + NOMEDIA);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Duration check runs first, so a log line that carries the duration also refreshes the
     * total before time= is read. A total of 0.0 means no duration has been seen, and nothing is
     * reported.
     */
    private static void calculateProcessInPercentage(String message,
                                                     VideoProcessingListener videoProcessingListener) {

        double totalDuration = getTotalDurationOfVideo(message);
        if (totalDuration == 0.0) {
            return;
        }

        // The lookbehind takes the digits, colons and dots that follow "time=", such as
        // "00:00:05.20"; "time=N/A" or a negative time matches empty and is skipped.
        Pattern pattern = Pattern.compile("(?<=time=)[\\d:.]*");
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            if (matcher.group(0).isEmpty()) {
                continue;
            }
            double outputTime = getTimeInSeconds(matcher.group(0));
            // For example, Duration 00:00:10.00 gives 10 s, and time=00:00:05.20 gives 5.2 s,
            // reporting 52.0.
            double progress = (outputTime / totalDuration) * 100;

            System.out.printf("FFMPEG Progress: %.2f%%%n", progress);
            videoProcessingListener.onProgress(progress);
        }

    }

    /**
     * Expects three colon-separated fields as hours, minutes and seconds. "01:02:03.5" gives 3600
     * + 120 + 3.5 = 3723.5.
     */
    private static Double getTimeInSeconds(String time) {
        String[] arr = time.split(":");
        double seconds = (Integer.parseInt(arr[0]) * 3600) + (Integer.parseInt(arr[1]) * 60)
                + Double.parseDouble(arr[2]);
        System.out.println("FFMPEG Progress: " + seconds + " seconds.");
        return seconds;
    }

    private static double getTotalDurationOfVideo(String message) {

        // Captures everything after "Duration: " up to the next comma. For "Duration: 00:00:10.00,
        // start: ..." that is "00:00:10.00".
        Pattern pattern = Pattern.compile("(?<=Duration: )[^,]*");
        Matcher matcher = pattern.matcher(message);

        // A job's own "Duration:" line replaces the total kept from an earlier job.
        if (matcher.find()) {
            totalDurationOfVideo = getTimeInSeconds(matcher.group(0));
            System.out.println("FFMPEG Progress Duration total: " + matcher.group(0));
            return totalDurationOfVideo;
        } else if (totalDurationOfVideo != null && totalDurationOfVideo != 0.0) {
            System.out.println("FFMPEG Progress Duration total: " + totalDurationOfVideo);
            return totalDurationOfVideo;
        }

        // Before any Duration line has been seen, progress reporting is skipped.
        return 0.0;
    }
}
