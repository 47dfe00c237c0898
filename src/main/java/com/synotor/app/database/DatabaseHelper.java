/*
 * Creates and versions the app's local SQLite database of seven tables: user settings, devices,
 * open records, messages, device system info, sent keys and user cards. One shared helper comes
 * from getInstance. The platform calls onCreate for a new file and onUpgrade when the stored
 * version is lower than DATABASE_VERSION. Upgrades run one step per version, and most steps drop a
 * table and recreate it empty. tabIsExist checks the schema for a table, and closeDB closes the
 * shared helper's database and discards it.
 */
package com.synotor.app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synotor.app.MyApplication;
import com.synotor.utils.MyLog;

public class DatabaseHelper extends SQLiteOpenHelper {

	// 数据库名
	private static final String DB_NAME = "doormaster.db";
	// 数据库版本
	private static final int DATABASE_VERSION = 22;

	/**
	 * Every create statement here uses "if not exists", so running one against a table that
	 * already exists does nothing. A layout change only takes effect after the old table is
	 * dropped or renamed first.
	 */
	private static final String USER_INFO_TABLE =
			"create table if not exists " + "user_info" + "( " + "client_id" + " TEXT, "
					+ "username" + " TEXT, " + "nickname" + " TEXT, " + "password" + " TEXT, "
					+ "identity" + " TEXT, " + "MD5" + " INTEGER, " + "shake_button" + " INTEGER, "
					+ "bright_screen" + " INTEGER, " + "shake_distance" + " INTEGER, "
					+ "auto_distance" + " INTEGER, " + "auto_open" + " INTEGER, "
					+ "server_ip" + " TEXT, " + "server_port" + " TEXT, " + "wifi_name" + " TEXT, "
					+ "wifi_pswd" + " TEXT, " + "static_ip" + " TEXT, " + "subnet_mask" + " TEXT, "
					+ "device_server_ip" + " TEXT, " + "device_server_port" + " TEXT, " + "gateway"
					+ " TEXT, " + "dns" + " TEXT, " + "cardno" + " TEXT " + ");";

	/* 设备表 */
	private static final String DEVICEDATA =
			"create table if not exists " + "devinfo" + "( " + "username" + " TEXT, "
					+ "dev_type" + " INTEGER," + "dev_res" + " INTEGER, " + "dev_res_phone"
					+ " TEXT, " + "privilege" + " INTEGER, " + "dev_mac" + " TEXT, " + "dev_sn"
					+ " TEXT, " + "dev_name" + " TEXT, " + "dev_password" + " TEXT, "
					+ "super_manager_pwd" + " TEXT, " + "start_date" + " TEXT, " + "end_date"
					+ " TEXT, " + "use_count" + " INTEGER, " + "open_distance" + " INTEGER, "
					+ "valid_type" + " INTEGER, " + "open_type" + " INTEGER, " + "support_fun"
					+ " INTEGER, " + "support_wifi" + " INTEGER, " + "section" + " INTEGER, "
					+ "sectionkey" + " TEXT, " + "door_no" + " INTEGER, " + "e_key" + " TEXT, "
					+ "cardno" + " TEXT, " + "reader_sn" + " TEXT, " + "back_up" + " INTEGER, "
					+ "enable" + " INTEGER, " + "function" + " TEXT, " + "dev_type_name" + " TEXT, "
					+ "start_floor" + " INTEGER, " + "dev_id" + " INTEGER " + ");";

	/* 开锁记录表 */
	private static final String OPENRECORD =
			"create table if not exists " + "record" + "( " + "id" + " INTEGER PRIMARY KEY, "
					+ "dev_mac" + " TEXT, " + "dev_name" + " TEXT, " + "dev_sn" + " TEXT, "
					+ "upload_state" + " INTEGER, " + "event_time" + " TEXT, " + "action_time"
					+ " INTEGER, " + "op_time" + " INTEGER, " + "op_ret" + " INTEGER, " + "op_user"
					+ " TEXT " + ");";

	/* 短信息表 */
	private static final String MESSAGEDATA =
			"create table if not exists " + "message" + "( " + "username" + " TEXT, " + "id"
					+ " INTEGER, " + "sender" + " TEXT, " + "sender_time" + " TEXT, "
					+ "msg_image_type" + " INTEGER, " + "msg_image_content" + " TEXT, "
					+ "content" + " TEXT, " + "door_no" + " TEXT, " + "read" + " INTEGER " + ");";

