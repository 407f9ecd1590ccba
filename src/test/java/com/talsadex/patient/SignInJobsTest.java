/*
 * Robolectric tests that drive the sign-in screen and the paths leading off it through real views:
 * email and password sign-in, a sign-in link, password reset, the terms pages, the account request
 * with its clinic map, and the hidden server switch. Each test opens a screen with the base
 * class's helpers, clicks views, and then checks the started intents, dialogs, toasts and
 * requested permissions. The session, profile, therapy, usage and API managers are shared
 * singletons that the tests both change and read. So the order of steps matters: for example, the
 * onboarding flag is set before signing out so that the next sign-in takes the returning-user
 * path.
 */
package com.talsadex.patient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talsadex.patient.Manager.APIManager;
import com.talsadex.patient.Manager.ProfileManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UsageDataManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.UI.Activities.IHHPatientLinkActivity;
import com.talsadex.patient.UI.Activities.LeadGenerationDataEntryActivity;
import com.talsadex.patient.UI.Activities.LeadGenerationInstructionActivity;
import com.talsadex.patient.UI.Activities.LeadGenerationMapActivity;
import com.talsadex.patient.UI.Activities.LoginActivity;
import com.talsadex.patient.UI.Activities.TermsAndPrivacyPolicyActivity;
import com.talsadex.patient.UI.Activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-8: signing in, and what the sign-in screen offers before it. */
public class SignInJobsTest extends AppTestBase {

