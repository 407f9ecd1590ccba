/*
 * Drives the settings-related screens the way a user would, then checks what each action leaves
 * behind: values in UserAppSettingsManager, alarms scheduled with AlarmManager, posted
 * notifications, downloaded files, and the activities started next. Most tests start from
 * openSettings, which signs in and keeps the home screen in the home field so settings can be
 * reopened from its menu. Rows are found by their visible name through row and in, which scroll
 * the settings ListView because rows off screen do not exist as child views. The download tests
 * bind DowloadMediaService by hand before anything asks for it, and one of them runs its own local
 * HTTP server to control how file bodies arrive.
 */
package com.talsadex.patient;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talsadex.patient.Manager.SoundEffectsManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.IHHAPI_Exercise;
import com.talsadex.patient.Model.IHHAPI_Resource;
import com.talsadex.patient.UI.Activities.AboutActivity;
import com.talsadex.patient.UI.Activities.CadenceForRepsActivity;
import com.talsadex.patient.UI.Activities.ExerciseDirectionsActivity;
import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.UI.Activities.LoginActivity;
import com.talsadex.patient.UI.Activities.MediaSettingsActivity;
import com.talsadex.patient.UI.Activities.MetronomeSettingsActivity;
import com.talsadex.patient.UI.Activities.RemindersActivity;
import com.talsadex.patient.UI.Activities.ResourceListActivity;
import com.talsadex.patient.UI.Activities.SettingsActivity;
import com.talsadex.patient.UI.Activities.TutorialActivity;
import com.talsadex.patient.UI.CustomViews.PageIndicator;
import com.talsadex.patient.Utility.DowloadMediaService;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 29-34: settings, reminders, exercise settings, media downloads, tutorial, about. */
public class SettingsJobsTest extends AppTestBase {

    /**
     * Set by openSettings and aboutAndClinicInfo; kept so a test can reopen settings or another
     * screen from the same home activity after finishing one.
     */
    private HomeActivity home;

    /**
     * Signs in, opens settings from the home menu and returns the started SettingsActivity; the
     * idle gives the list time to be built before any row is looked up.
     */
    private SettingsActivity openSettings() {
        home = signInToHome();
        shadowOf(home).clickMenuItem(R.id.home_menu_settings);
        SettingsActivity settings = next(home);
        idle(100);
        return settings;
    }

    /** The list row of the settings row with the given name, scrolled to as the user would. */
    private static View row(Activity activity, int name) {
        // Only the first ListView in the window is searched, and it is reset to the top so that a
        // scroll left over from an earlier lookup cannot hide rows above it.
        ListView list = (ListView) findViews(activity.getWindow().getDecorView(), ListView.class::isInstance).get(0);
        list.setSelection(0);
        // Each pass checks the rows on screen, then scrolls half a list height. Consecutive views
        // overlap, so no row is skipped between checks. Ten passes cover about five screen
        // heights.
        for (int page = 0; page < 10; page++) {
            idle(50);
            for (View label : viewsWithId(list, R.id.settings_row_name)) {
                if (((TextView) label).getText().toString().equals(activity.getString(name))) {
                    View row = label;
                    // Climbs from the name label to the direct child of the list. That child is
                    // the row view that takes the click and holds the row's other controls.
                    while (row.getParent() != list) {
                        row = (View) row.getParent();
                    }
                    return row;
                }
            }
            list.scrollListBy(list.getHeight() / 2);
        }
        // Reached only when no label on any of the ten pages matched the string resource.
        throw new AssertionError("no row " + activity.getString(name));
    }

    /**
     * Searches only inside the matched row, so the same id, for example a switch, can be told
     * apart between rows. Returns null if the row has no view with that id.
     */
    private static View in(Activity activity, int name, int id) {
        return row(activity, name).findViewById(id);
    }

