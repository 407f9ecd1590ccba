package com.talsadex.patient.Manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.IHHPatientApplication;

/**
 * Keeps per person what the last sign-in told about the login: whether the session was a
 * restricted one. Stored as JSON in SharedPreferences IHH_User_Login_Data under the key
 * "user_login_data_<personId>".
 */
public class UserLoginDataManager {

    private static UserLoginDataManager sharedInstance;
    private Context managerContext;
    private String currentUserId;
    private UserLoginData currentUserLoginData;

    private UserLoginDataManager() {
    }

    public static UserLoginDataManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new UserLoginDataManager();
            sharedInstance.managerContext = IHHPatientApplication.getAppContext();
            sharedInstance.initUserLoginData(UserSessionManager.getSharedUserSessionManager().getPersonId());
        }
        return sharedInstance;
    }

    public static void resetManager() {
        sharedInstance = null;
    }

    /**
     * Switches to this person and loads what is stored for them.
     */
    public void initUserLoginData(String personId) {
        currentUserId = personId;
        String json = getPreferences().getString(getKey(), "");
        currentUserLoginData = json.equals("") ? new UserLoginData() : new Gson().fromJson(json, UserLoginData.class);
    }

    /**
     * @param sessionType the session's type; Constants.SESSION_TYPE_RESTRICTED marks a restricted login
     */
    public void setIsRestricted(String sessionType) {
        currentUserLoginData.isRestricted = Constants.SESSION_TYPE_RESTRICTED.equals(sessionType);
        getPreferences().edit().putString(getKey(), new Gson().toJson(currentUserLoginData)).commit();
    }

    public boolean isRestricted() {
        return currentUserLoginData.isRestricted;
    }

    private SharedPreferences getPreferences() {
        return managerContext.getSharedPreferences(Constants.SHARED_PREFERENCE_USER_LOGIN_DATA_NAME, Context.MODE_PRIVATE);
    }

    private String getKey() {
        return Constants.SHARED_PREFERENCE_KEY_USER_LOGIN_DATA + "_" + currentUserId;
    }

    private static class UserLoginData {
        boolean isRestricted;
    }
}
