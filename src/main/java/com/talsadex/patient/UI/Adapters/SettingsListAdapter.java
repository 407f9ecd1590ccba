/*
 * Draws each settings row according to its SettingsDetail type. bindText first hides every control
 * on the holder and clears the row's listener, then this adapter shows and wires only the controls
 * for that type. Toggle, counter and picker changes go through changed, which writes the new value
 * into the SettingsDetail before telling the host, so a redraw shows the change without the host
 * rebuilding the list. Button rows report their stored value unchanged, and next rows ask the host
 * to open the detail with the row's identifier. The picker converts between its positions and
 * stored values through PICKER_VALUES and pickerIndex.
 */
package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.talsadex.patient.Model.SettingItem;
import com.talsadex.patient.Model.SettingsDetail;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.Constants;

import java.util.ArrayList;

/**
 * The main settings list: one section per SettingItem, one row per SettingsDetail, drawn by its
 * type: 0 toggle, 1 counter (0-10), 2 label, 3 button, 4 next (opens details), 5 divider,
 * 6 number picker (show overview: never, default, always). A change is stored in the row and
 * reported with the row's identifier.
 */
public class SettingsListAdapter extends SettingsSectionAdapter {

    /**
     * In both callbacks, tag is the row's SettingsDetail identifier.
     */
    public interface SettingsChangeInterface {
        void settingsChanged(int tag, int value);

        void settingsDetailsClicked(int tag);
    }

    /**
     * The counter range, inclusive at both ends, that count clamps to.
     */
    private static final int COUNTER_MIN = 0;
    private static final int COUNTER_MAX = 10;
    // The show-overview choices, in picker order: never, the default number of times, always.
    private static final int[] PICKER_VALUES = {Constants.SHOW_OVERVIEW_NEVER, Constants.SHOW_OVERVIEW_DEFAULT, Constants.SHOW_OVERVIEW_ALWAYS};

    private SettingsChangeInterface settingsChangeInterface;

    public SettingsListAdapter(Context context, ArrayList<SettingItem> settingItems, SettingsChangeInterface settingsChangeInterface) {
        super(context, settingItems);
        this.settingsChangeInterface = settingsChangeInterface;
    }

    /**
     * Replaces the sections without copying them; the list redraws after notifyDataSetChanged.
     */
    public void setSettingItemList(ArrayList<SettingItem> settingItems) {
        this.settingItems = settingItems;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        // A recycled holder was built for a row of this same type, since getRowViewType returns
        // the detail's type.
        final SettingsRowHolder holder = SettingsRowHolder.get(context, convertView, parent);
        final SettingsDetail detail = (SettingsDetail) getRowItem(section, row);
        holder.bindText(detail);

        switch (detail.getType()) {
            case Constants.SETTINGS_ROW_TYPE_TOGGLE:
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setChecked(detail.getValue() == Constants.SETTINGS_ROW_CHECKBOX_CHECKED);
                // A click listener, not a checked-change listener: the setChecked call above sends
                // no callback while binding, and by the time onClick reads isChecked the switch
                // has already flipped.
                holder.toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changed(detail, holder.toggle.isChecked() ? Constants.SETTINGS_ROW_CHECKBOX_CHECKED : Constants.SETTINGS_ROW_CHECKBOX_UNCHECKED);
                    }
                });
                break;
            case Constants.SETTINGS_ROW_TYPE_COUNTER:
                holder.counter.setVisibility(View.VISIBLE);
                // The shown number is the stored value, which may lie outside 0 to 10; the first
                // tap clamps it into range.
                holder.counterValue.setText(String.valueOf(detail.getValue()));
                holder.counterMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        count(holder, detail, -1);
                    }
                });
                holder.counterPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        count(holder, detail, 1);
                    }
                });
                break;
            case Constants.SETTINGS_ROW_TYPE_LABEL:
                // bindText does not reset gravity, but a recycled view keeps the type it was built
                // for, so other row kinds never get a centred description.
                holder.description.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                break;
            case Constants.SETTINGS_ROW_TYPE_BUTTON:
                // The name is shown on the button itself, so the separate name label is hidden.
                holder.name.setVisibility(View.GONE);
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setText(detail.getName());
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the stored value as it is; the detail is not changed.
                        settingsChangeInterface.settingsChanged(detail.getIdentifier(), detail.getValue());
                    }
                });
                break;
            case Constants.SETTINGS_ROW_TYPE_NEXT:
                holder.next.setVisibility(View.VISIBLE);
                // The whole row takes the tap; bindText already cleared any earlier row listener.
                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsChangeInterface.settingsDetailsClicked(detail.getIdentifier());
                    }
                });
                break;
            case Constants.SETTINGS_ROW_TYPE_NUMBER_PICKER:
                holder.picker.setVisibility(View.VISIBLE);
                // The old listener is detached first so the previous binding's callback does not
                // run while the picker is reconfigured for this detail.
                holder.picker.setOnValueChangedListener(null);
                holder.picker.setDisplayedValues(null);
                holder.picker.setMinValue(0);
                holder.picker.setMaxValue(PICKER_VALUES.length - 1);
                // The labels cover positions 0 to 2, which are also the indexes into
                // PICKER_VALUES.
                holder.picker.setDisplayedValues(context.getResources().getStringArray(R.array.settings_show_overview_choices));
                // Without wrapping, scrolling past the last choice does not jump back to the
                // first.
                holder.picker.setWrapSelectorWheel(false);
                holder.picker.setValue(pickerIndex(detail.getValue()));
                holder.picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // newVal is a position from 0 to 2; the stored value is the constant at
                        // that position.
                        changed(detail, PICKER_VALUES[newVal]);
                    }
                });
                break;
            default:
                // 5: a divider ending the group; only its spacing shows.
                break;
        }
        return holder.row;
    }

    /**
     * Clamps the stepped value to 0 to 10 and shows it, but tells the host only about a real
     * change. For example, at 10 a plus tap gives min(10, 11) = 10, equal to the stored value, so
     * nothing is reported; at 3 a minus tap gives 2, which is stored and reported.
     */
    private void count(SettingsRowHolder holder, SettingsDetail detail, int step) {
        int value = Math.max(COUNTER_MIN, Math.min(COUNTER_MAX, detail.getValue() + step));
        holder.counterValue.setText(String.valueOf(value));
        if (value != detail.getValue()) {
            changed(detail, value);
        }
    }

    private void changed(SettingsDetail detail, int value) {
        detail.setValue(value);
        settingsChangeInterface.settingsChanged(detail.getIdentifier(), value);
    }

    /**
     * An exact match returns its position. Otherwise a value of 0 or less, such as -5, maps to
     * position 0, and any positive value maps to position 1, the default choice.
     */
    private static int pickerIndex(int value) {
        for (int i = 0; i < PICKER_VALUES.length; i++) {
            if (PICKER_VALUES[i] == value) return i;
        }
        // A stored count other than the listed ones shows as the default choice.
        return value <= 0 ? 0 : 1;
    }
}
