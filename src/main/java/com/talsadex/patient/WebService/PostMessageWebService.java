/*
 * Posts one message into an episode and asks for the stored message back, so the result type is
 * the same IHHAPI_Message type that was sent.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.IHHAPI_Message;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * POST patients/{personId}/episodes/{episodeId}/messages with the message; result: the stored IHHAPI_Message.
 */
public class PostMessageWebService extends WebService {

    public interface PostMessageWebServiceListener extends WebServiceListener {
    }

    public PostMessageWebService(HashMap<String, String> pathParams, IHHAPI_Message message, PostMessageWebServiceListener listener) {
        // The message object itself is the request body.
        super(POST, Constants.POST_MESSAGE_PATH_URL, pathParams, null, message, IHHAPI_Message.class, listener);
    }
}
