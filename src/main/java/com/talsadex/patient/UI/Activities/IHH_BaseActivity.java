/*
 * Gives every screen shared lifecycle behaviour: action bar colouring or hiding, a logout
 * broadcast receiver that sends the user to login, analytics screen views, an inactivity timeout
 * and checks on return from background. onPause records the pause time, starts the application's
 * transition timer and clears the application's current-activity pointer if it still points here.
 * onResume sets that pointer back, compares the pause time with now, reads the application's
 * wasInBackground flag and only then stops the timer. A return from background counts launches
 * toward a settings suggestion. Subclasses can also start a network speed test whose result may
 * raise a low-speed alert on whatever screen is current.
 */
package com.talsadex.patient.UI.Activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talsadex.patient.Manager.PushNotificationManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UsageDataManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Manager.VersionManager;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.IHHPatientApplication;
import com.talsadex.patient.Utility.SpeedTesterTask;

import java.util.Calendar;
import java.util.Date;

/**
 * All activities should extend from this, all common functionality related to all the activities should be added here.
 * Every activity listens to the user logged out broadcast from here.
 */
public abstract class IHH_BaseActivity extends ActionBarActivity {
    /**
     * Launch count at which the settings suggestion appears; the count stops rising once it
     * reaches this value.
     */
    private static final int SUGGESTION_COUNT  = 4;
    private static final String DEBUG_TAG="IHH_BaseActivity";

    private Tracker tracker;
    /**
     * Set by subclasses before onResume; when it is null, no analytics screen view is sent.
     */
    public String screenName;
    private ActionBar bar;
    protected IHHPatientApplication myApp;

    /**
     * Per-instance pause time; it is null until the first onPause, so the first onResume never
     * triggers the timeout.
     */
    private Date lastActivityTime;

    private SpeedTesterTask speedTesterTask;

