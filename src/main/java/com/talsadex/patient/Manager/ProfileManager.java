/*
 * Keeps the signed-in person's profile in step between the local store and the API through one
 * lazily created shared instance. Each network call sends the person id from UserSessionManager as
 * a path parameter, and each callback reports its AppError to the caller's listener. When a call
 * succeeds and returns a person, that person is saved locally through savePerson.
 * updateProfileData chains two steps: if setUpdatedProfileImage was called beforehand, the image
 * is uploaded first, and the URL the upload callback leaves in uploadedImageUrl is written into
 * the person before it is sent.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Model.IHHAPI_Phone;
import com.talsadex.patient.Model.MediaUrlResponse;
import com.talsadex.patient.Repository.PatientRepository;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.IHHPatientApplication;
import com.talsadex.patient.WebService.DeletePhoneWebService;
import com.talsadex.patient.WebService.GetMediaUploadUrlWebService;
import com.talsadex.patient.WebService.GetPersonWebService;
import com.talsadex.patient.WebService.PostPhoneWebService;
import com.talsadex.patient.WebService.PutPersonWebService;
import com.talsadex.patient.WebService.ResetPasswordWebService;
import com.talsadex.patient.WebService.UploadMediaWebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * The signed-in person's profile: read from the local store (PatientRepository), refreshed and
 * edited through the API (person, phones, password, profile image).
 */
public class ProfileManager {

    public static final String DEBUG_TAG = "ProfileManager";
    /**
     * Used both as the upload URL query parameter and as the upload's content type, matching the
     * PNG that uploadProfileImage writes.
     */
    private static final String PROFILE_IMAGE_CONTENT_TYPE = "image/png";

    private static ProfileManager sharedInstance;
    private Context context;
    /**
     * A non-null value makes updateProfileData upload this image before sending the person. It is
     * cleared only after both steps succeed.
     */
    private Bitmap updatedProfileImage;
    /** thumbnailUrl of the last uploaded profile image */
    private String uploadedImageUrl;

