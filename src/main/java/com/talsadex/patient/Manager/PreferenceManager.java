/*
 * Stores app settings in the platform's private SharedPreferences. One file holds a flag for
 * whether the old database was deleted, and a second holds arbitrary string key/value pairs. The
 * shared instance takes the application context when it is first created. resetManager drops the
 * instance, so the next getSharedInstance builds a new one and takes the context again.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsadex.patient.Utility.IHHPatientApplication;

public class PreferenceManager {

    private static PreferenceManager sharedInstance;

    private Context managerContext;

    private PreferenceManager() {
    }

    public static PreferenceManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PreferenceManager();
            sharedInstance.managerContext = IHHPatientApplication.getAppContext();
        }
        return sharedInstance;
    }

    public static void resetManager() {
        sharedInstance = null;
    }

    public void setOldDatabaseDeleted(boolean isOldDatabaseDeleted) {
        SharedPreferences sharedPreferences = managerContext.getSharedPreferences("IHH_DB_Preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isOldDatabaseDeleted", isOldDatabaseDeleted);
        // commit writes synchronously, so the flag is on disk when this returns; its boolean
        // result is ignored.
        editor.commit();
    }

    public boolean isOldDatabaseDeleted() {
        SharedPreferences sharedPreferences = managerContext.getSharedPreferences("IHH_DB_Preference", Context.MODE_PRIVATE);
        // Returns false until the flag has been set at least once.
        return sharedPreferences.getBoolean("isOldDatabaseDeleted", false);
    }

    public void saveKeyValue(String key, String value) {
        SharedPreferences sharedPreferences = managerContext.getSharedPreferences("IHH_Credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getValueForKey(String key) {
        SharedPreferences sharedPreferences = managerContext.getSharedPreferences("IHH_Credentials", Context.MODE_PRIVATE);
        // Returns null when the key was never saved.
        return sharedPreferences.getString(key, null);
    }
}
