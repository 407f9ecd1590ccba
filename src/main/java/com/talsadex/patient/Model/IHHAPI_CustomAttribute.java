/*
 * A custom attribute defined by a workflow; an episode's value for it is in customValues under its id.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

public class IHHAPI_CustomAttribute extends BaseModel {
    private String objectId;
    private String name;

    public String getObjectId() {
        return objectId;
    }
}
