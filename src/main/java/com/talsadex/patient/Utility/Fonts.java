package com.talsadex.patient.Utility;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The app's text styles: 0 normal and 1 bold (as Typeface.NORMAL and Typeface.BOLD), 2 light,
 * 3 condensed and 4 medium, from the font families the device has.
 */
public class Fonts {

    private static final String[] FAMILIES = {"sans-serif", "sans-serif", "sans-serif-light", "sans-serif-condensed", Constants.FONT_SANS_SERIF_MEDIUM};

    public static void setFont(Context context, TextView textView, int style) {
        if (style < 0 || style >= FAMILIES.length) style = Typeface.NORMAL;
        textView.setTypeface(Typeface.create(FAMILIES[style], style == Typeface.BOLD ? Typeface.BOLD : Typeface.NORMAL));
    }
}
