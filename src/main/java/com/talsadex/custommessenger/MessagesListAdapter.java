/*
 * Adapts a list of sections, each holding message objects, to the section-header list and builds
 * each chat row. A row's view type is chosen from its message type and whether it is from the left
 * user. Row views are inflated as left or right layouts, their subviews are cached in a holder,
 * and they are filled through callbacks into the owning MessageViewActivity, which the context is
 * cast to and therefore must be. Within the left-user rows, the sender name is hidden when the
 * previous message has the same sender. Row content is either a subview supplied by the activity
 * or a default layout inflated for the message type.
 */
package com.talsadex.custommessenger;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderBaseAdapter;

import java.util.ArrayList;

public class MessagesListAdapter  extends SectionHeaderBaseAdapter {

	private Context context;
	/**
	 * Replaced wholesale by updateMessagesList and may be null, as getListObjects can return null.
	 */
	private ArrayList<MessageListSectionObject> messagesObjectArrayList;

	/**
	 * Header height returned by getHeightForHeaderView; MessageViewActivity passes 45.
	 */
	private int height;

	private static final String DEBUG_TAG = "MessagesListAdapter";

	public MessagesListAdapter(Context context, ArrayList<MessageListSectionObject> messagesObjectArrayList, int height) {
		this.context = context;
		this.messagesObjectArrayList = messagesObjectArrayList;
		this.height = height;
	}

	public void updateMessagesList(ArrayList<MessageListSectionObject> messagesObjectArrayList){
		this.messagesObjectArrayList = messagesObjectArrayList;
		// notifyDataSetChanged makes the list re-query section and row counts and rebind its
		// visible rows.
		this.notifyDataSetChanged();
	}

	@Override
	public int numberOfSections() {
		// A null list, which getListObjects may return, has no sections.
		return (messagesObjectArrayList == null) ? 0 : messagesObjectArrayList.size();
	}

	@Override
	public int numberOfRowsInSection(int sectionIndex) {
		if(messagesObjectArrayList.size() == 0){
			return 0;
		}
		else 
			return messagesObjectArrayList.get(sectionIndex).getMessageObjectArrayList().size();
	}

	@Override
	public int getHeightForHeaderView(){
		return height;
	}

	@Override
	public View getSectionHeaderView(int sectionIndex, View convertView, ViewGroup parent) {
		return ((MessageViewActivity)context).getListViewHeader(sectionIndex);
	}

	@Override
	public int getRowViewType(int section, int row) {		
		final MessageObject messageObject = messagesObjectArrayList.get(section).getMessageObjectArrayList().get(row);

		// The starting value is overwritten by every branch. Left messages take odd numbers and
		// right messages the following even number (text 1/2, image 3/4, audio 5/6, video 7/8, PDF
		// 9/10), and any other type maps to 0.
		int viewType = 5;
		switch (messageObject.getMessageType()) {
		case MessageTypeString:
			if(messageObject.getIsLeftUser())
				viewType = 1;
			else
				viewType =  2;
			break;
		case MessageTypeImage:
			if(messageObject.getIsLeftUser())
				viewType =  3;
			else
				viewType =  4;
			break;
		case MessageTypeAudio:
			if(messageObject.getIsLeftUser())
				viewType =  5;
			else
				viewType =  6;
			break;
		case MessageTypeVideo:
			if(messageObject.getIsLeftUser())
				viewType =  7;
			else
				viewType =  8;
			break;
		case MessageTypePDF:
			if(messageObject.getIsLeftUser())
				viewType =  9;
			else
				viewType =  10;
			break;
		default:
			viewType = 0;
			break;
		}
		return viewType;
	}

