/*
 * Lists the episode-of-care message threads fetched from the message manager and opens the message
 * view for the one tapped. The opened view gets the thread's episode id and, when the thread has
 * an exercise set, its name. The list is fetched in onCreate and fetched again on each onResume,
 * which swaps the adapter's data and redraws it. When exactly one thread exists, onCreate opens it
 * at once and finishes, so the picker never stays on screen.
 */
package com.talsadex.patient.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Model.EpisodeOfCareMessage;
import com.talsadex.patient.Model.IHHAPI_ExerciseSet;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.Adapters.MessageListAdapter;

import java.util.List;

public class MessageListActivity extends IHH_BaseActivity {

    private static final String screenTitle = "Message Picker View";

    private MessageListAdapter messageListAdapter;
    /**
     * The same list that the adapter shows and that openMessagesAtPosition indexes. onResume
     * replaces both together so a tapped position always maps to the right thread.
     */
    private List<EpisodeOfCareMessage> episodeOfCareMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        // Enable back button in App Bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        episodeOfCareMessages = MessageManager.getSharedInstance().fetchEpisodeOfCareMessages(this);
        messageListAdapter = new MessageListAdapter(this, episodeOfCareMessages);

        final ListView messageList = (ListView) findViewById(R.id.activity_messages_listview);
        messageList.setAdapter(messageListAdapter);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                openMessagesAtPosition(position);
            }
        });
        screenName = screenTitle;

        // If there's only one message list item, open its message list directly
        if(episodeOfCareMessages.size()==1){
            openMessagesAtPosition(0);
            // Finishing right after starting the message view removes the picker from the back
            // stack, so Back from that view does not land on a one-item list.
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume shows the current stored threads after returning from the
        // message view.
        episodeOfCareMessages = MessageManager.getSharedInstance().fetchEpisodeOfCareMessages(this);
        messageListAdapter.setEpisodeOfCareMessages(episodeOfCareMessages);
        messageListAdapter.notifyDataSetChanged();
    }

    private void openMessagesAtPosition(int position){
        // The episode-name extra is added only when the thread has an exercise set; the episode id
        // is always passed.
        IHHAPI_ExerciseSet exerciseSet = episodeOfCareMessages.get(position).getExerciseSet();
        Intent messageViewIntent = new Intent(this, MessageViewActivity.class);
        messageViewIntent.putExtra(MessageViewActivity.EPISODE_ID_INTENT, episodeOfCareMessages.get(position).getEpisode().getObjectId());
        if (exerciseSet!=null) {
            messageViewIntent.putExtra(MessageViewActivity.EPISODE_NAME_INTENT, exerciseSet.getName());
        }
        startActivity(messageViewIntent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handles presses on the action bar items
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
