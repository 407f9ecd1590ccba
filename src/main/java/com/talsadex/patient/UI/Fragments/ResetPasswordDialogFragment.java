/*
 * Collects a current password and a new one, checks them locally, and hands both to a
 * ResetPasswordDelegate before closing. The three fields are looked up once in onCreateDialog and
 * kept, so the checkbox listener and both validators can read them later. A show-password checkbox
 * switches the form between two modes. Unchecked, the new password must be typed twice. Checked,
 * the new password is shown in plain text and the confirm field is hidden and ignored by
 * validation. The reset click runs isMandatoryDataAdded first and isDataValid second, and each
 * failure shows its own alert.
 */
package com.talsadex.patient.UI.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Fonts;

public class ResetPasswordDialogFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

    // screen tracking for Analytics
    private static final String screenTitle  = "Reset Password View";

    private CheckBox showPasswordCheckbox;
    private EditText currentPasswordEditText, newPasswordEditText, confirmPasswordEditText;
    /**
     * Must be set by the caller before the reset button is pressed; this class only reads it in
     * the reset click.
     */
    public ResetPasswordDelegate resetPasswordDelegate;

    public ResetPasswordDialogFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog changePasswordDialog = new Dialog(getActivity());
        // Must precede setContentView, or the window rejects the feature.
        changePasswordDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        LinearLayout changePasswordDialogView = (LinearLayout) layoutInflater.inflate(R.layout.fragment_reset_password_dialog, null, false);
        currentPasswordEditText = (EditText) changePasswordDialogView.findViewById(R.id.fragment_reset_password_edittext_current_password);
        newPasswordEditText = (EditText) changePasswordDialogView.findViewById(R.id.fragment_reset_password_edittext_new_password);
        confirmPasswordEditText = (EditText) changePasswordDialogView.findViewById(R.id.fragment_reset_password_edittext_confirm_password);
        TextView changePasswordTitleText = (TextView) changePasswordDialogView.findViewById(R.id.resetPasswordTitle);
        Button cancelButton = (Button) changePasswordDialogView.findViewById(R.id.fragment_reset_password_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button resetButton = (Button) changePasswordDialogView.findViewById(R.id.fragment_reset_password_button_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMandatoryDataAdded()) {
                    if (isDataValid()) {
                        // Passes the raw text, not the trimmed text used in the checks: a new
                        // password "abc " with confirm "abc" passes the match, and "abc " is sent.
                        resetPasswordDelegate.resetPassword(currentPasswordEditText.getText().toString(), newPasswordEditText.getText().toString());
                        // Closes only after a successful hand-off; when a check fails the dialog
                        // stays open behind the alert so the user can correct the fields.
                        dismiss();
                    }
                    else {
                        new AlertDialog.Builder(getActivity()).setTitle("Error").setMessage("Confirm password does not match the new password").setPositiveButton("Ok", null).show();
                    }
                }
                else {
                    new AlertDialog.Builder(getActivity()).setTitle("Error").setMessage("Please enter all the password fields").setPositiveButton("Ok", null).show();
                }
            }
        });
        showPasswordCheckbox = (CheckBox) changePasswordDialogView.findViewById(R.id.fragment_reset_password_checkbox_show_password);
        showPasswordCheckbox.setOnCheckedChangeListener(this);

        Fonts.setFont(getActivity(), changePasswordTitleText, 1);
        Fonts.setFont(getActivity(), resetButton, 1);
        Fonts.setFont(getActivity(), cancelButton, 1);
        Fonts.setFont(getActivity(), currentPasswordEditText, 2);
        Fonts.setFont(getActivity(), newPasswordEditText, 2);
        Fonts.setFont(getActivity(), confirmPasswordEditText, 2);

        changePasswordDialog.setContentView(changePasswordDialogView);
        Common.trackGoogleAnalytics(getActivity(),screenTitle);
        return changePasswordDialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // INVISIBLE rather than GONE keeps the field's space, so the layout does not jump; its
            // text is kept but is no longer checked.
            confirmPasswordEditText.setVisibility(View.INVISIBLE);
        }
        else {
            newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordEditText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts a field holding only whitespace as empty, so "   " fails. Which fields are required
     * depends on the checkbox at the moment of the click: two when checked, three when not.
     */
    private boolean isMandatoryDataAdded() {

        boolean isAllDataAdded = true;

        if (showPasswordCheckbox.isChecked()) {
            if (currentPasswordEditText.getText().toString().trim().length() == 0 || newPasswordEditText.getText().toString().trim().length() == 0) {
                isAllDataAdded = false;
            }
        }
        else {
            if (currentPasswordEditText.getText().toString().trim().length() == 0 || newPasswordEditText.getText().toString().trim().length() == 0 || confirmPasswordEditText.getText().toString().trim().length() == 0) {
                isAllDataAdded = false;
            }
        }
        return isAllDataAdded;
    }

    /**
     * Compares the trimmed new and confirm values only when the confirm field is in use; with the
     * checkbox checked the result is always true.
     */
    private boolean isDataValid(){
        boolean isDataValid = true;
        if (!showPasswordCheckbox.isChecked()) {
            if (!newPasswordEditText.getText().toString().trim().equals(confirmPasswordEditText.getText().toString().trim())) {
                isDataValid = false;
            }
        }
        return isDataValid;
    }

    public interface ResetPasswordDelegate {
        public void changePasswordScreenDismissed();
        public void resetPassword(String oldPassword, String newPassword);
    }
}
