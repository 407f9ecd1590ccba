/*
 * Plays back a just-recorded clip in a square preview and lets the user keep it or retake it.
 * newInstance puts the capture timestamp, a video tag and a target directory into the arguments,
 * and puts the listener into a static field. onResume builds the raw clip's path from the
 * directory and timestamp and starts playback. Choosing use starts an FFmpeg crop of
 * VideoFragment.videoPath into <tag>.mp4, forwards the crop's progress and completion to the
 * static listener, and hands that output path to the hosting VideoActivity. Retake cancels through
 * the activity and deletes the raw clip.
 */
package com.talsadex.squarevideo.ui.fragment;

import android.app.Fragment;
import android.net.Uri;
import android.os.Build;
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
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.talsadex.squarevideo.R;
import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.ui.activity.VideoActivity;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;

public class VideoReviewFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = VideoReviewFragment.class.getSimpleName();
    /**
     * Argument key for the video tag, which becomes the base name of the cropped output file.
     */
    public static final String VIDEO_KEY = "video";
    /**
     * Argument key for the capture timestamp, which names the raw clip.
     */
    public static final String TIME_KEY = "time";

    /**
     * Argument key for the directory under external storage that holds both the raw and the
     * cropped files.
     */
    private static final String TARGET_DIRECTORY_KEY = "targetDirectory";

    /**
     * Static, so the listener given to newInstance is still reachable from the instance the system
     * creates. Each newInstance call replaces it for all instances.
     */
    private static VideoProcessingListener videoProcessingListener;

    private VideoView videoView;

    private MediaController mediaController;

    private Button useVideoButton;

    private FrameLayout videoFrame;

    private TextView retakeVideo;
    /**
     * Copied from the arguments in onCreateView. The raw clip is <timestamp>.mp4 in the target
     * directory.
     */
    private long systemTimeInMillis;
    private String videoTag;
    /**
     * Set on every resume to the raw clip being played.
     */
    private Uri videoUri;

    /**
     * The caller must pass the same targetDirectory the raw clip was saved under. For example,
     * directory "clips" and timestamp 1500 make the fragment play <external
     * storage>/clips/1500.mp4.
     */
    public static Fragment newInstance(long systemTimeInMillis, String videoTag,
            VideoProcessingListener videoProcessingListener, String targetDirectory) {
        Fragment instance = new VideoReviewFragment();
        VideoReviewFragment.videoProcessingListener = videoProcessingListener;
        Bundle bundle = new Bundle();
        bundle.putLong(TIME_KEY, systemTimeInMillis);
        bundle.putString(VIDEO_KEY, videoTag);
        bundle.putString(TARGET_DIRECTORY_KEY, targetDirectory);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_video_review, container, false);
        initializeViews(view);
        // Read from the arguments on each view creation, so the values are restored when the
        // fragment is recreated from its arguments.
        systemTimeInMillis = getArguments().getLong(TIME_KEY);
        videoTag = getArguments().getString(VIDEO_KEY);
        return view;
    }

    private void initializeViews(final View view) {
        useVideoButton = (Button) view.findViewById(R.id.video_review_use);
        useVideoButton.setOnClickListener(this);
        videoFrame = (FrameLayout) view.findViewById(R.id.video_view_frame);
        videoView = (VideoView) view.findViewById(R.id.video_view);
        retakeVideo = (TextView) view.findViewById(R.id.video_review_retake);
        retakeVideo.setOnClickListener(this);
        SpannableString content = new SpannableString(retakeVideo.getText());
        // The underline spans the whole retake label.
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        retakeVideo.setText(content);
        // Sizes are only known after layout, so the mask and media controller are arranged in a
        // one-shot global layout callback.
        videoFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The visible video area is treated as a square whose side is the view's width.
                int videoSideSize = videoView.getWidth();

                // Half of the extra height below the square. For example, 1080 wide and 1920 high
                // gives (1920 - 1080) / 2 = 420.
                int bottomMaskHeight = (videoView.getHeight() - videoSideSize) / 2;

                View bottomMask = view.findViewById(R.id.video_capture_bottomMask);
                // If the mask is not already 420 high in that example, it is set to 840 and the
                // controller is lifted by 840. Otherwise the controller gets no margin.
                if (bottomMask.getHeight() != bottomMaskHeight) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomMask
                            .getLayoutParams();

                    layoutParams.height = bottomMaskHeight * 2;

                    initializeVideoView(bottomMaskHeight * 2);

                    bottomMask.setLayoutParams(layoutParams);
                    // Raised so the mask draws over the video view in the frame.
                    bottomMask.bringToFront();
                } else {
                    initializeVideoView(0);
                }
                // The method was renamed in Jelly Bean. Removing the listener makes this run only
                // on the first layout pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    videoFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Creates a fresh controller anchored to the video view and sets its bottom margin in pixels,
     * so its bar sits that far above the bottom.
     */
    private void initializeVideoView(int bottomMargin) {
        mediaController = new MediaController(getActivity());
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(videoView);

        FrameLayout.LayoutParams lmp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lmp.setMargins(0, 0, 0, bottomMargin);

        mediaController.setLayoutParams(lmp);
    }

    /**
     * Called from onResume, so playback restarts from the raw clip every time the fragment returns
     * to the foreground.
     */
    private void refreshVideoView() {
        videoUri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/"
                + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + systemTimeInMillis + ".mp4");
        videoView.setVideoURI(videoUri);

        videoView.requestFocus();
        videoView.start();
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.video_review_use) {
            // The binary is prepared before the crop command is issued. The crop input is the path
            // held by VideoFragment, not the timestamp file played here.
            VideoProcessingHelper.loadBinary(getActivity());
            // Runs the crop through the helper. The wrapper listener relays progress and
            // completion to the static listener given to newInstance.
            VideoProcessingHelper.cropVideo(getActivity(), VideoFragment.recordingSize,
                    VideoFragment.videoPath,
                    Environment.getExternalStorageDirectory() + "/"
                            + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" +
                            videoTag + ".mp4", systemTimeInMillis,
                    getArguments().getString(TARGET_DIRECTORY_KEY), new VideoProcessingListener() {
                        @Override
                        public void onCompletion(boolean isSuccess) {
                            videoProcessingListener.onCompletion(isSuccess);
                        }

                        @Override
                        public void onProgress(double progress) {
                            videoProcessingListener.onProgress(progress);
                        }
                    });
            ((VideoActivity) getActivity())
                    .returnVideoUri(Uri.parse(Environment.getExternalStorageDirectory() + "/"
                            + getArguments().getString(TARGET_DIRECTORY_KEY) + "/" + videoTag + ".mp4"), true, false);
        }

        // A separate check from the use branch. The two ids differ, so at most one branch runs per
        // click.
        if (viewId == R.id.video_review_retake) {
            onRetakeClicked(view);
        }
    }

    /**
     * Lets the activity handle cancelling first, then removes the raw clip. deleteVideo does
     * nothing if the file is absent.
     */
    private void onRetakeClicked(View view) {
        ((VideoActivity) getActivity()).onCancel(view);
        VideoProcessingHelper.deleteVideo(
                Environment.getExternalStorageDirectory().getPath() + "/"
                        + getArguments().getString(TARGET_DIRECTORY_KEY)
                        + "/" + systemTimeInMillis
                        + ".mp4");
    }

    public long getSystemTimeInMillis() {
        return systemTimeInMillis;
    }

    /**
     * Playback is (re)started here rather than in onCreateView, so the view's URI is set whenever
     * the fragment becomes visible again.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshVideoView();
    }
}
