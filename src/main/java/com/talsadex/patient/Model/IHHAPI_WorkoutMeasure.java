/*
 * A value reported for one measure in a workout. objectId is the measure's id; value is the slider
 * level divided by the scale (0..1) or the chosen preset's value.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

public class IHHAPI_WorkoutMeasure extends BaseModel {
    private String objectId;
    private float value;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
