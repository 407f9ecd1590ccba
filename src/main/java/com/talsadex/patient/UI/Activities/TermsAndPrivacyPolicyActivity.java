/*
 * Shows a terms or privacy page in a web view, loaded from a URL or from an HTML string passed in
 * the launching intent's extras, in one of two modes set by the Readable extra. In readable mode
 * it is a plain viewer that back closes. Otherwise it is an onboarding step with a step counter,
 * accept and decline buttons and no action bar, where back only shows a warning. Accepting records
 * the acceptance with the therapy manager, sets an OK result and replaces this screen with the
 * loading screen; declining opens a separate decline screen and passes it the current step number.
 */
package com.talsadex.patient.UI.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.ObservableWebView;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Fonts;

public class TermsAndPrivacyPolicyActivity extends IHH_BaseActivity {

    /**
     * Used in pixels, as setMargins takes them, for the left, right and bottom margins of the
     * terms layout in onboarding mode.
     */
    private static final int MARGIN_50 = 50;
    public static final String TERMS_AND_CONDITIONS_HTML_FILE_PATH = "";
    public static final String TERMS_HTML_FILE_PATH = "file:///android_asset/terms.html";
    public static final String PRIVACY_POLICY_HTML_FILE_PATH = "file:///android_asset/privacy.html";

    /**
     * Extra keys read in onCreate; callers must put their values under these exact strings.
     */
    public static String ACTIVITY_TITLE_KEY = "Title";
    public static String HTML_CONTENT_INTENT_KEY = "htmlContent";
    public static String WEB_URL_INTENT_KEY = "WebUrl";
    public static String ACTIVITY_FLAG_IS_READABLE = "Readable";
    /**
     * Key under which the step number is sent on to DeclineTermsActivity.
     */
    public static String STEP_NUMBER_INTENT_KEY = "stepNumber";
    private Button acceptTermsButton, declineTermsButton;
    /**
     * Starts true, but whenever extras exist it is overwritten by getBoolean, which yields false
     * for a missing key, so a launch with extras but no Readable flag lands in onboarding mode.
     */
    private boolean isTermsAndConditionsReadable = true;
    private TextView stepNumberTextview;
    /**
     * Only set in onboarding mode; in readable mode it stays 0.
     */
    private int stepNumber;
    private Dialog declineDialog;
    private View declineDialogView;

    private ObservableWebView webView;
    private String webUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_privacy_policy);

        // Only on API level 26 exactly is the orientation left unspecified; every other version is
        // locked to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        webView = (ObservableWebView) findViewById(R.id.activity_terms_policy_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Installs the client below so that links open inside this web view instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewCallback());

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            setTitle(bundle.getString(ACTIVITY_TITLE_KEY));
            Common.trackGoogleAnalytics(this, bundle.getString(ACTIVITY_TITLE_KEY));

            isTermsAndConditionsReadable = bundle.getBoolean(ACTIVITY_FLAG_IS_READABLE);

            // A URL wins when both keys are present; with neither key the web view stays blank.
            if (bundle.containsKey(WEB_URL_INTENT_KEY)) {
                webUrl = bundle.getString(WEB_URL_INTENT_KEY);
                loadUrl();

            } else if (bundle.containsKey(HTML_CONTENT_INTENT_KEY)) {
                String htmlContent = bundle.getString(HTML_CONTENT_INTENT_KEY);
                loadData(htmlContent);
            }
        }

        declineTermsButton = (Button) findViewById(R.id.decline_terms_button);
        Fonts.setFont(this, declineTermsButton, 1);
        acceptTermsButton = (Button) findViewById(R.id.accept_terms_button);
        Fonts.setFont(this, acceptTermsButton, 1);

        final RelativeLayout termsLayout = (RelativeLayout) findViewById(R.id.terms_layout);
        LinearLayout onboardLinearLayout = (LinearLayout) findViewById(R.id.terms_onboard_linear_layout);

        if (isTermsAndConditionsReadable) {
            acceptTermsButton.setVisibility(View.GONE);
            declineTermsButton.setVisibility(View.GONE);
            onboardLinearLayout.setVisibility(View.GONE);
        } else {
            acceptTermsButton.setVisibility(View.VISIBLE);
            declineTermsButton.setVisibility(View.VISIBLE);
            onboardLinearLayout.setVisibility(View.VISIBLE);
            // Gives the terms layout 50 px margins on the left, right and bottom and none on top,
            // then asks for a new layout pass so the change shows.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(MARGIN_50, 0, MARGIN_50, MARGIN_50);
            termsLayout.setLayoutParams(layoutParams);
            termsLayout.requestLayout();

            stepNumberTextview = (TextView) findViewById(R.id.terms_step_num_textview);
            // The counter starts at 1 and moves to 2 when the first entry of WelcomeActivity.steps
            // is true; for example true with noOfSteps 3 shows "2/3".
            stepNumber = 1;
            if (WelcomeActivity.steps.get(0)) {
                stepNumber = stepNumber + 1;
            }

            stepNumberTextview.setText(stepNumber + "/" + WelcomeActivity.noOfSteps);

            getSupportActionBar().hide();
        }

        acceptTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells a caller started for result that the terms were accepted.
                setResult(RESULT_OK);
                // Acceptance is recorded before leaving, so the loading screen that follows runs
                // after the manager has been told.
                TherapyManager.getSharedInstance().termsAndConditionsAccepted();
                showLoadingScreen();
            }
        });

        declineTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens DeclineTermsActivity on top; this screen stays on the back stack under it.
                showDeclineDialog();
            }
        });
    }

    private void loadData(String htmlContent) {
        // An empty string loads nothing and leaves the current page.
        if (!htmlContent.isEmpty()) {
            // Loaded as text, not as a URL-encoded data URL, so '#' and '%' in the page stay as
            // written.
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
        }
    }

    private void loadUrl() {
        // An empty URL skips loading.
        if (!webUrl.equals("")) {
            webView.loadUrl(webUrl);
        }
    }


    /**
     * Returning false from shouldOverrideUrlLoading lets the web view itself load every link the
     * page follows.
     */
    private class WebViewCallback extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * finish() is called before the loading screen starts, which removes this screen from the back
     * stack so back from the loading screen does not return here.
     */
    private void showLoadingScreen() {

        Intent intent = new Intent(this, LoadingActivity.class);
        finish();
        startActivity(intent);
        // Replaces the default transition with a slide from right to left.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void showDeclineDialog() {

        Intent intent = new Intent(this, DeclineTermsActivity.class);
        intent.putExtra(STEP_NUMBER_INTENT_KEY, stepNumber);
        startActivity(intent);
    }

    private void declineConfirmed() {

        declineDialog.dismiss();

        // Reported to the caller before the session is logged out.
        setResult(RESULT_CANCELED);

        UserSessionManager.getSharedUserSessionManager().logoutUser(false, null);

        finish();
    }

    @Override
    public void onBackPressed() {

        // Back only works in readable mode; in onboarding mode the user must accept or decline.
        if (isTermsAndConditionsReadable) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, getResources().getString(R.string.terms_and_conditions_accept_warn), Toast.LENGTH_SHORT).show();
        }
    }
}
