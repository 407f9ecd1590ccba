/*
 * A person (the signed-in user, or a therapist's person record): login name, profile fields, phone
 * numbers and the patient records at each clinic.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.ArrayList;

public class IHHAPI_Person extends BaseModel {
    private String objectId;
    private String username;
    private String firstName;
    private String lastName;
    private String thumbnailUrl;
    private ArrayList<IHHAPI_Phone> phones;
    private ArrayList<IHHAPI_Patient> patients;

    /**
     * The empty constructor leaves every field null, including the phones and patients lists.
     */
    public IHHAPI_Person() {
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getUsername() {
        return username;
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

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Unlike the list getters of other models, this getter does not create an empty list on
     * demand, so callers must handle null.
     */
    public ArrayList<IHHAPI_Phone> getPhones() {
        return phones;
    }

    public ArrayList<IHHAPI_Patient> getPatients() {
        return patients;
    }

    /**
     * Replaces the whole list reference, so anyone still holding the previous list no longer sees
     * this person's current patient records.
     */
    public void setPatients(ArrayList<IHHAPI_Patient> patients) {
        this.patients = patients;
    }
}