    /**
     * Read only in onCreate, so a subclass must set it before calling super.onCreate, as the lead
     * generation screens do.
     */
    public Boolean isActionBarNotPresent = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so every created and not yet destroyed
     * screen, including those in the back stack, reacts to the logout broadcast.
     */
    public BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            redirectToLogin();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bar = getSupportActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_title_bar_color)));
        }

        if (isActionBarNotPresent) {
            bar.hide();
        }

        // The action string must match the one sent on logout, or the receiver never fires.
        IntentFilter intentFilter = new IntentFilter("com.talsadex.patient.USER_LOGGED_OUT");
        registerReceiver(logoutReceiver, intentFilter);

        myApp = (IHHPatientApplication) this.getApplication();

        PushNotificationManager.getSharedInstance().isPlayServicesAvailable(this);
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(logoutReceiver);

        super.onDestroy();
    }

    private void redirectToLogin() {
        Log.d(DEBUG_TAG, "Redirect to Login.");
        // Clear further activities and launch the login activity again.
        Intent intent = new Intent(this, LoginActivity.class);
        // If LoginActivity is already in the task, CLEAR_TOP finishes the activities above it and
        // SINGLE_TOP delivers this intent to that instance instead of creating another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Kept for the inactivity check in onResume; the timer started next is stopped in onResume
        // after wasInBackground has been read.
        lastActivityTime = new Date();
        ((IHHPatientApplication) this.getApplication()).startActivityTransitionTimer();

        // Drops the application's pointer to this screen so that later dialogs are not attached to
        // a paused activity.
        clearReferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screenName != null) {
            // A new tracker is created on each resume and sends one screen view named by
            // screenName.
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Makes this screen the target for dialogs raised from callbacks, such as the low-speed
        // alert.
        myApp.setCurrentActivity(this);


        if (lastActivityTime != null) {
            Date currentTime = new Date();

            // Example: a pause of 60 min 1 s gives 3,600,001 ms, which is above 3,600,000, so the
            // user is redirected; exactly one hour is not. The log truncates, so 90 s shows as 1
            // minute.
            long millis = currentTime.getTime() - lastActivityTime.getTime();
            Log.d(DEBUG_TAG, "Last opened:" + millis / 60000 + " minutes ago.");

            // If user has been away for more than an hour, kick the user out to Login.
            if(millis > 60 * 60 * 1000) {
                // redirectToLogin does not return from onResume, so the background, version and
                // Play Services checks below still run on this finishing screen.
                redirectToLogin();
            }
        }

        // Perform this only when application is coming from background not from activity to activity.
        IHHPatientApplication application = ((IHHPatientApplication) this.getApplication());
        // Must be read before the stopActivityTransitionTimer call that follows.
        if(application.wasInBackground) {
            // This is application entry from background scenario, call some methods here.
            resumedFromBackground();
        }
        application.stopActivityTransitionTimer();

        // Both of these checks run on every resume, not only after a return from background.
        VersionManager.getInstance().checkVersion();

        PushNotificationManager.getSharedInstance().isPlayServicesAvailable(this);

    }

    /**
     * This is application entry from background scenario, call some methods here.
     */
    private void resumedFromBackground() {
        Log.d(DEBUG_TAG,"App resumed from background.....");


        // The expiry check runs first so that an expired session is not counted as a launch.
        UserSessionManager.getSharedUserSessionManager().performSessionExpiryCheck();
        if(UserSessionManager.getSharedUserSessionManager().isSessionValid()){
            // Example: a stored count of 3 becomes 4, equals SUGGESTION_COUNT and shows the
            // dialog; a stored 4 is not below the limit, so nothing is incremented or shown.
            int appLaunchCount = UsageDataManager.getSharedInstance().getAppLaunchCount();
            if(appLaunchCount < SUGGESTION_COUNT){
                appLaunchCount++;
                UsageDataManager.getSharedInstance().setAppLaunchCount(appLaunchCount);
                Log.d(DEBUG_TAG, "App launch count :"+ UsageDataManager.getSharedInstance().getAppLaunchCount());
                if(UsageDataManager.getSharedInstance().getAppLaunchCount() == SUGGESTION_COUNT) {
                    Common.createAlertDialog(this, getString(R.string.suggestion_title), getString(R.string.suggestion_message), getString(R.string.suggestion_go_to_settings),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button opens SettingsActivity; the cancel button is
                            // given no listener.
                            Intent intent = new Intent(IHH_BaseActivity.this, SettingsActivity.class);
                            startActivity(intent);
                        }
                    }, getString(R.string.alert_dialog_button_cancel), null , null, null).show();
                }
            }
        }
    }

    /**
     * Starts a background thread to run a network speed test.
     */
    protected void startNetworkSpeedTest() {
        // Get a random exercise video url, for testing the network.
        String sampleVideoUrl = TherapyManager.getSharedInstance().getRandomExerciseVideoUrl();

        // A random exercise video URL is the download used to measure speed, and the session's
        // authorization headers are sent with it; results arrive through speedTestListener.
        speedTesterTask = new SpeedTesterTask(this, sampleVideoUrl);
        speedTesterTask.setHeaderParams(UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
        speedTesterTask.setListener(speedTestListener);
        speedTesterTask.setTimeLimit(5); // Limit the duration of the speed test.
        speedTesterTask.execute();
    }

    private void showLowNetworkSpeedAlert() {
        // Built on the application's current activity rather than on this one, because the test
        // can finish after this screen has paused; the caller checks that it is not null.
        new AlertDialog.Builder(myApp.getCurrentActivity())
                .setTitle(getResources().getString(R.string.alert_dialog_title_warning))
                .setMessage(getResources().getString(R.string.error_message_low_network_speed))
                .setPositiveButton(getResources().getString(R.string.alert_dialog_button_ok), null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * Listener on speed test task.
     */
    private SpeedTesterTask.SpeedTestListener speedTestListener = new SpeedTesterTask.SpeedTestListener() {
        @Override
        public void speedUpdated(float speed, String unit) {
            // Do nothing for now.
        }

        @Override
        public void speedTestCompleted(float speed, String unit) {
            // The unit is not checked, so the 5.0 threshold applies to whatever unit the task
            // reports; the alert time is stored only after an alert is shown, which restarts the
            // five-minute window.
            Log.d(DEBUG_TAG, "Speed test completed with speed:" + speed);
            // Final speed check; alert at most once every 5 minutes, and only while a screen is
            // shown to hold it.
            if (speed < 5.0f && shouldShowNetworkAlert() && myApp.getCurrentActivity() != null) {
                IHH_BaseActivity.this.showLowNetworkSpeedAlert();
                UsageDataManager.getSharedInstance().setLastNetworkAlertShownTime(System.currentTimeMillis());
            }
        }

        @Override
        public void speedTestFailed() {
            // Nothing, can be used later when there is a case.
        }
    };


    /**
     * Counts whole minutes since the stored alert time; integer division truncates, so 4 min 59 s
     * gives 4 and returns false, while 5 min 0 s returns true.
     */
    private boolean shouldShowNetworkAlert() {
        long time = UsageDataManager.getSharedInstance().getLastNetworkAlertShownTime();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        long now = System.currentTimeMillis();
        long diff = (now - time) / (1000 * 60);

        Log.d(DEBUG_TAG, "Speed test differenceInMinutes" + diff);

        if(diff >= 5){
            return true;
        } else {
            return false;
        }

    }


    /**
     * Clears the pointer only when it still refers to this screen, since another screen may
     * already have set itself as current.
     */
    private void clearReferences(){
        IHH_BaseActivity currActivity = ((IHHPatientApplication)this.getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((IHHPatientApplication)this.getApplication()).setCurrentActivity(null);
    }

}
