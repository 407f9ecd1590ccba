/*
 * Plays one resource video in a square container. onCreate reads the URL and resource material
 * from the intent extras and puts the material's name in the action bar. initialiseVideoView then
 * builds a VideoPlayerController with the session's authorization headers and the material's
 * aspect-fill flag, and adds it to the layout container. Once the container has been laid out,
 * setSizeOfVideoPlayerContainer sets its height equal to its width. The activity registers itself
 * as the player's listener, but every callback is empty.
 */
package com.talsadex.patient.UI.Activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.IHHAPI_ResourceMaterial;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.VideoPlayerController;

import java.util.HashMap;

public class ResourceVideoViewActivity extends IHH_BaseActivity implements VideoPlayerController.VideoPlayerListener {

    private VideoPlayerController videoPlayerController;
    private IHHAPI_ResourceMaterial resourceMaterial;
    private String resourceUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_videoview);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Extras are read only when the intent carries a non-empty bundle. Otherwise resourceUrl
        // and resourceMaterial stay null, and the player is built from those null values.
        if(getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()){
            resourceUrl = getIntent().getStringExtra("resource_url");
            resourceMaterial = (IHHAPI_ResourceMaterial) getIntent().getSerializableExtra("resource_material");

            actionBar.setTitle(resourceMaterial.getName());
        }

        // This runs after the extras are read because the player's URL, aspect mode and
        // instruction text all come from resourceUrl and resourceMaterial.
        initialiseVideoView();
    }

    private void initialiseVideoView() {

        // The shared session's authorization headers are handed to the player together with the
        // resource URL.
        HashMap<String, String> authHeaders = UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders();
        // Aspect fill stays false when no material was passed in the intent.
        boolean vidAspectFill = false;

        if(resourceMaterial != null) vidAspectFill = resourceMaterial.isVideoAspectFill();

        videoPlayerController = new VideoPlayerController(this, resourceUrl, authHeaders, 0, vidAspectFill);

        // The instructions button is only switched on or off when material exists. Without
        // material, the controller keeps whatever visibility it was built with.
        if(resourceMaterial != null) {
            // A null or empty video text hides the button, so only real text enables it.
            if (resourceMaterial.getVideoText() != null && !resourceMaterial.getVideoText().isEmpty()) {
                videoPlayerController.toggleInstructionsTextButtonVisibility(true);
                videoPlayerController.setInstructionsText(resourceMaterial.getVideoText());

            } else {
                videoPlayerController.toggleInstructionsTextButtonVisibility(false);
            }
        }

        RelativeLayout videoPlayerContainer = (RelativeLayout) findViewById(R.id.resource_video_player_container);
        videoPlayerContainer.addView(videoPlayerController);
        setSizeOfVideoPlayerContainer(videoPlayerContainer);
        // The listener is attached after the player is placed in the layout. None of the callbacks
        // below change this screen.
        videoPlayerController.setVideoPlayerListener(this);

    }

    /**
     * Sizing waits for a global layout pass because getWidth returns 0 before the container is
     * first measured. For example, a container laid out 1080 px wide gets a height of 1080 px,
     * which makes it square.
     */
    private void setSizeOfVideoPlayerContainer(final RelativeLayout videoPlayerContainer) {

        ViewTreeObserver vto = videoPlayerContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {


                // The cast requires the container's parent to be a FrameLayout. Any other parent
                // type throws ClassCastException here.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                        videoPlayerContainer.getLayoutParams();

                int finalHeight = videoPlayerContainer.getWidth();

                params.height = finalHeight;
                videoPlayerContainer.setLayoutParams(params);

                // The listener removes itself after the first run. Without this, the
                // setLayoutParams call above would trigger another layout and the listener would
                // fire again on every later pass.
                videoPlayerContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow closes this screen, and the item is still passed on to the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every VideoPlayerListener callback from here to the end of the class is left empty, so
     * player events have no effect on this activity.
     */
    @Override
    public void videoReady() {

    }

    @Override
    public void videoPlayed() {

    }

    @Override
    public void videoPaused() {

    }

    @Override
    public void videoStopped() {

    }

    @Override
    public void videoMuted() {

    }

    @Override
    public void videoUnMuted() {

    }

    @Override
    public void videoRestarted() {

    }

    @Override
    public void countdownTimerTicked(long l) {

    }

    @Override
    public void countdownTimerCompleted() {

    }

    @Override
    public void videoBufferingStarted() {

    }

    @Override
    public void videoRenderingStarted() {

    }

    @Override
    public void videoBufferingCompleted() {

    }

    @Override
    public void networkTooSlowToPlayVideo() {

    }

    @Override
    public void countdownComplete() {

    }
}
