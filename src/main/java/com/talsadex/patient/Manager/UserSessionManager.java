/*
 * Keeps the signed-in user's session id and person id in memory, backed by string entries in the
 * private "IHH_Credentials" preferences file, and hands the session id to request code through
 * getAuthorizationHeaders. On its first access the shared instance restores a session if a
 * non-empty person id was saved, and updateWithSession stores a new one. performSessionExpiryCheck
 * compares the saved expiration with the clock; once it has passed, it asks the server about the
 * session, and an expiry error leads to regenerateSession. regenerateSession signs in again with
 * the saved username and password or else calls logoutUser. Logout first unregisters the push
 * token when one exists, then resetData wipes the stored ids, the database tables and other
 * managers' in-memory state, and broadcasts a logged-out intent.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.talsadex.patient.Model.IHHAPI_Session;
import com.talsadex.patient.R;
import com.talsadex.patient.Repository.ClinicRepository;
import com.talsadex.patient.Repository.EpisodeOfCareTypeRepository;
import com.talsadex.patient.Repository.EpisodeRepository;
import com.talsadex.patient.Repository.ExerciseRepository;
import com.talsadex.patient.Repository.ExerciseSetRepository;
import com.talsadex.patient.Repository.MeasureRepository;
import com.talsadex.patient.Repository.MessageRepository;
import com.talsadex.patient.Repository.MessageSenderRepository;
import com.talsadex.patient.Repository.PatientRepository;
import com.talsadex.patient.Repository.PersonPatientsRepository;
import com.talsadex.patient.Repository.PersonTherapistRepository;
import com.talsadex.patient.Repository.PresetRepository;
import com.talsadex.patient.Repository.ResourceRepository;
import com.talsadex.patient.Repository.WorkoutMeasureRepository;
import com.talsadex.patient.Repository.WorkoutRepository;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.IHHPatientApplication;
import com.talsadex.patient.WebService.GetSessionWebService;

import java.util.Date;
import java.util.HashMap;

public class UserSessionManager {
    private static UserSessionManager userSessionManager;
    public static final String DEBUG_TAG = "UserSessionManager";

    private String sessionId;
    private String personId;
    private Context context;
    /**
     * Only initSavedSession, updateWithSession and resetData set this flag, so it records whether
     * ids are held and is not checked against the expiration.
     */
    private boolean isValidSession;
    private Date sessionExpiryDate;
    private Date lastSessionActivityTime;


    /**
     * The context must be assigned before initSavedSession runs, because getValueForKey reads the
     * preferences through it.
     */
    public static UserSessionManager getSharedUserSessionManager() {
        if (userSessionManager == null) {
            userSessionManager = new UserSessionManager();
            userSessionManager.context = IHHPatientApplication.getAppContext();
            userSessionManager.isValidSession = false;
            userSessionManager.initSavedSession();
        }
        return userSessionManager;
    }

    private void initSavedSession() {
        // A missing key (null) and an empty string both count as "no session". resetData writes ""
        // instead of removing the key, so after a logout the next start is invalid.
        if (getValueForKey("IHH_Credentials_person_id") == null || getValueForKey("IHH_Credentials_person_id").equals("")) {
            isValidSession = false;
        }
        else {
            isValidSession = true;
            // The session id is read without a check of its own, so it is null if only the person
            // id was ever saved.
            sessionId = getValueForKey("IHH_Credentials_session_id");
            personId = getValueForKey("IHH_Credentials_person_id");
        }
    }


    public String getSessionId(){
        return this.sessionId;
    }
    public String getPersonId() { return personId; }

    /**
     * regenerateSession, getUsername and getUserPassword read these keys back. resetData does not
     * overwrite them, so they survive a logout.
     */
    public void saveCredentials(String username, String password){
        saveKeyValue("IHH_Credentials_username", username);
        saveKeyValue("IHH_Credentials_password", password);
    }



    /**
     * Copies the server session's id and its person's id into both memory and preferences. The
     * expiration is stored as a string that isSessionExpired later parses as milliseconds since
     * the epoch.
     */
    public void updateWithSession(IHHAPI_Session iSession){
        this.sessionId = iSession.getObjectId();
        Log.d(DEBUG_TAG, "Session created");
        saveKeyValue("IHH_Credentials_session_id",iSession.getObjectId());
        saveKeyValue("IHH_Credentials_session_expiration",iSession.getExpiration());
        this.personId = iSession.getPerson().getObjectId();
        saveKeyValue("IHH_Credentials_person_id",iSession.getPerson().getObjectId());
        this.isValidSession = true;
    }

    // check if the user's credentials are valid for the current session.
    public boolean isSessionValid(){
        return this.isValidSession;
    }

    // Signs in again with the saved credentials; logs the user out if that is not possible.
    public void regenerateSession(final UserSessionManagerListener callbackListener){
        // With stay-signed-in disabled, the session is never renewed and the user is logged out as
        // forced.
        if (UserAppSettingsManager.getSharedInstance().shouldStaySignedInEnabled())
        {
            String username = getValueForKey("IHH_Credentials_username");
            String password = getValueForKey("IHH_Credentials_password");
            // A missing or empty password logs out without any network call; the username is not
            // checked.
            if (password == null || password.equals("")) {
                this.logoutUser(true, null);
            }
            else {
                SignInManager.getSharedInstance().registerIHHPatient(username, password, new SignInManager.SignInManagerListener() {
                    @Override
                    public void onCompletion(AppError err) {
                        // Error code 0 means the sign-in succeeded. Only on this path is
                        // callbackListener called, after the image cache has been reset. Every
                        // failure path logs out instead and shows the session-expired message.
                        if (err.getErrorCode() == 0){
                            Log.d(DEBUG_TAG, "Session regenerated successfully");
                            ImageCacheManager.resetManager();
                            callbackListener.onCompletion(err);
                        }
                        else{
                            Log.d(DEBUG_TAG, "Session regenerate failed");
                            logoutUser(true, null);
                        }
                    }
                });
            }

        }
        else{
            this.logoutUser(true, null);
        }
    }

    public String getUserPassword(){
        return getValueForKey("IHH_Credentials_password");
    }
    public String getUsername(){
        return getValueForKey("IHH_Credentials_username");
    }


    // return the UI to the initial screen.
    // keep the username and password so if the user press remember me, the user will be auto logged in.
    public void logoutUser(final boolean forced, final LogoutListener logoutListener){
        // When a push token exists, resetData and onSignOut wait until the removal call completes.
        // That listener gets no error value, so the reset does not depend on whether the removal
        // succeeded.
        String token = PushNotificationManager.getSharedInstance().getFirebaseToken();
        if (token != null && !token.equals("")) {
            PushNotificationManager.getSharedInstance().removeRegistrationTokenFromServer(token, new PushNotificationManager.RemoveNotificationTokenListener() {
                @Override
                public void onComplete() {
                    resetData(forced);
                    if (logoutListener != null) {
                        logoutListener.onSignOut();
                    }
                }
            });

        }
        else{
            resetData(forced);
            if (logoutListener != null) {
                logoutListener.onSignOut();
            }
        }
    }

    private void resetData(boolean forced){
        // The username is handed to SignInManager before SignInManager.resetManager runs further
        // down in this method.
        SignInManager.getSharedInstance().setUsername(this.getUsername());
        userSessionManager.isValidSession = false;
        this.sessionId = "";
        this.personId = "";
        // The ids are overwritten with "" rather than removed, and initSavedSession reads that as
        // signed out. The username, password and expiration keys are left in place.
        saveKeyValue("IHH_Credentials_session_id", "");
        saveKeyValue("IHH_Credentials_person_id", "");
        // Alarms, the API base and downloaded media are cleared before the tables, so nothing
        // scheduled or stored for this user remains.
        ReminderManager.getSharedInstance().cancelAllAlarms(this.context);
        APIManager.getSharedAPIManager().setUserAPIBase("");
        TherapyManager.getSharedInstance().deleteAllMedia();
        //clear database
        ClinicRepository.clearTable(context);
        EpisodeRepository.clearTable(context);
        ExerciseRepository.clearTable(context);
        ExerciseSetRepository.clearTable(context);
        MessageRepository.clearTable(context);
        MessageSenderRepository.clearTable(context);
        PatientRepository.clearTable(context);
        WorkoutRepository.clearTable(context);
        WorkoutMeasureRepository.clearTable(context);
        PersonPatientsRepository.clearTable(context);
        PersonTherapistRepository.clearTable(context);
        ResourceRepository.clearTable(context);
        PresetRepository.clearTable(context);
        MeasureRepository.clearTable(context);
        EpisodeOfCareTypeRepository.clearTable(context);
        //clear in memory data
        AlertManager.resetManager();
        MessageManager.resetManager();
        ProfileManager.resetManager();
        SignInManager.resetManager();
        TherapyManager.resetManager();
        UserAppSettingsManager.resetManager();
        UsageDataManager.resetManager();
        UserLoginDataManager.resetManager();
        MediaDownloadManager.resetManager();
        BackgroundFetchManager.resetManager();
        PreferenceManager.resetManager();
        PushNotificationManager.resetManager();
        ImageCacheManager.resetManager();


        // Only forced logouts, such as a failed regeneration, show the session-expired message; a
        // logout the user asked for is silent.
        if (forced) {
            Toast.makeText(this.context,
                    this.context.getResources().getString(R.string.error_message_session_expired),
                    Toast.LENGTH_SHORT).show();
        }

        // Other components learn of the logout through this broadcast action.
        Intent intent = new Intent("com.talsadex.patient.USER_LOGGED_OUT");
        this.context.sendBroadcast(intent);
    }


    public void pauseSession(){

    }

    public void resumeSession(){

    }



    /**
     * commit() writes to disk synchronously, so each key is stored before the caller's next step.
     */
    private void saveKeyValue(String key, String value){
        SharedPreferences preferences = this.context.getSharedPreferences("IHH_Credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getValueForKey(String key){
        SharedPreferences preferences = this.context.getSharedPreferences("IHH_Credentials", Context.MODE_PRIVATE);
        // Returns null for a key that was never written, which is why callers test for null as
        // well as "".
        String restoredVal  = preferences.getString(key, null);
        return restoredVal;
    }


    public interface UserSessionManagerListener{
        void onCompletion(AppError err);
    }

    private String getExpiration(){
        SharedPreferences preferences = this.context.getSharedPreferences("IHH_Credentials", Context.MODE_PRIVATE);
        // The "" default lets isSessionExpired treat a never-saved expiration as not expired.
        String restoredVal  = preferences.getString("IHH_Credentials_session_expiration", "");
        return restoredVal;
    }

    public void performSessionExpiryCheck(){
        if (isSessionExpired()) getSession();
    }

    /**
     * Example: a saved expiration of "1000" with a current time of 2000 ms returns true, and
     * performSessionExpiryCheck then calls getSession. A non-numeric saved value makes parseLong
     * throw NumberFormatException.
     */
    private boolean isSessionExpired(){
        Date date = new Date();
        String expiration = getExpiration();
        if (expiration.equals("")) {
            return false;
        } else {
            return Long.parseLong(getExpiration()) < date.getTime();
        }
    }

    /**
     * Sends the held session id as a URI parameter with contextType=patient. The callback acts
     * only on a session-expiry error, and any other outcome, including success, is ignored.
     */
    private void getSession(){
        HashMap<String, String> uri_params = new HashMap<>();
        uri_params.put("sessionId", sessionId);
        HashMap<String, String> query_params = new HashMap<>();
        query_params.put("contextType", "patient");

        GetSessionWebService webService = new GetSessionWebService(uri_params, query_params, new GetSessionWebService.GetSessionWebServiceListener() {
            @Override
            public void onCompletion(Object results, AppError err) {
                // A session the server no longer accepts is renewed, or the user is signed out.
                if (err.isSessionExpiryError()) {
                    // The empty listener means nothing more happens after a successful
                    // regeneration; the failure paths log out inside regenerateSession.
                    regenerateSession(new UserSessionManagerListener() {
                        @Override
                        public void onCompletion(AppError err) {
                        }
                    });
                }
            }
        });
        webService.execute();
    }


    public HashMap<String, String> getAuthorizationHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // The raw session id is the whole header value, with no scheme prefix. It is null before
        // any session exists and "" after a logout.
        headers.put("Authorization",
                UserSessionManager.getSharedUserSessionManager().getSessionId());
        return headers;
    }

    public interface LogoutListener {
        void onSignOut();
    }
}
