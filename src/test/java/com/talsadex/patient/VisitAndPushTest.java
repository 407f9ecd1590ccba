package com.talsadex.patient;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.UI.Activities.MessageListActivity;
import com.talsadex.patient.UI.Activities.VideoChatActivity;
import com.talsadex.patient.Utility.IHHPatientFirebaseMessagingService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21 and 22: video visits, and pushes handed to the app. */
public class VisitAndPushTest extends AppTestBase {

    /** The episode card's visit button, as the list shows it now. */
    private static Button action(HomeActivity home) {
        return (Button) home.findViewById(R.id.episode_button_action);
    }

    @Test
    public void openVisitJoinedThenNewOneRequested() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        HomeActivity home = signInToHome();
        // The sample episode's room rtc-1 is open.
        assertEquals(context.getString(R.string.accept_virtual_visit), action(home).getText().toString());
        action(home).performClick();

        // The host hands a result back only to a screen started for one.
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        VideoChatActivity visit = next(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        TextView status = (TextView) visit.findViewById(R.id.video_chat_status_textview);
        waitFor(() -> status.getText().toString().equals(context.getString(R.string.video_chat_room, "rtc-1")));
        ViewGroup preview = (ViewGroup) visit.findViewById(R.id.video_chat_preview_container);
        assertTrue(preview.getChildAt(0) instanceof SurfaceView);
        visit.findViewById(R.id.video_chat_hang_up_button).performClick();
        waitFor(visit::isFinishing);

        // The room is closed; the next tap asks for a new visit.
        if (forResult != null) {
            shadowOf(home).receiveResult(forResult.intent, shadowOf(visit).getResultCode(), null);
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> context.getString(R.string.virtual_visit).equals(action(home).getText().toString()));
        action(home).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.virtual_visit_request_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        DialogFragment sent = (DialogFragment) home.getFragmentManager().findFragmentByTag("virtualVisitDialogFragment");
        waitFor(() -> sent.getDialog().findViewById(R.id.fragment_virtual_visit_loading_image).getVisibility() == View.GONE);
        assertEquals("Your request for a virtual visit has been sent to your clinic.",
                ((TextView) sent.getDialog().findViewById(R.id.fragment_virtual_visit_text_message)).getText().toString());
        sent.getDialog().findViewById(R.id.fragment_virtual_visit_button_close).performClick();
        idle(100);
        assertFalse(sent.isAdded());
    }

    @Test
    public void pushesPostNotificationsAndRefreshHome() throws Exception {
        HomeActivity home = signInToHome();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A new message: the conversations are fetched again and the home card counts the unread
        // ones (one of the two was read on another device).
        waitFor(() -> "2".equals(((TextView) home.findViewById(R.id.message_badge_view)).getText().toString())
                && home.findViewById(R.id.message_badge_view).getVisibility() == View.VISIBLE);
        api("PUT", "patients/per-1001/episodes/epi-4001/message-receipts", "[\"msg-1\"]");
        push("message", "New message", "Dana Lee sent you a message");
        assertEquals("Dana Lee sent you a message", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
        waitFor(() -> broadcastSent("pushNotificationMessage"));
        waitFor(() -> "1".equals(((TextView) home.findViewById(R.id.message_badge_view)).getText().toString()));
        // Tapping the notification opens the conversations.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tapped.getComponent().getClassName());
        HomeActivity fromPush = launch(HomeActivity.class, tapped);
        assertEquals(MessageListActivity.class.getName(), shadowOf(fromPush).getNextStartedActivity().getComponent().getClassName());

        // An alert: the alerts are counted again (the unread one was read on another device).
        assertEquals(context.getString(R.string.home_menu_alerts_count, 1), menu(home).findItem(R.id.home_menu_alerts).getTitle().toString());
        api("PUT", "patients/per-1001/alerts/alr-1/receipt", "{}");
        push("alert", "New alert", "Your next visit is on Monday.");
        assertEquals("New alert", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
        // Its tap carries the alert, not the data of the message push before it.
        assertEquals("alert", shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent().getStringExtra("type"));
        waitFor(() -> broadcastSent("pushNotificationAlert"));
        waitFor(() -> context.getString(R.string.home_menu_alerts).equals(menu(home).findItem(R.id.home_menu_alerts).getTitle().toString()));

        // A resource: the therapy data is fetched again (one of the two unread was read on another device).
        assertEquals("2", ((TextView) home.findViewById(R.id.resource_badge_view)).getText().toString());
        api("PUT", "patients/per-1001/episodes/epi-4001/episode-resource-materials/erm-9001", "{\"read\":true}");
        push("resource", "New resource", "Dana Lee added a resource");
        waitFor(() -> broadcastSent("pushNotificationResource"));
        waitFor(() -> "1".equals(((TextView) home.findViewById(R.id.resource_badge_view)).getText().toString()));

        // A visit: the therapist closed the open room, and the card offers a new request.
        assertEquals(context.getString(R.string.accept_virtual_visit), action(home).getText().toString());
        api("DELETE", "patients/per-1001/episodes/epi-4001/rtc-rooms/rtc-1", null);
        push("visit", "Virtual visit ended", "Dana Lee ended the visit");
        waitFor(() -> broadcastSent("pushNotificationVirtualVisit"));
        waitFor(() -> context.getString(R.string.virtual_visit).equals(action(home).getText().toString()));
        assertEquals("Virtual visit ended", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
    }

    /** A push with a notification, handed to the app's messaging service as the host does. */
    private static void push(String type, String title, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        Robolectric.buildService(IHHPatientFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification(title, body)));
    }
}
