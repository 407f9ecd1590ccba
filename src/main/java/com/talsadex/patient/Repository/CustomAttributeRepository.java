/*
 * Stores the custom attributes of episode workflows by objectId.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_CustomAttribute;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class CustomAttributeRepository {

    /**
     * A null item returns false. No local keys are passed, so a newer copy with the same objectId
     * replaces the stored JSON entirely.
     */
    public static boolean save(Context context, IHHAPI_CustomAttribute item) {
        return item != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_CUSTOM_ATTRIBUTE, item.getObjectId(), null, false, null, item);
    }
}
