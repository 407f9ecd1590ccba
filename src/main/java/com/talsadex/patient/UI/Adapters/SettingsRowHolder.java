/*
 * Holds the views of one settings row so the settings adapters look them up only once per inflated
 * row. get either returns the holder kept in a recycled view's tag, or inflates
 * list_item_settings_row, finds every control and tags the new row with its holder. Adapters then
 * call bindText to reset the row before showing their own controls. headerView builds a titled
 * section header anew on each call.
 */
package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.talsadex.patient.Model.SettingsDetail;
import com.talsadex.patient.R;

/**
 * The views of one settings row (list_item_settings_row) and of a settings section header, shared
 * by the settings adapters. A row shows the controls of its kind and hides the others.
 */
class SettingsRowHolder {

    /**
     * The inflated row, which adapters return from getRowView; it carries this holder as its tag.
     */
    View row;
    TextView name;
    TextView description;
    Switch toggle;
    RadioButton radio;
    /**
     * Container of the minus button, value and plus button; hiding it hides all three.
     */
    View counter;
    Button counterMinus;
    TextView counterValue;
    Button counterPlus;
    NumberPicker picker;
    Button button;
    View next;

    /**
     * Inflates a new header on every call; no recycled view is taken.
     */
    static View headerView(Context context, ViewGroup parent, String title) {
        View header = LayoutInflater.from(context).inflate(R.layout.list_item_settings_header, parent, false);
        ((TextView) header.findViewById(R.id.settings_header_title)).setText(title);
        return header;
    }

    static SettingsRowHolder get(Context context, View convertView, ViewGroup parent) {
        if (convertView != null) {
            // This works only if every convertView passed here was made by this method, since only
            // those carry a holder tag.
            return (SettingsRowHolder) convertView.getTag();
        }
        SettingsRowHolder holder = new SettingsRowHolder();
        holder.row = LayoutInflater.from(context).inflate(R.layout.list_item_settings_row, parent, false);
        holder.name = (TextView) holder.row.findViewById(R.id.settings_row_name);
        holder.description = (TextView) holder.row.findViewById(R.id.settings_row_description);
        holder.toggle = (Switch) holder.row.findViewById(R.id.settings_row_switch);
        holder.radio = (RadioButton) holder.row.findViewById(R.id.settings_row_radio);
        holder.counter = holder.row.findViewById(R.id.settings_row_counter);
        holder.counterMinus = (Button) holder.row.findViewById(R.id.settings_row_counter_minus);
        holder.counterValue = (TextView) holder.row.findViewById(R.id.settings_row_counter_value);
        holder.counterPlus = (Button) holder.row.findViewById(R.id.settings_row_counter_plus);
        holder.picker = (NumberPicker) holder.row.findViewById(R.id.settings_row_picker);
        holder.button = (Button) holder.row.findViewById(R.id.settings_row_button);
        holder.next = holder.row.findViewById(R.id.settings_row_next);
        holder.row.setTag(holder);
        return holder;
    }

    /**
     * Shows the row's name and description, hides every control and clears the row's listeners.
     */
    void bindText(SettingsDetail detail) {
        setText(name, detail.getName());
        setText(description, detail.getDescription());
        // Only the row's listener is cleared here; control listeners stay until each adapter sets
        // them again for the controls it shows.
        toggle.setVisibility(View.GONE);
        radio.setVisibility(View.GONE);
        counter.setVisibility(View.GONE);
        picker.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        // Setting a click listener, even a null one, makes a view clickable, so clickability is
        // switched off afterwards; otherwise a recycled row would still react to presses.
        row.setOnClickListener(null);
        row.setClickable(false);
    }

    private static void setText(TextView textView, String text) {
        textView.setText(text);
        // Null or empty text hides the view so it takes no space; for example, a row without a
        // description shows only its name.
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
