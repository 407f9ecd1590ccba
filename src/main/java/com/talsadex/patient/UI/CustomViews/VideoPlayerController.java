/*
 * Wraps a VideoView, inflated from view_video_player_controller, in a FrameLayout and drives it
 * through a set of shared boolean flags. The constructor hands the source to the VideoView and,
 * for a stream, arms a delayed slow-network check. onPrepared records the MediaPlayer, sizes and
 * seeks the video and, unless paused, counting down or already started, calls play. play either
 * starts the CountdownTimerView or goes straight to startVideo, and the countdown's zero tick then
 * calls startVideo. Taps, media callbacks and the host's setters all read and write the same
 * flags, and onDetachedFromWindow tears playback down.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.NetworkImageLoader.ImageLoader;

import java.util.HashMap;

/**
 * Player for exercise and resource videos. It streams a URL with the session's headers or plays a
 * local file, fitted into or filling its (square) container. It shows a thumbnail until the video
 * renders, a play overlay while paused, a mute button, an optional instructions text, a buffering
 * spinner, and, when enabled, a countdown (CountdownTimerView, the "countdown seconds" setting)
 * before playback starts. Events go to a VideoPlayerListener. It stops itself when detached.
 */
public class VideoPlayerController extends FrameLayout implements View.OnClickListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {

    /**
     * Every call to this listener is guarded by a null check, so a host may leave it unset.
     */
    public interface VideoPlayerListener {
        void videoReady();
        void videoPlayed();
        void videoPaused();
        void videoStopped();
        void videoMuted();
        void videoUnMuted();
        void videoRestarted();
        /**
         * Receives the remaining whole seconds of the countdown converted to milliseconds, e.g. 3
         * becomes 3000.
         */
        void countdownTimerTicked(long millisUntilFinished);
        void countdownTimerCompleted();
        void countdownComplete();
        void videoBufferingStarted();
        void videoBufferingCompleted();
        void videoRenderingStarted();
        void networkTooSlowToPlayVideo();
    }

    /** A stream that buffers (or prepares) longer than this is too slow for the network. */
    private static final long SLOW_NETWORK_TIMEOUT_MS = 15000;

    private final Context context;
    /**
     * The same headers are used for the stream request and for loading the thumbnail.
     */
    private final HashMap<String, String> headers;
    /**
     * Applied with seekTo once the player is prepared; 0 or a negative value starts from the
     * beginning.
     */
    private final int startPosition;
    private final boolean aspectFill;
    private final boolean isStream;

    private VideoView videoView;
    private ImageView thumbnailImageView;
    private ProgressBar bufferingIndicator;
    private CountdownTimerView countdownTimerView;
    private TextView instructionsTextView;
    private ImageButton playButton;
    private View controlsContainer;
    private ImageButton muteButton;
    private Button instructionsButton;

    private VideoPlayerListener videoPlayerListener;
    /**
     * Set in onPrepared and cleared on detach; applyVolume needs it, so a mute requested before
     * preparation takes effect when onPrepared calls applyVolume.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True after onPrepared and false after an error or detach; setPaused(false) only starts
     * playback while it is true.
     */
    private boolean prepared;
    /**
     * True from startVideo until a pause, completion or detach; it keeps onPrepared from calling
     * play a second time.
     */
    private boolean started;
    private int videoWidth;
    private int videoHeight;
    /**
     * While set, startVideo returns at once, which also keeps the end of a countdown from starting
     * the video.
     */
    private boolean paused;
    private boolean muted;
    /**
     * Set on completion so the next startVideo reports videoRestarted instead of videoPlayed.
     */
    private boolean completed;
    private boolean countdownEnabled;
    /**
     * True while the countdown runs; taps on the video then do nothing and onPrepared does not
     * call play.
     */
    private boolean countingDown;
    /**
     * Never reset, so networkTooSlowToPlayVideo fires at most once per controller even when
     * buffering re-arms the check.
     */
    private boolean slowNetworkReported;

