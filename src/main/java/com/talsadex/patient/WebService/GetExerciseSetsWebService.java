/*
 * Fetches the exercise sets of one episode of a patient; both ids come from the caller's path map
 * and no query is sent.
 */
package com.talsadex.patient.WebService;

import com.google.gson.reflect.TypeToken;
import com.talsadex.patient.Model.IHHAPI_ExerciseSet;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GET patients/{personId}/episodes/{episodeId}/exercise-sets; result: ArrayList&lt;IHHAPI_ExerciseSet&gt;.
 */
public class GetExerciseSetsWebService extends WebService {

    /**
     * The listener is spelled GetExerciseSetsWebSeriveListener, and callers must use that exact
     * name.
     */
    public interface GetExerciseSetsWebSeriveListener extends WebServiceListener {
    }

    public GetExerciseSetsWebService(HashMap<String, String> pathParams, GetExerciseSetsWebSeriveListener listener) {
        // The TypeToken keeps the element type IHHAPI_ExerciseSet at runtime.
        super(GET, Constants.GET_EXERCISE_SETS_PATH_URL, pathParams, null, null, new TypeToken<ArrayList<IHHAPI_ExerciseSet>>() {}.getType(), listener);
    }
}
