/*
 * A phone number of a person.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

public class IHHAPI_Phone extends BaseModel {
    private String objectId;
    private String number;
    /**
     * What kind of number it is, e.g. "mobile" or "home".
     */
    private String type;

    public String getObjectId() {
        return objectId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
