package com.talsadex.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsadex.patient.Manager.APIManager;
import com.talsadex.patient.Utility.IHHPatientApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import apiserver.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the real Application from the manifest, with the API base setting pointed at a fresh API
 * replacement (stubs/apiserver) on 127.0.0.1 for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String USERNAME = "pat@example.com";
    public static final String PASSWORD = "exercise1";

    protected ApiServer server;
    protected Context context;

    @Before
    public void startServer() {
        server = ApiServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // A first start logs out once (the once-per-install database step); logout resets the API
        // base, so the setting is made when it has ended.
        waitFor(() -> {
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("com.talsadex.patient.USER_LOGGED_OUT".equals(intent.getAction())) {
                    return true;
                }
            }
            return false;
        });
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
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private static final String[] MANAGERS = {"APIManager", "AlertManager", "BackgroundFetchManager",
            "ImageCacheManager", "MediaDownloadManager", "MessageManager", "MyProgressManager",
            "PreferenceManager", "ProfileManager", "PushNotificationManager", "ReminderManager",
            "RuntimePermissionManager", "SignInManager", "SoundEffectsManager", "StatisticsManager",
            "TherapyManager", "UsageDataManager", "UserAppSettingsManager", "UserLoginDataManager",
            "UserSessionManager", "VersionManager", "VideoChatManager"};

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

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        return controller.get();
    }

    /** The next activity the given one started, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            fail("no activity started by " + from.getClass().getSimpleName());
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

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

    /** Restarts the API replacement on a copy of its data file changed by edit, and points the app at it. */
    protected void serveData(Consumer<JsonObject> edit) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/apiserver/data.json")), "UTF-8")).getAsJsonObject();
        edit.accept(data);
        File copy = File.createTempFile("data", ".json", new File("target"));
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes("UTF-8"));
        server.stop();
        System.setProperty("apiserver.data", copy.getPath());
        try {
            server = ApiServer.start(0);
        } finally {
            System.clearProperty("apiserver.data");
        }
        pointAtServer();
    }

    protected IHHPatientApplication app() {
        return (IHHPatientApplication) RuntimeEnvironment.getApplication();
    }
}
