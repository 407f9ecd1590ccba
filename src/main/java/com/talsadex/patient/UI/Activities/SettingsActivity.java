package com.talsadex.patient.UI.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.SettingItem;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.Adapters.SettingsListAdapter;
import com.talsadex.patient.UI.CustomViews.CustomProgressDialog;

import java.util.ArrayList;

/**
 * Lists the user's settings. Each row reports an integer tag, and the two switches below turn that
 * tag into either a stored value or a detail screen.
 */
public class SettingsActivity extends IHH_BaseActivity {

    private static final String screenTitle = "Settings View";

    private ProgressDialog progressDialog;
    private SettingsListAdapter settingsListAdapter;

    private SettingsListAdapter.SettingsChangeInterface settingsChangeInterface = new SettingsListAdapter.SettingsChangeInterface() {
        @Override
        public void settingsChanged(int tag, int settingsValue) {

            switch (tag){

                case 0:
                    //Daily reminders
                    UserAppSettingsManager.getSharedInstance().setRemindersEnabled(
                            settingsValue == 1);
                    break;

                case 2:
                    //Background music
                    UserAppSettingsManager.getSharedInstance().setBackgroundMusicEnabled(
                            settingsValue == 1);
                    break;

                case 3:
                    //Sound effects
                    UserAppSettingsManager.getSharedInstance().setSoundEffects(
                            settingsValue == 1);
                    break;

                case 4:
                    //Auto play video
                    UserAppSettingsManager.getSharedInstance().setAutoPlayVideo(
                            settingsValue == 1);
                    break;

                // This row stores the raw value as the countdown time.
                case 5:
                    //Countdown seconds
                    UserAppSettingsManager.getSharedInstance().setExerciseCoundownTime(settingsValue);
                    break;

                case 6:
                    //Exercise announcement
                    UserAppSettingsManager.getSharedInstance().setAudioAnnouncements(
                            settingsValue == 1);
                    break;

                case 7:
                    //Stay signed in
                    UserAppSettingsManager.getSharedInstance().setShouldStaySignedIn(
                            settingsValue == 1);
                    break;

                case 8:
                    //Log Out
                    progressDialog.show();
                    // The progress dialog stays visible until the logout callback dismisses it.
                    UserSessionManager.getSharedUserSessionManager().logoutUser(false, new UserSessionManager.LogoutListener() {
                        @Override
                        public void onSignOut() {
                            progressDialog.dismiss();
                        }
                    });
                    break;

                // These rows pass the value through unchanged rather than treating it as on or
                // off.
                case 11:

                    //Show overview
                    UserAppSettingsManager.getSharedInstance().setShowOverview(settingsValue);
                    break;

                case 15:

                    //Exercise Directions
                    UserAppSettingsManager.getSharedInstance().setExerciseDirections(settingsValue);
                    break;

                case 19:

                    //Cadence For Reps
                    UserAppSettingsManager.getSharedInstance().setCadenceForReps(settingsValue);
                    break;

            }
        }

        @Override
        public void settingsDetailsClicked(int tag) {

            switch (tag){
                case 1:
                    //Daily reminders details
                    Intent intent = new Intent(SettingsActivity.this, RemindersActivity.class);
                    startActivity(intent);
                    break;

                case 12:

                    //Media Settings details
                    Intent mediaIntent = new Intent(SettingsActivity.this, MediaSettingsActivity.class);
                    startActivity(mediaIntent);
                    break;

                case 15:

                    //Exercise Directions details
                    Intent exerciseDirIntent = new Intent(SettingsActivity.this, ExerciseDirectionsActivity.class);
                    startActivity(exerciseDirIntent);
                    break;

                case 19:

                    //Cadence For Reps details
                    Intent cadForRepsIntent = new Intent(SettingsActivity.this, CadenceForRepsActivity.class);
                    startActivity(cadForRepsIntent);
                    break;

                case 25:

                    //Metronome Settings details
                    Intent customSettingsIntent = new Intent(SettingsActivity.this, MetronomeSettingsActivity.class);
                    startActivity(customSettingsIntent);
                    break;

                case 24:

                    //Watch Tutorial
                    Intent tutorialIntent = new Intent(SettingsActivity.this, TutorialActivity.class);
                    startActivity(tutorialIntent);
                    break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        progressDialog = CustomProgressDialog.init(this, "");

        SectionHeaderListView listSettings = (SectionHeaderListView) findViewById(R.id.list_settings);
        ArrayList<SettingItem> settingItems = UserAppSettingsManager.getSharedInstance().getSettings(this);

        settingsListAdapter = new SettingsListAdapter(SettingsActivity.this, settingItems, settingsChangeInterface);
        listSettings.setAdapter(settingsListAdapter);
        listSettings.setHeaderFreeze(false);

        screenName = screenTitle;
    }

    /**
     * The list is rebuilt each time the screen comes back, so values changed on the detail screens
     * show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ArrayList<SettingItem> settingItemArrayList = UserAppSettingsManager.getSharedInstance()
                .getSettings(this);

        settingsListAdapter.setSettingItemList(settingItemArrayList);
        settingsListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
