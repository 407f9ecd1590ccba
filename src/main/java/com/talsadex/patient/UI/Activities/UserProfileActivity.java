/*
 * Shows the user's profile in a list whose adapter calls back into this activity through a
 * delegate to add or delete a phone, save details, change the password or change the photo. Each
 * action goes through the shared ProfileManager, whose stored person the activity re-reads after
 * reloads and deletions to refresh the adapter. A new photo passes through a chain of activity
 * results: camera or gallery, then EditProfileImageActivity for cropping, whose saved file is
 * decoded and held in the manager as the pending image until onPause clears it. Camera permissions
 * are checked first, and the photo option dialog opens either at once or from the permission
 * result.
 */
package com.talsadex.patient.UI.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.talsadex.patient.Manager.ProfileManager;
import com.talsadex.patient.Manager.RuntimePermissionManager;
import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Model.IHHAPI_Phone;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.Adapters.ProfileDetailsListAdapter;
import com.talsadex.patient.UI.Fragments.AddPhoneDialogFragment;
import com.talsadex.patient.UI.Fragments.ResetPasswordDialogFragment;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;

public class UserProfileActivity extends IHH_BaseActivity {

    public static final String DEBUG_TAG = "UserProfileActivity";

    private static final String screenTitle = "Profile View";

    /**
     * Request codes that tell the three activity results apart in onActivityResult; the crop code
     * is public.
     */
    private static final int REQUEST_IMAGE_CAPTURE_CAMERA = 1;
    private static final int REQUEST_IMAGE_FROM_GALLERY = 2;
    public static final int REQUEST_CROP_IMAGE = 3;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;
    /**
     * Set to this activity in onCreate and used as the context for progress dialogs shown from
     * callbacks.
     */
    private Context context;
    /**
     * Cached copy of the manager's person, replaced after each reload or successful phone
     * deletion.
     */
    private IHHAPI_Person personObject;

    private ListView profileDetailsListView;
    ProfileDetailsListAdapter profileDetailsListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        context                 = this;
        personObject            = ProfileManager.getSharedInstance().getPerson();
        profileDetailsListView  = (ListView) findViewById(R.id.activity_profile_listview_details);

        // The adapter starts with whatever person the manager already holds; the reload just below
        // fetches fresh data and swaps it in when it completes.
        profileDetailsListAdapter = new ProfileDetailsListAdapter(this, personObject, profileDetailsListAdapterDelegate);

