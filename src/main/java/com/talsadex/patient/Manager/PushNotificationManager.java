package com.talsadex.patient.Manager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.talsadex.patient.BuildConfig;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.IHHPatientApplication;
import com.talsadex.patient.WebService.DeleteNotificationTokenWebService;
import com.talsadex.patient.WebService.PostNotificationWebService;

import java.util.HashMap;

/**
 * Registers this device's push token with the API for the signed-in person, removes it at sign-out,
 * and tells the kinds of pushes apart.
 */
public class PushNotificationManager {

    public static final String DEBUG_TAG = "PushNotificationManager";

    /** Key of a push's data payload that names what the push is about, and its values. */
    private static final String PUSH_DATA_KEY_TYPE = "type";
    private static final String PUSH_TYPE_MESSAGE = "message";
    private static final String PUSH_TYPE_ALERT = "alert";
    private static final String PUSH_TYPE_RESOURCE = "resource";
    private static final String VIRTUAL_VISIT_TITLE = "virtual visit";

    private static PushNotificationManager sharedInstance;
    private Context context;

    public static PushNotificationManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PushNotificationManager();
            sharedInstance.context = IHHPatientApplication.getAppContext();
        }
        return sharedInstance;
    }

    public static void resetManager() {
        sharedInstance = null;
    }

    public interface RemoveNotificationTokenListener {
        void onComplete();
    }

    public String getFirebaseToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public void sendRegistrationTokenToServer(String token) {
        new PostNotificationWebService(getDevicePathParams(), token, new PostNotificationWebService.PostNotificationWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                Log.d(DEBUG_TAG, "Push token registration finished with code:" + error.getErrorCode());
            }
        }).execute();
    }

    /**
     * The listener is called whatever the outcome, because sign-out waits for it.
     */
    public void removeRegistrationTokenFromServer(String token, final RemoveNotificationTokenListener listener) {
        new DeleteNotificationTokenWebService(getDevicePathParams(), new DeleteNotificationTokenWebService.DeleteNotificationTokenWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                Log.d(DEBUG_TAG, "Push token removal finished with code:" + error.getErrorCode());
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }).execute();
    }

    /**
     * The code names no source for the application and device ids of the token path: the
     * application id is this build's BuildConfig.APPLICATION_ID, the device id is the device's
     * Settings.Secure.ANDROID_ID.
     */
    private HashMap<String, String> getDevicePathParams() {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put(Constants.PATH_KEY_PERSON_ID, UserSessionManager.getSharedUserSessionManager().getPersonId());
        pathParams.put(Constants.PATH_KEY_APPLICATION_ID, BuildConfig.APPLICATION_ID);
        pathParams.put(Constants.PATH_KEY_DEVICE_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return pathParams;
    }

    public boolean isNewMessage(Bundle pushData) {
        return PUSH_TYPE_MESSAGE.equals(pushData.getString(PUSH_DATA_KEY_TYPE));
    }

    public boolean isNewAlert(Bundle pushData) {
        return PUSH_TYPE_ALERT.equals(pushData.getString(PUSH_DATA_KEY_TYPE));
    }

    public boolean isNewResource(Bundle pushData) {
        return PUSH_TYPE_RESOURCE.equals(pushData.getString(PUSH_DATA_KEY_TYPE));
    }

    public boolean isVirtualVisitMessage(String notificationTitle) {
        return notificationTitle != null && notificationTitle.toLowerCase().contains(VIRTUAL_VISIT_TITLE);
    }

    /**
     * Whether Play services, which carry the pushes, are usable on this device; no dialog is shown.
     */
    public boolean isPlayServicesAvailable(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }
}
