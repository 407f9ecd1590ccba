/*
 * Sends a body-less DELETE that drops one device registration, with every path id taken from the
 * caller's map.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * DELETE persons/{personId}/applications/{applicationId}/devices/{deviceId}: the device stops getting pushes; the reply is ignored.
 */
public class DeleteNotificationTokenWebService extends WebService {

    public interface DeleteNotificationTokenWebServiceListener extends WebServiceListener {
    }

    public DeleteNotificationTokenWebService(HashMap<String, String> pathParams, DeleteNotificationTokenWebServiceListener listener) {
        // Query, body and result type are all null, so nothing is sent beyond the path and no
        // reply type is given.
        super(DELETE, Constants.DELETE_NOTIFICATION_TOKEN_PATH_URL, pathParams, null, null, null, listener);
    }
}
