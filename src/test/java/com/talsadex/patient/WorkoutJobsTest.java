package com.talsadex.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Model.IHHAPI_ExerciseSet;
import com.talsadex.patient.UI.Activities.ActivityPerformActivity;
import com.talsadex.patient.UI.Activities.FinishWorkoutActivity;
import com.talsadex.patient.UI.Activities.GetStartedActivity;
import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.UI.Activities.MediaSettingsActivity;
import com.talsadex.patient.UI.Activities.PreWorkoutFeedbackActivity;
import com.talsadex.patient.UI.Activities.SlowNetworkActivity;
import com.talsadex.patient.UI.Activities.TipsActivity;
import com.talsadex.patient.UI.CustomViews.CountdownLabel;
import com.talsadex.patient.UI.CustomViews.ImageViewController;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.TextToSpeechPlayer;
import com.talsadex.squarevideo.ui.activity.VideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 11, 12, 14 and 15: the home list, and a workout run from it. */
public class WorkoutJobsTest extends AppTestBase {

    @Test
    @Config(qualifiers = "h900dp")
    public void homeShowsEpisodesBadgesAndAlerts() throws Exception {
        HomeActivity home = onboardToHome();
        // The first home visit shows its tip, closed by its button.
        TipsActivity tip = next(home);
        assertEquals(0, tip.getIntent().getIntExtra("tipType", -1));
        assertTrue(tip.findViewById(R.id.tips_imageview).getBackground() != null);
        tip.findViewById(R.id.tipsCloseButton).performClick();
        assertTrue(tip.isFinishing());

        // The episode card with its therapist, clinic and unread-resource badge, and the set cards.
        List<String> texts = texts(home.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Dana Lee", "Riverside Clinic North",
                "Right knee rehabilitation", "\"Climb stairs without pain\"", "Join Virtual Visit", "Morning routine",
                "2 exercises 2 times a day", "(2 times remain)", "Strength", "1 exercise 3 times a week")));
        assertEquals("2", ((TextView) home.findViewById(R.id.resource_badge_view)).getText().toString());

        // One unread alert on the server: the menu counts it; opening the list marks it read, a tap acknowledges it.
        assertEquals("Alerts (1)", menu(home).findItem(R.id.home_menu_alerts).getTitle().toString());
        ShadowAlertDialog.reset();
        shadowOf(home).clickMenuItem(R.id.home_menu_alerts);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alerts = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = alerts.getListView();
        assertEquals("New resource\nDana Lee added the knee care guide.", list.getAdapter().getItem(0));
        shadowOf(alerts).clickOnItem(0);
        waitFor(() -> api("GET", "patients/per-1001/alerts", null).getAsJsonArray().get(0).getAsJsonObject().get("acknowledged").getAsBoolean());
        assertTrue(api("GET", "patients/per-1001/alerts", null).getAsJsonArray().get(0).getAsJsonObject().get("read").getAsBoolean());
        idle(100);
        assertEquals("Alerts", menu(home).findItem(R.id.home_menu_alerts).getTitle().toString());
    }

    @Test
    public void workoutFromHomeStoredOnServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.VIDEO_PERMISSIONS);
        deviceHasBackCamera();
        HomeActivity home = signInToHome();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Before the first workout: the get-started intro; its Back button abandons, Play goes on.
        tap(home.getWindow().getDecorView(), "Morning routine");
        GetStartedActivity getStarted = next(home);
        getStarted.findViewById(R.id.get_started_back_button).performClick();
        returnResult(home, getStarted);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        tap(home.getWindow().getDecorView(), "Morning routine");
        getStarted = next(home);
        getStarted.findViewById(R.id.get_started_play_button).performClick();
        returnResult(home, getStarted);

        // Once a day: the survey of the once-a-day measures (Sleep, a precision slider).
        PreWorkoutFeedbackActivity survey = next(home);
        List<String> surveyTexts = texts(survey.getWindow().getDecorView());
        assertTrue(surveyTexts.toString(), surveyTexts.contains("How well did you sleep?"));
        for (int i = 0; i < 4; i++) {
            survey.findViewById(R.id.precision_slider_component_image_right).performClick();
        }
        survey.findViewById(R.id.feedback_submit_btn).performClick();
        returnResult(home, survey);

        // Heel slides asks for a feedback video: the capture screen opens; the user picks a clip
        // from the gallery (the host's, holding one clip) and fits it.
        ActivityPerformActivity first = next(home);
        VideoActivity capture = next(first);
        Uri galleryUri = galleryHolds("stubs/apiserver/media/heel-slide.mp4");
        capture.findViewById(com.talsadex.squarevideo.R.id.video_capture_recent).performClick();
        Intent pick = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryUri));
        idle(100);
        capture.findViewById(com.talsadex.squarevideo.R.id.video_aspect_fit).performClick();
        capture.findViewById(com.talsadex.squarevideo.R.id.video_aspect_use).performClick();
        returnResult(first, capture);
        // The clip is processed with ffmpeg, sent to the therapist, and the exercise completed.
        returnResult(home, first);
        assertEquals(Constants.RESPONSE_EXERCISE_COMPLETED, shadowOf(first).getResultCode());

        // Mini squats: its overview video streams; when it can't start in time the slow-network
        // warning leads to the media settings.
        ActivityPerformActivity second = next(home);
        assertEquals("Mini squats", ((TextView) second.findViewById(R.id.activity_perform_label_name)).getText().toString());
        idle(16000);
        SlowNetworkActivity slow = next(second);
        slow.findViewById(R.id.slow_network_continue_button).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("downloadFromSlowNetwork", false));

        // Done: it completes the set, so the workout is finished next.
        second.findViewById(R.id.activity_perform_button_complete).performClick();
        returnResult(home, second);
        assertEquals(Constants.RESPONSE_EXERCISE_COMPLETED, shadowOf(second).getResultCode());

        // The workout survey (Pain, a precision slider; Difficulty, presets), then the award, with
        // reminders made for twice a day.
        FinishWorkoutActivity finish = next(home);
        assertEquals(8, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("tipType", -1));
        View form = finish.getWindow().getDecorView();
        for (int i = 0; i < 3; i++) {
            form.findViewById(R.id.precision_slider_component_image_right).performClick();
        }
        tap(form, "Hard");
        finish.findViewById(R.id.finish_workout_btn).performClick();
        // The user leaves the app while the workout is saved; back in it, the award is shown.
        toBackground(finish);
        waitFor(() -> finish.getFragmentManager().findFragmentByTag("FirstWorkoutAwardDialogFragment") != null);
        toForeground(finish);
        Dialog award = ((DialogFragment) finish.getFragmentManager().findFragmentByTag("FirstWorkoutAwardDialogFragment")).getDialog();
        assertTrue(texts(award.getWindow().getDecorView()).contains("2 exercises for 2x a day"));
        assertEquals("set-5001", UserAppSettingsManager.getSharedInstance().getReminders().get(0).getSetId());
        assertEquals(7, UserAppSettingsManager.getSharedInstance().getReminders().get(0).getReminderItems().size());
        award.findViewById(R.id.first_workout_award_button_close).performClick();
        returnResult(home, finish);
        assertEquals(Constants.RESPONSE_FINISH_WORKOUT_COMPLETED, shadowOf(finish).getResultCode());

        // The server holds the finished workout, the daily survey's value in each set's workout, and
        // the feedback video sent to the therapist.
        JsonObject workout = only(api("GET", "patients/per-1001/episodes/epi-4001/exercise-sets/set-5001/workouts", null));
        assertEquals("[\"exe-6001\",\"exe-6002\"]", workout.get("exerciseIds").toString());
        assertTrue(workout.get("finished").getAsLong() > 0);
        assertEquals(0.53, measure(workout, "mea-8001"), 0.001);
        assertEquals(1.0, measure(workout, "mea-8002"), 0.001);
        assertEquals(0.58, measure(workout, "mea-8003"), 0.001);
        assertEquals(0.58, measure(only(api("GET", "patients/per-1001/episodes/epi-4001/exercise-sets/set-5002/workouts", null)), "mea-8003"), 0.001);
        JsonObject message = lastMessageOnServer();
        assertEquals("progress", message.get("systemType").getAsString());
        assertEquals("Heel slides", message.get("text").getAsString());
        assertEquals("160x120", videoSize(sentMedia(message, "video")));

        // Home shows the workout done; the daily set is locked for two hours after it.
        waitFor(() -> texts(home.getWindow().getDecorView()).contains("(1 time remains)"));
        ShadowAlertDialog.reset();
        tap(home.getWindow().getDecorView(), "Morning routine");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You completed this exercise"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void updateConflictWithWorkoutFinishedElsewhereReported() throws Exception {
        // The morning routine's workout is under way, Heel slides done.
        serveWorkoutUnderWay("wko-1", "exe-6001");
        assertEquals(0, signInWithManager(PASSWORD).getErrorCode());
        assertEquals(0, awaitError(done -> TherapyManager.getSharedInstance().downloadTherapyData(done::accept)).getErrorCode());
        IHHAPI_ExerciseSet set = TherapyManager.getSharedInstance().getExerciseSet("set-5001");
        // Another device finishes it with both exercises; this one then sends its copy.
        api("PUT", "patients/per-1001/episodes/epi-4001/exercise-sets/set-5001/workouts/wko-1",
                "{\"exerciseIds\":[\"exe-6001\",\"exe-6002\"],\"finished\":" + System.currentTimeMillis() + "}");
        AppError error = awaitError(done -> TherapyManager.getSharedInstance().updateWorkoutForExerciseSet(set, set.getCurrentWorkout(), done::accept));
        assertTrue(error.isUpdateConflictError());
    }

    @Test
    public void skippingTheLastExerciseOffersToFinishTheWorkout() {
        signInToHome();
        for (int answer : new int[]{R.id.alert_continue_exercises_btn, R.id.alert_finish_exercises_btn}) {
            ActivityPerformActivity last = startExercise("set-5001", "exe-6002", true);
            ShadowAlertDialog.reset();
            last.findViewById(R.id.activity_perform_button_skip).performClick();
            assertFalse(last.isFinishing());
            ShadowAlertDialog.getLatestAlertDialog().findViewById(answer).performClick();
            assertTrue(last.isFinishing());
            assertEquals(answer == R.id.alert_continue_exercises_btn ? Constants.RESPONSE_EXERCISE_SKIPPED : Constants.RESPONSE_EXERCISE_LAST_COMPLETED,
                    shadowOf(last).getResultCode());
        }
    }

    @Test
    public void countdownAndStillsViews() {
        // A countdown stopped and started again within a second counts once a second.
        CountdownLabel countdown = new CountdownLabel(context);
        countdown.start();
        idle(500);
        countdown.stop();
        countdown.start();
        idle(1000);
        assertEquals("00:01", countdown.getText().toString().trim());

        // A stills view given no URLs shows neither image nor buttons.
        for (ImageViewController stills : new ImageViewController[]{new ImageViewController(context), new ImageViewController(context, new String[0])}) {
            assertEquals(View.GONE, stills.findViewById(R.id.image_controller_button_next).getVisibility());
        }
    }

    @Test
    public void spokenDirectionsPlayOnceReady() throws Exception {
        Activity screen = Robolectric.setupActivity(Activity.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Field mediaPlayer = TextToSpeechPlayer.class.getDeclaredField("mediaPlayer");
        mediaPlayer.setAccessible(true);
        // The first time the directions are synthesized to a file, and the speech engine is then
        // shut down; the second time the file is reused. Either way play() on ready plays them.
        TextToSpeechPlayer[] players = new TextToSpeechPlayer[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            players[n] = new TextToSpeechPlayer(screen, "Bend the knee slowly", "exe-6001", true, new TextToSpeechPlayer.TextToSpeechPlayerListener() {
                public void onPlayerReady() { players[n].play(); }
                public void onError() { }
            });
            if (n == 0) {
                TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                assertTrue(shadowOf(engine).isShutdown());
            }
            idle(100);
            assertTrue(((MediaPlayer) mediaPlayer.get(players[n])).isPlaying());
        }
    }

    private static JsonObject only(JsonElement array) {
        assertEquals(array.toString(), 1, array.getAsJsonArray().size());
        return array.getAsJsonArray().get(0).getAsJsonObject();
    }

    private static double measure(JsonObject workout, String measureId) {
        for (JsonElement measure : workout.getAsJsonArray("measures")) {
            if (measureId.equals(measure.getAsJsonObject().get("objectId").getAsString())) {
                return measure.getAsJsonObject().get("value").getAsDouble();
            }
        }
        throw new AssertionError(measureId + " not in " + workout);
    }
}
