/*
 * Carries one row of the record table: OpenRecordData.saveRecord copies every field into its
 * insert, and getRecordList fills every field from the cursor. There is no id field, so a
 * RecordDom read back cannot be matched to its row by id. opUser is the value getRecordList
 * filters on, so a record without it is never listed.
 */
package com.synotor.app.domain;

/**
 * 开锁记录 (record 表的一行)
 */
public class RecordDom {
	private String devMac;
	private String devName;
	private String devSn;
	private int uploadState;
	private String eventTime;
	/**
	 * actionTime and opTime are ints while eventTime is text, matching the column reads in
	 * getRecordList.
	 */
	private int actionTime;
	private int opTime;
	private int opRet;
	private String opUser;

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getDevSn() {
		return devSn;
	}

	public void setDevSn(String devSn) {
		this.devSn = devSn;
	}

	public int getUploadState() {
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public String getEventTime() {
		return eventTime;
	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}

	public int getActionTime() {
		return actionTime;
	}

	public void setActionTime(int actionTime) {
		this.actionTime = actionTime;
	}

	public int getOpTime() {
		return opTime;
	}

	public void setOpTime(int opTime) {
		this.opTime = opTime;
	}

	public int getOpRet() {
		return opRet;
	}

	public void setOpRet(int opRet) {
		this.opRet = opRet;
	}

	public String getOpUser() {
		return opUser;
	}

	public void setOpUser(String opUser) {
		this.opUser = opUser;
	}
}
