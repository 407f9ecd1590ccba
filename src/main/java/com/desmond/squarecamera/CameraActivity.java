/*
 * Opens the back camera (or camera 0 when there is no back camera) once the preview surface
 * exists, and releases it when the surface or the activity goes away; the preview sits in a square
 * box as wide as the screen. A capture decodes the JPEG bytes, crops the centre square and rotates
 * it by the same angle the preview uses. It then hands the picture to UseImageActivity through
 * that class's static bitmap field, along with the caller's filename and directory. An OK result
 * from there is passed on to this activity's caller and ends it; any other result restarts the
 * preview for a retake.
 */
package com.desmond.squarecamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Takes a square photo: a square camera preview and a capture button. The picture is cropped
 * square and handed to UseImageActivity, which saves it under the caller's "directory" (passed on
 * as "targetDirectory") with the caller's "filename"; its result, the saved image's Uri, goes back
 * to the caller. Retake there returns to the camera.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    private static final String DEBUG_TAG = "CameraActivity";
    /**
     * Request code that onActivityResult matches to recognise UseImageActivity's answer.
     */
    private static final int REQUEST_USE_IMAGE = 1;

    private String filename;
    private String directory;

    private SurfaceHolder previewHolder;
    private Camera camera;
    /**
     * Set by startCamera before the display orientation is computed, because getRotation reads it;
     * cropSquare reads it again after each capture.
     */
    private int cameraId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Either extra may be missing, in which case it stays null; both are passed on to
        // UseImageActivity unchanged.
        filename = getIntent().getStringExtra("filename");
        directory = getIntent().getStringExtra("directory");

        FrameLayout previewContainer = (FrameLayout) findViewById(R.id.camera_preview_container);
        // The container is made width × width pixels, for example 1080 × 1080 on a screen 1080
        // pixels wide, so the preview shows as a square.
        int side = getResources().getDisplayMetrics().widthPixels;
        previewContainer.setLayoutParams(new LinearLayout.LayoutParams(side, side));
        SurfaceView previewView = new SurfaceView(this);
        previewContainer.addView(previewView);
        previewHolder = previewView.getHolder();
        previewHolder.addCallback(this);

        findViewById(R.id.camera_capture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera whenever the surface goes away; surfaceCreated opens it again when the
        // surface comes back.
        releaseCamera();
    }

    /**
     * Any failure here, such as no camera or a camera already in use, is logged, and whatever was
     * opened is released. That leaves camera null, so the next capture press retries.
     */
    private void startCamera() {
        try {
            cameraId = getBackCameraId();
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(getRotation());
            camera.setPreviewDisplay(previewHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "Camera unavailable: " + e);
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns the index of the first back-facing camera, or 0 when none faces back, whatever
     * camera 0 is.
     */
    private int getBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Degrees that turn the camera's image upright on the current display.
     */
    private int getRotation() {
        int degrees = 0;
        // Display rotation in degrees. Example: a back camera mounted at 90 on a device in
        // portrait (0) gives (90 − 0 + 360) % 360 = 90, and in landscape (90) gives 0. A front
        // camera at 270 in portrait gives (360 − 270) % 360 = 90.
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // An index beyond the camera count leaves info at its default values instead of failing.
        if (cameraId < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(cameraId, info);
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void takePicture() {
        // With no open camera, a press only tries to open it again; a later press takes the
        // picture.
        if (camera == null) {
            startCamera();
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera takenCamera) {
                // Null data and bytes that do not decode both count as no picture.
                Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (picture == null) {
                    Toast.makeText(CameraActivity.this, R.string.squarecamera_no_picture, Toast.LENGTH_SHORT).show();
                    // Taking a picture stops the preview, so the preview is restarted to allow
                    // another try.
                    camera.startPreview();
                    return;
                }
                useImage(cropSquare(picture));
            }
        });
    }

    /**
     * The centre square of the picture, turned upright.
     */
    private Bitmap cropSquare(Bitmap picture) {
        // Example: a 1600 × 1200 picture gives side 1200 and offsets (200, 0). The rotation is
        // applied to the square crop, so the result stays square.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        Matrix matrix = new Matrix();
        matrix.postRotate(getRotation());
        return Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side, matrix, true);
    }

    private void useImage(Bitmap squarePicture) {
        // The bitmap goes through a static field, not the Intent, and is set before the next
        // activity starts.
        UseImageActivity.bitmap = squarePicture;
        Intent intent = new Intent(this, UseImageActivity.class);
        intent.putExtra(UseImageActivity.INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(UseImageActivity.INTENT_EXTRA_TARGET_DIRECTORY, directory);
        startActivityForResult(intent, REQUEST_USE_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, including a cancel, counts as a retake and resumes the preview if the
        // camera is still open.
        if (requestCode == REQUEST_USE_IMAGE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else if (camera != null) {
            // Retake: back to the live preview.
            camera.startPreview();
        }
    }

    @Override
    protected void onDestroy() {
        // releaseCamera does nothing when the surface callback has already released the camera, so
        // calling it twice is harmless.
        releaseCamera();
        super.onDestroy();
    }
}
