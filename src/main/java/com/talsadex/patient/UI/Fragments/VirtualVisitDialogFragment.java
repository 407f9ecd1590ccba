/*
 * Shows a modal waiting dialog while a video-chat room is created for an episode, then lets the
 * user close it and reports whether the request worked. onCreateDialog builds the views and starts
 * the spinner. postRTCRoom must be called after that, since its reply touches those views. The
 * close button does not dismiss the dialog itself; it passes the success flag and the episode to
 * the delegate.
 */
package com.talsadex.patient.UI.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsadex.patient.Manager.VideoChatManager;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.R;
import com.talsadex.patient.Utility.AppError;

public class VirtualVisitDialogFragment extends DialogFragment {

    private TextView message;
    private Button buttonClose;
    private ImageView loadingIndicatorImage;

    private AnimationDrawable loadingAnimation;
    /**
     * Stays false until postRTCRoom's reply arrives, so closing before then reports failure.
     */
    private boolean apiSuccess;

    private VirtualVisitDelegate virtualVisitDelegate;
    private IHHAPI_Episode episode;

    public interface VirtualVisitDelegate {
        void onCloseClicked(boolean apiSuccess, IHHAPI_Episode loadedEpisode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Blocks both back presses and outside taps, which leaves the close button as the only way
        // out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View frameLayout = layoutInflater.inflate(R.layout.fragment_virtual_visit_dialog, null , false);

        setupViews(frameLayout);

        dialog.setContentView(frameLayout);
        return dialog;
    }

    private void setupViews(View view) {

        message = (TextView) view.findViewById(R.id.fragment_virtual_visit_text_message);
        buttonClose = (Button) view.findViewById(R.id.fragment_virtual_visit_button_close);
        loadingIndicatorImage = (ImageView) view.findViewById(R.id.fragment_virtual_visit_loading_image);
        // The image's background in the layout must be an animation drawable, or this cast throws.
        loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
        loadingAnimation.start();

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delegate must be set through setVirtualVisitDelegate before the button is
                // pressed.
                virtualVisitDelegate.onCloseClicked(apiSuccess, episode);
            }
        });
    }

    public void postRTCRoom(IHHAPI_Episode loadedEpisode) {

        episode = loadedEpisode;

        // A null episode throws here, before any request is made.
        VideoChatManager.getSharedInstance().postRTCRoom(episode.getObjectId(), new VideoChatManager.PostRTCRoomListener() {
            @Override
            public void onComplete(AppError error) {
                hideSpinner();
                setApiSuccess(error.getErrorCode() == AppError.NO_ERROR);
                buttonClose.setEnabled(true);

                // On success the message keeps its text from the layout; only an error replaces
                // it.
                if (error.getErrorCode() != AppError.NO_ERROR) {
                    message.setText(getResources().getString(R.string.virtual_visit_error_message));
                }
            }
        });
    }

    public void hideSpinner() {
        loadingIndicatorImage.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    public void setVirtualVisitDelegate(VirtualVisitDelegate delegate) {
        virtualVisitDelegate = delegate;
    }

    public void setApiSuccess(boolean apiSuccess) {
        this.apiSuccess = apiSuccess;
    }
}
