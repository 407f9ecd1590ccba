/*
 * Holds one user's app preferences together with two lists that grow as the app is used: a
 * timestamped log of completed exercise sets and the IDs of exercises whose overview is skipped.
 * The constructor fills in every default, so a new object is usable at once. After that, plain
 * getters and setters read and write single fields, and no value is range-checked. The helper
 * methods search the lists by string equality, and they keep the skip list free of duplicates.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import com.talsadex.patient.Utility.Constants;

import java.util.ArrayList;
import java.util.Date;

public class UserSetting extends BaseModel {
    private String userId;
    private Date lastViewedAlertsTime;
    /**
     * Append-only log in call order. The same set ID may appear many times, each entry with its
     * own completion time.
     */
    private ArrayList<ExerciseCompleted> exerciseSetsCompleted;
    /**
     * Compared with String.equals. It holds each ID at most once, provided entries go through
     * addExerciseToSkipOverview.
     */
    private ArrayList<String> exercisesToSkip;
    private boolean shouldStaySignedIn;

    // User Settings
    private boolean autoPlayVideo;
    private boolean soundEffects;
    private boolean backgroundMusicEnabled;
    private boolean audioAnnouncements;
    private boolean videoMuted;
    private int exerciseCountdownSeconds;
    private int secondsPerRep;
    private int showOverview;
    private int metronomeVolume;
    private int metronomeTone;
    private int metronomeStyle;

    private ArrayList<Reminder> reminders;
    private boolean remindersEnabled;

    private boolean downloadExerciseVideos;
    private boolean videosDownloadedAndAvailable;

    private int exerciseDirections;
    private int cadenceForReps;

    /**
     * Only userId comes from the caller. The lists start empty rather than null, so the add and
     * search methods work straight away, and lastViewedAlertsTime starts at the moment of
     * construction.
     */
    public UserSetting(String userId) {
        this.userId = userId;

        // default settings
        this.lastViewedAlertsTime = new Date();
        this.exerciseSetsCompleted = new ArrayList<>();
        this.exercisesToSkip = new ArrayList<>();
        this.shouldStaySignedIn = true;
        this.autoPlayVideo = false;
        this.soundEffects = true;
        this.backgroundMusicEnabled = true;
        this.audioAnnouncements = true;
        this.videoMuted = false;
        this.exerciseCountdownSeconds = Constants.COUNTDOWN_TIMER_DEFAULT;
        this.secondsPerRep = Constants.SECONDS_PER_REP_DEFAULT;
        this.showOverview = Constants.SHOW_OVERVIEW_DEFAULT;
        this.metronomeVolume = Constants.METRONOME_VOLUME_DEFAULT;
        this.metronomeTone = Constants.METRONOME_TONE_DEFAULT;
        this.metronomeStyle = Constants.METRONOME_STYLE_DEFAULT;

        this.reminders = new ArrayList<>();
        this.remindersEnabled = true;

        this.downloadExerciseVideos = false;
        // This flag starts true while downloadExerciseVideos starts false. The two are set
        // separately and nothing in this class keeps them consistent.
        this.videosDownloadedAndAvailable = true;
        this.exerciseDirections=Constants.EXERCISE_DIRECTIONS_DEFAULT;
        this.cadenceForReps=Constants.CADENCE_DEFAULT;
    }

    public Date getLastViewedAlertsTime() {
        return lastViewedAlertsTime;
    }

    public void setLastViewedAlertsTime(Date lastViewedAlertsTime) {
        this.lastViewedAlertsTime = lastViewedAlertsTime;
    }

    public boolean isShouldStaySignedIn() {
        return shouldStaySignedIn;
    }

    public void setShouldStaySignedIn(boolean shouldStaySignedIn) {
        this.shouldStaySignedIn = shouldStaySignedIn;
    }

    public boolean isAutoPlayVideo() {
        return autoPlayVideo;
    }

    public void setAutoPlayVideo(boolean autoPlayVideo) {
        this.autoPlayVideo = autoPlayVideo;
    }

    public boolean isSoundEffects() {
        return soundEffects;
    }

    public void setSoundEffects(boolean soundEffects) {
        this.soundEffects = soundEffects;
    }

    public boolean isAudioAnnouncements() {
        return audioAnnouncements;
    }

    public void setAudioAnnouncements(boolean audioAnnouncements) {
        this.audioAnnouncements = audioAnnouncements;
    }

    public int getExerciseCountdownSeconds() {
        return exerciseCountdownSeconds;
    }

    public void setExerciseCountdownSeconds(int exerciseCountdownSeconds) {
        this.exerciseCountdownSeconds = exerciseCountdownSeconds;
    }

    public int getSecondsPerRep() {
        return secondsPerRep;
    }

    public void setSecondsPerRep(int secondsPerRep) {
        this.secondsPerRep = secondsPerRep;
    }

    public int getShowOverview() {
        return showOverview;
    }

    public void setShowOverview(int showOverview) {
        this.showOverview = showOverview;
    }

    public int getMetronomeVolume()
    {
        return metronomeVolume;
    }

    public void setMetronomeVolume(int metronomeVolume) {
        this.metronomeVolume = metronomeVolume;
    }

    public int getMetronomeTone()
    {
        return metronomeTone;
    }

    public void setMetronomeTone(int metronomeTone) {
        this.metronomeTone = metronomeTone;
    }

    public int getMetronomeStyle()
    {
        return metronomeStyle;
    }

    public void setMetronomeStyle(int metronomeStyle) {
        this.metronomeStyle = metronomeStyle;
    }

    public int getExerciseDirections() {
        return exerciseDirections;
    }

    public void setExerciseDirections(int exerciseDirections) {
        this.exerciseDirections = exerciseDirections;
    }

    public int getCadenceForReps() {
        return cadenceForReps;
    }

    public void setCadenceForReps(int cadenceForReps) {
        this.cadenceForReps = cadenceForReps;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public void setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
    }

    public boolean isBackgroundMusicEnabled() {
        return backgroundMusicEnabled;
    }

    public void setBackgroundMusicEnabled(boolean backgroundMusicEnabled) {
        this.backgroundMusicEnabled = backgroundMusicEnabled;
    }

    public boolean isDownloadExerciseVideos() {
        return downloadExerciseVideos;
    }

    public void setDownloadExerciseVideos(boolean downloadExerciseVideos) {
        this.downloadExerciseVideos = downloadExerciseVideos;
    }

    public boolean isVideosDownloadedAndAvailable() {
        return videosDownloadedAndAvailable;
    }

    public void setVideosDownloadedAndAvailable(boolean videosDownloadedAndAvailable) {
        this.videosDownloadedAndAvailable = videosDownloadedAndAvailable;
    }

    // Exercise Completed
    public void addExerciseSetCompleted(String exerciseSetId) {
        // The completion time comes from the clock at the moment of the call, so a caller cannot
        // record a past completion.
        this.exerciseSetsCompleted.add(new ExerciseCompleted(exerciseSetId, new Date()));
    }


    /**
     * Returns null when the ID is absent or the log is empty. Example: with the log [A at t1, B at
     * t2, A at t3], a query for A checks index 2 first and returns t3.
     */
    public Date getLastExerciseSetCompletedTime(String exerciseSetId) {
        Date completedDate = null;

        // search from the end so the most recent completion is found first
        for (int i = exerciseSetsCompleted.size() - 1; i >= 0; i--) {
            // equals is called on the stored ID, so a null argument matches nothing and the method
            // returns null.
            if (exerciseSetsCompleted.get(i).getExerciseSetId().equals(exerciseSetId)) {
                completedDate = exerciseSetsCompleted.get(i).getCompletedDate();
                break;
            }
        }

        return completedDate;
    }

    public void addExerciseToSkipOverview(String exerciseId)
    {
        // The membership check keeps the list free of duplicates. Adding the same ID twice leaves
        // one entry.
        if(!isExerciseOverviewSkipped(exerciseId))
        {
            exercisesToSkip.add(exerciseId);
        }

    }

    public void removeExerciseToSkipOverview(String exerciseId)
    {
        // ArrayList.remove(Object) drops the first equal entry. Since adds never duplicate, one
        // removal clears the ID; an absent ID is a no-op.
        if(isExerciseOverviewSkipped(exerciseId))
        {
            exercisesToSkip.remove(exerciseId);
        }

    }

    /**
     * Linear scan, O(n) in the number of skipped IDs. A null argument returns false because
     * String.equals(null) is false.
     */
    public boolean isExerciseOverviewSkipped(String exerciseId) {
        for (int i = 0; i < exercisesToSkip.size(); i++) {
            if (exercisesToSkip.get(i).equals(exerciseId)) {
                return true;
            }
        }

        return false;
    }

    public boolean isRemindersEnabled() {
        return remindersEnabled;
    }

    /**
     * Only toggles the flag. Stored reminders stay in the list either way.
     */
    public void setIsRemindersEnabled(boolean remindersEnabled) {
        this.remindersEnabled = remindersEnabled;
    }

    /**
     * If the field is null, a new empty list is returned but not stored, so changes to that list
     * never reach this object.
     */
    public ArrayList<Reminder> getReminders() {
        if (reminders == null){
            return new ArrayList<>();
        }
        return reminders;
    }

    /**
     * Writes to the field directly and does not check for duplicates. The same Reminder can be
     * added twice.
     */
    public void addReminder(Reminder reminder) {
        reminders.add(reminder);
    }

    public void removeReminder(Reminder reminder) {
        // Removes the first entry equal under Reminder's equals. A reminder that is not present
        // leaves the list unchanged.
        reminders.remove(reminder);
    }

    /**
     * Non-static inner class, so each entry keeps a reference to its UserSetting. It has no
     * setters, so an entry never changes after addExerciseSetCompleted creates it.
     */
    private class ExerciseCompleted {
        private String exerciseSetId;
        private Date completedDate;

        public ExerciseCompleted(String exerciseSetId, Date completedDate) {
            this.exerciseSetId = exerciseSetId;
            this.completedDate = completedDate;
        }

        public String getExerciseSetId() {
            return exerciseSetId;
        }

        public Date getCompletedDate() {
            return completedDate;
        }
    }
}
