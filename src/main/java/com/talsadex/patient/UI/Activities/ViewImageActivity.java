/*
 * Shows one image in a zoomable PhotoView, taken from the "image" extra and loaded each time the
 * screen resumes. Remote paths go through the shared image loader with a callback, and local paths
 * are set straight from their URI; in both cases the progress bar is hidden and the image view
 * made visible once loading ends.
 */
package com.talsadex.patient.UI.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.github.chrisbanes.photoview.PhotoView;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Common;
import com.squareup.picasso.Callback;

public class ViewImageActivity extends IHH_BaseActivity {

    private PhotoView enlargedImageView;
    private ProgressBar progressBar;
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_image);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().getExtras() != null) {
            // With no extras imagePath stays null, and that null is what onResume passes on.
            imagePath = getIntent().getExtras().getString("image");
        }
        enlargedImageView   = (PhotoView) findViewById(R.id.enlargedImageView);
        progressBar         = (ProgressBar) findViewById(R.id.enlarged_image_progressbar);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate means the image is loaded again every time the
        // screen returns to the front.
        if (!Common.checkIfLocalFile(imagePath)) {
            // The Picasso callback handles success and error alike, so the spinner never stays up
            // after a failed download.
            Common.getImageLoader(this).load(imagePath).into(enlargedImageView, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.INVISIBLE);
                    enlargedImageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.INVISIBLE);
                    enlargedImageView.setVisibility(View.VISIBLE);

                }
            });
        }else {
            progressBar.setVisibility(View.INVISIBLE);
            enlargedImageView.setVisibility(View.VISIBLE);

            // The local path is parsed into a URI and decoded directly by the view, with no
            // loader.
            enlargedImageView.setImageURI(Uri.parse(imagePath));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen; super is still called afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
