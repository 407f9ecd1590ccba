/*
 * One exercise of a set: its texts, still images and media ids from the API, and the local download
 * state of its two videos. The download state (status 0 = none, 1 = queued, 2 = downloaded, and the
 * local paths) is set by the app only; a copy from the server leaves it null, and the repository then
 * keeps the stored values.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import com.talsadex.patient.Utility.Constants;

public class IHHAPI_Exercise extends BaseModel {
    private String objectId;
    private String name;
    private String instructions;
    private String announcement;
    private String exerciseVideo;
    private String overviewVideo;
    private boolean overviewVideoAspectFill;
    private String[] stillUrls;
    private String thumbnailUrl;
    /**
     * "image", "video" or null: the kind of feedback the patient records.
     */
    private String feedback;
    private boolean reportOnly;
    private Integer exerciseVideoStatus;
    private Integer overviewVideoStatus;
    private String localExercisePath;
    private String localOverviewPath;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getAnnouncement() {
        return announcement;
    }

    public String getExerciseVideo() {
        return exerciseVideo;
    }

    public String getOverviewVideo() {
        return overviewVideo;
    }

    public boolean isOverviewVideoAspectFill() {
        return overviewVideoAspectFill;
    }

    public String[] getStillUrls() {
        return stillUrls;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFeedback() {
        return feedback;
    }

    public boolean isReportOnly() {
        return reportOnly;
    }

    public Integer getExerciseVideoStatus() {
        return exerciseVideoStatus == null ? Constants.MEDIA_STATUS_NOT_DOWNLOADED : exerciseVideoStatus;
    }

    public void setExerciseVideoStatus(int exerciseVideoStatus) {
        this.exerciseVideoStatus = exerciseVideoStatus;
    }

    public Integer getOverviewVideoStatus() {
        return overviewVideoStatus == null ? Constants.MEDIA_STATUS_NOT_DOWNLOADED : overviewVideoStatus;
    }

    public void setOverviewVideoStatus(int overviewVideoStatus) {
        this.overviewVideoStatus = overviewVideoStatus;
    }

    public String getLocalExercisePath() {
        return localExercisePath;
    }

    public void setLocalExercisePath(String localExercisePath) {
        this.localExercisePath = localExercisePath;
    }

    public String getLocalOverviewPath() {
        return localOverviewPath;
    }

    public void setLocalOverviewPath(String localOverviewPath) {
        this.localOverviewPath = localOverviewPath;
    }
}
