/*
 * Reads a patient's measures for one episode, with the ids in the path map and the date window in
 * the query map.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.MeasureResponse;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * GET patients/{personId}/episodes/{episodeId}/measures?startDate=&amp;endDate=; result: MeasureResponse.
 */
public class GetMeasuresWebService extends WebService {

    public interface GetMeasuresWebServiceListener extends WebServiceListener {
    }

    public GetMeasuresWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, GetMeasuresWebServiceListener listener) {
        // A single MeasureResponse class is the result type, so no TypeToken is needed here.
        super(GET, Constants.GET_MEASURES_PATH_URL, pathParams, queryParams, null, MeasureResponse.class, listener);
    }
}