    /**
     * Created on first use with the application context, so this manager never holds an activity.
     */
    public static ProfileManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ProfileManager();
            sharedInstance.context = IHHPatientApplication.getAppContext();
        }
        return sharedInstance;
    }

    /**
     * The next getSharedInstance builds a fresh manager, so any pending profile image is dropped.
     */
    public static void resetManager() {
        sharedInstance = null;
    }

    public interface ProfileManagerListener {
        void onCompletion(AppError error);
    }

    /** The signed-in person, or null when none is stored. */
    public IHHAPI_Person getPerson() {
        // A null or empty session person id yields null through getPerson(String), without reading
        // the store.
        return getPerson(UserSessionManager.getSharedUserSessionManager().getPersonId());
    }

    public IHHAPI_Person getPerson(String personId) {
        if (personId == null || personId.equals("")) {
            return null;
        }
        return PatientRepository.getPerson(context, personId);
    }

    public void reloadProfileData(final ProfileManagerListener listener) {
        new GetPersonWebService(getPersonPathParams(), new GetPersonWebService.GetPersonWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                // The store is updated only on success with a body. The listener is called in
                // every case, and the callback reads error without a null check, so the web
                // service must always pass an AppError, even on success.
                if (error.getErrorCode() == AppError.NO_ERROR && result != null) {
                    savePerson((IHHAPI_Person) result);
                }
                listener.onCompletion(error);
            }
        }).execute();
    }

    /**
     * Uploads the new profile image first, when one is set, then sends the person.
     */
    public void updateProfileData(final ProfileManagerListener listener) {
        // The person comes from the local store, and that same object receives the new thumbnail
        // URL before it is sent.
        final IHHAPI_Person person = getPerson();
        if (person == null) {
            listener.onCompletion(new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, "No signed-in person."));
            return;
        }
        // Without a pending image, only the person is sent.
        if (updatedProfileImage == null) {
            putPerson(person, listener);
            return;
        }
        uploadProfileImage(updatedProfileImage, new ProfileManagerListener() {
            @Override
            public void onCompletion(AppError error) {
                // A failed upload ends the update here, and the person is not sent.
                if (error.getErrorCode() != AppError.NO_ERROR) {
                    listener.onCompletion(error);
                    return;
                }
                // The upload callback sets uploadedImageUrl just before reporting success, so it
                // holds this upload's URL.
                person.setThumbnailUrl(uploadedImageUrl);
                putPerson(person, new ProfileManagerListener() {
                    @Override
                    public void onCompletion(AppError error) {
                        if (error.getErrorCode() == AppError.NO_ERROR) {
                            // After a failed put the image stays pending, so a retry uploads it
                            // again under a new random name.
                            resetUpdatedProfileImage();
                        }
                        listener.onCompletion(error);
                    }
                });
            }
        });
    }

    /**
     * Unlike removePhoneNumber, this method leaves the stored person unchanged.
     */
    public void addPhoneNumber(IHHAPI_Phone phone, final ProfileManagerListener listener) {
        new PostPhoneWebService(phone, getPersonPathParams(), new PostPhoneWebService.PostPhoneWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                listener.onCompletion(error);
            }
        }).execute();
    }

    /**
     * On success the phone is also dropped from the stored person.
     */
    public void removePhoneNumber(final String phoneId, final ProfileManagerListener listener) {
        // A fresh map each call, so adding the phone id does not affect other requests.
        HashMap<String, String> pathParams = getPersonPathParams();
        pathParams.put(Constants.PATH_KEY_PHONE_ID, phoneId);
        new DeletePhoneWebService(pathParams, new DeletePhoneWebService.DeletePhoneWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                IHHAPI_Person person = getPerson();
                // Every phone whose objectId equals phoneId is removed. phoneId.equals handles
                // phones with a null objectId, and removing through the iterator avoids a
                // ConcurrentModificationException during the loop.
                if (error.getErrorCode() == AppError.NO_ERROR && person != null && person.getPhones() != null) {
                    Iterator<IHHAPI_Phone> phones = person.getPhones().iterator();
                    while (phones.hasNext()) {
                        if (phoneId.equals(phones.next().getObjectId())) {
                            phones.remove();
                        }
                    }
                    // The store changes only after the server confirms the delete.
                    savePerson(person);
                }
                listener.onCompletion(error);
            }
        }).execute();
    }

    /**
     * On success the stored password becomes the new one, so a later sign-in with the saved
     * credentials still works.
     */
    public void updatePassword(String currentPassword, final String newPassword, final ProfileManagerListener listener) {
        new ResetPasswordWebService(getPersonPathParams(), currentPassword, newPassword, new ResetPasswordWebService.ResetPasswordWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                // The saved credentials change only when the server accepts the new password; the
                // username is kept.
                if (error.getErrorCode() == AppError.NO_ERROR) {
                    UserSessionManager.getSharedUserSessionManager().saveCredentials(
                            UserSessionManager.getSharedUserSessionManager().getUsername(), newPassword);
                }
                listener.onCompletion(error);
            }
        }).execute();
    }

    public Bitmap getUpdatedProfileImage() {
        return updatedProfileImage;
    }

    public void setUpdatedProfileImage(Bitmap image) {
        updatedProfileImage = image;
    }

    public void resetUpdatedProfileImage() {
        updatedProfileImage = null;
    }

    /**
     * Asks for an upload URL under persons/{personId}/media/{name}, then PUTs the image there as
     * PNG. The person's thumbnailUrl is then that media path without its scheme ("//host/..."),
     * as the API gives every thumbnail.
     */
    private void uploadProfileImage(Bitmap image, final ProfileManagerListener listener) {
        // One random name serves as the cache file name, the media path segment and the upload's
        // file name.
        final String imageName = UUID.randomUUID().toString();
        final File imageFile = new File(context.getCacheDir(), imageName + ".png");
        try {
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            listener.onCompletion(new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, String.valueOf(e.getMessage())));
            return;
        }

        HashMap<String, String> pathParams = getPersonPathParams();
        pathParams.put(Constants.PATH_KEY_NAME, imageName);
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put(Constants.PATH_KEY_CONTENT_TYPE, PROFILE_IMAGE_CONTENT_TYPE);

        new GetMediaUploadUrlWebService(pathParams, queryParams, GetMediaUploadUrlWebService.MEDIA_OWNER_PERSON, new GetMediaUploadUrlWebService.GetMediaUploadUrlWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                // A success without a result is turned into an error, so the listener never sees
                // success without an upload URL. The cache file is deleted on both failure paths.
                if (error.getErrorCode() != AppError.NO_ERROR || result == null) {
                    imageFile.delete();
                    listener.onCompletion(error.getErrorCode() != AppError.NO_ERROR ? error : new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, "No upload URL."));
                    return;
                }
                String uploadUrl = ((MediaUrlResponse) result).getUploadUrl();
                new UploadMediaWebService(uploadUrl, null, imageFile, imageName, PROFILE_IMAGE_CONTENT_TYPE, new UploadMediaWebService.UploadMediaWebServiceListener() {
                    @Override
                    public void onCompletion(Object result, AppError error) {
                        // The temporary PNG is deleted whether the upload succeeds or fails.
                        imageFile.delete();
                        if (error.getErrorCode() == AppError.NO_ERROR) {
                            String baseUrl = Constants.getBaseUrl();
                            // indexOf("//") keeps the base URL from the double slash onward, so
                            // the scheme and colon are dropped. This requires the base URL to
                            // contain "//", or substring fails.
                            uploadedImageUrl = baseUrl.substring(baseUrl.indexOf("//"))
                                    + Constants.getProfileImageUrl(UserSessionManager.getSharedUserSessionManager().getPersonId(), imageName);
                        }
                        listener.onCompletion(error);
                    }
                }).execute();
            }
        }).execute();
    }

    private void putPerson(IHHAPI_Person person, final ProfileManagerListener listener) {
        new PutPersonWebService(person, getPersonPathParams(), new PutPersonWebService.PutPersonWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                // Same rule as reloadProfileData: the server's returned person replaces the stored
                // one only on success with a body.
                if (error.getErrorCode() == AppError.NO_ERROR && result != null) {
                    savePerson((IHHAPI_Person) result);
                }
                listener.onCompletion(error);
            }
        }).execute();
    }

    /** Patients are kept by SignInManager in their own store, so the person is saved without them. */
    private void savePerson(IHHAPI_Person person) {
        // The given object itself loses its patients, not a copy.
        person.setPatients(null);
        PatientRepository.save(context, person);
    }

    /**
     * Returns a new map on each call, so callers may add their own keys to it.
     */
    private HashMap<String, String> getPersonPathParams() {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put(Constants.PATH_KEY_PERSON_ID, UserSessionManager.getSharedUserSessionManager().getPersonId());
        return pathParams;
    }
}