	/* 设备系统信息表 */
	private static final String DEVICE_SYSTEM_INFO =
			"create table if not exists " + "device_system_info" + "( " + "username" + " TEXT, "
					+ "dev_mac" + " TEXT, " + "wiegand" + " INTEGER, " + "open_delay" + " INTEGER, "
					+ "reg_card_num" + " INTEGER, " + "reg_phone_num" + " INTEGER, "
					+ "control_way" + " INTEGER, " + "max_container" + " INTEGER, "
					+ "device_door_no" + " INTEGER, " + "device_mifare_section" + " INTEGER, "
					+ "device_section_key" + " TEXT, " + "server_ip" + " TEXT, " + "server_port"
					+ " INTEGER, " + "wifi_name" + " TEXT, " + "wifi_pwd" + " TEXT, "
					+ "config_function" + " INTEGER, " + "device_date" + " TEXT, " + "device_type"
					+ " INTEGER, " + "version" + " INTEGER " + ");";

	/* 设备发送钥匙表 */
	private static final String SENDKEY_DATA =
			"create table if not exists " + "sendkey_record" + "( " + "sender" + " TEXT, "
					+ "dev_mac" + " TEXT, " + "receiver" + " TEXT, " + "limit_time" + " TEXT, "
					+ "desription" + " TEXT, " + "nickname" + " TEXT, " + "remark" + " TEXT, "
					+ "privilege" + " INTEGER, " + "send_time" + " TEXT " + ");";

	/* 用户卡信息表 */
	private static final String RES_USERS_CARD =
			"create table if not exists " + "res_users_card" + "( " + "username" + " TEXT, "
					+ "dbname_company" + " TEXT, " + "section_key" + " TEXT, " + "section"
					+ " INTEGER, " + "cardno" + " TEXT " + ");";

