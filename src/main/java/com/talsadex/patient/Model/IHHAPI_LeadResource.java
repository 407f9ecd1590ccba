/*
 * A prospective patient's sign-up request (lead): name, e-mail as username, campaign code and the
 * chosen clinic location. It travels between the lead generation screens as a Parcelable, and is
 * therefore not Serializable (both would make Intent.putExtra ambiguous).
 */
package com.talsadex.patient.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class IHHAPI_LeadResource implements Parcelable {
    private String id;
    private String firstName;
    private String lastName;
    private String username;
    private String campaignCode;
    private String clinicId;

    /**
     * The no-argument constructor leaves all six fields null, so the lead screens fill it field by
     * field with the setters before it is parcelled.
     */
    public IHHAPI_LeadResource() {
    }

    /**
     * Reads the six strings in the same order that writeToParcel writes them: id, firstName,
     * lastName, username, campaignCode, then clinicId. A field added or moved in one method must
     * change in the other too, or every later value lands in the wrong field.
     */
    protected IHHAPI_LeadResource(Parcel in) {
        id = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        username = in.readString();
        campaignCode = in.readString();
        clinicId = in.readString();
    }

    /**
     * Android finds this static CREATOR field by name when it rebuilds the lead from a Parcel.
     * newArray only allocates an array of the given size whose entries are all null.
     */
    public static final Creator<IHHAPI_LeadResource> CREATOR = new Creator<IHHAPI_LeadResource>() {
        @Override
        public IHHAPI_LeadResource createFromParcel(Parcel in) {
            return new IHHAPI_LeadResource(in);
        }

        @Override
        public IHHAPI_LeadResource[] newArray(int size) {
            return new IHHAPI_LeadResource[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null and readString gives it back as null, so fields left
        // unset come through the trip unchanged.
        dest.writeString(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(username);
        dest.writeString(campaignCode);
        dest.writeString(clinicId);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCampaignCode() {
        return campaignCode;
    }

    public void setCampaignCode(String campaignCode) {
        this.campaignCode = campaignCode;
    }

    public void setClinicId(String clinicId) {
        this.clinicId = clinicId;
    }
}