	@Override
	public int getRowViewTypeCount() {
		return 10;
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {
		final MessageObject messageObject = messagesObjectArrayList.get(section).getMessageObjectArrayList().get(row);

		MessageItemViewHolder holder;
		// A new view is inflated as a left or right layout and its three subviews are looked up
		// once and stored in the tag; a recycled view reuses the tagged holder.
		if(convertView == null) {

			holder = new MessageItemViewHolder();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if(messageObject.getIsLeftUser())
				convertView = inflater.inflate(R.layout.message_item_left, parent, false);
			else
				convertView = inflater.inflate(R.layout.message_item_right, parent, false);

			holder.chatContainerView = (LinearLayout) convertView.findViewById(R.id.chat_item_container);
			holder.chatThumbnail = (CircularImageView) convertView.findViewById(R.id.chat_item_profile_image);
			holder.chatUsername = (TextView) convertView.findViewById(R.id.chat_item_label_username);
			convertView.setTag(holder);
		}
		else
		{
			holder = (MessageItemViewHolder) convertView.getTag();
		}

		// Backgrounds are set only when the activity's flag is true; otherwise the views keep the
		// backgrounds they already have.
		if(((MessageViewActivity)context).shouldSetCustomWidgetBackgrounds){
			if(messageObject.getIsLeftUser()){
				convertView.setBackgroundResource(((MessageViewActivity)context).getBackgroundImageForLeftUserRow());
				holder.chatContainerView.setBackgroundResource(((MessageViewActivity)context).getMessageContainerImageForLeftUser(messageObject.isSystem()));
			}
			else{
				convertView.setBackgroundResource(((MessageViewActivity)context).getBackgroundImageForRightUserRow());
				boolean isMediaMessage = false;
				// Any type other than text counts as media for the right-side container.
				if(!messageObject.getMessageType().equals(MessageObject.MessageType.MessageTypeString))	
					isMediaMessage = true;
				holder.chatContainerView.setBackgroundResource(((MessageViewActivity)context).getMessageContainerImageForRightUser(isMediaMessage,messageObject.isSystem()));
			}
		}

		// Username visibility is managed only for left-user rows; right rows leave the label as it
		// is.
		if(messageObject.getIsLeftUser()){

			// Within a section, the name is hidden when the previous row has the same sender id.
			// For example, senders A, A, B show the name on row 1 only as B, hide it on the second
			// A, and show it again for B. An exception during the comparison is printed and leaves
			// visibility unchanged.
			if(row > 0){
				MessageObject previousMessageObject = messagesObjectArrayList.get(section).getMessageObjectArrayList().get(row-1);
				try {
					if(previousMessageObject.getMessageSenderId().equals(messageObject.getMessageSenderId())){
						holder.chatUsername.setVisibility(View.GONE);
					}
					else{
						holder.chatUsername.setVisibility(View.VISIBLE);
						holder.chatUsername.setText(messageObject.getMessageSenderName());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(row == 0){
				// For the first row, a system message is compared with the last message of the
				// previous section, and a system message that opens section 0 leaves the label
				// untouched. A non-system message always shows the name.
				if(messageObject.isSystem()){
					if(section > 0){
						// Index size-1 is the previous section's last message, so that section
						// must hold at least one message.
						MessageObject previousMessageObject = messagesObjectArrayList.get(section-1).getMessageObjectArrayList().get((messagesObjectArrayList.get(section-1).getMessageObjectArrayList().size() - 1));
						try {
							if(previousMessageObject.getMessageSenderId().equals(messageObject.getMessageSenderId())){
								holder.chatUsername.setVisibility(View.GONE);
							}
							else{
								holder.chatUsername.setVisibility(View.VISIBLE);
								holder.chatUsername.setText(messageObject.getMessageSenderName());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				else{
					holder.chatUsername.setVisibility(View.VISIBLE);
					holder.chatUsername.setText(messageObject.getMessageSenderName());
				}
			}
		}

		((MessageViewActivity)context).setProfileImageForMessage(holder.chatThumbnail, section, row);

		// Gives the activity the chance to fill the container itself; when it returns a view, the
		// container is left as the activity set it.
		View customView = ((MessageViewActivity)context).getCustomRowSubviewFor(section, row,holder.chatContainerView);

		if(customView ==  null){

			Log.d(DEBUG_TAG,"Using default chat subviews.");

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			switch (messageObject.getMessageType()) {
			case MessageTypeString:
				// Inflating with a null parent means the container does not apply the layout
				// root's layout_ attributes.
				customView = inflater.inflate(R.layout.message_sub_view_string,null);
				break;
			case MessageTypeAudio:
				customView = inflater.inflate(R.layout.message_sub_view_audio,null);
				break;
			case MessageTypeImage:
				customView = inflater.inflate(R.layout.message_sub_view_image,null);
				break;
			case MessageTypeVideo:
				customView = inflater.inflate(R.layout.message_sub_view_video,null);
				break;
			case MessageTypePDF:
				customView = inflater.inflate(R.layout.message_sub_view_pdf,null);
				break;
			}

			// Clearing first keeps a recycled container from showing the previous row's content
			// alongside the new subview.
			holder.chatContainerView.removeAllViews();
			holder.chatContainerView.addView(customView);
		}

		return convertView;
	}

	/**
	 * Holds the three views looked up when a row is inflated, so later rebinds skip findViewById.
	 */
	public class MessageItemViewHolder{
		CircularImageView chatThumbnail;
		TextView chatUsername;
		LinearLayout chatContainerView;
	}

	/**
	 * No item objects are exposed, so every section and row position yields null.
	 */
	@Override
	public Object getRowItem(int section, int row) {
		return null;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

}