    /** The alert on screen that has a message (the progress dialog has none). */
    private static AlertDialog shownAlert() {
        // The one-element array lets the lambda, which may only capture effectively final locals,
        // hand back the dialog it finds. The loop does not stop at a match, so when several alerts
        // with messages are showing, the one listed last by getShownDialogs is the one returned.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Both the null check and the length check are needed: the progress dialog has no
                // message and must not match, and calling length() on a null message would throw.
                if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null
                        && shadowOf((AlertDialog) dialog).getMessage().length() > 0) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            // The predicate becomes true as soon as a match has been recorded, and found[0] keeps
            // that match after the wait ends.
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Replaces the field's whole text rather than appending to it; the cast throws if the id names
     * a view that is not an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signInWithEmailAndPassword() {
        LoginActivity login = signInScreen();
        // Storage refused once: the reason is shown, and its OK asks for the permission again.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a rationale due and storage denied, sign-in stops at an explanation dialog first.
        // That dialog is the support-library AlertDialog, unlike the framework AlertDialog that
        // the other checks here use.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        signIn(login, USERNAME, PASSWORD);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the work posted by the click run before the permission request is read.
        idle(100);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity. Taking it off the
        // queue here means the later startedBy(login) checks see the next real screen instead.
        shadowOf(login).getNextStartedActivity(); // the system's request screen
        // Granted now, so the sign-ins that follow go straight to the server instead of stopping
        // at the rationale again.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        signIn(login, USERNAME, "wrong-password1");
        AlertDialog error = shownAlert();
        // A failed sign-in shows an alert whose positive button offers the forgot-password dialog
        // (the string resource name is used as it stands). No session is created.
        assertEquals(login.getString(R.string.fragment_button_forgot_passwprd), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(UserSessionManager.getSharedUserSessionManager().isSessionValid());
        // The offer opens the forgot-password dialog for the typed address.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Dialog forgot = ShadowDialog.getLatestDialog();
        // The forgot-password dialog comes prefilled with the address that was typed at sign-in.
        assertEquals(USERNAME, ((TextView) forgot.findViewById(R.id.fragment_forgot_password_edit_text_email)).getText().toString());
        forgot.findViewById(R.id.fragment_forgot_password_button_cancel).performClick();

        // A first sign-in: the session is stored and onboarding begins.
        signIn(login, USERNAME, PASSWORD);
        // A first sign-in, with the onboarding flag not yet set, leads to WelcomeActivity rather
        // than home.
        assertEquals(WelcomeActivity.class.getName(), startedBy(login).getComponent().getClassName());
        assertTrue(UserSessionManager.getSharedUserSessionManager().isSessionValid());
        assertEquals(USERNAME, ProfileManager.getSharedInstance().getPerson().getUsername());

        // A user who has onboarded before: therapy data is downloaded, then home opens.
        UsageDataManager.getSharedInstance().setOnBoardingFlowCompleted(true);
        // Signing out starts the sign-in screen again. That intent is reused to open a fresh
        // LoginActivity, and the old one is closed.
        signOut();
        Intent again = startedBy(login);
        close(login);
        login = signInScreen(again);
        signIn(login, USERNAME, PASSWORD);
        assertEquals(HomeActivity.class.getName(), startedBy(login).getComponent().getClassName());
        // The returning-user path downloads therapy data before opening home, so both the episode
        // list and the exercise-set list must be non-empty.
        assertFalse(TherapyManager.getSharedInstance().getEpisodeArray().isEmpty());
        assertFalse(TherapyManager.getSharedInstance().getExerciseSetArray().isEmpty());
        // Closed on sign-out or on the way home, the sign-in screens no longer open home when a
        // later onboarding ends.
        close(login);
        // This broadcast is sent after the screen is closed. If a closed sign-in screen still
        // reacted to it, it would start home here.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("OnboardComplete"));
        idle(100);
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInFromALink() {
        // Storage is granted up front so that no rationale dialog interrupts the sign-in that the
        // link triggers.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The link is the app's scheme plus the host LoginUser, with the credentials in the query.
        // Uri.encode escapes characters such as "@", which becomes %40, so the values come back
        // intact when the query is parsed.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.app_scheme)
                + "://LoginUser?username=" + Uri.encode(USERNAME) + "&password=" + Uri.encode(PASSWORD)));
        // Resolving through the package manager checks that the manifest's intent filter routes
        // this link to IHHPatientLinkActivity. setClassName then makes the intent explicit before
        // it is launched.
        ResolveInfo handler = context.getPackageManager().resolveActivity(link, 0);
        assertEquals(IHHPatientLinkActivity.class.getName(), handler.activityInfo.name);
        link.setClassName(context, handler.activityInfo.name);

        // The link activity hands off to LoginActivity, which shows the email from the link and
        // carries the sign-in through to onboarding.
        LoginActivity login = next(launch(IHHPatientLinkActivity.class, link));
        assertEquals(USERNAME, ((EditText) login.findViewById(R.id.activity_login_textview_email)).getText().toString());
        assertEquals(WelcomeActivity.class.getName(), startedBy(login).getComponent().getClassName());
        assertTrue(UserSessionManager.getSharedUserSessionManager().isSessionValid());
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        LoginActivity login = signInScreen();
        login.findViewById(R.id.activity_login_button_sign_in).performClick();
        // Each row pairs a typed address with the toast it must produce: an unknown address gives
        // the failure text, and the test user's address gives the success text.
        String[][] cases = {{"nobody@example.com", login.getString(R.string.password_reset_failure)},
                {USERNAME, login.getString(R.string.password_reset_success)}};
        for (String[] one : cases) {
            login.findViewById(R.id.activity_login_button_forgot_password).performClick();
            idle(100);
            Dialog forgot = ShadowDialog.getLatestDialog();
            ((EditText) forgot.findViewById(R.id.fragment_forgot_password_edit_text_email)).setText(one[0]);
            forgot.findViewById(R.id.fragment_forgot_password_button_send).performClick();
            // The dialog closes only once the reply has arrived, so the toast is read after the
            // reply and not before.
            waitFor(() -> !forgot.isShowing());
            assertEquals(one[1], ShadowToast.getTextOfLatestToast());
        }

        // The reply to a reset comes once the user has left the screen (Home), or turned it: the
        // app goes on, and the turned screen shows the dialog again.
        ActivityController<LoginActivity> leaving = Robolectric.buildActivity(LoginActivity.class, login.getIntent()).setup();
        idle(3000);
        // After the long idle, the test waits until the details layout is visible before it uses
        // the buttons inside it.
        waitFor(() -> leaving.get().findViewById(R.id.login_activity_layout_details).isShown());
        leaving.get().findViewById(R.id.activity_login_button_sign_in).performClick();
        // The first pass (turned 0) acts like pressing Home and coming back: pause, stop, save
        // state, then restart and resume. The second pass (turned 1) acts like turning the screen,
        // by recreating the activity.
        for (int turned = 0; turned < 2; turned++) {
            leaving.get().findViewById(R.id.activity_login_button_forgot_password).performClick();
            idle(100);
            Dialog forgot = ShadowDialog.getLatestDialog();
            ((EditText) forgot.findViewById(R.id.fragment_forgot_password_edit_text_email)).setText(USERNAME);
            forgot.findViewById(R.id.fragment_forgot_password_button_send).performClick();
            // The reply is queued on the main thread, not yet run.
            long end = System.currentTimeMillis() + 20000;
            while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            if (turned == 0) {
                leaving.pause().stop().saveInstanceState(new Bundle());
                idle(100);
                leaving.restart().resume();
            } else {
                leaving.recreate();
                idle(100);
                // After recreation, the forgot-password dialog must be showing on the new activity
                // instance.
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
            }
        }
    }

