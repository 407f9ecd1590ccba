/*
 * Shows an episode's progress media grouped in sections, built from the stored "progress" system
 * messages, and opens an image or video viewer for the tapped item. The section list is first
 * filled from what is already stored. A server reload of the episode's messages then refills it on
 * success or shows a toast on failure. The episode id comes from the "episode_id" extra and is
 * shared by the message queries and the statistics screen.
 */
package com.talsadex.patient.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Manager.MyProgressManager;
import com.talsadex.patient.Model.IHHAPI_Message;
import com.talsadex.patient.Model.MyProgressItem;
import com.talsadex.patient.Model.MyProgressSection;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.Adapters.MyProgressItemRecyclerViewAdapter;
import com.talsadex.patient.UI.Adapters.MyProgressSectionRecyclerViewAdapter;
import com.talsadex.patient.Utility.AppError;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MyProgressActivity extends IHH_BaseActivity {

    private RecyclerView recyclerView;
    /**
     * The adapter holds this same list instance. It is therefore always cleared and refilled in
     * place, never reassigned, and each refill is followed by notifyDataSetChanged.
     */
    private List<MyProgressSection> myProgressSections = new ArrayList<>();
    private MyProgressSectionRecyclerViewAdapter myProgressSectionRecyclerViewAdapter;

    private String episodeId;

    /**
     * Items whose media type is neither image nor video are ignored on click.
     */
    MyProgressItemRecyclerViewAdapter.ItemClickDelegate itemClickDelegate = new MyProgressItemRecyclerViewAdapter.ItemClickDelegate() {
        @Override
        public void onItemClicked(MyProgressItem myProgressItem) {
            if (myProgressItem.getMediaType().equals(MyProgressItem.MediaType.IMAGE)) {
                openViewImageScreen(myProgressItem.getMediaURL());
            }
            else if (myProgressItem.getMediaType().equals(MyProgressItem.MediaType.VIDEO)) {
                openViewVideoScreen(myProgressItem.getMediaURL());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_progress);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Expects the launching intent to carry an "episode_id" extra. The stored-message query,
        // the server reload and the statistics screen all use it.
        episodeId = getIntent().getExtras().getString("episode_id");

        // The adapter must exist before populateRecyclerView, which notifies it.
        setUpRecyclerView();
        populateRecyclerView();
    }

    private void setUpRecyclerView() {

        myProgressSectionRecyclerViewAdapter = new MyProgressSectionRecyclerViewAdapter(this, myProgressSections, itemClickDelegate);
        recyclerView = (RecyclerView) findViewById(R.id.my_progress_sectioned_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(myProgressSectionRecyclerViewAdapter);
    }

    private void populateRecyclerView(){
        // The first fill uses messages already stored on the device, so the screen has content
        // before the server replies.
        myProgressSections.clear();
        myProgressSections.addAll(MyProgressManager.getSharedInstance().getSectionItems(getStoredSystemMessages()));
        myProgressSectionRecyclerViewAdapter.notifyDataSetChanged();

        //reload progress messages from server
        MessageManager.getSharedInstance().reloadMessages(episodeId, new MessageManager.MessageManagerListener() {
            @Override
            public void onCompletion(AppError appError) {
                if (appError.getErrorCode()==AppError.NO_ERROR){
                    myProgressSections.clear();
                    myProgressSections.addAll(MyProgressManager.getSharedInstance().getSectionItems(getStoredSystemMessages()));
                    myProgressSectionRecyclerViewAdapter.notifyDataSetChanged();
                }
                else{
                    // On failure only a toast is shown, and the sections from the earlier fill
                    // stay on screen.
                    Toast.makeText(MyProgressActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private List<IHHAPI_Message> getStoredSystemMessages() {
        return MessageManager.getSharedInstance().getStoredSystemMessages(this, episodeId, "progress");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_progress, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                //Handles presses on the action bar back button
                finish();
                break;
            // This is the last case, so control goes straight on to the super call below.
            case R.id.menu_my_progress_stats:
                openStatisticsScreen();
        }
        return super.onOptionsItemSelected(item);
    }

    private void openStatisticsScreen(){
        Intent intent = new Intent(this, StatisticsActivity.class);
        intent.putExtra("episode_id",episodeId);
        startActivity(intent);
        // The statistics screen replaces this one, because this activity finishes after starting
        // it.
        finish();
    }

    private void openViewImageScreen(String imageUrl) {
        Intent intent = new Intent(this, ViewImageActivity.class);
        intent.putExtra("image", imageUrl);
        startActivity(intent);
    }

    private void openViewVideoScreen(String videoUrl) {
        Intent intent = new Intent(this, ViewVideoActivity.class);
        intent.putExtra("video", videoUrl);
        // A new random id is generated on each open rather than taken from the item.
        intent.putExtra("messageId", UUID.randomUUID().toString());
        startActivity(intent);
    }
}
