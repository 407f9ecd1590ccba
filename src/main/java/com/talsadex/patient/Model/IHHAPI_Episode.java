/*
 * An episode of care: one course of treatment at a clinic, as the API sends it and as the app stores
 * it. It holds the clinic, the therapists, the exercise sets, the resources, the episode type with its
 * measures, the video visit room and the custom attribute values. beginDate is in epoch milliseconds.
 * archived is local: the app sets it when the server no longer lists the episode.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.ArrayList;
import java.util.HashMap;

public class IHHAPI_Episode extends BaseModel {
    private String objectId;
    private String description;
    private String goal;
    private long beginDate;
    private boolean virtualVisitsAllowed;
    private IHHAPI_Clinic clinic;
    private ArrayList<IHHAPI_Therapist> therapists;
    private ArrayList<IHHAPI_ExerciseSet> exerciseSets;
    private ArrayList<IHHAPI_Resource> resources;
    private IHHAPI_EpisodeOfCareType type;
    private IHHAPI_RTCRoom rtcRoom;
    /**
     * Custom attribute values by attribute id, e.g. the aligner scale under the workflow's
     * scaleAttributeId.
     */
    private HashMap<String, String> customValues;
    private boolean archived;

    public String getObjectId() {
        return objectId;
    }

    public String getDescription() {
        return description;
    }

    public String getGoal() {
        return goal;
    }

    public long getBeginDate() {
        return beginDate;
    }

    public boolean isVirtualVisitsAllowed() {
        return virtualVisitsAllowed;
    }

    public IHHAPI_Clinic getClinic() {
        return clinic;
    }

    public ArrayList<IHHAPI_Therapist> getTherapists() {
        if (therapists == null) {
            therapists = new ArrayList<>();
        }
        return therapists;
    }

    public ArrayList<IHHAPI_ExerciseSet> getExerciseSets() {
        if (exerciseSets == null) {
            exerciseSets = new ArrayList<>();
        }
        return exerciseSets;
    }

    public ArrayList<IHHAPI_Resource> getResources() {
        if (resources == null) {
            resources = new ArrayList<>();
        }
        return resources;
    }

    public IHHAPI_EpisodeOfCareType getType() {
        return type;
    }

    public IHHAPI_RTCRoom getRtcRoom() {
        return rtcRoom;
    }

    public HashMap<String, String> getCustomValues() {
        return customValues;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
