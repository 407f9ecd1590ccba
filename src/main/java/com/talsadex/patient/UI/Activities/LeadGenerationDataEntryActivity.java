/*
 * Collects a first name, last name, username and optional event code into a lead resource and
 * submits it. One text watcher serves all four fields: each change copies every field into the
 * resource and turns the continue button green or gray according to SignInManager's validity
 * check. On continue, a valid lead is posted with the entered code or the configured default
 * campaign code, sent on to the clinic map screen when leads go by clinic, or refused with an
 * error dialog. Posting shows a spinner and maps each handled error code to a dialog; on success
 * it opens the instruction screen and finishes.
 */
package com.talsadex.patient.UI.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsadex.patient.Manager.SignInManager;
import com.talsadex.patient.Model.IHHAPI_LeadResource;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Fonts;

import java.util.UUID;

public class LeadGenerationDataEntryActivity extends IHH_BaseActivity implements View.OnClickListener, TextWatcher {

    private Button continueButton;
    private ImageView closeButton;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText userNameEditText;
    private EditText eventCodeEditText;

    private TextView firstNameTextView;
    private TextView lastNameTextView;
    private TextView userNameTextView;
    private TextView eventCodeTextView;

    private ImageView loadingIndicatorImage;
    private AnimationDrawable loadingAnimation;


