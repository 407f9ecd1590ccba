/*
 * Shows a password-reset request dialog prefilled with an email, sends the typed address through
 * SignInManager's forgotPassword, and reports the outcome with a toast. The dialog is built by
 * hand in onCreateDialog, so the title bar is removed on the window before content is set. The
 * send click checks the email locally before making the request. The reply arrives in a listener
 * that looks up the activity again each time, because the fragment may be detached by then.
 */
package com.talsadex.patient.UI.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsadex.patient.Manager.SignInManager;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Fonts;

public class ForgotPasswordDialogFragment extends DialogFragment {

    /**
     * Screen name logged to analytics each time a dialog is created, so a dialog rebuilt after
     * rotation is logged again.
     */
    private static final String screenTitle = "Forgot Password View";

    public ForgotPasswordDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog forgotDialog = new Dialog(getActivity());
        // requestFeature must run before setContentView below, or the window rejects the feature.
        forgotDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        LinearLayout forgotDialogView = (LinearLayout) layoutInflater.inflate(R.layout.fragment_forgot_password_dialog, null, false);
        TextView titleTV = (TextView) forgotDialogView.findViewById(R.id.reset_your_password_title_textview);
        TextView descriptionTV = (TextView) forgotDialogView.findViewById(R.id.reset_your_password_description_textview);
        final EditText emailET = (EditText) forgotDialogView.findViewById(R.id.fragment_forgot_password_edit_text_email);

        // Callers must pass an arguments bundle; a missing "email_id" key yields null, which
        // leaves the field empty.
        emailET.setText(getArguments().getString("email_id"));

        Button sendButton = (Button) forgotDialogView.findViewById(R.id.fragment_forgot_password_button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or malformed address makes the click do nothing: no request is sent and
                // no message is shown.
                if (emailET.getText().length() != 0 && Common.isValidEmail(emailET.getText().toString())) {
                    SignInManager.getSharedInstance().forgotPassword(emailET.getText().toString(), new SignInManager.SignInManagerListener() {
                        @Override
                        public void onCompletion(AppError appError) {

                            // Any code other than NO_ERROR counts as a failure and gets the same
                            // generic toast.
                            if (appError.getErrorCode() == AppError.NO_ERROR) {
                                // The listener may fire after the fragment is detached, when
                                // getActivity returns null and no toast can be built.
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.password_reset_success), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.password_reset_failure), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // The dialog closes on both success and failure, so the user can't
                            // retry without reopening it. The reply may come after the user left the
                            // screen (its state already saved) or turned it (this fragment detached,
                            // its dialog already gone).
                            if (getActivity() != null) {
                                dismissAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        });

        Button cancelButton = (Button) forgotDialogView.findViewById(R.id.fragment_forgot_password_button_cancel);
        // Cancel uses plain dismiss because it runs on a click, while the fragment is attached and
        // its state is live.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Fonts.setFont(getActivity(), titleTV, 1);
        Fonts.setFont(getActivity(), descriptionTV, 2);
        Fonts.setFont(getActivity(), emailET, 2);
        Fonts.setFont(getActivity(), sendButton, 1);
        Fonts.setFont(getActivity(), cancelButton, 1);

        forgotDialog.setContentView(forgotDialogView);

        Common.trackGoogleAnalytics(getActivity(), screenTitle);
        return forgotDialog;
    }

}
