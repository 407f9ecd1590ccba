/*
 * Shows the message that follows a posted lead, with a button that tries to open the Gmail inbox,
 * and ignores the back key.
 */
package com.talsadex.patient.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Fonts;

public class LeadGenerationInstructionActivity extends IHH_BaseActivity implements View.OnClickListener {

    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView messageTextView;
    private Button checkMyEmailButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, where the base class reads it to hide the action bar.
        isActionBarNotPresent = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_generation_instruction);


        setupViews();
    }

    private void setupViews() {

        titleTextView = (TextView) findViewById(R.id.lead_generation_title);
        subtitleTextView = (TextView) findViewById(R.id.lead_generation_subtitle);
        messageTextView = (TextView) findViewById(R.id.lead_generation_message);
        checkMyEmailButton = (Button) findViewById(R.id.lead_generation_check_mail);
        checkMyEmailButton.setOnClickListener(this);


        Fonts.setFont(this, titleTextView, 4);
        Fonts.setFont(this, subtitleTextView, 1);
        Fonts.setFont(this, messageTextView, 2);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lead_generation_check_mail:
                openMailApp();
                break;
        }
    }


    private void openMailApp() {
        try {
            // Targets Gmail's conversation list by explicit package and class; if that app or
            // activity is absent, startActivity throws, the exception is printed and the tap does
            // nothing else.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail");
            startActivity(i);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not call super, so the back key leaves this screen open; the data entry screen has
     * already finished before opening it.
     */
    @Override
    public void onBackPressed() {
        return;
    }
}
