/*
 * Robolectric tests for the messaging screens on a screen 360dp wide and 1000dp high. They cover
 * opening the one conversation from the home menu, the layout of its rows, sending text, audio,
 * photo and video, and opening each kind of attachment. openConversation and rows drive and read
 * the chat screen, chooseMedia opens the photo and video choices, and wav builds audio bytes. api,
 * lastMessageOnServer and sentMedia from AppTestBase check what reached the stub server. Loading
 * and sending run in the background, so most checks poll with waitFor.
 */
package com.talsadex.patient;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talsadex.patient.Manager.APIManager;
import com.talsadex.patient.Manager.ImageCacheManager;
import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Model.EpisodeOfCareMessage;
import com.talsadex.patient.UI.Activities.AudioActivity;
import com.talsadex.patient.UI.Activities.HomeActivity;
import com.talsadex.patient.UI.Activities.MessageListActivity;
import com.talsadex.patient.UI.Activities.MessageViewActivity;
import com.talsadex.patient.UI.Activities.ViewImageActivity;
import com.talsadex.patient.UI.Activities.ViewVideoActivity;
import com.talsadex.patient.UI.Adapters.MessageListAdapter;
import com.talsadex.patient.Utility.VideoCompressionHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-20: the conversations, sending text, audio, photo and video, opening attachments. */
@Config(qualifiers = "w360dp-h1000dp")
public class MessagesJobsTest extends AppTestBase {

    /** Home menu, Messages: the one episode's conversation opens directly. */
    private static MessageViewActivity openConversation(HomeActivity home) {
        // The home menu's Messages item starts the conversation list.
        shadowOf(home).clickMenuItem(R.id.home_menu_messages);
        MessageListActivity list = next(home);
        // With a single episode the list finishes at once and starts that episode's conversation,
        // which is taken next.
        assertTrue(list.isFinishing());
        MessageViewActivity chat = next(list);
        // Taking the tip off the started-activity queue leaves later next(chat) calls pointing at
        // what the test itself starts.
        shadowOf(chat).getNextStartedActivity(); // the first visit's messages tip
        return chat;
    }

