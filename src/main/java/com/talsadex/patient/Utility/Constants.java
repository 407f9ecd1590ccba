/*
 * Holds the app's shared constants: REST base URLs and path templates, SharedPreferences file and
 * key names, bundle and intent keys, activity request and result codes, media types and settings
 * row IDs. A few static helpers also build media paths. getBaseUrl reads the runtime API base from
 * the APIManager singleton and makes sure it ends in a slash. The path helpers return relative
 * paths with no leading slash, so they join cleanly onto such a base. getMessagePDFUrl also reads
 * the current session id from UserSessionManager each time it is called. The class stores no
 * mutable state of its own; the only state it uses comes from those two singletons.
 */
package com.talsadex.patient.Utility;

import android.Manifest;

import com.talsadex.patient.Manager.APIManager;
import com.talsadex.patient.Manager.UserSessionManager;

/**
 * Every member is static. The primitive and String finals are compile-time constants, so Java
 * inlines them into the classes that use them, and any class using a changed value must be
 * recompiled to see it.
 */
public class Constants {

    /**
     * Holds only the scheme and its colon, with no slashes. Whatever is joined to it has to supply
     * the "//" itself.
     */
    public static final String BASE_PROTOCOL = "https:";

    /**
     * Each of these three bases ends with "/" and includes the API version segment. Relative paths
     * such as "persons/{personId}" therefore resolve under the version prefix and do not replace
     * it.
     */
    public static final String BASE_URL_QA = "https://api-beta.example/api/v2/";
    public static final String BASE_URL_FEATURE = "https://api-alpha.example/api/v2/";
    public static final String BASE_URL_PROD = "https://api-main.example/api/v2/";


    /**
     * Aliases BASE_URL_FEATURE, while BASE_URL_DEFAULT_PROD just below aliases BASE_URL_PROD. The
     * two "default" names therefore point at different hosts.
     */
    public static final String BASE_URL_DEFAULT = BASE_URL_FEATURE;


    /**
     * This is the value getBaseUrlDefault returns. Changing BASE_URL_PROD changes both this
     * constant and that method.
     */
    public static final String BASE_URL_DEFAULT_PROD = BASE_URL_PROD;



    /**
     * Evaluates to 102. It is distinct from REQUEST_START_EXERCISE (101),
     * REQUEST_EXCERCISE_OVERVIEW (401) and REQUEST_CODE_GET_STARTED (501), so activity results for
     * these requests can be told apart.
     */
    public static final int REQUEST_FINISH_WORKOUT = 102;

    /**
     * Evaluates to 301. This sits outside the 201–204 range used by the RESPONSE_EXERCISE_ codes
     * below.
     */
    public static final int RESPONSE_FINISH_WORKOUT_COMPLETED = 300 + 1;

    //Camera Permissions
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    /**
     * Parallel to CAMERA_PERMISSIONS: the label at index i names the permission at the same index,
     * so both arrays must keep the same length and order.
     */
    public static final String[] CAMERA_PERMISSION_NAMES = {"Camera"};

    //Audio Permissions
    public static final String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    /**
     * Parallel to AUDIO_PERMISSIONS, one label per permission at the matching index.
     */
    public static final String[] AUDIO_PERMISSION_NAMES = {"Microphone"};

    // Video Permissions
    public static final String[] VIDEO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Parallel to VIDEO_PERMISSIONS: "Camera" pairs with CAMERA at index 0 and "Microphone" with
     * RECORD_AUDIO at index 1. Reordering one array without the other would mislabel the
     * permissions.
     */
    public static final String[] VIDEO_PERMISSION_NAMES = {"Camera", "Microphone"};

    //Shared Preference Details
    public static final String SHARED_PREFERENCE_USER_DETAIL_NAME = "IHH_User_Detail";
    /**
     * Constants ending in _NAME name a preferences file. The other constants are keys inside one
     * of those files, so a key is only found in the file it was written to.
     */
    public static final String SHARED_PREFERENCE_USER_DETAIL_USERNAME = "user_name";
    public static final String SHARED_PREFERENCE_SETTINGS_NAME = "IHH_User_Settings";
    public static final String SHARED_PREFERENCE_USAGE_DATA_NAME = "IHH_Usage_Data";

    public static final String SHARED_PREFERENCE_CREDENTIALS_NAME = "IHH_Credentials";
    /**
     * These five keys sit inside the file named by SHARED_PREFERENCE_CREDENTIALS_NAME. They hold
     * the login name, the password, the session id, the person id and the session expiry.
     */
    public static final String SHARED_PREFERENCE_KEY_USERNAME = "IHH_Credentials_username";
    public static final String SHARED_PREFERENCE_KEY_PASSWORD = "IHH_Credentials_password";
    public static final String SHARED_PREFERENCE_KEY_SESSIONID = "IHH_Credentials_session_id";
    public static final String SHARED_PREFERENCE_KEY_PERSONID = "IHH_Credentials_person_id";
    public static final String SHARED_PREFERENCE_KEY_SESSION_EXPIRATION = "IHH_Credentials_session_expiration";

    public static final String SHARED_PREFERENCE_USER_LOGIN_DATA_NAME = "IHH_User_Login_Data";

