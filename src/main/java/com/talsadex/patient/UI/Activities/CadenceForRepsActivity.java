/*
 * Shows the cadence-for-reps choices in a section-header list and stores the one the user picks.
 * The rows come from UserAppSettingsManager, and the adapter reports a tap through
 * settingsChanged, which writes the new value and rebuilds the rows from the manager so the
 * current choice is redrawn.
 */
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

public class CadenceForRepsActivity extends IHH_BaseActivity implements SettingsDetailsListAdapter.SettingsDetailsChangeInterface {

	private SectionHeaderListView cadenceForRepsListview;
	private SettingsDetailsListAdapter settingsListAdapter;

	private static final String screenTitle = "Cadence For Reps View";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cadence_for_reps);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		cadenceForRepsListview = (SectionHeaderListView) findViewById(R.id.list_exercise_cadence_for_reps);
		// Section headers scroll with the rows instead of sticking at the top.
		cadenceForRepsListview.setHeaderFreeze(false);
		ArrayList<SettingItem> sectionArray = UserAppSettingsManager.getSharedInstance().getCadenceForReps(this);
		// This activity is also the change listener.
		settingsListAdapter = new SettingsDetailsListAdapter(CadenceForRepsActivity.this,sectionArray, this, Constants.SETTINGS_ID_CADENCE_FOR_REPS);
		cadenceForRepsListview.setAdapter(settingsListAdapter);
		screenName = "Cadence For Reps View";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if(itemId == android.R.id.home)
		{
			this.finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void settingsChanged(int settingID, int value) {

		// Map the selected row tag to the stored cadence value
		switch (settingID) {
		// Tags 20, 21 and 22 store 0, 1 and 2; any other tag stores nothing, but the list is still
		// reloaded below.
		case Constants.SETTINGS_ID_CADENCE_FOR_REPS_EVERY_REP:
			UserAppSettingsManager.getSharedInstance().setCadenceForReps(Constants.CADENCE_EVERY_REP);
			break;
		case Constants.SETTINGS_ID_CADENCE_FOR_REPS_LONG_REP:
			UserAppSettingsManager.getSharedInstance().setCadenceForReps(Constants.CADENCE_LONG_REPS);
			break;
		case Constants.SETTINGS_ID_CADENCE_FOR_REPS_NEVER:
			UserAppSettingsManager.getSharedInstance().setCadenceForReps(Constants.CADENCE_NEVER);
			break;
		}

		// Reloading after the write makes the list show what was stored, not just the tapped row.
		ArrayList<SettingItem> sectionArray = UserAppSettingsManager.getSharedInstance().getCadenceForReps(this);
		settingsListAdapter.setSettingsItemList(sectionArray);
		settingsListAdapter.notifyDataSetChanged();
	}
}