	/**
	 * Created lazily by getInstance and set back to null by closeDB, so the next getInstance after
	 * a close builds a new helper.
	 */
	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	public static DatabaseHelper getInstance(Context ctx) {
		if (instance == null) {
			// The application context is stored instead of the caller's context, so the long-lived
			// shared helper keeps no reference to a short-lived caller such as an Activity.
			instance = new DatabaseHelper(ctx.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a database with no schema yet. It creates all seven tables in their
		// current layout, so a fresh install needs none of the upgrade steps.
		MyLog.debug("db version: " + db.getVersion());

		db.execSQL(USER_INFO_TABLE);
		db.execSQL(DEVICEDATA);
		db.execSQL(OPENRECORD);
		db.execSQL(MESSAGEDATA);
		db.execSQL(DEVICE_SYSTEM_INFO);
		db.execSQL(SENDKEY_DATA);
		db.execSQL(RES_USERS_CARD);

		MyLog.debug(db.getPath());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyLog.debug("db new Version" + Integer.toString(newVersion) + " old version: "
				+ Integer.toString(oldVersion));
		// Each pass applies the step that moves version i to i+1. For example, oldVersion 15 and
		// newVersion 22 run cases 15 through 21 in order. Versions with no case here, such as 1 to
		// 3, fall to default and change nothing.
		for (int i = oldVersion; i < newVersion; i++) {
			switch (i) {
				case 4:
					// The application's client id is cleared in the same step that drops the five
					// main tables and recreates them empty. All rows in those tables are lost.
					MyApplication.getInstance().setClientId(null);
					db.execSQL("drop table if exists 'user_info'");
					db.execSQL("drop table if exists 'devinfo'");
					db.execSQL("drop table if exists 'message'");
					db.execSQL("drop table if exists 'record'");
					db.execSQL("drop table if exists 'device_system_info'");
					db.execSQL(USER_INFO_TABLE);
					db.execSQL(DEVICEDATA);
					db.execSQL(OPENRECORD);
					db.execSQL(MESSAGEDATA);
					db.execSQL(DEVICE_SYSTEM_INFO);
					break;
				case 5:
					MyApplication.getInstance().setClientId(null);
					db.execSQL("drop table if exists 'user_info'");
					db.execSQL("drop table if exists 'devinfo'");
					db.execSQL("drop table if exists 'message'");
					db.execSQL("drop table if exists 'record'");
					db.execSQL("drop table if exists 'device_system_info'");
					db.execSQL(USER_INFO_TABLE);
					db.execSQL(DEVICEDATA);
					db.execSQL(OPENRECORD);
					db.execSQL(MESSAGEDATA);
					db.execSQL(DEVICE_SYSTEM_INFO);
					break;
				case 6:
					// Step 6 only adds sendkey_record. That table did not exist before this step
					// unless it was built by onCreate.
					db.execSQL(SENDKEY_DATA);
					break;
				case 7:
					// devinfo is rebuilt empty, so every stored device row is discarded.
					db.execSQL("drop table if exists 'devinfo'");
					db.execSQL(DEVICEDATA);
					break;
				case 9:
					// This is the rename, create, copy, drop pattern. Only the seven listed
					// columns move into the new user_info; every other column in a copied row is
					// left NULL.
					db.execSQL("alter table " + "user_info"
							+ " rename to temp_user;");
					db.execSQL(USER_INFO_TABLE);

					String INSERT_USERDATA =
							"insert into "
									+ "user_info"
									+ "(client_id,cardno,MD5,username,nickname,password,shake_button) select "
									+ "client_id,cardno,MD5,username,nickname,password,shake_button from temp_user";
					db.execSQL(INSERT_USERDATA);

					db.execSQL("drop table temp_user");
					// continues with the sendkey_record rebuild below
				case 8:
					MyLog.debug("alter");
					// The old sendkey_record is renamed first so the "if not exists" create below
					// really builds the new layout. Only five columns are copied, so desription,
					// nickname, remark and privilege become NULL.
					db.execSQL("alter table " + "sendkey_record" + " rename to " + "_temp_sendkey"
							+ ";");

					db.execSQL(SENDKEY_DATA);
					MyLog.debug("insert");
					String INSERT_DATA =
							"insert into sendkey_record (dev_mac, limit_time, receiver, sender, send_time) select dev_mac, limit_time, receiver, sender, send_time from _temp_sendkey";
					db.execSQL(INSERT_DATA);

					MyLog.debug("drop");
					// The temporary table is dropped only after the copy, so the old rows remain
					// readable until the insert has run.
					db.execSQL("drop table _temp_sendkey");

					break;
				case 10:
					MyApplication.getInstance().setClientId(null);
					db.execSQL("drop table if exists 'user_info'");
					db.execSQL("drop table if exists 'devinfo'");
					db.execSQL("drop table if exists 'message'");
					db.execSQL("drop table if exists 'record'");
					db.execSQL("drop table if exists 'device_system_info'");
					db.execSQL(USER_INFO_TABLE);
					db.execSQL(DEVICEDATA);
					db.execSQL(OPENRECORD);
					db.execSQL(MESSAGEDATA);
					db.execSQL(DEVICE_SYSTEM_INFO);
					MyLog.debug("database version code : 10");
					break;
				case 11:
					MyApplication.getInstance().setClientId(null);
					db.execSQL("drop table if exists 'user_info'");
					db.execSQL("drop table if exists 'devinfo'");
					db.execSQL("drop table if exists 'message'");
					db.execSQL("drop table if exists 'record'");
					db.execSQL("drop table if exists 'device_system_info'");
					db.execSQL(USER_INFO_TABLE);
					db.execSQL(DEVICEDATA);
					db.execSQL(OPENRECORD);
					db.execSQL(MESSAGEDATA);
					db.execSQL(DEVICE_SYSTEM_INFO);

					MyLog.debug("database version code : 11");
					break;
				case 12:
					// From step 12 onward the steps clear the login-complete flag instead of the
					// client id.
					MyApplication.getInstance().setCompleteLogin(false);
					db.execSQL("drop table if exists 'user_info'");
					db.execSQL("drop table if exists 'devinfo'");
					db.execSQL("drop table if exists 'message'");
					db.execSQL("drop table if exists 'record'");
					db.execSQL("drop table if exists 'device_system_info'");
					// Step 12 also drops sendkey_record and res_users_card. Apart from onCreate,
					// this is the only place res_users_card is created.
					db.execSQL("drop table if exists 'sendkey_record'");
					db.execSQL("drop table if exists 'res_users_card'");

					db.execSQL(USER_INFO_TABLE);
					db.execSQL(DEVICEDATA);
					db.execSQL(OPENRECORD);
					db.execSQL(MESSAGEDATA);
					db.execSQL(DEVICE_SYSTEM_INFO);
					db.execSQL(SENDKEY_DATA);
					db.execSQL(RES_USERS_CARD);

					MyLog.debug("database version code : 12");
					break;
				case 13:
					MyApplication.getInstance().setCompleteLogin(false);
					// Steps 13, 14 and 16 each discard all user_info rows and recreate the table
					// from the current create statement.
					db.execSQL("drop table if exists 'user_info'");
					db.execSQL(USER_INFO_TABLE);
					MyLog.debug("database version code : 13");
					break;
				case 14:
					MyApplication.getInstance().setCompleteLogin(false);
					db.execSQL("drop table if exists 'user_info'");
					db.execSQL(USER_INFO_TABLE);
					MyLog.debug("database version code : 14");
					break;
				case 15:
					MyApplication.getInstance().setCompleteLogin(false);
					db.execSQL("drop table if exists 'device_system_info'");
					db.execSQL(DEVICE_SYSTEM_INFO);
					MyLog.debug("database version code : 15");
					break;
				case 16:
					MyApplication.getInstance().setCompleteLogin(false);
					db.execSQL("drop table if exists 'user_info'");
					db.execSQL(USER_INFO_TABLE);
					MyLog.debug("database version code : 15");
					break;
				case 17:
					MyApplication.getInstance().setCompleteLogin(false);
					// Unlike the neighbouring steps, step 17 keeps user_info rows by copying them
					// into the new layout.
					UpgradeV17(db);
					break;
				case 18:
					MyApplication.getInstance().setCompleteLogin(false);
					db.execSQL("drop table if exists 'devinfo'");
					db.execSQL(DEVICEDATA);
					break;
				case 19:
					MyApplication.getInstance().setCompleteLogin(false);
					// sendkey_record is rebuilt empty here, so no sent-key rows survive this step.
					db.execSQL("drop table if exists 'sendkey_record'");
					db.execSQL(SENDKEY_DATA);
					break;
				case 20:
					MyApplication.getInstance().setCompleteLogin(false);
					db.execSQL("drop table if exists 'device_system_info'");
					db.execSQL(DEVICE_SYSTEM_INFO);
					MyLog.debug("database version code : 20");
					break;
				case 21:
					MyApplication.getInstance().setCompleteLogin(false);
					db.execSQL("drop table if exists 'devinfo'");
					db.execSQL(DEVICEDATA);
					MyLog.debug("database version code : 21");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 判断表是否存在
	 * 
	 * @param tabName 表名
	 * @return 是否存在
	 */
	public boolean tabIsExist(String tabName) {
		// Returns false for a null name, and also when the query fails, because the exception is
		// only logged.
		boolean result = false;
		if (tabName == null) {
			return false;
		}
		try {
			// Opening the writable database can trigger onCreate or onUpgrade if that has not
			// happened yet.
			SQLiteDatabase db = this.getWritableDatabase();
			String sql =
					"select count(*) as c from sqlite_master where type ='table' and name =?;";
			// The name is trimmed and passed as a bound argument. For example, " message " is
			// looked up as "message", and the matching sqlite_master row gives count 1.
			Cursor cursor = db.rawQuery(sql, new String[] { tabName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				// sqlite_master holds one row per table name, so any positive count means the
				// table exists.
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
			MyLog.debug(e.getMessage());
		}
		return result;
	}

	/**
	 * Acts on the shared instance rather than on this object. Any exception while closing is
	 * printed and ignored, and the reference is still cleared.
	 */
	public void closeDB() {
		if (instance != null) {
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}

	/**
	 * The new user_info has 22 columns, but only 19 are copied. password, device_server_ip and
	 * device_server_port are NULL in every copied row.
	 */
	private void UpgradeV17(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();

		sb.append(" ALTER TABLE ");
		sb.append("user_info");
		sb.append(" RENAME TO ");
		sb.append("temp_");
		sb.append("user_info");

		// The rename must come before the create, otherwise the "if not exists" create would keep
		// the old layout.
		db.execSQL(sb.toString());

		db.execSQL(USER_INFO_TABLE);

		StringBuilder sb1 = new StringBuilder();
		sb1.append("INSERT INTO ");
		sb1.append("user_info");
		sb1.append("(client_id,username,nickname,identity,MD5,shake_button,"
				+ "bright_screen,shake_distance,auto_distance,auto_open,server_ip,"
				+ "server_port,wifi_name,wifi_pswd,static_ip,subnet_mask,gateway,dns,cardno)");
		sb1.append(" SELECT ");
		// The select needs every listed column to exist in the old table. If one is absent,
		// execSQL throws and the upgrade stops at this step.
		sb1.append("client_id,username,nickname,identity,MD5,shake_button,bright_screen,shake_distance,"
				+ "auto_distance,auto_open,server_ip,server_port,wifi_name,wifi_pswd,static_ip,subnet_mask,gateway,dns,cardno");
		sb1.append(" FROM ");
		sb1.append("temp_user_info");
		db.execSQL(sb1.toString());

		StringBuilder sb2 = new StringBuilder();
		// The temporary copy is dropped last, after its rows have been inserted into the new
		// user_info.
		sb2.append(" DROP TABLE ");
		sb2.append("temp_user_info");
		db.execSQL(sb2.toString());
	}
}
