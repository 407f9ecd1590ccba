/*
 * A set of exercises prescribed within an episode, with how often it is due and the workout in
 * progress. episodeId, archived and lastGetWorkout are kept by the app; the rest comes from the API.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.ArrayList;
import java.util.Date;

public class IHHAPI_ExerciseSet extends BaseModel {
    private String objectId;
    private String episodeId;
    private String name;
    /**
     * Number of workouts per frequencyPeriod, as text (e.g. "3").
     */
    private String frequency;
    /**
     * "day" or "week".
     */
    private String frequencyPeriod;
    private Double frequencyPerDay;
    private Date lastExerciseTime;
    /**
     * Days until the set is next due; negative when overdue, null when unknown.
     */
    private Integer nextExerciseDay;
    private int workoutsToday;
    private Boolean rememberWorkoutValues;
    private boolean allowAllDone;
    private boolean doNotSurvey;
    private boolean workoutOnlyWhenDue;
    private ArrayList<IHHAPI_Exercise> exercises;
    private IHHAPI_Workout currentWorkout;
    private boolean archived;
    private Date lastGetWorkout;

    public String getObjectId() {
        return objectId;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public String getName() {
        return name;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getFrequencyPeriod() {
        return frequencyPeriod;
    }

    public Double getFrequencyPerDay() {
        return frequencyPerDay;
    }

    public Date getLastExerciseTime() {
        return lastExerciseTime;
    }

    public Integer getNextExerciseDay() {
        return nextExerciseDay;
    }

    public int getWorkoutsToday() {
        return workoutsToday;
    }

    public Boolean getRememberWorkoutValues() {
        return rememberWorkoutValues;
    }

    public boolean isAllowAllDone() {
        return allowAllDone;
    }

    public boolean isDoNotSurvey() {
        return doNotSurvey;
    }

    public boolean isWorkoutOnlyWhenDue() {
        return workoutOnlyWhenDue;
    }

    public ArrayList<IHHAPI_Exercise> getExercises() {
        if (exercises == null) {
            exercises = new ArrayList<>();
        }
        return exercises;
    }

    public IHHAPI_Workout getCurrentWorkout() {
        return currentWorkout;
    }

    public void setCurrentWorkout(IHHAPI_Workout currentWorkout) {
        this.currentWorkout = currentWorkout;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setLastGetWorkout(Date lastGetWorkout) {
        this.lastGetWorkout = lastGetWorkout;
    }
}
