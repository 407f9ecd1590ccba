/*
 * Stores exercises by objectId. The download state (video statuses and local paths) is the app's
 * own: a copy from the server, which has none, keeps the stored state.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Exercise;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class ExerciseRepository {

    public static boolean save(Context context, IHHAPI_Exercise exercise) {
        return exercise != null && SQLiteImplementation.getSharedInstance(context).save(
                SQLiteImplementation.TABLE_EXERCISE, exercise.getObjectId(), null, false, null, exercise,
                "exerciseVideoStatus", "overviewVideoStatus", "localExercisePath", "localOverviewPath");
    }

    static IHHAPI_Exercise getExercise(Context context, String exerciseId) {
        return SQLiteImplementation.getSharedInstance(context)
                .get(SQLiteImplementation.TABLE_EXERCISE, exerciseId, IHHAPI_Exercise.class);
    }

    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_EXERCISE);
    }
}
