/*
 * Set-up runs in one pass in onCreate: the window goes full screen, the player gets its
 * controller, and the loading animation starts. Only then does the fetch begin, so the callback
 * finds the animation already running when it stops it. The VideoView and the animation are fields
 * because the fetch callback and onDestroy use them after onCreate has returned.
 */
package com.talsadex.patient.UI.Activities;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.R;

/**
 * Plays a message's or a progress item's video full screen: the file is fetched through
 * MessageManager from the "video" and "messageId" extras while a loading animation runs, then
 * played with a MediaController.
 */
public class ViewVideoActivity extends IHH_BaseActivity {

    private static final String screenTitle = "Video View";

    private VideoView videoView;
    private LinearLayout loadingIndicatorContainer;
    private AnimationDrawable loadingAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_video);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String videoUrl = getIntent().getStringExtra("video");
        String messageId = getIntent().getStringExtra("messageId");

        videoView = (VideoView) findViewById(R.id.view_video_videoview);
        MediaController mediaController = new MediaController(this);
        // Anchoring to the video view places the play controls over the video.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        loadingIndicatorContainer = (LinearLayout) findViewById(R.id.view_video_loading_indicator_container);
        ImageView loadingIndicatorImage = (ImageView) findViewById(R.id.view_video_loading_indicator_image);
        // The background is set from the animation resource and read back. The cast holds only
        // while loading_animation is an animation-list drawable.
        loadingIndicatorImage.setBackgroundResource(R.drawable.loading_animation);
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
        loadingIndicatorContainer.setVisibility(View.VISIBLE);
        loadingAnimation.start();

        MessageManager.getSharedInstance().fetchVideoFileUrl(videoUrl, messageId, new MessageManager.MessageManagerFileDownloadListener() {
            @Override
            public void onCompletion(String filePath) {
                loadingAnimation.stop();
                loadingIndicatorContainer.setVisibility(View.GONE);
                // A null or empty path means the fetch gave nothing playable. A toast is shown and
                // nothing plays, so the screen stays blank until the user goes back.
                if (filePath == null || filePath.isEmpty()) {
                    Toast.makeText(ViewVideoActivity.this, R.string.view_video_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                videoView.setVideoPath(filePath);
                // Playback starts at once; the MediaController then lets the user pause or seek.
                videoView.start();
            }
        });
        screenName = screenTitle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Frees the player when the screen closes, even if the fetch never completed.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
