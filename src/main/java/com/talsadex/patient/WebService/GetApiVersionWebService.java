/*
 * Issues a parameterless GET used as a version check, with nothing to decode.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;


/**
 * GET version; only the status matters (404 = this app version is deprecated).
 */
public class GetApiVersionWebService extends WebService {

    public interface GetApiVersionsWebServiceListener extends WebServiceListener {
    }

    public GetApiVersionWebService(GetApiVersionsWebServiceListener listener) {
        // Every slot but method, path and listener is null, since the call needs no ids and
        // decodes no body.
        super(GET, Constants.GET_API_VERSION_PATH, null, null, null, null, listener);
    }
}
