/*
 * Holds one person's UsageData in memory at a time: getters read the in-memory object and never
 * touch storage, while setters change it and then write it all back. The record and the storage
 * key both follow currentUserId, so whoever changes the signed-in person must call initUsageData
 * with the new id (or resetManager, so the next getSharedInstance re-reads the session's person).
 * Otherwise reads and saves keep going to the previous person's record. The context has to be set
 * before the first load, because opening the preferences file needs it.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.talsadex.patient.Model.MessageResume;
import com.talsadex.patient.Model.UsageData;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.IHHPatientApplication;

import java.util.HashMap;

/**
 * UsageDataManager is singleton and keeps the person's usage data (flags, counters, resume tokens),
 * persisted as JSON in SharedPreferences IHH_Usage_Data under the key "user_usage_data_<personId>".
 * Every setter saves the whole record.
 */
public class UsageDataManager {

    /**
     * Null until the first getSharedInstance call and again after resetManager.
     */
    private static UsageDataManager sharedInstance;
    /**
     * Set once when the instance is created. It is used only to open the preferences file.
     */
    private Context managerContext;
    /**
     * Person whose record is loaded. It is also the suffix of the storage key, so it decides where
     * every save goes; a null id gives the suffix "_null".
     */
    private String currentUserId;
    /**
     * Replaced on each initUsageData call, and mutated in place by every setter.
     */
    private UsageData currentUsageData;

    /**
     * Private, so an instance exists only through getSharedInstance.
     */
    private UsageDataManager() {
    }

