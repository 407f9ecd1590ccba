/*
 * Shows a bitmap handed over through the static `bitmap` field in a square, centre-cropped view
 * and lets the user accept or retake it. Accepting saves the bitmap with ImageUtility.savePicture
 * and returns the saved picture's location as the data URI of an OK result, while retaking just
 * closes the screen. The target directory and file name come from optional intent extras, and a
 * random UUID is used as the name when none is given.
 */
package com.desmond.squarecamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.UUID;

public class UseImageActivity extends Activity implements View.OnClickListener {

    /**
     * Shared with the caller: onCreate displays it and the use-image click saves it, so it must be
     * assigned before this activity is started.
     */
    public  static Bitmap bitmap;
    public static final String INTENT_EXTRA_FILENAME = "filename";
    public static final String INTENT_EXTRA_TARGET_DIRECTORY = "targetDirectory";

    /**
     * Stays null unless the intent carries the filename extra, in which case generateFilename
     * falls back to a random UUID.
     */
    private String filename;
    private String targetDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_image);

        // getExtras returns null when the activity is launched without extras, and each key is
        // checked separately, so a missing extra leaves its field null.
        if(getIntent().getExtras() != null){
            if(getIntent().getExtras().containsKey(INTENT_EXTRA_TARGET_DIRECTORY))
                this.targetDirectory = getIntent().getStringExtra(INTENT_EXTRA_TARGET_DIRECTORY);

            if(getIntent().getExtras().containsKey(INTENT_EXTRA_FILENAME))
                this.filename = getIntent().getStringExtra(INTENT_EXTRA_FILENAME);
        }

        setupViews();

        ((SquareImageView) findViewById(R.id.square_image)).setScaleType(ImageView.ScaleType.CENTER_CROP);

        ((SquareImageView)findViewById(R.id.square_image)).setImageBitmap(UseImageActivity.bitmap);
    }

    private void setupViews(){

        ((Button) findViewById(R.id.use_image_button)).setOnClickListener(this);

        TextView textView  = ((TextView) findViewById(R.id.use_image_text_retake));
        textView.setOnClickListener(this);

        //make the text underlined
        SpannableString content = new SpannableString(textView.getText());
        // The span runs from 0 to the full length, so the whole retake label is underlined;
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from being underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(content);

    }

    @Override
    public void onClick(View v) {

        final int id = v.getId();
        if (id == R.id.use_image_button) {

            String pictureUri =  ImageUtility.savePicture(UseImageActivity.bitmap, generateFilename(), targetDirectory);
            Log.d("Image Uri" , pictureUri);
            Intent intent = new Intent();
            // The caller reads the saved picture's location from the result intent's data when the
            // result code is RESULT_OK.
            intent.setData(Uri.parse(pictureUri));

            setResult(Activity.RESULT_OK,intent);
            finish();
        }

        // Finishing without setResult gives the caller the default canceled result, so nothing is
        // saved on retake.
        if (id == R.id.use_image_text_retake) {

            finish();
        }
    }

    /**
     * Returns the supplied name on every call; without one, each call yields a different UUID
     * string.
     */
    private String generateFilename() {

        if(filename == null){
            return generateUUID();
        }
        else{
            return filename;
        }
    }

    private String generateUUID(){
        return UUID.randomUUID().toString();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

}
