/*
 * Stores the user's card number, sector and sector key for each company database in
 * res_users_card. The single method updates the row that matches the user name and company, and
 * inserts only when none matched, so repeated saves keep one row per pair.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.app.domain.UsersCardDom;
import com.synotor.utils.MyLog;

/**
 * The res_users_card table: the user's card and sector key for each company database.
 */
public class UsersCardData {
	/**
	 * Shared helper from DatabaseHelper.getInstance, used for the save.
	 */
	private DatabaseHelper doormasterHelper;
	public static final String TABLE_NAME = "res_users_card";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_DBNAME_COMPANY = "dbname_company";
	public static final String COLUMN_SECTION_KEY = "section_key";
	public static final String COLUMN_SECTION = "section";
	public static final String COLUMN_CARDNO = "cardno";

	public UsersCardData(Context context) {
		doormasterHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * One row per user and company: a second save for the same company replaces the first.
	 */
	public void saveUsersCardData(UsersCardDom card) {
		MyLog.Assert(card != null);
		if (card == null || card.getUsername() == null) {
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_USERNAME, card.getUsername());
			values.put(COLUMN_DBNAME_COMPANY, card.getDbname_company());
			values.put(COLUMN_SECTION_KEY, card.getSection_key());
			values.put(COLUMN_SECTION, card.getSection());
			values.put(COLUMN_CARDNO, card.getCardno());
			// ifnull on the column and "" for a null argument make null and "" count as the same
			// company. Without this, null = ? never matches and every save without a company would
			// add another row.
			String company = card.getDbname_company() == null ? "" : card.getDbname_company();
			int updated = db.update(TABLE_NAME, values, COLUMN_USERNAME + "=? and ifnull("
					+ COLUMN_DBNAME_COMPANY + ",'')=?", new String[] { card.getUsername(), company });
			// The insert's result is ignored, so a failed insert is not reported to the caller.
			if (updated == 0) {
				db.insert(TABLE_NAME, null, values);
			}
		}
	}
}