    /**
     * Removing slowNetworkCheck from this handler in onPrepared, at buffering end, on error and on
     * detach cancels a pending report.
     */
    private final Handler handler = new Handler();
    /**
     * Runs only if SLOW_NETWORK_TIMEOUT_MS passes without the check being removed, e.g. 15 s of
     * preparing or buffering.
     */
    private final Runnable slowNetworkCheck = new Runnable() {
        @Override
        public void run() {
            if (!slowNetworkReported && videoPlayerListener != null) {
                slowNetworkReported = true;
                videoPlayerListener.networkTooSlowToPlayVideo();
            }
        }
    };

    /**
     * @param videoSource   an http(s) URL to stream or a local file path
     * @param headers       request headers for a stream (the session's authorization)
     * @param startPosition where playback starts, in milliseconds
     * @param aspectFill    true fills the container (cropping), false fits the whole video in it
     */
    public VideoPlayerController(Context context, String videoSource, HashMap<String, String> headers, int startPosition, boolean aspectFill) {
        super(context);
        this.context = context;
        this.headers = headers;
        this.startPosition = startPosition;
        this.aspectFill = aspectFill;
        // A null source counts as local and is never handed to the video view below.
        this.isStream = videoSource != null && (videoSource.startsWith("http://") || videoSource.startsWith("https://"));

        // Fills the parent; sizeVideo later resizes only the inner VideoView within it.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.view_video_player_controller, this, true);
        videoView = (VideoView) findViewById(R.id.video_player_video_view);
        thumbnailImageView = (ImageView) findViewById(R.id.video_player_thumbnail);
        bufferingIndicator = (ProgressBar) findViewById(R.id.video_player_buffering);
        countdownTimerView = (CountdownTimerView) findViewById(R.id.video_player_countdown);
        instructionsTextView = (TextView) findViewById(R.id.video_player_instructions_text);
        playButton = (ImageButton) findViewById(R.id.video_player_play_button);
        controlsContainer = findViewById(R.id.video_player_controls);
        muteButton = (ImageButton) findViewById(R.id.video_player_mute_button);
        instructionsButton = (Button) findViewById(R.id.video_player_instructions_button);

        // Taps on the video frame, like those on the play button, fall through to the play/pause
        // branch of onClick.
        findViewById(R.id.video_player_video_frame).setOnClickListener(this);
        playButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        instructionsButton.setOnClickListener(this);
        instructionsTextView.setOnClickListener(this);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnInfoListener(this);
        videoView.setOnErrorListener(this);

        // The countdown reports whole seconds. Ticks above zero are forwarded, and the zero tick
        // hides the view, clears countingDown and starts the video, sending
        // countdownTimerCompleted before startVideo and countdownComplete after it.
        countdownTimerView.setCountdownListener(new CountdownTimerView.CountdownListener() {
            @Override
            public void countdownTicked(int currentTimeInSeconds) {
                if (currentTimeInSeconds > 0) {
                    if (videoPlayerListener != null) videoPlayerListener.countdownTimerTicked(currentTimeInSeconds * 1000L);
                } else {
                    countingDown = false;
                    countdownTimerView.setVisibility(View.GONE);
                    if (videoPlayerListener != null) videoPlayerListener.countdownTimerCompleted();
                    startVideo();
                    if (videoPlayerListener != null) videoPlayerListener.countdownComplete();
                }
            }
        });

        // Sets the icon and description for the initial unmuted state.
        updateMuteButton();
        if (videoSource != null) {
            if (isStream) {
                // The spinner stays until onPrepared hides it. The 15 s check starts here, so slow
                // preparation counts as well as later buffering.
                videoView.setVideoURI(Uri.parse(videoSource), headers);
                bufferingIndicator.setVisibility(View.VISIBLE);
                handler.postDelayed(slowNetworkCheck, SLOW_NETWORK_TIMEOUT_MS);
            } else {
                // A local file gets no spinner and no slow-network check.
                videoView.setVideoPath(videoSource);
            }
        }
    }

    public void setVideoPlayerListener(VideoPlayerListener videoPlayerListener) {
        this.videoPlayerListener = videoPlayerListener;
    }

