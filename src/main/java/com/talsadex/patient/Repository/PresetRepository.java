/*
 * Stores measure presets by objectId; a preset without one is not saved (its measure still holds it).
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Preset;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class PresetRepository {

    public static boolean save(Context context, IHHAPI_Preset item) {
        return item != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_PRESET, item.getObjectId(), null, false, null, item);
    }

    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_PRESET);
    }
}
