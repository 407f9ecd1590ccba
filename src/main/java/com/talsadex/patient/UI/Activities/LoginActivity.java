/*
 * Runs the sign-in screen: it requests storage permission, moves the logo after a two-second
 * delay, and then asks SignInManager whether lead-generation details exist, which decides between
 * the credentials form and the new-user form. Sign-in checks the fields and calls SignInManager.
 * On success it either starts the onboarding flow or downloads therapy data before opening
 * HomeActivity. Launch extras are kept and forwarded to HomeActivity, and a username and password
 * in the extras fill the form and sign in at once. A local "OnboardComplete" broadcast registered
 * in onCreate opens the home screen when onboarding finishes, and a tap sequence on three buttons
 * lets the API base URL be switched.
 */
package com.talsadex.patient.UI.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsadex.patient.Manager.APIManager;
import com.talsadex.patient.Manager.ReminderManager;
import com.talsadex.patient.Manager.RuntimePermissionManager;
import com.talsadex.patient.Manager.SignInManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UsageDataManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.CustomProgressDialog;
import com.talsadex.patient.UI.Fragments.EasterEggURLOptionsFragment;
import com.talsadex.patient.UI.Fragments.ForgotPasswordDialogFragment;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.Fonts;

/**
 * Acts as its own click listener for the sign-in reveal, close, new-user and three API-switch
 * buttons. It also acts as the delegate that receives the URL choice from
 * EasterEggURLOptionsFragment through setSelection.
 */
public class LoginActivity extends IHH_BaseActivity implements  View.OnClickListener, EasterEggURLOptionsFragment.EasterEggURLSelectionDelegate{

    EditText emailEditText, passwordEditText;

    /**
     * Request code passed with each storage-permission check in this screen, both at creation and
     * when sign-in is tried without the grant.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 200;

    ImageView logoImageview;
    LinearLayout detailsLinearLayout;
    private LinearLayout credentialsLayout;
    private LinearLayout newUserLayout;
    private Button newUserButton;
    private TextView versionTextView;
    private Button buttonSignIn;
    private ProgressDialog progressDialog;

    private TextView buttonClose;

    // MARK: - String Constants
    private static final String screenTitle = "Sign In View";
    /**
     * Milliseconds to wait after creation before logoMoveAnimation starts. The session and
     * lead-generation check waits for that animation to end, so this also delays which form is
     * chosen.
     */
    private final int DELAY_LENGTH = 2000;
    private String DEBUG_TAG = "LoginActivity";

    // MARK: - Member variables
    private Bundle bundle;
    /**
     * Created by initialiseBroadcastReceiver before it is registered; the same instance is passed
     * to both register and unregister.
     */
    private BroadcastReceiver broadcastReceiver;

    // MARK: - Easter egg variables
    int apiSwitchSequenceIndex = 0;
    /**
     * Button numbers that must be tapped in this order; apiSwitchSequenceIndex points at the next
     * expected entry.
     */
    int[] apiSwitchSequence = {1,2,2,2,3,3,3};

    /**
     * Choices returned by the URL options fragment through setSelection: the first three map to
     * fixed base URLs, and others asks the user to type one.
     */
    public enum URLSelection {
        production,
        feature,
        qa,
        others
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when the base activity's own
        // creation runs.
        isActionBarNotPresent = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Check if the app has permission to write to external storage
        RuntimePermissionManager.getInstance().checkMandatoryPermission(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.storage_rationale), STORAGE_PERMISSION_REQUEST_CODE);

        // Check incoming extras
        if(getIntent().getExtras()!= null && !getIntent().getExtras().isEmpty()) {
            // Kept so openHomeActivity can forward the same extras to HomeActivity after sign-in
            // or onboarding.
            this.bundle = getIntent().getExtras();
        }

        logoImageview= (ImageView) findViewById(R.id.activity_login_ihh_logo);

        // A zero-duration translation with fill-after moves the logo 80 pixels down at once and
        // holds it there until logoMoveAnimation replaces it.
        TranslateAnimation anim = new TranslateAnimation( 0, 0 , 0 , 80);
        anim.setFillAfter(true);
        anim.setDuration(0);