    /** The names of the checked choices on a details screen. */
    private static List<String> chosen(Activity activity) {
        // Rows without a choice keep a hidden radio, so only visible and checked radios count. The
        // name is read from the radio's parent, and the result follows the order of the views on
        // screen.
        idle(50);
        List<String> out = new ArrayList<>();
        for (View radio : viewsWithId(activity.getWindow().getDecorView(), R.id.settings_row_radio)) {
            if (radio.getVisibility() == View.VISIBLE && ((CompoundButton) radio).isChecked()) {
                out.add(((TextView) ((View) radio.getParent()).findViewById(R.id.settings_row_name)).getText().toString());
            }
        }
        return out;
    }

    @Test
    public void settingsChangedAndShownThenSignOut() {
        SettingsActivity settings = openSettings();
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
        // A toggle, the countdown and the overview choice are kept and shown when the list is
        // built again.
        CompoundButton effects = (CompoundButton) in(settings, R.string.settings_text_sound_effects, R.id.settings_row_switch);
        // The starting state is read rather than assumed, so the check works whichever default the
        // toggle has.
        boolean wasOn = effects.isChecked();
        effects.performClick();
        assertEquals(!wasOn, UserAppSettingsManager.getSharedInstance().soundEffectsEnabled());
        // Two taps on plus and one on minus must leave a net change of one. For example, a
        // countdown of 3 goes to 5 and then back to 4.
        int countdown = Integer.parseInt(((TextView) in(settings, R.string.settings_text_countdown, R.id.settings_row_counter_value)).getText().toString());
        in(settings, R.string.settings_text_countdown, R.id.settings_row_counter_plus).performClick();
        in(settings, R.string.settings_text_countdown, R.id.settings_row_counter_plus).performClick();
        in(settings, R.string.settings_text_countdown, R.id.settings_row_counter_minus).performClick();
        assertEquals(countdown + 1, UserAppSettingsManager.getSharedInstance().getExerciseCoundownTime());
        NumberPicker overview = (NumberPicker) in(settings, R.string.settings_text_show_overview, R.id.settings_row_picker);
        // The wheel starts on its second position, index 1.
        assertEquals(1, overview.getValue());
        // The user turns the wheel on to "always".
        overview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        overview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        // The wheel turns over the next frames.
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            overview.computeScroll();
        }
        // The value stored once the wheel settles on index 2; reopening the screen below must map
        // it back to index 2.
        assertEquals(100000, UserAppSettingsManager.getSharedInstance().getShowOverview());

        // Finishing and reopening builds a new list, so the later checks read stored settings
        // rather than the state of the old views.
        settings.finish();
        shadowOf(home).clickMenuItem(R.id.home_menu_settings);
        SettingsActivity again = next(home);
        assertEquals(!wasOn, ((CompoundButton) in(again, R.string.settings_text_sound_effects, R.id.settings_row_switch)).isChecked());
        assertEquals(String.valueOf(countdown + 1), ((TextView) in(again, R.string.settings_text_countdown, R.id.settings_row_counter_value)).getText().toString());
        assertEquals(2, ((NumberPicker) in(again, R.string.settings_text_show_overview, R.id.settings_row_picker)).getValue());

