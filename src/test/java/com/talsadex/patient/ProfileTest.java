/*
 * Exercises the profile screen reached from the home menu: editing and saving phones, changing the
 * password through its dialog, and setting a picture from the gallery or camera through the crop
 * screen. Each test opens the profile with openProfile, finds list buttons by their label text,
 * and finds dialogs through their fragment tags. Results are checked on screen, through toasts and
 * alerts, and against the test server via the api helpers. Two tests finish by stopping the server
 * to check the no-network message. The h900dp qualifier sets a 900dp screen height for every test,
 * and two tests use native graphics, so line counts and bitmap pixels come from real rendering.
 */
package com.talsadex.patient;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.UI.Activities.EditProfileImageActivity;
import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.UI.Activities.UserProfileActivity;
import com.talsadex.patient.Utility.AppError;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26-28: the profile, its password and its picture. */
@Config(qualifiers = "h900dp")
public class ProfileTest extends AppTestBase {

    /**
     * Signs in to home, picks the profile menu item and idles briefly, so the details list can
     * settle before the profile screen is returned.
     */
    private static UserProfileActivity openProfile() {
        HomeActivity home = signInToHome();
        shadowOf(home).clickMenuItem(R.id.home_menu_profile);
        UserProfileActivity profile = next(home);
        idle(100);
        return profile;
    }

    /**
     * Matches by label text because several list buttons share the profile_details_button id; if
     * no label matches, the test fails with an AssertionError naming the label.
     */
    private static View button(Activity activity, int text) {
        for (View button : viewsWithId(activity.findViewById(R.id.activity_profile_listview_details), R.id.profile_details_button)) {
            if (((Button) button).getText().toString().equals(activity.getString(text))) {
                return button;
            }
        }
        throw new AssertionError("no button " + activity.getString(text));
    }

