/*
 * Shows a slow-network prompt as a floating window: 85% of the screen size, no dimming behind it,
 * no action bar, and the screen kept on while it is open. The message changes to a no-disk-space
 * text when TherapyManager reports too little space for video downloads. Close only finishes the
 * screen. Continue finishes it and opens MediaSettingsActivity with the "downloadFromSlowNetwork"
 * extra set to true.
 */
package com.talsadex.patient.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Fonts;

public class SlowNetworkActivity extends IHH_BaseActivity implements View.OnClickListener {

    private final static String screenTitle = "Slow Network View";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slow_network);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Each side is 85% of the display, truncated by the int cast. For example, 1080×1920 gives
        // 918×1632.
        getWindow().setLayout((int) (width * .85), (int) (height * .85));
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // A dim amount of 0 leaves whatever is behind this window undarkened.
        params.dimAmount = 0.0f;
        this.getWindow().setAttributes(params);

        getSupportActionBar().hide();

        TextView messageTextview = (TextView) findViewById(R.id.slow_network_msg_textview);
        Button continueButton = (Button) findViewById(R.id.slow_network_continue_button);
        Button closeButton = (Button) findViewById(R.id.slow_network_close_button);

        // The disk-space check only chooses which message to show; both buttons act the same
        // either way.
        boolean ifEnoughSpace = TherapyManager.getSharedInstance().isDiscSpaceEnoughForVideoDownloads();
        if(!ifEnoughSpace) {
            messageTextview.setText(getResources().getString(R.string.slow_network_no_disk_space));
        } else
            messageTextview.setText(getResources().getString(R.string.slow_network_message));

        continueButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        Fonts.setFont(this, messageTextview, 2);

        screenName = screenTitle;
    }



    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.slow_network_close_button:
               finish();
                break;

            case R.id.slow_network_continue_button:
                // finish only marks this activity for closing, so the lines below still run.
                // Because this screen leaves the back stack, Back from MediaSettingsActivity does
                // not return to it.
                finish();
                Intent intent = new Intent(this, MediaSettingsActivity.class);
                intent.putExtra("downloadFromSlowNetwork", true);
                startActivity(intent);
                break;

        }
    }
}
