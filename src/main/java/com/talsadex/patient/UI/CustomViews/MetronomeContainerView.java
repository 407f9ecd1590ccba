/*
 * Runs a metronome: it ticks at the rate set by setBPM, plays the tone chosen in the user settings
 * at the chosen volume, and drives one of two visual bars picked by the stored metronome style.
 * Construction inflates the layout, reads tone, volume and style from UserAppSettingsManager and
 * adds either a sliding or a flashing bar to the container. play posts this Runnable to a Handler;
 * each run schedules itself one beat later and calls onTick, which blinks the flashing bar and
 * plays the sound. The sliding bar animates on its own, with its duration matched to the beat in
 * onLayout, and pause cancels the pending tick and stops that animation.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsadex.patient.Manager.SoundEffectsManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Constants;

public class MetronomeContainerView extends LinearLayout implements Runnable, View.OnClickListener {
    private LinearLayout container;
    private ImageView volumeButton;

    private MetronomeSlidingBarView metronomeSlidingBarView;
    private MetronomeFlashingBarView metronomeFlashingBarView;

    /**
     * Tone and volume are read once at construction, so a later change to the tone setting only
     * reaches a newly built view.
     */
    private int tone;
    private int volume;
    /**
     * Playback gain from 0 to 1, derived from the volume level in setMetronomeVolume.
     */
    private float metronomeVolume;

    private Handler handler;
    private boolean isPlaying;
    /**
     * Stays 0 until setBPM is called and must be positive before play or layout, since toInterval
     * divides by it.
     */
    private int BPM;

    public MetronomeContainerView(Context context) {
        super(context);
        inflateChildViews(context);
    }

    public MetronomeContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateChildViews(context);
    }

    public MetronomeContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateChildViews(context);
    }

    private void inflateChildViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.metronome_container_view, this);
        handler = new Handler();
        // setupViews must run before setMetronomeVolume, which sets the icon on volumeButton.
        setupViews(view);
        tone = UserAppSettingsManager.getSharedInstance().getMetronomeTone();
        volume = UserAppSettingsManager.getSharedInstance().getMetronomeVolume();
        setMetronomeVolume(volume);

        // Style 1 is the sliding bar, style 2 the flashing bar
        if (getMetronomeStyle() == Constants.METRONOME_STYLE_SLIDING_BAR){
            metronomeSlidingBarView = new MetronomeSlidingBarView(context);
            container.addView(metronomeSlidingBarView);

        } else if (getMetronomeStyle() == Constants.METRONOME_STYLE_FLASHING_BAR){
            metronomeFlashingBarView = new MetronomeFlashingBarView(context);
            container.addView(metronomeFlashingBarView);

        }
    }

    private void setupViews(View view) {
        container = (LinearLayout) view.findViewById(R.id.metronome_container);
        volumeButton = (ImageView) view.findViewById(R.id.metronome_container_button_volume);
        volumeButton.setOnClickListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout lays out the sliding bar first, which rebuilds its animator with the old
        // interval; the setInterval call afterwards brings the duration back in line with the
        // current BPM.
        super.onLayout(changed, l, t, r, b);
        if (getMetronomeStyle() == Constants.METRONOME_STYLE_SLIDING_BAR){
            metronomeSlidingBarView.setInterval(toInterval(getBPM()));
        }
    }

    private long toInterval(int bpm){
        // Milliseconds per beat, e.g. 120 BPM gives 60000/120 = 500 ms; a BPM of 0 throws
        // ArithmeticException.
        return 60000L/bpm;
    }

    private boolean isPlaying(){
        return isPlaying;
    }

    // Cycles the volume off -> low -> medium -> high -> off
    private void onMetronomeVolumeClicked(){
        // Starting from OFF means HIGH, and any level not matched below, wraps around to OFF.
        int newVolume = Constants.METRONOME_VOLUME_OFF;
        int currentVolume = UserAppSettingsManager.getSharedInstance().getMetronomeVolume();

        switch (currentVolume){
            case Constants.METRONOME_VOLUME_OFF:
                newVolume = Constants.METRONOME_VOLUME_LOW;
                break;
            case Constants.METRONOME_VOLUME_LOW:
                newVolume = Constants.METRONOME_VOLUME_MEDIUM;
                break;
            case Constants.METRONOME_VOLUME_MEDIUM:
                newVolume = Constants.METRONOME_VOLUME_HIGH;
                break;
        }

        // The level is stored after the icon and gain change, so the next click continues from it.
        setMetronomeVolume(newVolume);
        UserAppSettingsManager.getSharedInstance().setMetronomeVolume(newVolume);
    }

    private void setMetronomeVolume(int volume){
        // An unrecognised level leaves both the gain and the icon unchanged.
        switch (volume){
            case Constants.METRONOME_VOLUME_OFF:
                metronomeVolume = 0f;
                volumeButton.setImageResource(R.drawable.ic_metronome_volume_off);
                break;
            case Constants.METRONOME_VOLUME_LOW:
                metronomeVolume = 0.33f;
                volumeButton.setImageResource(R.drawable.ic_metronome_volume_low);
                break;
            case Constants.METRONOME_VOLUME_MEDIUM:
                metronomeVolume = 0.66f;
                volumeButton.setImageResource(R.drawable.ic_metronome_volume_medium);
                break;
            case Constants.METRONOME_VOLUME_HIGH:
                metronomeVolume = 1.0f;
                volumeButton.setImageResource(R.drawable.ic_metronome_volume_high);
                break;
        }
    }

    private void onTick(){
        if (getMetronomeStyle() == Constants.METRONOME_STYLE_FLASHING_BAR){
            metronomeFlashingBarView.blink();
        }

        // A tone not matched here plays nothing, though the flashing bar still blinks.
        switch (tone){
            case Constants.METRONOME_TONE_AUDIO_1:
                SoundEffectsManager.getSharedManager().playMetronomeSound(R.raw.clap, metronomeVolume);
                break;
            case Constants.METRONOME_TONE_AUDIO_2:
                SoundEffectsManager.getSharedManager().playMetronomeSound(R.raw.click, metronomeVolume);
                break;
            case Constants.METRONOME_TONE_AUDIO_3:
                SoundEffectsManager.getSharedManager().playMetronomeSound(R.raw.clack, metronomeVolume);
                break;
            case Constants.METRONOME_TONE_AUDIO_4:
                SoundEffectsManager.getSharedManager().playMetronomeSound(R.raw.tick, metronomeVolume);
                break;
        }
    }

    private int getMetronomeStyle() {
        return UserAppSettingsManager.getSharedInstance().getMetronomeStyle();
    }

    public void play(){
        if (!isPlaying()){
            // run only reschedules while isPlaying is true, so clearing the flag in pause also
            // ends the loop.
            handler.post(this);
            isPlaying = true;

            if (getMetronomeStyle() == Constants.METRONOME_STYLE_SLIDING_BAR){
                metronomeSlidingBarView.startAnimation();
            }
        }
    }

    public void pause(){
        if (isPlaying()){
            // Removing the pending callback drops the next beat.
            handler.removeCallbacks(this);
            isPlaying = false;

            if (getMetronomeStyle() == Constants.METRONOME_STYLE_SLIDING_BAR){
                metronomeSlidingBarView.stopAnimation();
            }
        }
    }

    public int getBPM() {
        return BPM;
    }

    public void setBPM(int BPM) {
        this.BPM = BPM;
    }

    @Override
    public void run() {
        if (isPlaying){
            // The next beat is scheduled before the sound plays, so tick work does not stretch the
            // interval; BPM is re-read each time, so setBPM takes effect on the next beat.
            handler.postDelayed(this, toInterval(getBPM()));
            onTick();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.metronome_container_button_volume){
            onMetronomeVolumeClicked();
        }
    }


}