    /**
     * The flag is stored even before preparation; applyVolume does nothing until mediaPlayer is
     * set. No listener callback is sent from here; onClick sends it.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
        updateMuteButton();
    }

    /**
     * true keeps the video from starting (or pauses it); false starts it once it is ready.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            // Unlike pauseVideo, this shows no play overlay and sends no videoPaused.
            if (videoView.isPlaying()) videoView.pause();
        } else if (prepared && !videoView.isPlaying()) {
            play();
        }
    }

    public void setCountdownEnabled(boolean countdownEnabled) {
        // Read by play, so it affects only the next start.
        this.countdownEnabled = countdownEnabled;
    }

    public void showPlayOverlayButton() {
        playButton.setVisibility(View.VISIBLE);
    }

    public void showThumbnailContainer() {
        thumbnailImageView.setVisibility(View.VISIBLE);
    }

    public void setThumbnailImage(String url) {
        new ImageLoader(context, headers).loadImage(url, 0, thumbnailImageView, context);
    }

    public void toggleInstructionsTextButtonVisibility(boolean visible) {
        instructionsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Hiding the button also closes any open instructions text.
        if (!visible) instructionsTextView.setVisibility(View.GONE);
    }

    public void setInstructionsText(String text) {
        instructionsTextView.setText(text);
    }

    public void showVideoOverlayControl() {
        controlsContainer.setVisibility(View.VISIBLE);
    }

    public void hideVideoOverlayControl() {
        controlsContainer.setVisibility(View.GONE);
    }

    /**
     * Pauses for the host (e.g. when the exercise is completed), showing the play overlay.
     */
    public void pauseVideoExternally() {
        // Stops and hides a running countdown; setting paused below also makes startVideo return
        // if a last tick still arrives.
        if (countingDown) {
            countdownTimerView.stop();
            countdownTimerView.setVisibility(View.GONE);
            countingDown = false;
        }
        if (videoView.isPlaying()) {
            pauseVideo();
        }
        // Set even when nothing was playing, so a later onPrepared does not start playback on its
        // own.
        paused = true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.video_player_mute_button) {
            // setMuted flips the flag first, so the callback chosen below reports the new state.
            setMuted(!muted);
            if (videoPlayerListener != null) {
                if (muted) videoPlayerListener.videoMuted();
                else videoPlayerListener.videoUnMuted();
            }
        } else if (id == R.id.video_player_instructions_button) {
            // The button opens and closes the instructions text.
            instructionsTextView.setVisibility(instructionsTextView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.video_player_instructions_text) {
            // Tapping the text itself closes it.
            instructionsTextView.setVisibility(View.GONE);
        } else if (!countingDown) {
            // The play overlay or a tap on the video: toggles playback and shows the controls.
            showVideoOverlayControl();
            if (videoView.isPlaying()) {
                pauseVideo();
            } else {
                // play goes through the countdown again when it is enabled, so every resume by tap
                // counts down first.
                play();
            }
        }
    }

    /**
     * Starts playback, after the countdown when that is enabled.
     */
    private void play() {
        // Cleared first because startVideo returns early while paused is set.
        paused = false;
        playButton.setVisibility(View.GONE);
        if (countdownEnabled) {
            // The countdown length comes from the user's settings; zero or less skips it, e.g. 0
            // calls startVideo at once.
            int seconds = UserAppSettingsManager.getSharedInstance().getExerciseCoundownTime();
            if (seconds > 0) {
                countingDown = true;
                countdownTimerView.setVisibility(View.VISIBLE);
                countdownTimerView.setValue(seconds);
                countdownTimerView.start();
                // Playback then starts from the countdown's zero tick, not here.
                return;
            }
        }
        startVideo();
    }

    private void startVideo() {
        if (paused) return;
        playButton.setVisibility(View.GONE);
        // The thumbnail is hidden here as well as on the rendering-start info.
        thumbnailImageView.setVisibility(View.GONE);
        started = true;
        videoView.start();
        if (videoPlayerListener != null) {
            // completed chooses between the restart and play callbacks and is then cleared.
            if (completed) videoPlayerListener.videoRestarted();
            else videoPlayerListener.videoPlayed();
        }
        completed = false;
    }

