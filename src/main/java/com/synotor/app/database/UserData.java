/*
 * Keeps one user_info row per user name, holding the account fields, three on/off switches and
 * three groups of network settings. saveUserData is the only method that creates a row. Every
 * switch and settings setter goes through update, which changes an existing row and never inserts,
 * so these values can only be stored once the user has been saved. Reads go through getUser,
 * getSwitch and getInfo, which turn a missing row into null, false or a null map.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.domain.UserDom;
import com.synotor.utils.MyLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The user_info table: one row per user name, holding the account and the user's switches and
 * device network settings.
 */
public class UserData {
	/**
	 * Shared helper from DatabaseHelper.getInstance; every method gets its database from it.
	 */
	private DatabaseHelper doormasterHelper;
	public static final String TABLE_NAME = "user_info";
	public static final String COLUMN_CLIENT_ID = "client_id";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_NICKNAME = "nickname";
	public static final String COLUMN_PASSWORD = "password";
	public static final String COLUMN_IDENTITY = "identity";
	public static final String COLUMN_SHAKE_BUTTON = "shake_button";//摇一摇开关
	public static final String COLUMN_BRIGHT_SCREEN = "bright_screen";//亮屏模式
	public static final String COLUMN_AUTO_OPEN = "auto_open";//自动开门开关
	public static final String COLUMN_SERVER_IP = "server_ip";//WIFI配置的服务器
	public static final String COLUMN_SERVER_PORT = "server_port";
	public static final String COLUMN_WIFI_NAME = "wifi_name";
	public static final String COLUMN_WIFI_PSWD = "wifi_pswd";
	public static final String COLUMN_STATIC_IP = "static_ip";//设备静态IP
	public static final String COLUMN_SUBNET_MASK = "subnet_mask";
	public static final String COLUMN_GATEWAY = "gateway";
	public static final String COLUMN_DNS = "dns";
	public static final String COLUMN_DEVICE_SERVER_IP = "device_server_ip";//设备服务器IP
	public static final String COLUMN_DEVICE_SERVER_PORT = "device_server_port";