    public static final String SHARED_PREFERENCE_DEVICE_DATA_NAME = "IHH_Device_Data";
    /**
     * A key inside the file named by SHARED_PREFERENCE_DEVICE_DATA_NAME.
     */
    public static final String SHARED_PREFERENCE_KEY_VERSION_CODE = "versionCode";

    public static final String SHARED_PREFERENCE_KEY_ABOUT_URL = "aboutUrl";

    public static final String SHARED_PREFERENCE_KEY_FFMPEG_BINARY_LOADED = "ffmpeg_binary_loaded";
    public static final String SHARED_PREFERENCE_ALARMS = "IHH_BACKGROUND_FETCH_ALARM";
    /**
     * A key inside the file named by SHARED_PREFERENCE_ALARMS.
     */
    public static final String SHARED_PREFERENCE_ALARMS_STATUS = "isAlarmSet";

    public static final String SHARED_PREFERENCE_DB = "IHH_DB_Preference";
    /**
     * Keys inside the DB preferences file. Some of these string values differ from their constant
     * names, for example "user_usage_data", so lookups must go through the constants.
     */
    public static final String SHARED_PREFERENCE_KEY_IS_DB_DELETED = "isOldDatabaseDeleted";
    public static final String SHARED_PREFERENCE_KEY_USAGE_DATA = "user_usage_data";
    public static final String SHARED_PREFERENCE_KEY_USER_APP_SETTINGS = "user_application_setting";
    public static final String SHARED_PREFERENCE_KEY_USER_LOGIN_DATA = "user_login_data";

    public static final String SHARED_PREFERENCE_API_BASE = "IHH_API_Base";
    /**
     * A key inside the file named by SHARED_PREFERENCE_API_BASE.
     */
    public static final String SHARED_PREFERENCE_KEY_API_BASE_URL = "api_base_url";

    public static final String SHARED_PREFERENCE_API_DEPRECATION= "IHH_API_Deprecation";

    public static final String SHARED_PREFERENCE_VIDEO_COMPRESSION = "Video_Compression";


    //Bundle
    public static final String BUNDLE_KEY_NOTIFICATION = "notification";
    /**
     * String keys for extras passed in Android Bundles. A sender and its receiver must use the
     * same constant, or the receiver reads a missing value.
     */
    public static final String BUNDLE_KEY_TITLE_TEXT = "title_text";
    public static final String BUNDLE_KEY_EXERCISE_SET_ID = "exercise_set_id";
    public static final String BUNDLE_KEY_EPISODE_ID = "episode_id";
    public static final String BUNDLE_KEY_IS_MODAL = "is_modal";
    public static final String BUNDLE_KEY_EXERCISE_ID = "exercise_id";
    public static final String BUNDLE_KEY_IS_LAST_EXERCISE = "is_last_exercise";
    public static final String BUNDLE_KEY_BUTTON_TEXT = "button_text";
    public static final String BUNDLE_KEY_EQUIPMENTS_ARRAY = "equipment_array";
    public static final String BUNDLE_KEY_RESISTANCE_ITEMS_ARRAY = "resistance_items_array";
    public static final String BUNDLE_KEY_FREQUENCY = "frequency";
    public static final String BUNDLE_KEY_RESUME_TEXT = "resume_text";
    public static final String BUNDLE_KEY_DISABLE_BACK = "disable_back";
    public static final String BUNDLE_KEY_NOTIFICATION_EXERCISE_DETAIL = "notification_exercise_detail";
    public static final String BUNDLE_KEY_NOTIFICATION_EQUIPMENT = "notification_equipment";
    public static final String BUNDLE_KEY_COMPLETED_DESCRIPTION = "completed_description";
    public static final String BUNDLE_KEY_EPISODE_RESOURCE_MATERIAL_ID = "episode_resource_material_id";
    public static final String BUNDLE_KEY_RESOURCE_MATERIAL = "resource_material";
    public static final String BUNDLE_KEY_RESOURCE_URL = "resource_url";
    public static final String BUNDLE_KEY_EXPLORE_URL = "explore_url";
    public static final String BUNDLE_KEY_EXPLORE_MEDIA_TYPE = "explore_media_type";
    public static final String BUNDLE_KEY_SET_PROFILE_IMAGE = "set_profile_image";
    public static final String BUNDLE_KEY_EMAIL_ID = "email_id";

    /**
     * Shares its meaning, but not its string, with PATH_KEY_ROOM_ID: this key is "room_id", while
     * the path key is "rtc-room-id".
     */
    public static final String BUNDLE_KEY_ROOM_ID = "room_id";

    //media status
    public static final int MEDIA_STATUS_NOT_DOWNLOADED = 0;
    /**
     * The status values go in download order 0, 1, 2, from not downloaded to downloading to
     * downloaded.
     */
    public static final int MEDIA_STATUS_DOWNLOADING = 1;
    public static final int MEDIA_STATUS_DOWNLOADED = 2;

    public static final String FONT_SANS_SERIF_MEDIUM = "sans-serif-medium";

    public static final String IHH_PREFS = "IHH_PREFS_NAME";

    public static final String EXERCISE_FREQUENCY_PERIOD_WEEK = "week";
    public static final String EXERCISE_FREQUENCY_PERIOD_DAY = "day";

