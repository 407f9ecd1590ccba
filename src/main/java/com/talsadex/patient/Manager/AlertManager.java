/*
 * Fetches, acknowledges and marks read the current person's alerts through web service calls, and
 * caches the last successful download in the shared alertsArray. getAlerts replaces that list on
 * success and hands the listener either the list or the error. alertsMarkRead sends receipts for
 * every alert in the cached list, so it covers whatever getAlerts last stored. getNewAlertCount
 * reuses getAlerts to count unread alerts, stores the count in UsageDataManager and then notifies
 * the badge listener if one is set. Every call finishes asynchronously through listener callbacks.
 */
package com.talsadex.patient.Manager;

import android.util.Log;

import com.talsadex.patient.Model.IHHAPI_Alert;
import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.WebService.AcknowledgeAlertWebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;
import com.talsadex.patient.WebService.GetAlertsWebService;
import com.talsadex.patient.WebService.PutAlertReceiptWebService;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertManager {

    public static final String DEBUG_TAG = "AlertManager";
    /**
     * Optional; set through setAlertBadgeListener and notified only after a successful unread
     * count.
     */
    private HomeActivity.BadgeListener badgeListener;

    public interface AlertManagerListener{

        public void alertsDownloadedSuccessfully(ArrayList<IHHAPI_Alert> alerts);
        public void alertsDownloadFailed(AppError error);
        public void alertsAcknowledged(AppError error);

    }

    /**
     * Public and replaced wholesale on each successful download, so a reference a caller already
     * holds keeps pointing at the old list.
     */
    public ArrayList<IHHAPI_Alert> alertsArray = new ArrayList<>();

    private static AlertManager sharedInstance;

    private AlertManager() {
    }

    public static AlertManager getSharedInstance(){

        if(null == sharedInstance){

            sharedInstance = new AlertManager();
        }

        return sharedInstance;
    }

    /**
     * The next getSharedInstance call creates a fresh instance with an empty alertsArray and no
     * badge listener.
     */
    public static void resetManager(){
        sharedInstance = null;
    }

    public void alertAcknowledgement(String alertId, AlertManagerListener alertManagerListener){

        HashMap<String, String> headerParams = new HashMap<>();
        // The personId comes from the current user session; both values travel as header
        // parameters.
        headerParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
        headerParams.put("alertId", alertId);

        AcknowledgeAlertWebService acknowledgeAlertWebService = new AcknowledgeAlertWebService(headerParams, new AcknowledgeAlertWebService.AcknowledgeAlertWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {

                // The error is passed straight through; the result object is not used.
                alertManagerListener.alertsAcknowledged(error);
            }
        });

        acknowledgeAlertWebService.execute();
    }
    public void alertsMarkRead(){

        // With an empty cached list the request still executes, carrying an empty id list.
        ArrayList<String> ids = new ArrayList<>();
        for (IHHAPI_Alert item : this.alertsArray) {
            ids.add(item.getObjectId());
        }
        // The completion callback does nothing, so callers get no result from this call.
        PutAlertReceiptWebService putAlertReceiptWebService = new PutAlertReceiptWebService(ids, new WebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {

            }
        });
        putAlertReceiptWebService.execute();
    }

    public void getAlerts(final AlertManagerListener alertManagerListener){

        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());

        GetAlertsWebService getAlertsWebService = new GetAlertsWebService(headerParams, new GetAlertsWebService.GetAlertsWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {

                Log.d(DEBUG_TAG, "Alerts GET finished executing with count:"+alertsArray.size());
               if(error.getErrorCode() == AppError.NO_ERROR){

                   // The result is cast unchecked to the alert list type and becomes the cached
                   // alertsArray.
                   alertsArray = (ArrayList<IHHAPI_Alert>) result;
                   alertManagerListener.alertsDownloadedSuccessfully(alertsArray);

               }else{
                   alertManagerListener.alertsDownloadFailed(error);
               }
            }
        });
        getAlertsWebService.execute();
    }

    public void getNewAlertCount() {
        getAlerts(new AlertManagerListener() {
            @Override
            public void alertsDownloadedSuccessfully(ArrayList<IHHAPI_Alert> alerts) {
                if (alerts != null ){
                    // Example: three alerts, one of them read, give an unread count of 2.
                    int unreadCount = 0;
                    for(IHHAPI_Alert alert:alerts)
                        if (alert.isRead() == false)
                            unreadCount+=1;
                    UsageDataManager.getSharedInstance().setNewAlertCount(unreadCount);
                    if (badgeListener != null)
                        badgeListener.onAlertBadgeUpdate();
                }
            }

            // On failure nothing happens, so the stored count and the badge keep their previous
            // values.
            @Override
            public void alertsDownloadFailed(AppError error) {

            }

            @Override
            public void alertsAcknowledged(AppError error) {

            }

        });
    }

    public void setAlertBadgeListener(HomeActivity.BadgeListener listener) {
        badgeListener = listener;
    }
}