    /**
     * The first call binds to the person of the current session; initUsageData switches person.
     */
    public static UsageDataManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new UsageDataManager();
            // Has to come before initUsageData, whose getPreferences call dereferences this
            // context.
            sharedInstance.managerContext = IHHPatientApplication.getAppContext();
            // Binds the new instance to whichever person the session holds right now.
            sharedInstance.initUsageData(UserSessionManager.getSharedUserSessionManager().getPersonId());
        }
        return sharedInstance;
    }

    /**
     * Drops only the in-memory copy; the stored JSON stays, and the next getSharedInstance reloads
     * it.
     */
    public static void resetManager() {
        sharedInstance = null;
    }

    /**
     * Switches to this person and loads their stored usage data, or fresh defaults.
     */
    public void initUsageData(String personId) {
        // Assigned first, because getKey on the next line builds the key from it.
        currentUserId = personId;
        // A missing key returns the default, which the next line treats as having no stored
        // record.
        String json = getPreferences().getString(getKey(), "");
        // An empty stored string gives a fresh record too, so nothing is parsed in that case.
        currentUsageData = json.equals("") ? new UsageData() : new Gson().fromJson(json, UsageData.class);
    }

    private void saveUsageData() {
        // commit() writes synchronously on the calling thread, so each setter blocks until the
        // full JSON record is on disk.
        getPreferences().edit().putString(getKey(), new Gson().toJson(currentUsageData)).commit();
    }

    private SharedPreferences getPreferences() {
        // MODE_PRIVATE keeps the file to this app. All people share this one file and differ only
        // by key.
        return managerContext.getSharedPreferences(Constants.SHARED_PREFERENCE_USAGE_DATA_NAME, Context.MODE_PRIVATE);
    }

    private String getKey() {
        // For a person id of p1, the key is the prefix constant followed by "_p1".
        return Constants.SHARED_PREFERENCE_KEY_USAGE_DATA + "_" + currentUserId;
    }

    public boolean isOnBoardingFlowCompleted() {
        return currentUsageData.isOnBoardingFlowCompleted();
    }

    public void setOnBoardingFlowCompleted(boolean completed) {
        currentUsageData.setOnBoardingFlowCompleted(completed);
        saveUsageData();
    }

    public boolean isTermsOfServicesAccepted() {
        return currentUsageData.isTermsOfServicesAccepted();
    }

    public void setTermsOfServicesAccepted(boolean accepted) {
        currentUsageData.setTermsOfServicesAccepted(accepted);
        saveUsageData();
    }

    /**
     * @return epoch milliseconds of the episode's last feedback, 0 when none
     */
    public long getLastFeedbackDate(String episodeId) {
        // A missing episode gives null, and unboxing that into the long return would throw, hence
        // the check.
        Long date = currentUsageData.getLastFeedbackDates().get(episodeId);
        return date == null ? 0 : date;
    }

    public void setLastFeedbackDate(String episodeId, long date) {
        // Replaces any earlier date stored for the same episode.
        currentUsageData.getLastFeedbackDates().put(episodeId, date);
        saveUsageData();
    }

    public long getLastMsgsDownloadedDate() {
        return currentUsageData.getLastMsgsDownloadedDate();
    }

    public void setLastMsgsDownloadedDate(long date) {
        currentUsageData.setLastMsgsDownloadedDate(date);
        saveUsageData();
    }

    /**
     * @return the resume token of the episode's messages, null when none is stored
     */
    public String getMessageResumeByEpisodeId(String episodeId) {
        for (MessageResume messageResume : currentUsageData.getMessageResumes()) {
            // Entries with a null episode id are skipped, so a null argument never matches and the
            // method returns null.
            if (messageResume.getEpisodeId() != null && messageResume.getEpisodeId().equals(episodeId)) {
                return messageResume.getResume();
            }
        }
        return null;
    }

    /**
     * Stores the token, replacing the one stored before for the same episode.
     */
    public void addMessageResume(MessageResume messageResume) {
        // Removes at most one earlier entry with the same episode id. The break stops the loop
        // right after remove shifts the indexes.
        for (int i = 0; i < currentUsageData.getMessageResumes().size(); i++) {
            String episodeId = currentUsageData.getMessageResumes().get(i).getEpisodeId();
            if (episodeId != null && episodeId.equals(messageResume.getEpisodeId())) {
                // remove(int) removes by index here, not by object.
                currentUsageData.getMessageResumes().remove(i);
                break;
            }
        }
        // Appended at the end, so the most recently stored token is last in the list.
        currentUsageData.getMessageResumes().add(messageResume);
        saveUsageData();
    }

    public void clearMessageResumes() {
        // Clears every episode's token for the current person.
        currentUsageData.getMessageResumes().clear();
        saveUsageData();
    }

    public int getNewAlertCount() {
        return currentUsageData.getNewAlertCount();
    }

    public void setNewAlertCount(int count) {
        currentUsageData.setNewAlertCount(count);
        saveUsageData();
    }

    /**
     * Read-only in this class: the value comes from the stored record or from the UsageData
     * default.
     */
    public String getLoggingAppInstanceId() {
        return currentUsageData.getLoggingAppInstanceId();
    }

    /**
     * @return the level last reported for the measure in this exercise set, null when none
     */
    public Float getMeasureLevel(String exerciseSetId, String measureId) {
        // Two-level map from exercise set id to measure id to level. An unknown set yields null
        // and creates no entry.
        HashMap<String, Float> levels = currentUsageData.getMeasureLevels().get(exerciseSetId);
        return levels == null ? null : levels.get(measureId);
    }

    public void setMeasureLevel(String exerciseSetId, String measureId, Float level) {
        HashMap<String, Float> levels = currentUsageData.getMeasureLevels().get(exerciseSetId);
        if (levels == null) {
            levels = new HashMap<>();
            // The inner map goes into the outer map before the put, so the save that follows
            // includes it. For example, on empty data, setMeasureLevel("s1", "m1", 3f) stores
            // {"s1":{"m1":3.0}}.
            currentUsageData.getMeasureLevels().put(exerciseSetId, levels);
        }
        levels.put(measureId, level);
        saveUsageData();
    }

    public boolean isFinishWorkoutTipShown() {
        return currentUsageData.isFinishWorkoutTipShown();
    }

    public void setFinishWorkoutTipShown(boolean shown) {
        currentUsageData.setFinishWorkoutTipShown(shown);
        saveUsageData();
    }

    public boolean isMessageTipsShown() {
        return currentUsageData.isMessageTipsShown();
    }

    public void setIsMessageTipsShown(boolean shown) {
        currentUsageData.setMessageTipsShown(shown);
        saveUsageData();
    }

    public boolean isAudioRecordedTipsShown() {
        return currentUsageData.isAudioRecordedTipsShown();
    }

    public void setIsAudioRecordedTipsShown(boolean shown) {
        currentUsageData.setAudioRecordedTipsShown(shown);
        saveUsageData();
    }

    public boolean isHomeTipsShown() {
        return currentUsageData.isHomeTipsShown();
    }

    public void setIsHomeTipsShown(boolean shown) {
        currentUsageData.setHomeTipsShown(shown);
        saveUsageData();
    }

    public int getAppLaunchCount() {
        return currentUsageData.getAppLaunchCount();
    }

    public void setAppLaunchCount(int count) {
        // Takes the absolute count, so the caller increments, e.g.
        // setAppLaunchCount(getAppLaunchCount() + 1).
        currentUsageData.setAppLaunchCount(count);
        saveUsageData();
    }

    public long getLastNetworkAlertShownTime() {
        return currentUsageData.getLastNetworkAlertShownTime();
    }

    public void setLastNetworkAlertShownTime(long time) {
        currentUsageData.setLastNetworkAlertShownTime(time);
        saveUsageData();
    }

    public boolean isAnyExerciseCompleted() {
        return currentUsageData.isAnyExerciseCompleted();
    }

    public void setIsAnyExerciseCompleted(boolean completed) {
        currentUsageData.setAnyExerciseCompleted(completed);
        saveUsageData();
    }

    /**
     * Never null: one week until another period is chosen.
     */
    public UsageData.GraphDurationType getLastGraphDurationtype() {
        return currentUsageData.getLastGraphDurationtype();
    }

    public void setLastGraphDurationtype(UsageData.GraphDurationType durationType) {
        currentUsageData.setLastGraphDurationtype(durationType);
        saveUsageData();
    }
}