    /**
     * 60 * 60 * 1000 * 1 = 3,600,000 ms, which is one hour. The product is computed in int, which
     * holds it without overflow, and is then widened to long.
     */
    public static final long THERAPY_DATA_VALIDITY = 60 * 60 * 1000 * 1;    //in milli seconds

    //constants for exercise image scaling size
    public static final int IMAGE_SCALE_SIZE_LANDSCAPE = 640;
    /**
     * A landscape image uses 640 and a portrait image uses 480.
     */
    public static final int IMAGE_SCALE_SIZE_PORTRAIT = 480;

    public static final String MESSGAGE_AUDIO_FILE = "messageAudio.wav";

    //local notification
    public static final String REMINDER_ITEM_ID = "reminderID";
    public static final String REMINDER_MESSAGE = "reminderMessage";

    //other
    public static final int SECONDS_PER_REP_DEFAULT = 3;
    /**
     * The value 3 lies inside the allowed countdown range of SETTINGS_COUNTDOWN_SEC_MIN_VALUE (0)
     * to SETTINGS_COUNTDOWN_SEC_MAX_VALUE (10).
     */
    public static final int COUNTDOWN_TIMER_DEFAULT = 3;
    /**
     * The value 1 equals CADENCE_LONG_REPS. It is a literal, so renumbering the cadence options
     * would not update it.
     */
    public static final int CADENCE_DEFAULT = 1;
    /**
     * The value 1 equals EXERCISE_DIRECTIONS_SELDOM. Like CADENCE_DEFAULT, it is a literal and
     * would not follow a renumbering of the options.
     */
    public static final int EXERCISE_DIRECTIONS_DEFAULT = 1;
    /**
     * 3000, in the same unit as THERAPY_DATA_VALIDITY's millisecond arithmetic if used as
     * milliseconds, which is 3 seconds.
     */
    public static final int SHOW_VIDEO_CONTROLS_OVERLAY_TIME = 3000;

    //path key constants
    public static final String PATH_KEY_PERSON_ID = "personId";
    /**
     * Each PATH_KEY_ value equals a placeholder name written in braces in the path templates
     * below, for example "personId" matches "{personId}". Renaming only one side breaks the
     * pairing.
     */
    public static final String PATH_KEY_USERNAME = "username";
    public static final String PATH_KEY_PASSWORD = "password";
    public static final String PATH_KEY_EPISODE_ID = "episodeId";
    public static final String PATH_KEY_EXERCISE_SET_ID = "exerciseSetId";
    /**
     * This key is "episodeResourceMaterialId" and matches PUT_RESOURCE_PATH_URL. The plain
     * "resourceMaterialId" key on the next line matches GET_RESOURCE_MATERIAL_WITH_ID_PATH_URL.
     */
    public static final String PATH_KEY_RESOURCE_MATERIAL_ID = "episodeResourceMaterialId";
    public static final String PATH_KEY_PLAIN_RESOURCE_MATERIAL_ID = "resourceMaterialId";

    public static final String PATH_KEY_RESUME = "resume";
    public static final String PATH_KEY_NAME = "name";
    public static final String PATH_KEY_LIMIT = "limit";
    public static final String PATH_KEY_OFFSET = "offset";
    public static final String PATH_KEY_MESSAGE_ID = "messageId";
    public static final String PATH_KEY_WORKOUT_ID = "workoutId";
    public static final String PATH_KEY_FINISHED = "finished";
    public static final String PATH_KEY_ALERT_ID = "alertId";
    public static final String PATH_KEY_PHONE_ID = "phoneId";
    /**
     * Unlike the other keys this one uses hyphens, matching the "{rtc-room-id}" placeholder in the
     * RTC room templates.
     */
    public static final String PATH_KEY_ROOM_ID = "rtc-room-id";
    public static final String PATH_KEY_BRAND_ID = "brandId";
    public static final String PATH_KEY_APPLICATION_ID = "applicationId";
    public static final String PATH_KEY_DEVICE_ID = "deviceId";
    public static final String PATH_KEY_CONTENT_TYPE = "contentType";
    public static final String PATH_KEY_COUNT = "count";
    public static final String PATH_KEY_PERIOD = "period";
    public static final String PATH_KEY_START_DATE = "startDate";
    public static final String PATH_KEY_END_DATE = "endDate";
    public static final String PATH_KEY_SESSION_ID = "sessionId";

    public static final String PATH_KEY_TIMEZONE = "timezone";
    public static final String PATH_KEY_CONTEXT_TYPE = "contextType";

    public static final String PATH_NAME_MEDIA = "media";

    /**
     * Has the same value, "messageId", as PATH_KEY_MESSAGE_ID, but is a separate constant, so
     * changing one does not change the other.
     */
    public static final String INTENT_KEY_MESSAGE_ID = "messageId";


    public static final String INTENT_KEY_DOWNLOAD_FROM_SLOW_NETWORK = "downloadFromSlowNetwork";
    /**
     * These three values form the full set for the network-speed extra: 0 good, 1 bad, 2
     * undetermined.
     */
    public static final int INTENT_NETWORK_SPEED_GOOD = 0;
    public static final int INTENT_NETWORK_SPEED_BAD = 1;
    public static final int INTENT_NETWORK_SPEED_UNABLE_TO_DETERMINE = 2;


