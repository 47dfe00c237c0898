/*
 * Stores and reads messages in the message table, keyed by the receiving user's name plus the
 * message id. Each method gets the shared writable database from DatabaseHelper, runs one
 * parameterized statement and closes its cursor before returning, so nothing is cached between
 * calls. saveMessage fills the table. getSenderList and getMsgContent build a conversation list
 * and a single conversation from it. The methods that take only a sender look up the logged-in
 * user through MyApplication at call time, so they return zero or do nothing while no user name is
 * set.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.MyApplication;
import com.synotor.app.domain.MessageDom;
import com.synotor.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The message table. Methods taking only a sender work on the current user's messages.
 */
public class MessageData {
	/**
	 * Obtained once per instance from DatabaseHelper.getInstance; every method opens its database
	 * through it, and no method here closes that database.
	 */
	private DatabaseHelper doormasterHelper;
	public static final String TABLE_NAME = "message";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_SENDER = "sender";
	public static final String COLUMN_SENDER_TIME = "sender_time";
	public static final String COLUMN_MSG_IMAGE_TYPE = "msg_image_type";
	public static final String COLUMN_MSG_IMAGE_CONTENT = "msg_image_content";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_DOOR_NO = "door_no";
	public static final String COLUMN_READ = "read";//0:未读 1:已读

	public MessageData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Saves a message unless the user already has one with the same id. Returns whether it was
	 * new.
	 */
	public boolean saveMessage(MessageDom msg) {
		// The check on the next line, not this call, keeps a bad message out: it returns false for
		// null and for a message without a user name, since every row is tied to a username.
		MyLog.Assert(msg != null);
		if (msg == null || msg.getUsername() == null) {
			return false;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		// The id only counts as taken within the same user. Message 7 for user a and message 7 for
		// user b can both be stored, while a second 7 for a returns false here and leaves the
		// stored row untouched.
		Cursor c = db.rawQuery("select " + COLUMN_ID + " from " + TABLE_NAME + " where "
				+ COLUMN_USERNAME + "=? and " + COLUMN_ID + "=?",
				new String[] { msg.getUsername(), Integer.toString(msg.getId()) });
		boolean exist = c.getCount() > 0;
		c.close();
		if (exist) {
			return false;
		}
		// Every column is copied from the message as given, including read, so the caller decides
		// whether a new message starts read or unread.
		ContentValues values = new ContentValues();
		values.put(COLUMN_USERNAME, msg.getUsername());
		values.put(COLUMN_ID, msg.getId());
		values.put(COLUMN_SENDER, msg.getSender());
		values.put(COLUMN_SENDER_TIME, msg.getSendTime());
		values.put(COLUMN_MSG_IMAGE_TYPE, msg.getMsgImageType());
		values.put(COLUMN_MSG_IMAGE_CONTENT, msg.getMsgImageContent());
		values.put(COLUMN_CONTENT, msg.getContent());
		values.put(COLUMN_DOOR_NO, msg.getDoorNo());
		values.put(COLUMN_READ, msg.getRead());
		// SQLiteDatabase.insert returns -1 on failure, which becomes false; any real row id counts
		// as success.
		return db.insert(TABLE_NAME, null, values) != -1;
	}

	/**
	 * The user's senders, the one with the newest message first. Never null.
	 */
	public List<String> getSenderList(String username) {
		List<String> list = new ArrayList<String>();
		if (username != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// Grouping by sender and ordering by the largest id in each group ranks senders by
			// their newest message: with ids 3 and 9 from x and id 5 from y, x comes first because
			// 9 > 5.
			Cursor c = db.rawQuery("select " + COLUMN_SENDER + " from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? group by " + COLUMN_SENDER + " order by max("
					+ COLUMN_ID + ") desc", new String[] { username });
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
			c.close();
		}
		return list;
	}

	/**
	 * The user's messages from the sender, newest (highest id) first. Never null.
	 */
	public List<MessageDom> getMsgContent(String username, String sender) {
		List<MessageDom> list = new ArrayList<MessageDom>();
		if (username != null && sender != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// Newest is decided by the id numbers the messages came with; sender_time is only
			// copied into the result, never used to sort.
			Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_USERNAME
					+ "=? and " + COLUMN_SENDER + "=? order by " + COLUMN_ID + " desc",
					new String[] { username, sender });
			while (c.moveToNext()) {
				MessageDom msg = new MessageDom();
				// Columns are looked up by name through getColumnIndex, so the column order
				// returned by select * does not matter.
				msg.setUsername(c.getString(c.getColumnIndex(COLUMN_USERNAME)));
				msg.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
				msg.setSender(c.getString(c.getColumnIndex(COLUMN_SENDER)));
				msg.setSendTime(c.getString(c.getColumnIndex(COLUMN_SENDER_TIME)));
				msg.setMsgImageType(c.getInt(c.getColumnIndex(COLUMN_MSG_IMAGE_TYPE)));
				msg.setMsgImageContent(c.getString(c.getColumnIndex(COLUMN_MSG_IMAGE_CONTENT)));
				msg.setContent(c.getString(c.getColumnIndex(COLUMN_CONTENT)));
				msg.setDoorNo(c.getString(c.getColumnIndex(COLUMN_DOOR_NO)));
				msg.setRead(c.getInt(c.getColumnIndex(COLUMN_READ)));
				list.add(msg);
			}
			c.close();
		}
		return list;
	}

	/**
	 * Unread messages of the current user from the sender.
	 */
	public int getNotReadCount(String sender) {
		int count = 0;
		// A null user name gives 0 without touching the database.
		String username = MyApplication.getInstance().getUserName();
		if (username != null && sender != null) {
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// count(*) returns one row even when no message matches, and that row holds 0, so
			// count is set from the query in both cases.
			Cursor c = db.rawQuery("select count(*) from " + TABLE_NAME + " where "
					+ COLUMN_USERNAME + "=? and " + COLUMN_SENDER + "=? and " + COLUMN_READ
					+ "=0", new String[] { username, sender });
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		}
		return count;
	}

	/**
	 * Marks the current user's messages from the sender as read.
	 */
	public void setMsgHasRead(String sender) {
		String username = MyApplication.getInstance().getUserName();
		if (username == null || sender == null) {
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Every matching row is set to 1, including rows that were already read; the number of
		// rows changed is not returned.
		values.put(COLUMN_READ, 1);
		db.update(TABLE_NAME, values, COLUMN_USERNAME + "=? and " + COLUMN_SENDER + "=?",
				new String[] { username, sender });
	}

	/**
	 * Deletes the current user's conversation with the sender; returns the number of messages
	 * deleted.
	 */
	public int delMessageByReceiver(String sender) {
		String username = MyApplication.getInstance().getUserName();
		if (username == null || sender == null) {
			return 0;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		// Removes every message of this user and sender, read or not; db.delete returns the row
		// count, so 0 means nothing matched.
		return db.delete(TABLE_NAME, COLUMN_USERNAME + "=? and " + COLUMN_SENDER + "=?",
				new String[] { username, sender });
	}
}