    /**
     * One resource per screen visit; its id is set once in onCreate and its other fields are
     * overwritten by afterTextChanged, so a retried post reuses the same id.
     */
    private IHHAPI_LeadResource leadResource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because the base class reads it there to hide the action bar.
        isActionBarNotPresent = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_generation_data_entry);

        leadResource = new IHHAPI_LeadResource();
        leadResource.setId(UUID.randomUUID().toString());
        setupViews();
    }

    private void setupViews() {
        continueButton = (Button) findViewById(R.id.lead_generation_button_continue);
        continueButton.setOnClickListener(this);

        closeButton = (ImageView) findViewById(R.id.lead_generation_button_close);
        closeButton.setOnClickListener(this);

        firstNameEditText = (EditText) findViewById(R.id.lead_generation_edit_first_name);
        firstNameEditText.addTextChangedListener(this);

        lastNameEditText = (EditText) findViewById(R.id.lead_generation_edit_last_name);
        lastNameEditText.addTextChangedListener(this);

        userNameEditText = (EditText) findViewById(R.id.lead_generation_edit_user_name);
        userNameEditText.addTextChangedListener(this);

        eventCodeEditText = (EditText) findViewById(R.id.lead_generation_edit_event_code);
        eventCodeEditText.addTextChangedListener(this);

        loadingIndicatorImage = (ImageView) findViewById(R.id.activity_lead_generation_data_entry_loading_indicator_image);
        // The indicator's background in the layout must be an animation drawable, or this cast
        // fails.
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();

        firstNameTextView = (TextView) findViewById(R.id.lead_generation_text_first_name);
        lastNameTextView = (TextView) findViewById(R.id.lead_generation_text_last_name);
        userNameTextView = (TextView) findViewById(R.id.lead_generation_text_user_name);
        eventCodeTextView = (TextView) findViewById(R.id.lead_generation_text_event_code);

        if(SignInManager.getSharedInstance().getLeadGeneration()!=null){
            // The event code is labelled optional under the same two conditions that let
            // continueClicked go on without one: a non-empty default campaign code, or leads by
            // clinic with at least one clinic.
            if((SignInManager.getSharedInstance().getLeadGeneration().getDefaultCampaignCode()!=null && !SignInManager.getSharedInstance().getLeadGeneration().getDefaultCampaignCode().isEmpty())
                    ||(SignInManager.getSharedInstance().getLeadGeneration().isLeadsByClinic() && SignInManager.getSharedInstance().getLeadGeneration().getClinics().size()>0)){
                eventCodeEditText.setHint(R.string.hint_optional);
            }
        }

        Fonts.setFont(this, firstNameEditText, 2);
        Fonts.setFont(this, lastNameEditText, 2);
        Fonts.setFont(this, userNameEditText, 2);
        Fonts.setFont(this, eventCodeEditText, 2);

        Fonts.setFont(this, firstNameTextView, 2);
        Fonts.setFont(this, lastNameTextView, 2);
        Fonts.setFont(this, userNameTextView, 2);
        Fonts.setFont(this, eventCodeTextView, 2);

        Fonts.setFont(this, continueButton, 1);

    }

    @Override
    public void onClick(View v) {
        // Only the close and continue views register this listener.
        switch (v.getId()) {
            case R.id.lead_generation_button_close:
                finish();
                break;

            case R.id.lead_generation_button_continue:
                continueClicked();
                break;
        }
    }

    private void continueClicked() {
        // Validity is checked again here because the button stays clickable when it is gray.
        if (SignInManager.getSharedInstance().isLeadResourceValid(leadResource)) {
            // Branch order example: an entered code ABC is posted as is; with no code and a
            // default of X, X is copied into the resource and posted; with no code, no default and
            // leads by clinic with two clinics, the map opens; anything else shows the event code
            // error.
            if (leadResource.getCampaignCode()!=null && !leadResource.getCampaignCode().isEmpty()) {
                postLeadResource();
            } else if(SignInManager.getSharedInstance().getLeadGeneration()!=null && SignInManager.getSharedInstance().getLeadGeneration().getDefaultCampaignCode()!=null && !SignInManager.getSharedInstance().getLeadGeneration().getDefaultCampaignCode().isEmpty()) {
                // The default is written into the resource, but the next text change resets the
                // code to null if the field is still empty.
                leadResource.setCampaignCode(SignInManager.getSharedInstance().getLeadGeneration().getDefaultCampaignCode());
                postLeadResource();
            } else if(SignInManager.getSharedInstance().getLeadGeneration()!=null && SignInManager.getSharedInstance().getLeadGeneration().isLeadsByClinic() && SignInManager.getSharedInstance().getLeadGeneration().getClinics().size()>0){
                // This screen stays open under the map screen, unlike the instruction path, which
                // finishes it.
                showLeadGenerationMapScreen();
            } else {
                Dialog dialog = Common.createAlertDialog(this, "", getString(R.string.error_message_lead_generation_event_code), "Ok", null, null, null, null, null);
                dialog.show();
            }

        } else {
            Dialog dialog = Common.createAlertDialog(this, "", getString(R.string.error_message_lead_generation_400), "Ok", null, null, null, null, null);
            dialog.show();
        }
    }

    private void postLeadResource() {
        showSpinner();
        SignInManager.getSharedInstance().postLeadResource(leadResource, new SignInManager.SignInManagerListener() {
            @Override
            public void onCompletion(AppError error) {
                // The spinner is hidden first, whatever the outcome.
                hideSpinner();
                // Success moves on; each of the other handled codes shows one dialog, using the
                // lead generation 409, 404 and 400 messages for conflict, not found and bad
                // request.
                if (error.getErrorCode() == AppError.NO_ERROR) {
                    // Lead posted successfully
                    showLeadGenerationInstructionScreen();
                } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_NETWORK) {
                    Dialog dialog = Common.createAlertDialog(LeadGenerationDataEntryActivity.this, "", getString(R.string.error_message_no_network), "Ok", null, null, null, null, null);
                    dialog.show();
                } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_RESOURCE_UPDATE_CONFLICT) {
                    Dialog dialog = Common.createAlertDialog(LeadGenerationDataEntryActivity.this, "", getString(R.string.error_message_lead_generation_409), "Ok", null, null, null, null, null);
                    dialog.show();
                } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_RESOURCE_NOT_FOUND) {
                    Dialog dialog = Common.createAlertDialog(LeadGenerationDataEntryActivity.this, "", getString(R.string.error_message_lead_generation_404), "Ok", null, null, null, null, null);
                    dialog.show();

                } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_INTERNAL_ERROR) {
                    Dialog dialog = Common.createAlertDialog(LeadGenerationDataEntryActivity.this, "", getString(R.string.error_message_unexpected_error), "Ok", null, null, null, null, null);
                    dialog.show();

                } else if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_BAD_REQUEST) {
                    Dialog dialog = Common.createAlertDialog(LeadGenerationDataEntryActivity.this, "", getString(R.string.error_message_lead_generation_400), "Ok", null, null, null, null, null);
                    dialog.show();
                }
            }
        });
    }

    private void showLeadGenerationInstructionScreen() {
        Intent intent = new Intent(LeadGenerationDataEntryActivity.this, LeadGenerationInstructionActivity.class);
        startActivity(intent);
        // Finished so that back from the instruction screen cannot return to this form.
        finish();
    }

    private void showLeadGenerationMapScreen() {
        Intent intent = new Intent(LeadGenerationDataEntryActivity.this, LeadGenerationMapActivity.class);
        // Passed as an extra, so the map screen receives the current names and username with the
        // campaign code still unset.
        intent.putExtra("leadResource",leadResource);
        startActivity(intent);

    }

    private void showSpinner() {
        loadingIndicatorImage.setVisibility(View.VISIBLE);
        loadingAnimation.start();
    }

    private void hideSpinner() {
        loadingIndicatorImage.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The Editable argument is ignored because one watcher serves four fields; all of them are
        // reread and trimmed on every change.
        leadResource.setFirstName(firstNameEditText.getText().toString().trim());
        leadResource.setLastName(lastNameEditText.getText().toString().trim());
        leadResource.setUsername(userNameEditText.getText().toString().trim());
        // Blank or all-space input is stored as null, so three spaces become null and
        // continueClicked falls through to the default code or clinic branches.
        leadResource.setCampaignCode(eventCodeEditText.getText().toString().trim().isEmpty() ? null : eventCodeEditText.getText().toString().trim());

        if (SignInManager.getSharedInstance().isLeadResourceValid(leadResource)) {
            continueButton.setBackgroundResource(R.drawable.green_button_rounded_corner_background);
        } else {
            continueButton.setBackgroundResource(R.drawable.gray_button_rounded_corner_background);
        }
    }


}
