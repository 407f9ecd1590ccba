package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderBaseAdapter;
import com.talsadex.patient.Model.SettingItem;
import com.talsadex.patient.Model.SettingsDetail;

import java.util.ArrayList;

/**
 * What the settings adapters share: one section per SettingItem under its title, one row per
 * SettingsDetail, both drawn by SettingsRowHolder. A row's view type is its SettingsDetail type,
 * so a recycled row comes from a row of the same kind.
 */
abstract class SettingsSectionAdapter extends SectionHeaderBaseAdapter {

    /** SettingsDetail types run from 0 to 6. */
    private static final int ROW_TYPE_COUNT = 7;

    protected Context context;
    protected ArrayList<SettingItem> settingItems;

    SettingsSectionAdapter(Context context, ArrayList<SettingItem> settingItems) {
        this.context = context;
        this.settingItems = settingItems;
    }

    @Override
    public int numberOfSections() {
        return settingItems == null ? 0 : settingItems.size();
    }

    @Override
    public int numberOfRowsInSection(int section) {
        return settingItems.get(section).getSettingsDetail().size();
    }

    @Override
    public int getHeightForHeaderView() {
        return 0;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return SettingsRowHolder.headerView(context, parent, settingItems.get(section).getTitle());
    }

    @Override
    public int getRowViewType(int section, int row) {
        return ((SettingsDetail) getRowItem(section, row)).getType();
    }

    @Override
    public int getRowViewTypeCount() {
        return ROW_TYPE_COUNT;
    }

    @Override
    public Object getRowItem(int section, int row) {
        return settingItems.get(section).getSettingsDetail().get(row);
    }
}
