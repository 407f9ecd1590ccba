package com.talsadex.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;

import com.desmond.squarecamera.CameraActivity;
import com.desmond.squarecamera.UseImageActivity;
import com.google.gson.JsonObject;
import com.talsadex.patient.UI.Activities.ActivityPerformActivity;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.squarevideo.ui.activity.VideoActivity;
import com.talsadex.squarevideo.ui.fragment.VideoAspectRatioFragment;
import com.talsadex.squarevideo.ui.fragment.VideoFragment;
import com.talsadex.squarevideo.ui.fragment.VideoReviewFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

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
        CameraActivity camera = next(perform);
        assertEquals("/IHH/Media/Feedback", camera.getIntent().getStringExtra("directory"));
        surfaceReady(camera);

        // A 640x480 picture comes back as its centre square; Retake returns to the camera.
        camera.findViewById(com.desmond.squarecamera.R.id.camera_capture_button).performClick();
        UseImageActivity use = next(camera);
        assertEquals(480, UseImageActivity.bitmap.getWidth());
        assertEquals(480, UseImageActivity.bitmap.getHeight());
        use.findViewById(com.desmond.squarecamera.R.id.use_image_text_retake).performClick();
        returnResult(camera, use);
        assertFalse(camera.isFinishing());
        camera.findViewById(com.desmond.squarecamera.R.id.camera_capture_button).performClick();
        use = next(camera);
        use.findViewById(com.desmond.squarecamera.R.id.use_image_button).performClick();
        returnResult(camera, use);
        // The exercise screen is made again under the camera (the device turned): it neither opens
        // the camera again nor loses the photo.
        perform = recreate(perform);
        assertEquals(null, shadowOf(perform).getNextStartedActivity());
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
        JsonObject message = lastMessageOnServer();
        assertEquals("Bridges", message.get("text").getAsString());
        byte[] sent = sentMedia(message, "images");
        assertEquals(480, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
        assertEquals("[\"exe-6003\"]", api("GET", "patients/per-1001/episodes/epi-4001/exercise-sets/set-5002/workouts", null)
                .getAsJsonArray().get(0).getAsJsonObject().get("exerciseIds").toString());

        // A photo that can't be read (gone from storage) is not sent, and the exercise not
        // completed: the user is told, and the screen closes on Ok.
        ActivityPerformActivity again = startExercise("set-5002", "exe-6003", true);
        shadowOf(again).receiveResult(startedBy(again), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(saved.getParent(), "gone.jpg"))));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to upload. Please try again.", shadowOf(alert).getMessage().toString());
        idle(1000);
        assertFalse(again.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void recordedVideoReviewedAndCroppedSquare() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.VIDEO_PERMISSIONS);
        deviceHasBackCamera();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(2, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 10, 640, 480, 3, 1, 96000, 44100));
        signInToHome();
        ActivityPerformActivity perform = startExercise("set-5001", "exe-6001", false);
        VideoActivity capture = next(perform);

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
        JsonObject message = lastMessageOnServer();
        assertEquals("Heel slides", message.get("text").getAsString());
        assertArrayEquals(cropped, sentMedia(message, "video"));
    }

    @Test
    public void recordingKeptWhenTheAppGoesToTheBackground() throws Exception {
        ActivityController<VideoActivity> controller = videoCapture();
        VideoActivity capture = controller.get();
        capture.findViewById(com.talsadex.squarevideo.R.id.video_capture_record).performClick();
        idle(1000);
        controller.pause().stop().restart().resume();
        idle(100);

        // The recording is stopped, so its file is whole, and shown for review; it has the size the
        // screen chose and the crop reads (the preview size nearest 1080 high), not the profile's.
        Fragment shown = capture.getFragmentManager().findFragmentById(com.talsadex.squarevideo.R.id.fragment_container);
        assertTrue(shown instanceof VideoReviewFragment);
        String recording = "IHH/Media/Feedback/" + ((VideoReviewFragment) shown).getSystemTimeInMillis() + ".mp4";
        assertEquals("640x480", videoSize(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), recording).toPath())));
    }

    @Test
    public void cameraHeldByAnotherApp() throws Exception {
        // Another app takes the camera while the capture screen is in the background.
        ActivityController<VideoActivity> controller = videoCapture();
        controller.pause();
        CameraTakingPictures.heldByAnotherApp = true;
        controller.resume();

        // Record then starts nothing, and the timer stays still.
        VideoActivity capture = controller.get();
        capture.findViewById(com.talsadex.squarevideo.R.id.video_capture_record).performClick();
        Thread.sleep(1500);
        idle(100);
        assertEquals("00:00:00", ((TextView) capture.findViewById(com.talsadex.squarevideo.R.id.videoCaptureTimer)).getText().toString());

        // A new capture screen says it has no camera, and ends.
        VideoActivity next = videoCapture().get();
        assertEquals("Failed to get Camera", ShadowToast.getTextOfLatestToast());
        assertTrue(next.isFinishing());
    }

    @Test
    public void galleryVideoPickedAndPickedAgainAfterRotation() throws Exception {
        ActivityController<VideoActivity> controller = videoCapture();
        VideoActivity capture = controller.get();

        // A gallery item with no file behind it leaves the capture screen as it was.
        capture.findViewById(com.talsadex.squarevideo.R.id.video_capture_recent).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(capture).getNextStartedActivityForResult();
        shadowOf(capture).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "9999")));
        capture.getFragmentManager().executePendingTransactions();
        assertTrue(capture.getFragmentManager().findFragmentById(com.talsadex.squarevideo.R.id.fragment_container) instanceof VideoFragment);

        // A gallery video opens fit or fill; after a rotation, retake opens the gallery again.
        capture.findViewById(com.talsadex.squarevideo.R.id.video_capture_recent).performClick();
        gallery = shadowOf(capture).getNextStartedActivityForResult();
        shadowOf(capture).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(galleryHolds("stubs/apiserver/media/heel-slide.mp4")));
        capture.getFragmentManager().executePendingTransactions();
        assertTrue(capture.getFragmentManager().findFragmentById(com.talsadex.squarevideo.R.id.fragment_container) instanceof VideoAspectRatioFragment);
        capture = controller.recreate().get();
        capture.findViewById(com.talsadex.squarevideo.R.id.video_aspect_retake).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(capture).getNextStartedActivityForResult().intent.getAction());
    }

    @After
    public void cameraFree() {
        CameraTakingPictures.heldByAnotherApp = false;
    }

    /** The video capture screen as the exercise screen starts it, on a device with a back camera whose best profile is 720p. */
    private static ActivityController<VideoActivity> videoCapture() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.VIDEO_PERMISSIONS);
        deviceHasBackCamera();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(2, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 10, 1280, 720, 3, 1, 96000, 44100));
        return Robolectric.buildActivity(VideoActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("video_tag", "exe-6001").putExtra("video_directory", "/IHH/Media/Feedback").putExtra("activity_name", "Heel slides")).setup();
    }

    /** The host tells the preview's surface holder that its surface exists. */
    private static void surfaceReady(CameraActivity camera) {
        SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(com.desmond.squarecamera.R.id.camera_preview_container)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * The camera hands back a real 640x480 JPEG, as a device's does (Robolectric's gives no bytes);
     * it can't be opened while another app holds it, nor used once released.
     */
    @Implements(Camera.class)
    public static class CameraTakingPictures extends ShadowCamera {
        static boolean heldByAnotherApp;

        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            if (heldByAnotherApp) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void setDisplayOrientation(int degrees) {
            if (isReleased()) {
                throw new RuntimeException("Camera is being used after Camera.release() was called");
            }
            super.setDisplayOrientation(degrees);
        }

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
