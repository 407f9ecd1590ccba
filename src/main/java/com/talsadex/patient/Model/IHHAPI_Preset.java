/*
 * One choice offered for a measure: its label and the value reported when it is chosen.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

public class IHHAPI_Preset extends BaseModel {
    private String objectId;
    private String name;
    private float value;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public float getValue() {
        return value;
    }
}
