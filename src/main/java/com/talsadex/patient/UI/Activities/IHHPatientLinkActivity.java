/*
 * Handles an incoming deep link that carries login details and hands them to the login screen.
 * onCreate reads the intent's data URI and passes it to processLinkData, which acts only on the
 * app's own scheme with host LoginUser. If a session is still valid, it first logs the user out
 * behind a progress dialog and opens the login screen from the logout callback; otherwise it opens
 * the login screen at once. showLoginScreen copies the username and password query values into
 * LoginActivity extras and then finishes this activity.
 */
package com.talsadex.patient.UI.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.CustomProgressDialog;

public class IHHPatientLinkActivity extends Activity {


    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the link is processed because processLinkData may show it while a logout
        // runs.
        progressDialog = CustomProgressDialog.init(this, "");

        Intent intent = getIntent();
        String action = intent.getAction();
        String scheme = intent.getScheme();

        // Expected form: <app_scheme>://LoginUser?username=...&password=...
        Uri data = intent.getData();
        // An intent without a data URI is not processed at all.
        if (data != null) {
            processLinkData(data);
        }
    }


    /**
     * Process link data. Only links with the app scheme and host "LoginUser" are handled;
     * the query params "username" and "password" are passed on to the login screen.
     * @param data
     */
    private void processLinkData(final Uri data) {
        String scheme = data.getScheme();
        String host = data.getHost();

        // Both checks use exact, case-sensitive equals, so a host such as loginuser is ignored.
        if (scheme.equals(getResources().getString(R.string.app_scheme))) {
            if (host.equals("LoginUser")) {
                // Logout the user and then process login.
                boolean isSessionValid = UserSessionManager.getSharedUserSessionManager().isSessionValid();
                if (isSessionValid) {
                    // Login opens only from onSignOut, after logout completes; the dialog covers
                    // the wait and is dismissed there.
                    progressDialog.show();
                    UserSessionManager.getSharedUserSessionManager().logoutUser(false, new UserSessionManager.LogoutListener() {
                        @Override
                        public void onSignOut() {
                            progressDialog.dismiss();
                            showLoginScreen(data);
                        }
                    });
                } else {
                    // Pre populate fields in login screen which are passed through this link
                    showLoginScreen(data);
                }
            }
        }
    }

    private void showLoginScreen(Uri data) {
        String usernameParam = data.getQueryParameter("username");
        // A missing value and the literal text null both become an empty string:
        // ?username=null&password=abc gives username "" and password abc.
        String username = usernameParam == null || usernameParam.equals("null") ? "" : usernameParam;

        String passwordParam = data.getQueryParameter("password");
        String password = passwordParam == null || passwordParam.equals("null") ? "" : passwordParam;

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finishing keeps this link handler out of the back stack once login is shown.
        finish();
    }


}
