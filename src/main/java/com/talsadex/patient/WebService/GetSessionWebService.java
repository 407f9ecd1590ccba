/*
 * Loads one session by the id in the path map, with the context type given through the query map.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.IHHAPI_Session;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * GET sessions/{sessionId}?contextType=; result: IHHAPI_Session.
 */
public class GetSessionWebService extends WebService {

    public interface GetSessionWebServiceListener extends WebServiceListener {
    }

    public GetSessionWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, GetSessionWebServiceListener listener) {
        // IHHAPI_Session.class is the result type; a plain class literal suffices because the
        // result is not generic, and no body is sent.
        super(GET, Constants.GET_SESSIONS_PATH_URL, pathParams, queryParams, null, IHHAPI_Session.class, listener);
    }
}
