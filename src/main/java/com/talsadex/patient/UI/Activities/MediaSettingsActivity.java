/*
 * Shows the media download settings in a section-header list and turns each checkbox change
 * reported by the adapter into a settings update or a media action. onCreate loads the rows from
 * the settings manager and hands the adapter the change callback. That callback either stores the
 * "downloaded and available" flag, starts a video download, or asks for confirmation before
 * switching downloads off and deleting the media. A boolean extra from the launching intent
 * decides whether enabling downloads also jumps to the home screen.
 */
package com.talsadex.patient.UI.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Model.SettingItem;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.Adapters.VideoSettingsListAdapter;
import com.talsadex.patient.Utility.Constants;

import java.util.ArrayList;

public class MediaSettingsActivity extends IHH_BaseActivity {

    private static final String screenTitle = "Video Settings View";

    VideoSettingsListAdapter settingsListAdapter;
    /**
     * Stays false unless the launching intent carries "downloadFromSlowNetwork" as true, and is
     * read only in the branch that turns downloads on.
     */
    private boolean isFromSlowNetworkPopup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_settings);

        // Enable back button in App Bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        SectionHeaderListView list = (SectionHeaderListView) findViewById(R.id.list_video_settings);
        ArrayList<SettingItem> data = UserAppSettingsManager.getSharedInstance().getMediaSettings(this);
        // The callback field is declared further down, but field initializers run when the
        // activity is constructed, before onCreate, so it is already set here.
        settingsListAdapter = new VideoSettingsListAdapter(this, data, videoSettingsChangeInterface);
        list.setAdapter(settingsListAdapter);
        list.setHeaderFreeze(false);
        // Without any extras the flag keeps its false default, and Bundle.getBoolean also returns
        // false when the key is absent.
        if(getIntent().getExtras() != null) {
            isFromSlowNetworkPopup = getIntent().getExtras().getBoolean("downloadFromSlowNetwork");
        }
        screenName = screenTitle;

    }

    private void deleteAllVideos() {
        TherapyManager.getSharedInstance().deleteAllMedia();
    }

    private void showConfirmDeleteMessageAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Yes turns the download setting off, stops the service and deletes the media, in that
        // order. No changes no setting and only re-binds the rows from the adapter's data.
        builder.setMessage(getResources().getString(R.string.video_settings_alert_msg_erase_videos)).setPositiveButton(getResources().getString(R.string.alert_button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The flag is cleared before the service stops and the media is deleted.
                UserAppSettingsManager.getSharedInstance().setDownloadExerciseVideos(false);
                TherapyManager.getSharedInstance().stopService();
                deleteAllVideos();
            }
        }).setNegativeButton(getResources().getString(R.string.alert_button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                settingsListAdapter.notifyDataSetChanged();
            }
        });
        builder.show();

    }

    private void downloadVideos() {
        TherapyManager.getSharedInstance().downloadVideosFromServer();
    }

    private VideoSettingsListAdapter.VideoSettingsChangeInterface videoSettingsChangeInterface = new VideoSettingsListAdapter.VideoSettingsChangeInterface() {
        @Override
        public void videoSettingsChanged(int settingID, int value) {
            // Any other setting id is ignored.
            switch(settingID) {
                case Constants.SETTINGS_ID_VIDEOS_DOWNLOAD_AND_AVAILABLE:
                {
                    UserAppSettingsManager.getSharedInstance().setVideosDownloadedAndAvailable(value == Constants.SETTINGS_ROW_CHECKBOX_CHECKED);
                    break;
                }
                case Constants.SETTINGS_ID_DOWNLOAD_EXERCISE_VIDEOS:
                {
                    // Values other than the checked and unchecked constants fall through and do
                    // nothing.
                    if (value == Constants.SETTINGS_ROW_CHECKBOX_CHECKED)
                    {
                        UserAppSettingsManager.getSharedInstance().setDownloadExerciseVideos(true);
                        downloadVideos();
                        // When opened from the slow-network popup, the user is sent home as soon
                        // as the download has been started.
                        if (isFromSlowNetworkPopup) {
                            showHomeScreen();
                        }
                    }
                    else if (value == Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED)
                    {
                        showConfirmDeleteMessageAlert();
                    }
                    break;
                }
            }
        }
    };

    private void showHomeScreen() {
        Intent intent = new Intent(this, HomeActivity.class);
        // With CLEAR_TOP, if HomeActivity is already in the task, the activities above it,
        // including this one, are finished and it comes to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handles presses on the action bar items
        if (item.getItemId() == android.R.id.home) {
            // The up arrow simply finishes this screen rather than navigating to a declared
            // parent.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
