package com.talsadex.patient.UI.Activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Model.SettingItem;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.Adapters.SettingsDetailsListAdapter;
import com.talsadex.patient.Utility.Constants;

import java.util.ArrayList;

/**
 * Shows the exercise-directions choices (settings row 15) and stores the one the user picks, then
 * redraws the rows from UserAppSettingsManager.
 */
public class ExerciseDirectionsActivity extends IHH_BaseActivity implements SettingsDetailsListAdapter.SettingsDetailsChangeInterface {

    private SettingsDetailsListAdapter settingsListAdapter;

    private static final String screenTitle = "Exercise Directions View";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_directions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SectionHeaderListView exerciseDirectionsListview = (SectionHeaderListView) findViewById(R.id.list_exercise_directions);
        exerciseDirectionsListview.setHeaderFreeze(false);
        ArrayList<SettingItem> sectionArray = UserAppSettingsManager.getSharedInstance().getExerciseDirections(this);
        settingsListAdapter = new SettingsDetailsListAdapter(this, sectionArray, this, Constants.SETTINGS_ID_EXERCISE_DIRECTIONS);
        exerciseDirectionsListview.setAdapter(settingsListAdapter);
        screenName = screenTitle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void settingsChanged(int settingID, int value) {
        switch (settingID) {
            case Constants.SETTINGS_ID_EXERCISE_DIRECTIONS_ONCE:
                UserAppSettingsManager.getSharedInstance().setExerciseDirections(Constants.EXERCISE_DIRECTIONS_ONCE);
                break;
            case Constants.SETTINGS_ID_EXERCISE_DIRECTIONS_SELDOM:
                UserAppSettingsManager.getSharedInstance().setExerciseDirections(Constants.EXERCISE_DIRECTIONS_SELDOM);
                break;
            case Constants.SETTINGS_ID_EXERCISE_DIRECTIONS_FREQUENT:
                UserAppSettingsManager.getSharedInstance().setExerciseDirections(Constants.EXERCISE_DIRECTIONS_FREQUENT);
                break;
        }
        ArrayList<SettingItem> sectionArray = UserAppSettingsManager.getSharedInstance().getExerciseDirections(this);
        settingsListAdapter.setSettingsItemList(sectionArray);
        settingsListAdapter.notifyDataSetChanged();
    }
}