    public static final String INTENT_KEY_OPENED_FROM_EXERCISE_SCREEN = "isOpenedFromExercisePerformScreen";

    public static final String INTENT_KEY_LEAD_RESOURCE = "leadResource";

    public static final String PATH_KEY_END = "end";
    public static final String PATH_KEY_ACTIVE = "active";

    //tip types
    public static final int TIP_TYPE_HOME = 0;
    /**
     * The values run from 0 to 6 and then jump to 8, because 7 is not assigned. They work as
     * labels, not as a dense array index.
     */
    public static final int TIP_TYPE_WORKOUT = 1;
    public static final int TIP_TYPE_WORKOUT_FINISH = 2;
    public static final int TIP_TYPE_MESSAGING = 3;
    public static final int TIP_TYPE_AUDIO_RECORDED = 4;
    public static final int TIP_TYPE_WORKOUT_CLICKED = 5;
    public static final int TIP_TYPE_EXERCISE = 6;
    public static final int TIP_TYPE_FINISH_WORKOUT = 8;

    public static final String INTENT_KEY_AUDIO_URI = "audio";

    public static final String INTENT_KEY_IMAGE_URI = "image";

    public static final String INTENT_KEY_VIDEO_URI = "video";

    public static final String INTENT_SCHEME_LOGIN_USER = "LoginUser";

    /**
     * INTENT_KEY_USERNAME, INTENT_QUERY_PARAM_USERNAME and PATH_KEY_USERNAME all hold "username",
     * but each is its own constant.
     */
    public static final String INTENT_KEY_USERNAME = "username";

    public static final String INTENT_QUERY_PARAM_USERNAME = "username";

    public static final String INTENT_KEY_PASSWORD = "password";

    public static final String INTENT_QUERY_PARAM_PASSWORD = "password";

    public static final String PATH_VALUE_PATIENT = "patient";
    /**
     * A directory segment with a trailing slash. PATH_COMPRESSED_VIDEO_NAME further down is the
     * matching file-name prefix.
     */
    public static final String PATH_COMPRESSED_VIDEO = "CompressedVideo/";


    /**
     * GET_PERSON_PATH_URL and PUT_PERSON_PATH_URL share the same path; only the HTTP method used
     * with them tells them apart.
     */
    public static final String GET_PERSON_PATH_URL = "persons/{personId}";
    public static final String PUT_PERSON_PATH_URL = "persons/{personId}";
    /**
     * Follows the same "persons/{personId}/media/..." shape that getProfileImageUrl builds
     * directly from strings.
     */
    public static final String PUT_PERSON_IMAGE_PATH_URL = "persons/{personId}/media/{name}";
    public static final String GET_PERSON_IMAGES_PATH_URL = "persons/{personId}/images/{name}";
    public static final String RESET_PASSWORD_PATH_URL = "persons/{personId}/password";
    public static final String GET_PHONE_PATH_URL = "persons/{personId}/phones";
    public static final String POST_PHONE_PATH_URL = "persons/{personId}/phones";
    /**
     * PUT and DELETE phone share one template, with {phoneId} selecting the phone under the
     * person.
     */
    public static final String PUT_PHONE_PATH_URL = "persons/{personId}/phones/{phoneId}";
    public static final String DELETE_PHONE_PATH_URL = "persons/{personId}/phones/{phoneId}";
    public static final String GET_EPISODES_PATH_URL = "patients/{personId}/episodes";
    public static final String GET_EXERCISE_SETS_PATH_URL = "patients/{personId}/episodes/{episodeId}/exercise-sets";
    public static final String GET_MESSAGE_PATH_URL = "patients/{personId}/episodes/{episodeId}/messages";
    public static final String POST_MESSAGE_PATH_URL = "patients/{personId}/episodes/{episodeId}/messages";
    /**
     * Message media templates take four placeholders: personId, episodeId, messageId and name.
     */
    public static final String GET_MESSAGE_MEDIA_UPLOAD_PATH_URL = "patients/{personId}/episodes/{episodeId}/messages/{messageId}/media/{name}";
    public static final String PUT_MESSAGE_RECEIPT_PATH_URL = "patients/{personId}/episodes/{episodeId}/message-receipts";

    public static final String POST_WORKOUT_PATH_URL = "patients/{personId}/episodes/{episodeId}/exercise-sets/{exerciseSetId}/workouts";
    /**
     * Adds {workoutId} to the POST and GET workout path, so updating a workout needs the id of a
     * workout that already exists.
     */
    public static final String PUT_WORKOUT_PATH_URL = "patients/{personId}/episodes/{episodeId}/exercise-sets/{exerciseSetId}/workouts/{workoutId}";
    public static final String GET_WORKOUT_PATH_URL = "patients/{personId}/episodes/{episodeId}/exercise-sets/{exerciseSetId}/workouts";
    public static final String GET_MEASURES_PATH_URL = "patients/{personId}/episodes/{episodeId}/measures";

