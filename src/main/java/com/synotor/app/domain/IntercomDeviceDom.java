/*
 * Holds the name and serial of one intercom device as two strings that start empty rather than
 * null, so a new object can be shown before either setter runs.
 */
package com.synotor.app.domain;

/**
 * One video intercom as the intercom list shows it: its name and its serial.
 */
public class IntercomDeviceDom {
	//设备名称
	private String device_name = "";
	//设备SN
	private String device_sn = "";

	public String getDevice_name() {
		return device_name;
	}
	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}
	public String getDevice_sn() {
		return device_sn;
	}
	public void setDevice_sn(String device_sn) {
		this.device_sn = device_sn;
	}
}