        logoImageview.startAnimation(anim);

        detailsLinearLayout = (LinearLayout) findViewById(R.id.login_activity_layout_details);
        credentialsLayout = (LinearLayout) findViewById(R.id.activity_login_layout_credentials);

        buttonClose = (TextView) findViewById(R.id.activity_login_close);
        buttonClose.setTextColor(Color.BLACK);
        buttonClose.setOnClickListener(this);

        newUserLayout = (LinearLayout) findViewById(R.id.login_activity_layout_new_user);

        emailEditText = (EditText) findViewById(R.id.activity_login_textview_email);
        passwordEditText = (EditText) findViewById(R.id.activity_login_textview_password);
        versionTextView = (TextView) findViewById(R.id.activity_login_text_version);

        setAppVersion();

        // set custom fonts
        Fonts.setFont(this, emailEditText, 2);
        Fonts.setFont(this, passwordEditText, 2);
        Fonts.setFont(this, versionTextView, 1);

        // Register button
        final Button signInButton = (Button) findViewById(R.id.activity_login_button_sign_up);

        newUserButton = (Button) findViewById(R.id.login_activity_button_new_user);
        newUserButton.setOnClickListener(this);

        buttonSignIn = (Button) findViewById(R.id.activity_login_button_sign_in);
        buttonSignIn.setOnClickListener(this);

        Fonts.setFont(this, signInButton, 1);
        Fonts.setFont(this, newUserButton, 1);

        // Pressing Enter on the password field clicks the sign-up id button, whose listener calls
        // signInClicked, so Enter submits the form.
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    signInButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // One dialog serves as the lead-generation spinner, the sign-in progress and the therapy
        // download progress; showSpinner and hideSpinner use the same instance.
        this.progressDialog = CustomProgressDialog.init(this, "");

        // Started after DELAY_LENGTH; its end runs the session and lead-generation check that
        // picks the visible form.
        final Animation logoMoveAnimation = AnimationUtils.loadAnimation(this, R.anim.login_logo_animation);

        logoMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (animation == logoMoveAnimation) {

                    // Confirm that we don't have a valid login session
                    if (UserSessionManager.getSharedUserSessionManager().isSessionValid() == false) {
                        //  Check if we have lead gen details
                        showSpinner();
                        // When a session is valid no form is chosen here, because onResume routes
                        // that user to onboarding or home.
                        SignInManager.getSharedInstance().checkLeadGeneration(new SignInManager.CheckLeadGenerationCompleteListener() {
                            @Override
                            public void onComplete(boolean isRegisteredUser) {
                                hideSpinner();
                                // A username extra keeps the credentials form that onCreate
                                // already showed, so this callback cannot switch it away.
                                // Otherwise isRegisteredUser true shows the new-user layout and
                                // false shows the credentials form.
                                if(getIntent().getExtras()!= null && !getIntent().getExtras().isEmpty() && getIntent().getExtras().containsKey("username")) {
                                    toggleViews(true);
                                } else {
                                    toggleViews(!isRegisteredUser);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        Handler delayAnimationHandler = new Handler();
        delayAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                    logoImageview.startAnimation(logoMoveAnimation);
            }
        }, DELAY_LENGTH);

        // This button, not buttonSignIn, submits the credentials; buttonSignIn only reveals the
        // form in onClick.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInClicked();
            }
        });

