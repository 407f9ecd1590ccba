/*
 * Abstract base chat screen that inflates the messenger layout, fills a section-header list
 * through MessagesListAdapter and routes every user action to abstract hooks a subclass
 * implements. Data comes from getListObjects, which is read once when the adapter is built and
 * again to decide the pull-to-refresh state. The adapter casts its context back to this activity
 * to ask for row backgrounds, headers, profile images and custom row content, so those hooks run
 * while rows are drawn. After the data changes, a subclass calls refreshMesages to reload the
 * adapter and toggle the empty-list placeholder. setAudioRecorderPlaying switches the play
 * button's icon to match the recorder state.
 */
package com.talsadex.custommessenger;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.MessageAudioVisualizer;
import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView;

import java.util.ArrayList;

public abstract class MessageViewActivity extends ActionBarActivity {

	private LinearLayout linearLayoutMessagePullToRefresh;
	private SectionHeaderListView messagesListView;
	/**
	 * Created once in onCreate; refreshMesages hands it a new list instead of replacing the
	 * adapter.
	 */
	private MessagesListAdapter listAdapter;
	
	private SwipeRefreshLayout swipeRefreshLayout;

	public RelativeLayout messengerContentLayout;	
	public RelativeLayout virtualVisitLayout;	

	public Button virtualVisitButton;
	public LinearLayout messengerAudioControls;
	public EditText messageEdittext;
	/**
	 * A boxed Boolean that this class never assigns, while the adapter unboxes it for every row; a
	 * subclass must set it before rows are drawn, because unboxing null throws a
	 * NullPointerException.
	 */
	public Boolean shouldSetCustomWidgetBackgrounds;
	public ImageButton leftButton;
	public ImageButton rightButton;
	public MessageAudioVisualizer audioVisualizer;
	public TextView audioLengthTextView;
	

	public Boolean shouldShowProfilePicture;
	public int listHeaderHeight;

