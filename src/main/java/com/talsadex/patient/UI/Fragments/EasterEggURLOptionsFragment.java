/*
 * Captures the hosting activity as its delegate when attached, builds a titleless dialog from
 * fragment_easter_egg_url_options, and routes each of its four buttons to one onClick. onClick
 * maps the tapped button's id to a LoginActivity.URLSelection value, dismisses the dialog and
 * passes the value to the delegate.
 */
package com.talsadex.patient.UI.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.talsadex.patient.R;
import com.talsadex.patient.UI.Activities.LoginActivity;

/**
 * Hidden developer dialog for choosing the API the app talks to: production, feature, QA or
 * another URL. The choice goes to the hosting activity, which must implement
 * EasterEggURLSelectionDelegate.
 */
public class EasterEggURLOptionsFragment extends DialogFragment implements View.OnClickListener {

    public interface EasterEggURLSelectionDelegate {
        void setSelection(LoginActivity.URLSelection selection);
    }

    /**
     * Set in onAttach and never null afterwards, so onClick calls it without a check.
     */
    private EasterEggURLSelectionDelegate easterEggURLSelectionDelegate;

    /**
     * The empty public constructor lets the framework recreate the fragment.
     */
    public EasterEggURLOptionsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement EasterEggURLSelectionDelegate.
        easterEggURLSelectionDelegate = (EasterEggURLSelectionDelegate) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_easter_egg_url_options);
        dialog.findViewById(R.id.easter_egg_button_production).setOnClickListener(this);
        dialog.findViewById(R.id.easter_egg_button_feature).setOnClickListener(this);
        dialog.findViewById(R.id.easter_egg_button_qa).setOnClickListener(this);
        dialog.findViewById(R.id.easter_egg_button_others).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        LoginActivity.URLSelection selection;
        switch (v.getId()) {
            case R.id.easter_egg_button_production:
                selection = LoginActivity.URLSelection.production;
                break;
            case R.id.easter_egg_button_feature:
                selection = LoginActivity.URLSelection.feature;
                break;
            case R.id.easter_egg_button_qa:
                selection = LoginActivity.URLSelection.qa;
                break;
            // Covers the "others" button and any other view id.
            default:
                selection = LoginActivity.URLSelection.others;
                break;
        }
        // The dialog is dismissed before the activity acts on the choice.
        dismiss();
        easterEggURLSelectionDelegate.setSelection(selection);
    }
}
