/*
 * Lists the user's app settings in a section-header list and writes each change straight to the
 * shared UserAppSettingsManager. The adapter reports edits through settingsChangeInterface.
 * Checkbox rows become booleans by comparison with the checked constant, numeric rows pass their
 * raw value, and the sign-out row shows a progress dialog until the logout callback dismisses it.
 * Taps on a row's details open that setting's sub-screen. The list is reloaded from the manager on
 * every resume, so values changed in those sub-screens appear when the user comes back.
 */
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
import com.talsadex.patient.Utility.Constants;

import java.util.ArrayList;

public class SettingsActivity extends IHH_BaseActivity {

    /**
     * This is copied into the inherited screenName field at the end of onCreate.
     */
    private static final String screenTitle = "Settings View";

    /**
     * The dialog is created in onCreate and used only by the sign-out row, so it exists before any
     * row can be tapped.
     */
    private ProgressDialog progressDialog;
    private SettingsListAdapter settingsListAdapter;

    /**
     * tag is a settings id constant from Constants. settingsValue is either a checkbox state or a
     * numeric value, depending on which row sent it.
     */
    private SettingsListAdapter.SettingsChangeInterface settingsChangeInterface = new SettingsListAdapter.SettingsChangeInterface() {
        @Override
        public void settingsChanged(int tag, int settingsValue) {

            // Any id without a case here, including ids that only open details, is ignored.
            switch (tag){

                // Any value other than SETTINGS_ROW_CHECKBOX_CHECKED is stored as disabled. The
                // same rule applies to every boolean row below.
                case Constants.SETTINGS_ID_DAILY_REMINDERS:
                    //Daily reminders
                    UserAppSettingsManager.getSharedInstance().setRemindersEnabled(
                            settingsValue == Constants.SETTINGS_ROW_CHECKBOX_CHECKED);
                    break;

                case Constants.SETTINGS_ID_BG_MUSIC:
                    //Background music
                    UserAppSettingsManager.getSharedInstance().setBackgroundMusicEnabled(
                            settingsValue == Constants.SETTINGS_ROW_CHECKBOX_CHECKED);
                    break;

                case Constants.SETTINGS_ID_SOUND_EFFECTS:
                    //Sound effects
                    UserAppSettingsManager.getSharedInstance().setSoundEffects(
                            settingsValue == Constants.SETTINGS_ROW_CHECKBOX_CHECKED);
                    break;

                case Constants.SETTINGS_ID_AUTO_PLAY_VIDEO:
                    //Auto play video
                    UserAppSettingsManager.getSharedInstance().setAutoPlayVideo(
                            settingsValue == Constants.SETTINGS_ROW_CHECKBOX_CHECKED);
                    break;

                // The countdown row stores the raw value unchanged as the exercise countdown time
                // instead of a checkbox state.
                case Constants.SETTINGS_ID_COUNTDOWN_SEC:
                    //Countdown seconds
                    UserAppSettingsManager.getSharedInstance().setExerciseCoundownTime(settingsValue);
                    break;

                case Constants.SETTINGS_ID_EXERCISE_ANNOUNCEMENT:
                    //Exercise announcement
                    UserAppSettingsManager.getSharedInstance().setAudioAnnouncements(
                            settingsValue == Constants.SETTINGS_ROW_CHECKBOX_CHECKED);
                    break;

                case Constants.SETTINGS_ID_STAY_SIGNED_IN:
                    //Stay signed in
                    UserAppSettingsManager.getSharedInstance().setShouldStaySignedIn(
                            settingsValue == Constants.SETTINGS_ROW_CHECKBOX_CHECKED);
                    break;

                // The dialog is shown before logoutUser and is dismissed only inside onSignOut. If
                // that callback does not arrive, the dialog stays on screen.
                case Constants.SETTINGS_ID_SIGN_OUT:
                    //Log Out
                    progressDialog.show();
                    UserSessionManager.getSharedUserSessionManager().logoutUser(false, new UserSessionManager.LogoutListener() {
                        @Override
                        public void onSignOut() {
                            progressDialog.dismiss();
                        }
                    });
                    break;

                // Show overview, exercise directions and cadence for reps all store the raw int
                // value rather than a boolean.
                case Constants.SETTINGS_ID_SHOW_OVERVIEW:

                    //Show overview
                    UserAppSettingsManager.getSharedInstance().setShowOverview(settingsValue);
                    break;

                // Exercise directions and cadence for reps also appear in settingsDetailsClicked,
                // so the same row can both change a value and open a detail screen.
                case Constants.SETTINGS_ID_EXERCISE_DIRECTIONS:

                    //Exercise Directions
                    UserAppSettingsManager.getSharedInstance().setExerciseDirections(settingsValue);
                    break;

                case Constants.SETTINGS_ID_CADENCE_FOR_REPS:

                    //Cadence For Reps
                    UserAppSettingsManager.getSharedInstance().setCadenceForReps(settingsValue);
                    break;

            }
        }

        @Override
        public void settingsDetailsClicked(int tag) {

            // Each case starts its screen with no extras, and any id without a case does nothing.
            switch (tag){
                case Constants.SETTINGS_ID_DAILY_REMINDER_TIMES:
                    //Daily reminders details
                    Intent intent = new Intent(SettingsActivity.this, RemindersActivity.class);
                    startActivity(intent);
                    break;

                case Constants.SETTINGS_ID_MEDIA_SETTINGS:

                    //Media Settings details
                    Intent mediaIntent = new Intent(SettingsActivity.this, MediaSettingsActivity.class);
                    startActivity(mediaIntent);
                    break;

                case Constants.SETTINGS_ID_EXERCISE_DIRECTIONS:

                    //Exercise Directions details
                    Intent exerciseDirIntent = new Intent(SettingsActivity.this, ExerciseDirectionsActivity.class);
                    startActivity(exerciseDirIntent);
                    break;

                case Constants.SETTINGS_ID_CADENCE_FOR_REPS:

                    //Cadence For Reps details
                    Intent cadForRepsIntent = new Intent(SettingsActivity.this, CadenceForRepsActivity.class);
                    startActivity(cadForRepsIntent);
                    break;

                case Constants.SETTINGS_ID_METRONOME_SETTINGS:

                    //Metronome Settings details
                    Intent customSettingsIntent = new Intent(SettingsActivity.this, MetronomeSettingsActivity.class);
                    startActivity(customSettingsIntent);
                    break;

                case Constants.SETTINGS_ID_TUTORIAL:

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

        // The dialog is created, with an empty message, before the adapter exists, so the sign-out
        // callback always finds it set.
        progressDialog = CustomProgressDialog.init(this, "");

        SectionHeaderListView listSettings = (SectionHeaderListView) findViewById(R.id.list_settings);
        ArrayList<SettingItem> settingItems = UserAppSettingsManager.getSharedInstance().getSettings(this);

        // The adapter holds settingsChangeInterface, which is how row edits reach the switch
        // statements above.
        settingsListAdapter = new SettingsListAdapter(SettingsActivity.this, settingItems, settingsChangeInterface);
        listSettings.setAdapter(settingsListAdapter);
        listSettings.setHeaderFreeze(false);

        // screenName is inherited from IHH_BaseActivity.
        screenName = screenTitle;
    }

    /**
     * onResume also runs right after onCreate, so on first display the settings are fetched twice.
     * On later resumes, this picks up changes made in the detail activities.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ArrayList<SettingItem> settingItemArrayList = UserAppSettingsManager.getSharedInstance()
                .getSettings(this);

        // The adapter's list is replaced rather than edited, and notifyDataSetChanged redraws the
        // rows from it.
        settingsListAdapter.setSettingItemList(settingItemArrayList);
        settingsListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow closes this screen, and the item still goes on to the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
