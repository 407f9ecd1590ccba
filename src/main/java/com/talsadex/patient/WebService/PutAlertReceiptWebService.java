/*
 * Marks several alerts as received: the constructor only records the ids, and the overriding
 * perform() sends one PUT per id, building each path itself.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PUT patients/{personId}/alerts/{alertId}/receipt for each given alert of the signed-in person,
 * one after the other; the first failure ends the run. The reply is ignored.
 */
public class PutAlertReceiptWebService extends WebService {

    /**
     * Held by reference, so changes to the caller's list before perform() runs change what is
     * sent.
     */
    private final ArrayList<String> alertIds;

    public PutAlertReceiptWebService(ArrayList<String> alertIds, WebServiceListener listener) {
        // The path map is null here because each request's path is built per alert in perform().
        super(PUT, Constants.PUT_ALERTS_RECEIPT_PATH, null, null, null, null, listener);
        this.alertIds = alertIds;
    }

    @Override
    protected Response perform() {
        for (String alertId : alertIds) {
            HashMap<String, String> pathParams = new HashMap<>();
            // The person id is read from the session manager on every pass.
            pathParams.put(Constants.PATH_KEY_PERSON_ID, UserSessionManager.getSharedUserSessionManager().getPersonId());
            pathParams.put(Constants.PATH_KEY_ALERT_ID, alertId);
            Response response = request(PUT, Constants.PUT_ALERTS_RECEIPT_PATH, pathParams, null, null, null);
            // Stops at the first failing PUT and returns its response; with ids a, b, c and b
            // failing, c is never requested.
            if (response.error.getErrorCode() != AppError.NO_ERROR) {
                return response;
            }
        }
        // Reached when every PUT succeeds or the list is empty, giving a null result with a new
        // AppError.
        return new Response(null, new AppError());
    }
}