    @Test
    public void readTheTermsOrThePrivacyPolicy() throws Exception {
        LoginActivity login = signInScreen();
        login.findViewById(R.id.activity_login_button_sign_in).performClick();
        TextView instructions = (TextView) login.findViewById(R.id.activity_login_textview_instructions);
        Spanned text = (Spanned) instructions.getText();
        // The spans are sorted by their start offset, so index 0 is the link that comes first in
        // the text. The subtraction comparator cannot overflow, because both offsets lie within
        // the text's length.
        List<ClickableSpan> links = new ArrayList<>(Arrays.asList(text.getSpans(0, text.length(), ClickableSpan.class)));
        links.sort((a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        assertEquals(2, links.size());
        // Each row holds the link's visible text, the title the opened page must have, and the
        // asset file the page must load.
        String[][] pages = {{"Terms of Services", login.getString(R.string.activity_login_terms_n_conditions_title), "terms.html"},
                {"Privacy Policy", login.getString(R.string.activity_login_privacy_policy_title), "privacy.html"}};
        for (int i = 0; i < 2; i++) {
            ClickableSpan link = links.get(i);
            assertEquals(pages[i][0], text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
            link.onClick(instructions);
            TermsAndPrivacyPolicyActivity page = next(login);
            assertEquals(pages[i][1], page.getTitle().toString());
            // The page loads its asset from the local asset URL, so the same file name is then
            // opened directly to check that it exists.
            assertEquals("file:///android_asset/" + pages[i][2], shadowOf((WebView) page.findViewById(R.id.activity_terms_policy_webview)).getLastLoadedUrl());
            try (InputStream asset = context.getAssets().open(pages[i][2])) {
                // read() returns -1 only at the end of the stream, so a value of zero or more
                // proves the asset has at least one byte.
                assertTrue(asset.read() >= 0);
            }
            // Only read here: no accept or decline, and Back leaves.
            assertFalse(page.findViewById(R.id.accept_terms_button).isShown());
            page.onBackPressed();
            assertTrue(page.isFinishing());
        }
    }

    /** Opens the account request from the sign-in screen and types the new user's details. */
    private LeadGenerationDataEntryActivity requestForm(String email) {
        // Fills in the first name, last name and email of the new-user request, but does not press
        // continue, so each test can choose what happens next.
        LoginActivity login = signInScreen();
        login.findViewById(R.id.login_activity_button_new_user).performClick();
        LeadGenerationDataEntryActivity entry = next(login);
        type(entry, R.id.lead_generation_edit_first_name, "Nora");
        type(entry, R.id.lead_generation_edit_last_name, "Bell");
        type(entry, R.id.lead_generation_edit_user_name, email);
        return entry;
    }

    @Test
    public void requestAnAccountAsANewUser() {
        LeadGenerationDataEntryActivity entry = requestForm("not-an-email");
        entry.findViewById(R.id.lead_generation_button_continue).performClick();
        // An address that is not an email is answered with the 400 error message. Calling
        // shownAlert again finds the same alert so it can be dismissed before the field is
        // retyped.
        assertEquals(entry.getString(R.string.error_message_lead_generation_400), shadowOf(shownAlert()).getMessage().toString());
        shownAlert().dismiss();

        type(entry, R.id.lead_generation_edit_user_name, "nora.bell@example.com");
        entry.findViewById(R.id.lead_generation_button_continue).performClick();
        LeadGenerationInstructionActivity instructions = next(entry);
        // Continuing with a valid address opens the instructions and finishes the entry screen, so
        // Back cannot return to the form.
        assertTrue(entry.isFinishing());
        assertTrue(texts(instructions.getWindow().getDecorView()).size() >= 3);
        instructions.onBackPressed();
        // Back on the instructions screen does not finish it.
        assertFalse(instructions.isFinishing());
    }

    @Test
    public void requestAnAccountBeforeTheBrandIsRead() {
        // Reopened by the system after the app was stopped, before the sign-in screen has read the
        // brand's settings: with no campaign code to fall back on, the event code is asked for.
        LeadGenerationDataEntryActivity entry = launch(LeadGenerationDataEntryActivity.class, new Intent(context, LeadGenerationDataEntryActivity.class));
        type(entry, R.id.lead_generation_edit_first_name, "Nora");
        type(entry, R.id.lead_generation_edit_last_name, "Bell");
        type(entry, R.id.lead_generation_edit_user_name, "nora.bell@example.com");
        entry.findViewById(R.id.lead_generation_button_continue).performClick();
        assertEquals(entry.getString(R.string.error_message_lead_generation_event_code), shadowOf(shownAlert()).getMessage().toString());
    }

    /** A clinic of the brand, as the data file holds them. */
    private static JsonObject clinic(String id, String name, double latitude, double longitude) {
        // Latitude and longitude are stored as JSON numbers; every other field is a string.
        JsonObject clinic = new JsonObject();
        clinic.addProperty("clinicLocationId", id);
        clinic.addProperty("name", name);
        clinic.addProperty("address1", "1 Main Street");
        clinic.addProperty("city", "Town");
        clinic.addProperty("state", "NC");
        clinic.addProperty("zip", "28800");
        clinic.addProperty("phone", "+1 828 555 0199");
        clinic.addProperty("latitude", latitude);
        clinic.addProperty("longitude", longitude);
        return clinic;
    }

    /** The list's row at the position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView binds holders only for rows near the visible area, so the row is scrolled
        // into view and the layout is allowed to run first. Without this,
        // findViewHolderForAdapterPosition can return null and the itemView access fails.
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void chooseAClinicOnTheMap() throws Exception {
        // A brand that takes requests by clinic, with no campaign code to fall back on.
        serveData(data -> {
            JsonObject brand = data.getAsJsonObject("brand");
            brand.remove("defaultCampaignCode");
            JsonArray clinics = brand.getAsJsonArray("clinics");
            clinics.add(clinic("loc-denver", "Denver Clinic", 39.74, -104.99));
            clinics.add(clinic("loc-west", "West Clinic", 35.55, -82.76));
            clinics.add(clinic("loc-boston", "Boston Clinic", 42.36, -71.06));
        });
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.45);
        here.setLongitude(-82.52);
        // The fix carries the current time and is delivered through the enabled GPS provider.
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);

        LeadGenerationDataEntryActivity entry = requestForm("sam.hill@example.com");
        entry.findViewById(R.id.lead_generation_button_continue).performClick();
        LeadGenerationMapActivity map = next(entry);
        RecyclerView list = (RecyclerView) map.findViewById(R.id.lead_generation_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        idle(100);

        // The clinics within 20 miles, nearest first; the far ones are left out.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(((TextView) row(list, i).findViewById(R.id.lead_generation_text_clinic_name)).getText().toString());
        }
        // The user is at 35.45, -82.52. West Clinic is about 0.10 degrees of latitude (roughly 6.9
        // miles) and 0.24 degrees of longitude (roughly 13.5 miles at that latitude) away, about
        // 15 miles in all, so it is kept. Denver and Boston are hundreds of miles off and are
        // dropped. The two Riverside clinics already in the brand's list are nearer, so they come
        // first, each name prefixed with its rank.
        assertEquals(Arrays.asList("1. Riverside Clinic South", "2. Riverside Clinic North", "3. West Clinic"), shown);

        // Clicking the third row opens the selection panel for that clinic.
        row(list, 2).performClick();
        assertTrue(map.findViewById(R.id.lead_generation_layout_select).isShown());
        // Calling the clinic, refused once: the reason is shown and the permission asked for again.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        map.findViewById(R.id.lead_generation_text_clinic_phone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(map.getString(R.string.call_rationale), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request screen is taken off the queue, so startedBy(map) later sees the
        // instructions screen.
        shadowOf(map).getNextStartedActivity(); // the system's request screen
        // The panel still shows the clinic that was picked.
        assertEquals("3. West Clinic", ((TextView) map.findViewById(R.id.lead_generation_layout_select)
                .findViewById(R.id.lead_generation_text_clinic_name)).getText().toString());
        // Selecting the clinic opens the instructions screen and finishes the map.
        map.findViewById(R.id.lead_generation_button_select).performClick();
        assertEquals(LeadGenerationInstructionActivity.class.getName(), startedBy(map).getComponent().getClassName());
        assertTrue(map.isFinishing());
    }

    @Test
    public void clinicsTooFarApartToFitTheScreen() throws Exception {
        // A user in Honolulu: the two nearest clinics, in North Carolina, are listed with the map
        // zoomed out as far as it goes (a map that never stops zooming out fails here).
        serveData(data -> data.getAsJsonObject("brand").remove("defaultCampaignCode"));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LeadGenerationDataEntryActivity entry = requestForm("kai.akana@example.com");
        entry.findViewById(R.id.lead_generation_button_continue).performClick();
        LeadGenerationMapActivity map = next(entry);
        // Arrays again carry the map and the move count out of the lambdas.
        GoogleMap[] shown = new GoogleMap[1];
        int[] moves = {0};
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.lead_generation_map)).getMapAsync(googleMap -> {
            shown[0] = googleMap;
            googleMap.setOnCameraMoveStartedListener(reason -> {
                assertTrue("the map keeps zooming out", ++moves[0] < 100);
                map.onCameraMoveStarted(reason);
            });
        });
        // Idling lets the map callback install the listener before the location arrives.
        idle(100);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(21.31);
        here.setLongitude(-157.86);
        here.setTime(System.currentTimeMillis());
        // Honolulu is thousands of miles from the North Carolina clinics, so both cannot fit on
        // screen at any zoom level.
        shadowOf(locations).simulateLocation(here);
        RecyclerView list = (RecyclerView) map.findViewById(R.id.lead_generation_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());
        // The zoom is compared with no tolerance: it must settle at exactly 2.
        assertEquals(2f, shown[0].getCameraPosition().zoom, 0f);
    }

    @Test
    public void switchTheApiServerThroughTheHiddenTaps() throws Exception {
        // The app starts on a server that is gone.
        String typed = server.getBaseUrl();
        // Port 0 makes the socket bind to a free port. The socket is closed when the try block
        // ends, so the base URL points at a port with nothing listening on it.
        try (ServerSocket gone = new ServerSocket(0)) {
            APIManager.getSharedAPIManager().setUserAPIBase("https://127.0.0.1:" + gone.getLocalPort() + "/api/v2/");
        }
        LoginActivity login = signInScreen();
        // Slot 0 is a placeholder, so that tap values 1 to 3 index the three buttons directly.
        int[] buttons = {0, R.id.api_switch_button_1, R.id.api_switch_button_2, R.id.api_switch_button_3};
        // A wrong tap starts the sequence over: nothing opens.
        for (int tap : new int[]{1, 2, 2, 3, 3, 3, 3}) {
            login.findViewById(buttons[tap]).performClick();
        }
        idle(100);
        assertEquals(null, login.getFragmentManager().findFragmentByTag("easterEggURLOptionsFragment"));
        for (int tap : new int[]{1, 2, 2, 2, 3, 3, 3}) {
            login.findViewById(buttons[tap]).performClick();
        }
        idle(100);
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        // The "others" choice opens a dialog with a field for typing a URL.
        options.findViewById(R.id.easter_egg_button_others).performClick();
        idle(100);

        // First an invalid entry, then the real server's URL. Each pass takes the latest dialog,
        // so after the rejected entry the URL dialog is expected to be the latest one again.
        for (String url : new String[]{"not a url", typed}) {
            AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText field = (EditText) shadowOf(change).getView();
            field.setText(url);
            change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
        }
        // The invalid-URL toast is still the latest, because the valid URL adds no toast. The
        // valid URL is stored and the sign-in screen finishes.
        assertEquals(login.getString(R.string.error_message_invalid_api), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertEquals(typed, APIManager.getSharedAPIManager().getUserAPIBase());

        // Started again, the app asks the chosen server, whose brand offers accounts to new users.
        LoginActivity again = signInScreen();
        // The new-user button being shown proves the restarted screen read its brand from the
        // chosen server.
        assertTrue(again.findViewById(R.id.login_activity_button_new_user).isShown());
    }
}
