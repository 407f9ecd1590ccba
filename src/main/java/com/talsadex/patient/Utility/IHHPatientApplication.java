/*
 * Sets up app-wide services when the process starts, in a fixed order: crash reporting, the static
 * context, a Firebase app chosen by API environment, analytics, the video compression binary and
 * sound effects. It then sends the push token if a session is valid, removes the old database once
 * (logging the user out first), and asks for the latest version. It also tracks whether the app
 * went to the background with a timer: if startActivityTransitionTimer is not followed by
 * stopActivityTransitionTimer within 3000 ms, wasInBackground becomes true. The current activity
 * is held for other code to read.
 */
package com.talsadex.patient.Utility;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.talsadex.patient.Manager.APIManager;
import com.talsadex.patient.Manager.PreferenceManager;
import com.talsadex.patient.Manager.PushNotificationManager;
import com.talsadex.patient.Manager.SoundEffectsManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Manager.VersionManager;
import com.talsadex.patient.R;
import com.talsadex.patient.Repository.Common.BaseRepository;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;
import com.talsadex.patient.UI.Activities.IHH_BaseActivity;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;

public class IHHPatientApplication extends Application {

    private static final String DEBUG_TAG = "IHHPatientApplication";

    /**
     * Static, so getAppContext works from anywhere; it stays null until onCreate sets it.
     */
    private static Context appContext;

    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Starts true and stays so until stopActivityTransitionTimer first runs.
     */
    public boolean wasInBackground = true;
    private SpeedTesterTask speedTesterTask;
    /**
     * Delay in milliseconds before a started transition counts as going to the background.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 3000;

    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    private int versionCode = 0;
    private String token = "";

    private IHH_BaseActivity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        configureCrashReporting();
        // Must be set before initializeFireBaseApp and loadBinaryForFFMPEG, which both read this
        // context.
        appContext = getApplicationContext();

        initializeFireBaseApp();
        setupGoogleAnalytics();
        loadBinaryForFFMPEG();
        loadSoundEffects();

        // The token is sent only for a valid session and only when it is non-null and non-empty.
        if (UserSessionManager.getSharedUserSessionManager().isSessionValid()) {
            token = PushNotificationManager.getSharedInstance().getFirebaseToken();
            System.out.println("Token value"+token);
            if (token != null && !token.equals("")) {
                PushNotificationManager.getSharedInstance().sendRegistrationTokenToServer(token);
            }
        }

        // Runs once per install: the flag is set after deletion, so later launches skip the logout
        // and the delete.
        if (!PreferenceManager.getSharedInstance().isOldDatabaseDeleted()) {
            UserSessionManager.getSharedUserSessionManager().logoutUser(false, null);

            SQLiteImplementation sqLiteImplementation = new SQLiteImplementation(this, BaseRepository.DATABASE_NAME, BaseRepository.DATABASE_VERSION);
            sqLiteImplementation.deleteOldDatabase();
            PreferenceManager.getSharedInstance().setOldDatabaseDeleted(true);
            sqLiteImplementation.closeDatabase();
        }

        // check the latest version from server
        VersionManager.getInstance().checkVersion();
    }

    /**
     * Builds a Crashlytics kit with its core enabled and registers it with Fabric.
     */
    private void configureCrashReporting() {
        // Set up Crashlytics
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        // Initialize Fabric with crashlytics.
        Fabric.with(this, crashlyticsKit);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Local hits are dispatched every 1800 seconds, with uncaught exception reporting and
     * advertising ID collection turned on.
     */
    private void setupGoogleAnalytics() {
        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-XXXXXXXX-X"); // Replace with actual tracker/property Id
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Loads the compression binary only when VideoCompressionHelper reports it not yet loaded.
     */
    private void loadBinaryForFFMPEG() {
        boolean isAlreadyLoaded = VideoCompressionHelper.isBinaryLoaded(getAppContext());
        if (!isAlreadyLoaded) {
            VideoCompressionHelper.loadBinary(getAppContext());
        }
    }

    private void loadSoundEffects() {
        // Called only so the shared manager is created at startup.
        SoundEffectsManager.getSharedManager();
    }

    /* Class and methods to check if app is sent to background */
    public void startActivityTransitionTimer() {

        // Each call stores a new timer and task in these fields.
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread once the delay passes without a stop.
                wasInBackground = true;
            }
        };
        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * The null checks let it run before any start; it always marks the app as in the foreground.
     */
    public void stopActivityTransitionTimer() {
        if (mActivityTransitionTimerTask != null) {
            mActivityTransitionTimerTask.cancel();
        }

        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
        }

        wasInBackground = false;
    }

    /* Getters and setters */
    public IHH_BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(IHH_BaseActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Chooses the Firebase project by comparing the API base with the QA, feature and production
     * URLs; when none match, options stays null and is passed as is.
     */
    private void initializeFireBaseApp() {
        String apiBase = APIManager.getSharedAPIManager().getUserAPIBase();
        FirebaseOptions options = null;

        if (apiBase.equals(Constants.BASE_URL_QA)) {
            // QA
            options  = new FirebaseOptions.Builder()
                    .setApiKey(appContext.getString(R.string.qa_api_key))
                    .setApplicationId(appContext.getString(R.string.qa_app_id))
                    .setDatabaseUrl(appContext.getString(R.string.qa_db_url))
                    .setGcmSenderId(appContext.getString(R.string.qa_gcm_sender_id))
                    .setStorageBucket(appContext.getString(R.string.qa_storage_bucket))
                    .build();
        } else if (apiBase.equals(Constants.BASE_URL_FEATURE)) {
            // Feature
            options  = new FirebaseOptions.Builder()
                    .setApiKey(appContext.getString(R.string.feature_api_key))
                    .setApplicationId(appContext.getString(R.string.feature_app_id))
                    .setDatabaseUrl(appContext.getString(R.string.feature_db_url))
                    .setGcmSenderId(appContext.getString(R.string.feature_gcm_sender_id))
                    .setStorageBucket(appContext.getString(R.string.feature_storage_bucket))
                    .build();
        } else if (apiBase.equals(Constants.BASE_URL_PROD)) {
            // Production
            options  = new FirebaseOptions.Builder()
                    .setApiKey(appContext.getString(R.string.prod_api_key))
                    .setApplicationId(appContext.getString(R.string.prod_app_id))
                    .setDatabaseUrl(appContext.getString(R.string.prod_db_url))
                    .setGcmSenderId(appContext.getString(R.string.prod_gcm_sender_id))
                    .setStorageBucket(appContext.getString(R.string.prod_storage_bucket))
                    .build();
        }


        FirebaseApp.initializeApp(appContext, options);
    }
}
