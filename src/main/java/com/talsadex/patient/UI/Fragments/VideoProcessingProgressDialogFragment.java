/*
 * Keeps the latest progress in a field and renders it whenever the views exist. setProgress clamps
 * and stores the value, then posts a render to the main looper. onCreateDialog builds the views
 * and renders whatever was stored before, so the order of the two calls does not matter. Cancel
 * notifies the listener and dismisses; the overridden dismiss allows state loss and skips a
 * fragment that has no manager.
 */
package com.talsadex.patient.UI.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsadex.patient.R;

/**
 * Shows the progress (0-100 %) of a feedback video being processed, with a Cancel button that
 * tells the listener. Progress may be set from any thread and before the dialog is built.
 */
public class VideoProcessingProgressDialogFragment extends DialogFragment {

    public interface VideoProcessingProgressListener {
        void onDialogCancelled();
    }

    /**
     * May be null; Cancel then only dismisses.
     */
    private VideoProcessingProgressListener videoProcessingProgressListener;
    private ProgressBar progressBar;
    private TextView percentTextView;
    /**
     * The last clamped value, 0 to 100; kept so a dialog built later starts at it.
     */
    private int progress;
    /**
     * Bound to the main looper, so setProgress can be called from any thread while the views are
     * still touched only on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VideoProcessingProgressDialogFragment() {
    }

    public void setVideoProcessingProgressListener(VideoProcessingProgressListener listener) {
        this.videoProcessingProgressListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_video_processing_progress_dialog);
        // The dialog can only be closed by Cancel or by the host calling dismiss.
        setCancelable(false);

        progressBar = (ProgressBar) dialog.findViewById(R.id.video_processing_progress_bar);
        percentTextView = (TextView) dialog.findViewById(R.id.video_processing_progress_text);
        Button cancelButton = (Button) dialog.findViewById(R.id.video_processing_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears of the cancel before the dialog goes away.
                if (videoProcessingProgressListener != null) {
                    videoProcessingProgressListener.onDialogCancelled();
                }
                dismiss();
            }
        });
        // Shows progress stored before the dialog existed, e.g. 40 set earlier appears at once.
        showProgress();
        return dialog;
    }

    public void setProgress(int progress) {
        // Clamps the value, e.g. 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        });
    }

    private void showProgress() {
        // The views are null until onCreateDialog runs; the stored value is shown then.
        if (progressBar != null) {
            progressBar.setProgress(progress);
            percentTextView.setText(getString(R.string.video_processing_progress_percent, progress));
        }
    }

    /**
     * Also safe when processing ends before the dialog was shown or after its state was saved.
     */
    @Override
    public void dismiss() {
        // With no fragment manager (never added, or already removed) nothing happens instead of
        // throwing.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }
}
