/*
 * Stand-in for the live video visit. The visit's audio and video run on a conference service that
 * these machines can't reach, so this screen does not connect to one: it fetches the visit's room,
 * asks for the camera and the microphone, shows the local camera preview and the room, and on
 * hang-up deletes the room through the API.
 */
package com.talsadex.patient.UI.Activities;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsadex.patient.Manager.RuntimePermissionManager;
import com.talsadex.patient.Manager.VideoChatManager;
import com.talsadex.patient.Model.IHHAPI_RTCRoom;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Constants;

/**
 * Implements SurfaceHolder.Callback so that the camera is opened only once the preview surface
 * exists and is released when the surface goes away.
 */
public class VideoChatActivity extends IHH_BaseActivity implements SurfaceHolder.Callback {

    private static final String DEBUG_TAG = "VideoChatActivity";
    private static final String screenTitle = "Video Chat View";
    /**
     * onRequestPermissionsResult matches this code to tell the video request apart from other
     * requests, which go to the base class.
     */
    private static final int VIDEO_PERMISSION_REQUEST_CODE = 100;

    private String episodeId;
    private String roomId;

    private TextView statusTextView;
    private FrameLayout previewContainer;
    /**
     * Null until showCameraPreview runs; a non-null value marks that a preview surface has already
     * been added.
     */
    private SurfaceHolder previewHolder;
    /**
     * The open camera, or null when none is held; releaseCamera relies on null to make repeated
     * calls do nothing.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat);

        episodeId = getIntent().getStringExtra("episode_id");
        // Both ids go unchanged to the room fetch and to the room delete on hang-up.
        roomId = getIntent().getStringExtra("room_id");

        statusTextView = (TextView) findViewById(R.id.video_chat_status_textview);
        previewContainer = (FrameLayout) findViewById(R.id.video_chat_preview_container);
        statusTextView.setText(R.string.video_chat_connecting);

        Button hangUpButton = (Button) findViewById(R.id.video_chat_hang_up_button);
        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });

        // Only the status text reflects the result; the preview and hang-up do not depend on the
        // room being found.
        VideoChatManager.getSharedInstance().getRTCRoomWithRoomId(roomId, episodeId, new VideoChatManager.GetRTCRoomWithRoomIdListener() {
            @Override
            public void onComplete(IHHAPI_RTCRoom room) {
                statusTextView.setText(getString(R.string.video_chat_room, room.getId()));
            }

            @Override
            public void onError(AppError err) {
                statusTextView.setText(R.string.video_chat_room_unavailable);
            }
        });

        // A prompt for the permissions is answered later, so the preview starts here only if
        // access is already held. Otherwise onRequestPermissionsResult starts it once the user
        // grants access.
        RuntimePermissionManager.getInstance().checkPermissions(this, Constants.VIDEO_PERMISSIONS, Constants.VIDEO_PERMISSION_NAMES, VIDEO_PERMISSION_REQUEST_CODE);
        if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.VIDEO_PERMISSIONS)) {
            showCameraPreview();
        }
        screenName = screenTitle;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == VIDEO_PERMISSION_REQUEST_CODE) {
            // Every requested permission must be granted; a partial grant leaves the screen
            // without a preview.
            if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                showCameraPreview();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showCameraPreview() {
        // This guard makes a second call do nothing, since both onCreate and the permission result
        // can reach this method.
        if (previewHolder != null) {
            return;
        }
        SurfaceView previewView = new SurfaceView(this);
        previewContainer.addView(previewView);
        previewHolder = previewView.getHolder();
        // The camera is opened in surfaceCreated rather than here, because setPreviewDisplay needs
        // a surface that already exists.
        previewHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Any failure, such as the camera being in use, is logged and whatever was opened is
            // released. The status text and hang-up keep working.
            camera = Camera.open(getFrontCameraId());
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "Camera preview unavailable: " + e);
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is freed whenever the surface goes away, as it does when the activity stops,
        // and surfaceCreated opens it again when the surface returns.
        releaseCamera();
    }

    /**
     * The front camera faces the patient; without one the first camera is used.
     */
    private int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // For example, with a back camera at 0 and a front camera at 1 this returns 1. With only
        // one back camera the loop finds nothing and 0 is used.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    private void releaseCamera() {
        // The preview is stopped before release, and the field is set to null so that hangUp,
        // surfaceDestroyed and onDestroy can all call this in any order.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void hangUp() {
        releaseCamera();
        // The camera is freed before the network call. The screen closes in the callback whatever
        // the error, so a failed delete still ends the visit.
        VideoChatManager.getSharedInstance().deleteRTCRoomWithRoomId(roomId, episodeId, new VideoChatManager.DeleteRTCRoomListener() {
            @Override
            public void onComplete(AppError err) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the camera in case the surface callback has not run first; if it has, this call
        // does nothing.
        releaseCamera();
        super.onDestroy();
    }
}