    public static final String GET_API_VERSION_PATH = "version";
    public static final String FORGOT_PASSWORD_PATH_URL = "passwords";
    public static final String GET_LEAD_GENERATION_PATH = "branded-apps/{brandId}";
    public static final String POST_LEAD_RESOURCE_PATH = "branded-apps/{brandId}/leads";
    public static final String GET_SESSIONS_PATH_URL = "sessions/{sessionId}";
    public static final String POST_SESSION_PATH_URL = "sessions";
    /**
     * Notification register and delete share one template, with personId, applicationId and
     * deviceId all to be filled in.
     */
    public static final String POST_NOTIFICATION_PATH_URL = "persons/{personId}/applications/{applicationId}/devices/{deviceId}";
    public static final String DELETE_NOTIFICATION_TOKEN_PATH_URL = "persons/{personId}/applications/{applicationId}/devices/{deviceId}";
    public static final String PUT_RESOURCE_PATH_URL = "patients/{personId}/episodes/{episodeId}/episode-resource-materials/{episodeResourceMaterialId}";
    public static final String GET_RESOURCE_MATERIAL_WITH_ID_PATH_URL = "resource-materials/{resourceMaterialId}";
    public static final String GET_ALERTS_PATH = "patients/{personId}/alerts";
    public static final String PUT_ALERTS_RECEIPT_PATH = "patients/{personId}/alerts/{alertId}/receipt";
    public static final String PUT_ALERTS_ACKNOWLEDGEMENT_PATH = "patients/{personId}/alerts/{alertId}/acknowledgement";

    public static final String POST_RTC_ROOM_PATH_URL = "patients/{personId}/episodes/{episodeId}/rtc-rooms/rtc-room-requests";
    public static final String GET_RTC_ROOMS_PATH_URL = "patients/{personId}/episodes/{episodeId}/rtc-rooms";
    /**
     * DELETE and GET for a single room share this template. Its last placeholder pairs with
     * PATH_KEY_ROOM_ID.
     */
    public static final String DELETE_RTC_ROOM_PATH_URL = "patients/{personId}/episodes/{episodeId}/rtc-rooms/{rtc-room-id}";
    public static final String GET_RTC_ROOM_WITH_ROOM_ID_PATH_URL = "patients/{personId}/episodes/{episodeId}/rtc-rooms/{rtc-room-id}";

    /**
     * Needs five values: personId, episodeId, exerciseSetId, exerciseId and the fixed
     * "announcement" segment.
     */
    public static final String ANNOUNCEMENT_AUDIO_PATH = "patients/{personId}/episodes/{episodeId}/exercise-sets/{exerciseSetId}/exercises/{exerciseId}/audio/announcement";

    //Intent key and value
    public static final String INTENT_KEY_TIP_TYPE = "tipType";


    //Request codes
    public static final int REQUEST_START_EXERCISE = 100 + 1;
    /**
     * Evaluates to 401. REQUEST_START_EXERCISE above is 101 and REQUEST_CODE_GET_STARTED below is
     * 501.
     */
    public static final int REQUEST_EXCERCISE_OVERVIEW = 400 + 1;
    public static final int REQUEST_CODE_GET_STARTED = 500 + 1;

    //Constants for GetStarted Activity
    public static final int RESULT_CODE_GET_STARTED_BACK_PRESSED = 501 + 1;

    //Response Codes
    public static final int RESPONSE_EXERCISE_CANCELLED = 200 + 1;
    /**
     * The exercise result codes run 201 cancelled, 202 completed, 203 last completed and 204
     * skipped.
     */
    public static final int RESPONSE_EXERCISE_COMPLETED = 200 + 2;
    public static final int RESPONSE_EXERCISE_LAST_COMPLETED = 200 + 3;
    public static final int RESPONSE_EXERCISE_SKIPPED = 200 + 4;

    // Google analytics
    public static final String GOOGLE_ANALYTICS_KEY = "YOUR_GOOGLE_ANALYTICS_KEY";

    /*
     *Network requests notification broadcasts
     */

    public static final String BROADCAST_MESSAGE_ONBOARD_COMPLETE = "OnboardComplete";
    /**
     * Broadcast action strings must match exactly between the sender and any registered receiver.
     */
    public static final String BROADCAST_MESSAGE_DOWNLOAD_COMPLETE = "DownloadComplete";
    public static final String BROADCAST_MESSAGE_RESOURCE_MEDIA_DOWNLOAD_COMPLETE = "ResourceMediaDownloadComplete";

    /*
     *Push Notification Broadcast
     */

    public static final String BROADCAST_PUSH_NOTIFICATION_NEW_MESSAGE = "pushNotificationMessage";
    public static final String BROADCAST_PUSH_NOTIFICATION_NEW_RESOURCE = "pushNotificationResource";
    public static final String BROADCAST_PUSH_NOTIFICATION_NEW_ALERT = "pushNotificationAlert";
    public static final String BROADCAST_PUSH_NOTIFICATION_VIRTUAL_VISIT = "pushNotificationVirtualVisit";

    /*
     *Local Broadcast Intent Action for logout.
     */
    public static final String BROADCAST_INTENT_LOGOUT = "com.talsadex.patient.USER_LOGGED_OUT";

