/*
 * Shows one exercise from an exercise set, either with an overview video player or with still
 * images, and lets the patient complete or skip it. When the exercise has a feedback type, the
 * screen goes straight to an image camera or a video recorder. The captured media is sent as a
 * progress message, and the exercise id is then added to the set's current workout, which is
 * created if the set has none. A recorded video is not sent from onActivityResult: that method
 * only stores videoUri, and the static VideoProcessingListener registered in onCreate sends it
 * when processing ends. Before finishing, the screen sets a result code that tells the caller
 * whether the exercise was completed, skipped or cancelled, or whether the whole workout was
 * finished.
 */
package com.talsadex.patient.UI.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.desmond.squarecamera.CameraActivity;
import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Manager.RuntimePermissionManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UsageDataManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.IHHAPI_Exercise;
import com.talsadex.patient.Model.IHHAPI_ExerciseSet;
import com.talsadex.patient.Model.IHHAPI_Message;
import com.talsadex.patient.Model.IHHAPI_Patient;
import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Model.IHHAPI_Workout;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.ImageViewController;
import com.talsadex.patient.UI.CustomViews.VideoPlayerController;
import com.talsadex.patient.UI.Fragments.VideoProcessingProgressDialogFragment;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.ui.activity.VideoActivity;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the complete and skip buttons and as the listener for the
 * overview video player. Most player and countdown callbacks are empty here.
 */
public class ActivityPerformActivity extends IHH_BaseActivity implements View.OnClickListener, VideoPlayerController.VideoPlayerListener {

    public static final String FEEDBACK_TYPE_IMAGE = "image";
    public static final String FEEDBACK_TYPE_VIDEO = "video";

    /**
     * Request codes for startActivityForResult. onActivityResult tells the video and image
     * captures apart by these two values.
     */
    private static final int REQUEST_CODE_MEDIA_IMAGE = 1;
    private static final int REQUEST_CODE_MEDIA_VIDEO = 0;

    /**
     * Permission request codes. onRequestPermissionsResult maps each one back to the capture
     * screen it should open.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 101;
    private static final int VIDEO_PERMISSION_REQUEST_CODE = 100;

    private String exerciseSetId;
    private IHHAPI_ExerciseSet exerciseSet;
    private IHHAPI_Exercise exercise;
    /**
     * Becomes true only when the delayed hide in showVideoControlsOverlay runs. After that, later
     * render starts do not show the overlay again.
     */
    private boolean isVideoControlsOverlayShown;
    private RelativeLayout videoPlayerContainer;
    private VideoPlayerController videoPlayerController;
    private ImageViewController imageViewController;
    private RelativeLayout imageContainer;
    private VideoProcessingProgressDialogFragment videoProcessingProgressDialogFragment;
    /**
     * Fragment tag under which the video processing progress dialog is shown.
     */
    private static final String TAG = "Video_Crop_Progress_Dialog";
    /**
     * Set true by the processing listener's onCompletion, and set false when a video capture
     * starts or the dialog is cancelled. showProgressSpinner reads it so the dialog is not opened
     * after processing has already ended.
     */
    private boolean isCroppingCompleted;
    /**
     * Stored by onActivityResult and read by the processing listener, which sends or deletes this
     * video.
     */
    private Uri videoUri;
    /**
     * Comes from the "is_last_exercise" extra. Skipping or completing the last exercise may ask
     * whether to finish the workout.
     */
    private boolean isLastActivity;
    /**
     * Set by cancelling the progress dialog. When processing then ends without success, the
     * "Please retake video" alert is not shown.
     */
    private boolean isCroppingCancelled = false;
    /**
     * Used only by the two-argument showProgressSpinner overload and by hideProgressSpinner. It is
     * created lazily and then reused.
     */
    private ProgressDialog progressDialog;

    public static final String DEBUG_TAG = "ActivityPerformActivity";

