/*
 * Adds a phone to a person and takes the stored IHHAPI_Phone as the result.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.IHHAPI_Phone;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * POST persons/{personId}/phones with the phone; result: the stored IHHAPI_Phone.
 */
public class PostPhoneWebService extends WebService {

    public interface PostPhoneWebServiceListener extends WebServiceListener {
    }

    public PostPhoneWebService(IHHAPI_Phone phone, HashMap<String, String> pathParams, PostPhoneWebServiceListener listener) {
        // The argument order puts the phone before the path map, unlike PostMessageWebService; the
        // phone is sent as the body.
        super(POST, Constants.POST_PHONE_PATH_URL, pathParams, null, phone, IHHAPI_Phone.class, listener);
    }
}
