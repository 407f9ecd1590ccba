/*
 * Decides whether the network is fast enough for video. It runs a SpeedTesterTask with a time
 * limit of 5 against a random exercise video URL from TherapyManager, sending the session's
 * authorization headers. startNetworkSpeedTest stores the caller's listener in a field, and the
 * shared speedTestListener later answers it once with true or false. Starting a new test
 * overwrites the stored listener and task, so the latest caller also receives the answer of any
 * earlier test still running.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.util.Log;

import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.IHHPatientApplication;
import com.talsadex.patient.Utility.SpeedTesterTask;

public class MediaDownloadManager {

    private static MediaDownloadManager sharedInstance;
    private Context managerContext;

    private NetworkSpeedListener networkSpeedListener;
    private SpeedTesterTask speedTesterTask;

    public interface DownloadMediaManagerListener{

        public void mediaDownloaded(AppError error, boolean success);
    }

    public interface NetworkSpeedListener{

        public void isNetworkSpeedEnoughToDownloadVideo(boolean isSpeedSufficient);
    }

    public static final String DEBUG_TAG = "MediaDownloadManager";

    public static MediaDownloadManager getSharedInstance(){

        if(null == sharedInstance){

            sharedInstance = new MediaDownloadManager();
            sharedInstance.managerContext = IHHPatientApplication.getAppContext();
        }
        return sharedInstance;
    }

    public static void resetManager(){
        sharedInstance = null;
    }

    public void startNetworkSpeedTest(Context context, NetworkSpeedListener networkSpeedListener){

        // This must be set before execute, because the callbacks read this field when they fire.
        this.networkSpeedListener = networkSpeedListener;
        String randomExerciseVideoUrl = TherapyManager.getSharedInstance().getRandomExerciseVideoUrl();
        speedTesterTask = new SpeedTesterTask(context, randomExerciseVideoUrl);
        speedTesterTask.setHeaderParams(UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
        speedTesterTask.setListener(speedTestListener);
        speedTesterTask.setTimeLimit(5);
        speedTesterTask.execute();
    }

    private SpeedTesterTask.SpeedTestListener speedTestListener = new SpeedTesterTask.SpeedTestListener() {
        // Intermediate readings are not used; only the final result decides.
        @Override
        public void speedUpdated(float speed, String unit) {

        }

        @Override
        public void speedTestCompleted(float speed, String unit) {

            Log.d(DEBUG_TAG, "Speed test completed with speed:"+speed);
            // A speed exactly equal to SPEED_MINIMUM_ALLOWED counts as sufficient, and only
            // strictly lower values fail. The unit argument is not checked.
            if(speed < Constants.SPEED_MINIMUM_ALLOWED){
                // too slow
                networkSpeedListener.isNetworkSpeedEnoughToDownloadVideo(false);
            }else{
                //fast enough
                networkSpeedListener.isNetworkSpeedEnoughToDownloadVideo(true);
            }
        }

        // A failed test measured nothing, so it does not count as sufficient.
        @Override
        public void speedTestFailed() {
            networkSpeedListener.isNetworkSpeedEnoughToDownloadVideo(false);
        }
    };
}