    private void pauseVideo() {
        started = false;
        videoView.pause();
        playButton.setVisibility(View.VISIBLE);
        if (videoPlayerListener != null) videoPlayerListener.videoPaused();
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            try {
                // Both channels are set to 0 when muted and 1 otherwise; an IllegalStateException
                // from a player in the wrong state is only printed.
                float volume = muted ? 0f : 1f;
                mediaPlayer.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateMuteButton() {
        // The icon shows the current state, while the content description names the action a tap
        // performs, e.g. "unmute" while muted.
        muteButton.setImageResource(muted ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
        muteButton.setContentDescription(context.getString(muted ? R.string.video_player_unmute : R.string.video_player_mute));
    }

    /**
     * Sizes the video to fit into, or fill, this view, keeping its proportions and centring it.
     */
    private void sizeVideo() {
        // Does nothing until both the video's size (from onPrepared) and this view's size are
        // known; onPrepared and onSizeChanged both call it, so whichever comes last sizes the
        // video.
        if (videoWidth <= 0 || videoHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) return;
        float scaleX = (float) getWidth() / videoWidth;
        float scaleY = (float) getHeight() / videoHeight;
        // For a 400×400 view and a 1280×720 video, scaleX is 0.3125 and scaleY about 0.556. Fit
        // takes 0.3125, giving 400×225; fill takes 0.556, giving 711×400 centred and spilling past
        // the sides.
        float scale = aspectFill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        videoView.setLayoutParams(new LayoutParams(Math.round(videoWidth * scale), Math.round(videoHeight * scale), Gravity.CENTER));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Kept so applyVolume can set the volume later.
        mediaPlayer = mp;
        prepared = true;
        // Preparation has finished, so the slow-network report is cancelled.
        handler.removeCallbacks(slowNetworkCheck);
        bufferingIndicator.setVisibility(View.GONE);
        applyVolume();
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        sizeVideo();
        // The seek comes before any start, so playback begins at startPosition.
        if (startPosition > 0) videoView.seekTo(startPosition);
        if (videoPlayerListener != null) videoPlayerListener.videoReady();
        // A start asked for while preparing is carried out by the video view itself.
        if (!paused && !countingDown && !started) play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Shows the play overlay so a tap can restart; started is cleared so the state matches a
        // stopped player.
        completed = true;
        started = false;
        playButton.setVisibility(View.VISIBLE);
        if (videoPlayerListener != null) videoPlayerListener.videoStopped();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                bufferingIndicator.setVisibility(View.VISIBLE);
                // Only streams re-arm the slow-network check when buffering starts.
                if (isStream) handler.postDelayed(slowNetworkCheck, SLOW_NETWORK_TIMEOUT_MS);
                if (videoPlayerListener != null) videoPlayerListener.videoBufferingStarted();
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                bufferingIndicator.setVisibility(View.GONE);
                handler.removeCallbacks(slowNetworkCheck);
                if (videoPlayerListener != null) videoPlayerListener.videoBufferingCompleted();
                return true;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // The first rendered frame replaces the thumbnail.
                thumbnailImageView.setVisibility(View.GONE);
                if (videoPlayerListener != null) videoPlayerListener.videoRenderingStarted();
                return true;
        }
        // Other info codes are left unhandled.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Handled here, so the video view shows no dialog of its own: the play overlay stays.
        handler.removeCallbacks(slowNetworkCheck);
        bufferingIndicator.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        // Cleared so setPaused(false) won't call play on the failed player.
        prepared = false;
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout params may not change during a layout pass.
        post(new Runnable() {
            @Override
            public void run() {
                sizeVideo();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // The check and the countdown are cancelled before playback stops, so neither fires
        // afterwards; the flags return to their unprepared values.
        handler.removeCallbacks(slowNetworkCheck);
        countdownTimerView.stop();
        videoView.stopPlayback();
        mediaPlayer = null;
        prepared = false;
        started = false;
        super.onDetachedFromWindow();
    }
}