	private Button audioPlayButton; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_view);

		messagesListView = (SectionHeaderListView) findViewById(R.id.message_view_sectionlistView_chats);
		// getListObjects is already called here in onCreate, so the subclass must be able to
		// supply its data (or null) at this point; 45 becomes the adapter's header height.
		this.listAdapter = new MessagesListAdapter(this, getListObjects(), 45);

		messagesListView.setAdapter(listAdapter);
		// Stacking from the bottom with ALWAYS_SCROLL keeps the newest (last) rows in view and
		// scrolls there whenever the data changes.
		messagesListView.mListView.setStackFromBottom(true);
		messagesListView.mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messagesListView.setHeaderFreeze(false);
		
		
		messengerContentLayout = 	(RelativeLayout) findViewById(R.id.message_view_layout_message_content);

		messengerAudioControls  	= (LinearLayout) findViewById(R.id.message_audio_controls);
		messageEdittext 			= (EditText) findViewById(R.id.message_view_edittext_message);
		audioVisualizer				= (MessageAudioVisualizer) findViewById(R.id.message_view_audio_visualizer);

		leftButton 					= (ImageButton) findViewById(R.id.message_view_button_left);
		rightButton 				= (ImageButton) findViewById(R.id.message_view_button_right);

		virtualVisitButton 			= (Button) findViewById(R.id.message_view_button_virtual_visit);
		virtualVisitLayout 			= (RelativeLayout) findViewById(R.id.message_view_layout_virtual_visit);
		// Icon resource ids come from the subclass, so both getter hooks are called during
		// onCreate.
		leftButton.setImageResource(getLeftbuttonImage()); 
		rightButton.setImageResource(getRightbuttonImage()); 

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftButtonTapped();
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightButtonTapped();	
			}
		});

		virtualVisitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				virtualVisitButtonTapped();
			}
		});

		linearLayoutMessagePullToRefresh = (LinearLayout) findViewById(R.id.message_view_linear_pull_to_refresh);

		// Looked up inside the audio controls container rather than the whole layout.
		audioLengthTextView = (TextView) messengerAudioControls.findViewById(R.id.audio_record_size_label);
		
		Button sendAudio = (Button) findViewById(R.id.audio_record_send);
		sendAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				audioControlSendTapped();	
			}
		});
		
		audioPlayButton = (Button) findViewById(R.id.audio_record_play);
		audioPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				audioControlPlayPauseTapped();	
			}
		});
		
		Button cancelAudio = (Button) findViewById(R.id.audio_record_cancel);
		cancelAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				audioControlCancelTapped();	
			}
		});


		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.message_refresh_layout);
		ArrayList<MessageListSectionObject> sectionList = getListObjects();
		System.out.println("Message pull to refresh oncreate " + sectionList);
		if (sectionList == null || sectionList.size() == 0) {
			swipeRefreshLayout.setEnabled(true);
		} else {
			swipeRefreshLayout.setEnabled(false);
		}

		// This unconditional disable overrides the branch above, so pull-to-refresh is off after
		// onCreate until refreshMesages finds an empty list and enables it.
		swipeRefreshLayout.setEnabled(false);
		
		// Only fires while the layout is enabled, which happens only after refreshMesages has seen
		// a null or empty list.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				pullToRefreshPerformed();
			}
		});

		/*
		 * Press and release listeners for the left and right buttons
		 */
		leftButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false passes the event on to the button's normal handling, so one tap
				// calls leftButtonLongTap on down, then leftButtonLongTapReleased on up, followed
				// by the click listener's leftButtonTapped.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						leftButtonLongTap();
						break;
					}
					case MotionEvent.ACTION_UP: {
						leftButtonLongTapReleased();
						break;
					}
				}
				return false;
			}
		});
		
		rightButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same press and release handling as the left button; false keeps
				// rightButtonTapped firing on a tap.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						rightButtonLongTap();
						break;
					}
					case MotionEvent.ACTION_UP: {
						rightButtonLongTapReleased();
						break;
					}
				}
				return false;
			}
		});

		shouldShowProfilePicture = true;
	}
	
	/**
	 * audioPlayButton is assigned in onCreate, so this must only be called after onCreate has run.
	 */
	public void setAudioRecorderPlaying(boolean playing){
		if (playing) {
			audioPlayButton.setBackgroundResource(R.drawable.pause_icon);
		} else {
			audioPlayButton.setBackgroundResource(R.drawable.ic_msg_button_play);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_message_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Re-reads the data: a null or empty list enables pull-to-refresh and shows the placeholder,
	 * while a list with sections disables it and hides the placeholder. setRefreshing(false) then
	 * stops any spinner started by a pull, the adapter is given the new list, and the
	 * bottom-stacking transcript settings are reapplied.
	 */
	public void refreshMesages() {
		ArrayList<MessageListSectionObject> sectionList = getListObjects();
		System.out.println("Message pull to refresh refreshMesages" + sectionList);
		if (sectionList == null || sectionList.size() == 0) {
			swipeRefreshLayout.setEnabled(true);
			linearLayoutMessagePullToRefresh.setVisibility(View.VISIBLE);
		} else {
			swipeRefreshLayout.setEnabled(false);
			linearLayoutMessagePullToRefresh.setVisibility(View.GONE);
		}
		swipeRefreshLayout.setRefreshing(false);
		listAdapter.updateMessagesList(sectionList);
		messagesListView.mListView.setStackFromBottom(true);
		messagesListView.mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}
	
	/**
	 * Returns the content layout found in onCreate, so it is null before onCreate runs.
	 */
	public RelativeLayout getMessageInputView(){
		return messengerContentLayout;
	}
	
	/*
	 * App should subclass MessageViewActivity and implement the following methods
	 */

	public abstract ArrayList<MessageListSectionObject> getListObjects();

	/**
	 * Drawable ids the adapter applies to a whole left or right row, only while
	 * shouldSetCustomWidgetBackgrounds is true.
	 */
	public abstract int getBackgroundImageForLeftUserRow();
	public abstract int getBackgroundImageForRightUserRow();

	/**
	 * The adapter passes the message's isSystem flag as isAppMessage.
	 */
	public abstract int getMessageContainerImageForLeftUser(boolean isAppMessage);
	/**
	 * The adapter sets isMediaMessage for every type except a text message, such as an image,
	 * audio, video or PDF message.
	 */
	public abstract int getMessageContainerImageForRightUser(boolean isMediaMessage, boolean isSystem);
 
	/**
	 * Called for each row, left or right, with a possibly recycled image view, so an
	 * implementation has to set or clear the image every time.
	 */
	public abstract void setProfileImageForMessage(ImageView chatThumbnailImageView, final int sectionIndex, final int rowIndex); 

	/**
	 * Delivers the picture asynchronously through the listener's bitmapDownloaded rather than as a
	 * return value.
	 */
	public abstract void getProfileImageForUserAt(final int sectionIndex, final int rowIndex, final ProfilePicListener listener);

	public abstract interface ProfilePicListener {
		public abstract void bitmapDownloaded(Bitmap bitmap);
	}
	
	/**
	 * The adapter ignores convertView and returns whatever this gives for every header request.
	 */
	public abstract View getListViewHeader(int section);

	/**
	 * rowView is the row's message container. A non-null return means the subclass filled the
	 * container itself, while null makes the adapter clear it and inflate a default subview for
	 * the message type.
	 */
	public abstract View getCustomRowSubviewFor(int section, int row, View rowView);

	public abstract int getLeftbuttonImage();

	public abstract int getRightbuttonImage();

	public abstract void leftButtonTapped();

	public abstract void rightButtonTapped();

	public abstract void virtualVisitButtonTapped();

	/**
	 * Called on every ACTION_DOWN of the left button, so it also runs at the start of an ordinary
	 * tap.
	 */
	public abstract void leftButtonLongTap();

	public abstract void rightButtonLongTap();
	
	public abstract void leftButtonLongTapReleased();

	public abstract void rightButtonLongTapReleased();
	
	public abstract void audioControlPlayPauseTapped();

	public abstract void audioControlSendTapped();

	public abstract void audioControlCancelTapped();
	
	/**
	 * Invoked by the SwipeRefreshLayout. The spinner stays visible until refreshMesages calls
	 * setRefreshing(false).
	 */
	public abstract void pullToRefreshPerformed();
	
	public abstract Bitmap getMessageImageBitmap(String messagePath);

}
