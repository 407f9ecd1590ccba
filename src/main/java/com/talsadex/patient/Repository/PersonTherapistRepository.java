/*
 * Stores therapists (of episodes and message senders) by therapistId.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Therapist;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class PersonTherapistRepository {

    /**
     * Keyed by therapistId rather than objectId, so a therapist saved again under the same
     * therapistId replaces the earlier row whole; returns false for a null therapist or
     * therapistId, or a failed write.
     */
    public static boolean save(Context context, IHHAPI_Therapist item) {
        return item != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_PERSON_THERAPIST, item.getTherapistId(), null, false, null, item);
    }

    /**
     * Deletes every stored therapist row.
     */
    public static void clearTable(Context context) {
        SQLiteImplementation.getSharedInstance(context).clearTable(SQLiteImplementation.TABLE_PERSON_THERAPIST);
    }
}
