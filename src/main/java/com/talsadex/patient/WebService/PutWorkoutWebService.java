/*
 * Builds a PUT request whose body is the given workout, with the caller's path parameters and no
 * query parameters.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.IHHAPI_Workout;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * PUT .../workouts/{workoutId} with the workout; result: the stored IHHAPI_Workout (409 = update conflict).
 */
public class PutWorkoutWebService extends WebService {

    public interface PutWorkoutWebServiceListener extends WebServiceListener {
    }

    public PutWorkoutWebService(IHHAPI_Workout workout, HashMap<String, String> pathParams, PutWorkoutWebServiceListener listener) {
        // The reply is read as IHHAPI_Workout, the same type that was sent.
        super(PUT, Constants.PUT_WORKOUT_PATH_URL, pathParams, null, workout, IHHAPI_Workout.class, listener);
    }
}
