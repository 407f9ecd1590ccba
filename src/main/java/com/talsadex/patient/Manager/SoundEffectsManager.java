/*
 * Plays short UI and metronome sounds from raw resources through one SoundPool owned by a lazily
 * created singleton. On first access the pool is built in the way the platform level supports, and
 * every sound constant is loaded and keyed by its resource ID in soundPoolMap. playSound follows
 * the user's sound effects setting and uses a volume captured at creation, while
 * playMetronomeSound takes its own volume and always plays.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.talsadex.patient.R;
import com.talsadex.patient.Utility.IHHPatientApplication;

import java.util.HashMap;

public class SoundEffectsManager {


    private static final String DEBUG_TAG = "SoundEffectsManager";
    /**
     * At most two of these sounds can play at the same time.
     */
    private static final int MAX_STREAMS = 2;

    /**
     * Each constant is a raw resource ID, used both to load the sound and as its key in
     * soundPoolMap.
     */
    public static final int SOUND_EFFECT_FEEDBACK_COMPLETED = R.raw.feedback_complete;
    public static final int SOUND_EFFECT_EXERCISE_DONE = R.raw.exercise_done;
    public static final int SOUND_EFFECT_COUNTDOWN_DONE = R.raw.countdown_done;
    public static final int SOUND_EFFECT_COUNTDOWN_TICK = R.raw.countdown_tick;
    public static final int SOUND_EFFECT_CHECKBOX_CHECKED = R.raw.checkbox_checked;
    public static final int SOUND_EFFECT_CHECKBOX_UNCHECKED = R.raw.checkbox_unchecked;
    public static final int SOUND_EFFECT_AUDIO_RECORD_START = R.raw.audio_record_start;
    public static final int SOUND_EFFECT_AUDIO_RECORD_STOP = R.raw.audio_record_stop;
    public static final int SOUND_EFFECT_MAIL_SENT_WHOOSH = R.raw.mail_sent_whoosh;
    public static final int SOUND_EFFECT_METRONOME_AUDIO_1 = R.raw.clap;
    public static final int SOUND_EFFECT_METRONOME_AUDIO_2 = R.raw.click;
    public static final int SOUND_EFFECT_METRONOME_AUDIO_3 = R.raw.clack;
    public static final int SOUND_EFFECT_METRONOME_AUDIO_4 = R.raw.tick;

    private SoundPool soundPool;
    /**
     * Maps a raw resource ID to the sound ID returned by SoundPool.load; playing an ID not in the
     * map fails with a NullPointerException when the null value is unboxed.
     */
    private HashMap<Integer, Integer> soundPoolMap;
    private Context managerContext;
    float actVolume, maxVolume, volume;

    private static SoundEffectsManager sharedManager;

    private AudioManager audioManager;


    public static SoundEffectsManager getSharedManager() {

        if (sharedManager == null) {
            sharedManager = new SoundEffectsManager();
            sharedManager.managerContext = IHHPatientApplication.getAppContext();
            // loadSoundEffects must run first because loadSoundPoolMap loads into the soundPool it
            // creates.
            sharedManager.loadSoundEffects();
            sharedManager.loadSoundPoolMap();
        }

        return sharedManager;
    }

    private void loadSoundEffects() {
        audioManager = (AudioManager) managerContext.getSystemService(Context.AUDIO_SERVICE);
        actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Ratio of the current to the maximum media volume, for example 6 of 15 gives 0.4. It is
        // computed once, so later volume changes do not reach playSound.
        volume = actVolume / maxVolume;

        // SoundPool.Builder and AudioAttributes exist from Lollipop on; older versions use the
        // constructor that takes the music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createNewSoundPool();
        } else {
            createOldSoundPool();
        }
    }

    private void loadSoundPoolMap() {
        soundPoolMap = new HashMap<>();

        // SoundPool.load returns at once and decodes in the background, so a sound played right
        // after creation may not be ready yet.
        soundPoolMap.put(SOUND_EFFECT_AUDIO_RECORD_START, soundPool.load(managerContext, SOUND_EFFECT_AUDIO_RECORD_START, 1));
        soundPoolMap.put(SOUND_EFFECT_AUDIO_RECORD_STOP, soundPool.load(managerContext, SOUND_EFFECT_AUDIO_RECORD_STOP, 1));
        soundPoolMap.put(SOUND_EFFECT_CHECKBOX_CHECKED, soundPool.load(managerContext, SOUND_EFFECT_CHECKBOX_CHECKED, 1));
        soundPoolMap.put(SOUND_EFFECT_CHECKBOX_UNCHECKED, soundPool.load(managerContext, SOUND_EFFECT_CHECKBOX_UNCHECKED, 1));
        soundPoolMap.put(SOUND_EFFECT_COUNTDOWN_DONE, soundPool.load(managerContext, SOUND_EFFECT_COUNTDOWN_DONE, 1));
        soundPoolMap.put(SOUND_EFFECT_COUNTDOWN_TICK, soundPool.load(managerContext, SOUND_EFFECT_COUNTDOWN_TICK, 1));
        soundPoolMap.put(SOUND_EFFECT_EXERCISE_DONE, soundPool.load(managerContext, SOUND_EFFECT_EXERCISE_DONE, 1));
        soundPoolMap.put(SOUND_EFFECT_FEEDBACK_COMPLETED, soundPool.load(managerContext, SOUND_EFFECT_FEEDBACK_COMPLETED, 1));
        soundPoolMap.put(SOUND_EFFECT_MAIL_SENT_WHOOSH, soundPool.load(managerContext, SOUND_EFFECT_MAIL_SENT_WHOOSH, 1));
        soundPoolMap.put(SOUND_EFFECT_METRONOME_AUDIO_1, soundPool.load(managerContext, SOUND_EFFECT_METRONOME_AUDIO_1, 1));
        soundPoolMap.put(SOUND_EFFECT_METRONOME_AUDIO_2, soundPool.load(managerContext, SOUND_EFFECT_METRONOME_AUDIO_2, 1));
        soundPoolMap.put(SOUND_EFFECT_METRONOME_AUDIO_3, soundPool.load(managerContext, SOUND_EFFECT_METRONOME_AUDIO_3, 1));
        soundPoolMap.put(SOUND_EFFECT_METRONOME_AUDIO_4, soundPool.load(managerContext, SOUND_EFFECT_METRONOME_AUDIO_4, 1));
    }

    private void createOldSoundPool() {
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 100);
    }

    private void createNewSoundPool() {

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(MAX_STREAMS)
                .build();
    }

    private boolean isEnabled() {
        if (UserAppSettingsManager.getSharedInstance().soundEffectsEnabled()) {
            return true;
        }

        return false;
    }

    /**
     * Plays once, with loop 0, at normal rate 1 and priority 1, at the same volume on both
     * channels.
     */
    public void playSound(int soundEffect) {
        if (isEnabled()) {
            soundPool.play(soundPoolMap.get(soundEffect), volume, volume, 1, 0, 1f);
        }
    }
    /**
     * Skips isEnabled, so metronome sounds play even when sound effects are turned off; volume is
     * used for both channels and SoundPool expects 0.0 to 1.0.
     */
    public void playMetronomeSound(int soundEffect, float volume) {
        soundPool.play(soundPoolMap.get(soundEffect), volume, volume, 1, 0, 1);
    }
}
