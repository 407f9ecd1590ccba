/*
 * A clinic, as it appears in an episode and in a patient record.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

public class IHHAPI_Clinic extends BaseModel {
    private String objectId;
    private String name;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
