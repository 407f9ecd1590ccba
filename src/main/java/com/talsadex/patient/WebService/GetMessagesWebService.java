/*
 * Pages through an episode's messages: the path map names the patient and episode, and the query
 * map carries the page size and resume point.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.MessageResponse;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * GET patients/{personId}/episodes/{episodeId}/messages?limit=&amp;resume=; result: MessageResponse.
 */
public class GetMessagesWebService extends WebService {

    public interface GetMessagesWebServiceListener extends WebServiceListener {
    }

    public GetMessagesWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, GetMessagesWebServiceListener listener) {
        // The result is one MessageResponse object rather than a bare list.
        super(GET, Constants.GET_MESSAGE_PATH_URL, pathParams, queryParams, null, MessageResponse.class, listener);
    }
}