        profileDetailsListView.setAdapter(profileDetailsListAdapter);
        // false means the first load runs without a progress dialog.
        reloadProfileData(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A true "set_profile_image" extra starts the photo flow as soon as the screen opens.
        if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty() && getIntent().getBooleanExtra("set_profile_image", false)){
            profileDetailsListAdapterDelegate.updateProfileImage();
        }
        // screenName is inherited and is given the fixed title "Profile View".
        screenName = screenTitle;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending image is cleared on every pause, including when the camera, gallery or crop
        // screen opens; a crop result arrives in onActivityResult after that pause, so it lasts
        // until this screen next pauses.
        ProfileManager.getSharedInstance().resetUpdatedProfileImage();
    }

    /**
     * Optionally shows a saving dialog, then asks the manager to reload. On completion the error
     * is not checked: the person is re-read and, if not null, pushed into the adapter and the list
     * redrawn.
     */
    public void reloadProfileData(final boolean shouldShowProgressDialog){

        if (shouldShowProgressDialog) {
            Common.showProgressDialog(context, getResources().getString(R.string.profile_message_saving_details));
        }

        ProfileManager.getSharedInstance().reloadProfileData(new ProfileManager.ProfileManagerListener() {
            @Override
            public void onCompletion(AppError error) {

                if (shouldShowProgressDialog) {
                    Common.hideProgressDialog();
                }

                personObject = ProfileManager.getSharedInstance().getPerson();

                if (personObject != null) {
                    profileDetailsListAdapter.setPersonObject(personObject);
                    profileDetailsListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Receives the list's button actions; each one delegates to the manager or opens a dialog
     * fragment.
     */
    ProfileDetailsListAdapter.ProfileDetailsListAdapterDelegate profileDetailsListAdapterDelegate = new ProfileDetailsListAdapter.ProfileDetailsListAdapterDelegate() {

        @Override
        public void addPhone() {

            AddPhoneDialogFragment addPhoneDialogFragment = new AddPhoneDialogFragment();
            // The listener is assigned before show so the fragment can hand back the new phone
            // through addNewPhone below.
            addPhoneDialogFragment.addPhoneDialogFragmentListener = addPhoneDialogFragmentListener;
            addPhoneDialogFragment.show(getFragmentManager(), "AddPhoneDialogFragment");
        }

        @Override
        public void saveProfile() {

            // The dialog is hidden at the end of the completion whether the update succeeded or
            // not.
            Common.showProgressDialog(context, getResources().getString(R.string.profile_message_saving_details));

            ProfileManager.getSharedInstance().updateProfileData(new ProfileManager.ProfileManagerListener() {
                @Override
                public void onCompletion(AppError error) {

                    // 0 means the server took the update; any other code is told to the user.
                    if (error.getErrorCode() == AppError.NO_ERROR) {
                        Log.d(DEBUG_TAG, "User profile updated.");
                    } else {
                        Common.createAlertDialog(UserProfileActivity.this, "", Common.getErrorMessageForErrorCode(UserProfileActivity.this, error.getErrorCode(), null), "Ok", null, null, null, null, null).show();
                    }
                    Common.hideProgressDialog();
                }
            });
        }

        @Override
        public void resetPassword() {

            ResetPasswordDialogFragment resetPasswordDialogFragment = new ResetPasswordDialogFragment();
            // The delegate is set before show so the fragment can report the entered passwords to
            // resetPassword below.
            resetPasswordDialogFragment.resetPasswordDelegate       = resetPasswordDelegate;
            resetPasswordDialogFragment.show(getFragmentManager(), "ResetPasswordDialogFragment");
        }

        @Override
        public void updateProfileImage() {

            // If the permissions are already held, the option dialog opens here; if not, it is
            // opened from onRequestPermissionsResult when a full grant comes back under
            // CAMERA_PERMISSION_REQUEST_CODE.
            RuntimePermissionManager.getInstance().checkPermissions(UserProfileActivity.this, Constants.CAMERA_PERMISSIONS, Constants.CAMERA_PERMISSION_NAMES, CAMERA_PERMISSION_REQUEST_CODE);
            if (RuntimePermissionManager.getInstance().hasGrantedPermissions(UserProfileActivity.this, Constants.CAMERA_PERMISSIONS))
                showImageOptionDialog();

        }

        @Override
        public void phoneNumberDeleted(String phoneId) {

            Log.d(DEBUG_TAG, "Deleting phone number with ID:" + phoneId);

            // The dialog is hidden first in the completion; the list is only refreshed on success,
            // and a failed deletion shows no message.
            Common.showProgressDialog(context, getResources().getString(R.string.profile_message_saving_details));

            ProfileManager.getSharedInstance().removePhoneNumber(phoneId, new ProfileManager.ProfileManagerListener() {

                @Override
                public void onCompletion(AppError error) {

                    Common.hideProgressDialog();
                    Log.d(DEBUG_TAG, "delete call completed with response:"+error.getErrorCode());

                    if (error.getErrorCode() == AppError.NO_ERROR) {
                        personObject = ProfileManager.getSharedInstance().getPerson();

                        if (personObject != null) {
                            profileDetailsListAdapter.setPersonObject(personObject);
                            profileDetailsListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    AddPhoneDialogFragment.AddPhoneDialogFragmentListener addPhoneDialogFragmentListener = new AddPhoneDialogFragment.AddPhoneDialogFragmentListener() {
        @Override
        public void addNewPhone(IHHAPI_Phone phone) {

            // The profile is reloaded, with a saving dialog, whatever error the add returns.
            ProfileManager.getSharedInstance().addPhoneNumber(phone, new ProfileManager.ProfileManagerListener() {
                @Override
                public void onCompletion(AppError error) {
                    reloadProfileData(true);
                }
            });
        }
    };

    ResetPasswordDialogFragment.ResetPasswordDelegate resetPasswordDelegate = new ResetPasswordDialogFragment.ResetPasswordDelegate() {
        @Override
        public void resetPassword(String currentPassword, String newPassword) {

            // No progress dialog is shown while the password update runs.
            ProfileManager.getSharedInstance().updatePassword(currentPassword, newPassword, new ProfileManager.ProfileManagerListener() {
                @Override
                public void onCompletion(AppError error) {

                    // 0 means success; bad-request and unauthorised get their own alerts, and any
                    // other error code the general message for it.
                    if (error.getErrorCode() == AppError.NO_ERROR) {
                        Toast.makeText(UserProfileActivity.this, getResources().getString(R.string.password_change_success), Toast.LENGTH_SHORT).show();
                    } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_BAD_REQUEST) {
                        Common.createAlertDialog(UserProfileActivity.this, getString(R.string.title_password_failed), getString(R.string.message_password_failed), "Ok",null, null, null, null, null).show();
                    } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST) {
                        Common.createAlertDialog(UserProfileActivity.this, getString(R.string.title_password_incorrct), getString(R.string.message_password_incorrct), "Ok",null, null, null, null, null).show();
                    } else {
                        Common.createAlertDialog(UserProfileActivity.this, "", Common.getErrorMessageForErrorCode(UserProfileActivity.this, error.getErrorCode(), null), "Ok", null, null, null, null, null).show();
                    }
                }
            });
        }

        // Nothing needs to happen when the password dialog is dismissed.
        @Override
        public void changePasswordScreenDismissed() {

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen; super is still called afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results carrying a URI pass it on; without one the whole extras bundle is forwarded,
        // which for ACTION_IMAGE_CAPTURE with no output URI holds a small thumbnail bitmap under
        // "data". Cancelled results or null data do nothing.
        if (requestCode == REQUEST_IMAGE_CAPTURE_CAMERA && resultCode == RESULT_OK) {

            if (data != null) {
                Uri uri = data.getData();
                if (uri == null)
                    editProfileImage(data.getExtras());
                else
                    editProfileImage(uri);

            }
        } else if (requestCode == REQUEST_IMAGE_FROM_GALLERY && resultCode == RESULT_OK) {

            // Gallery results get the same URI-or-extras handling as camera results.
            if (data != null) {
                Uri uri = data.getData();
                if (uri == null)
                    editProfileImage(data.getExtras());
                else
                    editProfileImage(uri);
            }
        } else if (requestCode == REQUEST_CROP_IMAGE && resultCode == RESULT_OK) {

            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null ) {

                    // The crop screen returns a file path; the decoded bitmap becomes the
                    // manager's pending image and the adapter is redrawn to show it.
                    String imagePath  = bundle.getString(EditProfileImageActivity.CROPED_IMAGE_INTENT_KEY);
                    Bitmap image      = BitmapFactory.decodeFile(imagePath);
                    ProfileManager.getSharedInstance().setUpdatedProfileImage(image);
                    profileDetailsListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Wraps the URI in a new bundle under IMAGE_URI_INTENT_KEY, nested inside the intent under
     * IMAGE_BUNDLE_INTENT_KEY, and waits for the crop result.
     */
    private void editProfileImage(Uri uri) {
        Intent intent = new Intent(UserProfileActivity.this, EditProfileImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EditProfileImageActivity.IMAGE_URI_INTENT_KEY,uri);
        intent.putExtra(EditProfileImageActivity.IMAGE_BUNDLE_INTENT_KEY, bundle);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    /**
     * Passes the picker's extras bundle as it is under the same outer key, for results that came
     * without a URI.
     */
    private void editProfileImage(Bundle bundle) {
        Intent intent = new Intent(UserProfileActivity.this, EditProfileImageActivity.class);
        intent.putExtra(EditProfileImageActivity.IMAGE_BUNDLE_INTENT_KEY, bundle);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the camera permission code is handled here; if any permission was denied nothing
        // happens. Other codes go to super.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                Log.d("UserProfileActivity", "ALL PERMISSIONS GRANTED");
                showImageOptionDialog();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showImageOptionDialog() {
        // Not cancelable, so only its three buttons close it.
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View chooseImageView = inflater.inflate(R.layout.dialog_choose_image, null, false);

        Button cancelButton = (Button) chooseImageView.findViewById(R.id.dialog_choose_image_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button takePhotoButton = (Button) chooseImageView.findViewById(R.id.dialog_choose_image_button_take_photo);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // When no app can take a picture, nothing is launched but the dialog still closes.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE_CAMERA);
                }

                dialog.dismiss();
            }
        });
        Button chooseFromGalleryButton = (Button) chooseImageView.findViewById(R.id.dialog_choose_image_button_choose_photo);
        chooseFromGalleryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_IMAGE_FROM_GALLERY);

                dialog.dismiss();
            }
        });

        // The content view is set after requestFeature, since window features must be requested
        // before content is added or Android throws an exception.
        dialog.setContentView(chooseImageView);

        dialog.show();
    }
}
