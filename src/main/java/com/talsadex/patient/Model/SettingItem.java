/*
 * A section of a settings list: its title and its rows.
 */
package com.talsadex.patient.Model;

import java.util.ArrayList;

/**
 * Rows are read and written through the list returned by getSettingsDetail, so whoever builds the
 * settings screen changes this item in place rather than swapping in copies.
 */
public class SettingItem {
    private String title;
    private ArrayList<SettingsDetail> settingsDetail;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * When the field is null, as when the item was never given a list, an empty list is made and
     * kept, so rows added to the returned list stay in this item.
     */
    public ArrayList<SettingsDetail> getSettingsDetail() {
        if (settingsDetail == null) {
            settingsDetail = new ArrayList<>();
        }
        return settingsDetail;
    }

    /**
     * A null here is allowed; the next getSettingsDetail call replaces it with a new empty list.
     */
    public void setSettingsDetail(ArrayList<SettingsDetail> settingsDetail) {
        this.settingsDetail = settingsDetail;
    }
}
