/*
 * Caches each device's configuration per user in the device_system_info table, with one row per
 * user name and device MAC. saveSystemINfo writes a whole SystemInfoDom by updating first and
 * inserting only when no row matched. getDeviceSystemInfo rebuilds the object from that row, and
 * deleteDeviceSystemInfo removes it. All three use the same user-and-MAC where clause, so that
 * pair identifies the row in every call.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.domain.SystemInfoDom;
import com.synotor.utils.MyLog;

/**
 * The device_system_info table: one row per user and device MAC.
 */
public class SystemInfoData {
	/**
	 * Shared helper from DatabaseHelper.getInstance; every method gets its database from it.
	 */
	private DatabaseHelper doormasterHelper;
	public static final String TABLE_NAME = "device_system_info";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_DEV_MAC = "dev_mac";
	public static final String COLUMN_WIEGAND = "wiegand";
	public static final String COLUMN_OPEN_DELAY = "open_delay";
	public static final String COLUMN_REG_CARD_NUM = "reg_card_num";
	public static final String COLUMN_REG_PHONE_NUM = "reg_phone_num";
	public static final String COLUMN_CONTROL_WAY = "control_way";
	public static final String COLUMN_MAX_CONTAINER = "max_container";
	public static final String COLUMN_DEVICE_DOOR_NO = "device_door_no";
	public static final String COLUMN_DEVICE_MIFARE_SECTION = "device_mifare_section";
	public static final String COLUMN_DEVICE_SECTION_KEY = "device_section_key";
	public static final String COLUMN_SERVER_IP = "server_ip";
	public static final String COLUMN_SERVER_PORT = "server_port";
	public static final String COLUMN_WIFI_NAME = "wifi_name";
	public static final String COLUMN_WIFI_PWD = "wifi_pwd";
	public static final String COLUMN_CONFIG_FUNCTION = "config_function";
	public static final String COLUMN_DEVICE_DATE = "device_date";
	public static final String COLUMN_DEVICE_TYPE = "device_type";
	public static final String COLUMN_VERSION = "version";

