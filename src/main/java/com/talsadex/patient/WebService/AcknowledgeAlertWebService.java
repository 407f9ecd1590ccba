/*
 * Acknowledges one alert: a PUT with personId and alertId filled from the path map and an empty
 * body. The result type is null, so the listener always gets a null result and only the error
 * object tells the outcome.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * PUT patients/{personId}/alerts/{alertId}/acknowledgement, no body; the reply is ignored.
 */
public class AcknowledgeAlertWebService extends WebService {

    public interface AcknowledgeAlertWebServiceListener extends WebServiceListener {
    }

    public AcknowledgeAlertWebService(HashMap<String, String> pathParams, AcknowledgeAlertWebServiceListener listener) {
        super(PUT, Constants.PUT_ALERTS_ACKNOWLEDGEMENT_PATH, pathParams, null, null, null, listener);
    }
}
