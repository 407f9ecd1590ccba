/*
 * Plain holder with no setters: the constructor sets every stored field, and the getters only
 * return them, so a message cannot change after it is built.
 */
package com.talsadex.custommessenger;

import java.util.Date;

/**
 * One chat message as the list shows it: who sent it, on which side, its kind and its content.
 */
public class MessageObject {

	/**
	 * The message's kind; the constructor stores the given value and getMessageType returns it
	 * unchanged.
	 */
	public enum MessageType {
		MessageTypeString, MessageTypeImage, MessageTypeAudio, MessageTypeVideo, MessageTypePDF
	}

	private String messageSenderId;
	private MessageType messageType;
	private String messageText;
	private String messageMediaUri;
	/**
	 * Which side of the chat the message belongs to; it is read through getIsLeftUser.
	 */
	private boolean isLeftUser;
	private String thumbnailUrl;
	private String messageId;
	private String messageSenderName;
	/**
	 * Read through isSystem(), not a get-prefixed getter.
	 */
	private boolean isSystem;

	public MessageObject(String messageSenderId, MessageType messageType, String messageText, String messageMediaUri, boolean isLeftUser,
						 String thumbnailUrl, String messageId, Date timestamp, String messageSenderName, boolean isSystem, String systemType) {
		this.messageSenderId = messageSenderId;
		this.messageType = messageType;
		this.messageText = messageText;
		this.messageMediaUri = messageMediaUri;
		this.isLeftUser = isLeftUser;
		this.thumbnailUrl = thumbnailUrl;
		this.messageId = messageId;
		this.messageSenderName = messageSenderName;
		this.isSystem = isSystem;
	}

	public String getMessageSenderId() {
		return messageSenderId;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public String getMessageText() {
		return messageText;
	}

	public String getMessageMediaUri() {
		return messageMediaUri;
	}

	/**
	 * Named with a get prefix, unlike isSystem(), so callers must use this exact name.
	 */
	public boolean getIsLeftUser() {
		return isLeftUser;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getMessageSenderName() {
		return messageSenderName;
	}

	public boolean isSystem() {
		return isSystem;
	}
}