        final Button forgotPasswordButton = (Button) findViewById(R.id.activity_login_button_forgot_password);
        Fonts.setFont(this, forgotPasswordButton, 2);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    showForgotPasswordDialog();
            }
        });

        TextView instructionsTextView = (TextView) findViewById(R.id.activity_login_textview_instructions);
        Fonts.setFont(this, instructionsTextView, 1);

        SpannableString instructionText = new SpannableString ( getResources().getString(R.string.activity_login_textview_instruct_label) );
        // Span positions are fixed character offsets into the string resource: 34 to 51 links the
        // terms page. Rewording or translating that text shifts which characters are clickable.
        instructionText.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {

                Intent intent = new Intent(LoginActivity.this, TermsAndPrivacyPolicyActivity.class);
                intent.putExtra(TermsAndPrivacyPolicyActivity.WEB_URL_INTENT_KEY, "file:///android_asset/terms.html");
                intent.putExtra(TermsAndPrivacyPolicyActivity.ACTIVITY_TITLE_KEY, getResources().getString(R.string.activity_login_terms_n_conditions_title));
                intent.putExtra(TermsAndPrivacyPolicyActivity.ACTIVITY_FLAG_IS_READABLE, true);
                startActivity(intent);
            }
        }, 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Terms substring is hyperlinked.
        instructionText.setSpan(new ForegroundColorSpan(Color.BLACK), 34, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The privacy link runs from offset 56 to length minus one; the end is exclusive, so the
        // last character is not part of the link.
        instructionText.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {

                Intent intent = new Intent(LoginActivity.this, TermsAndPrivacyPolicyActivity.class);
                intent.putExtra(TermsAndPrivacyPolicyActivity.WEB_URL_INTENT_KEY, "file:///android_asset/privacy.html");
                intent.putExtra(TermsAndPrivacyPolicyActivity.ACTIVITY_TITLE_KEY, getResources().getString(R.string.activity_login_privacy_policy_title));
                intent.putExtra(TermsAndPrivacyPolicyActivity.ACTIVITY_FLAG_IS_READABLE, true);
                startActivity(intent);

            }
        }, 56, instructionText.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Privacy policy substring is hyperlinked.
        instructionText.setSpan(new ForegroundColorSpan(Color.BLACK), 56, instructionText.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        instructionsTextView.setText(instructionText);
        // LinkMovementMethod makes the ClickableSpans respond to taps; without it the coloured
        // text would not open anything.
        instructionsTextView.setMovementMethod(LinkMovementMethod.getInstance());


        // The three API-switch buttons go through onClick into apiSwitchTapped, which counts them
        // against apiSwitchSequence.
        Button switchAPIButton1 = (Button) findViewById(R.id.api_switch_button_1);
        switchAPIButton1.setOnClickListener(this);

        Button switchAPIButton2 = (Button) findViewById(R.id.api_switch_button_2);
        switchAPIButton2.setOnClickListener(this);

        Button switchAPIButton3 = (Button) findViewById(R.id.api_switch_button_3);
        switchAPIButton3.setOnClickListener(this);

        // Extras carrying a username fill both fields and sign in immediately when both values are
        // non-empty. Without that key, only the last used username is filled in.
        if(getIntent().getExtras()!= null && !getIntent().getExtras().isEmpty() && getIntent().getExtras().containsKey("username")) {
            toggleViews(true);
            String username = getIntent().getExtras().getString("username");
            String password = getIntent().getExtras().getString("password");

            emailEditText.setText(username);
            passwordEditText.setText(password);

            if(username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                signInClicked();
            }

        } else {
            populateUsername();
        }

        // The receiver must exist before it is registered, so initialiseBroadcastReceiver runs
        // first. It stays registered until the broadcast arrives or the activity is destroyed.
        initialiseBroadcastReceiver();
        startBroadCastReceiverForOnboardComplete(this);

        // Update screen name.
        screenName = screenTitle;
    }

    /**
     * Shows exactly one of the credentials and new-user layouts, then makes the surrounding
     * details layout visible.
     */
    private void toggleViews(boolean shouldShowLoginScreen) {
        credentialsLayout.setVisibility(shouldShowLoginScreen ? View.VISIBLE : View.GONE);
        newUserLayout.setVisibility(shouldShowLoginScreen ? View.GONE : View.VISIBLE);

        showLoginLayout();
    }

    /**
     * Sign-in needs the storage grant; without it the permission request is raised again and
     * nothing is sent.
     */
    private void signInClicked() {
        // check for permissions
        if (RuntimePermissionManager.getInstance().hasGrantedPermission(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Perform action on click
            try{
                // getCurrentFocus can return null when no view has focus. The empty catch swallows
                // that and any other failure, so sign-in still continues with the keyboard open.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }catch(Exception e){
            }

            // On invalid input a generic alert is shown and no request is made.
            if (isValidInput()) {
                progressDialog.show();
                // On success the progress dialog stays up; signedInSuccessfully or
                // downloadTherapyDataCompleted dismisses it later.
                SignInManager.getSharedInstance().registerIHHPatient(emailEditText.getText().toString(), passwordEditText.getText().toString(),  new SignInManager.SignInManagerListener() {
                    @Override
                    public void onCompletion(AppError error) {
                        if (error.getErrorCode() == AppError.NO_ERROR) {
                            Log.d(DEBUG_TAG, "Logged in success");
                            signedInSuccessfully();
                        } else {
                            Log.d(DEBUG_TAG, "Logged in failure");
                            progressDialog.dismiss();


                            // An unauthorised request offers a shortcut to the forgot-password
                            // dialog, and unauthorised access shows a message built with the typed
                            // email. Any other error code only dismisses the progress dialog, with
                            // no message shown.
                            if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST) {
                                new AlertDialog.Builder(LoginActivity.this)
                                        .setMessage(Common.getErrorMessageForErrorCode(LoginActivity.this, error.getErrorCode(), null))
                                        .setPositiveButton(getResources().getString(R.string.fragment_button_forgot_passwprd), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showForgotPasswordDialog();
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.fragment_button_ok), null).create().show();
                            } else {
                                if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_ACCESS) {
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setMessage(Common.getErrorMessageForErrorCode(LoginActivity.this, error.getErrorCode(), emailEditText.getText().toString()))
                                            .setNeutralButton(getResources().getString(R.string.fragment_button_ok), null).create().show();
                                }
                            }
                        }
                    }
                });
            } else {


                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Please enter the required fields")

                        .setPositiveButton("Ok", null)
                        .show();
            }
        }
        else{
            RuntimePermissionManager.getInstance().checkMandatoryPermission(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.storage_rationale), STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Builds text in the form "<version label> 2.1 (<build label> 34)" from versionName and
     * versionCode. If the package lookup fails, only the version label is shown.
     */
    private void setAppVersion() {

        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionTextView.setText(getResources().getString(R.string.about_text_rate_version) + " " + packageInfo.versionName + " (" + getResources().getString(R.string.about_text_build) + " " + packageInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {

            versionTextView.setText(getResources().getString(R.string.about_text_rate_version));
        }
    }

    private void populateUsername() {
        // Set the last login username.
        emailEditText.setText(SignInManager.getSharedInstance().getLastUsername());
    }

    private void showLoginLayout() {

        detailsLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after onCreate and on every return to this screen. With a valid session the user moves
     * on at once, and while onboarding is unfinished each resume launches WelcomeActivity again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Confirm that we have a valid login session
        if (UserSessionManager.getSharedUserSessionManager().isSessionValid()) {
            // Confirm that our usage data onboarding flow is completed
            if (UsageDataManager.getSharedInstance().isOnBoardingFlowCompleted() == false) {
                startOnBoardingFlow();
            }
            else {
                openHomeActivity();
            }
        }
    }
    /**
     * buttonSignIn reveals the credentials form together with the close control, and close goes
     * back to the new-user layout. The three API buttons add to the tap sequence, and new-user
     * opens lead generation.
     */
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.activity_login_button_sign_in:
                toggleViews(true);
                buttonClose.setVisibility(View.VISIBLE);
                break;
            case R.id.activity_login_close:
                toggleViews(false);
                buttonClose.setVisibility(View.GONE);
                break;
            case R.id.api_switch_button_1:
                apiSwitchTapped(1);
                break;
            case R.id.api_switch_button_2:
                apiSwitchTapped(2);
                break;
            case R.id.api_switch_button_3:
                apiSwitchTapped(3);
                break;

            case R.id.login_activity_button_new_user:
                showLeadGenerationScreen();
                break;

        }
    }

    private void showLeadGenerationScreen() {
        startActivity(new Intent(this, LeadGenerationDataEntryActivity.class));
    }

    // MARK: - Easter egg

    private void apiSwitchTapped(int buttonNumber) {

        // Compares each tap with the next expected number in apiSwitchSequence.
        Log.d(DEBUG_TAG, "API switch button tapped:" + buttonNumber);

        int buttonNumberExpected = apiSwitchSequence[apiSwitchSequenceIndex];

        // Trace: taps 1,2,2,2,3,3,3 raise the index to 7, equal to the array length, which opens
        // the URL options and resets it. Because of that reset, the array read never passes the
        // end. A wrong tap resets to 0 and is not counted, so 1,2,1 leaves the index at 0.
        if (buttonNumberExpected == buttonNumber) {
            // Increase the sequence index & proceed

            apiSwitchSequenceIndex++;

            // Secret sequence entered by user. Show the URL options.
            if (apiSwitchSequenceIndex == apiSwitchSequence.length) {
                showSelectEasterURLOptions();
                apiSwitchSequenceIndex = 0; // Reset the sequence to 0
            }

        } else {
            // Set index back to 0
            apiSwitchSequenceIndex = 0;
        }
    }

    /**
     * Shows the options dialog; the choice comes back through setSelection on this activity.
     */
    private void showSelectEasterURLOptions() {
        FragmentManager fragmentManager = getFragmentManager();
        EasterEggURLOptionsFragment easterEggURLOptionsFragment
                = new EasterEggURLOptionsFragment();
        easterEggURLOptionsFragment.show(fragmentManager, "easterEggURLOptionsFragment");
    }

    /**
     * Asks for a custom base URL, using the current one as the hint. An invalid entry shows a
     * toast and opens the dialog again, so it repeats until Common.isValidUrl accepts the text or
     * Cancel is pressed.
     */
    private void showApiChangeDialog() {

        Log.d(DEBUG_TAG, "API switch sequence completed.");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);

        edittext.setHint(Constants.getBaseUrl());
        edittext.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        edittext.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        builder.setMessage("");
        builder.setTitle("Change the API");
        builder.setView(edittext);

        builder.setPositiveButton("Change", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String enteredURL = edittext.getText().toString();

                if (Common.isValidUrl(enteredURL)) {
                    changeAPI(enteredURL);
                } else {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.error_message_invalid_api), Toast.LENGTH_SHORT).show();
                    showApiChangeDialog();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Hide the dialog.
            }
        });

        builder.show();
    }

    /**
     * Stores the new base in APIManager and closes this screen.
     */
    private void changeAPI(String baseURL) {
        Log.d(DEBUG_TAG, "API changed to:" + baseURL);
        APIManager.getSharedAPIManager().setUserAPIBase(baseURL);
        finish();
    }

    private boolean isValidInput() {

        // Both fields must be non-empty and pass Common's email and password checks; evaluation
        // stops at the first failing test.
        return emailEditText.getText().length() != 0 && Common.isValidEmail(emailEditText.getText().toString()) && passwordEditText.getText().length() != 0 && Common.isValidPassword(passwordEditText.getText().toString());
    }

    // User has successfully signed in.
    // Hence, depending on user's onboarding state we will decide how to proceed.
    private void signedInSuccessfully() {

        // Confirm that our usage data onboarding flow is completed
        if (UsageDataManager.getSharedInstance().isOnBoardingFlowCompleted() == false) {
            // With onboarding unfinished, the login screen stays open behind WelcomeActivity, and
            // the OnboardComplete broadcast later opens home.
            progressDialog.dismiss();
            startOnBoardingFlow();
        } else {
            downloadTherapyData();
        }
    }

    // Download therapy data.
    private void downloadTherapyData() {

        // Reschedule reminder if enabled
        if (UserAppSettingsManager.getSharedInstance().remindersEnabled() == true) {
            // Alarms are rescheduled before the download starts, whatever the download's result
            // turns out to be.
            ReminderManager.getSharedInstance().rescheduleAlarms(this);

        }

        // Download therapy data.
        TherapyManager.getSharedInstance().downloadTherapyData(new TherapyManager.TherapyManagerListener() {
            @Override
            public void onCompletion(AppError appError) {
                if (appError.getErrorCode() == AppError.NO_ERROR) {
                    Log.d(DEBUG_TAG, "Download data success");
                } else {
                    Log.d(DEBUG_TAG, "Download data failed:" + appError.getErrorMessage());
                }

                // Success and failure both continue here, so a failed download still leads to the
                // home screen with only a log line.
                downloadTherapyDataCompleted();
            }

        });
    }

    // Download data completed. No matter the result, we proceed.
    private void downloadTherapyDataCompleted() {

        // Dismisses the progress dialog shown at sign-in before moving on.
        this.progressDialog.dismiss();
        startNetworkSpeedTest();
        openHomeActivity();
    }

    // Open HomeActivity from LoginActivity.
    private void openHomeActivity() {

        Intent i = new Intent(this, HomeActivity.class);

        // Forwards the launch extras saved in onCreate, if any. Finishing afterwards means the
        // back key does not return to sign-in.
        if(this.bundle != null && !this.bundle.isEmpty()) {
            i.putExtras(this.bundle);
        }
        startActivity(i);
        finish();
    }

    // Display forget your password dialog.
    private void showForgotPasswordDialog() {

        ForgotPasswordDialogFragment dialogFragment = new ForgotPasswordDialogFragment();
        Bundle args = new Bundle();
        // The typed email is handed to the fragment under the key email_id, even when it is empty.
        args.putString("email_id", emailEditText.getText().toString());
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "ForgotPasswordDialogFragment");
    }

    // Start on boarding flow for user.
    private void startOnBoardingFlow() {

        // Login is not finished here; it waits in the background for the OnboardComplete
        // broadcast.
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    // Initialising Broadcast Receiver to receive the onboarding complete message
    // and open the home screen accordingly
    private void initialiseBroadcastReceiver(){
        // On OnboardComplete the screen finishes, opens home and unregisters itself;
        // openHomeActivity also calls finish on the same activity.
        broadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // Open home screen
                finish();
                openHomeActivity();
                stopBroadCastReceiverForOnboardComplete(LoginActivity.this);
            }
        };
    }

    @Override
    protected void onDestroy() {
        // A screen that closed without the onboarding-complete broadcast (a valid session, a
        // sign-in with onboarding done, back) stops listening here.
        stopBroadCastReceiverForOnboardComplete(this);
        super.onDestroy();
    }

    // Start looking for the onboarding complete broadcast
    public void startBroadCastReceiverForOnboardComplete(Context context){
        // Listens for the app-local action OnboardComplete; the sender must broadcast through
        // LocalBroadcastManager with the same action string.
        IntentFilter intentFilter = new IntentFilter("OnboardComplete");

        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver,
                intentFilter);
    }

    // Stop listening the broadcast
    public void stopBroadCastReceiverForOnboardComplete(Context context){
        // Called from the receiver when the broadcast arrives and from onDestroy when the screen
        // closes.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    //Delegate methods
    @Override
    public void setSelection(URLSelection selectedURL) {
        // production, feature and qa switch to fixed base URLs from Constants and close the screen
        // through changeAPI; others opens the free-text dialog.
        switch (selectedURL) {
            case production:
                changeAPI(Constants.BASE_URL_PROD);
                break;

            case feature:
                changeAPI(Constants.BASE_URL_FEATURE);
                break;

            case qa:
                changeAPI(Constants.BASE_URL_QA);
                break;

            case others:
                showApiChangeDialog();
                break;

        }

    }

    private void showSpinner() {
        // Uses the same progressDialog as sign-in, so the lead-generation check and sign-in
        // progress share one dialog.
        this.progressDialog.show();
    }

    private void hideSpinner() {
        this.progressDialog.dismiss();
    }

}
