/*
 * One user's usage record: flags and counters the app keeps about how it has been used (terms
 * accepted, tips shown, launches, last feedback per episode, message resume tokens, remembered
 * measure levels, the statistics period last chosen). The getters give the defaults of the fields
 * a record lacks.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each collection getter makes and keeps an empty container the first time it finds its field
 * null. Callers therefore change the returned map or list in place, and those changes live in this
 * object.
 */
public class UsageData extends BaseModel {

    /**
     * The period the statistics graphs cover.
     */
    public enum GraphDurationType {
        GRAPH_DURATION_TYPE_ONE_WEEK,
        GRAPH_DURATION_TYPE_ONE_MONTH,
        GRAPH_DURATION_TYPE_TWO_MONTH,
        GRAPH_DURATION_TYPE_ALL
    }

    /**
     * The primitive flags and counters start at false or 0 and stay that way until their setter is
     * called.
     */
    private boolean termsOfServicesAccepted;
    /**
     * Epoch milliseconds of the last pre-workout feedback, by episode id.
     */
    private HashMap<String, Long> lastFeedbackDates;
    /**
     * This field has no setter, so entries are added through the list that getMessageResumes
     * returns. Nothing here stops two entries with the same episode id, so code that looks one up
     * has to pick between them.
     */
    private ArrayList<MessageResume> messageResumes;
    /**
     * Stays 0 until set, which callers can read as no download recorded yet.
     */
    private long lastMsgsDownloadedDate;
    private int newAlertCount;
    /**
     * The last level reported for a measure, by exercise set id and then measure id.
     */
    private HashMap<String, HashMap<String, Float>> measureLevels;
    private boolean finishWorkoutTipShown;
    private boolean messageTipsShown;
    private boolean audioRecordedTipsShown;
    private boolean homeTipsShown;
    /**
     * Only a getter and a setter exist, so counting a launch means reading the value and setting
     * it plus one.
     */
    private int appLaunchCount;
    /**
     * Stays 0 until set, so any comparison with the current time treats an alert as never shown.
     */
    private long lastNetworkAlertShownTime;
    private boolean onBoardingFlowCompleted;
    private boolean anyExerciseCompleted;
    /**
     * No setter exists in this class, and nothing here assigns the field, so it holds whatever the
     * record was built with, or null.
     */
    private String loggingAppInstanceId;
    /**
     * The field itself can be null; read it through getLastGraphDurationtype, which supplies the
     * default.
     */
    private GraphDurationType lastGraphDurationtype;

    public boolean isTermsOfServicesAccepted() {
        return termsOfServicesAccepted;
    }

    public void setTermsOfServicesAccepted(boolean termsOfServicesAccepted) {
        this.termsOfServicesAccepted = termsOfServicesAccepted;
    }

    /**
     * A missing key means no feedback time is recorded for that episode. Because the values are
     * Long, get on an absent key returns null, so unboxing it straight into a long would throw.
     */
    public HashMap<String, Long> getLastFeedbackDates() {
        if (lastFeedbackDates == null) {
            lastFeedbackDates = new HashMap<>();
        }
        return lastFeedbackDates;
    }

    public ArrayList<MessageResume> getMessageResumes() {
        if (messageResumes == null) {
            messageResumes = new ArrayList<>();
        }
        return messageResumes;
    }

    public long getLastMsgsDownloadedDate() {
        return lastMsgsDownloadedDate;
    }

    public void setLastMsgsDownloadedDate(long lastMsgsDownloadedDate) {
        this.lastMsgsDownloadedDate = lastMsgsDownloadedDate;
    }

    public int getNewAlertCount() {
        return newAlertCount;
    }

    public void setNewAlertCount(int newAlertCount) {
        this.newAlertCount = newAlertCount;
    }

    /**
     * The inner map for an exercise set can be absent. For example, to record a level of 3.5 for
     * measure "m" in set "s", first put a new inner map under "s" if there is none, then put "m"
     * with 3.5f into it.
     */
    public HashMap<String, HashMap<String, Float>> getMeasureLevels() {
        if (measureLevels == null) {
            measureLevels = new HashMap<>();
        }
        return measureLevels;
    }

    public boolean isFinishWorkoutTipShown() {
        return finishWorkoutTipShown;
    }

    public void setFinishWorkoutTipShown(boolean finishWorkoutTipShown) {
        this.finishWorkoutTipShown = finishWorkoutTipShown;
    }

    public boolean isMessageTipsShown() {
        return messageTipsShown;
    }

    public void setMessageTipsShown(boolean messageTipsShown) {
        this.messageTipsShown = messageTipsShown;
    }

    public boolean isAudioRecordedTipsShown() {
        return audioRecordedTipsShown;
    }

    public void setAudioRecordedTipsShown(boolean audioRecordedTipsShown) {
        this.audioRecordedTipsShown = audioRecordedTipsShown;
    }

    public boolean isHomeTipsShown() {
        return homeTipsShown;
    }

    public void setHomeTipsShown(boolean homeTipsShown) {
        this.homeTipsShown = homeTipsShown;
    }

    public int getAppLaunchCount() {
        return appLaunchCount;
    }

    public void setAppLaunchCount(int appLaunchCount) {
        this.appLaunchCount = appLaunchCount;
    }

    public long getLastNetworkAlertShownTime() {
        return lastNetworkAlertShownTime;
    }

    public void setLastNetworkAlertShownTime(long lastNetworkAlertShownTime) {
        this.lastNetworkAlertShownTime = lastNetworkAlertShownTime;
    }

    public boolean isOnBoardingFlowCompleted() {
        return onBoardingFlowCompleted;
    }

    public void setOnBoardingFlowCompleted(boolean onBoardingFlowCompleted) {
        this.onBoardingFlowCompleted = onBoardingFlowCompleted;
    }

    public boolean isAnyExerciseCompleted() {
        return anyExerciseCompleted;
    }

    public void setAnyExerciseCompleted(boolean anyExerciseCompleted) {
        this.anyExerciseCompleted = anyExerciseCompleted;
    }

    public String getLoggingAppInstanceId() {
        return loggingAppInstanceId;
    }

    /**
     * Never null: a record read back without the field gives the one-week period.
     */
    public GraphDurationType getLastGraphDurationtype() {
        // The default is written into the field as well as returned, so every later read gives the
        // one-week period until the setter changes it.
        if (lastGraphDurationtype == null) {
            lastGraphDurationtype = GraphDurationType.GRAPH_DURATION_TYPE_ONE_WEEK;
        }
        return lastGraphDurationtype;
    }

    /**
     * Setting null is allowed; the next getter call turns it back into the one-week period.
     */
    public void setLastGraphDurationtype(GraphDurationType lastGraphDurationtype) {
        this.lastGraphDurationtype = lastGraphDurationtype;
    }
}
