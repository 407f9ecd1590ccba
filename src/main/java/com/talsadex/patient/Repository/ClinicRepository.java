/*
 * Stores clinics by objectId. A null clinic is not saved.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Clinic;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class ClinicRepository {

    /**
     * A null item returns false without touching the database. Otherwise the clinic is stored
     * under its objectId with no parent id, not archived and no sort key, and it replaces any
     * stored clinic with that id.
     */
    public static boolean save(Context context, IHHAPI_Clinic item) {
        return item != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_CLINIC, item.getObjectId(), null, false, null, item);
    }

    /**
     * Deletes every clinic row; the table itself stays.
     */
    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_CLINIC);
    }
}
