/*
 * Keeps the API base URL in the private "IHH_API_Base" preferences file and hands it out through a
 * lazily created singleton bound to the application context. Reads fall back to
 * Constants.getBaseUrlDefault() when nothing is stored, and resetManager drops the instance so the
 * next getSharedAPIManager call builds a new one.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.IHHPatientApplication;

public class APIManager {

    private static APIManager sharedAPIManager;
    private Context managerContext;

    public static APIManager getSharedAPIManager(){

        if(null == sharedAPIManager){

            sharedAPIManager = new APIManager();
            sharedAPIManager.managerContext = IHHPatientApplication.getAppContext();
        }
        return sharedAPIManager;
    }

    public static void resetManager(){
        sharedAPIManager = null;
    }

    public String getUserAPIBase(){

        String baseUrl = getValueForKey("api_base_url");
        // An unset key reads back as "" from getValueForKey, so both null and "" mean no stored
        // override and the default is used.
        if(null == baseUrl || baseUrl.equals("") ){
            baseUrl = Constants.getBaseUrlDefault();
        }
       return baseUrl;
    }

    public void setUserAPIBase(String userAPIBase){

        saveKeyValue("api_base_url", userAPIBase);

    }

    private void saveKeyValue(String key, String value){

        SharedPreferences prefs = managerContext.getSharedPreferences("IHH_API_Base", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor  = prefs.edit();
        editor.putString(key, value);
        // commit() blocks until the value is written to storage.
        editor.commit();

    }

    private String getValueForKey(String key){

        SharedPreferences prefs = managerContext.getSharedPreferences("IHH_API_Base", Context.MODE_PRIVATE);
        return prefs.getString(key, "");

    }
}
