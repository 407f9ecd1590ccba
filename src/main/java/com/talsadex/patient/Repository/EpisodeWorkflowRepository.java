/*
 * Stores episode workflows, with their attributes, by objectId.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_EpisodeWorkflow;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class EpisodeWorkflowRepository {

    /**
     * A null workflow returns false. Otherwise the row for its objectId is inserted or replaced
     * whole, attributes included, since no local keys are kept.
     */
    public static boolean save(Context context, IHHAPI_EpisodeWorkflow item) {
        return item != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_EPISODE_WORKFLOW, item.getObjectId(), null, false, null, item);
    }
}
