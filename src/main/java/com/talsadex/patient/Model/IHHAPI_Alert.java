/*
 * An alert for the patient: its title and text, and its read flag.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

public class IHHAPI_Alert extends BaseModel {
    private String objectId;
    private boolean read;
    private String title;
    private String text;

    public String getObjectId() {
        return objectId;
    }

    public boolean isRead() {
        return read;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
