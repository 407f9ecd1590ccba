/*
 * Fills a ListView with one row per episode-of-care conversation: exercise set title, last message
 * text and time, an unread marker, and the first therapist's name, photo and clinic. getView
 * reuses a recycled row when one is offered, reading its MessageViewHolder back from the row's
 * tag, and otherwise inflates a new row and stores the holder there. Because rows are reused,
 * every field is set on each bind, with empty or placeholder values when data is missing. The
 * unread count comes from MessageManager, and the photo is fetched with the session's
 * authorization headers.
 */
package com.talsadex.patient.UI.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.EpisodeOfCareMessage;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.CircularImageView;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Fonts;
import com.talsadex.patient.Utility.NetworkImageLoader.ImageLoader;

import java.util.List;
import java.util.regex.Pattern;

public class MessageListAdapter extends BaseAdapter {
    private Context adapterContext;

    private List<EpisodeOfCareMessage> episodeOfCareMessages;

    public MessageListAdapter (Context context, List<EpisodeOfCareMessage> episodeOfCareMessages) {
        adapterContext = context;
        this.episodeOfCareMessages = episodeOfCareMessages;
    }

    /**
     * Only swaps the reference; nothing here notifies the ListView, so rows change only after
     * notifyDataSetChanged is called.
     */
    public void setEpisodeOfCareMessages(List<EpisodeOfCareMessage> episodeOfCareMessages) {
        this.episodeOfCareMessages = episodeOfCareMessages;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView asks for no rows.
        return (episodeOfCareMessages == null) ? 0 : episodeOfCareMessages.size();

    }
    @Override
    public Object getItem(int position) {
        return episodeOfCareMessages.get(position);
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EpisodeOfCareMessage episodeOfCareMessage = (EpisodeOfCareMessage) getItem(position);

        MessageViewHolder holder;

        // Inflation and the findViewById lookups run only for new rows; reused rows take the
        // holder stored with setTag below.
        if ( convertView == null ) {
            LayoutInflater inflater=(LayoutInflater)adapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_row_episode_messages, parent, false);

            holder = new MessageViewHolder();

            holder.conversationTitle = (TextView) convertView.findViewById(R.id.message_view_conv_title_textview);
            holder.conversationDetails = (TextView) convertView.findViewById(R.id.message_view_conv_detail_textview);
            holder.lastMessageTime = (TextView) convertView.findViewById(R.id.message_view_last_msg_time_textview);
            holder.messageStatusImage = convertView.findViewById(R.id.message_view_online_button);

            holder.therapistName = (TextView)convertView.findViewById(R.id.message_view_therapist_name_textview);
            holder.clinicName = (TextView) convertView.findViewById(R.id.message_view_clinic_name_textview);
            holder.therapistImage = (CircularImageView)convertView.findViewById(R.id.message_view_therapist_image);


            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder)convertView.getTag();
        }

        // With no exercise set, the title falls back to the empty-card label string.
        if ( episodeOfCareMessage.getExerciseSet() != null) {
            holder.conversationTitle.setText(episodeOfCareMessage.getExerciseSet().getName());
        } else {
            holder.conversationTitle.setText(adapterContext.getResources().getString(R.string.exercise_set_card_label_empty));
        }

        // A null message (one with none of text, image, video or audio) shows no text, so a
        // recycled row never keeps another conversation's message.
        if (episodeOfCareMessage.getMessageContent() != null) {
            holder.conversationDetails.setText(episodeOfCareMessage.getMessageContent());
        } else {
            holder.conversationDetails.setText("");
        }

        holder.lastMessageTime.setText(episodeOfCareMessage.getDateOfLastMessage());

        // Display message status.
        int messageCount = episodeOfCareMessage.getEpisode() == null ? 0 : MessageManager.getSharedInstance().getUnreadMessageCountForEpisodeId(adapterContext, episodeOfCareMessage.getEpisode().getObjectId());

        // The count is 0 when the message has no episode, which hides the marker; INVISIBLE keeps
        // its space in the row.
        if (messageCount > 0) {
            holder.messageStatusImage.setVisibility(View.VISIBLE);
        } else {
            holder.messageStatusImage.setVisibility(View.INVISIBLE);
        }


        IHHAPI_Episode episode = episodeOfCareMessage.getEpisode();
        // When the episode is null, therapist name, clinic name and image are cleared, so a
        // recycled row never keeps the previous row's.
        if ( episode != null) {
            // Only the first therapist is shown; a null or empty therapist list clears the name.
            if (episode.getTherapists() != null && !episode.getTherapists().isEmpty()) {
                holder.therapistName.setText(episode.getTherapists().get(0).getFirstName() + " " + episode.getTherapists().get(0).getLastName());
            } else {
                holder.therapistName.setText("");
            }
            holder.clinicName.setText(episode.getClinic().getName());

            String imageURL;
            if (episode.getTherapists() != null && !episode.getTherapists().isEmpty()) {
                imageURL = episode.getTherapists().get(0).getThumbnailUrl();
            } else {
                imageURL = "";
            }

            // A null thumbnail URL becomes an empty string so the split below has input.
            if (imageURL == null) {
                imageURL = "";
            }
            // TextUtils.split takes a regular expression, so the question mark is quoted to match
            // literally; "//host/a.png?x=1" splits into "//host/a.png" and "x=1", and only the
            // first part is kept.
            String[] imageURLParts = TextUtils.split(imageURL, Pattern.quote("?"));

            if (imageURLParts.length > 1) {
                imageURL = imageURLParts[0];
            }
            imageURL = "https:" + imageURL;

            // The photo URL passes through Common.getRedirectQueryParamUrl, and the user
            // placeholder drawable is handed to the loader.
            ImageLoader therapistImageLoader = new ImageLoader(adapterContext, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
            therapistImageLoader.loadImage(Common.getRedirectQueryParamUrl(imageURL), R.drawable.ic_user_placeholder, holder.therapistImage, adapterContext);
        } else {
            holder.therapistName.setText("");
            holder.clinicName.setText("");
            holder.therapistImage.setImageResource(R.drawable.ic_user_placeholder);
        }

        // Fonts are applied on every bind, whether the row is new or reused.
        Fonts.setFont(adapterContext, holder.therapistName, 1);
        Fonts.setFont(adapterContext, holder.clinicName, 0);
        Fonts.setFont(adapterContext, holder.conversationTitle, 1);
        Fonts.setFont(adapterContext, holder.conversationDetails, 2);
        Fonts.setFont(adapterContext, holder.lastMessageTime, 2);

        return convertView;
    }

    /**
     * Holds the row's views so a reused row skips the findViewById lookups.
     */
    private class MessageViewHolder {
        TextView conversationTitle;
        TextView conversationDetails;
        TextView lastMessageTime;
        View messageStatusImage;
        TextView therapistName;
        TextView clinicName;
        CircularImageView therapistImage;
    }
}
