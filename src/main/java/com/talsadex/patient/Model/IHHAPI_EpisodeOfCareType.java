/*
 * The kind of an episode: the measures surveyed after each workout and once a day, the texts of those
 * surveys, the words used for an activity, and the workflow.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.ArrayList;

public class IHHAPI_EpisodeOfCareType extends BaseModel {
    private String objectId;
    private String name;
    private ArrayList<IHHAPI_Measure> measures;
    private IHHAPI_EpisodeWorkflow workflow;
    private String surveyHeader;
    private String surveyPrompt;
    private String dailySurveyHeader;
    private String dailySurveyPrompt;
    private String activityTermSingular;
    private String activityTermPlural;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public ArrayList<IHHAPI_Measure> getMeasures() {
        if (measures == null) {
            measures = new ArrayList<>();
        }
        return measures;
    }

    public IHHAPI_EpisodeWorkflow getWorkflow() {
        return workflow;
    }

    public String getSurveyHeader() {
        return surveyHeader;
    }

    public String getSurveyPrompt() {
        return surveyPrompt;
    }

    public String getDailySurveyHeader() {
        return dailySurveyHeader;
    }

    public String getDailySurveyPrompt() {
        return dailySurveyPrompt;
    }

    public String getActivityTermSingular() {
        return activityTermSingular;
    }

    public String getActivityTermPlural() {
        return activityTermPlural;
    }
}