    //Days of the week
    public static final int SUNDAY = 1;
    /**
     * Numbered 1 to 7 starting with Sunday, the same numbering java.util.Calendar uses for
     * DAY_OF_WEEK. These constants can therefore be compared with
     * Calendar.get(Calendar.DAY_OF_WEEK) directly.
     */
    public static final int MONDAY = 2;
    public static final int TUESDAY = 3;
    public static final int WEDNESDAY = 4;
    public static final int THURSDAY = 5;
    public static final int FRIDAY = 6;
    public static final int SATURDAY = 7;

    /**
     *  Speed Minimum Allowed For Directly Downloading Video.
     *
     */
    public static final float SPEED_MINIMUM_ALLOWED = 5.0f;

    public static final String MESSAGE_WORKOUT_UPDATED = "workoutUpdated";

    /**
     * REDIRECT starts a query string with "?". AND_REDIRECT adds the same flag after an existing
     * query, such as the "?sessionId=" that getMessagePDFUrl appends.
     */
    public static final String REDIRECT = "?redirect=true";

    public static final String AND_REDIRECT = "&redirect=true";

    public static final String SPEED_TEST_DOWNLOAD_FILE_URL = "https://speedtest-host.example/api/exercises/5c257126-3448-4040-b009-2f81d7ae6169/video/exercise?sessionId=SESSION_ID_PLACEHOLDER";

    // Get Proper Exercise URLs.
    public static String getProfileImageUrl(String personId, String imageId) {

        return "persons/" + personId + "/media/" + imageId;

    }

    /**
     * Produces
     * "patients/{person}/episodes/{episode}/exercise-sets/{set}/exercises/{exercise}/images/{image}".
     * Exercise images use the "images" segment, while the exercise audio and video helpers use
     * "media".
     */
    public static String getExerciseThumbnailImageUrl(String personId, String episodeID, String exerciseSetID, String exerciseID, String imageID) {

        return "patients/" + personId + "/episodes/" + episodeID + "/exercise-sets/" + exerciseSetID + "/exercises/" + exerciseID + "/images/" + imageID;
    }

    /**
     * The thumbnail, video and audio message helpers build identical strings; only the caller's
     * choice of media id differs. For example ("p","e","m","x") gives
     * "patients/p/episodes/e/messages/m/media/x".
     */
    public static String getMessageThumbnailImageUrl(String personId, String episodeID, String messageID, String imageId) {

        return "patients/" + personId + "/episodes/" + episodeID + "/messages/" + messageID + "/media/" + imageId;

    }

    public static String getMessageVideoUrl(String personId, String episodeID, String messageID, String videoId) {

        return "patients/" + personId + "/episodes/" + episodeID + "/messages/" + messageID + "/media/" + videoId;

    }

    public static String getMessageAudioUrl(String personId, String episodeID, String messageID, String audioId) {

        return "patients/" + personId + "/episodes/" + episodeID + "/messages/" + messageID + "/media/" + audioId;

    }

    public static String getMessagePDFUrl(String personId, String episodeID, String messageID, String pdfId) {
        // Same path as the other message media helpers, plus a "?sessionId=" query built from the
        // session id at call time. A URL built before re-login therefore keeps the old id.
        return "patients/" + personId + "/episodes/" + episodeID + "/messages/" + messageID + "/media/" + pdfId + "?sessionId="
                + UserSessionManager.getSharedUserSessionManager().getSessionId();
    }

    /**
     * getExerciseAudioUrl and getExerciseVideoUrl build the same string shape and differ only in
     * which id the caller passes as the last segment.
     */
    public static String getExerciseAudioUrl(String personId, String episodeID, String exerciseSetID, String exerciseID, String audioID) {

        return "patients/" + personId + "/episodes/" + episodeID + "/exercise-sets/" + exerciseSetID + "/exercises/" + exerciseID + "/media/" + audioID;
    }

    public static String getExerciseVideoUrl(String personId, String episodeID, String exerciseSetID, String exerciseID, String videoID) {

        return "patients/" + personId + "/episodes/" + episodeID + "/exercise-sets/" + exerciseSetID + "/exercises/" + exerciseID + "/media/" + videoID;
    }

