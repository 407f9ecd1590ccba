package com.talsadex.patient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsadex.patient.Manager.APIManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.UI.Activities.LoginActivity;
import com.talsadex.patient.UI.Activities.MessageListActivity;
import com.talsadex.patient.UI.Activities.MessageViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-20: the conversations, sending text, audio, photo and video, opening attachments. */
@Config(qualifiers = "w360dp-h1000dp")
public class MessagesJobsTest extends AppTestBase {

    static final String EPISODE = "epi-4001";

    /** Signs in on the sign-in screen and onboards (terms, loading, start) to the home list. */
    static HomeActivity signInToHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.activity_login_textview_email)).setText(USERNAME);
        ((EditText) login.findViewById(R.id.activity_login_textview_password)).setText(PASSWORD);
        login.findViewById(R.id.activity_login_button_sign_up).performClick();
        Activity welcome = follow(login);
        welcome.findViewById(R.id.welcome_continue_button).performClick();
        Activity terms = next(welcome);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        terms.findViewById(R.id.accept_terms_button).performClick();
        Activity start = follow(next(terms));
        ((CheckBox) start.findViewById(R.id.start_workout_download_checkbox)).setChecked(false);
        start.findViewById(R.id.start_workout_button).performClick();
        HomeActivity home = follow(start);
        shadowOf(home).getNextStartedActivity(); // the first visit's home tip
        idle(100);
        return home;
    }

    /** The screen that the given one starts next, once it has been started. */
    static <T extends Activity> T follow(Activity from) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(from);
    }

    /** Home menu, Messages: the one episode's conversation opens directly. */
    static MessageViewActivity openConversation(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.home_menu_messages);
        MessageListActivity list = next(home);
        assertTrue(list.isFinishing());
        MessageViewActivity chat = next(list);
        shadowOf(chat).getNextStartedActivity(); // the first visit's messages tip
        return chat;
    }

    /** The chat as shown: "H title" for a section header, "L ..." / "R ..." for a row on the left or right. */
    static List<String> rows(MessageViewActivity chat) {
        idle(100);
        ListView list = ((com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView)
                chat.findViewById(R.id.message_view_sectionlistView_chats)).mListView;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View avatar = row.findViewById(R.id.chat_item_profile_image);
            if (avatar == null) {
                out.add("H " + String.join(" ", texts(row)));
            } else {
                int[] at = new int[2];
                avatar.getLocationOnScreen(at);
                out.add((at[0] < list.getWidth() / 2 ? "L " : "R ") + String.join(" ", texts(row)));
            }
        }
        return out;
    }

    /** A call on the API replacement with the app's session: the server's own record. */
    static JsonElement api(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(APIManager.getSharedAPIManager().getUserAPIBase() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", UserSessionManager.getSharedUserSessionManager().getSessionId());
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        }
    }

    static String messagesPath() {
        return "patients/" + UserSessionManager.getSharedUserSessionManager().getPersonId() + "/episodes/" + EPISODE + "/messages";
    }

    @Test
    public void conversationShowsSectionsSidesReceiptsAndRefreshes() throws Exception {
        HomeActivity home = signInToHome();
        // A message the patient sent earlier from another device.
        api("POST", messagesPath(), "{\"text\":\"Knee feels better today\"}");

        MessageViewActivity chat = openConversation(home);
        // The therapist's two messages, 18 hours apart, and the patient's: three hourly sections.
        waitFor(() -> rows(chat).size() == 6);
        List<String> shown = rows(chat);
        System.out.println(shown);
        assertTrue(shown.toString(), shown.get(0).startsWith("H ") && shown.get(2).startsWith("H ") && shown.get(4).startsWith("H "));
        assertEquals("L Dana Lee Welcome! Start with the morning routine twice a day.", shown.get(1));
        assertEquals("L Dana Lee Open PDF Here is the knee care guide.", shown.get(3));
        assertEquals("R Knee feels better today", shown.get(5));
        // The photo of the first message is fetched and shown in place of its spinner.
        waitFor(() -> chat.findViewById(R.id.listview_row_imageview).getVisibility() == View.VISIBLE);

        // Opening the conversation sent the read receipts for the therapist's messages.
        waitFor(() -> {
            for (JsonElement message : api("GET", messagesPath(), null).getAsJsonObject().getAsJsonArray("items")) {
                JsonObject m = message.getAsJsonObject();
                if (!m.get("fromPatient").getAsBoolean() && !(m.has("read") && m.get("read").getAsBoolean())) {
                    return false;
                }
            }
            return true;
        });

        // Refresh brings what arrived since.
        api("POST", messagesPath(), "{\"text\":\"Stairs were fine too\"}");
        shadowOf(chat).clickMenuItem(R.id.menu_message_refresh);
        waitFor(() -> rows(chat).contains("R Stairs were fine too"));
    }
}
