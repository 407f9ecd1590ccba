package com.talsadex.patient;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.UI.Activities.VideoChatActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21 and 22: video visits, and pushes handed to the app. */
public class VisitAndPushTest extends AppTestBase {

    /** The episode card's visit button, as the list shows it now. */
    static Button action(HomeActivity home) {
        return (Button) home.findViewById(R.id.episode_button_action);
    }

    @Test
    public void openVisitJoinedThenNewOneRequested() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        HomeActivity home = MessagesJobsTest.signInToHome();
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
}
