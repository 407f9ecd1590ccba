package com.talsadex.custommessenger;

import java.util.ArrayList;
import java.util.Date;

/**
 * One section of the chat list: a header, the key it is looked up by, its date and its messages.
 */
public class MessageListSectionObject {

	private String sectionHeader;
	private String sectionHeaderKey;
	private ArrayList<MessageObject> messageObjectArrayList;
	private Date sectionDate;

	public MessageListSectionObject(String sectionHeader, String sectionHeaderKey, ArrayList<MessageObject> messageObjectArrayList, Date sectionDate) {
		this.sectionHeader = sectionHeader;
		this.sectionHeaderKey = sectionHeaderKey;
		this.messageObjectArrayList = messageObjectArrayList;
		this.sectionDate = sectionDate;
	}

	public String getSectionHeader() {
		return sectionHeader;
	}

	public void setSectionHeader(String sectionHeader) {
		this.sectionHeader = sectionHeader;
	}

	public String getSectionHeaderKey() {
		return sectionHeaderKey;
	}

	public ArrayList<MessageObject> getMessageObjectArrayList() {
		return messageObjectArrayList;
	}

	public Date getSectionDate() {
		return sectionDate;
	}
}
