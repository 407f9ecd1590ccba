package com.talsadex.patient;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

/** Job 13: a feedback photo or video sent with an exercise. */
public class FeedbackMediaTest extends AppTestBase {

    /** The device's camera, as the host reports it. */
    static void deviceHasBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }
}
