/*
 * Lists a patient's episodes, with the person id from the path map and extra options from the
 * query map.
 */
package com.talsadex.patient.WebService;

import com.google.gson.reflect.TypeToken;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GET patients/{personId}/episodes; result: ArrayList&lt;IHHAPI_Episode&gt;.
 */
public class GetEpisodesWebService extends WebService {

    public interface GetEpisodesWebServiceListener extends WebServiceListener {
    }

    public GetEpisodesWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, GetEpisodesWebServiceListener listener) {
        // TypeToken captures ArrayList<IHHAPI_Episode> as a full generic Type, so the result can
        // be a typed list rather than raw objects.
        super(GET, Constants.GET_EPISODES_PATH_URL, pathParams, queryParams, null, new TypeToken<ArrayList<IHHAPI_Episode>>() {}.getType(), listener);
    }
}
