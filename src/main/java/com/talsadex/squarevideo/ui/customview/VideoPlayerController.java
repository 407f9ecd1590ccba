/*
 * A RelativeLayout that inflates a fit or fill layout with a SurfaceView and plays the file at
 * videoPath on it, using a MediaPlayer and a stock MediaController. The player's life follows the
 * surface: surfaceCreated builds the player and controller and starts async preparation,
 * onPrepared sizes the surface to the video, wires the controller to this view and starts
 * playback, and surfaceDestroyed releases the player and nulls it. The controller drives playback
 * through this view's MediaPlayerControl methods, which check for that null player. Only the
 * three-argument constructor sets the path and mode; the others leave isAspectFit and
 * shouldChangeAspectRatio false, so they inflate the fill layout and never resize the surface.
 */
package com.talsadex.squarevideo.ui.customview;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.talsadex.squarevideo.R;

public class VideoPlayerController extends RelativeLayout implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

    private SurfaceHolder videoHolder;
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    private Context context;
    private String videoPath;
    /**
     * Chooses the layout in init and the sizing branch that onPrepared asks for.
     */
    private boolean isAspectFit;
    private View mediaAnchorView;
    private SurfaceView videoPlayerSurfaceView;
    private LayoutInflater layoutInflater;
    /**
     * Lets the surface be resized once: handleAspectRatio clears it, so when a recreated surface
     * prepares again the first sizes and containerHeight are kept.
     */
    private boolean shouldChangeAspectRatio;
    /**
     * Side length in pixels chosen by handleAspectRatio from the surface's size before resizing;
     * repositionMediaControls uses it for the anchor's width and top margin.
     */
    private int containerHeight;

    public VideoPlayerController(Context context, String videoPath, boolean isAspectFit) {
        super(context);
        this.context = context;
        this.videoPath = videoPath;
        this.isAspectFit = isAspectFit;
        // True so the first onPrepared resizes the surface.
        this.shouldChangeAspectRatio = true;
        layoutInflater = LayoutInflater.from(context);
        init();
    }

    public VideoPlayerController(Context context) {
        super(context);
        layoutInflater = LayoutInflater.from(context);
        init();
    }

    public VideoPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = LayoutInflater.from(context);
        init();
    }

    public VideoPlayerController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        layoutInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        // Both layouts need the surface and anchor ids found below; the fill layout's anchor must
        // sit in a FrameLayout, because repositionMediaControls casts its params to that type.
        if (isAspectFit) {
            layoutInflater.inflate(R.layout.video_player_controller_fit_layout, this, true);
        } else {
            layoutInflater.inflate(R.layout.video_player_controller_fill_layout, this, true);
        }

        videoPlayerSurfaceView = (SurfaceView) findViewById(R.id.video_player_surface_view);
        videoHolder = videoPlayerSurfaceView.getHolder();
        // Ties the player to the surface through the created and destroyed callbacks.
        videoHolder.addCallback(this);
        mediaAnchorView = findViewById(R.id.video_player_controller_anchor_view);
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        try {
            // Any failure here, such as a bad path in setDataSource, is only printed; preparation
            // is then never started and onPrepared never runs.
            mediaPlayer = new MediaPlayer();
            mediaController = new MediaController(context);
            mediaPlayer.setDisplay(videoHolder);
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops, resets and releases, then nulls the field, which the null checks in the
        // MediaPlayerControl methods look for.
        mediaController.hide();
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch shows the controls; returning false declines the gesture, so the view gets
        // only the down event of each touch.
        mediaController.show();
        return false;
    }

    // Implement MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Sizing needs the video dimensions, which the player knows only once prepared.
        if (shouldChangeAspectRatio) {
            handleAspectRatio(isAspectFit);
        }
        // The controller calls this view, not the player, so the null checks below still cover it
        // after release.
        mediaController.setMediaPlayer(this);
        mediaController.setEnabled(true);
        mediaController.setAnchorView(mediaAnchorView);
        mp.start();
        mediaController.show();

        // The controller's height is 0 until laid out, so repositioning waits for the first global
        // layout, then removes the listener so it runs once.
        mediaController.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                repositionMediaControls(mediaController.getHeight());
                mediaController.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Gives the anchor a containerHeight width and a top margin that puts its bottom at
     * containerHeight; e.g. 1080 and controller height 150 give width 1080 and margin 930.
     */
    private void repositionMediaControls(int height) {
        // The branches differ only in the LayoutParams class, which follows the anchor's parent in
        // each layout.
        if (isAspectFit) {
            RelativeLayout.LayoutParams mediaAnchorViewLayoutParams = (LayoutParams) mediaAnchorView.getLayoutParams();
            mediaAnchorViewLayoutParams.width = containerHeight;
            mediaAnchorViewLayoutParams.setMargins(0, mediaAnchorViewLayoutParams.width - height, 0, 0);
            mediaAnchorView.setLayoutParams(mediaAnchorViewLayoutParams);
        } else {
            FrameLayout.LayoutParams mediaAnchorViewLayoutParams = (FrameLayout.LayoutParams) mediaAnchorView.getLayoutParams();
            mediaAnchorViewLayoutParams.width = containerHeight;
            mediaAnchorViewLayoutParams.setMargins(0, mediaAnchorViewLayoutParams.width - height, 0, 0);
            mediaAnchorView.setLayoutParams(mediaAnchorViewLayoutParams);
        }
    }

    public void handleAspectRatio(boolean isAspectFit) {

        shouldChangeAspectRatio = false;

        // fit video mode
        if (isAspectFit) {

            // Sizes are the surface's current laid-out size, read before the new params apply.
            int screenWidth = videoPlayerSurfaceView.getWidth();
            int screenHeight = videoPlayerSurfaceView.getHeight();
            // Width over height, e.g. 1920x1080 gives about 1.78.
            float videoProportion = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
            float videoWidth = (float) mediaPlayer.getVideoWidth();
            float videoHeight = (float) mediaPlayer.getVideoHeight();

            ViewGroup.LayoutParams layoutParams = videoPlayerSurfaceView.getLayoutParams();
            // For a 1080x1080 surface, 1920x1080 gives 1080 wide, 1080/1.78 = 607 high; 1080x1920
            // (ratio 0.5625) gives 607 wide, 1080 high. A square video takes the else branch.
            if (videoWidth > videoHeight) {
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (((float) screenHeight / videoProportion));
                containerHeight = screenWidth;
            } else {
                layoutParams.width = (int) (videoProportion * (float) screenWidth);
                layoutParams.height = screenHeight;
                containerHeight = screenHeight;
            }
            videoPlayerSurfaceView.setLayoutParams(layoutParams);
        } else { // fill video mode
            int screenWidth = videoPlayerSurfaceView.getWidth();
            int screenHeight = videoPlayerSurfaceView.getHeight();
            float videoProportion = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
            float videoWidth = (float) mediaPlayer.getVideoWidth();
            float videoHeight = (float) mediaPlayer.getVideoHeight();

            ViewGroup.LayoutParams layoutParams = videoPlayerSurfaceView.getLayoutParams();
            // For a 1080x1080 surface, 1920x1080 gives 1920x1080, and extraSpace (960 - 540 = 420)
            // shifts it left by half its overflow, centering it on a square surface.
            if (videoWidth > videoHeight) {
                layoutParams.width = (int) (videoProportion * (float) screenWidth);
                layoutParams.height = screenHeight;
                int extraSpace = (layoutParams.width / 2 - layoutParams.height / 2);

                videoPlayerSurfaceView.setLayoutParams(layoutParams);
                videoPlayerSurfaceView.setTranslationX(-extraSpace);
                containerHeight = screenHeight;
            } else {
                // A 1080x1920 video on a 1080x1080 surface gives 1080 wide, 1080/0.5625 = 1920
                // high, and the same 420 shift upward.
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (((float) screenHeight / videoProportion));
                int extraSpace = (layoutParams.height / 2 - layoutParams.width / 2);
                videoPlayerSurfaceView.setLayoutParams(layoutParams);
                videoPlayerSurfaceView.setTranslationY(-extraSpace);
                containerHeight = screenWidth;
            }
        }
    }

    /* Implement MediaController.MediaPlayerControl*/

    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public void seekTo(int i) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(i);
        }
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    @Override
    public int getBufferPercentage() {
        // Reports no buffering, so the controller shows no secondary progress.
        return 0;
    }

    @Override
    public boolean canPause() {
        // Always true, so the controller keeps pause and both seek directions enabled.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Reports 0 and does not ask the player for its session id.
        return 0;
    }


}
