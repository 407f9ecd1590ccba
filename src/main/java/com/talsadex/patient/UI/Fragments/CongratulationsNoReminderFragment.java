package com.talsadex.patient.UI.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talsadex.patient.R;

/**
 * Congratulates the patient on a finished workout (argument "completed_description") when no
 * reminder is set up for it. Close tells the listener.
 */
public class CongratulationsNoReminderFragment extends DialogFragment {

    public interface CloseButtonListener {
        void closeButtonTapped();
    }

    public CloseButtonListener closeButtonListener;

    public CongratulationsNoReminderFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createDialog(this, R.layout.fragment_congratulations_no_reminder, R.id.congratulations_text_description);

        Button closeButton = (Button) dialog.findViewById(R.id.congratulations_button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (closeButtonListener != null) {
                    closeButtonListener.closeButtonTapped();
                }
            }
        });
        return dialog;
    }

    /**
     * The fragment's dialog of the given layout, with no title, that cannot be cancelled; it shows
     * the "completed_description" argument in the view descriptionId.
     */
    static Dialog createDialog(DialogFragment fragment, int layoutId, int descriptionId) {
        Dialog dialog = new Dialog(fragment.getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        fragment.setCancelable(false);

        TextView descriptionTextView = (TextView) dialog.findViewById(descriptionId);
        if (fragment.getArguments() != null) {
            descriptionTextView.setText(fragment.getArguments().getString("completed_description"));
        }
        return dialog;
    }
}
