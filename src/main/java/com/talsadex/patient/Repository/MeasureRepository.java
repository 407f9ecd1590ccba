/*
 * Stores measures, with their presets, by objectId.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Measure;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class MeasureRepository {

    /**
     * Writes the whole measure over any stored row of its objectId, since no local keys are kept;
     * returns false for a null measure or objectId, or a failed write.
     */
    public static boolean save(Context context, IHHAPI_Measure item) {
        return item != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_MEASURE, item.getObjectId(), null, false, null, item);
    }

    /**
     * Deletes every stored measure row.
     */
    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_MEASURE);
    }
}
