package com.talsadex.patient.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UserLoginDataManager;
import com.talsadex.patient.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Start of onboarding. It works out which steps this user needs and opens the first one; the later
 * screens number themselves "n/N" from steps and noOfSteps.
 */
public class WelcomeActivity extends IHH_BaseActivity {

    /**
     * steps[0]: the password must be changed (restricted session); steps[1]: the terms are not yet
     * accepted.
     */
    public static List<Boolean> steps = new ArrayList<>(Arrays.asList(false, false));
    /**
     * Counted steps: change password and terms when needed, loading, and the last (start workout).
     */
    public static int noOfSteps = 2;

    private static final String screenTitle = "Welcome View";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isActionBarNotPresent = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        boolean changePassword = UserLoginDataManager.getSharedInstance().isRestricted();
        boolean acceptTerms = !TherapyManager.getSharedInstance().isTermsAndConditionsAccepted();
        steps = new ArrayList<>(Arrays.asList(changePassword, acceptTerms));
        noOfSteps = 2 + (changePassword ? 1 : 0) + (acceptTerms ? 1 : 0);

        Button continueButton = (Button) findViewById(R.id.welcome_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFirstStep();
            }
        });
        screenName = screenTitle;
    }

    private void openFirstStep() {
        Intent intent;
        if (steps.get(0)) {
            intent = new Intent(this, ChangePasswordActivity.class);
        } else if (steps.get(1)) {
            intent = new Intent(this, TermsAndPrivacyPolicyActivity.class);
            intent.putExtra(TermsAndPrivacyPolicyActivity.WEB_URL_INTENT_KEY, TermsAndPrivacyPolicyActivity.TERMS_HTML_FILE_PATH);
            intent.putExtra(TermsAndPrivacyPolicyActivity.ACTIVITY_TITLE_KEY, getString(R.string.activity_login_terms_n_conditions_title));
            intent.putExtra(TermsAndPrivacyPolicyActivity.ACTIVITY_FLAG_IS_READABLE, false);
        } else {
            intent = new Intent(this, LoadingActivity.class);
        }
        finish();
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
