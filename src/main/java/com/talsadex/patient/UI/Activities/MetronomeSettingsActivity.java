/*
 * Shows the metronome style and tone options and acts as the adapter's change listener for them.
 * Each selection stores the chosen style or tone in the settings manager. Tone choices also play
 * the matching sound once as a preview. After any change, including an unknown id, the rows are
 * rebuilt from the manager and the adapter redrawn, so the list shows the stored values rather
 * than the tapped row's local state.
 */
package com.talsadex.patient.UI.Activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView;
import com.talsadex.patient.Manager.SoundEffectsManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Model.SettingItem;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.Adapters.SettingsDetailsListAdapter;
import com.talsadex.patient.Utility.Constants;

import java.util.ArrayList;

public class MetronomeSettingsActivity extends IHH_BaseActivity implements SettingsDetailsListAdapter.SettingsDetailsChangeInterface {

    private SettingsDetailsListAdapter settingsListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metronome_settings);

        // Enable back button in App Bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        SectionHeaderListView list = (SectionHeaderListView) findViewById(R.id.list_metronome_settings);
        ArrayList<SettingItem> data = UserAppSettingsManager.getSharedInstance().getMetronomeSettings(this);
        // This activity is passed as the change listener, and the last argument tells the adapter
        // which settings group it is showing.
        settingsListAdapter = new SettingsDetailsListAdapter(this, data, this, Constants.SETTINGS_ID_METRONOME_SETTINGS);
        list.setAdapter(settingsListAdapter);
        list.setHeaderFreeze(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handles presses on the action bar items
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void settingsChanged(int settingID, int value) {
        // The two style cases only store the style, while the four tone cases also play the chosen
        // sound.
        switch (settingID){
            case Constants.SETTINGS_ID_METRONOME_STYLE_SLIDING_BAR:
            {
                UserAppSettingsManager.getSharedInstance().setMetronomeStyle(Constants.METRONOME_STYLE_SLIDING_BAR);
                break;
            }
            case Constants.SETTINGS_ID_METRONOME_STYLE_FLASHING_BAR:
            {
                UserAppSettingsManager.getSharedInstance().setMetronomeStyle(Constants.METRONOME_STYLE_FLASHING_BAR);
                break;
            }
            case Constants.SETTINGS_ID_METRONOME_TONE_AUDIO_1:
            {
                UserAppSettingsManager.getSharedInstance().setMetronomeTone(Constants.METRONOME_TONE_AUDIO_1);
                // Plays the tone just chosen as a preview, at the same 1.0f volume used for all
                // four tones.
                SoundEffectsManager.getSharedManager().playMetronomeSound(R.raw.clap, 1.0f);
                break;
            }
            case Constants.SETTINGS_ID_METRONOME_TONE_AUDIO_2:
            {
                UserAppSettingsManager.getSharedInstance().setMetronomeTone(Constants.METRONOME_TONE_AUDIO_2);
                SoundEffectsManager.getSharedManager().playMetronomeSound(R.raw.click, 1.0f);
                break;
            }
            case Constants.SETTINGS_ID_METRONOME_TONE_AUDIO_3:
            {
                UserAppSettingsManager.getSharedInstance().setMetronomeTone(Constants.METRONOME_TONE_AUDIO_3);
                SoundEffectsManager.getSharedManager().playMetronomeSound(R.raw.clack, 1.0f);
                break;
            }
            case Constants.SETTINGS_ID_METRONOME_TONE_AUDIO_4:
            {
                UserAppSettingsManager.getSharedInstance().setMetronomeTone(Constants.METRONOME_TONE_AUDIO_4);
                SoundEffectsManager.getSharedManager().playMetronomeSound(R.raw.tick, 1.0f);
                break;
            }
        }
        // Reloading every row from the manager, instead of editing the tapped one, keeps all rows
        // in step with the single stored style and tone. Setting ids not matched above still reach
        // this refresh.
        ArrayList<SettingItem> data = UserAppSettingsManager.getSharedInstance().getMetronomeSettings(this);
        settingsListAdapter.setSettingsItemList(data);
        settingsListAdapter.notifyDataSetChanged();
    }
}
