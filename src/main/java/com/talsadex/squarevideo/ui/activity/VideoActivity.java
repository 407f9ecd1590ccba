/*
 * Hosts the capture fragment in one container, built on first creation from three intent extras
 * (tag, directory, activity name) and found again by tag after recreation. returnVideoUri ends the
 * activity with a result intent holding the chosen video URI and two flags, set on the parent
 * activity when there is one. Back press deletes a file in the video directory under external
 * storage, named by the shown fragment's millisecond timestamp, and only then runs the default
 * back handling. Volume keys and Enter are consumed, and on key down they go to the capture
 * fragment's myOnKeyDown when it is shown. The processing listener setter is static and passes
 * straight to VideoFragment's static setter.
 */
package com.talsadex.squarevideo.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.talsadex.squarevideo.R;
import com.talsadex.squarevideo.listener.VideoProcessingListener;
import com.talsadex.squarevideo.ui.fragment.VideoFragment;
import com.talsadex.squarevideo.ui.fragment.VideoReviewFragment;
import com.talsadex.squarevideo.utility.VideoProcessingHelper;

public class VideoActivity extends Activity {


    private VideoFragment videoFragment;
    /**
     * Set from the directory extra in onCreate and inserted as text directly after the external
     * storage root when building the delete path.
     */
    private String videoDirectory = "";
    /**
     * Keys for the starting intent; onCreate reads all three, and the directory also feeds the
     * delete path on back press.
     */
    public static final String INTENT_EXTRA_ACTIVITY_NAME = "activity_name";
    public static final String INTENT_EXTRA_DIRECTORY = "video_directory";
    public static final String INTENT_EXTRA_VIDEO_TAG = "video_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // Read on every creation, including recreation, since this field is not saved in the
        // bundle.
        videoDirectory = getIntent().getStringExtra(INTENT_EXTRA_DIRECTORY) ;

        // Only on first creation; after recreation the framework restores the fragment, and
        // videoFragment is the restored one.
        if (savedInstanceState == null) {
            // The factory result is cast, so it has to be a VideoFragment; the extras go in tag,
            // directory, activity-name order.
            videoFragment = (VideoFragment) VideoFragment.newInstance(
                    getIntent().getStringExtra(INTENT_EXTRA_VIDEO_TAG),
                    getIntent().getStringExtra(INTENT_EXTRA_DIRECTORY),
                    getIntent().getStringExtra(INTENT_EXTRA_ACTIVITY_NAME)
            );
            // Replace with no addToBackStack, so the capture fragment is the container's base
            // state, and the tag lets the else branch find it again.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, videoFragment, VideoFragment.TAG)
                    .commit();

        } else {
            videoFragment = (VideoFragment) getFragmentManager().findFragmentByTag(VideoFragment.TAG);
        }
    }

    /**
     * Result for startActivityForResult: the URI is the intent data, the flags are the
     * "isCaptured" and "isAspectFit" extras, and the code is always RESULT_OK.
     */
    public void returnVideoUri(Uri path, boolean isCaptured, boolean aspectFit){
        Intent returnIntent = new Intent();

        returnIntent.setData(path);
        returnIntent.putExtra("isCaptured",isCaptured);
        returnIntent.putExtra("isAspectFit",aspectFit);
        // For an activity embedded in a parent, the result is set on the parent, which is the one
        // that returns to the caller.
        if(getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }
        // Finishing delivers the result set above.
        finish();
    }

    /**
     * Signature fits an XML onClick handler; this undoes the last transaction added to the back
     * stack, and with an empty back stack it does nothing.
     */
    public void onCancel(View view) {
        getFragmentManager().popBackStack();
    }

    /**
     * Uses the capture fragment kept in onCreate, which waits on the back stack. The pop runs at
     * once, so that fragment is attached again (after recreation it is not) when it opens the
     * gallery.
     */
    public void onRetakeVideo() {
        getFragmentManager().popBackStackImmediate();
        videoFragment.showGalleryPicker();
    }

    /**
     * Static, so it can be called without an activity instance, even before this activity starts.
     */
    public static void setVideoProcessingListener(VideoProcessingListener processingListener) {
        VideoFragment.setVideoProcessingListener(processingListener);
    }

    @Override
    public void onBackPressed() {
        // The fragment now in the container decides whose timestamp names the file to delete.
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if(currentFragment instanceof VideoReviewFragment) {
            // Path is storage root + videoDirectory + "/" + timestamp + ".mp4", e.g. "/sdcard" +
            // "/clips" + "/" + "1500" + ".mp4" gives "/sdcard/clips/1500.mp4"; no separator is
            // added before videoDirectory.
            VideoReviewFragment fragment = (VideoReviewFragment) currentFragment;
            // preview fragment
            VideoProcessingHelper.deleteVideo(Environment.getExternalStorageDirectory().getPath() +
                    videoDirectory + "/" +(String.valueOf(fragment.getSystemTimeInMillis())) + ".mp4");
        } else if (currentFragment instanceof VideoFragment) {
            // Same path rule, with the capture fragment's timestamp.
            VideoFragment fragment = (VideoFragment) currentFragment;
            // capture fragment
                VideoProcessingHelper.deleteVideo(Environment.getExternalStorageDirectory().getPath() +
                        videoDirectory + "/" +(String.valueOf(fragment.getSystemTimeInMillis())) + ".mp4");

        }
        // Runs after the delete, so the fragment is still current while its timestamp is read; it
        // then pops the back stack or finishes.
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Looked up on each event so keys reach the capture fragment only while it is the one
        // shown.
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // All three handled keys return true, so their down and up events never reach the system
        // and the volume keys do not change volume; only ACTION_DOWN calls myOnKeyDown, once per
        // press plus once per auto-repeat while held.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN && currentFragment instanceof VideoFragment) {
                    VideoFragment fragment = (VideoFragment) currentFragment;
                    fragment.myOnKeyDown();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN && currentFragment instanceof VideoFragment) {
                    VideoFragment fragment = (VideoFragment) currentFragment;
                    fragment.myOnKeyDown();
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
                if (action == KeyEvent.ACTION_DOWN && currentFragment instanceof VideoFragment) {
                    VideoFragment fragment = (VideoFragment) currentFragment;
                    fragment.myOnKeyDown();
                }
                return true;
            default:
                // Any other key takes the normal dispatch path.
                return super.dispatchKeyEvent(event);
        }
    }

}
