/*
 * Records video from the device camera into a square frame inside a fragment, or lets the user
 * pick an existing video from the gallery, then hands either one to a follow-up fragment. The
 * camera is opened when the view is built and again on resume, surface creation, flip and filter
 * changes, and it is released on pause. startRecording releases it, and prepareMediaRecorder
 * reopens it, unlocks it and gives it to a MediaRecorder. Recording state lives in the flags
 * recordingInitiated, isRecording and recordingPaused, which onRecordClicked, onPause and the
 * close button read and change. On API 24 and up the record button pauses and resumes, and the
 * close button stops recording and shows the review; below that the record button stops recording.
 */
package com.talsadex.squarevideo.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsadex.squarevideo.R;
import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.utility.RecordTimer;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoFragment extends Fragment implements View.OnClickListener, RecordTimer.TickListener {
    /**
     * Argument key for a folder name relative to the external storage root; it is used to build
     * the output path and create the folder, and it is passed on to the next fragments.
     */
    private static final String TARGET_DIRECTORY_KEY = "targetDirectory";
    /**
     * Matched in onActivityResult to recognise the result of the gallery picker started by
     * showGalleryPicker.
     */
    private static final int SELECT_VIDEO_ACTIVITY_REQUEST_CODE = 203;
    public static final String VIDEO_KEY = "video";
    public static final String CAMERA_ID_KEY = "camera_id";
    public static final String ACTIVITY_NAME_KEY = "activity_name";
    public static final String TAG = VideoFragment.class.getSimpleName();
    /**
     * Shared by every instance. getCameraInstance returns this field after an open; a failed open
     * returns the camera this fragment still holds, or null once it has been released.
     */
    static Camera camera = null;
    /**
     * Static, so other code can read the size last chosen; written in initializeViews and again in
     * prepareMediaRecorder.
     */
    public static Camera.Size recordingSize;
    /**
     * Set in prepareMediaRecorder to the same path given to the recorder as its output file; stays
     * the empty string until a recording is prepared.
     */
    public static String videoPath = "";

    /**
     * Target height for getDesiredResolution, which picks the supported size whose height is
     * nearest to it; it is also the starting difference there.
     */
    private final int MAX_HEIGHT = 1080;

    private MediaMetadataRetriever retriever;
    private MyCameraSurfaceView myCameraSurfaceView;
    private FrameLayout myCameraPreview;

    /**
     * recordingInitiated becomes true on the first record press and is reset only by a failed
     * start; isRecording is true while frames are written; recordingPaused is true only between a
     * pause and a resume on API 24 and up.
     */
    private boolean isRecording, recordingPaused, recordingInitiated, isGrayScaleEnabled;

    private ImageView record, swapCamera, filterCamera, recentVideo;
    private TextView closeButton;
    private TextView timerTextView, clickToStartTextView;
    private RecordTimer recordTimer;

    private MediaRecorder mediaRecorder;
    private Camera myCamera;

    /**
     * Holds a CameraInfo facing constant that is passed straight to Camera.open as the camera id;
     * saved in onSaveInstanceState and restored in onCreate.
     */
    private int mCameraID;
    private int displayOrientation;

    private File[] files;
    private SurfaceHolder surfaceHolder;
    private Handler handler;

    /**
     * Start time in milliseconds that names the output file "<millis>.mp4"; popFragment rebuilds
     * the path from it and showVideoReviewFragment passes it on, so it must stay unchanged between
     * prepare and those calls.
     */
    private long systemTimeInMillis;

    /**
     * Static and set through setVideoProcessingListener; handed to the aspect-ratio and review
     * fragments this one opens.
     */
    private static VideoProcessingListener videoProcessingListener;

    /**
     * Packs the three strings into the arguments bundle; setupViews, prepareMediaRecorder,
     * popFragment and both fragment transitions read them through getArguments, so the fragment
     * must be created here.
     */
    public static Fragment newInstance(String video, String targetDirectory, String activity_name) {
        Fragment fragment = new VideoFragment();

        Bundle bundle = new Bundle();
        bundle.putString(VIDEO_KEY, video);
        bundle.putString(TARGET_DIRECTORY_KEY, targetDirectory);
        bundle.putString(ACTIVITY_NAME_KEY, activity_name);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start uses the back camera; after recreation the camera chosen before, for
        // example by a flip, is restored.
        if (savedInstanceState == null) {
            mCameraID = getBackCameraID();
        } else {
            mCameraID = savedInstanceState.getInt(CAMERA_ID_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // Binds the buttons and resets the flags first, then opens the camera and builds the
        // preview. If no camera opens, initializeViews finishes the activity, but the inflated
        // view is still returned.
        setupViews(view);
        initializeViews(view);

        return view;
    }

    public static void setVideoProcessingListener(VideoProcessingListener videoProcessingListener) {
        VideoFragment.videoProcessingListener = videoProcessingListener;
    }

    private int getBackCameraID() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Falls back to the back camera id when the device reports no front camera, so a flip on such
     * a device reopens the back camera.
     */
    private int getFrontCameraID() {
        if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FRONT)) {
            return Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        return getBackCameraID();
    }

    /**
     * Opens the camera before the preview view is built. Without a camera, the toast is shown and
     * the activity ends, as it does when the recorder can't be prepared.
     */
    private void initializeViews(View view) {

        myCamera = getCameraInstance(mCameraID);
        if (myCamera == null) {
            Toast.makeText(getActivity(), "Failed to get Camera",
                    Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        determineDisplayOrientation();
        myCameraSurfaceView = new MyCameraSurfaceView(getActivity(), myCamera);
        myCameraPreview = (FrameLayout) view.findViewById(R.id.video_capture_videoview);
        myCameraPreview.addView(myCameraSurfaceView);

        ImageView cameraOverlayView = new ImageView(getActivity());
        cameraOverlayView.setImageResource(R.drawable.camera_guide_overlay);
        myCameraPreview.addView(cameraOverlayView);

        // Picks the supported size whose height is nearest 1080; that size also sets the preview
        // surface's aspect ratio below.
        List<Camera.Size> cameraSizes = getSupportedVideoSizes(myCamera);
        Camera.Size optimalSize = getDesiredResolution(cameraSizes);

        recordingSize = optimalSize;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float fixedWidth = size.x;
        // Scales the screen width by the size's width-to-height ratio; for example, a 1920x1080
        // size on a 1080-pixel-wide screen gives 1920/1080 * 1080 = 1920, a surface taller than it
        // is wide.
        float fixedHeight = ((float) optimalSize.width / (float) optimalSize.height) * fixedWidth;

        SurfaceHolder holder = myCameraSurfaceView.getHolder();
        holder.setFixedSize((int) fixedWidth, (int) fixedHeight);

        // On the first layout pass, sizes a bottom mask and the guide overlay so that only a
        // square as wide as the surface stays visible.
        myCameraSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int surfaceViewWidth = myCameraSurfaceView.getWidth();
                int surfaceViewHeight = myCameraSurfaceView.getHeight();

                // Half the height beyond a square: for a 1080x1920 surface, (1920 - 1080) / 2 =
                // 420. The mask then gets 840 and the overlay 1920 - 840 = 1080, a 1080x1080
                // square.
                int neededHeight = (surfaceViewHeight - surfaceViewWidth) / 2;

                View bottomMaskView = view.findViewById(R.id.video_capture_bottomMask);
                if (bottomMaskView.getHeight() != neededHeight) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMaskView.getLayoutParams();
                    layoutParams.height = neededHeight * 2;

                    bottomMaskView.setLayoutParams(layoutParams);
                    // Brings the mask in front of the camera surface so it hides the part below
                    // the square.
                    bottomMaskView.bringToFront();

                    FrameLayout.LayoutParams overlayLayoutParams = (FrameLayout.LayoutParams) cameraOverlayView.getLayoutParams();
                    overlayLayoutParams.width = surfaceViewWidth;
                    overlayLayoutParams.height = surfaceViewHeight - (neededHeight * 2);
                    cameraOverlayView.setLayoutParams(overlayLayoutParams);
                }

                // The listener is removed after its first call, so the sizing runs once; the
                // removal method was renamed at API 16, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    myCameraSurfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    myCameraSurfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Releases the held camera and opens mCameraID again, so flip and filter changes take effect;
     * startCameraPreview attaches the new instance to the holder saved in surfaceCreated.
     */
    private void restartPreview() {
        if (myCamera != null) {
            myCamera.stopPreview();
            myCamera.release();
            myCamera = null;
        }
        myCamera = getCameraInstance(mCameraID);
        startCameraPreview();
    }

    /**
     * Orientation and effect are applied before the preview starts; any exception is printed and
     * not passed on, so a preview failure leaves the fragment running.
     */
    private void startCameraPreview() {
        try {
            determineDisplayOrientation();
            if (isGrayScaleEnabled) {
                applyGrayScaleEffect();
            }
            myCamera.setPreviewDisplay(surfaceHolder);
            myCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no recorder exists, so calling it twice has no further effect. lock
     * returns the camera that prepareMediaRecorder unlocked for the recorder.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            // clear recorder configuration
            mediaRecorder.reset();
            // release the recorder object
            mediaRecorder.release();
            mediaRecorder = null;
            // Lock camera for later use i.e taking it back from MediaRecorder
            myCamera.lock();
        }
    }

    /*
     * When this function returns, myCamera will be null.
     */
    private void releaseCamera() {
        if (myCamera != null) {
            // release the camera for other applications
            myCamera.release();
            myCamera = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A recording under way (or paused) is stopped, so its file is kept, and is shown for
        // review as the done button does.
        if (recordingInitiated && mediaRecorder != null) {
            if (isRecording) {
                recordTimer.stopTimer();
            }
            isRecording = false;
            recordingPaused = false;
            stopRecording();
            showVideoReviewFragment();
        }
        // The recorder goes first because it holds the unlocked camera, and releaseMediaRecorder
        // locks that camera, which must still exist.
        releaseMediaRecorder(); // if you are using MediaRecorder, release it first
        releaseCamera(); // release the camera immediately on pause event
    }

    /**
     * Example: heights 720, 1080 and 2160 give differences of 360, 0 and 1080, so the 1080 size is
     * chosen. The strict less-than keeps the earlier size on a tie, and when no height lies within
     * 1080 of the target the first size is returned; an empty list throws.
     */
    private Camera.Size getDesiredResolution(List<Camera.Size> sizes) {
        Camera.Size resultSize = sizes.get(0);
        int resultDiff = MAX_HEIGHT;
        for (Camera.Size size : sizes) {
            int absHeightDiff = Math.abs(MAX_HEIGHT - size.height);
            if (absHeightDiff < resultDiff) {
                resultDiff = absHeightDiff;
                resultSize = size;
            }
        }
        return resultSize;
    }

    /**
     * The supported video sizes are preferred, and the preview sizes are used only when that list
     * is null.
     */
    private List<Camera.Size> getSupportedVideoSizes(Camera camera) {
        if (camera.getParameters().getSupportedVideoSizes() != null) {
            return camera.getParameters().getSupportedVideoSizes();
        } else {
            // Video sizes may be null, which indicates that all the supported
            // preview sizes are supported for video recording.
            return camera.getParameters().getSupportedPreviewSizes();
        }
    }


    /**
     * The parameter shadows the field of the same name. Camera.open throws when the camera is busy
     * or absent, which lands in the catch.
     */
    private Camera getCameraInstance(int mCameraID) {
        try {
            camera = Camera.open(mCameraID); // attempt to get a Camera instance

        } catch (Exception e) {
            // Camera is not available (in use or does not
            // exist)
            System.out.println(e);
            return myCamera;
        }
        return camera;
    }

    /**
     * Reopens the camera, because startRecording released it just before. The order of the
     * recorder steps follows MediaRecorder's required sequence: camera, sources, profile and size,
     * output, preview, prepare.
     */
    private boolean prepareMediaRecorder() {
        // Creates the target folder first, so the output file's parent exists when prepare opens
        // it.
        checkIfFolderPresent(getArguments().getString(TARGET_DIRECTORY_KEY));

        // A fresh instance is opened here because startRecording released the previous one.
        myCamera = getCameraInstance(mCameraID);

        if (isGrayScaleEnabled) {
            applyGrayScaleEffect();
        }

        determineDisplayOrientation();
        List<Camera.Size> cameraSizes = getSupportedVideoSizes(myCamera);
        Camera.Size optimalSize = getDesiredResolution(cameraSizes);
        mediaRecorder = new MediaRecorder();

        // Unlocking is needed before setCamera so the recorder can use the camera;
        // releaseMediaRecorder locks it again.
        myCamera.unlock();
        mediaRecorder.setCamera(myCamera);

        CamcorderProfile camcorderProfile;
        // The front camera gets a 270-degree hint and its own profile, with LOW used when HIGH is
        // missing; the back camera gets 90 degrees and the default camera's HIGH profile.
        if (mCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mediaRecorder.setOrientationHint(270);
            if (CamcorderProfile.hasProfile(mCameraID, CamcorderProfile.QUALITY_HIGH)) {
                camcorderProfile = CamcorderProfile.get(mCameraID, CamcorderProfile.QUALITY_HIGH);
            } else {
                camcorderProfile = CamcorderProfile.get(mCameraID, CamcorderProfile.QUALITY_LOW);
            }
        } else {
            mediaRecorder.setOrientationHint(90);
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }
        // Both sources must be set before setProfile, which sets the output format and encoders
        // from the profile.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setProfile(camcorderProfile);
        // The recording takes the chosen size, not the profile's, and the crop reads it from
        // recordingSize.
        mediaRecorder.setVideoSize(optimalSize.width, optimalSize.height);
        recordingSize = optimalSize;

        // Set the output file
        systemTimeInMillis = System.currentTimeMillis();
        // The path has the form "<external storage>/<targetDirectory>/<millis>.mp4"; videoPath
        // below keeps the same string for other readers.
        mediaRecorder.setOutputFile(Environment.getExternalStorageDirectory() + "/" +
                getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + systemTimeInMillis + ".mp4");

        videoPath = Environment.getExternalStorageDirectory() + "/" +
                getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + systemTimeInMillis + ".mp4";

        // The recorder draws its preview on this fragment's surface while recording.
        mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder().getSurface());

        // Prepare configured MediaRecorder
        try {
            // On either failure the recorder is released, which also relocks the camera, and false
            // is returned.
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            releaseMediaRecorder();
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * On failure the flag is cleared, so later preview restarts and recordings don't apply the
     * effect again, and a short toast is shown.
     */
    private void applyGrayScaleEffect() {
        try {
            Camera.Parameters parameters = myCamera.getParameters();
            parameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
            myCamera.setParameters(parameters);
        } catch (Exception e) {
            isGrayScaleEnabled = false;
            Toast.makeText(getActivity(), "Effect not supported.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        // The ids are checked one after another without else; a view's id matches at most one
        // branch.
        int resource = view.getId();
        if (resource == R.id.video_capture_flip) {
            onFlipCameraClicked();
        }
        if (resource == R.id.video_capture_filter) {
            onFilterCameraClicked();
        }
        if (resource == R.id.video_capture_record) {
            onRecordClicked();
        }
        if (resource == R.id.video_capture_recent) {
            onRecentVideoClicked();
        }
        // On API 24 and up this button reads "done": once recording has begun it stops recording
        // and shows the review, stopping the timer only if it runs; otherwise, and on older
        // versions, it discards and leaves.
        if (resource == R.id.video_capture_close) {
            if (shouldSupportPause()) {
                if (recordingInitiated) {
                    if (isRecording) {
                        recordTimer.stopTimer();
                    }
                    stopRecording();
                    showVideoReviewFragment();
                } else {
                    popFragment();
                }
            } else {
                popFragment();
            }
        }
    }

    private boolean shouldSupportPause() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Deletes the file named from systemTimeInMillis, then ends the activity with RESULT_CANCELED.
     */
    private void popFragment() {
        VideoProcessingHelper.deleteVideo(Environment.getExternalStorageDirectory() + "/" +
                getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + systemTimeInMillis + ".mp4");

        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    /**
     * Flips the flag and icon, then reopens the camera; startCameraPreview applies the mono effect
     * when the flag is set.
     */
    private void onFilterCameraClicked() {
        if (isGrayScaleEnabled) {
            isGrayScaleEnabled = false;
            filterCamera.setImageResource(R.drawable.camera_filter_color);
        } else {
            isGrayScaleEnabled = true;
            filterCamera.setImageResource(R.drawable.camera_filter_grayscale);
        }
        restartPreview();
    }

    /**
     * The front camera switches to the back camera; any other id asks for the front one, which may
     * fall back to the back camera.
     */
    private void onFlipCameraClicked() {
        if (mCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mCameraID = getBackCameraID();
        } else {
            mCameraID = getFrontCameraID();
        }
        restartPreview();
    }

    /**
     * Stops the timer before the picker covers the screen.
     */
    private void onRecentVideoClicked() {
        if (isRecording) {
            recordTimer.stopTimer();
        }
        showGalleryPicker();
    }

    public void showGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, SELECT_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Opens the aspect-ratio screen only for this request code, a successful result, a
        // non-null intent and a video with a file path.
        if (requestCode == SELECT_VIDEO_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {

            Uri selectedVideo = data.getData();
            String filePath = getRealPathFromURI(getActivity(), selectedVideo);
            if (filePath == null) {
                return;
            }

            // Replaces this fragment with the aspect-ratio screen for the picked file and adds it
            // to the back stack, so back returns here.
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container,
                            VideoAspectRatioFragment.newInstance(filePath, getArguments().getString(VIDEO_KEY), videoProcessingListener, getArguments().getString(TARGET_DIRECTORY_KEY)), VideoAspectRatioFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Reads the file path from the DATA column of the first row; null when there is no row.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Only the DATA column is requested, which holds the file path.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.getString(column_index);
        } finally {
            // Runs on every path, including the early null return, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Example on API 24 and up: the first press starts recording, the second pauses it and the
     * third resumes it. Below API 24 the second press stops recording and opens the review.
     */
    private void onRecordClicked() {
        recordingInitiated = true;
        if (isRecording) {
            // pause, or stop recording and release Camera
            enableButtons(true);
            isRecording = false;
            recordTimer.stopTimer();
            try {
                if (shouldSupportPause()) {
                    // Disabled while paused, because those buttons would reopen the camera that
                    // the recorder is using.
                    enableButtons(false);
                    record.setBackgroundResource(R.drawable.exercise_btn_recording_resume);
                    mediaRecorder.pause();
                    recordingPaused = true;
                } else {
                    // Stop recording and release camera
                    stopRecording();
                    showVideoReviewFragment();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // start or resume recording
            enableButtons(false);
            clickToStartTextView.setVisibility(View.INVISIBLE);
            try {
                if (shouldSupportPause()) {
                    if (recordingPaused) {
                        record.setBackgroundResource(R.drawable.exercise_btn_recording_pause);
                        mediaRecorder.resume();
                    } else {
                        startRecording();
                    }
                    recordingPaused = false;
                } else {
                    startRecording();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing records, so the state and the timer stay as they were: a paused
                // recording stays initiated, one that never started does not.
                recordingInitiated = recordingPaused;
                return;
            }
            // Set only after the start or resume succeeded, so a failure leaves the timer off; the
            // timer is started with an argument of 1000.
            isRecording = true;
            recordTimer.startTimer(1000);
        }
    }

    /**
     * The camera is released first because prepareMediaRecorder opens a new instance of the same
     * camera.
     */
    private void startRecording() {

        // Release Camera before MediaRecorder start
        releaseCamera();

        if (!prepareMediaRecorder()) {
            Toast.makeText(getActivity(), "Fail in prepareMediaRecorder()!\n - Ended -",
                    Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
        if (shouldSupportPause()) {
            record.setBackgroundResource(R.drawable.exercise_btn_recording_pause);
        } else {
            record.setBackgroundResource(R.drawable.exercise_btn_recording_active);
        }

        // start must follow a successful prepare; the record icon is switched before it to show
        // the active state.
        mediaRecorder.start();
    }

    private void stopRecording() {
        // Resets the record icon, stops the recorder when one exists, then releases it, which
        // relocks the camera.
        record.setBackgroundResource(R.drawable.exercise_btn_recording_inactive);
        if (mediaRecorder != null) // check if mediaRecorder is initialized
            mediaRecorder.stop();
        releaseMediaRecorder();
    }

    /**
     * Passes systemTimeInMillis so the review screen can find the recorded file; the transaction
     * goes on the back stack.
     */
    private void showVideoReviewFragment() {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        VideoReviewFragment.newInstance(systemTimeInMillis, getArguments().getString(VIDEO_KEY), videoProcessingListener, getArguments().getString(TARGET_DIRECTORY_KEY)), VideoReviewFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void enableButtons(boolean enable) {
        swapCamera.setEnabled(enable);
        filterCamera.setEnabled(enable);
        recentVideo.setEnabled(enable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can restore the chosen camera after recreation.
        outState.putInt(CAMERA_ID_KEY, mCameraID);
        super.onSaveInstanceState(outState);
    }

    private void setupViews(View view) {
        // The flags are reset every time the view is created, so a new view starts with no
        // recording.
        isRecording = false;
        recordingPaused = false;
        recordingInitiated = false;

        record = (ImageView) view.findViewById(R.id.video_capture_record);
        record.setOnClickListener(this);

        swapCamera = (ImageView) view.findViewById(R.id.video_capture_flip);
        swapCamera.setOnClickListener(this);

        filterCamera = (ImageView) view.findViewById(R.id.video_capture_filter);
        filterCamera.setOnClickListener(this);

        closeButton = (TextView) view.findViewById(R.id.video_capture_close);
        closeButton.setOnClickListener(this);

        recentVideo = (ImageView) view.findViewById(R.id.video_capture_recent);
        recentVideo.setOnClickListener(this);

        timerTextView = (TextView) view.findViewById(R.id.videoCaptureTimer);
        clickToStartTextView = (TextView) view.findViewById(R.id.video_text_click_to_start);

        TextView activityName = (TextView) view.findViewById(R.id.text_activity_name);

        activityName.setText(getArguments().getString(ACTIVITY_NAME_KEY));

        // On API 24 and up the close button becomes "done", matching its stop-and-review action in
        // onClick.
        if (shouldSupportPause()) {
            closeButton.setText(R.string.text_done);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The timer and handler are created here, after the view exists; onTick needs the handler
        // and the handler needs timerTextView.
        recordTimer = new RecordTimer(this);
        // Runs on the main looper, so each tick's text is set on the UI thread whatever thread
        // onTick is called on.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message outputMessage) {
                super.handleMessage(outputMessage);
                String timeStamp = (String) outputMessage.obj;
                timerTextView.setText(timeStamp);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is reopened only when onPause released it; on the first resume
        // initializeViews has already opened it.
        if (myCamera == null) {
            restartPreview();
        }
    }

    /**
     * The inner class writes the outer fragment's myCamera and surfaceHolder fields, so it shares
     * its camera state.
     */
    public class MyCameraSurfaceView extends SurfaceView
            implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;

        public MyCameraSurfaceView(Context context, Camera cam) {
            super(context);
            // Stores the given camera in the fragment's field, which the callbacks below use.
            myCamera = cam;
            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
        }

        /**
         * Restarts the preview on this holder whenever the surface changes; a failing restart is
         * ignored.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mHolder.getSurface() == null) {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                myCamera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }

            // start preview with new settings
            try {
                myCamera.setPreviewDisplay(mHolder);
                myCamera.startPreview();

            } catch (Exception e) {
            }
        }

        /**
         * Reopens the camera and starts its preview, then keeps the holder so restartPreview can
         * attach later camera instances to this surface.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                myCamera = getCameraInstance(mCameraID);
                startCameraPreview();
                surfaceHolder = holder;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // empty. The camera is released in onPause.
        }
    }

    /**
     * Creates the folder and any missing parents under the external storage root; an existing
     * folder is left as it is.
     */
    public void checkIfFolderPresent(String folderName) {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, folderName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    //check if camera is in use
    public boolean isCameraInUse(Camera currentCamera) {
        Camera camera;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            return true;
        }
        if (camera != null) {
            camera.release();
        }
        return false;
    }


    private void determineDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Reads the sensor orientation of camera id 0.
        Camera.getCameraInfo(0, cameraInfo);

        int rotation = getActivity().getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Compensate for the difference in camera eye to surface and surface
        // natural orientation.
        displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        // Rotate what the camera "sees".
        myCamera.setDisplayOrientation(displayOrientation);
    }

    /**
     * Reads the sync frame nearest time 0, scales it to 80x80 without filtering, and posts it to
     * the UI thread to show as the recent-video thumbnail; the retriever is released in finally.
     */
    private void extractStillAtTimeInterval(final String filePath) {
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            final Bitmap image = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            final Bitmap finalImage = Bitmap.createScaledBitmap(image, 80, 80, false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recentVideo.setVisibility(View.VISIBLE);
                    recentVideo.setImageBitmap(finalImage);
                }
            });
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }
    }

    public long getSystemTimeInMillis() {
        return systemTimeInMillis;
    }

    /**
     * Runs the thumbnail extraction off the main thread, using the first parameter as the file
     * path.
     */
    private class ExtractStillAtTimeIntervalTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            extractStillAtTimeInterval(params[0]);
            return null;
        }
    }

    @Override
    public void onTick(String formattedTime) {
        // Wraps the formatted time in a message for the main-looper handler, which sets it on the
        // timer label.
        Message timerMsg = handler.obtainMessage();
        timerMsg.obj = formattedTime;
        handler.sendMessage(timerMsg);
    }

    /**
     * Gives a key press the same effect as tapping the record button.
     */
    public void myOnKeyDown() {
        onRecordClicked();
    }
}
