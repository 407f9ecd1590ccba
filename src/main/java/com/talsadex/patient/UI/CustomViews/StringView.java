/*
 * Builds, in code and with no layout file, a vertical stack of two text views centred
 * horizontally: a 16 sp description line in the app's white text colour and a 28 sp value line
 * below it. The host fills both lines with setupView and colours only the value line through
 * setLabelColor. Until then the value line keeps the TextView's default colour.
 */
package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.patient.R;

/**
 * A statistic shown as text: the measure's description above a date (the projected date of a
 * "futuredate" measure) drawn large in the measure's colour.
 */
public class StringView extends LinearLayout {

    private TextView descriptionTextView;
    private TextView valueTextView;

    public StringView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Adds 16 dp of padding on every side, converted to pixels with the screen density; the
        // cast truncates, e.g. 16 × 1.5 = 24 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        descriptionTextView = new TextView(context);
        descriptionTextView.setGravity(Gravity.CENTER);
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionTextView.setTextColor(getResources().getColor(R.color.text_white_color));
        addView(descriptionTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        valueTextView = new TextView(context);
        valueTextView.setGravity(Gravity.CENTER);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        addView(valueTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setupView(String description, String value) {
        descriptionTextView.setText(description);
        valueTextView.setText(value);
    }

    public void setLabelColor(int color) {
        valueTextView.setTextColor(color);
    }
}
