package com.talsadex.patient.UI.CustomViews;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's busy indicator: a spinner with an optional message that the user can't cancel.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }

    public static CustomProgressDialog init(Context context, String message) {
        CustomProgressDialog dialog = new CustomProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        return dialog;
    }
}
