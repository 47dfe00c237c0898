/*
 * Carries one row of the message table between MessageData and its callers: saveMessage reads
 * every field through the getters, and getMsgContent fills every field through the setters. The
 * class itself checks nothing. Username and id together identify a message, since saveMessage
 * refuses a second message with the same pair. Reference fields start null and int fields start at
 * 0, so a new object has read set to 0.
 */
package com.synotor.app.domain;

/**
 * 短信息 (message 表的一行)
 */
public class MessageDom {
	private String username;
	/**
	 * Set by whoever builds the message, not assigned by the table; getMsgContent and
	 * getSenderList sort on it.
	 */
	private int id;
	private String sender;
	private String sendTime;
	private int msgImageType;
	private String msgImageContent;
	private String content;
	private String doorNo;
	private int read;//0:未读 1:已读

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public int getMsgImageType() {
		return msgImageType;
	}

	public void setMsgImageType(int msgImageType) {
		this.msgImageType = msgImageType;
	}

	public String getMsgImageContent() {
		return msgImageContent;
	}

	public void setMsgImageContent(String msgImageContent) {
		this.msgImageContent = msgImageContent;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDoorNo() {
		return doorNo;
	}

	public void setDoorNo(String doorNo) {
		this.doorNo = doorNo;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}
}
