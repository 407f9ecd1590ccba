/*
 * Lists the workouts recorded under one exercise set, with the path ids from the caller and the
 * finished filter in the query map.
 */
package com.talsadex.patient.WebService;

import com.google.gson.reflect.TypeToken;
import com.talsadex.patient.Model.IHHAPI_Workout;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GET .../exercise-sets/{exerciseSetId}/workouts?finished=; result: ArrayList&lt;IHHAPI_Workout&gt;.
 */
public class GetWorkoutsWebService extends WebService {

    public interface GetWorkoutsWebServiceListener extends WebServiceListener {
    }

    public GetWorkoutsWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, GetWorkoutsWebServiceListener listener) {
        // The TypeToken keeps ArrayList<IHHAPI_Workout> as the full generic result type, which the
        // class literal ArrayList.class could not express.
        super(GET, Constants.GET_WORKOUT_PATH_URL, pathParams, queryParams, null, new TypeToken<ArrayList<IHHAPI_Workout>>() {}.getType(), listener);
    }
}
