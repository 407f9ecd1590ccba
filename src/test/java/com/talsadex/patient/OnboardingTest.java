package com.talsadex.patient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talsadex.patient.Manager.APIManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UsageDataManager;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.WeakHashMap;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: onboarding after the first sign-in, up to the home list, or out again on declining the terms. */
public class OnboardingTest extends AppTestBase {

    /** Signs in through the sign-in screen as a user does; returns the screen that opens next. */
    static Activity signIn(String username, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.activity_login_textview_email)).setText(username);
        ((EditText) login.findViewById(R.id.activity_login_textview_password)).setText(password);
        login.findViewById(R.id.activity_login_button_sign_up).performClick();
        return follow(login);
    }

    /** The screen that the given one (or one behind it) starts next, once it has been started. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /** Signs in as the sample user, who finished onboarding before, and returns the home list once loaded. */
    static HomeActivity signInToHome() {
        signIn(USERNAME, PASSWORD);
        // What this user's earlier onboarding stored on the device.
        TherapyManager.getSharedInstance().termsAndConditionsAccepted();
        UsageDataManager.getSharedInstance().setOnBoardingFlowCompleted(true);
        HomeActivity home = follow(launch(LoginActivity.class, new Intent()));
        waitFor(() -> !TherapyManager.getSharedInstance().isTherapyDataOutdated());
        idle(100);
        return home;
    }

    /** The host hands the finished screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Activity finished) {
        waitFor(finished::isFinishing);
        CONTROLLERS.remove(finished).pause().stop().destroy();
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** GET on the API replacement with the app's session: the server's own record. */
    static byte[] apiBytes(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(APIManager.getSharedAPIManager().getUserAPIBase() + path).openConnection();
        connection.setRequestProperty("Authorization", UserSessionManager.getSharedUserSessionManager().getSessionId());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    static JsonElement apiGet(String path) throws Exception {
        return JsonParser.parseString(new String(apiBytes(path), StandardCharsets.UTF_8));
    }

    /** Taps the view showing the text, or the nearest of its parents that takes taps. */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("not on screen: " + text + " in " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void temporaryPasswordChangedThenTermsAcceptedToHome() throws Exception {
        // An account that must change its temporary password: the server on a copy of the data file.
        File dir = new File("target/onboarding-data");
        dir.mkdirs();
        String data = new String(Files.readAllBytes(Paths.get("stubs/apiserver/data.json")), StandardCharsets.UTF_8);
        Files.write(new File(dir, "data.json").toPath(), data.replace("\"mustChangePassword\": false", "\"mustChangePassword\": true").getBytes(StandardCharsets.UTF_8));
        if (!new File(dir, "media").exists()) {
            Files.createSymbolicLink(new File(dir, "media").toPath(), new File("stubs/apiserver/media").getAbsoluteFile().toPath());
        }
        server.stop();
        System.setProperty("apiserver.data", new File(dir, "data.json").getPath());
        try {
            server = ApiServer.start(0);
        } finally {
            System.clearProperty("apiserver.data");
        }
        pointAtServer();

        Activity welcome = signIn(USERNAME, PASSWORD);
        assertEquals(WelcomeActivity.class, welcome.getClass());
        welcome.findViewById(R.id.welcome_continue_button).performClick();

        ChangePasswordActivity change = follow(welcome);
        assertEquals("1/4", text(change, R.id.change_password_step_num_textview));
        ((EditText) change.findViewById(R.id.onboard_change_password_edittext_new_password)).setText("stretch22");
        ((EditText) change.findViewById(R.id.onboard_change_password_edittext_confirm_password)).setText("stretch22");
        change.findViewById(R.id.onboard_change_password_button).performClick();

        TermsAndPrivacyPolicyActivity terms = follow(change);
        assertEquals("2/4", text(terms, R.id.terms_step_num_textview));
        // Declining, then Back, returns to the terms.
        terms.findViewById(R.id.decline_terms_button).performClick();
        DeclineTermsActivity decline = follow(terms);
        assertEquals("2/4", text(decline, R.id.decline_terms_step_num_textview));
        decline.findViewById(R.id.decline_terms_back_button).performClick();
        assertTrue(decline.isFinishing());
        // The system keeps the connectivity state as a sticky broadcast, told to each new receiver.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        terms.findViewById(R.id.accept_terms_button).performClick();

        LoadingActivity loading = follow(terms);
        assertEquals("3/4", text(loading, R.id.loading_step_num_textview));

        StartWorkoutActivity start = follow(loading);
        assertEquals("4/4", text(start, R.id.start_workout_step_num_textview));
        start.findViewById(R.id.start_workout_button).performClick();

        HomeActivity home = follow(start);
        assertTrue(texts(home.getWindow().getDecorView()).contains("Morning routine"));
        // Signed in again with the new password: the session is no longer restricted.
        assertTrue(UserSessionManager.getSharedUserSessionManager().isSessionValid());
        assertEquals("stretch22", UserSessionManager.getSharedUserSessionManager().getUserPassword());
        assertFalse(UserLoginDataManager.getSharedInstance().isRestricted());
    }

    @Test
    public void declineTermsSignsOut() {
        Activity welcome = signIn(USERNAME, PASSWORD);
        welcome.findViewById(R.id.welcome_continue_button).performClick();
        TermsAndPrivacyPolicyActivity terms = follow(welcome);
        assertEquals("1/3", text(terms, R.id.terms_step_num_textview));
        terms.findViewById(R.id.decline_terms_button).performClick();
        DeclineTermsActivity decline = follow(terms);
        decline.findViewById(R.id.decline_terms_decline_button).performClick();
        waitFor(() -> !UserSessionManager.getSharedUserSessionManager().isSessionValid());
        idle(100);
        assertFalse(UserSessionManager.getSharedUserSessionManager().isSessionValid());
        assertEquals(LoginActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
    }
}
