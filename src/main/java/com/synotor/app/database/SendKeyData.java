/*
 * Keeps a local copy of sent-key records in the sendkey_record table. Rows are looked up and
 * removed by sender and device MAC. saveData appends one row per call. getSendKeyRecordList reads
 * a user's rows for one device back in insertion order. deleteData removes the rows for one
 * receiver, and clearAllData removes all of a user's rows for the device. Each write first checks
 * that the shared database from DatabaseHelper is open, and otherwise does nothing without
 * reporting it.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.domain.SendKeyRecordDom;
import com.synotor.utils.MyLog;

import java.util.ArrayList;

/**
 * The sendkey_record table: keys a user has sent for a device, cached from the server.
 */
public class SendKeyData {
	/**
	 * Shared helper from DatabaseHelper.getInstance; every method gets its database from it.
	 */
	private DatabaseHelper doormasterHelper;
	public static final String TABLE_NAME = "sendkey_record";
	public static final String COLUMN_SENDER = "sender";
	public static final String COLUMN_DEV_MAC = "dev_mac";
	public static final String COLUMN_RECEIVER = "receiver";
	public static final String COLUMN_LIMIT_TIME = "limit_time";
	public static final String COLUMN_DESCRIPTION = "desription";
	public static final String COLUMN_NICKNAME = "nickname";
	public static final String COLUMN_REMARK = "remark";
	public static final String COLUMN_PRIVILEGE = "privilege";
	public static final String COLUMN_SEND_TIME = "send_time";

	public SendKeyData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Always inserts a new row. Saving the same sender, device and receiver twice leaves two rows,
	 * which getSendKeyRecordList returns as two entries and deleteData removes together. Null
	 * fields are stored as given.
	 */
	public void saveData(SendKeyRecordDom record) {
		MyLog.Assert(record != null);
		if (record == null) {
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_SENDER, record.getSender());
			values.put(COLUMN_DEV_MAC, record.getDevMac());
			values.put(COLUMN_RECEIVER, record.getReceiver());
			values.put(COLUMN_LIMIT_TIME, record.getLimitTime());
			values.put(COLUMN_DESCRIPTION, record.getDescription());
			values.put(COLUMN_NICKNAME, record.getNickname());
			values.put(COLUMN_REMARK, record.getRemark());
			values.put(COLUMN_PRIVILEGE, record.getPrivilege());
			values.put(COLUMN_SEND_TIME, record.getSendTime());
			// The insert result is discarded, so a failed insert is not reported to the caller.
			db.insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * The keys the user sent for the device, in the order saved. Never null.
	 */
	public ArrayList<SendKeyRecordDom> getSendKeyRecordList(String username, String dev_mac) {
		ArrayList<SendKeyRecordDom> list = new ArrayList<SendKeyRecordDom>();
		if (username != null && dev_mac != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// The username argument is matched against the sender column, so this lists keys the
			// user sent. Ordering by rowid follows the order in which saveData inserted the rows;
			// send_time is returned but not used for sorting.
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_SENDER
					+ "=? and " + COLUMN_DEV_MAC + "=? order by rowid",
					new String[] { username, dev_mac });
			while (c.moveToNext()) {
				SendKeyRecordDom record = new SendKeyRecordDom();
				record.setSender(c.getString(c.getColumnIndex(COLUMN_SENDER)));
				record.setDevMac(c.getString(c.getColumnIndex(COLUMN_DEV_MAC)));
				record.setReceiver(c.getString(c.getColumnIndex(COLUMN_RECEIVER)));
				record.setLimitTime(c.getString(c.getColumnIndex(COLUMN_LIMIT_TIME)));
				record.setDescription(c.getString(c.getColumnIndex(COLUMN_DESCRIPTION)));
				record.setNickname(c.getString(c.getColumnIndex(COLUMN_NICKNAME)));
				record.setRemark(c.getString(c.getColumnIndex(COLUMN_REMARK)));
				// privilege is the only column read as an int; all the others are read as text.
				record.setPrivilege(c.getInt(c.getColumnIndex(COLUMN_PRIVILEGE)));
				record.setSendTime(c.getString(c.getColumnIndex(COLUMN_SEND_TIME)));
				list.add(record);
			}
			c.close();
		}
		return list;
	}

	/**
	 * Deletes the sender's keys to this receiver for the device.
	 */
	public void deleteData(SendKeyRecordDom record) {
		MyLog.Assert(record != null);
		// All three fields make up the where clause, so if any of them is null nothing is deleted.
		if (record == null || record.getSender() == null || record.getDevMac() == null
				|| record.getReceiver() == null) {
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			// Every row of this sender, device and receiver is removed, duplicates included; rows
			// for other receivers of the same device stay.
			db.delete(TABLE_NAME, COLUMN_SENDER + "=? and " + COLUMN_DEV_MAC + "=? and "
					+ COLUMN_RECEIVER + "=?", new String[] { record.getSender(),
					record.getDevMac(), record.getReceiver() });
		}
	}

	/**
	 * Deletes every key the user sent for the device.
	 */
	public void clearAllData(String username, String dev_mac) {
		if (username == null || dev_mac == null) {
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete(TABLE_NAME, COLUMN_SENDER + "=? and " + COLUMN_DEV_MAC + "=?",
					new String[] { username, dev_mac });
		}
	}
}
