/*
 * Plays a message's audio attachment: the file is fetched through MessageManager using the "audio"
 * and "messageId" extras, then handed to a MediaPlayer that starts once it is prepared. The
 * activity itself is the MediaController's player, so every control on the on-screen bar calls
 * back into the overrides below, which forward to mMediaPlayer. A loading animation runs until the
 * download callback fires. Audio focus is requested on resume and dropped on pause, and the player
 * is stopped and released on destroy.
 */
package com.talsadex.patient.UI.Activities;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.R;

public class AudioActivity extends IHH_BaseActivity implements MediaController.MediaPlayerControl {

	private MediaPlayer mMediaPlayer;
	private MediaController mMediaController;
	/**
	 * Created along with the activity, so runnables posted to it run on the thread that built it,
	 * which the controller show call relies on.
	 */
	private Handler mHandler = new Handler();

	private ImageView loadingIndicatorImage;
	private LinearLayout loadingIndicatorContainer;
	private AnimationDrawable loadingAnimation;

	public static final String DEBUG_TAG = "AudioActivity";
	private static final String screenTitle = "Audio View";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final String audioUrl = getIntent().getExtras().getString("audio");
		final String messageId = getIntent().getExtras().getString("messageId");
		mMediaPlayer = new MediaPlayer();
		mMediaController = new MediaController(this);
		mMediaController.setMediaPlayer(this);
		// The playback bar is positioned against the audioView layout element.
		mMediaController.setAnchorView(findViewById(R.id.audioView));

		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Keeps the playback bar on screen for 10000 ms after preparation;
						// touching the screen brings it back later.
						mMediaController.show(10000);
					}
				});
			}
		});
		loadingIndicatorContainer = (LinearLayout)findViewById(R.id.msg_audio_loading_indicator_container);
		loadingIndicatorImage = (ImageView)findViewById(R.id.msg_audio_loading_indicator_image);
		loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
		loadingIndicatorContainer.setVisibility(View.VISIBLE);
		loadingAnimation.start();

		// Playback begins only from this callback: it hides the loader, sets the local file path,
		// prepares synchronously and starts. Any exception in those steps is only printed.
		MessageManager.getSharedInstance().fetchAudioFileUrl(audioUrl, messageId, new MessageManager.MessageManagerFileDownloadListener() {
			@Override
			public void onCompletion(String filePath) {
				loadingAnimation.stop();
				loadingIndicatorContainer.setVisibility(View.INVISIBLE);
				try {
					mMediaPlayer.setDataSource(filePath);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		screenName = "Audio View";

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if(itemId == android.R.id.home)
		{
			this.finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Stopped before release so the native player is freed after playback ends; the controller
		// is hidden afterwards.
		mMediaPlayer.stop();
		mMediaPlayer.release();
		mMediaController.hide();
		super.onDestroy();	
	}

	@SuppressWarnings("static-access")
	protected void onResume() {
		super.onResume();

		AudioManager audioManager = (AudioManager) this.getSystemService(this.AUDIO_SERVICE);
		boolean backgroundMusicSetting = UserAppSettingsManager.getSharedInstance().backgroundMusicEnabled();

		// Take full focus unless background music is allowed to keep playing ducked
		if (!backgroundMusicSetting) {
			int requestStatus;
			// Both requests pass a null listener, matching the null given to abandonAudioFocus in
			// onPause.
			requestStatus = audioManager.requestAudioFocus(null, audioManager.STREAM_MUSIC, audioManager.AUDIOFOCUS_GAIN);
			Log.d(DEBUG_TAG, "Request Status:"+requestStatus);
		}
		else {
			int requestStatus;
			requestStatus =audioManager.requestAudioFocus(null, audioManager.STREAM_MUSIC, audioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			Log.d(DEBUG_TAG, "Request Status:"+requestStatus);
		}
	}

	protected void onPause() {
		super.onPause();
		AudioManager audioManager = (AudioManager) this.getSystemService(this.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(null);
	}

	@Override
	public int getBufferPercentage() {
		// Position as a percentage of duration, e.g. 30000 ms into a 120000 ms clip gives 25; 0
		// while the duration is not known, as before the player is prepared.
		int duration = mMediaPlayer.getDuration();
		return duration > 0 ? (mMediaPlayer.getCurrentPosition() * 100) / duration : 0;
	}

	@Override
	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		if( mMediaPlayer.isPlaying() ) {
			mMediaPlayer.pause();
		}
	}

	@Override
	public void seekTo(int pos) {
		mMediaPlayer.seekTo(pos);	
	}

	@Override
	public void start() {
		mMediaPlayer.start();		
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch shows the bar with its default timeout; returning false leaves the event
		// unconsumed.
		mMediaController.show();	
		return false;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		// Returning false for both seek checks leaves the controller's rewind and fast-forward
		// buttons disabled.
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

}