        // Sign out: every screen returns to sign-in.
        in(again, R.string.settings_text_sign_out, R.id.settings_row_button).performClick();
        // Sign-out finishes asynchronously, so the session is polled before checking which screen
        // was started.
        waitFor(() -> !UserSessionManager.getSharedUserSessionManager().isSessionValid());
        assertEquals(LoginActivity.class.getName(), startedBy(again).getComponent().getClassName());
    }

    @Test
    public void remindersAddedEditedDeletedAndPosted() {
        SettingsActivity settings = openSettings();
        CompoundButton daily = (CompoundButton) in(settings, R.string.settings_text_daily_reminders, R.id.settings_row_switch);
        // The switch toggles on each click, so it is clicked only when off; clicking an already-on
        // switch would turn daily reminders off.
        if (!daily.isChecked()) {
            daily.performClick();
        }
        row(settings, R.string.settings_text_reminder_times).performClick();
        RemindersActivity reminders = next(settings);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Alarms already scheduled before this point are counted so that newAlarms can judge only
        // what the reminders add.
        int before = alarms.getScheduledAlarms().size();

        // Add 7:30 on Monday and Thursday.
        reminders.findViewById(R.id.add_a_reminder_button).performClick();
        pickTime(7, 30);
        // Positions 1 and 4 of the day list; the row text below confirms they show as Monday and
        // Thursday.
        pickDays(reminders, 1, 4);
        assertEquals(Arrays.asList("Monday, Thursday"), days(reminders));
        List<ShadowAlarmManager.ScheduledAlarm> set = newAlarms(alarms, before);
        // One repeating alarm per chosen weekday, each firing weekly at 7:30 and set in the
        // future.
        assertEquals(2, set.size());
        List<Integer> weekdays = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(alarm.getTriggerAtMs());
            weekdays.add(when.get(Calendar.DAY_OF_WEEK));
            assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, when.get(Calendar.MINUTE));
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        }
        assertTrue(weekdays.toString(), weekdays.containsAll(Arrays.asList(Calendar.MONDAY, Calendar.THURSDAY)));

        // The alarm posts the reminder.
        alarms.fireAlarm(set.get(0));
        idle(100);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean posted = false;
        for (StatusBarNotification notification : shadowOf(notifications).getActiveNotifications()) {
            // Any active notification whose text extra matches the reminder message counts, so
            // other notifications do not make this fail.
            posted |= context.getString(R.string.reminders_notification_message).equals(
                    notification.getNotification().extras.getCharSequence("android.text").toString());
        }
        assertTrue(posted);

        // Edit: 8:15, Thursday swapped for Saturday.
        viewsWithId(reminders.findViewById(R.id.list_reminders), R.id.reminder_row_edit).get(0).performClick();
        TimePicker picker = timePicker();
        // The edit dialog opens already set to the reminder's stored hour.
        assertEquals(7, (int) picker.getCurrentHour());
        pickTime(8, 15);
        // Tapping Thursday again clears it and tapping position 6 adds Saturday, giving Monday and
        // Saturday. There are still exactly two reminder alarms over the baseline, so the old
        // Thursday alarm is no longer scheduled.
        pickDays(reminders, 4, 6);
        assertEquals(Arrays.asList("Monday, Saturday"), days(reminders));
        set = newAlarms(alarms, before);
        assertEquals(2, set.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(8, when.get(Calendar.HOUR_OF_DAY));
            assertTrue(when.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || when.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);
        }

        // Delete, confirmed.
        viewsWithId(reminders.findViewById(R.id.list_reminders), R.id.reminder_row_delete).get(0).performClick();
        // The delete asks for confirmation, and only the positive button removes the reminder and
        // brings the alarm count back to the baseline.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(days(reminders).isEmpty());
        assertEquals(before, alarms.getScheduledAlarms().size());
    }

    private static TimePicker timePicker() {
        // The first TimePicker in the latest AlertDialog.
        return (TimePicker) findViews(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), TimePicker.class::isInstance).get(0);
    }

    private static void pickTime(int hour, int minute) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = timePicker();
        // The time is set directly on the picker and then confirmed. The days dialog that pickDays
        // reads is the next dialog shown.
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    /** Taps the given days (0 = the first of days_of_the_week) and sets them. */
    private static void pickDays(Activity activity, int... positions) {
        // The latest dialog of any kind, which is the days list rather than the time dialog. Each
        // item click toggles that day, and the set button applies the selection.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView days = (ListView) dialog.findViewById(R.id.listReminderDays);
        idle(50);
        for (int position : positions) {
            shadowOf(days).performItemClick(position);
        }
        dialog.findViewById(R.id.set_reminders_button_set).performClick();
        idle(50);
    }

    private static List<String> days(Activity reminders) {
        idle(50);
        // One text per reminder row, listing its chosen days joined by a comma.
        return textsWithId(reminders.findViewById(R.id.list_reminders), R.id.reminder_row_days);
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> newAlarms(ShadowAlarmManager alarms, int before) {
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms with no pending intent, or whose intent has no component, are never counted
            // as reminder alarms.
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().endsWith("ReminderAlarmReceiver")) {
                out.add(alarm);
            }
        }
        // Fails unless every reminder alarm is new and every alarm added since the baseline is a
        // reminder alarm. For example, with 3 alarms before and 5 now, exactly 2 must target the
        // reminder receiver.
        assertEquals(out.size(), alarms.getScheduledAlarms().size() - before);
        return out;
    }

    @Test
    public void cadenceDirectionsAndMetronome() throws Exception {
        SettingsActivity settings = openSettings();
        row(settings, R.string.settings_cadence_for_reps).performClick();
        CadenceForRepsActivity cadence = next(settings);
        // Each choice is saved on its own click, with no confirm step. "Never" is stored as 2 and
        // "seldom", below, as 1.
        row(cadence, R.string.cadence_text_never).performClick();
        assertEquals(Arrays.asList(cadence.getString(R.string.cadence_text_never)), chosen(cadence));
        assertEquals(2, UserAppSettingsManager.getSharedInstance().getCadenceForReps());

        row(settings, R.string.settings_text_exercise_directions).performClick();
        ExerciseDirectionsActivity directions = next(settings);
        row(directions, R.string.exercise_directions_text_seldom).performClick();
        assertEquals(Arrays.asList(directions.getString(R.string.exercise_directions_text_seldom)), chosen(directions));
        assertEquals(1, UserAppSettingsManager.getSharedInstance().getExerciseDirections());

        row(settings, R.string.settings_text_metronome_prefs).performClick();
        MetronomeSettingsActivity metronome = next(settings);
        // Style and tone are separate groups, so both stay checked together. The flashing bar is
        // stored as style 2 and the third tone as 3.
        row(metronome, R.string.metronome_text_flashing_bar).performClick();
        row(metronome, R.string.metronome_text_audio_3).performClick();
        assertEquals(Arrays.asList(metronome.getString(R.string.metronome_text_flashing_bar), metronome.getString(R.string.metronome_text_audio_3)), chosen(metronome));
        assertEquals(2, UserAppSettingsManager.getSharedInstance().getMetronomeStyle());
        assertEquals(3, UserAppSettingsManager.getSharedInstance().getMetronomeTone());
        // The chosen tone is heard once.
        Field pool = SoundEffectsManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(SoundEffectsManager.getSharedManager())).wasResourcePlayed(R.raw.clack));
    }

    @Test
    public void mediaDownloadsOnAndOff() throws Exception {
        // The download service binds as the host would bind it.
        DowloadMediaService service = Robolectric.buildService(DowloadMediaService.class).create().get();
        // Registers this service's binder for its component, so any bindService call for
        // DowloadMediaService connects to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DowloadMediaService.class), service.onBind(new Intent()));
        SettingsActivity settings = openSettings();
        row(settings, R.string.settings_text_media_settings).performClick();
        MediaSettingsActivity media = next(settings);
        // Being told when the videos are ready is on from the start.
        assertTrue(((CompoundButton) in(media, R.string.media_settings_text_media_downloaded_available, R.id.settings_row_switch)).isChecked());
        ((CompoundButton) in(media, R.string.media_settings_text_download_media, R.id.settings_row_switch)).performClick();
        assertTrue(UserAppSettingsManager.getSharedInstance().isDownloadMedia());

        // When all is downloaded the user is told.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getActiveNotifications().length > 0);
        assertEquals(context.getString(R.string.video_download_notification_message),
                shadowOf(notifications).getActiveNotifications()[0].getNotification().extras.getCharSequence("android.text").toString());
        File folder = new File(Environment.getExternalStorageDirectory(), "IHH/Media");
        long heelSlide = new File("stubs/apiserver/media/heel-slide.mp4").length();
        // Each download is compared by length with its source file in the stub server's media
        // folder. Exercise videos are saved under the media name plus the exercise id. Resources
        // are saved under a type label plus the resource id, so the same heel-slide video is
        // stored twice.
        assertEquals(heelSlide, new File(folder, "heel-slide.mp4_exe-6001.mp4").length());
        assertEquals(new File("stubs/apiserver/media/mini-squat.mp4").length(), new File(folder, "mini-squat.mp4_exe-6002.mp4").length());
        assertEquals(new File("stubs/apiserver/media/knee-guide.pdf").length(), new File(folder, "PDF_rm-9101.pdf").length());
        assertEquals(heelSlide, new File(folder, "Video_rm-9102.mp4").length());
        for (IHHAPI_Exercise exercise : TherapyManager.getSharedInstance().getExerciseSet("set-5001").getExercises()) {
            assertTrue(TherapyManager.getSharedInstance().areExerciseAndOverviewVideosDownloaded(exercise));
        }

        // The downloaded PDF opens from the device in a viewer.
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        pdf.addDataScheme("file");
        pdf.addDataScheme("content");
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        ResourceListActivity resources = launch(ResourceListActivity.class, new Intent().putExtra("episode_id", "epi-4001"));
        idle(100);
        // Item 2 is the PDF. With a local copy it opens through a chooser wrapping an ACTION_VIEW
        // intent with a content URI, not through the online viewer.
        shadowOf((ListView) resources.findViewById(R.id.resource_listview)).performItemClick(2);
        Intent chooser = shadowOf(resources).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());

        // Off, once confirmed, deletes what was downloaded.
        ((CompoundButton) in(media, R.string.media_settings_text_download_media, R.id.settings_row_switch)).performClick();
        // Turning downloads off asks first. Confirming deletes the files and resets each
        // resource's media status to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(UserAppSettingsManager.getSharedInstance().isDownloadMedia());
        assertFalse(new File(folder, "heel-slide.mp4_exe-6001.mp4").exists());
        assertFalse(new File(folder, "PDF_rm-9101.pdf").exists());
        for (IHHAPI_Resource resource : TherapyManager.getSharedInstance().getEpisode("epi-4001").getResources()) {
            assertEquals(0, resource.getResourceMaterial().getMediaStatus());
        }
    }

    @Test
    public void priorityDownloadThenResumeFromServerIgnoringRanges() throws Exception {
        // The video bytes repeat every 251 positions and the PDF is all 7s. A file whose bytes are
        // out of place would therefore fail the exact comparisons at the end.
        byte[] video = new byte[8192];
        byte[] pdf = new byte[6144];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) (i % 251);
        }
        Arrays.fill(pdf, (byte) 7);
        // A server that always sends the whole file; each file's first answer stalls after 2 KB.
        Map<String, CountDownLatch> stalls = new ConcurrentHashMap<>();
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.setExecutor(Executors.newCachedThreadPool());
        plain.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/video") ? video : pdf;
            CountDownLatch stall = new CountDownLatch(1);
            // putIfAbsent marks only the first request for each path. That request sends 2048
            // bytes and waits on its latch, and any later request gets the whole body at once.
            boolean first = stalls.putIfAbsent(exchange.getRequestURI().getPath(), stall) == null;
            // Always 200 with the full length, whatever range was asked for.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, first ? 2048 : body.length);
                out.flush();
                if (first) {
                    stall.await();
                    out.write(body, 2048, body.length - 2048);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        plain.start();
        try {
            String base = "http://127.0.0.1:" + plain.getAddress().getPort();
            File videoFile = new File(context.getFilesDir(), "video.mp4");
            File pdfFile = new File(context.getFilesDir(), "guide.pdf");
            List<String> done = Collections.synchronizedList(new ArrayList<>());
            DowloadMediaService service = Robolectric.buildService(DowloadMediaService.class).create().get();
            service.addToDownloadQueue(base + "/video", videoFile.getPath(), (error, success) -> done.add("video " + success));
            // The queued video has reached its stall point before the priority PDF is requested.
            waitFor(() -> videoFile.length() == 2048);
            // A file wanted at once goes first; the video waits, and resumes after it.
            service.downloadPriorityFile(base + "/pdf", pdfFile.getPath(), (error, success) -> done.add("pdf " + success));
            waitFor(() -> pdfFile.length() == 2048);
            // The video's stalled answer is released before the PDF's, yet the PDF's callback must
            // still come first.
            stalls.get("/video").countDown();
            Thread.sleep(300);
            stalls.get("/pdf").countDown();
            waitFor(() -> done.size() >= 2);
            // The extra wait catches any further callback, since the list must then hold exactly
            // these two entries.
            Thread.sleep(300);
            assertEquals(Arrays.asList("pdf true", "video true"), done);
            assertArrayEquals(pdf, Files.readAllBytes(pdfFile.toPath()));
            // Byte-for-byte equality means neither file is short and neither repeats its first
            // 2048 bytes.
            assertArrayEquals(video, Files.readAllBytes(videoFile.toPath()));
        } finally {
            // Stops the server even when an assertion above fails.
            plain.stop(0);
        }
    }

    @Test
    public void failedMediaDownloadNotAnnounced() throws Exception {
        DowloadMediaService service = Robolectric.buildService(DowloadMediaService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DowloadMediaService.class), service.onBind(new Intent()));
        // The server has lost one exercise video.
        serveData(data -> sampleAccount(data).getAsJsonArray("episodes").get(0).getAsJsonObject().getAsJsonArray("exerciseSets").get(0)
                .getAsJsonObject().getAsJsonArray("exercises").get(1).getAsJsonObject().addProperty("exerciseVideo", "lost.mp4"));
        assertEquals(0, signInWithManager(PASSWORD).getErrorCode());
        assertEquals(0, awaitError(done -> TherapyManager.getSharedInstance().downloadTherapyData(done::accept)).getErrorCode());
        // The service stopping is used as the sign that the download run is over; only after that
        // is the absence of a notification checked.
        TherapyManager.getSharedInstance().downloadVideosFromServer();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getActiveNotifications().length);
    }

    @Test
    public void tutorialPaged() {
        SettingsActivity settings = openSettings();
        row(settings, R.string.settings_text_view_tutorial).performClick();
        TutorialActivity tutorial = next(settings);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_view_pager);
        PageIndicator indicator = (PageIndicator) tutorial.findViewById(R.id.tutorial_page_indicator);
        // Eight tutorial pages, and the indicator starts on the first.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(0, indicator.getSelectedPosition());
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, indicator.getSelectedPosition());
    }

    /**
     * Presses at 90% of the width and makes ten moves of 8% each, 10 ms apart, then lifts at 10%.
     * On a 1000-pixel-wide pager that runs from 900 to 100. The final idle lets the page finish
     * settling.
     */
    private static void swipeLeft(View view) {
        float y = view.getHeight() / 2f;
        float from = view.getWidth() * 0.9f;
        touch(view, MotionEvent.ACTION_DOWN, from, y);
        for (int i = 1; i <= 10; i++) {
            idle(10);
            touch(view, MotionEvent.ACTION_MOVE, from - i * view.getWidth() * 0.08f, y);
        }
        touch(view, MotionEvent.ACTION_UP, from - view.getWidth() * 0.8f, y);
        idle(1000);
    }

    @Test
    public void aboutAndClinicInfo() {
        home = signInToHome();
        shadowOf(home).clickMenuItem(R.id.home_menu_about);
        AboutActivity about = next(home);
        // The version text must appear somewhere on the about screen.
        assertTrue(texts(about.getWindow().getDecorView()).contains("Version 2.0.31 (Build 380)"));
        Button contact = (Button) about.findViewById(R.id.about_button_email_id);
        contact.performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent is addressed to the text shown on the contact button.
        assertEquals("mailto:" + contact.getText(), mail.getDataString());
        ((RatingBar) about.findViewById(R.id.about_rating_bar)).setRating(5);
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=" + context.getPackageName()));

        // The clinic's page, as the brand gives it.
        shadowOf(home).clickMenuItem(R.id.home_menu_clinic_info);
        AboutActivity clinic = next(home);
        assertNotNull(clinic.findViewById(R.id.about_webview));
        assertEquals(View.GONE, clinic.findViewById(R.id.about_layout_fallback).getVisibility());
        assertEquals(server.getBaseUrl() + "files/about.html", shadowOf((WebView) clinic.findViewById(R.id.about_webview)).getLastLoadedUrl());
    }
}
