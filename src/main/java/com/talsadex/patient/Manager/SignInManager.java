/*
 * Drives patient sign-in and related account calls, each by starting a web service and forwarding
 * its AppError to a listener. A successful sign-in stores the returned person, their patients and
 * clinics through the repositories. It then hands the credentials and session to
 * UserSessionManager and initialises the per-person settings, usage, login and push state before
 * it reports success. The class also fetches the lead generation settings and caches them on the
 * instance, posts lead resources, and keeps the last used username in shared preferences. The
 * instance is created lazily with the application context and can be dropped with resetManager.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.talsadex.patient.Model.IHHAPI_Clinic;
import com.talsadex.patient.Model.IHHAPI_LeadGeneration;
import com.talsadex.patient.Model.IHHAPI_LeadResource;
import com.talsadex.patient.Model.IHHAPI_Patient;
import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Model.IHHAPI_Session;
import com.talsadex.patient.Repository.ClinicRepository;
import com.talsadex.patient.Repository.PatientRepository;
import com.talsadex.patient.Repository.PersonPatientsRepository;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.IHHPatientApplication;
import com.talsadex.patient.WebService.Common.WebServiceListener;
import com.talsadex.patient.WebService.ForgotPasswordWebService;
import com.talsadex.patient.WebService.GetLeadGenerationWebService;
import com.talsadex.patient.WebService.PostLeadResourceWebService;
import com.talsadex.patient.WebService.SignInWebService;

import java.util.HashMap;

public class SignInManager {
    private Context context;

    public static final String DEBUG_TAG = "SignInManager";
    private static SignInManager sharedInstance;

    public static SignInManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SignInManager();
            sharedInstance.context = IHHPatientApplication.getAppContext();
        }

        return sharedInstance;
    }

    /**
     * Drops the instance, so the next getSharedInstance builds a new one and the cached
     * leadGeneration is lost.
     */
    public static void resetManager() {
        sharedInstance = null;
    }

    public interface SignInManagerListener {

        public void onCompletion(AppError error);
    }

    /**
     * Signs in with the query parameter contextType=patient. On NO_ERROR with a session, the local
     * save runs first, then the session and per-person managers are set up in order, and the
     * listener gets the original NO_ERROR error. A null session becomes
     * WEBSERVICE_ERROR_UNEXPECTED with an empty message, and any other error is passed through
     * unchanged.
     */
    public void registerIHHPatient(final String username, final String password, final SignInManagerListener signInManagerListener) {
        HashMap<String, String> webServiceQueryParams = new HashMap<String, String>();
        webServiceQueryParams.put("contextType", "patient");

        new SignInWebService(username, password, webServiceQueryParams, new SignInWebService.SignInWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                IHHAPI_Session session = (IHHAPI_Session) result;
                if (error.getErrorCode() == AppError.NO_ERROR) {
                    if (session != null) {
                        if (error.getErrorCode() != AppError.NO_ERROR) {
                            signInManagerListener.onCompletion(session.getError());
                        } else {

                            // savePersonDetails clears the patients list on the session's own
                            // person object, so the session handed to updateWithSession below
                            // carries a person whose patients are null.
                            boolean isPersonSaved = savePersonDetails(context, session.getPerson());

                            if (isPersonSaved) {
                                Log.d(DEBUG_TAG, "saved person in DB");
                            }

                            UserSessionManager.getSharedUserSessionManager().saveCredentials(username, password);


                            UserSessionManager.getSharedUserSessionManager().updateWithSession(session);

                            // The per-person managers below are each keyed by the object ID of the
                            // person in the session.
                            UserAppSettingsManager.getSharedInstance().initUserSettings(session.getPerson().getObjectId());

                            UsageDataManager.getSharedInstance().initUsageData(session.getPerson().getObjectId());

                            //init user default values for restricted login
                            UserLoginDataManager.getSharedInstance().initUserLoginData(session.getPerson().getObjectId());

                            //set isRestrictedUser
                            UserLoginDataManager.getSharedInstance().setIsRestricted(session.getSessionType());

                            // Runs after updateWithSession because setupLogging reads the person
                            // ID from UserSessionManager.
                            setupLogging();

                            String firebaseToken = PushNotificationManager.getSharedInstance().getFirebaseToken();

                            // The token is sent only when it is non-null and non-empty.
                            if(firebaseToken != null && !firebaseToken.equals("")) {
                                PushNotificationManager.getSharedInstance().sendRegistrationTokenToServer(firebaseToken);
                            }

                            AlertManager.getSharedInstance().getNewAlertCount();

                            signInManagerListener.onCompletion(error);
                        }
                    } else {
                        signInManagerListener.onCompletion(new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, ""));
                    }
                } else {
                    signInManagerListener.onCompletion(error);
                }
            }
        }).execute();
    }

    public void forgotPassword(String username, final SignInManagerListener signInManagerListener) {
        new ForgotPasswordWebService(username, new ForgotPasswordWebService.ForgotPasswordWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                signInManagerListener.onCompletion(error);
            }
        }).execute();
    }

    /**
     * On success the result is stored in leadGeneration for getLeadGeneration, and its about page
     * URL is saved under "aboutUrl". The listener gets the flag, or false when the call fails, the
     * result is null or the flag is null. On failure the field keeps its previous value. A null
     * listener is allowed and is simply not called.
     */
    public void checkLeadGeneration(final CheckLeadGenerationCompleteListener checkLeadGenerationCompleteListener) {
        new GetLeadGenerationWebService(new WebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                if (error.getErrorCode() == AppError.NO_ERROR) {
                    leadGeneration = (IHHAPI_LeadGeneration) result;
                    if (leadGeneration != null) {
                        PreferenceManager.getSharedInstance().saveKeyValue("aboutUrl", leadGeneration.getAboutPageURL());
                    }
                    if ((leadGeneration != null) && (leadGeneration.getLeadGenerationFlag() != null)) {
                        if (checkLeadGenerationCompleteListener != null) {
                            checkLeadGenerationCompleteListener.onComplete(leadGeneration.getLeadGenerationFlag());
                        }
                    } else {
                        if (checkLeadGenerationCompleteListener != null) {
                            checkLeadGenerationCompleteListener.onComplete(false);
                        }
                    }
                } else {
                    if (checkLeadGenerationCompleteListener != null) {
                        checkLeadGenerationCompleteListener.onComplete(false);
                    }
                }
            }
        }).execute();
    }

    private IHHAPI_LeadGeneration leadGeneration;

    /**
     * Returns what the last successful checkLeadGeneration stored, which may be null, and null
     * before any call.
     */
    public IHHAPI_LeadGeneration getLeadGeneration() {
        return leadGeneration;
    }

    public interface CheckLeadGenerationCompleteListener {
        public void onComplete(boolean leadGenerationFlag);
    }

    public void postLeadResource(IHHAPI_LeadResource patientAsLead, final SignInManagerListener signInManagerListener) {
        new PostLeadResourceWebService(patientAsLead, new WebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                signInManagerListener.onCompletion(error);
            }
        }).execute();
    }

    /**
     * True only when first name, last name and username are all non-null and non-empty and the
     * username passes Common.isValidEmail; a null leadResource throws NullPointerException.
     */
    public boolean isLeadResourceValid(IHHAPI_LeadResource leadResource) {

        //check for leadResource inputs
        if (leadResource.getFirstName() != null && !leadResource.getFirstName().isEmpty() &&
                leadResource.getLastName() != null && !leadResource.getLastName().isEmpty() &&
                leadResource.getUsername() != null && !leadResource.getUsername().isEmpty() &&
                Common.isValidEmail(leadResource.getUsername())) {
            return true;
        }
        return false;
    }

    /**
     * Saves each patient first, then nulls the patients list so the person is stored without
     * nested patients. Only the person save result is returned, and failed patient saves are not
     * reported.
     */
    private boolean savePersonDetails(Context context, IHHAPI_Person person) {

        if ((person.getPatients() != null) && (person.getPatients().size() > 0)) {
            for (IHHAPI_Patient patient : person.getPatients()) {
                savePatient(context, patient);
            }
        }

        person.setPatients(null);

        return savePerson(context, person);
    }

    private boolean savePerson(Context context, IHHAPI_Person person) {
        return PatientRepository.save(context, person);
    }

    /**
     * Copies the nested person and clinic object IDs into the flat ID fields and saves those
     * objects separately. It also clears the nested person's patients so that list is not written
     * again. Only the PersonPatientsRepository result is returned.
     */
    private boolean savePatient(Context context, IHHAPI_Patient patient) {
        if (patient.getPerson() != null) {
            patient.setPersonId(patient.getPerson().getObjectId());
            patient.getPerson().setPatients(null);

            savePerson(context, patient.getPerson());
        }

        if (patient.getClinic() != null) {
            patient.setClinicId(patient.getClinic().getObjectId());
            saveClinic(context, patient.getClinic());
        }

        return PersonPatientsRepository.save(context, patient);
    }

    private boolean saveClinic(Context context, IHHAPI_Clinic clinic) {
        return ClinicRepository.save(context, clinic);
    }

    /**
     * Acts only when UserSessionManager has a non-empty person ID. When usage data already holds a
     * logging app instance ID it just logs that ID; otherwise it reads this app's package info,
     * and a NameNotFoundException is printed and swallowed.
     */
    private void setupLogging() {
        String personId = UserSessionManager.getSharedUserSessionManager().getPersonId();
        if ((personId != null) && (!personId.equals(""))) {
            String savedLoggingAppInstanceId = UsageDataManager.getSharedInstance().getLoggingAppInstanceId();
            if ((savedLoggingAppInstanceId != null) && (!savedLoggingAppInstanceId.equals(""))) {
                Log.d(DEBUG_TAG, "initialising app instance with ID:" + savedLoggingAppInstanceId);
            } else {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    String versionName = packageInfo.versionName;
                    int versionNumber = packageInfo.versionCode;

                    Log.d(DEBUG_TAG, "creating new app instance");

                    String userEmail = ProfileManager.getSharedInstance().getPerson().getUsername();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isOnBoardingFlowCompleted() {
        return UsageDataManager.getSharedInstance().isOnBoardingFlowCompleted();
    }

    /**
     * Returns an empty string when no username has been stored yet.
     */
    public String getLastUsername() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("IHH_User_Detail", Context.MODE_PRIVATE);
        return sharedPreferences.getString("user_name", "");
    }

    public void setUsername(String username) {
        SharedPreferences.Editor editor = context.getSharedPreferences("IHH_User_Detail", Context.MODE_PRIVATE).edit();
        editor.putString("user_name", username);
        // commit writes synchronously, and its returned success flag is not checked.
        editor.commit();
    }
}
