package com.talsadex.patient;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.desmond.squarecamera.CameraActivity;
import com.desmond.squarecamera.UseImageActivity;
import com.google.gson.JsonObject;
import com.talsadex.patient.UI.Activities.ActivityPerformActivity;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.squarevideo.ui.activity.VideoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static com.talsadex.patient.OnboardingTest.apiBytes;
import static com.talsadex.patient.OnboardingTest.apiGet;
import static com.talsadex.patient.OnboardingTest.follow;
import static com.talsadex.patient.OnboardingTest.returnResult;
import static com.talsadex.patient.OnboardingTest.signInToHome;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: a feedback photo or video sent with an exercise. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FeedbackMediaTest.CameraTakingPictures.class, FeedbackMediaTest.RecorderWritingVideo.class})
public class FeedbackMediaTest extends AppTestBase {

    @Test
    public void photoThroughCameraAndUseImageSavedAndSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.CAMERA_PERMISSIONS);
        deviceHasBackCamera();
        signInToHome();
        // Bridges (a still-image exercise) asks for a feedback photo, as the home list runs it.
        ActivityPerformActivity perform = startExercise("set-5002", "exe-6003", true);
        assertTrue(perform.findViewById(R.id.activity_perform_image_container).isShown());
        CameraActivity camera = follow(perform);
        assertEquals("/IHH/Media/Feedback", camera.getIntent().getStringExtra("directory"));
        surfaceReady(camera);

        // A 640x480 picture comes back as its centre square; Retake returns to the camera.
        camera.findViewById(com.desmond.squarecamera.R.id.camera_capture_button).performClick();
        UseImageActivity use = follow(camera);
        assertEquals(480, UseImageActivity.bitmap.getWidth());
        assertEquals(480, UseImageActivity.bitmap.getHeight());
        use.findViewById(com.desmond.squarecamera.R.id.use_image_text_retake).performClick();
        returnResult(camera, use);
        assertFalse(camera.isFinishing());
        camera.findViewById(com.desmond.squarecamera.R.id.camera_capture_button).performClick();
        use = follow(camera);
        use.findViewById(com.desmond.squarecamera.R.id.use_image_button).performClick();
        returnResult(camera, use);
        returnResult(perform, camera);

        File saved = new File(Environment.getExternalStorageDirectory(), "IHH/Media/Feedback/exe-6003.jpg");
        assertEquals(saved.getPath(), shadowOf(camera).getResultIntent().getData().getPath());
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(480, photo.getWidth());
        assertEquals(480, photo.getHeight());

        // The photo goes to the therapist as a progress message, and the exercise is completed.
        waitFor(perform::isFinishing);
        assertEquals(Constants.RESPONSE_EXERCISE_COMPLETED, shadowOf(perform).getResultCode());
        JsonObject message = sentMessage();
        assertEquals("Bridges", message.get("text").getAsString());
        byte[] sent = sentMedia(message, "images");
        assertEquals(480, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
        assertEquals("[\"exe-6003\"]", apiGet("patients/per-1001/episodes/epi-4001/exercise-sets/set-5002/workouts")
                .getAsJsonArray().get(0).getAsJsonObject().get("exerciseIds").toString());
    }

    @Test
    public void recordedVideoReviewedAndCroppedSquare() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.VIDEO_PERMISSIONS);
        deviceHasBackCamera();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(2, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 10, 640, 480, 3, 1, 96000, 44100));
        signInToHome();
        ActivityPerformActivity perform = startExercise("set-5001", "exe-6001", false);
        VideoActivity capture = follow(perform);

        // Record, then Done: the clip is reviewed and used.
        capture.findViewById(com.talsadex.squarevideo.R.id.video_capture_record).performClick();
        idle(1000);
        capture.findViewById(com.talsadex.squarevideo.R.id.video_capture_close).performClick();
        idle(100);
        capture.findViewById(com.talsadex.squarevideo.R.id.video_review_use).performClick();
        returnResult(perform, capture);

        // ffmpeg crops it to the square of its shorter side; then it is sent and the exercise completed.
        waitFor(perform::isFinishing);
        assertEquals(Constants.RESPONSE_EXERCISE_COMPLETED, shadowOf(perform).getResultCode());
        byte[] cropped = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "IHH/Media/Feedback/exe-6001.mp4").toPath());
        assertEquals("480x480", videoSize(cropped));
        JsonObject message = sentMessage();
        assertEquals("Heel slides", message.get("text").getAsString());
        assertArrayEquals(cropped, sentMedia(message, "video"));
    }

    /** The exercise screen as the home list starts it for one exercise of a set. */
    static ActivityPerformActivity startExercise(String setId, String exerciseId, boolean last) {
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityPerformActivity.class)
                .putExtra("exercise_set_id", setId).putExtra("exercise_id", exerciseId).putExtra("is_last_exercise", last)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return follow(null);
    }

    /** The message the patient sent, once it has reached the server (after the two of the data file). */
    static JsonObject sentMessage() throws Exception {
        String path = "patients/per-1001/episodes/epi-4001/messages";
        waitFor(() -> apiGet(path).getAsJsonObject().getAsJsonArray("items").size() > 2);
        return apiGet(path).getAsJsonObject().getAsJsonArray("items").get(2).getAsJsonObject();
    }

    /** The media file of the message as the therapist gets it from the server. */
    static byte[] sentMedia(JsonObject message, String kind) throws Exception {
        return apiBytes("patients/per-1001/episodes/epi-4001/messages/" + message.get("objectId").getAsString() + "/media/"
                + message.getAsJsonArray(kind).get(0).getAsString());
    }

    /** Width x height of a video, as ffprobe reads it. */
    static String videoSize(byte[] video) throws Exception {
        File file = File.createTempFile("video", ".mp4");
        Files.write(file.toPath(), video);
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=s=x:p=0", file.getPath()).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
            return out.readLine();
        }
    }

    /** The host's gallery holds a copy of the sample video; its content Uri, as the gallery hands it back. */
    static Uri galleryHolds(String sample) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        File clip;
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            clip = new File(row.getString(0));
        }
        clip.getParentFile().mkdirs();
        Files.copy(Paths.get(sample), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return uri;
    }

    /** The host tells the preview's surface holder that its surface exists. */
    private static void surfaceReady(CameraActivity camera) {
        SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(com.desmond.squarecamera.R.id.camera_preview_container)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The device's camera, as the host reports it. */
    static void deviceHasBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The camera hands back a real 640x480 JPEG, as a device's does (Robolectric's gives no bytes). */
    @Implements(Camera.class)
    public static class CameraTakingPictures extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(200, 120, 40));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }
    }

    /** The recorder leaves a real video of its set size in its output file when stopped, as a device's does. */
    @Implements(MediaRecorder.class)
    public static class RecorderWritingVideo extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            super.stop();
            try {
                Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=" + getVideoWidth() + "x" + getVideoHeight() + ":rate=10",
                        "-t", "1", "-pix_fmt", "yuv420p", getOutputPath()).redirectErrorStream(true)
                        .redirectOutput(new File("/dev/null")).start();
                ffmpeg.waitFor();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
