package com.talsadex.patient;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsadex.patient.Manager.APIManager;
import com.talsadex.patient.Manager.SignInManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.UI.Activities.ActivityPerformActivity;
import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.UI.Activities.LoginActivity;
import com.talsadex.patient.UI.Activities.TipsActivity;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.IHHPatientApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the real Application from the manifest, with the API base setting pointed at a fresh API
 * replacement (stubs/apiserver) on 127.0.0.1 for each test; the helpers the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String USERNAME = "pat@example.com";
    public static final String PASSWORD = "exercise1";
    /** The sample episode's conversation on the API replacement. */
    public static final String MESSAGES_PATH = "patients/per-1001/episodes/epi-4001/messages";

    protected ApiServer server;
    protected Context context;

    @Before
    public void startServer() {
        server = ApiServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // A first start logs out once (the once-per-install database step); logout resets the API
        // base, so the setting is made when it has ended.
        waitFor(() -> broadcastSent("com.talsadex.patient.USER_LOGGED_OUT"));
        pointAtServer();
    }

    /** Logout resets the API base to the default, as the app does; a test points it back here. */
    protected void pointAtServer() {
        APIManager.getSharedAPIManager().setUserAPIBase(server.getBaseUrl());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // The managers are process-wide singletons holding the Application of the test that made
        // them; a new test is a new process for the app.
        for (String name : MANAGERS) {
            Class<?> cls = Class.forName("com.talsadex.patient.Manager." + name);
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // FileProvider keeps the roots it read first (this test's folders) for the whole process.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static final String[] MANAGERS = {"APIManager", "AlertManager", "BackgroundFetchManager",
            "ImageCacheManager", "MediaDownloadManager", "MessageManager", "MyProgressManager",
            "PreferenceManager", "ProfileManager", "PushNotificationManager", "ReminderManager",
            "RuntimePermissionManager", "SignInManager", "SoundEffectsManager", "StatisticsManager",
            "TherapyManager", "UsageDataManager", "UserAppSettingsManager", "UserLoginDataManager",
            "UserSessionManager", "VersionManager", "VideoChatManager"};

    /** Restarts the API replacement on a copy of its data file changed by edit, and points the app at it. */
    protected void serveData(Consumer<JsonObject> edit) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/apiserver/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(data);
        File dir = Files.createTempDirectory(Paths.get("target"), "data").toFile();
        Files.createSymbolicLink(new File(dir, "media").toPath(), new File("stubs/apiserver/media").getAbsoluteFile().toPath());
        Files.write(new File(dir, "data.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        System.setProperty("apiserver.data", new File(dir, "data.json").getPath());
        try {
            server = ApiServer.start(0);
        } finally {
            System.clearProperty("apiserver.data");
        }
        pointAtServer();
    }

    /** The sample user's account in the data file. */
    protected static JsonObject sampleAccount(JsonObject data) {
        return data.getAsJsonArray("accounts").get(0).getAsJsonObject();
    }

    /** The server's data with one workout of the morning routine under way, these exercises done. */
    protected void serveWorkoutUnderWay(String objectId, String... doneExerciseIds) throws Exception {
        serveData(data -> {
            JsonObject workout = new JsonObject();
            workout.addProperty("objectId", objectId);
            workout.addProperty("started", System.currentTimeMillis() - 600000);
            if (doneExerciseIds.length > 0) {
                JsonArray done = new JsonArray();
                for (String id : doneExerciseIds) {
                    done.add(id);
                }
                workout.add("exerciseIds", done);
            }
            JsonObject workouts = new JsonObject();
            workouts.add("set-5001", new JsonArray());
            workouts.getAsJsonArray("set-5001").add(workout);
            sampleAccount(data).add("workouts", workouts);
        });
    }

    protected IHHPatientApplication app() {
        return (IHHPatientApplication) RuntimeEnvironment.getApplication();
    }

    // The main looper and the screens, as the host runs them.

    /** Runs the main looper, letting background work call back, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The intent of the next screen the given one started, once it has. */
    public static Intent startedBy(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The next screen the given one started, once it has, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = startedBy(from);
        try {
            return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The host closes the finished screen. */
    public static void close(Activity finished) {
        waitFor(finished::isFinishing);
        CONTROLLERS.remove(finished).pause().stop().destroy();
    }

    /** The host closes the finished screen and hands its result back to the screen that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        waitFor(finished::isFinishing);
        CONTROLLERS.remove(finished).pause().stop().destroy();
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The user leaves the app on this screen: the host pauses it, saves its state and stops it. */
    public static void toBackground(Activity activity) {
        CONTROLLERS.get(activity).pause().saveInstanceState(new Bundle()).stop();
    }

    /** The user comes back to the screen left with toBackground. */
    public static void toForeground(Activity activity) {
        CONTROLLERS.get(activity).restart().resume();
    }

    /** The host makes the screen again (e.g. the device turned), with its saved state; the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        ActivityController<?> controller = CONTROLLERS.remove(activity).recreate();
        CONTROLLERS.put(controller.get(), controller);
        return (T) controller.get();
    }

    /** The menu as the user opens it. */
    public static Menu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    public static boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    // Views.

    /** Every text shown in the window, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Every view under the root, itself included, that matches, in layout order. */
    public static List<View> findViews(View root, Predicate<View> match) {
        List<View> out = new ArrayList<>();
        if (match.test(root)) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(findViews(((ViewGroup) root).getChildAt(i), match));
            }
        }
        return out;
    }

    public static List<View> viewsWithId(View root, int id) {
        return findViews(root, view -> view.getId() == id);
    }

    /** The texts of the views with the id under the root, in layout order. */
    public static List<String> textsWithId(View root, int id) {
        List<String> out = new ArrayList<>();
        for (View view : viewsWithId(root, id)) {
            out.add(((TextView) view).getText().toString());
        }
        return out;
    }

    /** Taps the view showing the text, or the nearest of its parents that takes taps. */
    public static void tap(View root, String text) {
        List<View> found = findViews(root, view -> view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText()));
        if (found.isEmpty()) {
            throw new AssertionError("not on screen: " + text + " in " + texts(root));
        }
        View view = found.get(0);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** One touch event at a point of the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // Signing in.

    /** The sign-in screen after its logo animation and lead-generation check, storage permission granted. */
    public static LoginActivity signInScreen(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = launch(LoginActivity.class, intent);
        idle(3000);
        waitFor(() -> login.findViewById(R.id.login_activity_layout_details).isShown());
        return login;
    }

    public static LoginActivity signInScreen() {
        return signInScreen(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Reveals the form, types the credentials and taps Sign In. */
    public static void signIn(LoginActivity login, String username, String password) {
        login.findViewById(R.id.activity_login_button_sign_in).performClick();
        ((EditText) login.findViewById(R.id.activity_login_textview_email)).setText(username);
        ((EditText) login.findViewById(R.id.activity_login_textview_password)).setText(password);
        login.findViewById(R.id.activity_login_button_sign_up).performClick();
    }

    /** Signs in on the sign-in screen and onboards (terms, loading, start) to the home list, whose tip is started next. */
    public static HomeActivity onboardToHome() {
        LoginActivity login = signInScreen();
        signIn(login, USERNAME, PASSWORD);
        Activity welcome = next(login);
        welcome.findViewById(R.id.welcome_continue_button).performClick();
        Activity terms = next(welcome);
        // The system keeps the connectivity state as a sticky broadcast, told to each new receiver.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        terms.findViewById(R.id.accept_terms_button).performClick();
        Activity start = next(next(terms));
        ((CheckBox) start.findViewById(R.id.start_workout_download_checkbox)).setChecked(false);
        start.findViewById(R.id.start_workout_button).performClick();
        return next(start);
    }

    /** As onboardToHome, past the first visit's home tip. */
    public static HomeActivity signInToHome() {
        HomeActivity home = onboardToHome();
        assertEquals(TipsActivity.class.getName(), startedBy(home).getComponent().getClassName());
        idle(100);
        return home;
    }

    /** Runs a manager call and waits for the error its listener is given. */
    public static AppError awaitError(Consumer<Consumer<AppError>> call) {
        AppError[] result = new AppError[1];
        call.accept(error -> result[0] = error);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Signs the sample user in through SignInManager, as the sign-in screen does. */
    public static AppError signInWithManager(String password) {
        return awaitError(done -> SignInManager.getSharedInstance().registerIHHPatient(USERNAME, password, done::accept));
    }

    /** Signs out as the app does, and points the app at the API replacement again. */
    protected void signOut() {
        awaitError(done -> UserSessionManager.getSharedUserSessionManager().logoutUser(false, () -> done.accept(new AppError())));
        pointAtServer();
    }

    // The API replacement's own record, read in the app's session.

    /** A call on the API replacement with the app's session (body: JSON or null); the answer's bytes. */
    public static byte[] apiBytes(String method, String path, String body) throws IOException {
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
        try (InputStream in = connection.getInputStream()) {
            return ByteStreams.toByteArray(in);
        }
    }

    public static JsonElement api(String method, String path, String body) throws IOException {
        return JsonParser.parseString(new String(apiBytes(method, path, body), StandardCharsets.UTF_8));
    }

    /** The newest message of the sample conversation, once the patient has sent one (the data file holds two). */
    public static JsonObject lastMessageOnServer() throws Exception {
        waitFor(() -> api("GET", MESSAGES_PATH, null).getAsJsonObject().getAsJsonArray("items").size() > 2);
        JsonArray items = api("GET", MESSAGES_PATH, null).getAsJsonObject().getAsJsonArray("items");
        return items.get(items.size() - 1).getAsJsonObject();
    }

    /** The message's first media file of the kind ("images", "video", "audio") as the therapist gets it. */
    public static byte[] sentMedia(JsonObject message, String kind) throws Exception {
        return apiBytes("GET", MESSAGES_PATH + "/" + message.get("objectId").getAsString() + "/media/"
                + message.getAsJsonArray(kind).get(0).getAsString(), null);
    }

    // Exercises and the device's media.

    /** The exercise screen as the home list starts it for one exercise of a set. */
    public static ActivityPerformActivity startExercise(String setId, String exerciseId, boolean last) {
        return launch(ActivityPerformActivity.class, new Intent(RuntimeEnvironment.getApplication(), ActivityPerformActivity.class)
                .putExtra("exercise_set_id", setId).putExtra("exercise_id", exerciseId).putExtra("is_last_exercise", last));
    }

    /** The device's camera, as the host reports it. */
    public static void deviceHasBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The host's gallery holds a copy of the sample video; its content Uri, as the gallery hands it back. */
    public static Uri galleryHolds(String sample) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        File clip;
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            clip = new File(row.getString(0));
        }
        clip.getParentFile().mkdirs();
        Files.copy(Paths.get(sample), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return uri;
    }

    /** Width x height of a video, as ffprobe reads it. */
    public static String videoSize(byte[] video) throws Exception {
        File file = File.createTempFile("video", ".mp4");
        Files.write(file.toPath(), video);
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=s=x:p=0", file.getPath()).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
            return out.readLine();
        }
    }
}
