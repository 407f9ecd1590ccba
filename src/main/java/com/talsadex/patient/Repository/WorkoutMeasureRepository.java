/*
 * Stores the last value reported for each measure (objectId is the measure's id). The values of a
 * workout are read back from the workout itself, which holds its measures.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_WorkoutMeasure;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class WorkoutMeasureRepository {

    public static boolean save(Context context, IHHAPI_WorkoutMeasure item) {
        return item != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_WORKOUT_MEASURE, item.getObjectId(), null, false, null, item);
    }

    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_WORKOUT_MEASURE);
    }
}
