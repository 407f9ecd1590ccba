/*
 * Marks a batch of episode messages as received in a single PUT, unlike the per-item loop in
 * PutAlertReceiptWebService.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PUT patients/{personId}/episodes/{episodeId}/message-receipts with a JSON array of message ids; the reply is ignored.
 */
public class PutMessageReceiptWebService extends WebService {

    public interface PutMessageReceiptWebServiceListener extends WebServiceListener {
    }

    public PutMessageReceiptWebService(HashMap<String, String> pathParams, ArrayList<String> messageIds, PutMessageReceiptWebServiceListener listener) {
        // The id list itself is passed as the body, with no query map and a null result type.
        super(PUT, Constants.PUT_MESSAGE_RECEIPT_PATH_URL, pathParams, null, messageIds, null, listener);
    }
}
