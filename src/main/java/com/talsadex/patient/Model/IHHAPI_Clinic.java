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

    public String getName() {
        return name;
    }
}
