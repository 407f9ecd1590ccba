/*
 * Shows a four-button chooser for capturing or picking an image or video, passes the chosen
 * MessageViewActivity.ImageOrVideoSelection to the host activity, then closes. The host is stored
 * as the delegate when the fragment attaches. All four buttons share one click handler that maps
 * the button id to a selection.
 */
package com.talsadex.patient.UI.Fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.talsadex.patient.R;
import com.talsadex.patient.UI.Activities.MessageViewActivity;

public class ImageOrVideoOptionFragment extends DialogFragment implements View.OnClickListener {

    private ImageOrVideoSelectionDelegate imageOrVideoSelectionDelegate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement ImageOrVideoSelectionDelegate; any other activity
        // makes this cast throw ClassCastException on attach.
        imageOrVideoSelectionDelegate = (ImageOrVideoSelectionDelegate) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title removal comes before the layout is inflated, since the window feature can't be
        // requested once content exists.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View layout =  inflater.inflate(R.layout.fragment_choose_image_or_video, container);

        Button captureImageButton = (Button) layout.findViewById(R.id.captureImageButton);
        captureImageButton.setOnClickListener(this);

        Button selectImageButton = (Button) layout.findViewById(R.id.selectImageButton);
        selectImageButton.setOnClickListener(this);

        Button captureVideoButton = (Button) layout.findViewById(R.id.captureVideoButton);
        captureVideoButton.setOnClickListener(this);

        Button selectVideoButton = (Button) layout.findViewById(R.id.selectVideoButton);
        selectVideoButton.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(View v) {
        // Starts at ImageCapture so an id not matched below still yields a value rather than null.
        MessageViewActivity.ImageOrVideoSelection selectedOption = MessageViewActivity.ImageOrVideoSelection.ImageCapture;
        switch (v.getId()) {
            case R.id.captureImageButton:
                selectedOption = MessageViewActivity.ImageOrVideoSelection.ImageCapture;
                break;
            case R.id.captureVideoButton:
                selectedOption = MessageViewActivity.ImageOrVideoSelection.VideoCapture;
                break;
            case R.id.selectImageButton:
                selectedOption = MessageViewActivity.ImageOrVideoSelection.ImageFromGallery;
                break;
            case R.id.selectVideoButton:
                selectedOption = MessageViewActivity.ImageOrVideoSelection.VideoFromGallery;
                break;
        }
        // The delegate is told before dismiss, so it receives the choice while this fragment is
        // still attached.
        imageOrVideoSelectionDelegate.setSelection(selectedOption);
        dismiss();
    }

    /**
     * Implemented by the hosting activity; setSelection is called once per button press.
     */
    public interface ImageOrVideoSelectionDelegate {
        public void setSelection(MessageViewActivity.ImageOrVideoSelection selection);
    }
}
