/*
 * Runs the patient's message thread for one episode. It shows the episode's cached messages from
 * MessageManager, groups them into timed sections for the inherited list screen, and fills each
 * row according to its media type. Polling runs from onResume to onPause, and a change in message
 * count rebuilds the list and acknowledges messages. The patient can send text, a recorded audio
 * clip, or a picked or captured image or video through MessageManager; videos are compressed first
 * when the compressor is available. A virtual visit button shows whether a video room exists, is
 * rechecked on resume and on a broadcast, and either opens the video chat or offers to request a
 * visit.
 */
package com.talsadex.patient.UI.Activities;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsadex.custommessenger.MessageListSectionObject;
import com.talsadex.custommessenger.MessageObject;
import com.talsadex.patient.Manager.ImageCacheManager;
import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Manager.RuntimePermissionManager;
import com.talsadex.patient.Manager.SoundEffectsManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UsageDataManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Manager.VideoChatManager;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Model.IHHAPI_Message;
import com.talsadex.patient.Model.IHHAPI_Patient;
import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Model.IHHAPI_RTCRoom;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.CustomProgressDialog;
import com.talsadex.patient.UI.Fragments.ImageOrVideoOptionFragment;
import com.talsadex.patient.UI.Fragments.VirtualVisitDialogFragment;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.AudioRecorder;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.FileContentProvider;
import com.talsadex.patient.Utility.Fonts;
import com.talsadex.patient.Utility.NetworkImageLoader.ImageLoader;
import com.talsadex.patient.Utility.VideoCompressionHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MessageViewActivity extends com.talsadex.custommessenger.MessageViewActivity implements ImageOrVideoOptionFragment.ImageOrVideoSelectionDelegate, MediaPlayer.OnPreparedListener, VirtualVisitDialogFragment.VirtualVisitDelegate {

    /**
     * The two permission codes are compared only in onRequestPermissionsResult, and the four
     * activity codes only in onActivityResult, so the shared values 200 and 201 are never checked
     * in the same switch.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 201;
    private static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 201;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 202;
    private static final int SELECT_VIDEO_ACTIVITY_REQUEST_CODE = 203;
    /**
     * Delay in milliseconds between visualizer refreshes while recording; at 10 ms the amplitude
     * is sampled up to about 100 times a second.
     */
    public static final int REPEAT_INTERVAL = 10;
    private static final String screenTitle = "Messages View";
    /**
     * Set to this in onCreate and used by the anonymous listeners and runnables below to reach
     * resources and managers.
     */
    private MessageViewActivity context = null;
    /**
     * Current messages for the episode, replaced as a whole from MessageManager after each load or
     * send; getListObjects reads it when it rebuilds the sections.
     */
    public List<IHHAPI_Message> messageArrayList;
    /**
     * Size of messageArrayList at the last redraw; the polling listener compares against it to
     * decide whether anything changed.
     */
    private int messageCount;
    private ProgressDialog progressDialog;
    /**
     * Media URI carried between setSelection, onActivityResult and the compression callback; the
     * callback reads the field when compression ends, not its value when compression started.
     */
    private Uri fileUri;
    public static final String DEBUG_TAG = "MessageViewActivity";


    // Mark: Extra Intents
    public static String EPISODE_NAME_INTENT = "EpisodeSetName";
    public static String EPISODE_ID_INTENT = "EpisodeSetId";
    /**
     * Stays null when the intent has no episode extra, and is then passed as null to every
     * MessageManager, TherapyManager and VideoChatManager call.
     */
    private String episodeId;
    /**
     * True while the text field has any text; it makes a tap on the right button send text and
     * makes a long press on it start audio recording only when false.
     */
    private boolean shouldSendTextMessage;

    private AudioRecorder audioRecorder;
    /**
     * Plays back the patient's own recording before it is sent; it is reset and reloaded for each
     * new recording.
     */
    private MediaPlayer recordedAudioPlayer;
    private BroadcastReceiver virtualVisitStatusReceiver;
    /**
     * This patient's record for the episode, looked up once in onCreate; it is set as the sender
     * on every outgoing message and decides which side incoming items are drawn on.
     */
    private IHHAPI_Patient patientSender;
    private ProgressDialog progressSpinner;
    /**
     * First room from the last room query, or null when there was none or the query failed;
     * virtualVisitButtonTapped joins it when set and asks for a visit otherwise.
     */
    private IHHAPI_RTCRoom rtcRoom;
    private VirtualVisitDialogFragment virtualVisitDialogFragment;

    /**
     * Shared by the initial reload, polling, pull-to-refresh and the refresh menu item, so all of
     * them follow the same count check.
     */
    MessageManager.MessageManagerListener messageManagerListener = new MessageManager.MessageManagerListener() {
        @Override
        public void onCompletion(AppError error) {
            messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId);

            // If 12 messages were shown and the reload still gives 12, nothing is redrawn and
            // nothing is acknowledged; a 13th message causes both. A change that keeps the count
            // the same is not redrawn here.
            if (messageCount == messageArrayList.size()) {
                return;
            }

            messageCount = messageArrayList.size();
            refreshMesages();
            acknowledgeAllMessage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These inherited settings are assigned before super.onCreate so the base setup already
        // sees them.
        listHeaderHeight = 45;
        shouldSetCustomWidgetBackgrounds = true;
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.app_title_bar_color));
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setDisplayHomeAsUpEnabled(true);
        context = this;
        // The handler has to exist before a long press posts updateVisualizer to it.
        handler = new Handler();
        progressSpinner = CustomProgressDialog.init(this, "");
        String title = getResources().getString(R.string.title_activity_message_list);
        // Without the episode extra the action bar title is left unchanged and episodeId stays
        // null.
        if (getIntent().getStringExtra(EPISODE_ID_INTENT) != null) {
            episodeId = getIntent().getStringExtra(EPISODE_ID_INTENT);
            actionBar.setTitle(title);
            Log.i("Episode id", episodeId);
        }
        patientSender = getPatientSender();
        virtualVisitDialogFragment = new VirtualVisitDialogFragment();

        // The cached list is shown at once, then reloadMessages fetches fresh data and calls
        // messageManagerListener, which redraws only if the count changed.
        messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId);
        messageCount = messageArrayList.size();
        refreshMesages();
        MessageManager.getSharedInstance().reloadMessages(episodeId, messageManagerListener);
        // The receiver registered here is unregistered in onDestroy, so it lives as long as the
        // activity.
        registerVirtualVisitStatusReceiver();

        //set the relative layout color background
        messengerContentLayout.setBackgroundColor(Color.parseColor("#e9e9e9"));

        //set the hint on edit text
        messageEdittext.setHint(R.string.activity_messages_new_messsage_hint);
        //set the background for edit text
        messageEdittext.setBackgroundColor(Color.TRANSPARENT);
        messageEdittext.setBackground(getResources().getDrawable(R.drawable.edit_text_border));

        // Keeps the right button icon and shouldSendTextMessage in step with the field: any text
        // shows the send icon, and an empty field brings back the audio icon from
        // getRightbuttonImage.
        messageEdittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    rightButton.setImageResource(R.drawable.chat_main_button_send);
                    shouldSendTextMessage = true;
                } else {
                    rightButton.setImageResource(getRightbuttonImage());
                    shouldSendTextMessage = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The tips open only while UsageDataManager reports them unseen; showMessageTipsScreen
        // sets that flag right after starting them.
        if (!UsageDataManager.getSharedInstance().isMessageTipsShown())
            showMessageTipsScreen();

        Common.trackGoogleAnalytics(this, screenTitle);

        // The recorder and preview player are created once here and reused for every recording
        // made on this screen.
        audioRecorder = new AudioRecorder(context);
        recordedAudioPlayer = new MediaPlayer();
        recordedAudioPlayer.setOnPreparedListener(this);
        // When preview playback reaches the end, the play/pause control goes back to its
        // not-playing state.
        recordedAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                setAudioRecorderPlaying(false);
            }
        });
    }

    /**
     * Any broadcast with the pushNotificationVirtualVisit action starts a new room query, so the
     * button updates while the patient stays on this screen.
     */
    private void registerVirtualVisitStatusReceiver() {
        virtualVisitStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkIfRoomAvailable();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("pushNotificationVirtualVisit");
        registerReceiver(virtualVisitStatusReceiver, filter);
    }

    // API call to check if any room is available for video chat.

    private void checkIfRoomAvailable() {
        // The button goes back to its plain state before the query, so the pulsing accept state
        // from an earlier room is not shown while the spinner runs.
        virtualVisitButton.setText(context.getResources().getString(R.string.virtual_visit));
        virtualVisitButton.setBackgroundResource(R.drawable.blue_button_rounded_corner_background);
        virtualVisitButton.clearAnimation();
        // Expects TherapyManager to hold an episode for episodeId; when visits are not allowed the
        // whole virtual visit row is hidden and no query is made.
        boolean isVirtualVisitAllowed = TherapyManager.getSharedInstance().getEpisode(episodeId).isVirtualVisitsAllowed();
        if (isVirtualVisitAllowed) {
            virtualVisitLayout.setVisibility(View.VISIBLE);
            progressSpinner.show();
            VideoChatManager.getSharedInstance().getRTCRooms(episodeId, new VideoChatManager.GetRTCRoomsListener() {
                @Override
                public void onComplete(ArrayList<IHHAPI_RTCRoom> rtcRooms) {
                    progressSpinner.dismiss();
                    // Only the first room is used; a null or empty list and a failed request both
                    // leave rtcRoom null and the button plain.
                    if (rtcRooms == null || rtcRooms.isEmpty()) {
                        rtcRoom = null;
                        toggleVirtualVisitButton();
                    } else {
                        rtcRoom = rtcRooms.get(0);
                        toggleVirtualVisitButton();
                    }
                }

                @Override
                public void onError(AppError error) {
                    progressSpinner.dismiss();
                    rtcRoom = null;
                    toggleVirtualVisitButton();
                }
            });
        } else {
            virtualVisitLayout.setVisibility(View.GONE);
        }
    }

    private void toggleVirtualVisitButton() {
        // With a room, the button shows the accept text on yellow and fades its alpha between 1.0
        // and 0.5; with REVERSE mode and 500 ms per pass, one fade out and back takes one second
        // and repeats until cleared. Without a room it goes back to plain blue with no animation.
        if (rtcRoom != null) {
            virtualVisitButton.setText(context.getResources().getString(R.string.accept_virtual_visit));
            virtualVisitButton.setBackgroundResource(R.drawable.yellow_button_rounded_corner_background);
            Animation anim = new AlphaAnimation(1.0f, 0.5f);
            anim.setDuration(500);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            virtualVisitButton.startAnimation(anim);
        } else {
            virtualVisitButton.setText(context.getResources().getString(R.string.virtual_visit));
            virtualVisitButton.setBackgroundResource(R.drawable.blue_button_rounded_corner_background);
            virtualVisitButton.clearAnimation();
        }
    }

    /**
     * Opens the messaging tips and records that they were shown, so onCreate skips them later for
     * as long as UsageDataManager keeps the flag.
     */
    private void showMessageTipsScreen() {
        Intent intent = new Intent(this, TipsActivity.class);
        intent.putExtra("tipType", Constants.TIP_TYPE_MESSAGING);
        startActivity(intent);
        UsageDataManager.getSharedInstance().setIsMessageTipsShown(true);
    }

    private IHHAPI_Patient getPatientSender() {
        return MessageManager.getSharedInstance().getPatientSender(episodeId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every return to the screen, messages are acknowledged, polling starts with the shared
        // listener until onPause stops it, and room availability is checked again.
        acknowledgeAllMessage();
        MessageManager.getSharedInstance().startMessagePolling(episodeId, messageManagerListener);
        checkIfRoomAvailable();
    }

    /**
     * The result is only logged: an error is neither shown nor retried.
     */
    private void acknowledgeAllMessage() {
        MessageManager.getSharedInstance().acknowledgeMessages(episodeId, new MessageManager.MessageManagerListener() {
            @Override
            public void onCompletion(AppError error) {
                Log.d(DEBUG_TAG, "messages acknowledged");
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Polling stops whenever the activity leaves the foreground, matching the start in
        // onResume.
        MessageManager.getSharedInstance().stopMessagePolling();

        // if audio recorder was playing, pause it on pause
        if (recordedAudioPlayer.isPlaying()) {
            recordedAudioPlayer.pause();
            // Resets the control so it matches the paused player.
            setAudioRecorderPlaying(false);
        }
    }

    @Override
    public View getListViewHeader(int sectionIndex) {
        // A new header view is inflated on every call; sectionIndex refers to
        // messageListSectionObjects as last built by getListObjects.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
        LinearLayout theView = (LinearLayout) inflater.inflate(R.layout.messages_list_header_view, null);

        TextView headerTitleTextView = (TextView) theView.findViewById(R.id.teat_header_textview_title);
        headerTitleTextView.setText(messageListSectionObjects.get(sectionIndex).getSectionHeader());
        return theView;

    }


    /**
     * View holders stored in a row container's tag the first time the row is filled;
     * getCustomRowSubviewFor reuses them when the container already has a child instead of
     * inflating again.
     */
    public class MessageImageHolder {
        ImageView messageImageView;
        ProgressBar messageImageProgressBar;
        TextView messageTextView;
    }

    public class MessageVideoHolder {
        ImageView messageVideoView;
        TextView messageTextView;
    }

    public class MessageAudioHolder {
        ImageView messageAudioView;
        TextView messageTextView;
    }

    public class MessageTextHolder {
        TextView messageTextView;
    }

    public class MessagePDFHolder {
        Button messagePDFButton;
        TextView messageTextView;
    }

    /**
     * Sections last built by getListObjects; every row callback indexes into this list by section
     * and row.
     */
    private ArrayList<MessageListSectionObject> messageListSectionObjects;

    @Override
    public ArrayList<MessageListSectionObject> getListObjects() {
        // Rebuilt from scratch on every call; messages with no text and no image, video, audio or
        // PDF entry are left out.
        messageListSectionObjects = new ArrayList<MessageListSectionObject>();
        if (messageArrayList != null) {
            MessageListSectionObject currentMessageListSectionObject = null;
            for (IHHAPI_Message message : messageArrayList) {
                if ((message.getText() != null && message.getText().length() > 0) || (message.getImages() != null && message.getImages().length > 0)
                        || (message.getVideo() != null && message.getVideo().length > 0) || (message.getAudio() != null && message.getAudio().length > 0)
                        || (message.getPdf() != null && message.getPdf().length > 0)) {

                    // The sender thumbnail comes from the patient or the therapist depending on
                    // isFromPatient, and gets an https: scheme prefix.
                    String thumbnailImageUrl = (getProfileImageUrl(message) != null) ? getProfileImageUrl(message) : "";
                    thumbnailImageUrl = "https:" + thumbnailImageUrl;
                    // Type and media URL start as plain text. The first media kind present wins,
                    // in the order image, video, audio, PDF, and only the first entry of that
                    // array is used; a message carrying both an image and a PDF is shown as an
                    // image.
                    MessageObject.MessageType messageType = MessageObject.MessageType.MessageTypeString;
                    String messageMediaUri = message.getText();
                    if (message.getImages() != null && message.getImages().length > 0) {
                        messageType = MessageObject.MessageType.MessageTypeImage;
                        // Image rows point at the server thumbnail URL built from the signed-in
                        // person, the episode, the message id and the first image id; as with
                        // every media kind, the URL then passes through getRedirectQueryParamUrl.
                        messageMediaUri = Constants.getBaseUrl() + Constants.getMessageThumbnailImageUrl(UserSessionManager.getSharedUserSessionManager().getPersonId(), episodeId, message.getObjectId(), message.getImages()[0]);
                        messageMediaUri = Common.getRedirectQueryParamUrl(messageMediaUri);
                    } else if (message.getVideo() != null && message.getVideo().length > 0) {
                        messageType = MessageObject.MessageType.MessageTypeVideo;
                        messageMediaUri = Constants.getBaseUrl() + Constants.getMessageVideoUrl(UserSessionManager.getSharedUserSessionManager().getPersonId(), episodeId, message.getObjectId(), message.getVideo()[0]);
                        messageMediaUri = Common.getRedirectQueryParamUrl(messageMediaUri);
                    } else if (message.getAudio() != null && message.getAudio().length > 0) {
                        messageType = MessageObject.MessageType.MessageTypeAudio;
                        messageMediaUri = Constants.getBaseUrl() + Constants.getMessageAudioUrl(UserSessionManager.getSharedUserSessionManager().getPersonId(), episodeId, message.getObjectId(), message.getAudio()[0]);
                        messageMediaUri = Common.getRedirectQueryParamUrl(messageMediaUri);
                    } else if (message.getPdf() != null && message.getPdf().length > 0) {
                        messageType = MessageObject.MessageType.MessageTypePDF;
                        messageMediaUri = Constants.getBaseUrl() + Constants.getMessagePDFUrl(UserSessionManager.getSharedUserSessionManager().getPersonId(), episodeId, message.getObjectId(), message.getPdf()[0]);
                        messageMediaUri = Common.getRedirectQueryParamUrl(messageMediaUri);
                    }

                    // The sender id is the patient object id or the therapist id, depending on
                    // direction; if that sender object is missing the id stays empty, so it can
                    // never equal patientSender's object id and the item is drawn on the left.
                    String senderPersonId = "";
                    if (message.isFromPatient()) {
                        if (message.getPatientSender() != null)
                            senderPersonId = message.getPatientSender().getObjectId();
                    } else {
                        if (message.getTherapistSender() != null)
                            senderPersonId = message.getTherapistSender().getTherapistId();
                    }

                    // Both full names are built when available, and the one passed on is picked by
                    // isFromPatient; a missing sender gives an empty name.
                    String therapistSenderFullName = "";
                    if (message.getTherapistSender() != null)
                        therapistSenderFullName = message.getTherapistSender().getFirstName() + " " + message.getTherapistSender().getLastName();

                    String patientSenderFullName = "";
                    if (message.getPatientSender() != null)
                        patientSenderFullName = message.getPatientSender().getFirstName() + " " + message.getPatientSender().getLastName();

                    // The item is marked as a left-side user whenever the sender is not this
                    // patient. Without this patient's record for the episode's clinic
                    // (patientSender null), a message is on the left unless the patient sent it.
                    MessageObject messageObjectItem = new MessageObject(senderPersonId, messageType, message.getText(), messageMediaUri, (patientSender != null) ? !patientSender.getObjectId().equals(senderPersonId) : !message.isFromPatient(), thumbnailImageUrl, message.getObjectId(), message.getTimestamp(), (message.isFromPatient()) ? patientSenderFullName : therapistSenderFullName, message.isSystem(), message.getSystemType());

                    // The display time and the section key are both the formatted timestamp of the
                    // message that opens the section.
                    String formattedTimeString = Common.formatTimeStamp(message.getTimestamp().getTime());

                    String sectionKeyString = Common.formatTimeStamp(message.getTimestamp().getTime());

                    // A new section starts for the first message, for any message more than one
                    // hour after the current section's date, and for every system message; other
                    // messages join the current section. Example: a section opened at 10:00 takes
                    // a message at 10:45, but one at 11:01 opens a new section dated 11:01, so
                    // grouping is measured from each section's first message, not from the
                    // previous message.
                    if ((currentMessageListSectionObject == null) || (doesMessageBelongToGroup(currentMessageListSectionObject.getSectionDate(), message.getTimestamp()) == false)) {
                        currentMessageListSectionObject = new MessageListSectionObject(formattedTimeString, sectionKeyString, new ArrayList<MessageObject>(), message.getTimestamp());
                        currentMessageListSectionObject.setSectionHeader(sectionKeyString);
                        currentMessageListSectionObject.getMessageObjectArrayList().add(messageObjectItem);
                        messageListSectionObjects.add(currentMessageListSectionObject);
                    } else {
                        if (message.isSystem()) {
                            currentMessageListSectionObject = new MessageListSectionObject(formattedTimeString, sectionKeyString, new ArrayList<MessageObject>(), message.getTimestamp());
                            currentMessageListSectionObject.setSectionHeader(sectionKeyString);
                            currentMessageListSectionObject.getMessageObjectArrayList().add(messageObjectItem);
                            messageListSectionObjects.add(currentMessageListSectionObject);
                        } else {
                            currentMessageListSectionObject.getMessageObjectArrayList().add(messageObjectItem);
                        }
                    }
                }
            }
        }
        return messageListSectionObjects;
    }

    /**
     * Measures from the section's start; 3,600,000 ms is one hour and the bound is inclusive, so a
     * message exactly one hour later still joins. A timestamp earlier than the section date gives
     * a negative difference and also joins.
     */
    private boolean doesMessageBelongToGroup(Date sectionDate, Date timeStamp) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(sectionDate);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(timeStamp);
        long milliseconds = c2.getTimeInMillis() - c1.getTimeInMillis();
        if (milliseconds <= 3600000) return true;
        return false;
    }

    /**
     * Returns null when the sender object for the message's direction is missing; getListObjects
     * then uses an empty string before adding the prefix.
     */
    private String getProfileImageUrl(IHHAPI_Message message) {
        String profileImageUrlString = null;
        if (message.isFromPatient()) {
            if (message.getPatientSender() != null) {
                profileImageUrlString = message.getPatientSender().getThumbnailUrl();
                profileImageUrlString = Common.getRedirectQueryParamUrl(profileImageUrlString);
            }
        } else {
            if (message.getTherapistSender() != null) {
                profileImageUrlString = message.getTherapistSender().getThumbnailUrl();
                profileImageUrlString = Common.getRedirectQueryParamUrl(profileImageUrlString);
            }
        }
        return profileImageUrlString;
    }

    private MessageListSectionObject sectionObjectFor(String sessionHeaderKey) {
        for (MessageListSectionObject messageListSectionObject : messageListSectionObjects) {
            if (messageListSectionObject.getSectionHeaderKey().equals(sessionHeaderKey)) return messageListSectionObject;
        }
        return null;
    }

    @Override
    public void leftButtonTapped() {
        //Take Photo or video
        RuntimePermissionManager.getInstance().checkPermissions(this, Constants.CAMERA_PERMISSIONS, Constants.CAMERA_PERMISSION_NAMES, CAMERA_PERMISSION_REQUEST_CODE);
        // If permission is already granted, the option picker opens right away; otherwise it opens
        // from onRequestPermissionsResult once the camera code comes back with every permission
        // granted.
        if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.CAMERA_PERMISSIONS))
            showImageOrVideoOptionFragment();
    }

    @Override
    public void leftButtonLongTap() {

    }

    @Override
    public void leftButtonLongTapReleased() {

    }

    @Override
    public void virtualVisitButtonTapped() {
        // A known room opens the video chat with the episode and room id. Otherwise rooms are
        // queried again: if there is still none, the patient is asked to confirm a visit request;
        // if one is found now, the button only switches to its accept state, so a second tap is
        // needed to join.
        if (rtcRoom != null) {
            Intent intent = new Intent(this, VideoChatActivity.class);
            intent.putExtra("episode_id", episodeId);
            intent.putExtra("room_id", rtcRoom.getId());
            startActivity(intent);
        } else {
            progressSpinner.show();
            VideoChatManager.getSharedInstance().getRTCRooms(episodeId, new VideoChatManager.GetRTCRoomsListener() {
                @Override
                public void onComplete(ArrayList<IHHAPI_RTCRoom> rtcRooms) {
                    progressSpinner.dismiss();
                    if (rtcRooms == null || rtcRooms.isEmpty()) {
                        rtcRoom = null;
                        toggleVirtualVisitButton();
                        Common.createAlertDialog(MessageViewActivity.this, null, getString(R.string.virtual_visit_request_confirm),
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming looks up the episode and hands it to the
                                        // visit dialog fragment.
                                        IHHAPI_Episode episode = TherapyManager.getSharedInstance().getEpisode(episodeId);
                                        showCustomAlert(episode);
                                    }
                                },
                                "Cancel", null, null, null).show();
                    } else {

                        rtcRoom = rtcRooms.get(0);
                        toggleVirtualVisitButton();
                    }
                }

                @Override
                public void onError(AppError error) {
                    progressSpinner.dismiss();
                    rtcRoom = null;
                    toggleVirtualVisitButton();
                }
            });
        }
    }

    private void showCustomAlert(IHHAPI_Episode episode) {
        // The delegate is set before showing so onCloseClicked can dismiss this same fragment,
        // which is created once in onCreate and reused for each request.
        virtualVisitDialogFragment.setVirtualVisitDelegate(this);
        virtualVisitDialogFragment.show(getFragmentManager(), "virtualVisitDialogFragment");
        virtualVisitDialogFragment.postRTCRoom(episode);
    }

    /**
     * The list is reloaded on completion whether or not an error occurred, and the progress dialog
     * is closed either way. A message that was not sent goes back into the field.
     */
    private void sendMessage(final String text) {
        IHHAPI_Message message = new IHHAPI_Message();
        message.setEpisodeId(episodeId);
        message.setText(text);
        message.setFromPatient(true);
        message.setPatientSender(patientSender);
        showProgressDialog(MessageViewActivity.this, getResources().getString(R.string.sending_message));
        MessageManager.getSharedInstance().sendMessage(message, new MessageManager.MessageManagerListener() {
            @Override
            public void onCompletion(AppError error) {
                hideProgressDialog();
                // Expects the listener to receive a non-null error object whose code is NO_ERROR
                // on success.
                if (error.getErrorCode() != AppError.NO_ERROR)
                    messageEdittext.setText(text);
                // The list is read back from MessageManager rather than added to locally, so the
                // thread shown matches the manager's cache after the send.
                messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId);
                refreshMesages();
            }
        });
    }

    @Override
    public void rightButtonTapped() {

        //Send the message; the field is cleared first, so one not sent can be put back
        if (shouldSendTextMessage) {
            String text = messageEdittext.getText().toString();
            messageEdittext.getText().clear();
            sendMessage(text);
        }
    }

    @Override
    public void rightButtonLongTap() {
        System.out.println("audio recording " + audioRecorder);
        // Recording happens only while the text field is empty; with text present, a long press
        // does nothing here.
        if (!shouldSendTextMessage) {
            // check recording permission
            RuntimePermissionManager.getInstance().checkPermissions(this, Constants.AUDIO_PERMISSIONS,
                    Constants.AUDIO_PERMISSION_NAMES, AUDIO_PERMISSION_REQUEST_CODE);
            // A result for the audio code starts nothing, so after granting permission the patient
            // has to long-press again to record.
            if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.AUDIO_PERMISSIONS)) {
                showAudioVisualizer();
                // callback when audio record is started
                AudioRecorder.RecordingStartedListener audioRecordListener = new AudioRecorder.RecordingStartedListener() {
                    @Override
                    public void onRecordingStarted(boolean started) {
                        if (started)
                            handler.post(updateVisualizer);
                    }
                };
                SoundEffectsManager.getSharedManager().playSound(R.raw.audio_record_start);
                audioRecorder.startRecording(audioRecordListener);
            }

        }
    }


    // audio visulaizer refresh timer
    private Handler handler;
    /**
     * Adds the recorder's peak amplitude to the visualizer and re-posts itself every
     * REPEAT_INTERVAL ms; the loop ends by itself once isRecording is false, and
     * rightButtonLongTapReleased also removes any pending run.
     */
    Runnable updateVisualizer = new Runnable() {
        @Override
        public void run() {
            if (audioRecorder.isRecording()) {
                audioVisualizer.addAmplitude(audioRecorder.getMaxAmplitude());
                audioVisualizer.invalidate();
                handler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    @Override
    public void rightButtonLongTapReleased() {
        if (!shouldSendTextMessage) {
            System.out.println("audio recording long tap released");
            SoundEffectsManager.getSharedManager().playSound(R.raw.audio_record_start);
            // A successful stop swaps the visualizer for the preview controls; a failed stop goes
            // straight back to the text field.
            if (audioRecorder.stopRecording()) {
                hideAudioVisualizer();
                showAudioControlsView();

                // show audio description tips screen if not shown already
                if (!UsageDataManager.getSharedInstance().isAudioRecordedTipsShown())
                    showAudioRecordedTipsScreen();

                // update length text view
                String audioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "//IHH/Media/messageAudio.wav";
                // The clip is read from a fixed path under external storage, the same one
                // audioControlSendTapped sends. prepare() finishes before returning, so
                // getDuration can report the length at once; an IOException only leaves the length
                // label unset.
                try {
                    recordedAudioPlayer.reset();
                    recordedAudioPlayer.setDataSource(audioPath);
                    recordedAudioPlayer.prepare();

                    int duration = recordedAudioPlayer.getDuration();
                    // The label is minutes and seconds with no zero padding: 65,000 ms gives 1:5
                    // and 125,000 ms gives 2:5.
                    int seconds = (duration / 1000) % 60;
                    int minutes = duration / 1000 / 60;
                    audioLengthTextView.setText(String.valueOf(minutes) + ":" + String.valueOf(seconds));
                } catch (IOException exception) {
                    exception.printStackTrace();
                }


                handler.removeCallbacks(updateVisualizer);

            } else {
                hideAudioControlsView();
                showMessageEditText();
            }
        }
    }

    @Override
    public void audioControlSendTapped() {
        hideAudioControlsView();
        showMessageEditText();
        // The fixed WAV path is parsed as a Uri and sent as audio; the preview controls are
        // already hidden by this point.
        sendMediaMessage(Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath() + "//IHH/Media/messageAudio.wav"), Constants.MEDIA_TYPE_AUDIO_WAV);
        if (recordedAudioPlayer.isPlaying())
            recordedAudioPlayer.pause();
    }

    @Override
    public void audioControlCancelTapped() {

        // Cancel only stops preview playback and returns to the text field; the recorded file is
        // left where it is.
        if (recordedAudioPlayer.isPlaying()) {
            recordedAudioPlayer.pause();
            setAudioRecorderPlaying(false);
        }

        hideAudioControlsView();
        showMessageEditText();
    }

    @Override
    public void audioControlPlayPauseTapped() {
        if (recordedAudioPlayer.isPlaying()) {
            recordedAudioPlayer.pause();
            setAudioRecorderPlaying(false);
        } else {
            // Play always starts from the beginning because of seekTo(0), so pausing and pressing
            // play again does not resume mid-clip.
            recordedAudioPlayer.seekTo(0);
            recordedAudioPlayer.start();

            setAudioRecorderPlaying(true);
        }
    }

    @Override
    public void getProfileImageForUserAt(int section, int row, ProfilePicListener listener) {
        MessageObject messageObjectItem = messageListSectionObjects.get(section).getMessageObjectArrayList().get(row);
        if (messageObjectItem.getThumbnailUrl() != null && messageObjectItem.getThumbnailUrl().length() > 0) {
        }

    }

    @Override
    public void setProfileImageForMessage(ImageView profileImageView, int section, int row) {
        MessageObject messageObjectItem = messageListSectionObjects.get(section).getMessageObjectArrayList().get(row);
        // Loading happens only when the item has a non-empty thumbnail URL; each call makes a new
        // ImageLoader with the session's authorization headers and passes the user placeholder
        // drawable.
        if (messageObjectItem.getThumbnailUrl() != null && messageObjectItem.getThumbnailUrl().length() > 0) {
            String thumbnailUrl = messageObjectItem.getThumbnailUrl();
            ImageLoader imageLoader = new ImageLoader(context, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
            imageLoader.loadImage(Common.getRedirectQueryParamUrl(thumbnailUrl), R.drawable.ic_user_placeholder, profileImageView, context);
        }

    }

    @Override
    public View getCustomRowSubviewFor(int section, final int row, View gridCellView) {
        // Fills the row container for one item by its type. Each branch inflates its layout only
        // when the container is empty, otherwise it reuses the holder from the tag, and then
        // rebinds the click listener and caption for the current item.
        final MessageObject messageObjectItem = messageListSectionObjects.get(section).getMessageObjectArrayList().get(row);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout linearLayoutForRow = (LinearLayout) gridCellView;

        if (messageObjectItem.getMessageType() == MessageObject.MessageType.MessageTypeImage) {

            MessageImageHolder messageImageHolder = null;
            if (linearLayoutForRow.getChildCount() <= 0) {
                Log.d("MessageViewActivity", "Creating new Image cell.");
                View messageRowView = inflater.inflate(R.layout.listview_image_row, null, false);
                linearLayoutForRow.addView(messageRowView);
                messageImageHolder = new MessageImageHolder();
                messageImageHolder.messageImageView = (ImageView) messageRowView.findViewById(R.id.listview_row_imageview);
                messageImageHolder.messageImageProgressBar = (ProgressBar) messageRowView.findViewById(R.id.listview_row_image_progressbar);
                messageImageHolder.messageTextView = (TextView) messageRowView.findViewById(R.id.listview_row_image_text);
                gridCellView.setTag(messageImageHolder);
            } else {
                Log.d("MessageViewActivity", "Reusing Image cell.");
                messageImageHolder = (MessageImageHolder) gridCellView.getTag();
            }

            // Copied into a final local so the load callback can reach the holder.
            final MessageImageHolder imageHolder = messageImageHolder;
            imageHolder.messageImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MessageViewActivity.this, ViewImageActivity.class);
                    // The viewer receives the same thumbnail URL that the row displays.
                    intent.putExtra("image", messageObjectItem.getMessageMediaUri());
                    startActivity(intent);
                }
            });
            Log.d("MessageViewActivity", "Image URL:" + messageObjectItem.getMessageMediaUri());
            // The image is hidden behind the progress bar until the loader reports the 320 by 240
            // image loaded, so a reused row does not show its earlier picture while loading.
            imageHolder.messageImageProgressBar.setVisibility(View.VISIBLE);
            imageHolder.messageImageView.setVisibility(View.INVISIBLE);

            ImageCacheManager.getSharedInstance().loadImage(messageObjectItem.getMessageMediaUri(), ImageLoader.EMPTY_PLACEHOLDER,
                    imageHolder.messageImageView, 320, 240, new ImageLoader.ImageLoadedListener() {
                        @Override
                        public void imageLoaded() {
                            imageHolder.messageImageProgressBar.setVisibility(View.INVISIBLE);
                            imageHolder.messageImageView.setVisibility(View.VISIBLE);
                        }
                    }, this);

            // The caption is shown only when the message has non-empty text and is removed from
            // layout otherwise; the same rule applies in the video, audio and PDF branches.
            if (messageObjectItem.getMessageText() != null && !messageObjectItem.getMessageText().equals("")) {
                imageHolder.messageTextView.setVisibility(View.VISIBLE);
                imageHolder.messageTextView.setText(messageObjectItem.getMessageText());
            } else {
                imageHolder.messageTextView.setVisibility(View.GONE);
            }

        } else if (messageObjectItem.getMessageType() == MessageObject.MessageType.MessageTypeVideo) {
            MessageVideoHolder messageVideoHolder = null;
            if (linearLayoutForRow.getChildCount() <= 0) {
                Log.d("MessageViewActivity", "Creating new Video cell.");
                View messageRowView = inflater.inflate(R.layout.listview_message_video_row, null, false);
                linearLayoutForRow.addView(messageRowView);
                messageVideoHolder = new MessageVideoHolder();
                messageVideoHolder.messageVideoView = (ImageView) messageRowView.findViewById(R.id.listview_row_videoview);
                messageVideoHolder.messageTextView = (TextView) messageRowView.findViewById(R.id.listview_row_video_text);
                gridCellView.setTag(messageVideoHolder);
            } else {
                Log.d("MessageViewActivity", "Reusing Video cell.");
                messageVideoHolder = (MessageVideoHolder) gridCellView.getTag();
            }

            messageVideoHolder.messageVideoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MessageViewActivity.this, ViewVideoActivity.class);
                    // Tapping opens the video screen with the media URL and the message id.
                    intent.putExtra("video", messageObjectItem.getMessageMediaUri());
                    intent.putExtra("messageId", messageObjectItem.getMessageId());
                    startActivity(intent);
                }
            });

            if (messageObjectItem.getMessageText() != null && !messageObjectItem.getMessageText().equals("")) {
                messageVideoHolder.messageTextView.setVisibility(View.VISIBLE);
                messageVideoHolder.messageTextView.setText(messageObjectItem.getMessageText());
            } else {
                messageVideoHolder.messageTextView.setVisibility(View.GONE);
            }
        } else if (messageObjectItem.getMessageType() == MessageObject.MessageType.MessageTypeAudio) {
            MessageAudioHolder messageAudioHolder = null;
            if (linearLayoutForRow.getChildCount() <= 0) {
                Log.d("MessageViewActivity", "Creating new Audio cell.");
                View messageRowView = inflater.inflate(R.layout.listview_message_audio_row, null, false);
                linearLayoutForRow.addView(messageRowView);
                messageAudioHolder = new MessageAudioHolder();
                messageAudioHolder.messageAudioView = (ImageView) messageRowView.findViewById(R.id.listview_row_audioview);
                messageAudioHolder.messageTextView = (TextView) messageRowView.findViewById(R.id.listview_row_audio_text);
                gridCellView.setTag(messageAudioHolder);
            } else {
                Log.d("MessageViewActivity", "Reusing Audio cell.");
                messageAudioHolder = (MessageAudioHolder) gridCellView.getTag();
            }

            messageAudioHolder.messageAudioView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MessageViewActivity.this, AudioActivity.class);
                    // Tapping opens the audio screen with the media URL and the message id.
                    intent.putExtra("audio", messageObjectItem.getMessageMediaUri());
                    intent.putExtra("messageId", messageObjectItem.getMessageId());
                    startActivity(intent);
                }
            });

            if (messageObjectItem.getMessageText() != null && !messageObjectItem.getMessageText().equals("")) {
                messageAudioHolder.messageTextView.setVisibility(View.VISIBLE);
                messageAudioHolder.messageTextView.setText(messageObjectItem.getMessageText());
            } else {
                messageAudioHolder.messageTextView.setVisibility(View.GONE);
            }
        } else if (messageObjectItem.getMessageType() == MessageObject.MessageType.MessageTypeString) {
            MessageTextHolder messageTextHolder = null;
            if (linearLayoutForRow.getChildCount() <= 0) {
                Log.d("MessageViewActivity", "Creating new Text cell.");
                View messageRowView = inflater.inflate(R.layout.listview_message_type_text, null, false);
                linearLayoutForRow.addView(messageRowView);
                messageTextHolder = new MessageTextHolder();
                messageTextHolder.messageTextView = (TextView) messageRowView.findViewById(R.id.listview_row_message_textview);
                gridCellView.setTag(messageTextHolder);
            } else {
                Log.d("MessageViewActivity", "Reusing Text cell.");
                messageTextHolder = (MessageTextHolder) gridCellView.getTag();
            }

            messageTextHolder.messageTextView.setText(messageObjectItem.getMessageText());

            // Multi-line so long messages wrap instead of being cut to one line.
            messageTextHolder.messageTextView.setSingleLine(false);
            messageTextHolder.messageTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            messageTextHolder.messageTextView.setText(messageObjectItem.getMessageText());
            Fonts.setFont(context, messageTextHolder.messageTextView, 2);
            // Text from others is grey and the patient's own text is white; system messages are
            // white on either side because that check runs last.
            if (messageObjectItem.getIsLeftUser()) {
                messageTextHolder.messageTextView.setTextColor(context.getResources().getColor(R.color.message_receiver_text_grey));
            } else {
                messageTextHolder.messageTextView.setTextColor(Color.WHITE);
            }

            if (messageObjectItem.isSystem()) {
                messageTextHolder.messageTextView.setTextColor(Color.WHITE);
            }
        } else if (messageObjectItem.getMessageType() == MessageObject.MessageType.MessageTypePDF) {
            MessagePDFHolder messagePDFHolder = null;
            if (linearLayoutForRow.getChildCount() <= 0) {
                Log.d("MessageViewActivity", "Creating new PDF cell.");
                View messageRowView = inflater.inflate(R.layout.listview_message_pdf_row, null, false);
                linearLayoutForRow.addView(messageRowView);
                messagePDFHolder = new MessagePDFHolder();
                messagePDFHolder.messagePDFButton = (Button) messageRowView.findViewById(R.id.listview_row_pdf_button);
                messagePDFHolder.messageTextView = (TextView) messageRowView.findViewById(R.id.listview_row_pdf_text);
                gridCellView.setTag(messagePDFHolder);
            } else {
                Log.d("MessageViewActivity", "Reusing PDF cell.");
                messagePDFHolder = (MessagePDFHolder) gridCellView.getTag();
            }

            messagePDFHolder.messagePDFButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The PDF is fetched before anything opens, so the spinner is shown from the
                    // tap until the file is ready.
                    viewPdfClicked(messageObjectItem);
                }
            });

            if (messageObjectItem.getMessageText() != null && !messageObjectItem.getMessageText().equals("")) {
                messagePDFHolder.messageTextView.setVisibility(View.VISIBLE);
                messagePDFHolder.messageTextView.setText(messageObjectItem.getMessageText());
            } else {
                messagePDFHolder.messageTextView.setVisibility(View.GONE);
            }
        }
        return gridCellView;
    }

    private void viewPdfClicked(final MessageObject messageObjectItem) {
        // Fetches a local copy of the PDF, then opens it in an installed viewer through the
        // FileProvider with read permission granted, or opens the server URL in a web viewer if no
        // app handles PDFs. Only a completion callback is given, so the spinner is dismissed there
        // and nowhere else.
        progressSpinner.show();
        MessageManager.getSharedInstance().fetchPDFFileUrl(messageObjectItem.getMessageMediaUri(), messageObjectItem.getMessageId(), new MessageManager.MessageManagerFileDownloadListener() {
            @Override
            public void onCompletion(String fileUrl) {
                progressSpinner.dismiss();
                boolean isPdfSupported = isPDFSupported(MessageViewActivity.this, fileUrl);
                if (isPdfSupported) {
                    File file = new File(fileUrl);    // file location
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NO_HISTORY keeps the viewer out of the back stack once the patient leaves
                    // it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    Uri fileUri = FileProvider.getUriForFile(MessageViewActivity.this, "com.talsadex.blueridgept.patient.provider", file);
                    intent.setDataAndType(fileUri, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent intentChooser = Intent.createChooser(intent, "Complete action using");
                    startActivity(intentChooser);
                } else {
                    openPDFInBrowser(messageObjectItem.getMessageMediaUri());
                }
            }
        });
    }

    private boolean isPDFSupported(Context context, String fileUrl) {
        // Asks the package manager whether any activity handles a file Uri of type
        // application/pdf; the check uses a file Uri, while the real launch uses a content Uri
        // from the FileProvider.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(fileUrl);    // file location
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resInfo.size() > 0;
    }

    private void openPDFInBrowser(String pdfUrl) {
        String baseUrl = "https://drive.google.com/viewerng/viewer?embedded=true&url=";
        // The media URL is appended to an online document viewer's address as it is, with no
        // encoding, and opened in whatever app handles that link.
        String fileUrl = baseUrl + pdfUrl;
        Uri uri = Uri.parse(fileUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void pullToRefreshPerformed() {
        // Uses the shared listener, so a refresh redraws only if the message count changed.
        MessageManager.getSharedInstance().reloadMessages(episodeId, messageManagerListener);
    }

    /**
     * Choices reported by ImageOrVideoOptionFragment through setSelection.
     */
    public enum ImageOrVideoSelection {
        ImageCapture, ImageFromGallery, VideoCapture, VideoFromGallery
    }

    @Override
    public void setSelection(ImageOrVideoSelection selection) {
        // Each choice starts an activity for result with its own request code, which
        // onActivityResult matches.
        switch (selection) {
            case ImageCapture:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Asks the camera to write its image to FileContentProvider.CONTENT_URI;
                // onActivityResult falls back to newImage.png in the files directory when no data
                // comes back.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileContentProvider.CONTENT_URI);
                startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                break;
            case ImageFromGallery:
                startActivityForResult(new Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
                break;
            case VideoCapture:
                //create new Intent
                Intent intentVideoCapture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                fileUri = getOutputMediaFileUri(Constants.MEDIA_TYPE_VIDEO);
                // A quality value of 1 asks the camera for high quality video.
                intentVideoCapture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(intentVideoCapture, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                break;
            case VideoFromGallery:
                Intent intentGallery = new Intent(
                        Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intentGallery, SELECT_VIDEO_ACTIVITY_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * Create a file Uri for saving an image or video
     */
    private Uri getOutputMediaFileUri(int type) {
        // No file (the folder could not be made) gives no URI.
        File mediaFile = getOutputMediaFile(type);
        return (mediaFile != null) ? Uri.fromFile(mediaFile) : null;
    }

    /**
     * Create a File for saving an image or video
     */
    private File getOutputMediaFile(int type) {

        // To be safe, you should check that the SDCard is mounted or the development environment
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraVideo");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraVideo", "Failed to create directory MyCameraVideo.");
                return null;
            }
        }

        // Create a media file name
        Date date = new Date();
        String fileTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date.getTime());
        File mediaFile;
        // Only the video type yields a file, named with the pattern VID_yyyyMMdd_HHmmss.mp4 inside
        // the public MyCameraVideo pictures folder, so two captures in the same second get the
        // same name; any other type returns null.
        if (type == Constants.MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + fileTimeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Captured and gallery videos follow the same path: the returned URI goes into fileUri, is
        // compressed to a new file when the compressor binary is loaded, and is sent. If
        // compression reports anything other than success, the original URI is sent instead.
        if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                fileUri = data.getData();
                final String compressedVideoFilePath = getCompressedVideoFilePath();
                if (canCompressVideo()) {
                    showProgressDialog(context, getResources().getString(R.string.sending_message));
                    VideoCompressionHelper.VideoCompressedInteface videoCompressedHandler = new VideoCompressionHelper.VideoCompressedInteface() {
                        @Override
                        public void videoCompressionDone(int status) {
                            if (status == VideoCompressionHelper.VIDEO_COMPRESSION_SUCCESS)
                                fileUri = Uri.parse(compressedVideoFilePath);
                            sendMediaMessage(fileUri, Constants.MEDIA_TYPE_VIDEO);
                        }
                    };
                    // The compressor gets the file-system path looked up from the content URI, not
                    // the URI itself.
                    VideoCompressionHelper.compressVideo(this, getRealPathFromURI(context, fileUri), compressedVideoFilePath, videoCompressedHandler);
                } else {
                    sendMediaMessage(fileUri, Constants.MEDIA_TYPE_VIDEO);
                }

            }

        } else if (requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // With no data nothing is sent, whether or not the files-directory image exists.
                if (data == null) {
                    File fileObj = new File(getFilesDir(), "newImage.png");
                    if (!fileObj.exists()) return;
                } else {
                    Uri selectedImage = data.getData();
                    // The picked image is resolved to a file path through the DATA column; that
                    // path is parsed as a Uri and sent as an image.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    fileUri = Uri.parse(picturePath);
                    cursor.close();
                    sendMediaMessage(fileUri, Constants.MEDIA_TYPE_IMAGE);
                }
            }
        } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A camera result carrying a URI uses it; otherwise the image is read from
                // newImage.png in the app files directory, and nothing is sent if that file is
                // missing.
                if (data != null && data.getData() != null)
                    fileUri = data.getData();
                else {
                    File fileObj = new File(getFilesDir(), "newImage.png");
                    if (!fileObj.exists()) return;
                    fileUri = Uri.parse(fileObj.getAbsolutePath());
                }
                sendMediaMessage(fileUri, Constants.MEDIA_TYPE_IMAGE);
            }
        } else if (requestCode == SELECT_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    File fileObj = new File(getFilesDir(), "newImage.png");
                    if (!fileObj.exists()) return;
                } else {
                    fileUri = data.getData();
                    final String compressedVideoFilePath = getCompressedVideoFilePath();
                    if (canCompressVideo()) {
                        showProgressDialog(context, getResources().getString(R.string.sending_message));
                        VideoCompressionHelper.VideoCompressedInteface videoCompressedHandler = new VideoCompressionHelper.VideoCompressedInteface() {
                            @Override
                            public void videoCompressionDone(int status) {
                                if (status == VideoCompressionHelper.VIDEO_COMPRESSION_SUCCESS)
                                    fileUri = Uri.parse(compressedVideoFilePath);
                                sendMediaMessage(fileUri, Constants.MEDIA_TYPE_VIDEO);
                            }
                        };
                        VideoCompressionHelper.compressVideo(this, getRealPathFromURI(context, fileUri), compressedVideoFilePath, videoCompressedHandler);
                    } else {
                        sendMediaMessage(fileUri, Constants.MEDIA_TYPE_VIDEO);
                    }
                }
            }
        }
    }

    /**
     * Looks up the DATA column for a content URI and returns the first row's value; the cursor is
     * closed in finally even when the lookup throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns a new path on each call, Compressed_ followed by the current epoch milliseconds and
     * .mp4, under IHH/Media/CompressedVideo on external storage. mkdir creates only the last
     * folder, so IHH/Media has to exist already for the directory to be made.
     */
    private String getCompressedVideoFilePath() {
        Date date = new Date();
        String directoryPath = Environment.
                getExternalStorageDirectory() + "/IHH/Media/CompressedVideo/";
        File directory = new File(directoryPath);
        if (!directory.exists())
            directory.mkdir();
        String fileName = "Compressed_" + date.getTime();
        return directoryPath + fileName + ".mp4";
    }

    private boolean canCompressVideo() {
        // Compression is tried only when VideoCompressionHelper reports its binary loaded;
        // otherwise videos are sent uncompressed.
        if (VideoCompressionHelper.isBinaryLoaded(this)) {
            return true;
        }
        return false;
    }

    // media types: 0 image, 1 video, 3 audio
    private void sendMediaMessage(Uri mediaUri, int mediaType) {
        IHHAPI_Message message = new IHHAPI_Message();
        // Each media message gets a new random GUID, stored both as the message's media GUID and
        // as the single entry in its image, video or audio array.
        String mediaGuid = UUID.randomUUID().toString();
        String mimeType = "";
        message.setMediaGUID(mediaGuid);
        message.setEpisodeId(episodeId);
        String patientId = UserSessionManager.getSharedUserSessionManager().getPersonId();
        IHHAPI_Person personSender = new IHHAPI_Person();
        personSender.setObjectId(patientId);
        message.setFromPatient(true);
        message.setPatientSender(patientSender);
        showProgressDialog(MessageViewActivity.this, getResources().getString(R.string.sending_message));
        String urlString = "";


        try {
            // The type selects the array, MIME type and local copy: images go through
            // copyResizedImageToLocalDirectory, while video and audio go through
            // copyToLocalDirectory. An unknown type sets no media array, an empty MIME type and an
            // empty local URL, and is still sent.
            switch (mediaType) {
                case Constants.MEDIA_TYPE_IMAGE:
                    message.setImages(new String[]{mediaGuid});
                    mimeType = "image/png";
                    urlString = Common.copyResizedImageToLocalDirectory(mediaUri);
                    break;
                case Constants.MEDIA_TYPE_VIDEO:
                    message.setVideo(new String[]{mediaGuid});
                    mimeType = "video/mp4";
                    urlString = Common.copyToLocalDirectory(this, mediaUri, mediaType);
                    break;
                case Constants.MEDIA_TYPE_AUDIO_WAV:
                    // set server-side file data
                    message.setAudio(new String[]{mediaGuid});
                    mimeType = "audio/x-wav";
                    // copy audio file to a predefined location
                    urlString = Common.copyToLocalDirectory(this, mediaUri, mediaType);
                    break;
                default:
                    break;
            }

            // The local copy's path is stored on the message before it is handed to
            // MessageManager.
            message.setLocalMediaUrl(urlString);

            MessageManager.getSharedInstance().sendMediaMessage(message, mimeType, new MessageManager.MessageManagerListener() {
                @Override
                public void onCompletion(AppError error) {
                    hideProgressDialog();
                    // On failure only a log line is written; the list is not refreshed and the
                    // patient sees no error.
                    if (error.getErrorCode() == AppError.NO_ERROR) {
                        messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId);
                        refreshMesages();
                    } else {
                        Log.d(DEBUG_TAG, "Error posting message");
                    }
                }
            });
        } catch (IOException e) {
            // A failed local copy stops before anything is sent and closes the dialog opened
            // above.
            e.printStackTrace();
            hideProgressDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_message_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle action bar item clicks here. The action bar will automatically handle clicks on the Home/Up button, so long
        //as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_message_refresh:
                MessageManager.getSharedInstance().reloadMessages(episodeId, messageManagerListener);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        // super is still called after handling, so the home item both finishes here and reaches
        // the base class.
        return super.onOptionsItemSelected(item);
    }

    private void showAudioControlsView() {
        messengerAudioControls.setVisibility(View.VISIBLE);
    }

    private void hideAudioControlsView() {
        messengerAudioControls.setVisibility(View.GONE);
    }

    @Override
    public void onPrepared(MediaPlayer media) {
    }

    private void showAudioRecordedTipsScreen() {
        Intent intent = new Intent(this, TipsActivity.class);
        intent.putExtra("tipType", Constants.TIP_TYPE_AUDIO_RECORDED);
        startActivity(intent);
        // Same pattern as the messaging tips: the flag is set right after starting TipsActivity,
        // so the recorded-audio tips open once while UsageDataManager keeps it.
        UsageDataManager.getSharedInstance().setIsAudioRecordedTipsShown(true);
    }

    @Override
    protected void onDestroy() {
        Log.d(DEBUG_TAG, "onDestroy");
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(virtualVisitStatusReceiver);
    }

    private void showProgressDialog(Context context, String message) {
        // One dialog is created on first use with the context given then and reused afterwards; it
        // cannot be cancelled by the user, so each send path has to call hideProgressDialog to
        // close it.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.cancel();
    }

    private void showAudioVisualizer() {
        // During recording the visualizer takes the text field's place; showMessageEditText
        // restores the field.
        audioVisualizer.clear();
        audioVisualizer.setVisibility(View.VISIBLE);
        messageEdittext.setVisibility(View.INVISIBLE);
    }

    private void hideAudioVisualizer() {
        audioVisualizer.setVisibility(View.GONE);
    }

    private void showMessageEditText() {
        messageEdittext.setVisibility(View.VISIBLE);
        audioVisualizer.setVisibility(View.GONE);
    }

    @Override
    public void onCloseClicked(boolean allowAnotherVisit, IHHAPI_Episode episode) {
        // Closing only dismisses the dialog; the allowAnotherVisit flag and episode are not used
        // here.
        virtualVisitDialogFragment.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // Only a camera result with every permission granted opens the option picker; the
                // audio code falls through with no action.
                if (RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults)) {
                    Log.d(DEBUG_TAG, "ALL PERMISSIONS GRANTED");
                    showImageOrVideoOptionFragment();
                }
                break;
            case AUDIO_PERMISSION_REQUEST_CODE:

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //display custom fragment dialog to give user options to select image or tap a new one
    private void showImageOrVideoOptionFragment() {
        FragmentManager fm = getFragmentManager();
        ImageOrVideoOptionFragment imageOrVideoOptionFragment = new ImageOrVideoOptionFragment();
        imageOrVideoOptionFragment.show(fm, "imageOrVideoOptionFragment");
    }

    @Override
    public Bitmap getMessageImageBitmap(String fileUrl) {
        return null;
    }

    @Override
    public int getLeftbuttonImage() {
        return R.drawable.ic_message_camera;
    }

    @Override
    public int getRightbuttonImage() {
        return R.drawable.ic_message_audio;
    }

    @Override
    public int getBackgroundImageForLeftUserRow() {
        return 0;
    }

    @Override
    public int getBackgroundImageForRightUserRow() {
        return 0;
    }

    @Override
    public int getMessageContainerImageForRightUser(boolean isRead, boolean isSystemMessage) {
        // Read right-side messages use the grey bubble whether or not they are system messages;
        // unread ones use the blue bubble or its system variant.
        if (isRead) {
            return R.drawable.msg_convo_image_chat_bubble_grey_right;
        } else {
            //if message is system, render system chat bubble
            if (!isSystemMessage)
                return R.drawable.msg_convo_image_chat_bubble_blue;
            else
                return R.drawable.sys_msg_convo_image_chat_bubble_blue;
        }
    }

    @Override
    public int getMessageContainerImageForLeftUser(boolean isSystemMessgae) {
        // Left-side messages use the grey left bubble, or the system left bubble for system
        // messages.
        if (!isSystemMessgae)
            return R.drawable.msg_convo_image_chat_bubble_grey_left;
        else
            return R.drawable.sys_msg_convo_image_chat_bubble_left;
    }
}
