/*
 * Drives the onboarding screens after a first sign-in, checking each step counter and the screen
 * each button opens. The main test walks an account with mustChangePassword set through the
 * welcome, password change, terms, loading and start-workout screens to the home list. It then
 * checks that the session holds the new password and is no longer restricted. Without that flag
 * the counter runs to three rather than four, and declining the terms ends the session and returns
 * to the sign-in screen. A separate test calls the speed test directly with nothing stored and
 * expects a false answer.
 */
package com.talsadex.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talsadex.patient.Manager.MediaDownloadManager;
import com.talsadex.patient.Manager.UserLoginDataManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.UI.Activities.ChangePasswordActivity;
import com.talsadex.patient.UI.Activities.DeclineTermsActivity;
import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.UI.Activities.LoadingActivity;
import com.talsadex.patient.UI.Activities.LoginActivity;
import com.talsadex.patient.UI.Activities.StartWorkoutActivity;
import com.talsadex.patient.UI.Activities.TermsAndPrivacyPolicyActivity;
import com.talsadex.patient.UI.Activities.WelcomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: onboarding after the first sign-in, up to the home list, or out again on declining the terms. */
public class OnboardingTest extends AppTestBase {

    /** Signs in on the sign-in screen as a user does; returns the screen that opens next. */
    private static Activity signInAsSample() {
        LoginActivity login = signInScreen();
        signIn(login, USERNAME, PASSWORD);
        // next yields whichever activity the sign-in screen started, so callers check its class
        // themselves, as the main test does with WelcomeActivity.
        return next(login);
    }

    /**
     * Reads a TextView's text by id, here the step counters such as "2/4"; an id missing from the
     * layout gives a NullPointerException, and an id on another kind of view gives a
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * With mustChangePassword set the path has four steps: 1/4 on the password screen, 2/4 on the
     * terms and on the decline screen, 3/4 while loading and 4/4 before the first workout.
     */
    @Test
    public void temporaryPasswordChangedThenTermsAcceptedToHome() throws Exception {
        // An account that must change its temporary password.
        serveData(data -> sampleAccount(data).addProperty("mustChangePassword", true));

        Activity welcome = signInAsSample();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        // Continue leads to the password change only because this account must change its
        // password; in declineTermsSignsOut the same button opens the terms directly.
        welcome.findViewById(R.id.welcome_continue_button).performClick();

        ChangePasswordActivity change = next(welcome);
        assertEquals("1/4", text(change, R.id.change_password_step_num_textview));
        ((EditText) change.findViewById(R.id.onboard_change_password_edittext_new_password)).setText("stretch22");
        ((EditText) change.findViewById(R.id.onboard_change_password_edittext_confirm_password)).setText("stretch22");
        // Both fields hold the same value, so the change is accepted and the terms open next; the
        // same value is later expected as the stored password.
        change.findViewById(R.id.onboard_change_password_button).performClick();

        TermsAndPrivacyPolicyActivity terms = next(change);
        assertEquals("2/4", text(terms, R.id.terms_step_num_textview));
        // Declining, then Back, returns to the terms.
        terms.findViewById(R.id.decline_terms_button).performClick();
        DeclineTermsActivity decline = next(terms);
        // The decline screen keeps the terms step number, since it belongs to the same step.
        assertEquals("2/4", text(decline, R.id.decline_terms_step_num_textview));
        decline.findViewById(R.id.decline_terms_back_button).performClick();
        // Back only finishes the decline screen and starts nothing, so the terms screen is still
        // the one clicked next.
        assertTrue(decline.isFinishing());
        // The system keeps the connectivity state as a sticky broadcast, told to each new receiver.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Accepting moves on to the loading screen, the third step.
        terms.findViewById(R.id.accept_terms_button).performClick();

        LoadingActivity loading = next(terms);
        assertEquals("3/4", text(loading, R.id.loading_step_num_textview));

        // The network drops while the data downloads: the next step opens at once, and only once.
        idle(100);
        // The current network is saved before it is cleared, so it can be put back afterwards and
        // the rest of the flow runs online.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The loading screen must react to this broadcast with no active network by moving on at
        // once instead of waiting for the download.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StartWorkoutActivity start = next(loading);
        // Five seconds of real time pass so that a late callback, such as the download finishing,
        // would have had time to start a second screen; the null check that follows proves the
        // start happened once.
        long settled = System.currentTimeMillis() + 5000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals("4/4", text(start, R.id.start_workout_step_num_textview));
        start.findViewById(R.id.start_workout_button).performClick();

        HomeActivity home = next(start);
        assertTrue(texts(home.getWindow().getDecorView()).contains("Morning routine"));
        // Signed in again with the new password: the session is no longer restricted.
        assertTrue(UserSessionManager.getSharedUserSessionManager().isSessionValid());
        assertEquals("stretch22", UserSessionManager.getSharedUserSessionManager().getUserPassword());
        assertFalse(UserLoginDataManager.getSharedInstance().isRestricted());
    }

    /**
     * The callback's Boolean is captured in a one-element array because a lambda can only write
     * through an effectively final local; null there means no answer yet.
     */
    @Test
    public void failedSpeedTestAnswered() {
        // Nothing is stored yet, so there is no video to time and the test fails.
        Boolean[] enough = new Boolean[1];
        MediaDownloadManager.getSharedInstance().startNetworkSpeedTest(context, sufficient -> enough[0] = sufficient);
        waitFor(() -> enough[0] != null);
        assertFalse(enough[0]);
    }

    /**
     * Without the mustChangePassword flag the password step is skipped, so the terms screen is
     * step 1 of 3.
     */
    @Test
    public void declineTermsSignsOut() {
        Activity welcome = signInAsSample();
        welcome.findViewById(R.id.welcome_continue_button).performClick();
        TermsAndPrivacyPolicyActivity terms = next(welcome);
        assertEquals("1/3", text(terms, R.id.terms_step_num_textview));
        terms.findViewById(R.id.decline_terms_button).performClick();
        DeclineTermsActivity decline = next(terms);
        // Unlike Back in the main test, the decline button ends the session.
        decline.findViewById(R.id.decline_terms_decline_button).performClick();
        waitFor(() -> !UserSessionManager.getSharedUserSessionManager().isSessionValid());
        idle(100);
        assertFalse(UserSessionManager.getSharedUserSessionManager().isSessionValid());
        // The sign-in screen is expected as the next activity started by the terms screen, not by
        // the decline screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
    }
}
