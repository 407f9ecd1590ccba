/*
 * Removes one stored phone of a person with a body-less DELETE built from the caller's path ids.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * DELETE persons/{personId}/phones/{phoneId}; the reply is ignored.
 */
public class DeletePhoneWebService extends WebService {

    public interface DeletePhoneWebServiceListener extends WebServiceListener {
    }

    public DeletePhoneWebService(HashMap<String, String> pathParams, DeletePhoneWebServiceListener listener) {
        // The map supplies both ids named in the path; query, body and result type are all null.
        super(DELETE, Constants.DELETE_PHONE_PATH_URL, pathParams, null, null, null, listener);
    }
}
