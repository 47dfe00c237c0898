/*
 * Plain mutable holder for one sent-key record: who sent a key for which device MAC to whom, with
 * its time limit, texts, privilege level and send time. It has no logic; every field starts as
 * null, or 0 for privilege, until a setter fills it, and a getter returns it unchanged.
 */
package com.synotor.app.domain;

/**
 * 发送钥匙记录 (sendkey_record 表的一行)
 */
public class SendKeyRecordDom {
	private String sender;
	private String devMac;
	private String receiver;
	/**
	 * Kept as a string exactly as set; nothing here parses it or compares it with sendTime.
	 */
	private String limitTime;
	private String description;
	private String nickname;
	private String remark;
	/**
	 * The only int field, so a record whose privilege was never set reads 0 here.
	 */
	private int privilege;
	private String sendTime;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getLimitTime() {
		return limitTime;
	}

	public void setLimitTime(String limitTime) {
		this.limitTime = limitTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getPrivilege() {
		return privilege;
	}

	public void setPrivilege(int privilege) {
		this.privilege = privilege;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
}
