/*
 * Keeps one user's app settings in memory as a UserSetting, loaded from and saved to
 * SharedPreferences as JSON under a key built from the person id. getSharedInstance creates the
 * single instance, captures the application context and current person id, and loads that user's
 * settings; initUserSettings and resetManager switch or drop that state. Every setter changes the
 * in-memory UserSetting and then rewrites the whole JSON at once, so getters never touch storage.
 * The getSettings family turns the current values into titled SettingItem sections of
 * SettingsDetail rows for the settings screens. Reminder methods also call ReminderManager to
 * activate or deactivate each alert.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talsadex.patient.Model.Reminder;
import com.talsadex.patient.Model.SettingItem;
import com.talsadex.patient.Model.SettingsDetail;
import com.talsadex.patient.Model.UserSetting;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.IHHPatientApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

/**
 * UserAppSettingsManager is singleton and would store the User App settings. Note: User App settings would be persisted.
 */
public class UserAppSettingsManager {
    public static final String DEBUG_TAG = UserAppSettingsManager.class.getSimpleName();

    /**
     * The in-memory settings of the current user, filled by readCurrentUserSettings; every getter
     * and setter below goes through it, so it must be loaded before any of them runs.
     */
    private UserSetting currentUserSetting;
    /**
     * Person id used as the suffix of the preference key; changing it only takes effect once
     * readCurrentUserSettings runs again.
     */
    private String currentUserId;
    /**
     * Application context captured at creation; used to open the preferences file, look up package
     * info and pass to ReminderManager.
     */
    private Context context;

    /**
     * Single shared instance; null until the first getSharedInstance call and again after
     * resetManager.
     */
    private static UserAppSettingsManager userAppSettingsManager = null;
    /**
     * Private so instances come only from getSharedInstance, which also fills context, person id
     * and settings.
     */
    private UserAppSettingsManager() {

    }


    /**
     * @return shared instance for UserAppSettingsManager
     */
    public static UserAppSettingsManager getSharedInstance() {
        if(userAppSettingsManager==null)
        {
            userAppSettingsManager = new UserAppSettingsManager();
            // Context must be set before readCurrentUserSettings, which opens the preferences
            // through it.
            userAppSettingsManager.context = IHHPatientApplication.getAppContext();
            // The person id is read once here; a later sign-in as a different user is not seen
            // unless initUserSettings or resetManager is called.
            userAppSettingsManager.currentUserId = UserSessionManager.getSharedUserSessionManager().getPersonId();
            // Loading here means a caller always gets an instance whose currentUserSetting is
            // already populated.
            userAppSettingsManager.readCurrentUserSettings();
        }

        // Later calls skip the block above and return the same object with whatever user it was
        // last set to.
        return userAppSettingsManager;
    }

    /**
     * Dropping the instance makes the next getSharedInstance read the session's person id and that
     * user's stored settings again; no data is lost because each setter has already saved.
     */
    public static void resetManager() {
        userAppSettingsManager = null;
    }