    /**
     * ********************************************
     * Activity Lifecycle
     * *********************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perform);
        // Keeps the display on while the patient follows the exercise or its video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent must carry extras. The set id and exercise id are looked up below,
        // and the last-exercise flag defaults to false.
        Bundle bundle = getIntent().getExtras();
        exerciseSetId = bundle.getString("exercise_set_id");
        String exerciseId = bundle.getString("exercise_id");
        isLastActivity = bundle.getBoolean("is_last_exercise", false);

        // Both objects come from TherapyManager's shared instance. Every later step uses them, so
        // ids that resolve to nothing would fail at the first use of exercise.
        exerciseSet = TherapyManager.getSharedInstance().getExerciseSet(exerciseSetId);
        exercise = TherapyManager.getSharedInstance().getExercise(exerciseSetId, exerciseId);

        initialiseViews();

        // The same check (isVideoPresent) decides whether videoPlayerController is created. Later
        // code relies on it before touching the player.
        if (isVideoPresent()) {
            initialiseVideoViewContainer();
        } else {
            initialiseImageViewContainer();
        }

        // Clears feedback files left over from earlier captures. This runs before any new capture
        // is started below. A screen made again (e.g. on rotation) keeps them: the capture it
        // started is still to be handed back.
        if (savedInstanceState == null)
            deleteLocalMedia();

        // The listener is set statically on VideoActivity, so each onCreate, including a
        // recreation, replaces the previous one with one bound to this instance.
        VideoActivity.setVideoProcessingListener(new VideoProcessingListener() {
            @Override
            public void onCompletion(boolean isCroppingSuccessful) {
                isCroppingCompleted = true;
                hideProgressDialog();
                // On success, the video is sent first, and the exercise is marked complete only
                // when the media copy succeeded.
                if (isCroppingSuccessful) {
                    if (sendMediaMessage(videoUri, Constants.MEDIA_TYPE_VIDEO))
                        completeActivityClicked();
                } else {
                    // A cancelled processing run skips the alert. Either way the recorded file is
                    // deleted and the screen finishes.
                    if (!isCroppingCancelled) {
                        isCroppingCancelled = false;
                        Common.createAlertDialog(ActivityPerformActivity.this, "Alert",
                                "Please retake video", "Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }, null, null, null, null).show();
                    }
                    // String.valueOf turns the Uri into the path string that
                    // Common.deleteMediaFile receives.
                    String videoPathToRemove = String.valueOf(videoUri);
                    if (videoPathToRemove != null) {
                        Common.deleteMediaFile(ActivityPerformActivity.this, videoPathToRemove);
                    }
                    finish();
                }
            }

            @Override
            public void onProgress(double progress) {
                // Progress is truncated to a whole number, e.g. 42.9 becomes 42, before the dialog
                // is updated.
                int currentProgress = new Double(progress).intValue();
                setProcessingProgress(currentProgress);
            }

        });

        // This view is always shown or hidden here, depending only on whether a feedback type is
        // set.
        View viewBlack = findViewById(R.id.view_black);
        // A non-null feedback type sends the user straight to the capture flow, unless the screen
        // is made again with its capture screen already open. The black view covers the exercise
        // screen underneath.
        if (exercise.getFeedback() != null) {
            viewBlack.setVisibility(View.VISIBLE);
            if (savedInstanceState == null)
                showImageOrVideoCaptureScreen();
        } else {
            viewBlack.setVisibility(View.GONE);
        }
    }

    /**
     * ********************************************
     * UI Initialisation
     * *********************************************
     */

    private boolean isVideoPresent() {
        // True only for a non-null, non-empty overview video name. A null or "" value selects the
        // still-image layout.
        return (exercise.getOverviewVideo() != null && !exercise.getOverviewVideo().isEmpty());
    }

    /**
     * Binds the name and instructions and sets this activity as the click listener of both
     * buttons. It also fetches the two containers that the video or image setup then fills.
     */
    private void initialiseViews() {
        TextView activityNameTextView = (TextView) findViewById(R.id.activity_perform_label_name);
        activityNameTextView.setText(exercise.getName());

        TextView instructionTextView = (TextView) findViewById(R.id.activity_perform_label_instructions);
        instructionTextView.setText(exercise.getInstructions());

        Button completeButton = (Button) findViewById(R.id.activity_perform_button_complete);
        completeButton.setOnClickListener(this);

        Button skipButton = (Button) findViewById(R.id.activity_perform_button_skip);
        skipButton.setOnClickListener(this);

        videoPlayerContainer = (RelativeLayout) findViewById(R.id.activity_perform_video_player_container);
        imageContainer = (RelativeLayout) findViewById(R.id.activity_perform_image_container);
    }

