/*
 * Checks DatabaseHelper's upgrade path. makeOldTables builds user_info and sendkey_record with one
 * row each. row flattens a query into comma-separated columns with a semicolon after each row. The
 * test compares those strings after upgrading, then checks that an old file on disk opens at the
 * current version.
 */
package com.synotor.app.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.testutil.AppTestBase;

import org.junit.Test;

import java.io.File;

public class DatabaseHelperTest extends AppTestBase {

	/** user_info and sendkey_record with the columns the version 8 and 9 upgrade steps copy. */
	private static void makeOldTables(SQLiteDatabase db) {
		db.execSQL("create table user_info(client_id TEXT, cardno TEXT, MD5 INTEGER, username TEXT,"
				+ " nickname TEXT, password TEXT, shake_button INTEGER)");
		db.execSQL("insert into user_info values('c1', '77', 1, 'ann', 'Ann', 'pw', 1)");
		db.execSQL("create table sendkey_record(dev_mac TEXT, limit_time TEXT, receiver TEXT,"
				+ " sender TEXT, send_time TEXT)");
		db.execSQL("insert into sendkey_record values('AA:BB', '2030', 'bob', 'ann', '2024')");
	}

	private static String row(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// A null column is appended as the word null.
				sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
			}
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void upgradeFromVersion8Or9KeepsUsersAndSentKeysAndOpens() {
		DatabaseHelper helper = DatabaseHelper.getInstance(app());
		// An in-memory database, so onUpgrade runs on the old tables without touching the app's
		// file.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		makeOldTables(db);
		// steps 8 and 9 copy the rows into the current tables
		helper.onUpgrade(db, 8, 10);
		assertEquals("c1,77,1,ann,Ann,pw,1;", row(db, "select client_id, cardno, MD5, username,"
				+ " nickname, password, shake_button from user_info"));
		assertEquals("AA:BB,2030,bob,ann,2024;", row(db, "select dev_mac, limit_time, receiver,"
				+ " sender, send_time from sendkey_record"));
		db.close();

		// an installed version 9 file opens on the current version
		File file = app().getDatabasePath("doormaster.db");
		// The old file is written at the path the helper is expected to open, so
		// getWritableDatabase has to take it from version 9 to 22.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		makeOldTables(old);
		old.setVersion(9);
		old.close();
		assertEquals(22, helper.getWritableDatabase().getVersion());
	}
}
