/*
 * Saves a workout under one exercise set and takes the stored IHHAPI_Workout as the result.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.IHHAPI_Workout;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * POST .../exercise-sets/{exerciseSetId}/workouts with the workout; result: the stored IHHAPI_Workout.
 */
public class PostWorkoutWebService extends WebService {

    public interface PostWorkoutWebServiceListener extends WebServiceListener {
    }

    public PostWorkoutWebService(IHHAPI_Workout workout, HashMap<String, String> pathParams, PostWorkoutWebServiceListener listener) {
        // The workout object is the body, and its own class is the result type, so the listener
        // gets back a record of the same type.
        super(POST, Constants.POST_WORKOUT_PATH_URL, pathParams, null, workout, IHHAPI_Workout.class, listener);
    }
}
