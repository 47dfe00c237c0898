/*
 * Plain mutable holder for one device's system settings as stored for an owner account: wiring and
 * timing values, registered card and phone counts, door and card-sector settings, server address,
 * Wi-Fi credentials, a device date, type and version. It does no checking or conversion; each
 * setter stores its argument as given and each getter returns it unchanged, with unset fields
 * reading null or 0.
 */
package com.synotor.app.domain;

/**
 * 设备系统信息 (device_system_info 表的一行)
 */
public class SystemInfoDom {
	private String username;
	private String devMac;
	private int wiegand;
	private int openDelay;
	private int regCardNum;
	private int regPhoneNum;
	private int controlWay;
	private int maxContainer;
	/**
	 * From here on several fields use underscore names, and their getters and setters copy those
	 * names exactly (getDev_door_no, setServer_port), so renaming a field here also means renaming
	 * its accessors and every caller.
	 */
	private int dev_door_no;
	private int dev_mifare;
	private String dev_section_key;
	/**
	 * The server address and port are kept apart, as a string and an int; nothing here joins or
	 * range-checks them, so a port outside 0..65535 is stored as is.
	 */
	private String server_ip;
	private int server_port;
	private String wiFiName;
	private String wiFiPwd;
	private int config_function;
	/**
	 * A string, not a date type: it is stored without parsing, so its format is whatever the
	 * setter received.
	 */
	private String device_date;
	private int dev_type;
	private int version;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public int getWiegand() {
		return wiegand;
	}

	public void setWiegand(int wiegand) {
		this.wiegand = wiegand;
	}

	public int getOpenDelay() {
		return openDelay;
	}

	public void setOpenDelay(int openDelay) {
		this.openDelay = openDelay;
	}

	public int getRegCardNum() {
		return regCardNum;
	}

	public void setRegCardNum(int regCardNum) {
		this.regCardNum = regCardNum;
	}

	public int getRegPhoneNum() {
		return regPhoneNum;
	}

	public void setRegPhoneNum(int regPhoneNum) {
		this.regPhoneNum = regPhoneNum;
	}

	public int getControlWay() {
		return controlWay;
	}

	public void setControlWay(int controlWay) {
		this.controlWay = controlWay;
	}

	public int getMaxContainer() {
		return maxContainer;
	}

	public void setMaxContainer(int maxContainer) {
		this.maxContainer = maxContainer;
	}

	public int getDev_door_no() {
		return dev_door_no;
	}

	public void setDev_door_no(int dev_door_no) {
		this.dev_door_no = dev_door_no;
	}

	public int getDev_mifare() {
		return dev_mifare;
	}

	public void setDev_mifare(int dev_mifare) {
		this.dev_mifare = dev_mifare;
	}

	public String getDev_section_key() {
		return dev_section_key;
	}

	public void setDev_section_key(String dev_section_key) {
		this.dev_section_key = dev_section_key;
	}

	public String getServer_ip() {
		return server_ip;
	}

	public void setServer_ip(String server_ip) {
		this.server_ip = server_ip;
	}

	public int getServer_port() {
		return server_port;
	}

	public void setServer_port(int server_port) {
		this.server_port = server_port;
	}

	public String getWiFiName() {
		return wiFiName;
	}

	public void setWiFiName(String wiFiName) {
		this.wiFiName = wiFiName;
	}

	public String getWiFiPwd() {
		return wiFiPwd;
	}

	public void setWiFiPwd(String wiFiPwd) {
		this.wiFiPwd = wiFiPwd;
	}

	public int getConfig_function() {
		return config_function;
	}

	public void setConfig_function(int config_function) {
		this.config_function = config_function;
	}

	public String getDevice_date() {
		return device_date;
	}

	public void setDevice_date(String device_date) {
		this.device_date = device_date;
	}

	public int getDev_type() {
		return dev_type;
	}

	public void setDev_type(int dev_type) {
		this.dev_type = dev_type;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
