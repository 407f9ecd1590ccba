package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talsadex.patient.Model.SettingItem;
import com.talsadex.patient.Model.SettingsDetail;
import com.talsadex.patient.Utility.Constants;

import java.util.ArrayList;

/**
 * The media settings list: one section per SettingItem; a type 0 row is a switch whose change is
 * reported with the row's identifier and the new value (1 on, 0 off); type 5 ends a group. The
 * rows keep their stored values, so redrawing the list shows the stored state again (the host
 * redraws to undo a change the user declines).
 */
public class VideoSettingsListAdapter extends SettingsSectionAdapter {

    public interface VideoSettingsChangeInterface {
        void videoSettingsChanged(int settingID, int value);
    }

    private VideoSettingsChangeInterface videoSettingsChangeInterface;

    public VideoSettingsListAdapter(Context context, ArrayList<SettingItem> settingItems, VideoSettingsChangeInterface videoSettingsChangeInterface) {
        super(context, settingItems);
        this.videoSettingsChangeInterface = videoSettingsChangeInterface;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        final SettingsRowHolder holder = SettingsRowHolder.get(context, convertView, parent);
        final SettingsDetail detail = (SettingsDetail) getRowItem(section, row);
        holder.bindText(detail);
        if (detail.getType() == Constants.SETTINGS_ROW_TYPE_TOGGLE) {
            holder.toggle.setVisibility(View.VISIBLE);
            holder.toggle.setChecked(detail.getValue() == Constants.SETTINGS_ROW_CHECKBOX_CHECKED);
            holder.toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoSettingsChangeInterface.videoSettingsChanged(detail.getIdentifier(), holder.toggle.isChecked() ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED);
                }
            });
        }
        return holder.row;
    }
}