    /**
     * Reads, user settings persisted data and creates in-memory model object - userSettings.
     */
    private void readCurrentUserSettings() {
        // With person id "42" the key is "user_application_setting_42"; a null id gives
        // "user_application_setting_null" through string concatenation.
        String settingKey = "user_application_setting_"+currentUserId;

        GsonBuilder gsonBuilder = new GsonBuilder();

        // Dates are stored as a JSON number of milliseconds, so the reader turns that long back
        // into a Date; this matches the serializer in saveCurrentUserSettings.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

            public Date deserialize(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context) throws JsonParseException {

                return new Date(json.getAsJsonPrimitive().getAsLong());

            }
        });

        Gson gson = gsonBuilder.create();

        // One private preferences file holds the settings of every user, each under its own key.
        SharedPreferences sharedPreferences = context.getSharedPreferences("IHH_User_Settings", Context.MODE_PRIVATE);

        // An empty default means a user with no saved settings reaches the branch that creates
        // fresh ones.
        String userSettingJSON = sharedPreferences.getString(settingKey, "");

        if (userSettingJSON == null || userSettingJSON.equals("")) {
            // First run for this user: a new UserSetting built for the id supplies the starting
            // values; it is not saved until some setter runs.
            currentUserSetting = new UserSetting(currentUserId);
        } else {
            // Otherwise the stored JSON is parsed back into the model, using the Date adapter
            // above.
            currentUserSetting = gson.fromJson(userSettingJSON, UserSetting.class);
        }
    }

    /**
     * Save currentUserSetting object persisted as JSON using Android Shared Preference.
     */
    private void saveCurrentUserSettings() {
        // Must build the same key as readCurrentUserSettings so a save is found on the next read.
        String settingKey = "user_application_setting_"+currentUserId;

        SharedPreferences sharedPreferences = context.getSharedPreferences("IHH_User_Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        GsonBuilder gsonBuilder = new GsonBuilder();

        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

            public Date deserialize(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context) throws JsonParseException {

                return new Date(json.getAsJsonPrimitive().getAsLong());

            }
        });

        // Writes each Date as its getTime() value, e.g. a Date whose getTime() is 1500 is stored
        // as 1500, which the reader's adapter turns back into the same Date.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {

            @Override
            public JsonElement serialize(Date date, Type typeOfT,
                                         JsonSerializationContext context) {

                return new JsonPrimitive(date.getTime());

            }
        });

        Gson gson = gsonBuilder.create();
        // The whole UserSetting is serialized on every save, so a change to one field rewrites all
        // the others with their current in-memory values.
        String userSettingJSON = gson.toJson(currentUserSetting);
        editor.putString(settingKey, userSettingJSON);
        // commit writes to disk synchronously on the calling thread and its boolean result is not
        // checked here.
        editor.commit();
    }

    /**
     * UserAppSettingsManager should be reset based on PersonId.
     * 
     * @param personId
     */
    public void initUserSettings(String personId) {
        // Switches to another user's settings without saving the old ones first; that is sound
        // only because each setter already saved its change.
        currentUserId = personId;
        readCurrentUserSettings();
    }

    /**
     * Reads various user preferences and put them into ArrayList<SettingItem> object, To display them in Settings Activity Custom adapter for proper display.
     * 
     * @param context
     * @return
     */
    public ArrayList<SettingItem> getSettings(Context context) {
        // Builds seven sections in order: reminders, sound, exercises, media, metronome, tutorial
        // and account. Each row's value depends on its type: toggles get the checked or unchecked
        // constant from the current setting, counters and pickers get the stored number, and rows
        // that lead to another screen get 0 or the current choice.
        ArrayList<SettingItem> settingList = new ArrayList<>();

        ArrayList<SettingsDetail> settingsDetailList = new ArrayList<>();
        SettingItem settingItem = new SettingItem();
        SettingsDetail settingDetail = new SettingsDetail();

        // Daily-reminder toggle is checked when the stored reminders flag is true, e.g. false
        // gives SETTINGS_ROW_CHECKBOX_UNCHECKED.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_daily_reminders),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                remindersEnabled() ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_DAILY_REMINDERS,
                context.getString(R.string.settings_description_daily_reminders)
            )
        );
        // A "next" row carries no value of its own, so 0 is passed; its identifier tells the
        // screen which page to open.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_reminder_times),
                Constants.SETTINGS_ROW_TYPE_NEXT,
                0,
                Constants.SETTINGS_ID_DAILY_REMINDER_TIMES,
                context.getString(R.string.settings_description_reminder_times)
            )
        );
        // Divider rows have an empty name and description and only close off the section visually.
        settingsDetailList.add(
            getSettingsDetail(
                "",
                Constants.SETTINGS_ROW_TYPE_DIVIDER,
                0,
                Constants.SETTINGS_ID_DIVIDER,
                ""
            )
        );
        // Wraps the rows gathered so far with the section title and appends them to the result.
        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.settings_text_reminders)
            )
        );

        // A fresh list starts the sound section, so its rows are not appended to the reminders
        // list.
        settingsDetailList = new ArrayList<>();

        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_bg_music),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                backgroundMusicEnabled() ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_BG_MUSIC,
                context.getString(R.string.settings_description_bg_music)
            )
        );
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_sound_effects),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                soundEffectsEnabled() ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_SOUND_EFFECTS,
                context.getString(R.string.settings_description_sound_effects)
            )
        );
        // This "next" row carries the stored cadence constant as its value, unlike the other
        // navigation rows that pass 0.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_cadence_for_reps),
                Constants.SETTINGS_ROW_TYPE_NEXT,
                getCadenceForReps(),
                Constants.SETTINGS_ID_CADENCE_FOR_REPS,
                context.getString(R.string.video_settings_description_cadence_for_reps)
            )
        );
        settingsDetailList.add(
            getSettingsDetail(
                "",
                Constants.SETTINGS_ROW_TYPE_DIVIDER,
                0,
                Constants.SETTINGS_ID_DIVIDER,
                ""
            )
        );

        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.settings_text_sound)
            )
        );

        settingsDetailList = new ArrayList<>();

        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_auto_play_video),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                autoPlayVideoEnabled() ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_AUTO_PLAY_VIDEO,
                context.getString(R.string.settings_description_auto_play_video)
            )
        );
        // Counter row whose value is the stored countdown in seconds, read through
        // getExerciseCoundownTime.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_countdown),
                Constants.SETTINGS_ROW_TYPE_COUNTER,
                getExerciseCoundownTime(),
                Constants.SETTINGS_ID_COUNTDOWN_SEC,
                context.getString(R.string.settings_description_countdown)
            )
        );
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_excercise_announcement),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                audioAnnouncementsEnabled() ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_EXERCISE_ANNOUNCEMENT,
                context.getString(R.string.settings_description_excercise_announcement)
            )
        );
        // Calls the no-argument getExerciseDirections, which returns the stored int, not the
        // Context overload that builds a list.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_exercise_directions),
                Constants.SETTINGS_ROW_TYPE_NEXT,
                getExerciseDirections(),
                Constants.SETTINGS_ID_EXERCISE_DIRECTIONS,
                context.getString(R.string.settings_description_exercise_directions)
            )
        );
        // Number-picker row holding the stored show-overview status as its value.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_show_overview),
                Constants.SETTINGS_ROW_TYPE_NUMBER_PICKER,
                getShowOverview(),
                Constants.SETTINGS_ID_SHOW_OVERVIEW,
                context.getString(R.string.settings_description_show_overview)
            )
        );
        settingsDetailList.add(
            getSettingsDetail(
                "",
                Constants.SETTINGS_ROW_TYPE_DIVIDER,
                0,
                Constants.SETTINGS_ID_DIVIDER,
                ""
            )
        );
        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.settings_text_excercies)
            )
        );

        settingsDetailList = new ArrayList<>();
        // Navigation row for the media page whose rows come from getMediaSettings.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_media_settings),
                Constants.SETTINGS_ROW_TYPE_NEXT,
                0,
                Constants.SETTINGS_ID_MEDIA_SETTINGS,
                context.getString(R.string.settings_description_media_settings)
            )
        );


        settingsDetailList.add(
            getSettingsDetail(
                "",
                Constants.SETTINGS_ROW_TYPE_DIVIDER,
                0,
                Constants.SETTINGS_ID_DIVIDER,
                ""
            )
        );


        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.settings_text_media)
            )
        );

        settingsDetailList = new ArrayList<>();
        // Navigation row for the metronome page whose rows come from getMetronomeSettings.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_metronome_prefs),
                Constants.SETTINGS_ROW_TYPE_NEXT,
                0,
                Constants.SETTINGS_ID_METRONOME_SETTINGS,
                context.getString(R.string.settings_description_metronome_settings)
            )
        );

        settingsDetailList.add(
            getSettingsDetail(
                "",
                Constants.SETTINGS_ROW_TYPE_DIVIDER,
                0,
                Constants.SETTINGS_ID_DIVIDER,
                ""
            )
        );


        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.settings_text_metronome)
            )
        );

        settingsDetailList = new ArrayList<>();
        // Navigation row for the tutorial; like the other "next" rows it carries value 0.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_view_tutorial),
                Constants.SETTINGS_ROW_TYPE_NEXT,
                0,
                Constants.SETTINGS_ID_TUTORIAL,
                context.getString(R.string.settings_description_tutorial)
            )
        );

        settingsDetailList.add(
            getSettingsDetail(
                "",
                Constants.SETTINGS_ROW_TYPE_DIVIDER,
                0,
                Constants.SETTINGS_ID_DIVIDER,
                ""
            )
        );

        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.settings_text_tutorial)
            )
        );


        settingsDetailList = new ArrayList<>();
        // Stay-signed-in toggle mirrors shouldStaySignedInEnabled.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_stay_logged_in),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                shouldStaySignedInEnabled() ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_STAY_SIGNED_IN,
                context.getString(R.string.settings_description_stay_logged_in)
            )
        );
        // Button row; it has no value and an empty description.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.settings_text_sign_out),
                Constants.SETTINGS_ROW_TYPE_BUTTON,
                0,
                Constants.SETTINGS_ID_SIGN_OUT,
                ""
            )
        );
        settingsDetailList.add(
            getSettingsDetail(
                "",
                Constants.SETTINGS_ROW_TYPE_LABEL,
                0,
                Constants.SETTINGS_ID_COPYRIGHT,
                getVersion()+"\n"+context.getString(R.string.about_text_rate_copyright)+"\n"+context.getString(R.string.about_text_all_rights_reserved)
            )
        );

        // The account section is the last one and, unlike the others, ends without a divider row.
        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.settings_text_account)
            )
        );


        return settingList;
    }


    /**
     * Builds text of the form "<version label> <versionName> (<build label> <versionCode>)" from
     * string resources and package info; returns "" when the package cannot be found. Uses the
     * stored application context, not the context passed to getSettings.
     */
    private String getVersion() {
        String versionName = "";
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            // A null versionName would appear as "null" here, since string concatenation prints
            // null that way.
            versionName = context.getResources().getString(R.string.about_text_rate_version)+" "+versionName+ " ("+context.getResources().getString(R.string.about_text_build)+" "+info.versionCode+")";
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionName;
    }

    /**
     * Reads various user metronome preferences and put them into ArrayList<SettingItem> object, To display them in Metronome Settings Activity Custom adapter for proper display.
     *
     * @param context
     * @return
     */
    public ArrayList<SettingItem> getMetronomeSettings(Context context) {
        // Two sections: metronome style and metronome tone. Each toggle is checked only when the
        // stored style or tone equals that row's constant, so the rows act as a single choice
        // within their group.
        ArrayList<SettingItem> settingList = new ArrayList<>();

        ArrayList<SettingsDetail> settingsDetailList = new ArrayList<>();

        SettingItem settingItem = new SettingItem();
        SettingsDetail settingDetail = new SettingsDetail();

        // Checked when the stored style equals METRONOME_STYLE_SLIDING_BAR.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.metronome_text_sliding_bar),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getMetronomeStyle() == Constants.METRONOME_STYLE_SLIDING_BAR ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_METRONOME_STYLE_SLIDING_BAR,
                ""
            )
        );


        // Checked when the stored style equals METRONOME_STYLE_FLASHING_BAR.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.metronome_text_flashing_bar),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getMetronomeStyle() == Constants.METRONOME_STYLE_FLASHING_BAR ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_METRONOME_STYLE_FLASHING_BAR,
                ""
            )
        );

        settingsDetailList.add(
            getSettingsDetail(
                "",
                Constants.SETTINGS_ROW_TYPE_DIVIDER,
                0,
                Constants.SETTINGS_ID_DIVIDER,
                ""
            )
        );

        // Style section, closed by the divider added just above.
        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.settings_text_metronome_styles)
            )
        );


        settingsDetailList = new ArrayList<>();

        // Each tone row compares the stored tone with its own constant; the four rows differ only
        // in that constant and their identifier.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.metronome_text_audio_1),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getMetronomeTone() == Constants.METRONOME_TONE_AUDIO_1 ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_METRONOME_TONE_AUDIO_1,
                ""
            )
        );

        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.metronome_text_audio_2),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getMetronomeTone() == Constants.METRONOME_TONE_AUDIO_2 ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_METRONOME_TONE_AUDIO_2,
                ""
            )
        );

        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.metronome_text_audio_3),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getMetronomeTone() == Constants.METRONOME_TONE_AUDIO_3 ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_METRONOME_TONE_AUDIO_3,
                ""
            )
        );

        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.metronome_text_audio_4),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getMetronomeTone() == Constants.METRONOME_TONE_AUDIO_4 ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_METRONOME_TONE_AUDIO_4,
                ""
            )
        );


        // Tone section is the last in this list and has no trailing divider.
        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.settings_text_metronome_tones)
            )
        );


        return settingList;
    }

    /**
     * Two sections: a download-media toggle followed by a divider, then a toggle for whether
     * downloaded videos are available, titled with the notifications string. The first section's
     * title reuses the download-media text that also names its row.
     */
    public ArrayList<SettingItem> getMediaSettings(Context context) {
        ArrayList<SettingItem> settingList = new ArrayList<>();

        ArrayList<SettingsDetail> settingsDetailList = new ArrayList<>();

        SettingItem settingItem = new SettingItem();
        SettingsDetail settingDetail = new SettingsDetail();

        // Checked when isDownloadMedia reports that exercise videos should be downloaded.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.media_settings_text_download_media),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                isDownloadMedia() ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_DOWNLOAD_EXERCISE_VIDEOS,
                context.getString(R.string.media_settings_description_download_media)
            )
        );


        settingsDetailList.add(
            getSettingsDetail(
                "",
                Constants.SETTINGS_ROW_TYPE_DIVIDER,
                0,
                Constants.SETTINGS_ID_DIVIDER,
                ""
            )
        );
        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.media_settings_text_download_media)
            )
        );


        settingsDetailList = new ArrayList<>();


        // Mirrors the stored downloaded-and-available flag.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.media_settings_text_media_downloaded_available),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                isVideosDownloadedAndAvailable() ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_VIDEOS_DOWNLOAD_AND_AVAILABLE,
                context.getString(R.string.media_settings_description_media_downloaded_available)
            )
        );

        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.media_settings_text_notifications)
            )
        );

        settingsDetailList = new ArrayList<>();


        return settingList;
    }


    /**
     * Overload of the int getter: builds the single exercise-directions section of three options,
     * each checked only when the stored directions value equals its constant.
     */
    public ArrayList<SettingItem> getExerciseDirections(Context context) {
        ArrayList<SettingItem> settingList = new ArrayList<>();

        ArrayList<SettingsDetail> settingsDetailList = new ArrayList<>();

        SettingItem settingItem = new SettingItem();
        SettingsDetail settingDetail = new SettingsDetail();

        // Checked when the stored value equals EXERCISE_DIRECTIONS_ONCE.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.exercise_directions_text_once),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getExerciseDirections() == Constants.EXERCISE_DIRECTIONS_ONCE ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_EXERCISE_DIRECTIONS_ONCE,
                ""
            )
        );


        // Checked when the stored value equals EXERCISE_DIRECTIONS_SELDOM.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.exercise_directions_text_seldom),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getExerciseDirections() == Constants.EXERCISE_DIRECTIONS_SELDOM ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_EXERCISE_DIRECTIONS_SELDOM,
                ""
            )
        );


        // Checked when the stored value equals EXERCISE_DIRECTIONS_FREQUENT.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.exercise_directions_text_frequent),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getExerciseDirections() == Constants.EXERCISE_DIRECTIONS_FREQUENT ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_EXERCISE_DIRECTIONS_FREQUENT,
                ""
            )
        );


        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.title_activity_exercise_directions)
            )
        );

        settingsDetailList = new ArrayList<>();


        return settingList;
    }


    /**
     * Overload of the int getter: builds one cadence section with every-rep, long-reps and never
     * options, each checked only when the stored cadence equals its constant.
     */
    public ArrayList<SettingItem> getCadenceForReps(Context context) {
        ArrayList<SettingItem> settingList = new ArrayList<>();

        ArrayList<SettingsDetail> settingsDetailList = new ArrayList<>();

        SettingItem settingItem = new SettingItem();
        SettingsDetail settingDetail = new SettingsDetail();

        // Checked when the stored cadence equals CADENCE_EVERY_REP.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.cadence_text_every_rep),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getCadenceForReps() == Constants.CADENCE_EVERY_REP ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_CADENCE_FOR_REPS_EVERY_REP,
                ""
            )
        );


        // Checked when the stored cadence equals CADENCE_LONG_REPS.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.cadence_text_long_reps),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getCadenceForReps() == Constants.CADENCE_LONG_REPS ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_CADENCE_FOR_REPS_LONG_REP,
                ""
            )
        );


        // Checked when the stored cadence equals CADENCE_NEVER.
        settingsDetailList.add(
            getSettingsDetail(
                context.getString(R.string.cadence_text_never),
                Constants.SETTINGS_ROW_TYPE_TOGGLE,
                getCadenceForReps() == Constants.CADENCE_NEVER ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED,
                Constants.SETTINGS_ID_CADENCE_FOR_REPS_NEVER,
                ""
            )
        );


        settingList.add(
            getSettings(
                settingsDetailList,
                context.getString(R.string.title_activity_cadence_for_reps)
            )
        );

        settingsDetailList = new ArrayList<>();


        return settingList;
    }


    /**
     * Builds one row; value holds a checkbox constant for toggles, a stored number for counters
     * and pickers, or 0 where the row has nothing to show.
     */
    private SettingsDetail getSettingsDetail(String name, int type, int value, int identifier, String description) {
        SettingsDetail settingsDetail = new SettingsDetail();
        settingsDetail.setType(type);
        settingsDetail.setName(name);
        settingsDetail.setValue(value);
        settingsDetail.setIdentifier(identifier);
        settingsDetail.setDescription(description);

        return settingsDetail;
    }

    /**
     * Pairs a section title with its rows; all the list builders above go through this.
     */
    private SettingItem getSettings(ArrayList<SettingsDetail> settingsDetails, String title) {
        SettingItem settingItem = new SettingItem();
        settingItem.setSettingsDetail(settingsDetails);
        settingItem.setTitle(title);

        return settingItem;
    }

    /**
     * Like every setter below, this updates the in-memory model and saves the full JSON right
     * away.
     */
    public void setLastViewdAlertsTime(Date time) {
        currentUserSetting.setLastViewedAlertsTime(time);
        saveCurrentUserSettings();
    }

    /**
     * Read from memory; reflects the value as of the last load or set, not storage.
     */
    public Date getLastViewedAlertsTime() {
        return currentUserSetting.getLastViewedAlertsTime();
    }

    /**
     * Recorded per set id inside UserSetting and saved at once, so a later
     * getLastExerciseSetCompletedTime can look it up.
     */
    public void addExerciseSetCompleted(String setId) {
        currentUserSetting.addExerciseSetCompleted(setId);
        saveCurrentUserSettings();
    }

    /**
     * Looks up the completion time kept for this set id.
     */
    public Date getLastExerciseSetCompletedTime(String setId) {
        return currentUserSetting.getLastExerciseSetCompletedTime(setId);
    }

    /**
     * Marks a set whose overview should be skipped; paired with removeExerciseToSkipOverview and
     * checked by isExerciseOverviewSkipped.
     */
    public void addExerciseToSkipOverview(String setId) {
        currentUserSetting.addExerciseToSkipOverview(setId);
        saveCurrentUserSettings();
    }

    /**
     * Undoes addExerciseToSkipOverview for this set id and saves.
     */
    public void removeExerciseToSkipOverview(String setId) {
        currentUserSetting.removeExerciseToSkipOverview(setId);
        saveCurrentUserSettings();
    }

    /**
     * Answer comes from the in-memory skip list kept inside UserSetting.
     */
    public boolean isExerciseOverviewSkipped(String setId) {
        return currentUserSetting.isExerciseOverviewSkipped(setId);
    }

    /**
     * Persisted flag shown as the stay-signed-in toggle in getSettings.
     */
    public void setShouldStaySignedIn(boolean flag) {
        currentUserSetting.setShouldStaySignedIn(flag);
        saveCurrentUserSettings();
    }

    public boolean shouldStaySignedInEnabled() {
        return currentUserSetting.isShouldStaySignedIn();
    }

    /**
     * Also drives the background-music toggle state in getSettings.
     */
    public void setBackgroundMusicEnabled(boolean enabled) {
        currentUserSetting.setBackgroundMusicEnabled(enabled);
        saveCurrentUserSettings();
    }

    public boolean backgroundMusicEnabled() {
        return currentUserSetting.isBackgroundMusicEnabled();
    }

    /**
     * Also drives the sound-effects toggle state in getSettings.
     */
    public void setSoundEffects(boolean enabled) {
        currentUserSetting.setSoundEffects(enabled);
        saveCurrentUserSettings();
    }

    public boolean soundEffectsEnabled() {
        return currentUserSetting.isSoundEffects();
    }

    /**
     * Also drives the auto-play toggle state in getSettings.
     */
    public void setAutoPlayVideo(boolean enabled) {
        currentUserSetting.setAutoPlayVideo(enabled);
        saveCurrentUserSettings();
    }

    public boolean autoPlayVideoEnabled() {
        return currentUserSetting.isAutoPlayVideo();
    }

    /**
     * Also drives the exercise-announcement toggle state in getSettings.
     */
    public void setAudioAnnouncements(boolean enabled) {
        currentUserSetting.setAudioAnnouncements(enabled);
        saveCurrentUserSettings();
    }

    public boolean audioAnnouncementsEnabled() {
        return currentUserSetting.isAudioAnnouncements();
    }

    /**
     * Stored and saved like the others but not shown in any list built here.
     */
    public void setVideoMuted(boolean enabled) {
        currentUserSetting.setVideoMuted(enabled);
        saveCurrentUserSettings();
    }

    public boolean videoMuted() {
        return currentUserSetting.isVideoMuted();
    }

    /**
     * Stored as seconds; getSettings shows it on the countdown counter row.
     */
    public void setExerciseCoundownTime(int coundownSeconds) {
        currentUserSetting.setExerciseCountdownSeconds(coundownSeconds);
        saveCurrentUserSettings();
    }

    /**
     * Read back through isDownloadMedia for the media settings toggle.
     */
    public void setDownloadExerciseVideos(boolean enabled) {
        currentUserSetting.setDownloadExerciseVideos(enabled);
        saveCurrentUserSettings();
    }

    public boolean isDownloadMedia() {
        return currentUserSetting.isDownloadExerciseVideos();
    }

    /**
     * Read back through isVideosDownloadedAndAvailable for the second media toggle.
     */
    public void setVideosDownloadedAndAvailable(boolean enabled) {
        currentUserSetting.setVideosDownloadedAndAvailable(enabled);
        saveCurrentUserSettings();
    }

    public boolean isVideosDownloadedAndAvailable() {
        return currentUserSetting.isVideosDownloadedAndAvailable();
    }

    public int getExerciseCoundownTime() {
        return currentUserSetting.getExerciseCountdownSeconds();
    }

    /**
     * Stored as an int status shown on the show-overview number picker.
     */
    public void setShowOverview(int status) {
        currentUserSetting.setShowOverview(status);
        saveCurrentUserSettings();
    }

    public int getShowOverview() {
        return currentUserSetting.getShowOverview();
    }

    /**
     * Compared against the METRONOME_TONE constants when getMetronomeSettings marks the chosen
     * tone.
     */
    public void setMetronomeTone(int tone) {
        currentUserSetting.setMetronomeTone(tone);
        saveCurrentUserSettings();
    }

    /**
     * Volume is saved but not shown in any list built here.
     */
    public void setMetronomeVolume(int volume) {
        currentUserSetting.setMetronomeVolume(volume);
        saveCurrentUserSettings();
    }

    public int getMetronomeTone() {
        return currentUserSetting.getMetronomeTone();
    }

    public int getMetronomeVolume() {
        return currentUserSetting.getMetronomeVolume();
    }

    /**
     * Compared against the METRONOME_STYLE constants when getMetronomeSettings marks the chosen
     * style.
     */
    public void setMetronomeStyle(int style) {
        currentUserSetting.setMetronomeStyle(style);
        saveCurrentUserSettings();
    }

    public int getMetronomeStyle() {
        return currentUserSetting.getMetronomeStyle();
    }

    /**
     * Compared against the EXERCISE_DIRECTIONS constants in getExerciseDirections(Context).
     */
    public void setExerciseDirections(int directions) {
        currentUserSetting.setExerciseDirections(directions);
        saveCurrentUserSettings();
    }

    public int getExerciseDirections() {
        return currentUserSetting.getExerciseDirections();
    }

    public int getCadenceForReps() {
        return currentUserSetting.getCadenceForReps();
    }

    /**
     * Compared against the CADENCE constants in getCadenceForReps(Context).
     */
    public void setCadenceForReps(int cadenceForReps) {
        currentUserSetting.setCadenceForReps(cadenceForReps);
        saveCurrentUserSettings();
    }


    /**
     * Setter method to indicate reminders are enabled. It would start all the reminders if enabled is true else stops all the reminders.
     * 
     * @param enabled
     */
    public void setRemindersEnabled(boolean enabled) {
        // The flag is saved before the reminders are started or stopped, so the stored state
        // matches whatever the loop below does to the scheduled alerts.
        currentUserSetting.setIsRemindersEnabled(enabled);
        saveCurrentUserSettings();

        if (enabled) {
            startAllReminders();
        } else {
            stopAllReminders();
        }
    }


    /**
     * @return remindersEnabled will be true if reminders are enabled.
     */
    public boolean remindersEnabled() {
        return currentUserSetting.isRemindersEnabled();
    }


    /**
     * Method to add reminder. It would activate the added reminder if remindersEnabled is true.
     * 
     * @param reminder
     */
    public void addReminder(Reminder reminder) {
        currentUserSetting.addReminder(reminder);

        // The check goes through the shared instance; a reminder added while reminders are off is
        // only stored, and is activated later by startAllReminders.
        if (getSharedInstance().remindersEnabled()) {
            ReminderManager.getSharedInstance().activateReminder(context, reminder);
        }

        // Saved after the optional activation, so the new reminder is kept whether or not it was
        // scheduled.
        saveCurrentUserSettings();
    }

    /**
     * Method to delete reminder.
     * 
     * @param reminder
     */
    public void removeReminder(Reminder reminder) {
        // Removed and saved first; deactivation then happens even when reminders are disabled,
        // which is harmless for a reminder that was never active.
        currentUserSetting.removeReminder(reminder);
        saveCurrentUserSettings();

        ReminderManager.getSharedInstance().deActivateReminder(context, reminder);
    }

    /**
     * @return all the reminders in ArrayList<Reminder>
     */
    public ArrayList<Reminder> getReminders() {
        // Returns the list held by UserSetting; deleteAllReminders clears it through this same
        // getter.
        return currentUserSetting.getReminders();
    }


    /**
     * This would start all the reminders using ReminderManager.
     */
    public void startAllReminders() {
        // Activates every stored reminder without checking remindersEnabled, so callers decide
        // when this applies, as setRemindersEnabled does.
        ArrayList<Reminder> reminders = currentUserSetting.getReminders();

        for (Reminder reminder : reminders) {
            ReminderManager.getSharedInstance().activateReminder(context, reminder);
        }
    }

    /**
     * This would stop all the reminders using ReminderManager.
     */
    public void stopAllReminders() {
        // Deactivates every stored reminder through ReminderManager; the stored list itself is
        // left unchanged.
        ArrayList<Reminder> reminders = currentUserSetting.getReminders();

        for (Reminder reminder : reminders) {
            ReminderManager.getSharedInstance().deActivateReminder(context, reminder);
        }
    }

    /**
     * All reminder would be clean up.
     */
    public void deleteAllReminders() {
        // Only the stored list is emptied and saved; no ReminderManager call is made here.
        if (currentUserSetting.getReminders().size() > 0) {
            currentUserSetting.getReminders().clear();
        }

        saveCurrentUserSettings();
    }


    /**
     * Returns true if a reminder with setId is present.
     * 
     * @param setId
     * @return
     */
    public boolean isReminderPresent(String setId) {
        // Linear scan over the stored reminders; the first one whose set id equals the argument
        // returns true.
        ArrayList<Reminder> reminders = currentUserSetting.getReminders();

        for (Reminder reminder : reminders) {
            // Reminders with a null set id are skipped, and a null argument never matches because
            // equals(null) is false, e.g. searching for "A" among ids null and "A" returns true on
            // the second.
            if (reminder.getSetId() != null && reminder.getSetId().equals(setId)) {
                return true;
            }
        }

        return false;
    }
}
