package com.talsadex.patient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.talsadex.patient.UI.Activities.LoginActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the launcher of the manifest, as the host starts it, with the real Application. It
 * writes the window to target/start.png and prints the texts on screen (README: the start).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void startShowsSignIn() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        assertEquals(LoginActivity.class, activity.getClass());
        idle(3000);
        // The API replacement's brand asks for lead generation, so a new user is offered an account.
        waitFor(() -> activity.findViewById(R.id.login_activity_button_new_user).isShown());

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = texts(window);
        System.out.println("On screen: " + texts);
        assertTrue(texts.toString(), texts.contains(((TextView) activity.findViewById(R.id.login_activity_button_new_user)).getText().toString()));
    }
}
