/*
 * Replaces a person's stored record with a PUT and takes the server's copy back as IHHAPI_Person.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * PUT persons/{personId} with the person; result: the stored IHHAPI_Person.
 */
public class PutPersonWebService extends WebService {

    public interface PutPersonWebServiceListener extends WebServiceListener {
    }

    public PutPersonWebService(IHHAPI_Person person, HashMap<String, String> pathParams, PutPersonWebServiceListener listener) {
        // As in PostPhoneWebService, the body object comes before the path map in the argument
        // list.
        super(PUT, Constants.PUT_PERSON_PATH_URL, pathParams, null, person, IHHAPI_Person.class, listener);
    }
}