	public SystemInfoData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * 保存系统信息: inserts the device's row or replaces its values.
	 */
	public void saveSystemINfo(SystemInfoDom info) {
		MyLog.Assert(info != null);
		if (info == null || info.getUsername() == null || info.getDevMac() == null) {
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_USERNAME, info.getUsername());
			values.put(COLUMN_DEV_MAC, info.getDevMac());
			// Every column is written on each save, so a field left unset in the SystemInfoDom
			// overwrites the stored value with whatever its getter returns.
			values.put(COLUMN_WIEGAND, info.getWiegand());
			values.put(COLUMN_OPEN_DELAY, info.getOpenDelay());
			values.put(COLUMN_REG_CARD_NUM, info.getRegCardNum());
			values.put(COLUMN_REG_PHONE_NUM, info.getRegPhoneNum());
			values.put(COLUMN_CONTROL_WAY, info.getControlWay());
			values.put(COLUMN_MAX_CONTAINER, info.getMaxContainer());
			values.put(COLUMN_DEVICE_DOOR_NO, info.getDev_door_no());
			values.put(COLUMN_DEVICE_MIFARE_SECTION, info.getDev_mifare());
			values.put(COLUMN_DEVICE_SECTION_KEY, info.getDev_section_key());
			values.put(COLUMN_SERVER_IP, info.getServer_ip());
			values.put(COLUMN_SERVER_PORT, info.getServer_port());
			values.put(COLUMN_WIFI_NAME, info.getWiFiName());
			values.put(COLUMN_WIFI_PWD, info.getWiFiPwd());
			values.put(COLUMN_CONFIG_FUNCTION, info.getConfig_function());
			values.put(COLUMN_DEVICE_DATE, info.getDevice_date());
			values.put(COLUMN_DEVICE_TYPE, info.getDev_type());
			values.put(COLUMN_VERSION, info.getVersion());
			// Updating first and inserting only when no row matched keeps one row per user and
			// MAC. A first save for device m updates 0 rows and inserts; a second save updates 1
			// row and skips the insert.
			String where = COLUMN_USERNAME + "=? and " + COLUMN_DEV_MAC + "=?";
			String[] args = new String[] { info.getUsername(), info.getDevMac() };
			if (db.update(TABLE_NAME, values, where, args) == 0) {
				// The insert result is ignored; if the insert fails, no row exists and
				// getDeviceSystemInfo returns null for this device.
				db.insert(TABLE_NAME, null, values);
			}
		}
	}

	/**
	 * Null when nothing is stored for the device.
	 */
	public SystemInfoDom getDeviceSystemInfo(String username, String dev_mac) {
		SystemInfoDom info = null;
		if (username != null && dev_mac != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_USERNAME
					+ "=? and " + COLUMN_DEV_MAC + "=?", new String[] { username, dev_mac });
			// Only the first matching row is read.
			if (c.moveToFirst()) {
				info = new SystemInfoDom();
				info.setUsername(c.getString(c.getColumnIndex(COLUMN_USERNAME)));
				info.setDevMac(c.getString(c.getColumnIndex(COLUMN_DEV_MAC)));
				info.setWiegand(c.getInt(c.getColumnIndex(COLUMN_WIEGAND)));
				info.setOpenDelay(c.getInt(c.getColumnIndex(COLUMN_OPEN_DELAY)));
				info.setRegCardNum(c.getInt(c.getColumnIndex(COLUMN_REG_CARD_NUM)));
				info.setRegPhoneNum(c.getInt(c.getColumnIndex(COLUMN_REG_PHONE_NUM)));
				info.setControlWay(c.getInt(c.getColumnIndex(COLUMN_CONTROL_WAY)));
				info.setMaxContainer(c.getInt(c.getColumnIndex(COLUMN_MAX_CONTAINER)));
				info.setDev_door_no(c.getInt(c.getColumnIndex(COLUMN_DEVICE_DOOR_NO)));
				info.setDev_mifare(c.getInt(c.getColumnIndex(COLUMN_DEVICE_MIFARE_SECTION)));
				// The section key, server IP, Wi-Fi name and password, and device date are read as
				// text; the other columns are read with getInt to match the int setters.
				info.setDev_section_key(c.getString(c.getColumnIndex(COLUMN_DEVICE_SECTION_KEY)));
				info.setServer_ip(c.getString(c.getColumnIndex(COLUMN_SERVER_IP)));
				info.setServer_port(c.getInt(c.getColumnIndex(COLUMN_SERVER_PORT)));
				info.setWiFiName(c.getString(c.getColumnIndex(COLUMN_WIFI_NAME)));
				info.setWiFiPwd(c.getString(c.getColumnIndex(COLUMN_WIFI_PWD)));
				info.setConfig_function(c.getInt(c.getColumnIndex(COLUMN_CONFIG_FUNCTION)));
				info.setDevice_date(c.getString(c.getColumnIndex(COLUMN_DEVICE_DATE)));
				info.setDev_type(c.getInt(c.getColumnIndex(COLUMN_DEVICE_TYPE)));
				info.setVersion(c.getInt(c.getColumnIndex(COLUMN_VERSION)));
			}
			c.close();
		}
		return info;
	}

	/**
	 * Removes the row for the info's user name and MAC. Only those two fields are used and the
	 * rest of the object is ignored. A null name or MAC deletes nothing.
	 */
	public void deleteDeviceSystemInfo(SystemInfoDom info) {
		MyLog.Assert(info != null);
		if (info == null || info.getUsername() == null || info.getDevMac() == null) {
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete(TABLE_NAME, COLUMN_USERNAME + "=? and " + COLUMN_DEV_MAC + "=?",
					new String[] { info.getUsername(), info.getDevMac() });
		}
	}
}
