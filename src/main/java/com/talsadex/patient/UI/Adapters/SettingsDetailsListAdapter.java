package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talsadex.patient.Model.SettingItem;
import com.talsadex.patient.Model.SettingsDetail;
import com.talsadex.patient.Utility.Constants;

import java.util.ArrayList;

/**
 * A settings details list (one choice per group, e.g. metronome style and tone, cadence,
 * directions): one section per SettingItem; a type 0 row is a choice, marked when its value is 1,
 * and a tap passes the row's identifier (with value 1); type 5 ends a group. The host stores the
 * choice and hands the list back with setSettingsItemList.
 */
public class SettingsDetailsListAdapter extends SettingsSectionAdapter {

    public interface SettingsDetailsChangeInterface {
        void settingsChanged(int settingID, int value);
    }

    private SettingsDetailsChangeInterface settingsDetailsChangeInterface;

    public SettingsDetailsListAdapter(Context context, ArrayList<SettingItem> settingItems, SettingsDetailsChangeInterface settingsDetailsChangeInterface, int parentSettingId) {
        super(context, settingItems);
        this.settingsDetailsChangeInterface = settingsDetailsChangeInterface;
    }

    public void setSettingsItemList(ArrayList<SettingItem> settingItems) {
        this.settingItems = settingItems;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        SettingsRowHolder holder = SettingsRowHolder.get(context, convertView, parent);
        final SettingsDetail detail = (SettingsDetail) getRowItem(section, row);
        holder.bindText(detail);
        if (detail.getType() == Constants.SETTINGS_ROW_TYPE_TOGGLE) {
            holder.radio.setVisibility(View.VISIBLE);
            holder.radio.setChecked(detail.getValue() == Constants.SETTINGS_ROW_CHECKBOX_CHECKED);
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingsDetailsChangeInterface.settingsChanged(detail.getIdentifier(), Constants.SETTINGS_ROW_CHECKBOX_CHECKED);
                }
            });
        }
        return holder.row;
    }
}
