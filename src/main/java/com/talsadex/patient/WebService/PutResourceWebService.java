/*
 * Builds a PUT request whose body is the given resource, passing the caller's path parameters on
 * unchanged and no query parameters.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.IHHAPI_Resource;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * PUT .../episode-resource-materials/{episodeResourceMaterialId} with the resource; result: the updated IHHAPI_Resource.
 */
public class PutResourceWebService extends WebService {

    /**
     * Declares no callbacks beyond WebServiceListener; it gives callers a listener type tied to
     * this request.
     */
    public interface PutResourceWebServiceListener extends WebServiceListener {
    }

    public PutResourceWebService(IHHAPI_Resource resource, HashMap<String, String> pathParams, PutResourceWebServiceListener listener) {
        super(PUT, Constants.PUT_RESOURCE_PATH_URL, pathParams, null, resource, IHHAPI_Resource.class, listener);
    }
}
