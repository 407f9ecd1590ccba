/*
 * Loads one person record by the person id in the caller's path map, sending no query or body.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * GET persons/{personId}; result: IHHAPI_Person.
 */
public class GetPersonWebService extends WebService {

    public interface GetPersonWebServiceListener extends WebServiceListener {
    }

    public GetPersonWebService(HashMap<String, String> pathParams, GetPersonWebServiceListener listener) {
        // IHHAPI_Person.class is the result type handed to the base class.
        super(GET, Constants.GET_PERSON_PATH_URL, pathParams, null, null, IHHAPI_Person.class, listener);
    }
}
