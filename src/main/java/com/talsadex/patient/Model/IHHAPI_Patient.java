/*
 * A person's patient record at one clinic; it is the sender of the patient's messages. personId and
 * clinicId are copied from the nested person and clinic before it is stored.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

public class IHHAPI_Patient extends BaseModel {
    private String objectId;
    private String firstName;
    private String lastName;
    private String thumbnailUrl;
    private IHHAPI_Person person;
    private IHHAPI_Clinic clinic;
    private String personId;
    private String clinicId;

    public String getObjectId() {
        return objectId;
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

    public IHHAPI_Clinic getClinic() {
        return clinic;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getClinicId() {
        return clinicId;
    }

    public void setClinicId(String clinicId) {
        this.clinicId = clinicId;
    }
}
