/*
 * Shows one full-screen tip image chosen by the int extra "tipType" and closes when its button is
 * pressed.
 */
package com.talsadex.patient.UI.Activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Constants;

public class TipsActivity extends IHH_BaseActivity {

    private ImageView tipsImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar; together with the hidden action bar the tip image gets the whole
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tips);
        getSupportActionBar().hide();
        // initializeViews must run first because it assigns tipsImage, which setTipImage uses; in
        // the other order setTipImage would throw a NullPointerException.
        initializeViews();
        setTipImage();
    }

    private void initializeViews() {

        tipsImage = (ImageView) findViewById(R.id.tips_imageview);

        Button tipsCloseButton = (Button) findViewById(R.id.tipsCloseButton);
        tipsCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setTipImage() {

        Bundle bundle = getIntent().getExtras();
        // getInt yields 0 when the "tipType" key is absent.
        int tipNumber = bundle.getInt("tipType");

        // A value that matches no case leaves the image view with no background. The drawables
        // skip tip8: TIP_TYPE_FINISH_WORKOUT maps to tip9.
        switch (tipNumber) {

            case Constants.TIP_TYPE_HOME:
                tipsImage.setBackgroundResource(R.drawable.tip1);
                break;

            case Constants.TIP_TYPE_WORKOUT:
                tipsImage.setBackgroundResource(R.drawable.tip2);
                break;
            case Constants.TIP_TYPE_WORKOUT_FINISH:
                tipsImage.setBackgroundResource(R.drawable.tip3);
                break;

            case Constants.TIP_TYPE_MESSAGING:
                tipsImage.setBackgroundResource(R.drawable.tip4);
                break;
            case Constants.TIP_TYPE_AUDIO_RECORDED:
                tipsImage.setBackgroundResource(R.drawable.tip5);
                break;
            case Constants.TIP_TYPE_WORKOUT_CLICKED:
                tipsImage.setBackgroundResource(R.drawable.tip6);
                break;
            case Constants.TIP_TYPE_EXERCISE:
                tipsImage.setBackgroundResource(R.drawable.tip7);
                break;

            case Constants.TIP_TYPE_FINISH_WORKOUT:
                tipsImage.setBackgroundResource(R.drawable.tip9);
                break;
        }
    }
}
