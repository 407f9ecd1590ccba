package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.IHHAPI_LeadResource;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

/**
 * POST branded-apps/{brandId}/leads with the lead; the reply is ignored. The brand id is
 * BuildConfig.FLAVOR, as in GetLeadGenerationWebService.
 */
public class PostLeadResourceWebService extends WebService {

    public PostLeadResourceWebService(IHHAPI_LeadResource leadResource, WebServiceListener listener) {
        super(POST, Constants.POST_LEAD_RESOURCE_PATH, GetLeadGenerationWebService.brandPath(), null, leadResource, null, listener);
    }
}