    /**
     * executePendingTransactions commits the fragment's pending show first; without it
     * findFragmentByTag can return null right after the click. A tag that matches nothing ends in
     * a NullPointerException rather than an assertion message.
     */
    private static Dialog dialog(Activity activity, String tag) {
        activity.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Phone numbers in list order; the tests use the size as the count of phones on screen.
     */
    private static List<String> phones(Activity activity) {
        return textsWithId(activity.findViewById(R.id.activity_profile_listview_details), R.id.profile_details_phone_number);
    }

    /**
     * True while the last dialog shown is still open; the tests use it to tell that a request's
     * progress dialog is up, but any open dialog counts.
     */
    private static boolean busy() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /**
     * Adds a work phone, deletes the first phone so only the new one is left, saves, and reads the
     * person back from the server to check that the save reached it.
     */
    @Test
    public void profileDetailsPhonesAndSave() throws Exception {
        UserProfileActivity profile = openProfile();
        List<String> shown = texts(profile.findViewById(R.id.activity_profile_listview_details));
        // On failure the message lists every text in the list, so a missing entry is easy to spot.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Pat", "Rivera", USERNAME, "+1 828 555 0199", "mobile")));

        button(profile, R.string.profile_button_add_phone).performClick();
        Dialog add = dialog(profile, "AddPhoneDialogFragment");
        ((EditText) add.findViewById(R.id.add_phone_edittext_number)).setText("+1 828 555 0142");
        add.findViewById(R.id.add_phone_radio_work).performClick();
        add.findViewById(R.id.add_phone_button_add).performClick();
        // Waits for both the second phone row and no open dialog, so the next click does not land
        // while a request is still running.
        waitFor(() -> phones(profile).size() == 2 && !busy());
        assertTrue(texts(profile.findViewById(R.id.activity_profile_listview_details)).contains("work"));

        // The first phone's delete button.
        viewsWithId(profile.findViewById(R.id.activity_profile_listview_details), R.id.profile_details_phone_delete).get(0).performClick();
        waitFor(() -> phones(profile).size() == 1 && !busy());
        // With the first phone removed, only the added work number remains, at index 0.
        assertEquals("+1 828 555 0142", phones(profile).get(0));

        button(profile, R.string.profile_button_save).performClick();
        // The save shows its progress dialog straight from the click, before any response.
        assertTrue(busy());
        waitFor(() -> !busy());
        // per-1001 is the sample person's id on the test server; the stored record must hold the
        // first name and exactly one phone, of type work.
        JsonObject person = api("GET", "persons/per-1001", null).getAsJsonObject();
        assertEquals("Pat", person.get("firstName").getAsString());
        assertEquals(1, person.getAsJsonArray("phones").size());
        assertEquals("work", person.getAsJsonArray("phones").get(0).getAsJsonObject().get("type").getAsString());

        // Saved with the network down: the user is told it failed.
        server.stop();
        button(profile, R.string.profile_button_save).performClick();
        // The progress dialog is held by reference because the failure alert replaces it as the
        // latest dialog.
        Dialog saving = ShadowDialog.getLatestDialog();
        waitFor(() -> !saving.isShowing());
        assertEquals(profile.getString(R.string.error_message_no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changePasswordFromProfile() throws Exception {
        UserProfileActivity profile = openProfile();
        // The confirmation must match.
        button(profile, R.string.profile_button_change_password).performClick();
        Dialog change = dialog(profile, "ResetPasswordDialogFragment");
        idle(100);
        // Under native graphics the Cancel and Reset labels are really measured; each must fit on
        // one line.
        assertEquals(1, ((Button) change.findViewById(R.id.fragment_reset_password_button_cancel)).getLineCount());
        assertEquals(1, ((Button) change.findViewById(R.id.fragment_reset_password_button_reset)).getLineCount());
        ((EditText) change.findViewById(R.id.fragment_reset_password_edittext_current_password)).setText(PASSWORD);
        ((EditText) change.findViewById(R.id.fragment_reset_password_edittext_new_password)).setText("stretch22");
        ((EditText) change.findViewById(R.id.fragment_reset_password_edittext_confirm_password)).setText("stretch23");
        change.findViewById(R.id.fragment_reset_password_button_reset).performClick();
        // A mismatch keeps the dialog open; the message is looked for in whichever dialog was
        // shown last.
        assertTrue(change.isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Confirm password does not match the new password"));

        // A wrong current password is refused by the server.
        ((EditText) change.findViewById(R.id.fragment_reset_password_edittext_current_password)).setText("wrong-one");
        ((EditText) change.findViewById(R.id.fragment_reset_password_edittext_confirm_password)).setText("stretch22");
        change.findViewById(R.id.fragment_reset_password_button_reset).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(profile.getString(R.string.title_password_incorrct)));

        // The dialog is reopened and fetched again by tag, so the earlier reference is not reused.
        button(profile, R.string.profile_button_change_password).performClick();
        change = dialog(profile, "ResetPasswordDialogFragment");
        ((EditText) change.findViewById(R.id.fragment_reset_password_edittext_current_password)).setText(PASSWORD);
        ((EditText) change.findViewById(R.id.fragment_reset_password_edittext_new_password)).setText("stretch22");
        // Shown, the new password needs no confirmation.
        change.findViewById(R.id.fragment_reset_password_checkbox_show_password).performClick();
        change.findViewById(R.id.fragment_reset_password_button_reset).performClick();
        // Success is reported only by a toast, so the test waits on the latest toast text.
        waitFor(() -> profile.getString(R.string.password_change_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("stretch22", UserSessionManager.getSharedUserSessionManager().getUserPassword());
        // Error code 0 means the sign-in through the manager succeeded with the new password; the
        // old password now gets the unauthorised error.
        assertEquals(0, signInWithManager("stretch22").getErrorCode());
        assertEquals(AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST, signInWithManager(PASSWORD).getErrorCode());

        // With the network down, the user is told the change failed.
        server.stop();
        button(profile, R.string.profile_button_change_password).performClick();
        change = dialog(profile, "ResetPasswordDialogFragment");
        ((EditText) change.findViewById(R.id.fragment_reset_password_edittext_current_password)).setText("stretch22");
        ((EditText) change.findViewById(R.id.fragment_reset_password_edittext_new_password)).setText("stretch33");
        change.findViewById(R.id.fragment_reset_password_checkbox_show_password).performClick();
        change.findViewById(R.id.fragment_reset_password_button_reset).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(profile.getString(R.string.error_message_no_network)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePictureFromCameraOrGallery() throws Exception {
        // The picture flow runs with the camera and storage permissions already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The device's camera app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.camera", "com.example.camera.Capture"));
        // An implicit intent started as an activity only matches filters carrying the default
        // category, so the capture filter needs it for the camera option to find this activity.
        IntentFilter captureFilter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captureFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.camera", "com.example.camera.Capture"), captureFilter);
        UserProfileActivity profile = openProfile();
        ListView list = (ListView) profile.findViewById(R.id.activity_profile_listview_details);

        // From the gallery: the chosen picture goes to the crop screen (whose pixels come from
        // Robolectric's MediaStore, blank); cancelling the crop changes nothing.
        list.getChildAt(0).performClick();
        // The first list row is the picture row; its click opens a chooser with take-photo and
        // choose-photo buttons.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_image_button_choose_photo).performClick();
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri chosen = Uri.parse("content://media/external/images/media/42");
        // Returns the gallery result as if the user had picked this content URI; the profile
        // passes it in a bundle to the crop screen.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(chosen));
        EditProfileImageActivity edit = next(profile);
        assertEquals(chosen, edit.getIntent().getBundleExtra(EditProfileImageActivity.IMAGE_BUNDLE_INTENT_KEY).getParcelable(EditProfileImageActivity.IMAGE_URI_INTENT_KEY));
        idle(100);
        edit.findViewById(R.id.activity_edit_profile_button_cancel).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        // The camera gives its picture, red on the left and blue on the right, as "data".
        list.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_image_button_take_photo).performClick();
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 400 by 400 bitmap, with columns 0 to 199 red and 200 to 399 blue.
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        for (int x = 200; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                picture.setPixel(x, y, Color.BLUE);
            }
        }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        edit = next(profile);
        idle(100);
        ViewGroup frame = (ViewGroup) edit.findViewById(R.id.activity_edit_pic_main_frameLayout_clip);
        ImageView image = (ImageView) frame.getChildAt(0);
        assertNotNull(image.getDrawable());
        // The crop frame's children are read by position: the image at 0 and the hint text at 2.
        assertTrue(texts(frame).contains("Move or Scale"));
        // Held upright, with the hint light on the black screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, edit.getPackageManager().getActivityInfo(edit.getComponentName(), 0).screenOrientation);
        // A luminance above 0.5 means a light colour, one that reads on the black screen.
        assertTrue(Color.luminance(((TextView) frame.getChildAt(2)).getCurrentTextColor()) > 0.5f);
        // Fitted to the frame, the red half covers the square; moved left until the halves meet in
        // the middle, the square is half red, half blue.
        int side = image.getDrawable().getIntrinsicWidth();
        // The image must be more than twice the frame's width, so its red half alone spans the
        // frame until it is moved.
        assertTrue(side / 2 > frame.getWidth());
        // Drags from the frame's centre by (frameWidth - side) / 2; for example, a side of 800 and
        // a frame 300 wide give a move of -250 px, which brings the two halves together at the
        // frame's middle.
        drag(image, frame.getWidth() / 2f, frame.getHeight() / 2f, (frame.getWidth() - side) / 2f);
        edit.findViewById(R.id.activity_edit_profile_button_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent cropped = shadowOf(edit).getResultIntent();
        Bitmap square = BitmapFactory.decodeFile(cropped.getStringExtra(EditProfileImageActivity.CROPED_IMAGE_INTENT_KEY));
        // The crop is written as a 150 px square to the path in the result extra; pixel (10, 75)
        // on the left must be red and (140, 75) on the right blue.
        assertEquals(150, square.getWidth());
        assertEquals(150, square.getHeight());
        assertColor(Color.RED, square.getPixel(10, 75));
        assertColor(Color.BLUE, square.getPixel(140, 75));

        // Hands the crop's result back to the profile as the answer to the intent that started the
        // crop screen.
        shadowOf(profile).receiveResult(edit.getIntent(), Activity.RESULT_OK, cropped);
        ImageView shownPicture = (ImageView) list.getChildAt(0).findViewById(R.id.profile_details_image);
        idle(100);
        assertNotNull(shownPicture.getDrawable());

        // Saved: uploaded, and the person's picture is the upload.
        button(profile, R.string.profile_button_save).performClick();
        waitFor(() -> !busy());
        String thumbnail = api("GET", "persons/per-1001", null).getAsJsonObject().get("thumbnailUrl").getAsString();
        // thumbnailUrl has no scheme, so https: is added, then the server's base URL is cut off to
        // leave the path that apiBytes takes.
        byte[] upload = apiBytes("GET", ("https:" + thumbnail).replace(server.getBaseUrl(), ""), null);
        Bitmap uploaded = BitmapFactory.decodeByteArray(upload, 0, upload.length);
        assertEquals(150, uploaded.getWidth());
        // The uploaded file must be the cropped square, keeping its blue right side.
        assertColor(Color.BLUE, uploaded.getPixel(140, 75));
        assertFalse(busy());
    }

    /**
     * Sends a down, two moves and an up along one horizontal line; dx is split in half so the view
     * also sees a position in between.
     */
    private static void drag(View view, float x, float y, float dx) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(view, MotionEvent.ACTION_UP, x + dx, y);
    }

    /** The colour, within what JPEG keeps. */
    private static void assertColor(int expected, int actual) {
        // Sums the absolute differences of the red, green and blue channels and ignores alpha;
        // pure red against 0xFFF01008 gives 15 + 16 + 8 = 39, under the limit of 60.
        int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), distance < 60);
    }
}
