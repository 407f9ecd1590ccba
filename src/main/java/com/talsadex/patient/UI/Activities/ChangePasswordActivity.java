/*
 * Onboarding step that sets a new password for the signed-in user. A tap on the button checks that
 * the fields are filled and match, sends the stored current password and the new one to
 * ProfileManager, and on success signs in again through SignInManager with the new password before
 * moving on to the terms and conditions screen. The show-password checkbox switches the fields to
 * visible text and hides the confirm field, and both validation methods follow the same checkbox
 * state so the confirm field is ignored while hidden.
 */
package com.talsadex.patient.UI.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talsadex.patient.Manager.ProfileManager;
import com.talsadex.patient.Manager.SignInManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.CustomProgressDialog;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;

/**
 * 
 * This class displays the change password screen.
 * It provides an option to reset the password. 
 *
 */
public class ChangePasswordActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	private EditText newPasswordEditText;
	private EditText confirmPasswordEditText;
	private Button changePasswordButton;
	private ProgressDialog progressDialog;
	private CheckBox showPasswordCheckbox;
	private TextView stepNumberTextview;

	private static final String screenTitle = "Change Password View";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		// Orientation is left unspecified only on API level 26; every other level locks to
		// portrait.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    }

	    else{
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		newPasswordEditText = (EditText) findViewById(R.id.onboard_change_password_edittext_new_password);
		confirmPasswordEditText = (EditText) findViewById(R.id.onboard_change_password_edittext_confirm_password);
		stepNumberTextview = (TextView)findViewById(R.id.change_password_step_num_textview);

		// Shown as the first of WelcomeActivity.noOfSteps onboarding steps.
		stepNumberTextview.setText("1/"+WelcomeActivity.noOfSteps);
		changePasswordButton = (Button) findViewById(R.id.onboard_change_password_button);
		changePasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty fields are reported before a mismatch, so the mismatch alert only appears
				// when every required field has text.
				if( isMandatoryDataAdded() ) {
					if( isDataValid() ) {
						// The old password is the one kept by UserSessionManager, not one typed on
						// this screen.
						resetPassword(UserSessionManager.getSharedUserSessionManager().getUserPassword(), newPasswordEditText.getText().toString());
					}
					else {
						new AlertDialog.Builder(ChangePasswordActivity.this)
						.setTitle("Error")
						.setMessage("Confirm password does not match the new password").setPositiveButton("Ok", null )
						.show();
					}
				}
				else {
					new AlertDialog.Builder(ChangePasswordActivity.this)
					.setTitle("Error")
					.setMessage("Please enter all the password fields").setPositiveButton("Ok", null )
					.show();
				}
			}
		});

		showPasswordCheckbox = (CheckBox) findViewById(R.id.onboard_change_password_checkbox_show_password);
		showPasswordCheckbox.setOnCheckedChangeListener(this);

		Common.trackGoogleAnalytics(this, screenTitle);
	}


	/**
	 * Finishes this activity before launching the terms screen, so going back from terms does not
	 * return here; the page is loaded from the bundled asset with ACTIVITY_FLAG_IS_READABLE set to
	 * false.
	 */
	private void showTermsAndConditionsScreen() {
		Intent termsAndConditionsIntent = new Intent(ChangePasswordActivity.this,TermsAndPrivacyPolicyActivity.class);
		termsAndConditionsIntent.putExtra(TermsAndPrivacyPolicyActivity.WEB_URL_INTENT_KEY, "file:///android_asset/terms.html");
		String termsAndConditions = getResources().getString(R.string.activity_login_terms_n_conditions_title);
		termsAndConditionsIntent.putExtra(TermsAndPrivacyPolicyActivity.ACTIVITY_TITLE_KEY, termsAndConditions);
		termsAndConditionsIntent.putExtra(TermsAndPrivacyPolicyActivity.ACTIVITY_FLAG_IS_READABLE, false);
		ChangePasswordActivity.this.finish();
		startActivity(termsAndConditionsIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}


	private void resetPassword(String oldPassword, final String newPassword ) {

		// Disabled while the request runs so repeated taps cannot send another update; re-enabled
		// on every outcome.
		changePasswordButton.setEnabled(false);

		ProfileManager.getSharedInstance().updatePassword(oldPassword, newPassword,  new ProfileManager.ProfileManagerListener() {

			@Override
			public void onCompletion(AppError error) {

				changePasswordButton.setEnabled(true);

				// Error code 0 is success. Unauthorised access logs the user out, an unauthorised
				// request shows the incorrect-password alert, and a bad request shows the failure
				// alert; any other code shows nothing.
				if( error.getErrorCode() == AppError.NO_ERROR ) {

					recreateLoginSession(ChangePasswordActivity.this, newPassword);
				}
				else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_ACCESS){

					UserSessionManager.getSharedUserSessionManager().logoutUser(false, null);

				}
				else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST)
				{
					AlertDialog alert = Common.createAlertDialog(ChangePasswordActivity.this,
							getString(R.string.title_password_incorrct),
							getString(R.string.message_password_incorrct), 
							"Ok", null, null, null ,null, null);
					alert.show();

				}
				else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_BAD_REQUEST){
					AlertDialog alert = Common.createAlertDialog(ChangePasswordActivity.this,
							getString(R.string.title_password_failed),
							getString(R.string.message_password_failed), 
							"Ok", null, null, null ,null, null);
					alert.show();

				}
			}
		});
	}


	private void recreateLoginSession(final Context context, String newPassword) {

		progressDialog = CustomProgressDialog.init(this, "");
		progressDialog.show();
		// Signs in again with the stored username and the new password; only a success continues
		// to the terms screen, while a failure shows a toast and leaves the user here.
		SignInManager.getSharedInstance().registerIHHPatient(UserSessionManager.getSharedUserSessionManager().getUsername(), newPassword, new SignInManager.SignInManagerListener() {

			@Override
			public void onCompletion(AppError error) {

				progressDialog.dismiss();

				if( error.getErrorCode() == AppError.NO_ERROR ) {

					Toast.makeText(context, context.getResources().getString(R.string.password_change_success), Toast.LENGTH_SHORT).show();
                    showTermsAndConditionsScreen();

				}else {

					Toast.makeText(context, context.getResources().getString(R.string.password_change_failure), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if( isChecked ) {
			newPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
			confirmPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
			// With the text visible the confirm field is hidden, so only the new password is
			// required.
			confirmPasswordEditText.setVisibility(View.INVISIBLE);
		}
		else {
			newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
			confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
			confirmPasswordEditText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Whitespace-only input counts as empty because each field is trimmed first.
	 */
	private boolean isMandatoryDataAdded() {

		if( showPasswordCheckbox.isChecked() ) {
			if( newPasswordEditText.getText().toString().trim().length() == 0 )
				return false;
		}
		else {
			if( newPasswordEditText.getText().toString().trim().length() == 0 || confirmPasswordEditText.getText().toString().trim().length() == 0)
				return false;
		}
		return true;
	}

	private boolean isDataValid() {

		if( !showPasswordCheckbox.isChecked() ) {
			// Compared after trimming, so "abc " and "abc" match.
			return newPasswordEditText.getText().toString().trim().equals(confirmPasswordEditText.getText().toString().trim());
		}
		return true;
	}


}
