/*
 * Builds its dialog through CongratulationsNoReminderFragment.createDialog, which supplies the
 * titleless, non-cancellable layout and the description text, then adds the frequency text and two
 * buttons. Each button dismisses the dialog and reports through the public listener field. Edit
 * reminders first starts RemindersActivity.
 */
package com.talsadex.patient.UI.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talsadex.patient.R;
import com.talsadex.patient.UI.Activities.RemindersActivity;

/**
 * Award shown after the first workout of an exercise set, for which reminders were just set up:
 * what was completed ("completed_description") and the set's frequency ("frequency"). Close tells
 * the listener; Edit reminders opens the reminders screen and then tells the listener.
 */
public class FirstWorkoutAwardDialogFragment extends DialogFragment {

    public interface CloseButtonListener {
        void closeButtonTapped();

        void editReminderButtonTapped();
    }

    /**
     * May be null, in which case the buttons only dismiss (and Edit reminders still opens the
     * reminders screen).
     */
    public CloseButtonListener closeButtonListener;

    /**
     * The empty public constructor lets the framework recreate the fragment.
     */
    public FirstWorkoutAwardDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The helper also makes the fragment non-cancellable, so only the two buttons close the
        // dialog.
        Dialog dialog = CongratulationsNoReminderFragment.createDialog(this, R.layout.fragment_first_workout_award_dialog, R.id.first_workout_award_text_description);

        TextView frequencyTextView = (TextView) dialog.findViewById(R.id.first_workout_award_text_frequency);
        // Without arguments the frequency view keeps its layout text.
        if (getArguments() != null) {
            frequencyTextView.setText(getArguments().getString("frequency"));
        }

        Button closeButton = (Button) dialog.findViewById(R.id.first_workout_award_button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (closeButtonListener != null) {
                    closeButtonListener.closeButtonTapped();
                }
            }
        });

        Button editReminderButton = (Button) dialog.findViewById(R.id.first_workout_award_button_edit_reminder);
        editReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reminders screen is started from this fragment's activity before dismissing,
                // and the listener then receives editReminderButtonTapped, not closeButtonTapped.
                startActivity(new Intent(getActivity(), RemindersActivity.class));
                dismiss();
                if (closeButtonListener != null) {
                    closeButtonListener.editReminderButtonTapped();
                }
            }
        });
        return dialog;
    }
}
