/*
 * Shows the resources attached to one therapy episode, newest attached first, and opens each one
 * in the viewer its material calls for. The episode id arrives as an intent extra. It is used to
 * load the episode from TherapyManager, to count unread messages for the badge and to open the
 * messages screen. An optional material id opens that resource straight away. Opening a resource
 * marks it read and sends the change through TherapyManager, and the list is refreshed when that
 * call completes. Two broadcast receivers are registered in onCreate and unregistered in
 * onDestroy. One refreshes the list when media finishes downloading, and the other redraws the
 * unread badge when a push message arrives.
 */
package com.talsadex.patient.UI.Activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Model.IHHAPI_Resource;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.Adapters.ResourceListAdapter;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.Fonts;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ResourceListActivity extends IHH_BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    private LinearLayout emptyResourceView;
    /**
     * Episode whose resources are listed; reloaded from TherapyManager on every refresh.
     */
    private IHHAPI_Episode episode;
    private String episodeId;
    private TextView labelNoResorces;
    private ListView resourceListView;
    /**
     * Material id from the launching intent; when present and found, that resource opens right
     * after setup.
     */
    private String episodeResourceMaterialId;
    private RelativeLayout messagesLayout;
    private TextView badgeTextView;
    /**
     * Redraws the unread-message badge when a pushNotificationMessage broadcast arrives.
     */
    private BroadcastReceiver messageBadgeReceiver;
    private ResourceListAdapter resourceListAdapter;
    /**
     * Refreshes the list when a ResourceMediaDownloadComplete broadcast arrives.
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // setupViews reads episode.getResources(), so this screen expects the episode_id extra.
        if(getIntent().getExtras() != null)
        {
            episodeId = getIntent().getExtras().getString("episode_id");
            episode = TherapyManager.getSharedInstance().getEpisode(episodeId);

            if(getIntent().getExtras().containsKey("episode_resource_material_id"))
            {
                episodeResourceMaterialId = getIntent().getStringExtra("episode_resource_material_id");
            }
        }

        // Views are set up before the receivers are registered, because both receiver callbacks
        // touch the adapter or the badge view.
        setupViews();
        initialiseBroadcastReceiver();
        startBroadCastReceiverForDownloadComplete(this);
        registerMessageBadgeReceiver();

        // Open the requested resource material directly if one was passed in
        if(episodeResourceMaterialId != null && !episodeResourceMaterialId.isEmpty())
        {
            IHHAPI_Resource resource = getResource(episodeResourceMaterialId);

            // A material id with no matching resource is ignored and the plain list stays shown.
            if(resource != null)
            {
                viewResourceMaterial(resource);
            }
        }
    }

    private void setupViews()
    {
        emptyResourceView = (LinearLayout)findViewById(R.id.resource_list_no_content_view);
        // Only needs episode and the empty view, so it can run before the adapter exists.
        toggleEmptyResourceView();
        resourceListView = (ListView)findViewById(R.id.resource_listview);
        // Collections.sort reorders the list it is handed in place; onItemClick later indexes
        // episode.getResources() by row position.
        resourceListAdapter = new ResourceListAdapter(this, sortResourcesByAttachedDate(episode.getResources()));
        resourceListView.setAdapter(resourceListAdapter);
        resourceListView.setOnItemClickListener(this);
        labelNoResorces = (TextView)findViewById(R.id.resource_list_label_no_resources);

        // Messages View Layout
        messagesLayout = (RelativeLayout) findViewById(R.id.activity_resource_list_layout_messages);
        messagesLayout.setOnClickListener(this);
        TextView labelMessages = (TextView) findViewById(R.id.resource_list_messages_textview);
        badgeTextView = (TextView) findViewById(R.id.resource_list_message_badge_view);

        Fonts.setFont(this, labelNoResorces, 1);
        Fonts.setFont(this, labelMessages, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The badge is recomputed on every resume as well as on each push broadcast.
        updateMessageBadge();
    }

    /**
     * Shows this episode's unread count; a count of 0 hides the badge with INVISIBLE, which keeps
     * its layout space.
     */
    private void updateMessageBadge()
    {
        int count = MessageManager.getSharedInstance().getUnreadMessageCountForEpisodeId(this, episodeId);

        if(count > 0)
        {
            badgeTextView.setVisibility(View.VISIBLE);
            badgeTextView.setText(String.valueOf(count));
        }
        else
        {
            badgeTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row position is used directly as an index into the episode's resource list.
        IHHAPI_Resource resource = episode.getResources().get(position);
        viewResourceMaterial(resource);
    }

    private void openWebView(IHHAPI_Resource resource)
    {
        Intent resourceIntent = new Intent(ResourceListActivity.this, ResourceWebViewActivity.class);
        // The web view receives both the URL and the whole material object as extras.
        resourceIntent.putExtra("resource_url", resource.getResourceMaterial().getUrl());
        resourceIntent.putExtra("resource_material", resource.getResourceMaterial());
        startActivity(resourceIntent);
    }

    /**
     * Opens a downloaded local file through a FileProvider content URI and a chooser. It falls
     * back to the online viewer when the file is missing or no installed app handles
     * application/pdf.
     */
    private void openPDF(IHHAPI_Resource resource)
    {
        //If media downloading is enabled in preferences and the media is still downloading
        if(UserAppSettingsManager.getSharedInstance().isDownloadMedia())
        {
            // While media downloading is on and this item is still downloading, only the
            // downloading alert is shown.
            if(resource.getResourceMaterial().getMediaStatus() == Constants.MEDIA_STATUS_DOWNLOADING)
            {
                showVideosDownloadingAlert();
                return;
            }
        }

        //If local resource media present
        if(isLocalResourceMedia(resource))
        {

            //If pdf is supported by the internal applications
            if(isPDFSupported(this, resource.getResourceMaterial().getMediaLocalPath()))
            {
                File file = new File(resource.getResourceMaterial().getMediaLocalPath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NO_HISTORY keeps the external viewer out of the back stack once the user leaves
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setDataAndType(FileProvider.getUriForFile(this, "com.talsadex.blueridgept.patient.provider", file), "application/pdf");
                // Lets the chosen app read the content URI handed over in this intent.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Complete action using"));
            }

            //If pdf is not supported by internal appliations
            else
            {
                openPDFInBrowser(resource);
            }
        }

        //If local resource not present
        else
        {
            openPDFInBrowser(resource);
        }
    }

    //Function to open PDF in browser
    private void openPDFInBrowser(IHHAPI_Resource resource)
    {
        // Nothing happens when the material has no media URL.
        if(resource.getResourceMaterial().getMediaUrl() != null)
        {
            String pdfUrl = "https:" + resource.getResourceMaterial().getMediaUrl();
            Uri pdfUri=Uri.parse("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Common.getRedirectQueryParamUrl(pdfUrl));
            startActivity(new Intent(Intent.ACTION_VIEW, pdfUri));
        }
    }

    /**
     * Both branches open ResourceVideoViewActivity and differ only in resource_url. That is the
     * local path when the file exists, or else the https-prefixed, redirect-processed remote URL.
     */
    private void openVideo(IHHAPI_Resource resource)
    {
        //If media downloading is enabled in preferences and the media is still downloading
        if(UserAppSettingsManager.getSharedInstance().isDownloadMedia())
        {
            if(resource.getResourceMaterial().getMediaStatus() == Constants.MEDIA_STATUS_DOWNLOADING)
            {
                showVideosDownloadingAlert();
                return;
            }
        }

        //If local resource media present
        if(isLocalResourceMedia(resource))
        {
            Intent resourceIntent = new Intent(ResourceListActivity.this, ResourceVideoViewActivity.class);
            resourceIntent.putExtra("resource_url", resource.getResourceMaterial().getMediaLocalPath());
            resourceIntent.putExtra("resource_material", resource.getResourceMaterial());
            startActivity(resourceIntent);
        }

        //If local resource not present
        else
        {
            Intent resourceIntent = new Intent(ResourceListActivity.this, ResourceVideoViewActivity.class);
            String mediaUrl = "https:" + resource.getResourceMaterial().getMediaUrl();
            resourceIntent.putExtra("resource_url", Common.getRedirectQueryParamUrl(mediaUrl));
            resourceIntent.putExtra("resource_material", resource.getResourceMaterial());
            startActivity(resourceIntent);
        }
    }

    private void openMessages()
    {
        Intent messageIntent = new Intent(this, MessageViewActivity.class);
        messageIntent.putExtra(MessageViewActivity.EPISODE_ID_INTENT, episodeId);
        startActivity(messageIntent);
    }

    private boolean isPDFSupported(Context context, String filePath){
        File file = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        PackageManager packageManager = context.getPackageManager();
        List activitiesList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activitiesList.size() > 0;
    }

    private void updateResource(IHHAPI_Resource updatedresource)
    {
        // The list is refreshed on completion whether or not an error is passed back.
        TherapyManager.getSharedInstance().PutResource(updatedresource, episodeId, new TherapyManager.TherapyManagerListener()
        {
            @Override
            public void onCompletion(AppError error)
            {
                refreshResourcesList();
            }
        });
    }

    private void refreshResourcesList()
    {
        // Only the resources of a still existing episode are refreshed
        episode = TherapyManager.getSharedInstance().getEpisode(episodeId);

        // If the episode can no longer be found, the list keeps its last contents.
        if(episode != null)
        {
            toggleEmptyResourceView();
            resourceListAdapter.setResources(sortResourcesByAttachedDate(episode.getResources()));
            resourceListAdapter.notifyDataSetChanged();
        }
    }

    private void toggleEmptyResourceView()
    {
        // A null resource list and an empty one both show the empty view.
        if (episode.getResources() == null || episode.getResources().isEmpty())
        {
            emptyResourceView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyResourceView.setVisibility(View.GONE);
        }
    }

    private void initialiseBroadcastReceiver()
    {
        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d("TherapyManager", "Media downloaded receiver");
                refreshResourcesList();
            }
        };
    }

    private void startBroadCastReceiverForDownloadComplete(Context broadcastContext)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ResourceMediaDownloadComplete");
        // Must run after initialiseBroadcastReceiver, which creates the receiver registered here;
        // onDestroy unregisters it.
        ResourceListActivity.this.registerReceiver(broadcastReceiver, intentFilter);
    }

    private boolean isLocalResourceMedia(IHHAPI_Resource resource)
    {
        // Counts as local only when the path is non-null, non-empty and the file exists; a path
        // whose file is gone falls back to the remote URL.
        return resource.getResourceMaterial().getMediaLocalPath() != null && !resource.getResourceMaterial().getMediaLocalPath().isEmpty() && new File(resource.getResourceMaterial().getMediaLocalPath()).exists();
    }

    /**
     * Inflated alert with a frame animation; its text and the media-settings button depend on
     * whether videos are already downloaded and available.
     */
    private void showVideosDownloadingAlert()
    {
        LayoutInflater alertLayoutInflater = getLayoutInflater();
        final View videosDownloadingAlert= alertLayoutInflater.inflate(R.layout.videos_downloading_alert, null);
        AlertDialog.Builder build= new AlertDialog.Builder(this);
        build.setView(videosDownloadingAlert);
        // build.show() creates, shows and returns the dialog, so the buttons below can dismiss it.
        final AlertDialog dialog = build.show();

        //Animation on image
        final ImageView alertExerciseAnimationImage = (ImageView) videosDownloadingAlert.findViewById(R.id.videos_downloading_animation_image);
        alertExerciseAnimationImage.setBackgroundResource(R.drawable.downloading_videos_animation);
        // The background set from the drawable resource is cast to AnimationDrawable so its frames
        // can be started.
        final AnimationDrawable progressAnimation = (AnimationDrawable) alertExerciseAnimationImage.getBackground();
        progressAnimation.start();

        //Video preferences button onclick
        final Button alertVideoPreferencesButton = (Button) videosDownloadingAlert.findViewById(R.id.alert_video_preferences_button);
        alertVideoPreferencesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                progressAnimation.stop();
                dialog.dismiss();
                Intent alertVideoPreferencesIntent = new Intent(ResourceListActivity.this, MediaSettingsActivity.class);
                startActivity(alertVideoPreferencesIntent);
            }
        });

        //Sets the text on the alert depending upon preference set by the user
        TextView alertDownloadingExerciseText = (TextView) videosDownloadingAlert.findViewById(R.id.alert_downloading_videos_text);
        // When videos are already available only the message is shown; otherwise the button to
        // media settings is offered too.
        if(UserAppSettingsManager.getSharedInstance().isVideosDownloadedAndAvailable())
        {
            alertDownloadingExerciseText.setText(getResources().getString(R.string.activity_workout_alert_downloading_videos));
            alertVideoPreferencesButton.setVisibility(View.GONE);
        }
        else
        {
            alertDownloadingExerciseText.setText(getResources().getString(R.string.activity_workout_alert_downloading_videos_notification));
            alertVideoPreferencesButton.setVisibility(View.VISIBLE);
        }

        //Close button onclick
        Button alertDownloadingExerciseCloseBtn = (Button) videosDownloadingAlert.findViewById(R.id.alert_downloading_exercises_close_btn);
        alertDownloadingExerciseCloseBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Both receivers are always registered in onCreate, so both are unregistered here.
        this.unregisterReceiver(broadcastReceiver);
        this.unregisterReceiver(messageBadgeReceiver);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.activity_resource_list_layout_messages:
                openMessages();
                break;
            default:
                break;
        }
    }

    /**
     * Orders resources newest attached date first by comparing obj2 against obj1, so an earlier
     * and a later date sort the later one first. If either date is null the pair counts as equal.
     */
    public class ResourceComparator implements Comparator<IHHAPI_Resource>
    {
        @Override
        public int compare(IHHAPI_Resource obj1, IHHAPI_Resource obj2)
        {
            if(obj1.getAttachedDate() != null && obj2.getAttachedDate() != null)
            {
                return obj2.getAttachedDate().compareTo(obj1.getAttachedDate());
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Sorts in place only when the list has items and returns the same reference, so null or empty
     * input comes back unchanged.
     */
    private List<IHHAPI_Resource> sortResourcesByAttachedDate(List<IHHAPI_Resource> resources)
    {
        if(resources != null && !resources.isEmpty())
        {
            Collections.sort(resources, new ResourceComparator());
        }

        return resources;
    }

    /**
     * Marks an unread resource read first, then picks a viewer. A non-empty url opens the web
     * view. Otherwise a media type of application/pdf takes the PDF path and any other non-empty
     * media type the video path. A material with neither gets only the read update.
     */
    private void viewResourceMaterial(IHHAPI_Resource resource)
    {
        if(resource != null)
        {
            // Updating the resource read state
            if(!resource.isRead())
            {
                resource.setRead(true);
                updateResource(resource);
            }

            if(resource.getResourceMaterial().getUrl() != null && !resource.getResourceMaterial().getUrl().isEmpty())
            {
                openWebView(resource);
            }

            else if(resource.getResourceMaterial().getMediaType() != null && !resource.getResourceMaterial().getMediaType().isEmpty())
            {
                if(resource.getResourceMaterial().getMediaType().equals("application/pdf"))
                {
                    openPDF(resource);
                }
                else
                {
                    openVideo(resource);
                }
            }
        }
    }

    private IHHAPI_Resource getResource(String id)
    {
        return TherapyManager.getSharedInstance().getResourceById(id);
    }

    /**
     * Creates and registers the badge receiver in one step, unlike the download receiver, which is
     * built and registered separately.
     */
    private void registerMessageBadgeReceiver()
    {
        messageBadgeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateMessageBadge();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pushNotificationMessage");
        ResourceListActivity.this.registerReceiver(messageBadgeReceiver, intentFilter);
    }
}
