package com.talsadex.patient.Utility;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helper class to generate audio file from text using Text To Speech Engine of android and play generated audio
 */
public class TextToSpeechPlayer {
    private final String FILE_NAME_PREFIX = "textToSpeech_";
    private final String FILE_EXTENSION = ".mp3";
    private boolean flagIsMuted = false;
    private final String FILE_NAME_EXERCISE_AUDIO = "exercise";
    private final String FILE_NAME_OVERVIEW_AUDIO = "overview";
    private MediaPlayer mediaPlayer;
    private TextToSpeech textToSpeech;
    private String text;
    private String id;
    private String filePath;
    private boolean isExerciseVideo;
    private Context context;
    private TextToSpeechPlayerListener textToSpeechPlayerListener;

    /**
     * Constructor for class TextToSpeechPlayer
     *
     * @param context
     * @param text
     * @param id                            id of media object for which text is being converted to speech
     * @param isExerciseVideo               flag to indicate whether text to be converted to speech belongs to
     *                                      exercise or overview
     * @param textToSpeechPlayerListener
     */
    public TextToSpeechPlayer(Context context, String text, String id, boolean isExerciseVideo, TextToSpeechPlayerListener textToSpeechPlayerListener) {
        this.context = context;
        this.text = text;
        this.id = id;
        this.textToSpeechPlayerListener = textToSpeechPlayerListener;
        this.isExerciseVideo = isExerciseVideo;
        init();
    }

    /**
     * Method to initialise {@link TextToSpeech} Engine and when all set notify using progress listener
     */
    private void init() {

        // Common.getDownloadPath(Constants.MEDIA_TYPE_AUDIO_MP3) is appended straight onto the
        // external storage root, so it has to begin with a separator for the path to be valid.
        File downloadLocation = new File(Environment.getExternalStorageDirectory() + Common.getDownloadPath(Constants.MEDIA_TYPE_AUDIO_MP3));
        // mkdirs runs only when the folder is missing; its result is ignored, so a failure here
        // shows up later as a synthesis or playback error.
        if (!downloadLocation.exists()) {
            downloadLocation.mkdirs();
        }

        // path of the audio file for this text
        if (isExerciseVideo) {
            // The file name is keyed on the kind of text plus id, so an exercise and an overview
            // sharing an id still get separate cached files, and a second player with the same id
            // and kind reuses the first file.
            filePath = downloadLocation + File.separator + FILE_NAME_PREFIX + FILE_NAME_EXERCISE_AUDIO + id + FILE_EXTENSION;
        } else {
            filePath = downloadLocation + File.separator + FILE_NAME_PREFIX + FILE_NAME_OVERVIEW_AUDIO + id + FILE_EXTENSION;
        }

        // A cached file is reused without checking that it matches the current text, so changed
        // text for the same id keeps playing the old audio until the file is deleted.
        if (new File(filePath).exists()) {
            // As on the synthesized path, the player is built first and the listener is notified
            // after the constructor returns, so play() from onPlayerReady works.
            initializeMediaPlayer();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    textToSpeechPlayerListener.onPlayerReady();
                }
            });
        } else { // no file exists so synthesize the text and save the file
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // If the engine fails to start, nothing is synthesized and neither listener
                    // callback is ever fired.
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.setLanguage(Locale.UK);
                        HashMap<String, String> params = new HashMap<String, String>();
                        // The text itself serves as the utterance id, so progress callbacks
                        // receive the text rather than a file name.
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
                        textToSpeech.synthesizeToFile(text, params, filePath);
                    }
                }
            });

            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {

                }

                @Override
                public void onDone(String utteranceId) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The file is written, so the engine is no longer needed. The player
                            // is built before the listener is notified, so play() from
                            // onPlayerReady works here.
                            textToSpeech.shutdown();
                            initializeMediaPlayer();
                            textToSpeechPlayerListener.onPlayerReady();
                        }
                    });


                }

                @Override
                public void onError(String s) {
                    // onError is delivered on the engine's thread, not the UI thread.
                    textToSpeech.shutdown();
                    textToSpeechPlayerListener.onError();
                }
            });
        }
    }

    /**
     * Method to play audio.
     * Before playing it checks whether media player already plying audio and whether MediaPlayer instance is initialised or not
     */
    public void play() {
        // Every control method tolerates a null player, which is the state until the audio file
        // exists and if MediaPlayer.create returned null.
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Method to pause audio. Before pausing it checks that media player is playing audio or not.
     */
    public void pause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Method to restart the audio.
     * To restart audio, it calls seekTo(0) followed by start() method of media player.
     */
    public void restart() {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    /**
     * Method to reset audio to start. To do so, it calls seekTo(0) of media player only keeping audio in paused state.
     */
    public void resetToStart() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * Method to mute audio
     */
    public void muteAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0f, 0f);
        }
    }

    /**
     * Method to un-mute audio
     */
    public void unMuteAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1f, 1f);
        }
    }

    /**
     * Method to stop media player
     */
    public void stop() {
        if (mediaPlayer != null) {
            resetToStart();
        }
    }

    /**
     * Method to stop and Release instance of media player
     */
    public void stopAndReleaseMediaPlayer() {
        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // The field is not cleared after release, so any later call on this instance acts on a
            // released player.
            mediaPlayer.release();
        }
    }

    /**
     * Creating instance of {@link MediaPlayer} from file
     */
    private void initializeMediaPlayer() {
        // MediaPlayer.create returns null when the file cannot be opened, leaving every control
        // method a no-op.
        mediaPlayer = MediaPlayer.create(context, Uri.parse(filePath));
    }

    /**
     * interface to notify progress of media player
     */
    public interface TextToSpeechPlayerListener {
        /**
         * Method called when text to speech player is initialised and ready to play audio
         */
        void onPlayerReady();

        /**
         * Method called when some error occurs while playing audio from text
         */
        void onError();
    }
}
