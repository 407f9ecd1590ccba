package com.talsadex.patient;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.UI.Activities.DeprecationInfoActivity;
import com.talsadex.patient.UI.Activities.IHH_BaseActivity;
import com.talsadex.patient.UI.Activities.LoginActivity;
import com.talsadex.patient.UI.Activities.TermsAndPrivacyPolicyActivity;
import com.talsadex.patient.UI.Activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 35: the checks that stay in force when the user comes back to the app. */
public class CheckedOnReturnTest extends AppTestBase {

    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();

    /** Signs in as a new user, who is shown the terms to accept (an onboarding step). */
    private TermsAndPrivacyPolicyActivity termsAfter(LoginActivity login) {
        WelcomeActivity welcome = next(login);
        welcome.findViewById(R.id.welcome_continue_button).performClick();
        return next(welcome);
    }

    private TermsAndPrivacyPolicyActivity signedInScreen() {
        LoginActivity login = signInScreen();
        signIn(login, USERNAME, PASSWORD);
        return termsAfter(login);
    }

    /** The sign-in screen that the screen went back to as it closed. */
    private static Intent assertBackToSignIn(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getClass().getSimpleName(), LoginActivity.class.getName(), intent == null ? null : intent.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        return intent;
    }

    /** The app goes to the background (its transition timer runs out), then the screen is resumed. */
    private void awayAndBack(Activity screen) {
        instrumentation.callActivityOnPause(screen);
        waitFor(() -> app().wasInBackground);
        instrumentation.callActivityOnResume(screen);
    }

    @Test
    public void signOutAndAnHourAwayReturnEveryScreenToSignIn() throws Exception {
        TermsAndPrivacyPolicyActivity terms = signedInScreen();
        instrumentation.callActivityOnPause(terms);
        instrumentation.callActivityOnResume(terms);
        assertNull(shadowOf(terms).peekNextStartedActivity());

        // More than an hour since the screen was left.
        instrumentation.callActivityOnPause(terms);
        Field left = IHH_BaseActivity.class.getDeclaredField("lastActivityTime");
        left.setAccessible(true);
        left.set(terms, new Date(System.currentTimeMillis() - 61 * 60 * 1000L));
        instrumentation.callActivityOnResume(terms);
        LoginActivity login = launch(LoginActivity.class, assertBackToSignIn(terms));
        // The session still holds, so sign-in passes the user on.
        TermsAndPrivacyPolicyActivity again = termsAfter(login);

        // Signing out takes every open screen to sign-in.
        UserSessionManager.getSharedUserSessionManager().logoutUser(false, null);
        waitFor(() -> again.isFinishing());
        assertBackToSignIn(again);
        assertBackToSignIn(login);
        assertFalse(UserSessionManager.getSharedUserSessionManager().isSessionValid());
    }

    @Test
    public void anExpiredSessionIsCheckedOnReturn() throws Exception {
        // Sessions that end as soon as they are made.
        serveData(data -> data.addProperty("sessionMinutes", 0));
        TermsAndPrivacyPolicyActivity terms = signedInScreen();
        String first = UserSessionManager.getSharedUserSessionManager().getSessionId();

        // Staying signed in (the default), the app signs in again with the saved credentials.
        awayAndBack(terms);
        waitFor(() -> !first.equals(UserSessionManager.getSharedUserSessionManager().getSessionId()));
        assertTrue(UserSessionManager.getSharedUserSessionManager().isSessionValid());
        assertFalse(terms.isFinishing());

        // Otherwise the user is signed out, told why, and the screen returns to sign-in.
        UserAppSettingsManager.getSharedInstance().setShouldStaySignedIn(false);
        awayAndBack(terms);
        waitFor(() -> terms.isFinishing());
        assertFalse(UserSessionManager.getSharedUserSessionManager().isSessionValid());
        assertEquals(terms.getString(R.string.error_message_session_expired), ShadowToast.getTextOfLatestToast());
        assertBackToSignIn(terms);
    }

    /** The deprecation screen, once the app has started it. */
    private Intent deprecationShown() {
        Intent[] shown = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && DeprecationInfoActivity.class.getName().equals(intent.getComponent().getClassName())) {
                shown[0] = intent;
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    @Test
    public void aVersionTheApiNoLongerServesShowsTheDeprecationScreen() throws Exception {
        serveData(data -> data.getAsJsonObject("api").addProperty("deprecated", true));
        launch(LoginActivity.class, new Intent(context, LoginActivity.class));
        DeprecationInfoActivity info = launch(DeprecationInfoActivity.class, deprecationShown());
        assertTrue(info.findViewById(R.id.deprecation_update_button).isShown());

        // It stays in force: with the API answering again, every screen still shows it until the
        // app is updated.
        serveData(data -> { });
        launch(LoginActivity.class, new Intent(context, LoginActivity.class));
        deprecationShown();
    }
}
