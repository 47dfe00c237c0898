/*
 * Writes and reads door-opening records in the record table. saveRecord stores one RecordDom and
 * leaves the id to the table. getRecordList reads back the rows whose op_user matches a user name,
 * highest id first, each as a new RecordDom. Both methods get the shared database from
 * DatabaseHelper on every call.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.domain.RecordDom;
import com.synotor.utils.MyLog;

import java.util.ArrayList;

/**
 * The record table: door openings made from this phone; op_user holds the user name.
 */
public class OpenRecordData {
	/**
	 * Shared helper from DatabaseHelper.getInstance; both methods get their database from it.
	 */
	private DatabaseHelper doormasterHelper;
	public static final String TABLE_NAME = "record";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_DEV_MAC = "dev_mac";
	public static final String COLUMN_DEV_NAME = "dev_name";
	public static final String COLUMN_DEV_SN = "dev_sn";
	public static final String COLUMN_UPLOAD_STATE = "upload_state";//0:未上传 1:已上传
	public static final String COLUMN_EVENT_TIME = "event_time";
	public static final String COLUMN_ACTION_TIME = "action_time";
	public static final String COLUMN_OP_TIME = "op_time";
	public static final String COLUMN_OP_RET = "op_ret";
	public static final String COLUMN_OP_USER = "op_user";

	public OpenRecordData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Adds a record; the table numbers it. Returns the new id, or -1.
	 */
	public long saveRecord(RecordDom record) {
		MyLog.Assert(record != null);
		if (record == null) {
			return -1;
		}
		// The id column is left out of the values so it takes whatever the table assigns, and
		// getRecordList sorts on that number.
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_DEV_MAC, record.getDevMac());
		values.put(COLUMN_DEV_NAME, record.getDevName());
		values.put(COLUMN_DEV_SN, record.getDevSn());
		// upload_state is stored exactly as the record holds it; nothing in this class changes it
		// after the insert.
		values.put(COLUMN_UPLOAD_STATE, record.getUploadState());
		values.put(COLUMN_EVENT_TIME, record.getEventTime());
		values.put(COLUMN_ACTION_TIME, record.getActionTime());
		values.put(COLUMN_OP_TIME, record.getOpTime());
		values.put(COLUMN_OP_RET, record.getOpRet());
		values.put(COLUMN_OP_USER, record.getOpUser());
		return db.insert(TABLE_NAME, null, values);
	}

	/**
	 * The user's records, newest first. Never null.
	 */
	public ArrayList<RecordDom> getRecordList(String username) {
		ArrayList<RecordDom> list = new ArrayList<RecordDom>();
		if (username != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// Rows are matched on op_user, so a record saved with a null op_user is never returned
			// for any user name.
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_OP_USER
					+ "=? order by " + COLUMN_ID + " desc", new String[] { username });
			while (c.moveToNext()) {
				// The id column comes back from select * but is not copied, because RecordDom has
				// no field for it.
				RecordDom record = new RecordDom();
				record.setDevMac(c.getString(c.getColumnIndex(COLUMN_DEV_MAC)));
				record.setDevName(c.getString(c.getColumnIndex(COLUMN_DEV_NAME)));
				record.setDevSn(c.getString(c.getColumnIndex(COLUMN_DEV_SN)));
				record.setUploadState(c.getInt(c.getColumnIndex(COLUMN_UPLOAD_STATE)));
				record.setEventTime(c.getString(c.getColumnIndex(COLUMN_EVENT_TIME)));
				// event_time is read as text, while action_time, op_time and op_ret are read as
				// ints, matching the RecordDom setter types.
				record.setActionTime(c.getInt(c.getColumnIndex(COLUMN_ACTION_TIME)));
				record.setOpTime(c.getInt(c.getColumnIndex(COLUMN_OP_TIME)));
				record.setOpRet(c.getInt(c.getColumnIndex(COLUMN_OP_RET)));
				record.setOpUser(c.getString(c.getColumnIndex(COLUMN_OP_USER)));
				list.add(record);
			}
			c.close();
		}
		return list;
	}
}
