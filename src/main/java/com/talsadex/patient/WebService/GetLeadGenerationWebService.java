package com.talsadex.patient.WebService;

import com.talsadex.patient.BuildConfig;
import com.talsadex.patient.Model.IHHAPI_LeadGeneration;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * GET branded-apps/{brandId}; result: IHHAPI_LeadGeneration. The code names no brand id anywhere,
 * so the brand is this build's flavor, BuildConfig.FLAVOR.
 */
public class GetLeadGenerationWebService extends WebService {

    public GetLeadGenerationWebService(WebServiceListener listener) {
        super(GET, Constants.GET_LEAD_GENERATION_PATH, brandPath(), null, null, IHHAPI_LeadGeneration.class, listener);
    }

    static HashMap<String, String> brandPath() {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put(Constants.PATH_KEY_BRAND_ID, BuildConfig.FLAVOR);
        return pathParams;
    }
}
