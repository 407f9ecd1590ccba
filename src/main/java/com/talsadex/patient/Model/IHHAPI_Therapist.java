/*
 * A therapist of an episode, or the sender of a message. therapistId identifies the therapist; person
 * is the linked person record, if the API sends it.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

public class IHHAPI_Therapist extends BaseModel {
    private String therapistId;
    private String firstName;
    private String lastName;
    private String thumbnailUrl;
    private IHHAPI_Person person;

    public String getTherapistId() {
        return therapistId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public IHHAPI_Person getPerson() {
        return person;
    }
}
