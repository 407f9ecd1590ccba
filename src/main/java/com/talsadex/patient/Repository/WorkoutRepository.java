/*
 * Stores workouts, with their exercise ids and measures, by objectId.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Workout;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class WorkoutRepository {

    public static boolean save(Context context, IHHAPI_Workout workout) {
        return workout != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_WORKOUT, workout.getObjectId(), null, false, null, workout);
    }

    static IHHAPI_Workout getWorkout(Context context, String workoutId) {
        return SQLiteImplementation.getSharedInstance(context)
                .get(SQLiteImplementation.TABLE_WORKOUT, workoutId, IHHAPI_Workout.class);
    }

    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_WORKOUT);
    }
}
