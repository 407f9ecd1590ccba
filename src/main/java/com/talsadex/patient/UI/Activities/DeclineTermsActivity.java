package com.talsadex.patient.UI.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.R;

/**
 * Opened when the user declines the terms during onboarding: explains that the app can't be used
 * without them. Back returns to the terms; Decline signs the user out.
 */
public class DeclineTermsActivity extends IHH_BaseActivity {

    private static final String screenTitle = "Decline Terms View";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isActionBarNotPresent = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decline_terms);

        int stepNumber = getIntent().getIntExtra(TermsAndPrivacyPolicyActivity.STEP_NUMBER_INTENT_KEY, 1);
        TextView stepNumberTextView = (TextView) findViewById(R.id.decline_terms_step_num_textview);
        stepNumberTextView.setText(stepNumber + "/" + WelcomeActivity.noOfSteps);

        Button backButton = (Button) findViewById(R.id.decline_terms_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button declineButton = (Button) findViewById(R.id.decline_terms_decline_button);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logout broadcast takes every open screen back to sign-in.
                UserSessionManager.getSharedUserSessionManager().logoutUser(false, null);
                finish();
            }
        });
        screenName = screenTitle;
    }
}
