/*
 * Lists recent .mp4 videos from a fixed folder on external storage as a thumbnail strip, plays the
 * selected one, and copies it to a named file in the caller's directory. onCreateView sorts the
 * files newest first and starts one AsyncTask per file to grab a frame. Each thumbnail reaches the
 * UI thread with its index into the shared files array, and that index picks the file on click.
 * onResume selects and plays the newest file. "Use" writes a .nomedia marker, copies the selection
 * to the target directory and returns its URI to VideoActivity; "retake" calls the activity's
 * onCancel.
 */
package com.talsadex.squarevideo.ui.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.talsadex.squarevideo.R;
import com.talsadex.squarevideo.ui.activity.VideoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class VideoCarouselFragment extends Fragment implements View.OnClickListener {


    private MediaController mediaController;

    /**
     * Sorted newest first in loadRecentVideos. Thumbnail click handlers index into this array.
     */
    private File[] files;

    private MediaMetadataRetriever retriever;

    public static final String VIDEO_KEY = "video";

    private static final String TARGET_DIRECTORY_KEY = "targetDirectory";

    /**
     * The fixed source folder, appended to the storage path. It is separate from the output
     * directory passed in the arguments.
     */
    private static final String TARGET_DIRECTORY = "/IHH/Therapist/Media/wizard_files/video";

    private VideoView videoView;

    private Button useVideoButton;

    private TextView retakeVideo;

    /**
     * Stays null until onResume or a thumbnail click sets it. While it is null, the "use" button
     * does nothing.
     */
    private String selectedVideoPath;

    private LinearLayout videoThumbnailLinearLayout;

    /**
     * Becomes the base name of the copied output file.
     */
    private String videoTag;

    public static Fragment newInstance(String videoTag, String directory) {
        Fragment videoCarouselFragment = new VideoCarouselFragment();
        Bundle args = new Bundle();
        args.putString(VIDEO_KEY, videoTag);
        args.putString(TARGET_DIRECTORY_KEY, directory);
        videoCarouselFragment.setArguments(args);
        return videoCarouselFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_carousel, container, false);
        videoTag = getArguments().getString(VIDEO_KEY);
        setupViews(view);
        loadRecentVideos();
        return view;
    }

    private void setupViews(View view) {
        videoView = (VideoView) view.findViewById(R.id.video_carousel_video_view);
        useVideoButton = (Button) view.findViewById(R.id.video_carousel_button_use);
        useVideoButton.setOnClickListener(this);
        retakeVideo = (TextView) view.findViewById(R.id.video_carousel_retake);
        retakeVideo.setOnClickListener(this);
        SpannableString ss = new SpannableString(retakeVideo.getText());
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        retakeVideo.setText(ss);
        videoThumbnailLinearLayout = (LinearLayout) view.findViewById(R.id.video_carousel_linear_layout);
    }

    private void initializeVideoView(final String videoPath) {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // The media controller is attached only once the video size is reported. A new
                // controller is created on each size change.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        mediaController = new MediaController(getActivity());
                        videoView.setMediaController(mediaController);
                        mediaController.setAnchorView(videoView);
                    }
                });
            }
        });

        Uri video = Uri.parse(videoPath);
        videoView.setVideoURI(video);
        videoView.requestFocus();
        // Playback is requested right away, and VideoView starts it once preparation completes.
        videoView.start();
    }

    private void loadRecentVideos() {
        final File videoFiles = new File(Environment.getExternalStorageDirectory().getPath() + TARGET_DIRECTORY);
        if (!videoFiles.exists()) {
            // Creating the folder means an empty folder normally lists as an empty array. If
            // listing still fails, listFiles returns null, which the check below handles.
            videoFiles.mkdirs();
        }

        files = videoFiles.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // "clip.mp4" gives i = 4 and matches. ".mp4" alone gives i = 0 and is rejected.
                // "clip.MP4" is also rejected because equals is case-sensitive.
                int i = name.lastIndexOf('.');
                return i > 0 && name.substring(i).equals(".mp4");
            }
        });
        if (files != null) {
            // Newest first
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {

                    // A later modification time sorts first. Equal times compare as 0, so their
                    // relative order is left to the sort.
                    if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                        return -1;
                    } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

            });
            for (int i = 0; i < files.length; i++) {
                // The path and index are passed as untyped params, and doInBackground casts them
                // back.
                new ExtractStillAtTimeIntervalTask().execute(files[i].getAbsolutePath(), i);
            }
        }
    }

    private class ExtractStillAtTimeIntervalTask extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] params) {
            extractStillAtTimeInterval((String) params[0], (Integer)params[1]);
            return null;
        }
    }

    private void extractStillAtTimeInterval(String videoPath, final int position) {
        // A new retriever is created for each call and stored in the shared field.
        retriever = new MediaMetadataRetriever();

        try {
            // The value is 0 ms, so the sync frame nearest the start is taken.
            final long frameTime = 0L * 1000L;
            retriever.setDataSource(videoPath);
            Bitmap rawImage = retriever.getFrameAtTime(frameTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // Scaled to exactly 80 by 80 pixels whatever the frame's aspect ratio, without
            // filtering.
            final Bitmap finalImage = Bitmap.createScaledBitmap(rawImage, 80, 80, false);
            // Views may only be changed on the UI thread, so the thumbnail is posted there from
            // the background task.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addImageView(finalImage, position);
                }
            });
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Runs in finally, so the retriever is released on both the success and the
                // failure path.
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }
    }

    private void addImageView(Bitmap thumbnail, final int position) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(thumbnail);
        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels, with 0.5 added for rounding. At density 2.0, 60 dp becomes 120 px
        // and 5 dp of padding becomes 10 px.
        final int pixels = (int) (60 * scale + 0.5f);
        final int padding = (int) (5 * scale + 0.5f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pixels, pixels);
        imageView.setLayoutParams(layoutParams);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is fixed at load time, so the file chosen depends on the index and
                // not on where the thumbnail ended up in the strip.
                selectedVideoPath = files[position].getAbsolutePath();
                initializeVideoView(files[position].getAbsolutePath());
            }
        });
        videoThumbnailLinearLayout.addView(imageView);
    }

    @Override
    public void onClick(View v) {
        // With no recent video there is nothing to use.
        if (v.getId() == R.id.video_carousel_button_use && selectedVideoPath != null) {
            // No separator is inserted here, so the directory argument is joined directly onto the
            // storage path.
            addNoMediaFile(Environment.getExternalStorageDirectory().getPath() + getArguments().getString(TARGET_DIRECTORY_KEY));
            // For directory "/Movies/app" and tag "intro", this gives
            // <storage>/Movies/app/intro.mp4. Any earlier file with that name is overwritten by
            // the copy.
            String outputFile = Environment.getExternalStorageDirectory() + getArguments().getString(TARGET_DIRECTORY_KEY) + "/"  + videoTag + ".mp4";
            try {
                copy(new File(selectedVideoPath), new File(outputFile));
            } catch (IOException e) {
                // The copy failed, so no URI is returned and the screen stays open.
                e.printStackTrace();
                return;
            }
            ((VideoActivity) getActivity()).returnVideoUri(Uri.parse(outputFile), false, false);
        }

        // Retake cancels through the activity instead of returning a URI.
        if(v.getId() == R.id.video_carousel_retake) {
            ((VideoActivity) getActivity()).onCancel(v);
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of file. Both streams are closed after
     * the loop.
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    private String NOMEDIA = ".nomedia";

    // Keeps the target directory out of the device's media scan.
    private void addNoMediaFile(String directoryName) {
        try {
            File nomedia = new File(directoryName + File.separator + NOMEDIA);
            if (!nomedia.exists()) {
                // Creates the directory chain before the empty marker file. Any failure is printed
                // and ignored, so the copy still goes ahead.
                nomedia.getParentFile().mkdirs();
                nomedia.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the folder has no videos, nothing is selected or played.
        if(files != null && files.length > 0) {
            selectedVideoPath = files[0].getAbsolutePath();
            initializeVideoView(files[0].getAbsolutePath());
        }
    }
}
