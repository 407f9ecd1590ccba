/*
 * A loading screen that waits for a connectivity callback before doing any work. When the network
 * is reported available it downloads therapy data, then, if episodes arrived, times a short
 * download of an exercise video. It then opens StartWorkoutActivity with a speed code and the
 * disk-space result. When the network is reported unavailable, it skips straight to that screen.
 * The frame animation started in onCreate is stopped on every path before the screen is left, and
 * the connectivity receiver is released in onPause.
 */
package com.talsadex.patient.UI.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsadex.patient.Manager.NetworkStateReceiver;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.SpeedTesterTask;

import java.util.List;

public class LoadingActivity extends Activity implements NetworkStateReceiver.NetworkStateReceiverListener {
    private static final String screenTitle = "Loading Data View";
    /**
     * Extra keys under which showStartWorkoutScreen passes the speed code and the disk-space check
     * to the next screen.
     */
    public static final String INTENT_KEY_IS_NETWORK_SPEED_ENOUGH = "isNetworkSpeedEnough";
    public static final String INTENT_KEY_IS_DISK_SPACE_ENOUGH = "isDiscSpaceEnough";

    private String DEBUG_TAG = "LoadingActivity";

    private AnimationDrawable progressAnimation;

    private ProgressDialog progressDialog;

    private NetworkStateReceiver networkStateReceiver;

    private SpeedTesterTask speedTesterTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Only on API level 26 (Android O) is the orientation left unspecified; every other
        // version is locked to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //This below code block sets up the animation for loading icon
        ImageView loadingProgressImage = (ImageView) findViewById(R.id.loading_progress_image);
        loadingProgressImage.setBackgroundResource(R.drawable.loading_animation);
        // getBackground must come after setBackgroundResource, and the cast holds only if that
        // drawable is an AnimationDrawable; otherwise it throws ClassCastException.
        progressAnimation = (AnimationDrawable)loadingProgressImage.getBackground();

        TextView stepNumTextView = (TextView)findViewById(R.id.loading_step_num_textview);
        // Counts one step plus one for each true flag among the first two entries of
        // WelcomeActivity.steps, e.g. true and false gives "2/" followed by noOfSteps.
        int steps=1;
        if(WelcomeActivity.steps.get(0)==true){steps+=1;}
        if(WelcomeActivity.steps.get(1)==true){steps+=1;}
        stepNumTextView.setText(steps+"/"+WelcomeActivity.noOfSteps);

        Common.trackGoogleAnalytics(this,screenTitle);

        showProgressDialog();
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        // Nothing is downloaded here; the listener callbacks networkAvailable and
        // networkUnavailable are what start the work or leave the screen.
        this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The receiver is registered only in onCreate, so a second pause would unregister an
            // unregistered receiver, which throws; the catch absorbs that.
            unregisterReceiver(networkStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    private void showStartWorkoutScreen(int speed){
        // Only the first outcome moves on: a network drop leaves at once, and the download or
        // speed test still running then ends here without opening the screen again.
        if (isFinishing()) return;
        Intent intent = new Intent(LoadingActivity.this,StartWorkoutActivity.class);
        intent.putExtra(INTENT_KEY_IS_NETWORK_SPEED_ENOUGH, speed);
        // Disk space is checked at the moment of leaving, not when loading began.
        intent.putExtra(INTENT_KEY_IS_DISK_SPACE_ENOUGH,TherapyManager.getSharedInstance().isDiscSpaceEnoughForVideoDownloads());
        // Finishing first keeps the loading screen off the back stack and makes isFinishing true
        // for any later outcome.
        finish();
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }



    private void downloadTherapyData(){
        TherapyManager.getSharedInstance().downloadTherapyData(new TherapyManager.TherapyManagerListener() {
            @Override
            public void onCompletion(AppError error) {
                // Success and failure are only logged; both go on, and the outcome is judged by
                // the episode list alone.
                if (error.getErrorCode() == AppError.NO_ERROR) {
                    Log.d(DEBUG_TAG,"Download data success");
                }else {
                    Log.d(DEBUG_TAG,"Download data failed:"+error.getErrorMessage());
                }

                downloadTherapyDataCompleted();

            }
        });
    }

    private void downloadTherapyDataCompleted(){
        List<IHHAPI_Episode> episodeList = TherapyManager.getSharedInstance().getEpisodeArray();

        // With no episodes there is no video to time, so the speed test is skipped and the speed
        // is reported as undetermined.
        if (episodeList == null || episodeList.size() == 0) {
            // No episodes transfered yet
            hideProgressDialog();
            showStartWorkoutScreen(Constants.INTENT_NETWORK_SPEED_UNABLE_TO_DETERMINE);
            return;
        }

        // Now check network speed if can stream
        startNetworkSpeedTest();
    }

    protected void startNetworkSpeedTest() {
        // Speed is measured by fetching a randomly chosen exercise video with the session's
        // authorization headers, under a time limit of 5.
        String videoUrlAddress = TherapyManager.getSharedInstance().getRandomExerciseVideoUrl();
        speedTesterTask = new SpeedTesterTask(this, videoUrlAddress);
        speedTesterTask.setHeaderParams(UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
        speedTesterTask.setListener(speedTestListener);
        speedTesterTask.setTimeLimit(5);
        speedTesterTask.execute();
    }

    private SpeedTesterTask.SpeedTestListener speedTestListener = new SpeedTesterTask.SpeedTestListener() {
        @Override
        public void speedTestFailed() {
            hideProgressDialog();
            showStartWorkoutScreen(Constants.INTENT_NETWORK_SPEED_UNABLE_TO_DETERMINE);
        }

        @Override
        public void speedTestCompleted(float transferRateInMbps, String unit) {
            hideProgressDialog();
            int isNetworkSpeedEnough = Constants.INTENT_NETWORK_SPEED_GOOD; //0 for transferRateInMbps equals/greater 5 and 1 for less than 5

            // The threshold is 5, e.g. 4.8 gives INTENT_NETWORK_SPEED_BAD and exactly 5.0 keeps
            // INTENT_NETWORK_SPEED_GOOD.
            if(transferRateInMbps<5){
                isNetworkSpeedEnough = Constants.INTENT_NETWORK_SPEED_BAD;
            }
            showStartWorkoutScreen(isNetworkSpeedEnough);
        }

        // Interim readings are ignored; only the final rate decides the outcome.
        @Override
        public void speedUpdated(float transferRateInMbps, String unit) {

        }
    };

    /**
     * These start and stop the frame animation on the loading image, which is all that the
     * progress show and hide do here.
     */
    private void showProgressDialog() {
        progressAnimation.start();
    }

    private void hideProgressDialog() {
        progressAnimation.stop();
    }

    @Override
    public void networkAvailable() {
        Log.d("NETWORK STATE","AVAILABLE");
        // Every availability callback starts its own download.
        downloadTherapyData();
    }

    @Override
    public void networkUnavailable() {
        Log.d("NETWORK STATE","UNAVAILABLE");
        hideProgressDialog();
        // Leaves without downloading, reporting the speed as undetermined.
        showStartWorkoutScreen(Constants.INTENT_NETWORK_SPEED_UNABLE_TO_DETERMINE);
    }
}
