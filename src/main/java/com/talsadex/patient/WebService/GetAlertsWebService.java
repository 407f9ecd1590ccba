/*
 * Fetches the alert list of one patient; the caller's path map fills in the person id.
 */
package com.talsadex.patient.WebService;

import com.google.gson.reflect.TypeToken;
import com.talsadex.patient.Model.IHHAPI_Alert;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GET patients/{personId}/alerts; result: ArrayList&lt;IHHAPI_Alert&gt;.
 */
public class GetAlertsWebService extends WebService {

    public interface GetAlertsWebServiceListener extends WebServiceListener {
    }

    public GetAlertsWebService(HashMap<String, String> pathParams, GetAlertsWebServiceListener listener) {
        // The anonymous TypeToken subclass keeps the generic ArrayList<IHHAPI_Alert> type at
        // runtime, which a plain class literal would lose to erasure.
        super(GET, Constants.GET_ALERTS_PATH, pathParams, null, null, new TypeToken<ArrayList<IHHAPI_Alert>>() {}.getType(), listener);
    }
}
