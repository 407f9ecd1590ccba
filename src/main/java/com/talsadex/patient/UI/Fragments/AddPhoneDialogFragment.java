/*
 * Builds a titleless dialog from fragment_add_phone_dialog and wires its Cancel and Add buttons.
 * Add reads and trims the number, maps the checked radio button to a type string, dismisses the
 * dialog, and only then passes a new IHHAPI_Phone to the public listener field that the host sets
 * on the fragment.
 */
package com.talsadex.patient.UI.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.talsadex.patient.Model.IHHAPI_Phone;
import com.talsadex.patient.R;

/**
 * Asks for a new phone number and its type (mobile, home or work) and hands the phone to the
 * listener. An empty number does nothing.
 */
public class AddPhoneDialogFragment extends DialogFragment {

    public interface AddPhoneDialogFragmentListener {
        void addNewPhone(IHHAPI_Phone phone);
    }

    /**
     * May be null; Add then only dismisses and the phone is dropped.
     */
    public AddPhoneDialogFragmentListener addPhoneDialogFragmentListener;

    /**
     * The empty public constructor lets the framework recreate the fragment.
     */
    public AddPhoneDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The no-title feature must be requested before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_add_phone_dialog);

        final EditText numberEditText = (EditText) dialog.findViewById(R.id.add_phone_edittext_number);
        final RadioGroup typeGroup = (RadioGroup) dialog.findViewById(R.id.add_phone_radiogroup_type);

        Button cancelButton = (Button) dialog.findViewById(R.id.add_phone_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button addButton = (Button) dialog.findViewById(R.id.add_phone_button_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberEditText.getText().toString().trim();
                // A blank or whitespace-only number keeps the dialog open and creates nothing.
                if (number.isEmpty()) {
                    return;
                }
                IHHAPI_Phone phone = new IHHAPI_Phone();
                phone.setNumber(number);
                int checked = typeGroup.getCheckedRadioButtonId();
                // Home maps to "home" and work to "work"; the mobile button, or no checked button
                // (-1), gives "mobile".
                phone.setType(checked == R.id.add_phone_radio_home ? "home" : checked == R.id.add_phone_radio_work ? "work" : "mobile");
                dismiss();
                if (addPhoneDialogFragmentListener != null) {
                    addPhoneDialogFragmentListener.addNewPhone(phone);
                }
            }
        });
        return dialog;
    }
}
