/*
 * Stores episode types, with their measures and workflow, by objectId.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_EpisodeOfCareType;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class EpisodeOfCareTypeRepository {

    /**
     * Returns false for a null item. Otherwise the type is stored under its objectId, not archived
     * and with no parent, and its measures and workflow are saved inside its JSON, so a newer copy
     * replaces them all.
     */
    public static boolean save(Context context, IHHAPI_EpisodeOfCareType item) {
        return item != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_EPISODE_OF_CARE_TYPE, item.getObjectId(), null, false, null, item);
    }

    /**
     * Deletes every stored episode type but keeps the table, so saving works again straight away.
     */
    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_EPISODE_OF_CARE_TYPE);
    }
}
