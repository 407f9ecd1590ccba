/*
 * Reads two onboarding results from the launching intent, picks one of four advice texts and a
 * starting state for the download checkbox, then waits for the start button. The disk-space flag
 * is kept in a field because completeOnboarding checks it again on click, so a download can start
 * only when there was room. Apart from that flag, the checkbox is the only state that reaches the
 * click.
 */
package com.talsadex.patient.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UsageDataManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Constants;

/**
 * Last onboarding step. From the network speed and free space that LoadingActivity measured it
 * advises on downloading the exercise videos, lets the user turn the download on, then marks
 * onboarding as completed and tells LoginActivity, which opens the home screen.
 */
public class StartWorkoutActivity extends IHH_BaseActivity {

    private static final String screenTitle = "Start Workout View";

    private CheckBox downloadVideosCheckbox;
    private boolean isDiscSpaceEnough;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isActionBarNotPresent = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_workout);

        int networkSpeed = getIntent().getIntExtra(LoadingActivity.INTENT_KEY_IS_NETWORK_SPEED_ENOUGH, Constants.INTENT_NETWORK_SPEED_UNABLE_TO_DETERMINE);
        // A missing extra reads as false, so without it the screen assumes there is no room and
        // hides the download choice.
        isDiscSpaceEnough = getIntent().getBooleanExtra(LoadingActivity.INTENT_KEY_IS_DISK_SPACE_ENOUGH, false);

        TextView stepNumberTextView = (TextView) findViewById(R.id.start_workout_step_num_textview);
        // This is the last step, so it shows the total over itself. For example, when both the
        // password and the terms steps were needed, noOfSteps is 2 + 1 + 1 and the text reads 4/4.
        stepNumberTextView.setText(WelcomeActivity.noOfSteps + "/" + WelcomeActivity.noOfSteps);

        TextView adviceTextView = (TextView) findViewById(R.id.start_workout_advice_textview);
        downloadVideosCheckbox = (CheckBox) findViewById(R.id.start_workout_download_checkbox);
        // Disk space is checked first: with too little room the network speed does not matter, and
        // the checkbox is hidden so the user cannot tick it.
        if (!isDiscSpaceEnough) {
            adviceTextView.setText(R.string.start_workout_advice_no_space);
            downloadVideosCheckbox.setVisibility(View.GONE);
        } else if (networkSpeed == Constants.INTENT_NETWORK_SPEED_GOOD) {
            adviceTextView.setText(R.string.start_workout_advice_good);
        } else if (networkSpeed == Constants.INTENT_NETWORK_SPEED_BAD) {
            adviceTextView.setText(R.string.start_workout_advice_slow);
            // On a slow network the checkbox starts ticked, so pressing start downloads the videos
            // unless the user unticks it.
            downloadVideosCheckbox.setChecked(true);
        } else {
            adviceTextView.setText(R.string.start_workout_advice_unknown);
        }

        Button startButton = (Button) findViewById(R.id.start_workout_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeOnboarding();
            }
        });
        screenName = screenTitle;
    }

    private void completeOnboarding() {
        // The disk flag is checked again so that a hidden checkbox's state is ignored when space
        // was short.
        if (isDiscSpaceEnough && downloadVideosCheckbox.isChecked()) {
            UserAppSettingsManager.getSharedInstance().setDownloadExerciseVideos(true);
            TherapyManager.getSharedInstance().downloadVideosFromServer();
        }
        // Onboarding is marked complete whether or not the videos are downloaded.
        UsageDataManager.getSharedInstance().setOnBoardingFlowCompleted(true);
        // The action string must match the receiver registered for "OnboardComplete" through
        // LocalBroadcastManager. A broadcast sent with the context's own sendBroadcast would not
        // reach a local receiver.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OnboardComplete"));
        // Finishing takes this screen off the back stack, so going back does not return to this
        // step.
        finish();
    }
}