    private void initialiseVideoViewContainer() {
        // The stream URL is built from the episode, set and exercise ids plus the video name. It
        // is used only when the downloaded copies are not both present.
        String videoSourceToStream = TherapyManager.getSharedInstance().getExerciseVideoUrl(exerciseSet.getEpisodeId(), exerciseSet.getObjectId(), exercise.getObjectId(), exercise.getOverviewVideo());
        // Authorization headers are passed to the player so a streamed video can be fetched with
        // the user's session.
        HashMap<String, String> headerMap = UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders();
        // The source is the local overview path when TherapyManager reports both the exercise and
        // overview videos as downloaded; otherwise it is the stream URL.
        videoPlayerController = new VideoPlayerController(
                ActivityPerformActivity.this,
                TherapyManager.getSharedInstance().areExerciseAndOverviewVideosDownloaded(exercise) ? exercise.getLocalOverviewPath() : videoSourceToStream,
                headerMap,
                0,
                exercise.isOverviewVideoAspectFill()
        );
        videoPlayerController.toggleInstructionsTextButtonVisibility(false);
        videoPlayerController.setMuted(UserAppSettingsManager.getSharedInstance().videoMuted());
        // The player starts paused behind a play overlay with its thumbnail, and the countdown is
        // disabled, so playback waits for the user.
        videoPlayerController.setPaused(true);
        videoPlayerController.showPlayOverlayButton();

        videoPlayerContainer.addView(videoPlayerController);
        setSizeOfVideoPlayerContainer(videoPlayerContainer);
        videoPlayerController.setVideoPlayerListener(this);
        videoPlayerController.setCountdownEnabled(false);
        setThumbnailToVideoPlayer();
    }

    /**
     * Hides the video container and shows the image container, filled with the exercise's still
     * URLs and sized square like the player.
     */
    private void initialiseImageViewContainer() {
        videoPlayerContainer.setVisibility(View.GONE);
        imageContainer.setVisibility(View.VISIBLE);

        imageViewController = new ImageViewController(this, exercise.getStillUrls());
        imageContainer.addView(imageViewController);

        setSizeOfImageviewContainer(imageContainer);
    }

