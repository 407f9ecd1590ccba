/*
 * Registers a device push token with a POST: the caller gives the path ids and the raw token,
 * which is wrapped into a body map here.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * POST persons/{personId}/applications/{applicationId}/devices/{deviceId} with {"token"}: registers
 * the device's push token; the reply is ignored.
 */
public class PostNotificationWebService extends WebService {

    public interface PostNotificationWebServiceListener extends WebServiceListener {
    }

    public PostNotificationWebService(HashMap<String, String> pathParams, String token, PostNotificationWebServiceListener listener) {
        super(POST, Constants.POST_NOTIFICATION_PATH_URL, pathParams, null, tokenBody(token), null, listener);
    }

    /**
     * Builds a one-entry map keyed by the literal "token", the field name the request body
     * carries; a fresh map is made on each call.
     */
    private static HashMap<String, String> tokenBody(String token) {
        HashMap<String, String> body = new HashMap<>();
        body.put("token", token);
        return body;
    }
}
