/*
 * A clinic location offered for lead generation, with its address and position. The two distances
 * and morePagesAvaiable are set by the map screen only.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

/**
 * Unlike the other API models, its id field is clinicLocationId rather than objectId.
 */
public class IHHAPI_ClinicLocation extends BaseModel {
    private String clinicLocationId;
    private String name;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String phone;
    private String thumbnailUrl;
    /**
     * Position as two primitive doubles, so an unset position reads as 0, 0 rather than null.
     */
    private double latitude;
    private double longitude;
    /**
     * Metres from the centre of the map.
     */
    private double distanceFromCenterLocation;
    /**
     * Miles from the user.
     */
    private double distanceFromUserLocation;
    /**
     * A paging flag carried on each location rather than on the list that holds them.
     */
    private boolean morePagesAvaiable;

    public String getClinicLocationId() {
        return clinicLocationId;
    }

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getPhone() {
        return phone;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistanceFromCenterLocation() {
        return distanceFromCenterLocation;
    }

    /**
     * The value is in metres, matching the field comment.
     */
    public void setDistanceFromCenterLocation(double distanceFromCenterLocation) {
        this.distanceFromCenterLocation = distanceFromCenterLocation;
    }

    public double getDistanceFromUserLocation() {
        return distanceFromUserLocation;
    }

    /**
     * The value is in miles, matching the field comment.
     */
    public void setDistanceFromUserLocation(double distanceFromUserLocation) {
        this.distanceFromUserLocation = distanceFromUserLocation;
    }

    public boolean isMorePagesAvaiable() {
        return morePagesAvaiable;
    }

    public void setMorePagesAvaiable(boolean morePagesAvaiable) {
        this.morePagesAvaiable = morePagesAvaiable;
    }
}
