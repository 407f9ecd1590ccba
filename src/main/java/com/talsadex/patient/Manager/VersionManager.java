/*
 * Decides whether the installed build has been cut off by the server API and, if so, opens a
 * deprecation screen. checkApiVersion treats a not-found error from the API version request as
 * deprecation. checkVersion runs that request when no version code is saved (0); when one is
 * saved, it compares the installed version code with it. The saved code, kept in the private
 * "IHH_API_Deprecation" preferences, records the build found deprecated, so that build keeps
 * showing the screen without asking the server again. A newer installed build resets the saved
 * code to 0.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talsadex.patient.UI.Activities.DeprecationInfoActivity;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.IHHPatientApplication;
import com.talsadex.patient.WebService.GetApiVersionWebService;

public class VersionManager {

    private static VersionManager instance;

    private Context context;
    private boolean deprecated;

    public static VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
            instance.context = IHHPatientApplication.getAppContext();
        }

        return instance;
    }

    public void checkApiVersion(final VersionCheckCompleteListener versionCheckCompleteListener) {
        new GetApiVersionWebService(new GetApiVersionWebService.GetApiVersionsWebServiceListener() {
            @Override
            public void onCompletion(Object results, AppError err) {
                // Only the not-found code marks deprecation; any other error, network failures
                // included, counts as not deprecated.
                if (err.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_RESOURCE_NOT_FOUND) {
                    deprecated = true;
                } else {
                    deprecated = false;
                }

                if (versionCheckCompleteListener != null) {
                    versionCheckCompleteListener.onComplete(deprecated);
                }
            }
        }).execute();
    }

    public void setVersionCode(int code) {
        SharedPreferences prefs = context.getSharedPreferences("IHH_API_Deprecation", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("versionCode", code);
        e.commit();
    }

    public int getVersionCode() {
        SharedPreferences prefs = context.getSharedPreferences("IHH_API_Deprecation", Context.MODE_PRIVATE);
        return prefs.getInt("versionCode", 0);
    }

    public void checkVersion() {
        // Example: saved 12 with installed 12 is not higher, so the screen shows; installed 13
        // resets the saved code to 0, so the next call asks the server again. A negative saved
        // code matches neither branch and does nothing.
        if (getInstance().getVersionCode() == 0) {
            checkAPIVersion();
        }
        else if (getInstance().getVersionCode() > 0) {
            if (! checkIfCurrentVersionIsHigher()) {
                showDeprecationScreen();
            } else {
                getInstance().setVersionCode(0);
            }
        }
    }

    private boolean checkIfCurrentVersionIsHigher() {
        try {
            // If the package lookup fails this returns false, and checkVersion then shows the
            // screen.
            int ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return (ver > getInstance().getVersionCode());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void checkAPIVersion() {
        getInstance().checkApiVersion(new VersionCheckCompleteListener() {
            @Override
            public void onComplete(boolean deprecated) {
                if (deprecated) {
                    try {
                        int ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        getInstance().setVersionCode(ver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showDeprecationScreen();
                }
            }
        });
    }

    private void showDeprecationScreen() {
        Intent intent = new Intent(context, DeprecationInfoActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public interface VersionCheckCompleteListener {
        void onComplete(boolean isDeprecated);
    }

}