    /**
     * Width is known only after layout, so this waits for the first global layout. It then sets
     * height equal to width, making the container square (e.g. width 1080 gives height 1080), and
     * removes itself so it runs once.
     */
    private void setSizeOfVideoPlayerContainer(final RelativeLayout videoPlayerContainer) {
        ViewTreeObserver vto = videoPlayerContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams videoPlayerContainerLayoutParams = (RelativeLayout.LayoutParams) videoPlayerContainer.getLayoutParams();
                videoPlayerContainerLayoutParams.height = videoPlayerContainer.getWidth();
                videoPlayerContainer.setLayoutParams(videoPlayerContainerLayoutParams);
                videoPlayerContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Same square sizing as the video container, applied to the still-image container after its
     * first layout.
     */
    private void setSizeOfImageviewContainer(final RelativeLayout imageviewContainer) {
        ViewTreeObserver vto = imageviewContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams videoPlayerContainerLayoutParams = (RelativeLayout.LayoutParams) imageviewContainer.getLayoutParams();
                videoPlayerContainerLayoutParams.height = imageviewContainer.getWidth();
                imageviewContainer.setLayoutParams(videoPlayerContainerLayoutParams);
                imageviewContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void setThumbnailToVideoPlayer() {
        // A null thumbnail becomes "". The URL then ends up as just "https:".
        String imageUrl = exercise.getThumbnailUrl();
        if (imageUrl == null) imageUrl = "";
        String[] imageUrlSplit = TextUtils.split(imageUrl, Pattern.quote("?"));
        imageUrl = "https:" + (imageUrlSplit.length > 1 ? imageUrlSplit[0] : imageUrl);

        videoPlayerController.showThumbnailContainer();
        videoPlayerController.setThumbnailImage(imageUrl);
    }

    /**
     * ********************************************
     * UI Interaction
     * *********************************************
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button reports RESPONSE_EXERCISE_CANCELLED with an empty intent before finishing.
        // The item is then still passed on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Constants.RESPONSE_EXERCISE_CANCELLED, new Intent());
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_perform_button_complete:
                completeActivityClicked();
                break;
            case R.id.activity_perform_button_skip:
                // Skipping the last exercise asks first whether to finish the workout. Other skips
                // return RESPONSE_EXERCISE_SKIPPED at once.
                if (isLastActivity) {
                    confirmFinishWorkout(Constants.RESPONSE_EXERCISE_SKIPPED);
                } else {
                    goBack(Constants.RESPONSE_EXERCISE_SKIPPED);
                }
                break;
        }
    }

    /**
     * Builds a custom dialog with two buttons. Finish returns RESPONSE_EXERCISE_LAST_COMPLETED,
     * and continue returns exerciseStatus. Both finish this activity, which closes the dialog with
     * it.
     */
    private void confirmFinishWorkout(final int exerciseStatus) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_unfinished_exercises, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Button finishWorkoutButton = (Button) dialogView.findViewById(R.id.alert_finish_exercises_btn);
        finishWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToFinishWorkout();
            }
        });

        Button continueWorkoutButton = (Button) dialogView.findViewById(R.id.alert_continue_exercises_btn);
        continueWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack(exerciseStatus);
            }
        });

        builder.setView(dialogView);
        // The dialog is not shown when the activity is already finishing.
        if(!isFinishing()) {
            builder.show();
        }
    }

    private void goToFinishWorkout() {
        setResult(Constants.RESPONSE_EXERCISE_LAST_COMPLETED, new Intent());
        finish();
    }

    /**
     * Sets the given result code with an empty intent and closes the screen; the caller reads only
     * the code.
     */
    private void goBack(int exerciseStatus) {
        setResult(exerciseStatus, new Intent());
        finish();
    }

    private void showImageOrVideoCaptureScreen() {
        // Open the capture screen matching the exercise's feedback type
        if (exercise.getFeedback().equals(FEEDBACK_TYPE_IMAGE)) {
            // When the permissions are already granted, the capture opens at once. A later result
            // for this request code is handled in onRequestPermissionsResult, which opens the
            // capture only if every permission was granted.
            RuntimePermissionManager.getInstance().checkPermissions(this, Constants.CAMERA_PERMISSIONS, Constants.CAMERA_PERMISSION_NAMES, CAMERA_PERMISSION_REQUEST_CODE);
            if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.CAMERA_PERMISSIONS)) {
                showImageCaptureScreen();
            }
        } else if (exercise.getFeedback().equals(FEEDBACK_TYPE_VIDEO)) {
            RuntimePermissionManager.getInstance().checkPermissions(this, Constants.VIDEO_PERMISSIONS, Constants.VIDEO_PERMISSION_NAMES, VIDEO_PERMISSION_REQUEST_CODE);
            if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.VIDEO_PERMISSIONS)) {
                showVideoCaptureScreen();
            }
        }
    }

    private void showImageCaptureScreen() {
        Intent intent = new Intent(ActivityPerformActivity.this, CameraActivity.class);
        // The exercise id is the file name, saved under the same "/IHH/Media/Feedback" path that
        // deleteLocalMedia clears under external storage.
        intent.putExtra("filename", exercise.getObjectId());
        intent.putExtra("directory", "/IHH/Media/Feedback");
        intent.putExtra("activity_name", exercise.getName());
        startActivityForResult(intent, REQUEST_CODE_MEDIA_IMAGE);
    }

    private void showVideoCaptureScreen() {
        // Reset before each capture, so that onActivityResult opens the progress dialog unless
        // processing has already reported completion.
        isCroppingCompleted = false;
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("video_tag", exercise.getObjectId());
        intent.putExtra("video_directory", "/IHH/Media/Feedback");
        intent.putExtra("activity_name", exercise.getName());
        startActivityForResult(intent, REQUEST_CODE_MEDIA_VIDEO);
    }

    /**
     * Records the exercise in the set's current workout and then returns through workoutUploaded.
     * The capture paths call it too, after a successful media copy.
     */
    private void completeActivityClicked() {
        if (isVideoPresent()) {
            videoPlayerController.pauseVideoExternally();
        }

        final IHHAPI_Exercise currentExercise = exercise;

        // The set is fetched again so the current workout reflects any change made since onCreate.
        exerciseSet = TherapyManager.getSharedInstance().getExerciseSet(exerciseSetId);

        if (exerciseSet.getCurrentWorkout() != null) {   // Update the existing workout
            final IHHAPI_Workout workoutToUpdate = exerciseSet.getCurrentWorkout();
            List<String> exerciseIdsToUpdate = new ArrayList<>();
            if (workoutToUpdate.getExerciseIds() != null)
                exerciseIdsToUpdate = new ArrayList<>(Arrays.asList(workoutToUpdate.getExerciseIds()));

            boolean alreadyAdded = false;
            // Adds the exercise id only if it is missing. For example, ids [a, b] with current b
            // stay [a, b], while current c gives [a, b, c].
            for (int i = 0; i < exerciseIdsToUpdate.size(); i++) {
                if (exerciseIdsToUpdate.get(i).equals(currentExercise.getObjectId())) {
                    alreadyAdded = true;
                    break;
                }
            }
            if (!alreadyAdded) {
                exerciseIdsToUpdate.add(currentExercise.getObjectId());
            }

            workoutToUpdate.setExerciseIds(exerciseIdsToUpdate.toArray(new String[exerciseIdsToUpdate.size()]));

            // Both the update and the create callbacks call workoutUploaded whatever AppError is
            // passed, so the screen closes even when the upload fails.
            TherapyManager.getSharedInstance().updateWorkoutForExerciseSet(exerciseSet, workoutToUpdate, new TherapyManager.TherapyManagerListener() {
                @Override
                public void onCompletion(AppError error) {
                    Log.d(DEBUG_TAG, "Workout updated.");
                    workoutUploaded();
                }
            });
        } else {                                       // Create a new workout for the set
            IHHAPI_Workout newWorkout = new IHHAPI_Workout();
            newWorkout.setExerciseIds(new String[]{currentExercise.getObjectId()});

            TherapyManager.getSharedInstance().createWorkoutForExerciseSet(exerciseSet, newWorkout, new TherapyManager.TherapyManagerListener() {
                @Override
                public void onCompletion(AppError error) {
                    Log.d(DEBUG_TAG, "Workout created.");
                    workoutUploaded();
                }
            });
        }

        // Set right away, before either workout callback has run.
        UsageDataManager.getSharedInstance().setIsAnyExerciseCompleted(true);
    }

    /**
     * Reads the exercise set refreshed in completeActivityClicked and requires that set to have a
     * current workout when the callback runs. Null exercise ids are first replaced by an empty
     * array so that the length check works.
     */
    private void workoutUploaded() {
        if (exerciseSet.getCurrentWorkout().getExerciseIds() == null) {
            String[] workoutArray = new String[]{};
            exerciseSet.getCurrentWorkout().setExerciseIds(workoutArray);
        }
        // On the last exercise with unfinished ones left, e.g. 3 ids out of 5 exercises, the user
        // is asked whether to finish. With 5 of 5, or when not on the last exercise, the screen
        // returns RESPONSE_EXERCISE_COMPLETED.
        if (isLastActivity && exerciseSet.getCurrentWorkout().getExerciseIds().length < exerciseSet.getExercises().size()) {
            confirmFinishWorkout(Constants.RESPONSE_EXERCISE_COMPLETED);
        } else {
            goBack(Constants.RESPONSE_EXERCISE_COMPLETED);
        }
    }

    /**
     * ********************************************
     * VideoPlayerController: VideoPlayerListener Methods
     * *********************************************
     */

    @Override
    public void videoMuted() {
        // The mute choice is saved in the app settings and applied to the player the next time the
        // screen is set up.
        UserAppSettingsManager.getSharedInstance().setVideoMuted(true);
    }

    @Override
    public void videoUnMuted() {
        UserAppSettingsManager.getSharedInstance().setVideoMuted(false);
    }

    @Override
    public void networkTooSlowToPlayVideo() {
        // Opens SlowNetworkActivity on top of this screen when the player reports the network too
        // slow for the video.
        Intent slowNetworkIntent = new Intent(this, SlowNetworkActivity.class);
        startActivity(slowNetworkIntent);
    }

    @Override
    public void videoRenderingStarted() {
        showVideoControlsOverlay();
    }

    /**
     * Shows the controls, then hides them after Constants.SHOW_VIDEO_CONTROLS_OVERLAY_TIME
     * milliseconds through a Handler on the calling thread's looper.
     */
    private void showVideoControlsOverlay() {
        if (!isVideoControlsOverlayShown) {
            videoPlayerController.showVideoOverlayControl();
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoPlayerController.hideVideoOverlayControl();
                    isVideoControlsOverlayShown = true;
                }
            }, Constants.SHOW_VIDEO_CONTROLS_OVERLAY_TIME);
        }
    }

    @Override
    public void videoReady() {

    }

    @Override
    public void videoBufferingStarted() {

    }

    @Override
    public void videoBufferingCompleted() {

    }

    @Override
    public void videoRestarted() {

    }

    @Override
    public void videoPaused() {

    }

    @Override
    public void videoPlayed() {

    }

    /**
     * ********************************************
     * VideoPlayerController: Countdown Methods
     * *********************************************
     */

    @Override
    public void countdownTimerTicked(long millisUntilFinished) {

    }

    @Override
    public void countdownTimerCompleted() {

    }

    @Override
    public void countdownComplete() {

    }

    @Override
    public void videoStopped() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The capture for a request code opens only when every requested permission was granted. A
        // denial leaves the screen as it is. Unknown codes go to super.
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    showImageCaptureScreen();
                }
                break;
            case VIDEO_PERMISSION_REQUEST_CODE:
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    showVideoCaptureScreen();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * ********************************************
     * Handle Image and Video Capture
     * *********************************************
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture closes the screen without setting a result here. Both branches call
        // getData on data, which must be non-null when the result is OK.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_MEDIA_VIDEO) {
            // The video is only stored here and the dialog opened. Sending happens in the
            // processing listener's onCompletion.
            if (resultCode == Activity.RESULT_OK) {
                showProgressSpinner();
                videoUri = data.getData();
            } else {
                finish();
            }
        }

        if (requestCode == REQUEST_CODE_MEDIA_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // An image needs no processing step. It is sent at once, and the exercise is
                // completed if the copy succeeded.
                Uri mediaUri = data.getData();
                if (sendMediaMessage(mediaUri, Constants.MEDIA_TYPE_IMAGE))
                    completeActivityClicked();
            } else {
                finish();
            }
        }
    }

    /**
     * Skips the dialog when processing already reported completion before the capture result
     * arrived.
     */
    private void showProgressSpinner() {
        if (!isCroppingCompleted) {
            showProgressDialog();
        }
    }

    private void showProgressDialog() {
        videoProcessingProgressDialogFragment = new VideoProcessingProgressDialogFragment();
        // Cancelling marks the run as cancelled and stops cropping, so the listener's failure
        // branch deletes the file and finishes without showing the retake alert.
        videoProcessingProgressDialogFragment.setVideoProcessingProgressListener(new VideoProcessingProgressDialogFragment.VideoProcessingProgressListener() {
            @Override
            public void onDialogCancelled() {
                isCroppingCompleted = false;
                isCroppingCancelled = true;
                VideoProcessingHelper.stopCropping();
            }
        });
        videoProcessingProgressDialogFragment.show(getFragmentManager(), TAG);
    }

    /**
     * Progress can arrive before the dialog has been created, so the null check drops those
     * updates.
     */
    private void setProcessingProgress(int progress) {
        if (videoProcessingProgressDialogFragment != null) {
            videoProcessingProgressDialogFragment.setProgress(progress);
        }
    }

    /**
     * Can run when no dialog was ever created, e.g. a processing result without an opened dialog.
     */
    private void hideProgressDialog() {
        if (videoProcessingProgressDialogFragment != null) {
            videoProcessingProgressDialogFragment.dismiss();
        }
    }

    /**
     * mediaType 0 sends a resized image as image/png, and 1 sends a video as mp4. Any other value
     * uploads with an empty path and format. The message is tagged as a system "progress" message
     * from the patient, and a new GUID links the message to its media. Returns false when the
     * media could not be copied, after telling the user; nothing is sent then.
     */
    private boolean sendMediaMessage(Uri mediaUri, int mediaType) {
        final IHHAPI_Message newMessage = new IHHAPI_Message();
        String uniqueGuid = UUID.randomUUID().toString();
        // The same GUID is stored as the message's media GUID and as its single images or video
        // entry, which ties the uploaded file to the message.
        newMessage.setMediaGUID(uniqueGuid);
        newMessage.setEpisodeId(exerciseSet.getEpisodeId());
        newMessage.setText(exercise.getName());
        newMessage.setSystem(true);
        newMessage.setSystemType("progress");
        IHHAPI_Person person = new IHHAPI_Person();
        person.setObjectId(UserSessionManager.getSharedUserSessionManager().getPersonId());
        newMessage.setFromPatient(true);
        newMessage.setPatientSender(getPatientSender());

        try {
            // Both stay "" unless one of the two media cases below sets them.
            String filePathToSave = "";
            String mediaFormat = "";
            switch (mediaType) {
                case Constants.MEDIA_TYPE_IMAGE:
                    newMessage.setImages(new String[]{uniqueGuid});
                    // Images are copied as a resized local file, and videos are copied unchanged
                    // into the local directory. Either copy may throw IOException, which leads to
                    // the false return below.
                    filePathToSave = Common.copyResizedImageToLocalDirectory(mediaUri);
                    mediaFormat = "image/png";
                    break;
                case Constants.MEDIA_TYPE_VIDEO:
                    newMessage.setVideo(new String[]{uniqueGuid});
                    filePathToSave = Common.copyToLocalDirectory(this, mediaUri, Constants.MEDIA_TYPE_VIDEO);
                    mediaFormat = "video/mp4";
                    break;
            }
            newMessage.setLocalMediaUrl(filePathToSave);
            // The upload outcome is reported only through this callback, so a true return does not
            // mean the upload succeeded. On error the user sees an alert, and pressing its button
            // closes the screen.
            MessageManager.getSharedInstance().sendMediaMessage(newMessage, mediaFormat, new MessageManager.MessageManagerListener() {
                @Override
                public void onCompletion(AppError error) {
                    if (error.getErrorCode() == AppError.NO_ERROR) {
                        Log.d(DEBUG_TAG, "Success posting message");
                    } else {
                        Common.createAlertDialog(ActivityPerformActivity.this, "Alert",
                                "Failed to upload. Please try again.", "Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }, null, null, null, null).show();
                        Log.d(DEBUG_TAG, "Error posting message");
                    }
                }
            });
        } catch (IOException e) {
            // A failed copy skips sending the message, shows an alert that closes the screen on
            // OK, and returns false, so the caller does not complete the exercise.
            e.printStackTrace();
            Common.createAlertDialog(ActivityPerformActivity.this, "Alert",
                    "Failed to upload. Please try again.", "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, null, null, null, null).show();
            return false;
        }
        return true;
    }

    private IHHAPI_Patient getPatientSender() {
        // The sender is looked up per episode, using the episode of the exercise set shown here.
        return MessageManager.getSharedInstance().getPatientSender(exerciseSet.getEpisodeId());
    }

    /**
     * Deletes the whole feedback directory under external storage, so any file inside it is
     * removed.
     */
    public void deleteLocalMedia() {
        File photoMedia = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/IHH/Media/Feedback/");
        Common.deleteDirectory(photoMedia);
    }

    /**
     * Reuses one ProgressDialog and only creates it on the first call. It cannot be cancelled by
     * the user and closes only through hideProgressSpinner.
     */
    private void showProgressSpinner(Context context, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing if the spinner was never created.
     */
    public void hideProgressSpinner() {
        if (progressDialog != null)
            progressDialog.cancel();
    }
}
