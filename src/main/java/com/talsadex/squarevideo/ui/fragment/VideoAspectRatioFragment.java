/*
 * Lets the user preview a recorded video fitted or filled into a square frame, then produce an
 * output file in the chosen mode. The factory stores the source path, output name tag and target
 * folder in the arguments, but keeps the listener in a static field. Each mode switch updates the
 * button styling, builds a new VideoPlayerController with the new flag, and makes its container
 * square again. On "use", the fit flag picks compression or scale-and-crop through
 * VideoProcessingHelper. Progress and completion go to the static listener, and VideoActivity
 * receives the output URI.
 */
package com.talsadex.squarevideo.ui.fragment;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsadex.squarevideo.R;
import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.ui.activity.VideoActivity;
import com.talsadex.squarevideo.ui.customview.VideoPlayerController;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;

import java.io.File;

public class VideoAspectRatioFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = VideoAspectRatioFragment.class.getSimpleName();

    public static final String KEY_VIDEO_PATH = "video_path";

    public static final String VIDEO_KEY = "video";

    /**
     * Holds a folder path relative to the external storage root. It is used both to create the
     * folder and to build the output path.
     */
    private static final String TARGET_DIRECTORY_KEY = "targetDirectory";

    private VideoPlayerController videoPlayerController;

    private RelativeLayout videoPlayerContainer;

    private Button aspectFitButton, aspectFillButton, useVideoButton;

    private TextView retakeVideo;

    /**
     * Starts false, so the screen opens in fill mode. Only the fit and fill buttons change it.
     */
    private boolean isAspectFit;

    /**
     * Static because newInstance sets it before any instance exists. Every instance shares
     * whichever listener was passed in last.
     */
    private static VideoProcessingListener videoProcessingListener;

    /**
     * The path, tag and directory go into the argument bundle. The listener does not, and is
     * stored in the static field instead.
     */
    public static Fragment newInstance(String videoPath, String videoTag, VideoProcessingListener videoProcessingListener, String directory) {
        Fragment videoAspectRatioFragment = new VideoAspectRatioFragment();
        VideoAspectRatioFragment.videoProcessingListener = videoProcessingListener;
        Bundle args = new Bundle();
        args.putString(KEY_VIDEO_PATH, videoPath);
        args.putString(VIDEO_KEY, videoTag);
        args.putString(TARGET_DIRECTORY_KEY, directory);
        videoAspectRatioFragment.setArguments(args);
        return videoAspectRatioFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_aspect_ratio, container, false);
        setupViews(view);
        // The buttons are styled from the same flag the player is built with, so the highlighted
        // button matches the playing mode.
        changeButtonState(isAspectFit);
        initialiseVideoView(isAspectFit);
        return view;
    }

    private void setupViews(View view) {
        videoPlayerContainer = (RelativeLayout) view.findViewById(R.id.video_player_frame_container);
        aspectFillButton = (Button) view.findViewById(R.id.video_aspect_fill);
        aspectFillButton.setOnClickListener(this);
        aspectFitButton = (Button) view.findViewById(R.id.video_aspect_fit);
        aspectFitButton.setOnClickListener(this);
        useVideoButton = (Button) view.findViewById(R.id.video_aspect_use);
        useVideoButton.setOnClickListener(this);
        retakeVideo = (TextView) view.findViewById(R.id.video_aspect_retake);
        retakeVideo.setOnClickListener(this);
        SpannableString ss = new SpannableString(retakeVideo.getText());
        // Underlines the whole label, from index 0 to its full length.
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        retakeVideo.setText(ss);
    }

    private void initialiseVideoView(boolean isAspectFit) {
        // Reads the source path from the arguments, so the fragment must have been created through
        // newInstance.
        videoPlayerController = new VideoPlayerController(getActivity(), getArguments().getString(KEY_VIDEO_PATH), isAspectFit);
        videoPlayerContainer.addView(videoPlayerController);
        // Called on every rebuild, so each new controller gets its own one-shot squaring pass.
        setSizeOfVideoPlayerContainer(videoPlayerContainer);
    }

    // Makes the container square once its width is known.
    private void setSizeOfVideoPlayerContainer(final RelativeLayout videoPlayerContainer) {
        // The width is not known until layout has run, so the height is set from a layout callback
        // instead of directly.
        videoPlayerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)videoPlayerContainer.getLayoutParams();
                // Forces a square frame: a container laid out 1080 px wide becomes 1080 px tall.
                params.height = videoPlayerContainer.getWidth();
                videoPlayerContainer.setLayoutParams(params);
                // The listener removes itself, so it runs once for each time it is registered.
                // Without this, the layout caused by setLayoutParams would call it again on every
                // pass.
                videoPlayerContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.video_aspect_fill) {
            // Fill mode is already active, so nothing is rebuilt.
            if (!isAspectFit) {
                return;
            }
            isAspectFit = false;
            changeButtonState(isAspectFit);
            // Empties the current controller of its child views before a new controller is created
            // for the new mode.
            videoPlayerController.removeAllViews();
            initialiseVideoView(isAspectFit);
        } else if (id == R.id.video_aspect_fit) {
            if (isAspectFit) {
                return;
            }
            isAspectFit = true;
            changeButtonState(isAspectFit);
            videoPlayerController.removeAllViews();
            initialiseVideoView(isAspectFit);
        } else if (id == R.id.video_aspect_use) {
            useVideoClicked();
        } else if (id == R.id.video_aspect_retake) {
            onRetakeClicked();
        }
    }

    private void onRetakeClicked() {
        ((VideoActivity) getActivity()).onRetakeVideo();
    }

    private void useVideoClicked() {
        // Creates the target folder before the output path inside it is handed to processing.
        checkIfFolderPresent(getArguments().getString(TARGET_DIRECTORY_KEY));
        // For directory "Movies/app" and tag "intro", this gives <external
        // storage>/Movies/app/intro.mp4.
        String outputFile = Environment.getExternalStorageDirectory() + "/" + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + getArguments().getString(VIDEO_KEY) + ".mp4" ;
        // Fit mode goes through compressVideo and fill mode through scaleAndCropVideo. Both write
        // to the same output path.
        if (isAspectFit) {
            compressVideo(outputFile);
        } else {
            scaleAndCropVideo(outputFile);
        }
        ((VideoActivity) getActivity()).returnVideoUri(Uri.parse(outputFile), false, isAspectFit);
    }

    private void compressVideo(String outputFile) {
        // The helper's binary is loaded before every processing request, not once per fragment.
        VideoProcessingHelper.loadBinary(getActivity());
        // The anonymous listener passes each progress value and the completion result straight to
        // the static listener.
        VideoProcessingHelper.compressVideo(getActivity(), getArguments().getString(KEY_VIDEO_PATH), outputFile, new VideoProcessingListener() {
            @Override
            public void onCompletion(boolean isSuccess) {
                videoProcessingListener.onCompletion(isSuccess);
            }

            @Override
            public void onProgress(double progress) {
                videoProcessingListener.onProgress(progress);
            }
        });
    }

    private void scaleAndCropVideo(final String outputFile) {
        VideoProcessingHelper.loadBinary(getActivity());
        // Unlike compression, scale-and-crop also receives the target directory.
        VideoProcessingHelper.scaleAndCropVideo(getActivity(), getArguments().getString(KEY_VIDEO_PATH), outputFile, getArguments().getString(TARGET_DIRECTORY_KEY), new VideoProcessingListener() {
            @Override
            public void onCompletion(boolean isSuccess) {
                videoProcessingListener.onCompletion(isSuccess);
            }

            @Override
            public void onProgress(double progress) {
                videoProcessingListener.onProgress(progress);
            }
        });
    }

    /**
     * mkdirs also creates any missing parent folders. Its result is not checked.
     */
    private void checkIfFolderPresent(String targetDirectory) {
        File directory = new File(Environment.getExternalStorageDirectory(), targetDirectory);
        if(!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * The active mode's button gets a solid green background with white text. The other button
     * gets the outlined drawable with green text.
     */
    private void changeButtonState(boolean isAspectFit) {
        if(isAspectFit) {
            aspectFitButton.setBackgroundColor(getResources().getColor(R.color.colorGreen));
            aspectFitButton.setTextColor(getResources().getColor(R.color.colorWhite));
            Drawable background = getResources().getDrawable(R.drawable.aspect_ratio_button_background);
            // mutate gives this drawable its own state, so changes to it do not spread to other
            // drawables loaded from the same resource.
            background.mutate();
            aspectFillButton.setBackgroundDrawable(background);
            aspectFillButton.setTextColor(getResources().getColor(R.color.colorGreen));
        } else {
            aspectFillButton.setBackgroundColor(getResources().getColor(R.color.colorGreen));
            aspectFillButton.setTextColor(getResources().getColor(R.color.colorWhite));
            Drawable background = getResources().getDrawable(R.drawable.aspect_ratio_button_background);
            background.mutate();
            aspectFitButton.setBackgroundDrawable(background);
            aspectFitButton.setTextColor(getResources().getColor(R.color.colorGreen));
        }
    }
}