    /**
     * Reads the runtime API base from the APIManager singleton on every call instead of using the
     * fixed BASE_URL_ constants. A base value is required, because endsWith would throw
     * NullPointerException on null.
     */
    public static String getBaseUrl() {
        String baseUrl = APIManager.getSharedAPIManager().getUserAPIBase();
        // Normalises the base to end with exactly one trailing slash. ".../api/v2" becomes
        // ".../api/v2/", and ".../api/v2/" is returned unchanged, so relative paths append without
        // a doubled or missing slash.
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    /**
     * Returns the production base, BASE_URL_PROD through BASE_URL_DEFAULT_PROD, not
     * BASE_URL_DEFAULT.
     */
    public static String getBaseUrlDefault() {
        return BASE_URL_DEFAULT_PROD;
    }

    public static final String FILE_CACHE_FOLDER = "CachedImages";

    /**
     * ENOSPC is the POSIX error name for "no space left on device".
     */
    public static final String DISK_FULL_MSG = "ENOSPC";
    public static final String SHARED_PREFERENCE_DISK_FULL = "Disk Full";
    /**
     * The leading space and trailing underscore are part of the stored key text, so any lookup
     * must use this constant verbatim.
     */
    public static final String SHARED_PREFERENCE_TERMS_AND_CONDITIONS_SHOWN = " terms_and_conditions_shown_";
    public static final String DEVICE_FILE_LOCATION = "/IHH/";
    /**
     * Media type codes run from 0 to 4: image, video, MP3 audio, WAV audio and PDF.
     */
    public static final int MEDIA_TYPE_IMAGE = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_AUDIO_MP3 = 2;
    public static final int MEDIA_TYPE_AUDIO_WAV = 3;
    public static final int MEDIA_TYPE_PDF = 4;

    public static final String FILE_TYPE_MEDIA = "Media/";
    public static final String PATH_COMPRESSED_VIDEO_NAME = "Compressed_";

    public static final String REQUEST_HEADER_AUTHORIZATION = "Authorization";
    public static final String REQUEST_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Content types pair with the extensions below: video/mp4 with .mp4, audio/x-wav with .wav,
     * and application/pdf with .pdf.
     */
    public static final String REQUEST_CONTENT_TYPE_IMAGE = "image/png";
    public static final String REQUEST_CONTENT_TYPE_VIDEO = "video/mp4";
    public static final String REQUEST_CONTENT_TYPE_AUDIO = "audio/x-wav";
    public static final String FILE_EXTENSION_AUDIO_WAVE = ".wav";
    public static final String FILE_EXTENSION_VIDEO = ".mp4";
    public static final String FILE_EXTENSION_AUDIO_MP3 = ".mp3";
    public static final String FILE_EXTENSION_PDF = ".pdf";
    public static final String MEDIA_TYPE_PDF_EXTENSION = "application/pdf";

    //System type
    public static final String SYSTEM_TYPE_PROGRESS = "progress";
    public static final String SESSION_TYPE_RESTRICTED = "restricted";

    /**
     * 0 means the next workout is today and 1 means tomorrow.
     */
    public static final int EXERCISE_SET_NEXT_WORKOUT_TODAY = 0;
    public static final int EXERCISE_SET_NEXT_WORKOUT_TOMORROW = 1;

    // Stats graph x-axis label counts
    public static final int STATS_GRAPH_X_AXIS_LABEL_COUNT_ONE_WEEK = 2;
    public static final int STATS_GRAPH_X_AXIS_LABEL_COUNT_ONE_MONTH = 5;
    public static final int STATS_GRAPH_X_AXIS_LABEL_COUNT_TWO_MONTH = 9;
    public static final int STATS_GRAPH_X_AXIS_LABEL_COUNT_ALL = 2;

    // Countdown timer constants
    public static final int SETTINGS_COUNTDOWN_SEC_MIN_VALUE = 0;
    /**
     * Together with the minimum of 0, this bounds the countdown setting to between 0 and 10
     * inclusive.
     */
    public static final int SETTINGS_COUNTDOWN_SEC_MAX_VALUE = 10;

    //Request limit
    public static final int REQUEST_LIMIT_DEFAULT = 30;

    // Settings cadence constants
    public static final int CADENCE_EVERY_REP = 0;
    /**
     * The cadence options are 0 for every rep, 1 for long reps and 2 for never.
     */
    public static final int CADENCE_LONG_REPS = 1;
    public static final int CADENCE_NEVER = 2;

    // Settings exercise directions constants
    public static final int EXERCISE_DIRECTIONS_ONCE = 0;
    public static final int EXERCISE_DIRECTIONS_SELDOM = 1;
    public static final int EXERCISE_DIRECTIONS_FREQUENT = 2;

    public static final int REPS_DURATION_LIMIT = 5;

    public static final String FEEDBACK = "Feedback/";
    /**
     * Joined at compile time into "/IHH/Media/Feedback". Unlike FEEDBACK, this path has no
     * trailing slash.
     */
    public static final String FEEDBACK_MEDIA_TARGET_DIRECTORY = Constants.DEVICE_FILE_LOCATION + Constants.FILE_TYPE_MEDIA + "Feedback";

    //METRONOME VOLUME
    public static final int METRONOME_VOLUME_OFF = 0;
    /**
     * Volume levels 0, 10, 50 and 100 on a 0–100 scale.
     */
    public static final int METRONOME_VOLUME_LOW = 10;
    public static final int METRONOME_VOLUME_MEDIUM = 50;
    public static final int METRONOME_VOLUME_HIGH = 100;
    /**
     * Aliases METRONOME_VOLUME_MEDIUM, so changing that level also moves the default.
     */
    public static final int METRONOME_VOLUME_DEFAULT = METRONOME_VOLUME_MEDIUM;

    //METRONOME TONE
    public static final int METRONOME_TONE_AUDIO_1 = 1;
    public static final int METRONOME_TONE_AUDIO_2 = 2;
    public static final int METRONOME_TONE_AUDIO_3 = 3;
    public static final int METRONOME_TONE_AUDIO_4 = 4;
    /**
     * Aliases tone 2, so renumbering METRONOME_TONE_AUDIO_2 carries the default with it.
     */
    public static final int METRONOME_TONE_DEFAULT = METRONOME_TONE_AUDIO_2;

    //METRONOME STYLE
    public static final int METRONOME_STYLE_SLIDING_BAR = 1;
    public static final int METRONOME_STYLE_FLASHING_BAR = 2;
    /**
     * Aliases the sliding-bar style, value 1.
     */
    public static final int METRONOME_STYLE_DEFAULT = METRONOME_STYLE_SLIDING_BAR;

    //Settings Row Type
    public static final int SETTINGS_ROW_TYPE_TOGGLE = 0;
    /**
     * The settings row types are a dense 0–6 range, from toggle through number picker.
     */
    public static final int SETTINGS_ROW_TYPE_COUNTER = 1;
    public static final int SETTINGS_ROW_TYPE_LABEL = 2;
    public static final int SETTINGS_ROW_TYPE_BUTTON = 3;
    public static final int SETTINGS_ROW_TYPE_NEXT = 4;
    public static final int SETTINGS_ROW_TYPE_DIVIDER = 5;
    public static final int SETTINGS_ROW_TYPE_NUMBER_PICKER = 6;

    public static final String SETTINGS_NUMBER_PICKER_TYPE = "type";

    public static final int SETTINGS_ROW_CHECKBOX_UNCHECKED = 0;
    /**
     * 0 means unchecked and 1 means checked.
     */
    public static final int SETTINGS_ROW_CHECKBOX_CHECKED = 1;

    //Settings Row IDs
    public static final int SETTINGS_ID_DAILY_REMINDERS = 0;
    public static final int SETTINGS_ID_DAILY_REMINDER_TIMES = 1;
    public static final int SETTINGS_ID_SOUND_EFFECTS = 3;
    public static final int SETTINGS_ID_BG_MUSIC = 2;
    public static final int SETTINGS_ID_AUTO_PLAY_VIDEO = 4;
    public static final int SETTINGS_ID_COUNTDOWN_SEC = 5;
    public static final int SETTINGS_ID_STAY_SIGNED_IN = 7;
    public static final int SETTINGS_ID_DIVIDER = 9;
    public static final int SETTINGS_ID_SIGN_OUT = 8;
    public static final int SETTINGS_ID_SECONDS_PER_REP = 10;
    public static final int SETTINGS_ID_EXERCISE_ANNOUNCEMENT = 6;
    public static final int SETTINGS_ID_SHOW_OVERVIEW = 11;
    public static final int SETTINGS_ID_MEDIA_SETTINGS = 12;
    public static final int SETTINGS_ID_DOWNLOAD_EXERCISE_VIDEOS = 13;
    public static final int SETTINGS_ID_VIDEOS_DOWNLOAD_AND_AVAILABLE = 14;
    public static final int SETTINGS_ID_EXERCISE_DIRECTIONS = 15;
   public static final int SETTINGS_ID_EXERCISE_DIRECTIONS_ONCE = 16;
    public static final int SETTINGS_ID_EXERCISE_DIRECTIONS_SELDOM = 17;
    public static final int SETTINGS_ID_EXERCISE_DIRECTIONS_FREQUENT = 18;
    public static final int SETTINGS_ID_CADENCE_FOR_REPS = 19;
    public static final int SETTINGS_ID_CADENCE_FOR_REPS_EVERY_REP = 20;
    public static final int SETTINGS_ID_CADENCE_FOR_REPS_LONG_REP = 21;
    public static final int SETTINGS_ID_CADENCE_FOR_REPS_NEVER = 22;
    public static final int SETTINGS_ID_COPYRIGHT = 23;
    public static final int SETTINGS_ID_TUTORIAL = 24;
    public static final int SETTINGS_ID_METRONOME_SETTINGS = 25;
    /**
     * The metronome option IDs start at 29 and are separate from the METRONOME_VOLUME_ values they
     * stand for.
     */
    public static final int SETTINGS_ID_METRONOME_VOLUME_OFF = 29;
    public static final int SETTINGS_ID_METRONOME_VOLUME_LOW = 30;
    public static final int SETTINGS_ID_METRONOME_VOLUME_MEDIUM = 31;
    public static final int SETTINGS_ID_METRONOME_VOLUME_HIGH = 32;

    public static final int SETTINGS_ID_METRONOME_TONE_AUDIO_1 = 33;
    public static final int SETTINGS_ID_METRONOME_TONE_AUDIO_2 = 34;
    public static final int SETTINGS_ID_METRONOME_TONE_AUDIO_3 = 35;
    public static final int SETTINGS_ID_METRONOME_TONE_AUDIO_4 = 36;

    public static final int SETTINGS_ID_METRONOME_STYLE_SLIDING_BAR = 38;
    public static final int SETTINGS_ID_METRONOME_STYLE_FLASHING_BAR = 39;
    // Settings show overview constants
    public static final int SHOW_OVERVIEW_NEVER = 0;
    /**
     * The three overview values are ordered 0 < 3 < 100000.
     */
    public static final int SHOW_OVERVIEW_DEFAULT = 3;
    public static final int SHOW_OVERVIEW_ALWAYS = 100000;

    /**
     * Both bitrate defaults are the String "0", not an int, so reading them needs parsing.
     */
    public static final String PREF_SENDER_MAX_VIDEO_BITRATE_DEFAULT = "0";
    public static final String PREF_SENDER_MAX_AUDIO_BITRATE_DEFAULT = "0";

}
