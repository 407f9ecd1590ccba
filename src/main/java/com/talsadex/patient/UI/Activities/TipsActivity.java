package com.talsadex.patient.UI.Activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.talsadex.patient.R;

/**
 * Full-screen, action-bar-less screen showing one tip image picked by the "tipType" extra, closed
 * by its button.
 */
public class TipsActivity extends IHH_BaseActivity {

    private ImageView tipsImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tips);
        getSupportActionBar().hide();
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
        // Throws if the activity is started without extras; a missing "tipType" reads as 0 and
        // shows the first tip.
        int tipNumber = bundle.getInt("tipType");

        // Tip numbers are 0-based against 1-based drawable names, so case n shows tip(n+1); 7 and
        // any value outside the cases leave the image unset.
        switch (tipNumber) {

            case 0:
                tipsImage.setBackgroundResource(R.drawable.tip1);
                break;

            case 1:
                tipsImage.setBackgroundResource(R.drawable.tip2);
                break;
            case 2:
                tipsImage.setBackgroundResource(R.drawable.tip3);
                break;

            case 3:
                tipsImage.setBackgroundResource(R.drawable.tip4);
                break;
            case 4:
                tipsImage.setBackgroundResource(R.drawable.tip5);
                break;
            case 5:
                tipsImage.setBackgroundResource(R.drawable.tip6);
                break;
            case 6:
                tipsImage.setBackgroundResource(R.drawable.tip7);
                break;

            case 8:
                tipsImage.setBackgroundResource(R.drawable.tip9);
                break;
        }
    }
}
