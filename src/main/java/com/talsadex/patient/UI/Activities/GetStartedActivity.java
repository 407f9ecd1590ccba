/*
 * Shows a get-started screen with two exits that its caller can tell apart: the play button
 * finishes with the default result, while the back button finishes with
 * RESULT_CODE_GET_STARTED_BACK_PRESSED.
 */
package com.talsadex.patient.UI.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Constants;

public class GetStartedActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
        ImageButton playButton = (ImageButton) findViewById(R.id.get_started_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller receives the default RESULT_CANCELED, as with
                // the system back key.
                finish();
            }
        });
        Button backButton = (Button) findViewById(R.id.get_started_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Constants.RESULT_CODE_GET_STARTED_BACK_PRESSED);
                finish();
            }
        });
    }
}
