/*
 * Starts BackgroundFetchService and records whether the fetch alarm is set, using a lazily created
 * singleton bound to the application context. The alarm flag lives under "isAlarmSet" in the
 * private "IHH_BACKGROUND_FETCH_ALARM" preferences and reads as false until setAlarmStatus first
 * writes it.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.talsadex.patient.Utility.BackgroundFetchService;
import com.talsadex.patient.Utility.IHHPatientApplication;

public class BackgroundFetchManager {

    private static BackgroundFetchManager sharedInstance;
    private Context managercontext;

    public static BackgroundFetchManager getSharedInstance(){

        if(null == sharedInstance){
            sharedInstance = new BackgroundFetchManager();
            sharedInstance.managercontext = IHHPatientApplication.getAppContext();
        }
        return sharedInstance;
    }

    /**
     * The alarm flag survives a reset because it lives in preferences, not in the instance.
     */
    public static void resetManager(){
        sharedInstance = null;
    }

    public void startBackgroundFetchService(){

        // From Android 8.0 (API 26) the service must be started with startForegroundService, and
        // it then has to call startForeground shortly after or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            managercontext.startForegroundService(new Intent(managercontext, BackgroundFetchService.class));
        } else {
            managercontext.startService(new Intent(managercontext, BackgroundFetchService.class));
       }

    }

    public void setAlarmStatus(boolean status){

        SharedPreferences prefs = managercontext.getSharedPreferences("IHH_BACKGROUND_FETCH_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor  = prefs.edit();
        editor.putBoolean("isAlarmSet", status);
        editor.commit();

    }

    public boolean getAlarmStatus(){

        SharedPreferences prefs = managercontext.getSharedPreferences("IHH_BACKGROUND_FETCH_ALARM", Context.MODE_PRIVATE);
        return  prefs.getBoolean("isAlarmSet", false);
    }
}