	public UserData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Inserts the user, or updates the account fields of the existing row. The switches and
	 * network settings of an existing row are kept; a new row starts with every switch off.
	 */
	public void saveUserData(UserDom user) {
		MyLog.Assert(user != null);
		if (user == null || user.getUserName() == null) {
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_CLIENT_ID, user.getClientID());
			values.put(COLUMN_NICKNAME, user.getNickName());
			values.put(COLUMN_PASSWORD, user.getPassWord());
			values.put(COLUMN_IDENTITY, user.getIdentity());
			// The row is keyed by the user name alone, so saving the same name again with a
			// different client id updates that same row.
			if (isExist(db, user.getUserName())) {
				db.update(TABLE_NAME, values, COLUMN_USERNAME + "=?",
						new String[] { user.getUserName() });
			} else {
				// username is added only on insert because the update already selects the row by
				// it.
				values.put(COLUMN_USERNAME, user.getUserName());
				// Switches start at 0, which getSwitch reads as off. The network settings are left
				// unset, and getInfo later reports them as empty strings.
				values.put(COLUMN_SHAKE_BUTTON, 0);
				values.put(COLUMN_AUTO_OPEN, 0);
				values.put(COLUMN_BRIGHT_SCREEN, 0);
				db.insert(TABLE_NAME, null, values);
			}
		}
	}

	/**
	 * Null when the user has no row.
	 */
	public UserDom getUser(String username) {
		UserDom user = null;
		if (username != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_USERNAME
					+ "=?", new String[] { username });
			// Only the account fields are copied; switch and settings columns are read through
			// their own getters.
			if (c.moveToFirst()) {
				user = new UserDom();
				user.setUserName(c.getString(c.getColumnIndex(COLUMN_USERNAME)));
				user.setClientID(c.getString(c.getColumnIndex(COLUMN_CLIENT_ID)));
				user.setNickName(c.getString(c.getColumnIndex(COLUMN_NICKNAME)));
				user.setPassWord(c.getString(c.getColumnIndex(COLUMN_PASSWORD)));
				user.setIdentity(c.getString(c.getColumnIndex(COLUMN_IDENTITY)));
			}
			c.close();
		}
		return user;
	}

	public boolean getShakeButton(String username) {
		return getSwitch(username, COLUMN_SHAKE_BUTTON);
	}

	public void setShakeButton(String username, boolean on) {
		setSwitch(username, COLUMN_SHAKE_BUTTON, on);
	}

	public boolean getAutoButton(String username) {
		return getSwitch(username, COLUMN_AUTO_OPEN);
	}

	public void setAutoButton(String username, boolean on) {
		setSwitch(username, COLUMN_AUTO_OPEN, on);
	}

	public void setBrightScreenOpen(String username, boolean on) {
		setSwitch(username, COLUMN_BRIGHT_SCREEN, on);
	}

	/**
	 * Keys server_ip, server_port, wifi_name, wifi_pswd; null when the user has no row.
	 */
	public Map<String, String> getWifiInfo(String username) {
		return getInfo(username, new String[] { COLUMN_SERVER_IP, COLUMN_SERVER_PORT,
				COLUMN_WIFI_NAME, COLUMN_WIFI_PSWD });
	}

	public void setWifiInfo(String username, String server_ip, String server_port,
			String wifi_name, String wifi_pswd) {
		// All four values are written together, so passing null for one clears that column, and
		// getWifiInfo then reports it as an empty string.
		ContentValues values = new ContentValues();
		values.put(COLUMN_SERVER_IP, server_ip);
		values.put(COLUMN_SERVER_PORT, server_port);
		values.put(COLUMN_WIFI_NAME, wifi_name);
		values.put(COLUMN_WIFI_PSWD, wifi_pswd);
		update(username, values);
	}

	/**
	 * Keys static_ip, subnet_mask, gateway, dns; null when the user has no row.
	 */
	public Map<String, String> getStaticIPInfo(String username) {
		return getInfo(username, new String[] { COLUMN_STATIC_IP, COLUMN_SUBNET_MASK,
				COLUMN_GATEWAY, COLUMN_DNS });
	}

	public void setStaticIPInfo(String username, String static_ip, String subnet_mask,
			String gateway, String dns) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATIC_IP, static_ip);
		values.put(COLUMN_SUBNET_MASK, subnet_mask);
		values.put(COLUMN_GATEWAY, gateway);
		values.put(COLUMN_DNS, dns);
		update(username, values);
	}

	/**
	 * Keys device_server_ip, device_server_port; null when the user has no row.
	 */
	public Map<String, String> getServerIPInfo(String username) {
		return getInfo(username, new String[] { COLUMN_DEVICE_SERVER_IP,
				COLUMN_DEVICE_SERVER_PORT });
	}

	/**
	 * These two arguments go into the device_server_ columns, not into server_ip and server_port,
	 * which setWifiInfo writes.
	 */
	public void setServerIPInfo(String username, String server_ip, String server_port) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_DEVICE_SERVER_IP, server_ip);
		values.put(COLUMN_DEVICE_SERVER_PORT, server_port);
		update(username, values);
	}

	/**
	 * Uses the database the caller already holds and only counts rows; saveUserData calls it right
	 * before choosing between update and insert.
	 */
	private boolean isExist(SQLiteDatabase db, String username) {
		Cursor c = db.rawQuery("select " + COLUMN_USERNAME + " from " + TABLE_NAME + " where "
				+ COLUMN_USERNAME + "=?", new String[] { username });
		boolean exist = c.getCount() > 0;
		c.close();
		return exist;
	}

	/**
	 * Only updates: a user without a row is left without one.
	 */
	private void update(String username, ContentValues values) {
		if (username == null) {
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		// When the database is not open the write is skipped without notice, as in saveUserData.
		if (db.isOpen()) {
			db.update(TABLE_NAME, values, COLUMN_USERNAME + "=?", new String[] { username });
		}
	}

	private boolean getSwitch(String username, String column) {
		boolean on = false;
		if (username != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// The column name is concatenated into the SQL, so callers pass one of the column
			// constants; only the user name goes in as a bound argument.
			Cursor c = db.rawQuery("select " + column + " from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=?", new String[] { username });
			if (c.moveToFirst()) {
				// Only the value 1 counts as on; 0, any other number or a missing row all give
				// false.
				on = c.getInt(0) == 1;
			}
			c.close();
		}
		return on;
	}

	private void setSwitch(String username, String column, boolean on) {
		ContentValues values = new ContentValues();
		values.put(column, on ? 1 : 0);
		update(username, values);
	}

	/**
	 * The row's values for the columns, a missing value read as "".
	 */
	private Map<String, String> getInfo(String username, String[] columns) {
		Map<String, String> map = null;
		if (username != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// db.query selects just the requested columns in the given order, so cursor index i
			// lines up with columns[i].
			Cursor c = db.query(TABLE_NAME, columns, COLUMN_USERNAME + "=?",
					new String[] { username }, null, null, null);
			if (c.moveToFirst()) {
				map = new HashMap<String, String>();
				for (int i = 0; i < columns.length; i++) {
					String value = c.getString(i);
					// Null becomes an empty string. For a row whose server_port is 8080 and whose
					// wifi_name was never set, the map gives "8080" for server_port and "" for
					// wifi_name.
					map.put(columns[i], value == null ? "" : value);
				}
			}
			c.close();
		}
		return map;
	}
}