    /** The chat as shown: "H title" for a section header, "L ..." / "R ..." for a row on the left or right. */
    private static List<String> rows(MessageViewActivity chat) {
        // Lets the list lay out its rows before they are read.
        idle(100);
        // The custom section list exposes its inner ListView through the public mListView field.
        ListView list = ((com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView)
                chat.findViewById(R.id.message_view_sectionlistView_chats)).mListView;
        List<String> out = new ArrayList<>();
        // Only rows that have a child view are listed, so a row scrolled out of view is not
        // returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View avatar = row.findViewById(R.id.chat_item_profile_image);
            // A row without an avatar is a section header.
            if (avatar == null) {
                out.add("H " + String.join(" ", texts(row)));
            } else {
                int[] at = new int[2];
                // The avatar's x position decides the side: left of half the list width gives "L",
                // otherwise "R". On a list 720 wide, an avatar at x 20 gives "L" and one at x 680
                // gives "R".
                avatar.getLocationOnScreen(at);
                // The tag comes from which media view the row holds. trim drops the trailing space
                // when a media row has no text, so an audio-only row reads "R [audio]".
                String kind = row.findViewById(R.id.listview_row_imageview) != null ? "[image] "
                        : row.findViewById(R.id.listview_row_videoview) != null ? "[video] "
                        : row.findViewById(R.id.listview_row_audioview) != null ? "[audio] " : "";
                out.add((at[0] < list.getWidth() / 2 ? "L " : "R ") + (kind + String.join(" ", texts(row))).trim());
            }
        }
        return out;
    }

    @Test
    public void conversationShowsSectionsSidesReceiptsAndRefreshes() throws Exception {
        HomeActivity home = signInToHome();
        // The conversation list previews the last message, the therapist's PDF, by its text.
        waitFor(() -> "Here is the knee care guide.".equals(MessageManager.getSharedInstance().fetchEpisodeOfCareMessages(home).get(0).getMessageContent()));
        // Its row, reused for a conversation with no episode and no message text, keeps nothing of it.
        List<EpisodeOfCareMessage> conversations = MessageManager.getSharedInstance().fetchEpisodeOfCareMessages(home);
        // A blank EpisodeOfCareMessage becomes row 1, with no episode and no text.
        conversations.add(new EpisodeOfCareMessage());
        MessageListAdapter conversationRows = new MessageListAdapter(home, conversations);
        FrameLayout parent = new FrameLayout(home);
        // A null convertView makes the adapter inflate row 0 afresh.
        View reused = conversationRows.getView(0, null, parent);
        assertTrue(texts(reused).contains("Riverside Clinic North"));
        // Row 1 is bound into row 0's view, so any leftover clinic name or preview would show up
        // here beside the empty label.
        assertEquals(Collections.singletonList(home.getString(R.string.exercise_set_card_label_empty)), texts(conversationRows.getView(1, reused, parent)));
        // A message the patient sent earlier from another device.
        api("POST", MESSAGES_PATH, "{\"text\":\"Knee feels better today\"}");

        // By now the server holds the therapist's two messages and the patient's one.
        MessageViewActivity chat = openConversation(home);
        // The therapist's two messages, 18 hours apart, and the patient's: three hourly sections.
        waitFor(() -> rows(chat).size() == 6);
        // Six rows: a header before each of the three messages, at indexes 0, 2 and 4.
        List<String> shown = rows(chat);
        assertTrue(shown.toString(), shown.get(0).startsWith("H ") && shown.get(2).startsWith("H ") && shown.get(4).startsWith("H "));
        assertEquals("L [image] Dana Lee Welcome! Start with the morning routine twice a day.", shown.get(1));
        assertEquals("L Dana Lee Open PDF Here is the knee care guide.", shown.get(3));
        assertEquals("R Knee feels better today", shown.get(5));
        // The photo of the first message is fetched and shown in place of its spinner.
        waitFor(() -> chat.findViewById(R.id.listview_row_imageview).getVisibility() == View.VISIBLE);
        // No sections (a null list, as refreshMesages allows) is an empty chat.
        assertEquals(0, new com.talsadex.custommessenger.MessagesListAdapter(chat, null, 45).getCount());

        // Opening the conversation sent the read receipts for the therapist's messages.
        waitFor(() -> {
            // Polls the server until every therapist message (fromPatient false) carries read
            // true; a message with no read field counts as unread.
            for (JsonElement message : api("GET", MESSAGES_PATH, null).getAsJsonObject().getAsJsonArray("items")) {
                JsonObject m = message.getAsJsonObject();
                if (!m.get("fromPatient").getAsBoolean() && !(m.has("read") && m.get("read").getAsBoolean())) {
                    return false;
                }
            }
            return true;
        });

        // Refresh brings what arrived since.
        api("POST", MESSAGES_PATH, "{\"text\":\"Stairs were fine too\"}");
        // The refresh menu item reloads the chat, and the new patient message must then show on
        // the right.
        shadowOf(chat).clickMenuItem(R.id.menu_message_refresh);
        waitFor(() -> rows(chat).contains("R Stairs were fine too"));
    }

    @Test
    public void textMessageIsSent() throws Exception {
        MessageViewActivity chat = openConversation(signInToHome());
        // Four rows: two headers and the therapist's two messages.
        waitFor(() -> rows(chat).size() == 4);
        EditText field = (EditText) chat.findViewById(R.id.message_view_edittext_message);
        View send = chat.findViewById(R.id.message_view_button_right);
        // Sent while a refresh is downloading: not sent, so it stays in the field to send again.
        shadowOf(chat).clickMenuItem(R.id.menu_message_refresh);
        field.setText("Can I skip the squats today?");
        send.performClick();
        // The text stays in the field, ready to send again.
        assertEquals("Can I skip the squats today?", field.getText().toString());
        // Sends again on each poll until the field empties, which happens once the refresh is over
        // and the send is accepted.
        waitFor(() -> {
            send.performClick();
            return field.length() == 0;
        });
        waitFor(() -> rows(chat).contains("R Can I skip the squats today?"));
        // The field is cleared once the message shows.
        assertEquals("", field.getText().toString());
        JsonObject last = lastMessageOnServer();
        assertEquals("Can I skip the squats today?", last.get("text").getAsString());
        // The server records the message as coming from the patient.
        assertTrue(last.get("fromPatient").getAsBoolean());
    }

    /**
     * Removes the clinic from the first patient in the served person, so no clinic matches the
     * episode's.
     */
    @Test
    public void conversationShowsWithoutThePatientsRecordAtTheClinic() throws Exception {
        // The patient's record names no clinic, so none is found for the episode's.
        serveData(data -> sampleAccount(data).getAsJsonObject("person").getAsJsonArray("patients").get(0).getAsJsonObject().remove("clinic"));
        HomeActivity home = signInToHome();
        api("POST", MESSAGES_PATH, "{\"text\":\"Knee feels better today\"}");
        MessageViewActivity chat = openConversation(home);
        // The chat still lays out all six rows, with the therapist's messages on the left and the
        // patient's on the right.
        waitFor(() -> rows(chat).size() == 6);
        assertEquals("L Dana Lee Open PDF Here is the knee care guide.", rows(chat).get(3));
        assertEquals("R Knee feels better today", rows(chat).get(5));
    }

    @Test
    public void failedDownloadKeepsTheEpisodesPlace() throws Exception {
        // A second episode, with no messages yet.
        serveData(data -> {
            // A deep copy of the first episode under a new id, without sets or resources, added as
            // a second episode.
            JsonObject second = sampleAccount(data).getAsJsonArray("episodes").get(0).getAsJsonObject().deepCopy();
            second.addProperty("objectId", "epi-4002");
            second.remove("exerciseSets");
            second.remove("resources");
            sampleAccount(data).getAsJsonArray("episodes").add(second);
        });
        assertEquals(0, signInWithManager(PASSWORD).getErrorCode());
        assertEquals(0, awaitError(done -> TherapyManager.getSharedInstance().downloadTherapyData(done::accept)).getErrorCode());
        // Loads the first episode's messages before the network goes away.
        assertEquals(0, awaitError(done -> MessageManager.getSharedInstance().reloadMessages("epi-4001", done::accept)).getErrorCode());
        // The day's fetch finds no network; then the therapist writes in the second episode.
        APIManager.getSharedAPIManager().setUserAPIBase("https://127.0.0.1:1/api/v2/");
        // A one-element array, so the callback lambda can set a flag the test reads.
        boolean[] fetched = {false};
        MessageManager.getSharedInstance().fetchAllMessagesForToday(() -> fetched[0] = true);
        // The callback still runs when the fetch cannot reach the server.
        waitFor(() -> fetched[0]);
        // Points the API back at the stub server before the therapist writes.
        pointAtServer();
        api("POST", "patients/per-1001/episodes/epi-4002/messages", "{\"text\":\"Welcome to the second program.\"}");
        assertEquals(0, awaitError(done -> MessageManager.getSharedInstance().reloadMessages("epi-4002", done::accept)).getErrorCode());
        // The second episode's one message loads, so the failed fetch did not drop that episode.
        assertEquals(1, MessageManager.getSharedInstance().getMessageArrayList("epi-4002").size());
    }

    @Test
    public void audioMessageIsRecordedPreviewedAndSentOrCancelled() throws Exception {
        MessageViewActivity chat = openConversation(signInToHome());
        waitFor(() -> rows(chat).size() == 4);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View hold = chat.findViewById(R.id.message_view_button_right);
        View visualizer = chat.findViewById(R.id.message_view_audio_visualizer);
        View controls = chat.findViewById(R.id.message_audio_controls);
        // Where the recorder writes, as the app names it.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "//IHH/Media/messageAudio.wav";
        File recording = new File(path);
        // Three seconds of sound, registered with the media player shadow at 3000 ms, so the size
        // label reads "0:3".
        byte[] sound = wav(3);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));

        // Two attempts: the first recording is cancelled, the second is played and sent.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Pressing the right button starts recording; the visualizer replaces the text field.
            touch(hold, MotionEvent.ACTION_DOWN, 1, 1);
            idle(50);
            assertEquals(View.VISIBLE, visualizer.getVisibility());
            assertEquals(View.INVISIBLE, chat.findViewById(R.id.message_view_edittext_message).getVisibility());
            idle(200);
            // What the microphone recorded while the button was held.
            recording.getParentFile().mkdirs();
            // Put in place before the button is released, so the app finds this file when
            // recording ends.
            Files.write(recording.toPath(), sound);
            // Releasing hides the visualizer and shows the preview controls.
            touch(hold, MotionEvent.ACTION_UP, 1, 1);
            idle(50);
            assertEquals(View.GONE, visualizer.getVisibility());
            assertEquals(View.VISIBLE, controls.getVisibility());
            assertEquals("0:3", ((TextView) chat.findViewById(R.id.audio_record_size_label)).getText().toString());
            if (attempt == 0) {
                // Cancelling closes the controls and gives the text field back.
                chat.findViewById(R.id.audio_record_cancel).performClick();
                assertEquals(View.GONE, controls.getVisibility());
                assertEquals(View.VISIBLE, chat.findViewById(R.id.message_view_edittext_message).getVisibility());
            }
        }
        chat.findViewById(R.id.audio_record_play).performClick();
        // Sending closes the controls; the row then shows on the right.
        chat.findViewById(R.id.audio_record_send).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        waitFor(() -> rows(chat).contains("R [audio]"));

        JsonObject last = lastMessageOnServer();
        // The uploaded audio must match the written WAV byte for byte.
        assertArrayEquals(sound, sentMedia(last, "audio"));
        // The cancelled recording was not sent: the therapist's two messages and this one.
        assertEquals(3, api("GET", MESSAGES_PATH, null).getAsJsonObject().getAsJsonArray("items").size());
    }

    @Test
    public void photoFromCameraAndVideoFromGalleryAreSent() throws Exception {
        MessageViewActivity chat = openConversation(signInToHome());
        waitFor(() -> rows(chat).size() == 4);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A photo taken with the camera, which writes it where the app asks.
        chooseMedia(chat, R.id.captureImageButton);
        // The camera button starts an ACTION_IMAGE_CAPTURE intent for a result.
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] photo = Files.readAllBytes(new File("stubs/apiserver/media/welcome.png").toPath());
        // Writes the photo to the output URI the app put in the intent.
        try (OutputStream out = chat.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        // The result carries no data, so the app must read the photo from the URI it supplied.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> rows(chat).contains("R [image]"));
        JsonObject sent = lastMessageOnServer();
        // The photo reached the server as a non-empty image.
        assertTrue(sentMedia(sent, "images").length > 0);

        // A video picked in the gallery, compressed before it is sent.
        chooseMedia(chat, R.id.selectVideoButton);
        // The video choice opens the gallery with ACTION_PICK.
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = galleryHolds("stubs/apiserver/media/heel-slide.mp4");
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> rows(chat).contains("R [video]"));
        sent = lastMessageOnServer();
        byte[] uploaded = sentMedia(sent, "video");
        // Exactly one compressed file, whose bytes are what was uploaded.
        File[] compressed = new File(Environment.getExternalStorageDirectory(), "IHH/Media/CompressedVideo").listFiles();
        assertEquals(1, compressed.length);
        assertArrayEquals(Files.readAllBytes(compressed[0].toPath()), uploaded);

        // A video picked while another compression still runs is sent as it is.
        VideoCompressionHelper.compressVideo(chat, chat.getRealPathFromURI(chat, picked), new File(context.getCacheDir(), "other.mp4").getPath(),
                new VideoCompressionHelper.VideoCompressedInteface() { public void videoCompressionDone(int status) { } });
        // Picks the same video while the other compression runs.
        chooseMedia(chat, R.id.selectVideoButton);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Stops the running ffmpeg work so the test does not wait on it.
        FFmpeg.getInstance(chat).killRunningProcesses();
        // Five messages: the therapist's two, the photo and both videos.
        waitFor(() -> api("GET", MESSAGES_PATH, null).getAsJsonObject().getAsJsonArray("items").size() == 5);
        // The second video went up uncompressed, identical to the source file.
        assertArrayEquals(Files.readAllBytes(new File("stubs/apiserver/media/heel-slide.mp4").toPath()), sentMedia(lastMessageOnServer(), "video"));
    }

    @Test
    public void attachmentsOpen() throws Exception {
        HomeActivity home = signInToHome();
        // A video and a sound the patient sent from another device.
        api("POST", MESSAGES_PATH, "{\"video\":[\"heel-slide.mp4\"]}");
        api("POST", MESSAGES_PATH, "{\"audio\":[\"heel-slide.wav\"]}");
        MessageViewActivity chat = openConversation(home);
        // The chat must reach seven rows, with the audio message last.
        waitFor(() -> rows(chat).size() == 7 && rows(chat).get(6).equals("R [audio]"));
        File media = new File("stubs/apiserver/media");

        // The photo, enlarged.
        chat.findViewById(R.id.listview_row_imageview).performClick();
        ViewImageActivity image = next(chat);
        // Waits for the enlarged photo to load and hide its progress bar.
        waitFor(() -> image.findViewById(R.id.enlarged_image_progressbar).getVisibility() == View.INVISIBLE);
        assertTrue(((ImageView) image.findViewById(R.id.enlargedImageView)).getDrawable() instanceof BitmapDrawable);
        // Clearing the photo by the URL the chat loaded it with removes its cached file.
        waitFor(() -> chat.findViewById(R.id.listview_row_image_progressbar).getVisibility() == View.INVISIBLE);
        File cache = new File(context.getCacheDir(), "CachedImages");
        // Counts the cached image files, so the test can check that clearing by the URL passed in
        // the "image" extra removes exactly one.
        int cached = cache.list().length;
        ImageCacheManager.getSharedInstance().clearImageCache(image.getIntent().getStringExtra("image"));
        assertEquals(cached - 1, cache.list().length);

        // The video, fetched and played.
        chat.findViewById(R.id.listview_row_videoview).performClick();
        ViewVideoActivity video = next(chat);
        VideoView player = (VideoView) video.findViewById(R.id.view_video_videoview);
        // Waits for the download to finish and the path to be set, then compares the played file
        // with the served one.
        waitFor(() -> shadowOf(player).getVideoPath() != null);
        assertArrayEquals(Files.readAllBytes(new File(media, "heel-slide.mp4").toPath()), Files.readAllBytes(new File(shadowOf(player).getVideoPath()).toPath()));
        // The video was started.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

        // The sound, fetched and played; the device plays any file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        chat.findViewById(R.id.listview_row_audioview).performClick();
        AudioActivity audio = next(chat);
        waitFor(audio::isPlaying);
        // The audio screen reports the 600 ms it was given.
        assertEquals(600, audio.getDuration());

        // The PDF, fetched and handed to the device's PDF viewer through the app's FileProvider.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.ViewActivity");
        // Registers a viewer activity that handles ACTION_VIEW for application/pdf, so the app's
        // intent resolves.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pdfs.addDataType("application/pdf");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
        Button open = null;
        // The PDF row's button is found among the list's touchable views.
        for (View button : chat.findViewById(R.id.message_view_sectionlistView_chats).getTouchables()) {
            if (button.getId() == R.id.listview_row_pdf_button) open = (Button) button;
        }
        open.performClick();
        // The app shows a chooser wrapping the view intent.
        Intent chooser = startedBy(chat);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The PDF is shared as a content URI from the app's provider, with a read grant.
        assertEquals("com.talsadex.blueridgept.patient.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver gives back the served PDF's bytes.
        assertArrayEquals(Files.readAllBytes(new File(media, "knee-guide.pdf").toPath()), ByteStreams.toByteArray(context.getContentResolver().openInputStream(view.getData())));
    }

    /** The left button, then one of the photo and video choices. */
    private static void chooseMedia(MessageViewActivity chat, int choice) {
        chat.findViewById(R.id.message_view_button_left).performClick();
        // Runs the pending fragment transaction so the options dialog exists before it is looked
        // up by tag.
        chat.getFragmentManager().executePendingTransactions();
        DialogFragment options = (DialogFragment) chat.getFragmentManager().findFragmentByTag("imageOrVideoOptionFragment");
        options.getDialog().findViewById(choice).performClick();
    }

    /** A mono 8 kHz 8-bit WAV of the given seconds. */
    private static byte[] wav(int seconds) {
        // One byte per sample at 8000 samples a second, after a 44-byte header; 3 seconds gives
        // 24000 samples and 24044 bytes.
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields, in order: the RIFF size (file length minus 8, so 36 plus the data), a
        // 16-byte fmt chunk, PCM format 1, 1 channel, 8000 Hz, 8000 bytes per second, block align
        // 1, 8 bits, then the data size.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        // 8-bit WAV samples are unsigned around 128; an amplitude of 60 keeps every sample between
        // 68 and 188.
        for (int i = 0; i < samples; i++) b.put((byte) (128 + 60 * Math.sin(i / 4.0)));
        return b.array();
    }
}
