/*
 * Stores and reads device records for each account in the SQLite table "devinfo", one row per
 * device keyed in practice by username, serial number and MAC. Writes turn a DeviceDom into column
 * values through getContentValues, or bind its fields one by one in the batch insert. Reads turn
 * each cursor row back into a DeviceDom through getDeviceByCursor. Every method gets its
 * connection from the shared static helper set by the constructor, so a DeviceData must be
 * constructed before any call. Both write paths force the enable column to 0 whenever either date
 * is missing.
 */
package com.synotor.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.synotor.app.MyApplication;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SystemInfoDom;
import com.synotor.utils.MyLog;

import java.util.ArrayList;

public class DeviceData {
	/**
	 * Static, so every construction of DeviceData replaces the helper that all instances use.
	 */
	private static DatabaseHelper doormasterHelper;
	public static final String TABLE_NAME = "devinfo";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_DEV_TYPE = "dev_type";//控制器or门禁
	public static final String COLUMN_DEV_RES = "dev_res";//控制器or门禁资源号（门禁没有）
	public static final String COLUMN_DEV_RES_PHONE = "dev_res_phone";//控制器门禁手机号
	public static final String COLUMN_DEV_PRIVILEGE = "privilege";//账户与该设备关联的权限
	
	public static final String COLUMN_DEV_MAC = "dev_mac";
	public static final String COLUMN_DEV_SN = "dev_sn";
	public static final String COLUMN_DEV_NAME = "dev_name";
	public static final String COLUMN_DEV_PASSWORD = "dev_password";
	public static final String COLUMN_DEV_MANAGER_PWD = "super_manager_pwd";//设备管理员密码
	
	public static final String COLUMN_START_DATE = "start_date";
	public static final String COLUMN_END_DATE = "end_date";
	public static final String COLUMN_USE_COUNT = "use_count";
	public static final String COLUMN_OPEN_DISTANCCE = "open_distance";
	/**
	 * Holds the DeviceDom "verified" value: written from getVerified and read back into
	 * setVerified.
	 */
	public static final String COLUMN_VALID_TYPE = "valid_type";
	public static final String COLUMN_OPEN_TYPE = "open_type";
	public static final String COLUMN_SUPPORT_FUN = "support_fun";
	public static final String COLUMN_SUPPORT_WIFI = "support_wifi";
	public static final String COLUMN_DEV_ID = "dev_id";
	public static final String COLUMN_READER_SN = "reader_sn";
	public static final String COLUMN_CARDNO = "cardno";
	public static final String COLUMN_BACK_UP = "back_up";
	public static final String COLUMN_ENABLE = "enable";//权限的有效性 0:无效 1：有效
	public static final String COLUMN_DEV_FUNCTION = "function";
	public static final String COLUMN_DOOR_NO = "door_no";
	public static final String COLUMN_SECTION = "section";
	public static final String COLUMN_SECTIONKEY = "sectionkey";
	public static final String COLUMN_EKEY = "e_key";
	public static final String COLUMN_DEV_TYPE_NAME = "dev_type_name";
	public static final String COLUMN_START_FLOOR = "start_floor";
	
	
	/**
	 * Must run before any other method; each method dereferences the static helper this assigns.
	 */
	public DeviceData(Context context){
		doormasterHelper = DatabaseHelper.getInstance(context);
	}
	
	
	/**
	 * 保存设备
	 * @param device
	 */
	public void saveDevice(DeviceDom device){
		// 检查设备名
		if ((device.getDevName() == null) || device.getDevName().equals("")) {
			//若没有设备名字 则以SN代替
			device.setDevName(device.getDevSn());
		}
		// If the database is not open, the method does nothing: no insert, no update and no
		// system-info record.
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if(db.isOpen()){
			// A device counts as present only when username, serial number and MAC all match; a
			// record with the same serial but a different MAC is inserted as a new row.
			String sql="select * from "+TABLE_NAME+" where "+COLUMN_USERNAME+"=? and "+COLUMN_DEV_SN+"=? and "+COLUMN_DEV_MAC+"=?";
			
			Cursor c = db.rawQuery(sql, new String[]{
					device.getUsername(),device.getDevSn(),device.getDevMac()});
			ContentValues values = getContentValues(device);
			// Only the insert branch creates the matching system-info record, so saving the same
			// device again updates the row without creating another system-info entry.
			if(c.getCount() == 0){
				db.insert(TABLE_NAME, null, values);
				initSysInfo(device);//初始化系统配置表
			}else{
				sql="username=? and dev_sn=? and dev_mac=?";
				db.update(TABLE_NAME, values, sql, new String[]{
						device.getUsername(),device.getDevSn(),device.getDevMac(),});
			}
			// Closed after the write because the row count had to be read before choosing between
			// insert and update.
			c.close();
		}
	}
	
	/**
	 * 批量保存设备
	 * @param list
	 * @return
	 */
	public boolean saveDevice(ArrayList<DeviceDom> list){
		// A null or empty list returns false without opening the database.
		if((list != null) && (list.size() > 0)){
			SQLiteDatabase db = null;
			SQLiteStatement stat = null;
			// Thirty columns and thirty placeholders. The 1-based index used in each bind call
			// below must match a column's position here, so a column added or moved must change
			// both lists together.
			String sql ="insert into devinfo"
					+"("
					+DeviceData.COLUMN_USERNAME+","
					+DeviceData.COLUMN_DEV_TYPE+","
					+DeviceData.COLUMN_DEV_RES+","
					+DeviceData.COLUMN_DEV_RES_PHONE+","
					+DeviceData.COLUMN_DEV_PRIVILEGE+","
					
					+DeviceData.COLUMN_DEV_MAC+","
					+DeviceData.COLUMN_DEV_SN+","
					+DeviceData.COLUMN_DEV_NAME+","
					+DeviceData.COLUMN_DEV_PASSWORD+","
					+DeviceData.COLUMN_DEV_MANAGER_PWD+","
	
					+DeviceData.COLUMN_START_DATE+","
					+DeviceData.COLUMN_END_DATE+","
					+DeviceData.COLUMN_USE_COUNT+","
					+DeviceData.COLUMN_OPEN_DISTANCCE+","
					+DeviceData.COLUMN_VALID_TYPE+","
	
					+DeviceData.COLUMN_OPEN_TYPE+","
					+DeviceData.COLUMN_SUPPORT_FUN+","
					+DeviceData.COLUMN_SUPPORT_WIFI+","
					+DeviceData.COLUMN_SECTION+","
					+DeviceData.COLUMN_SECTIONKEY+","
					
					+DeviceData.COLUMN_DOOR_NO+","
					+DeviceData.COLUMN_EKEY+","
					+DeviceData.COLUMN_CARDNO+","
					+DeviceData.COLUMN_READER_SN+","
					+DeviceData.COLUMN_BACK_UP+","
					
					
					+DeviceData.COLUMN_ENABLE+","
					+DeviceData.COLUMN_DEV_FUNCTION+","
					+DeviceData.COLUMN_DEV_TYPE_NAME+","
					+DeviceData.COLUMN_START_FLOOR+","
					+DeviceData.COLUMN_DEV_ID
					+")"
					+" values("
					+"?,"//COLUMN_USERNAME
					+"?,"//COLUMN_DEV_TYPE
					+"?,"//COLUMN_DEV_RES
					+"?,"//COLUMN_DEV_RES_PHONE
					+"?,"//COLUMN_DEV_PRIVILEGE
					
					+"?,"//COLUMN_DEV_MAC
					+"?,"//COLUMN_DEV_SN
					+"?,"//COLUMN_DEV_NAME
					+"?,"//COLUMN_DEV_PASSWORD
					+"?,"//COLUMN_DEV_MANAGER_PWD
					
					+"?,"//COLUMN_START_DATE
					+"?,"//COLUMN_END_DATE
					+"?,"//COLUMN_USE_COUNT
					+"?,"//COLUMN_OPEN_DISTANCCE
					+"?,"//COLUMN_VALID_TYPE
					
					+"?,"//COLUMN_OPEN_TYPE
					+"?,"//COLUMN_SUPPORT_FUN
					+"?,"//COLUMN_SUPPORT_WIFI
					+"?,"//COLUMN_SECTION
					+"?,"//COLUMN_SECTIONKEY
					
					+"?,"//COLUMN_DOOR_NO
					+"?,"//COLUMN_EKEY
					+"?,"//COLUMN_CARDNO
					+"?,"//COLUMN_READER_SN
					+"?,"//COLUMN_BACK_UP
					+"?,"//COLUMN_ENABLE
					+"?,"//COLUMN_DEV_FUNCTION
					+"?,"//COLUMN_DEV_TYPE_NAME
					+"?,"//COLUMN_START_FLOOR
					+"?"//COLUMN_DEV_ID
					+")";
			
			// Unlike the single-device save, no existing row is looked up, so each entry is always
			// inserted, and initSysInfo is not called for these devices.
			try {
				//第一步：获取连接	
				db = doormasterHelper.getWritableDatabase();	
				// Compiled once and reused for every device; each loop pass overwrites all thirty
				// bindings before executing.
				stat = db.compileStatement(sql);
				//第二步：开启事务
				db.beginTransaction();
				//第三部，遍历执行
				for(DeviceDom dom : list){
					// 检查设备名
					if ((dom.getDevName() == null) || dom.getDevName().equals("")) {
						//若没有设备名字 则以SN代替
						dom.setDevName(dom.getDevSn());
					}
					
					// bindString throws IllegalArgumentException on null, so any null string field
					// (phone, password, card number and so on) ends up in the catch below and the
					// whole batch returns false.
					stat.bindString(1, dom.getUsername());
					stat.bindLong(2, dom.getDevType());
					stat.bindLong(3, dom.getDevRes());
					stat.bindString(4, dom.getDevResPhone());
					stat.bindLong(5, dom.getPrivilege());
					stat.bindString(6, dom.getDevMac());
					stat.bindString(7, dom.getDevSn());
					stat.bindString(8, dom.getDevName());
					stat.bindString(9, dom.getDevPassword());
					stat.bindString(10, dom.getDevManagerPWD());

					stat.bindString(11, dom.getStartDate());
					stat.bindString(12, dom.getEndDate());
					stat.bindLong(13, dom.getUseCount());
					stat.bindLong(14, dom.getOpenDistance());
					// Index 15 is valid_type, filled from getVerified, matching the read side.
					stat.bindLong(15, dom.getVerified());
					stat.bindLong(16, dom.getOpenType());
					stat.bindLong(17, dom.getSupportFun());
					stat.bindLong(18, dom.getSupportWifi());
					stat.bindLong(19, dom.getSection());
					stat.bindString(20, dom.getSectionkey());
					
					stat.bindLong(21, dom.getDoor_no());
					stat.bindString(22, dom.getEkey());
					stat.bindString(23, dom.getCardno());
					stat.bindString(24, dom.getReaderSn());
					stat.bindLong(25, dom.getBackUp());
					
					// Same enable rule as getContentValues. For example, start date set and end
					// date empty binds 0, whatever getEnable returns; only when both dates are
					// non-empty is getEnable stored.
					String cp_start_date = dom.getStartDate();
					String cp_end_date = dom.getEndDate();
					if(cp_start_date == null || cp_end_date ==null || cp_start_date.isEmpty() || cp_end_date.isEmpty()){
						stat.bindLong(26, 0);
					}else{
						stat.bindLong(26, dom.getEnable());
					}
					stat.bindString(27, dom.getFunction());
					stat.bindString(28, dom.getDev_type_name());
					stat.bindLong(29, dom.getStart_floor());
					stat.bindLong(30, dom.getDevId());
					
					// executeInsert returns -1 on failure. Returning here skips
					// setTransactionSuccessful, so endTransaction in the finally block rolls back
					// every row inserted earlier in this batch.
					long nRet = stat.executeInsert();
					if(nRet < 0){
						return false;
					}
				}
				//事务成功
				db.setTransactionSuccessful();
				// The finally block still runs after this return, ending the transaction, which
				// then commits.
				return true;
				
			} catch (Exception e) {
				// After an exception the transaction was never marked successful, so it rolls back
				// and execution falls through to return false.
				e.printStackTrace();
			}finally{
				// The statement is closed before the transaction ends and the database is closed.
				if(stat != null){
					stat.close();
				}
				// db is still null if getWritableDatabase threw, so there is no transaction to
				// end.
				if(db != null){
					try {
						//事务结束
						db.endTransaction();
						db.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reached for an empty or null list and after any caught exception.
		return false;
	}
	
	/**
	 * 更新设备，door_no用
	 * @param dev_sn
	 * @param dev_name
	 * @param db_company
	 * @param door_no
	 */
	public void updateDevice(String dev_sn, String dev_name ,String db_company,int door_no){
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if(db.isOpen()){
			// Matches on the logged-in application user and serial number only, with no MAC, so
			// every row for that serial is updated together.
			String sql="select * from "+TABLE_NAME+" where "+COLUMN_USERNAME+"=? and "+COLUMN_DEV_SN+"=?";
			
			Cursor c = db.rawQuery(sql,new String[]{
					MyApplication.getInstance().getUserName(),dev_sn});
			
			ContentValues values = new ContentValues();
			// A null or empty name leaves the stored name unchanged on update.
			if(dev_name != null && dev_name.length() > 0){
				values.put(COLUMN_DEV_NAME, dev_name);
			}
			// Only -1 through 255 is written. For example, door_no 3 is stored, while 256 or -2
			// leaves the column out of the values.
			if(door_no >= -1 && door_no < 256){
				values.put(COLUMN_DOOR_NO, door_no);
			}
			if(c.getCount() == 0){
				db.insert(TABLE_NAME, null, values);
				
			}else{
				// Uses the same two keys as the query above, so this updates exactly the rows that
				// were counted.
				sql="username=? and dev_sn=?";
				db.update(TABLE_NAME, values, sql, new String[]{
						MyApplication.getInstance().getUserName(),dev_sn});
			}
			c.close();
		}
	}
	
	//初始化系统表
	private void initSysInfo(DeviceDom dom){
		// Takes the username from the application, not from the saved device, and the MAC from the
		// device.
		SystemInfoDom sysDom = new SystemInfoDom();
		sysDom.setUsername(MyApplication.getInstance().getUserName());
		sysDom.setDevMac(dom.getDevMac());
		SystemInfoData sysData = new SystemInfoData(MyApplication.getInstance());
		sysData.saveSystemINfo(sysDom);
	}
	/**
	 * Deletes only the row matching all three keys. A null username, serial or MAC returns without
	 * touching the database, after MyLog.Assert has reported the null.
	 */
	public void deleteDevice(String username,DeviceDom dom){
		MyLog.Assert(dom != null);
		MyLog.Assert(username != null);
		if((username == null) || (dom.getDevSn() == null) || (dom.getDevMac()==null)){
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if(db.isOpen()){
			String sql="username=? and dev_sn=? and dev_mac=?";
			db.delete(TABLE_NAME, sql, new String[]{
					username,dom.getDevSn(),dom.getDevMac()});
		}
	}
	
	/**
	 * Removes every device row of this account in one delete.
	 */
	public void clearAllDevice(String username){
		MyLog.Assert(username != null);
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if(db.isOpen()){
			String sql="username=?";
			
			
			db.delete(TABLE_NAME, sql, new String[]{username});
		}
	}
	
	/**
	 * Update only: when no row matches username, serial and MAC, nothing is written. A null key
	 * returns silently.
	 */
	public void updateDevice(DeviceDom device){
		MyLog.Assert(device != null);
		if((device.getUsername() == null) || (device.getDevSn() == null) || (device.getDevMac() == null)){
			return;
		}
		
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if(db.isOpen()){

			// Because getContentValues omits an empty section key and a door number below -1,
			// those stored columns keep their previous values here.
			ContentValues values = getContentValues(device);
			String sql="username=? and dev_sn=? and dev_mac=?";
			db.update(TABLE_NAME, values, sql, new String[]{
					device.getUsername(),device.getDevSn(),device.getDevMac()});
		}
	}
	/**
	 * Writes the same card number into every device row of the account.
	 */
	public void updateUserCardno(String username, String cardno){
		MyLog.Assert(username != null);
		MyLog.Assert(cardno != null);
		if((username == null) || (cardno == null)){
			return;
		}
		SQLiteDatabase db = doormasterHelper.getWritableDatabase();
		if(db.isOpen()){

			ContentValues values = new ContentValues();
			values.put(COLUMN_CARDNO, cardno);
			
			String sql="username=?";
			db.update(TABLE_NAME, values, sql, new String[]{
					username});
		}
	}
	
	/**
	 * Returns the account's devices whose type is DEV_TYPE_ACCESS_CONTROLLER, whose backup state
	 * is BACKUP_FAILED and whose privilege is DEV_PRIVILEGE_SUPER. It returns null, not an empty
	 * list, when none match or the username is null.
	 */
	public ArrayList<DeviceDom> getBackUpDev(String username){
		ArrayList<DeviceDom> dom = null;
		if(username != null){
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			// rawQuery takes only string arguments, so the integer constants are turned into their
			// decimal text.
			String type = Integer.toString(DeviceDom.DEV_TYPE_ACCESS_CONTROLLER);
			String backup = Integer.toString(DeviceDom.BACKUP_FAILED);
			String dev_privilege = Integer.toString(DeviceDom.DEV_PRIVILEGE_SUPER);
			String sql="select * from "+TABLE_NAME+
					" where "+ COLUMN_USERNAME+"=? "
					+"and "+COLUMN_DEV_TYPE+"=? "
					+"and "+COLUMN_BACK_UP+"=? "
					+"and "+COLUMN_DEV_PRIVILEGE+"=?";
			Cursor c = db.rawQuery(sql, new String[]{
					username,type,backup,dev_privilege});
			
			if(c.getCount() != 0){
				if(c.moveToFirst()){
					dom = new ArrayList<DeviceDom>();
					while(!c.isAfterLast()){
						DeviceDom dev = getDeviceByCursor(c);
						
						// Logs each device that is returned.
						MyLog.debug(" device----"+dev.toString());
						dom.add(dev);
						c.moveToNext();
					}
				}
				
			}
			c.close();
		}
		return dom;
	}
	
	/**
	 * All devices of one account. Returns null rather than an empty list when the username is null
	 * or no row matches.
	 */
	public ArrayList<DeviceDom> getDeviceList(String username){
		ArrayList<DeviceDom> list = null;
		if(username != null){
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			String sql="select * from "+TABLE_NAME+" where "+ COLUMN_USERNAME+"=?";
			Cursor c = db.rawQuery(sql, new String[]{username});
			
			if(c.getCount() != 0){
				if(c.moveToFirst()){
					list = new ArrayList<DeviceDom>();
					while(!c.isAfterLast()){
						DeviceDom dom = getDeviceByCursor(c);
			
						list.add(dom);
						c.moveToNext();
					}
				}
			}
			c.close();
		}
		return list;
	}
	
	/**
	 * If several rows share all three keys, the loop keeps overwriting, so the last row read is
	 * returned. Returns null if any argument is null or nothing matches.
	 */
	public DeviceDom getDevice(String username,String dev_sn,String dev_mac){
		DeviceDom dom = null;
		if(username != null && (dev_sn != null) && (dev_mac != null)){
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			String sql="select * from "+TABLE_NAME+" where "+ COLUMN_USERNAME+"=? and "+COLUMN_DEV_SN+"=? and "+COLUMN_DEV_MAC+"=?";
			Cursor c = db.rawQuery(sql, new String[]{username,dev_sn,dev_mac});
			
			if(c.getCount() != 0){
				if(c.moveToFirst()){
					while(!c.isAfterLast()){
						dom = getDeviceByCursor(c);
						c.moveToNext();
					}
				}
			}
			c.close();
			
		}
		return dom;
	}
	/**
	 * 获取一个设备
	 * @param username
	 * @param dev_sn
	 * @return
	 */
	public DeviceDom getDevice(String username,String dev_sn){
		// Looks up by username and serial only; when several MACs share the serial, the last row
		// read wins.
		DeviceDom dom = null;
		if(username != null && (dev_sn != null)){
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			String sql="select * from "+TABLE_NAME+" where "+ COLUMN_USERNAME+"=? and "+COLUMN_DEV_SN+"=?";
			Cursor c = db.rawQuery(sql, new String[]{username,dev_sn});
			if(c.getCount() != 0){
				if(c.moveToFirst()){
					while(!c.isAfterLast()){
						dom = getDeviceByCursor(c);
						c.moveToNext();
					}
				}
			}
			c.close();
		}
		return dom;
	}
	/**
	 * 获取设备集合
	 * @param username
	 * @param dev_sn
	 * @return
	 */
	public ArrayList<DeviceDom> getDeviceList(String username,String dev_sn){
		// Unlike the single-argument list method, the list is created as soon as the count is
		// non-zero. The result is null only for null arguments or no matching rows.
		ArrayList<DeviceDom> dev = null;
		if(username != null && (dev_sn != null)){
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			String sql="select * from "+TABLE_NAME+" where "+ COLUMN_USERNAME+"=? and "+COLUMN_DEV_SN+"=?";
			Cursor c = db.rawQuery(sql, new String[]{username,dev_sn});
			if(c.getCount() != 0){
				dev = new ArrayList<DeviceDom>();
				if(c.moveToFirst()){
					while(!c.isAfterLast()){
						DeviceDom devDom = getDeviceByCursor(c);
						dev.add(devDom);
						c.moveToNext();
					}
				}
			}
			c.close();
		}
		return dev;
	}
	
	/**
	 * Matches on username and MAC regardless of serial; with several matches the last row read is
	 * returned.
	 */
	public DeviceDom getDeviceByMac(String username,String dev_mac){
		DeviceDom dom = null;
		if(username != null && (dev_mac != null)){
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			String sql="select * from "+TABLE_NAME+" where "+ COLUMN_USERNAME+"=? and "+COLUMN_DEV_MAC+"=?";
			Cursor c = db.rawQuery(sql, new String[]{username,dev_mac});
			if(c.getCount() != 0){
				if(c.moveToFirst()){
					while(!c.isAfterLast()){
						dom = getDeviceByCursor(c);
						c.moveToNext();
					}
				}
			}
			c.close();
		}
		return dom;
	}
	
	/**
	 * Runs the same query as getDevice(username, dev_sn) and returns the same last-row result.
	 */
	public DeviceDom getDeviceBySn(String username,String dev_sn){
		DeviceDom dom = null;
		if(username != null && (dev_sn != null)){
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			String sql="select * from "+TABLE_NAME+" where "+ COLUMN_USERNAME+"=? and "+COLUMN_DEV_SN+"=?";
			Cursor c = db.rawQuery(sql, new String[]{username,dev_sn});
			if(c.getCount() != 0){
				if(c.moveToFirst()){
					while(!c.isAfterLast()){
						dom = getDeviceByCursor(c);
						c.moveToNext();
					}
				}
			}
			c.close();
		}
		return dom;
	}

	/**
	 * True when at least one row for the account has this MAC; null arguments give false without a
	 * query.
	 */
	public boolean isExist(String username,String dev_mac){
		boolean bRet = false;
		if(username != null && (dev_mac != null)){
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			String sql="select * from "+TABLE_NAME+" where "+ COLUMN_USERNAME+"=? and "+COLUMN_DEV_MAC+"=?";
			Cursor c = db.rawQuery(sql, new String[]{username,dev_mac});
			if(c.getCount() != 0){
				bRet = true;
			}
			c.close();
		}
		
		return bRet;
	}
	/**
	 * Same check as isExist, keyed on serial number instead of MAC.
	 */
	public boolean isExistDev_sn(String username,String dev_sn){
		boolean bRet = false;
		if(username != null && (dev_sn != null)){
			SQLiteDatabase db = doormasterHelper.getWritableDatabase();
			String sql="select * from "+TABLE_NAME+" where "+ COLUMN_USERNAME+"=? and "+COLUMN_DEV_SN+"=?";
			Cursor c = db.rawQuery(sql, new String[]{username,dev_sn});
			if(c.getCount() != 0){
				bRet = true;
			}
			c.close();
		}
		
		return bRet;
	}
	/**
	 * 通过游标构造一个设备实体
	 * @param c
	 * @return
	 */
	private DeviceDom getDeviceByCursor(Cursor c){
		// Reads the cursor's current row only; callers position the cursor and advance it
		// themselves.
		DeviceDom device = new DeviceDom();
		device.setUsername(c.getString(c.getColumnIndex(COLUMN_USERNAME)));
		
		device.setDevType(c.getInt(c.getColumnIndex(COLUMN_DEV_TYPE)));
		device.setDevRes(c.getInt(c.getColumnIndex(COLUMN_DEV_RES)));
		device.setDevResPhone(c.getString(c.getColumnIndex(COLUMN_DEV_RES_PHONE)));
		device.setPrivilege(c.getInt(c.getColumnIndex(COLUMN_DEV_PRIVILEGE)));
		
		device.setDevSn(c.getString(c.getColumnIndex(COLUMN_DEV_SN)));
		device.setDevMac(c.getString(c.getColumnIndex(COLUMN_DEV_MAC)));
		device.setDevName(c.getString(c.getColumnIndex(COLUMN_DEV_NAME)));
		device.setDevPassword(c.getString(c.getColumnIndex(COLUMN_DEV_PASSWORD)));
		device.setDevManagerPWD(c.getString(c.getColumnIndex(COLUMN_DEV_MANAGER_PWD)));
		
		device.setStartDate(c.getString(c.getColumnIndex(COLUMN_START_DATE)));
		device.setEndDate(c.getString(c.getColumnIndex(COLUMN_END_DATE)));
		device.setUseCount(c.getInt(c.getColumnIndex(COLUMN_USE_COUNT)));
		device.setOpenDistance(c.getInt(c.getColumnIndex(COLUMN_OPEN_DISTANCCE)));
		// valid_type goes into the verified field, the reverse of how it is written.
		device.setVerified(c.getInt(c.getColumnIndex(COLUMN_VALID_TYPE)));//验证方式，
		device.setOpenType(c.getInt(c.getColumnIndex(COLUMN_OPEN_TYPE)));
		device.setSupportFun(c.getInt(c.getColumnIndex(COLUMN_SUPPORT_FUN)));
		device.setSupportWifi(c.getInt(c.getColumnIndex(COLUMN_SUPPORT_WIFI)));
		device.setCardno(c.getString(c.getColumnIndex(COLUMN_CARDNO)));
	
		device.setReaderSn(c.getString(c.getColumnIndex(COLUMN_READER_SN)));
		device.setDevId(c.getInt(c.getColumnIndex(COLUMN_DEV_ID)));
		device.setBackUp(c.getInt(c.getColumnIndex(COLUMN_BACK_UP)));
		device.setEnable(c.getInt(c.getColumnIndex(COLUMN_ENABLE)));
		device.setFunction(c.getString(c.getColumnIndex(COLUMN_DEV_FUNCTION)));
		
		device.setDoor_no(c.getInt(c.getColumnIndex(COLUMN_DOOR_NO)));
		device.setSection(c.getInt(c.getColumnIndex(COLUMN_SECTION)));
		device.setSectionkey(c.getString(c.getColumnIndex(COLUMN_SECTIONKEY)));
		device.setEkey(c.getString(c.getColumnIndex(COLUMN_EKEY)));
		device.setDev_type_name(c.getString(c.getColumnIndex(COLUMN_DEV_TYPE_NAME)));
		device.setStart_floor(c.getInt(c.getColumnIndex(COLUMN_START_FLOOR)));
		return device;
	}
	
	/**
	 * Builds the column values shared by the single save and the full update. The section key and
	 * door number are included only when set, so an update leaves the stored values in place.
	 */
	private ContentValues getContentValues(DeviceDom device){
		ContentValues values = new ContentValues();
		values.put(COLUMN_USERNAME, device.getUsername());
		
		values.put(COLUMN_DEV_TYPE, device.getDevType());
		values.put(COLUMN_DEV_RES, device.getDevRes());
		values.put(COLUMN_DEV_RES_PHONE, device.getDevResPhone());
		values.put(COLUMN_DEV_PRIVILEGE, device.getPrivilege());
		
		values.put(COLUMN_DEV_MAC, device.getDevMac());
		values.put(COLUMN_DEV_SN, device.getDevSn());
		values.put(COLUMN_DEV_NAME, device.getDevName());
		values.put(COLUMN_DEV_PASSWORD, device.getDevPassword());
		values.put(COLUMN_DEV_MANAGER_PWD, device.getDevManagerPWD());
		
		values.put(COLUMN_START_DATE, device.getStartDate());
		values.put(COLUMN_END_DATE, device.getEndDate());
		values.put(COLUMN_USE_COUNT, device.getUseCount());
		values.put(COLUMN_OPEN_DISTANCCE, device.getOpenDistance());
		values.put(COLUMN_VALID_TYPE, device.getVerified());
	
		values.put(COLUMN_OPEN_TYPE, device.getOpenType());
		values.put(COLUMN_SUPPORT_FUN, device.getSupportFun());
		values.put(COLUMN_SUPPORT_WIFI, device.getSupportWifi());
		values.put(COLUMN_DEV_ID, device.getDevId());
		values.put(COLUMN_READER_SN, device.getReaderSn());
		values.put(COLUMN_CARDNO, device.getCardno());
		values.put(COLUMN_BACK_UP, device.getBackUp());
		values.put(COLUMN_DEV_FUNCTION, device.getFunction());
		values.put(COLUMN_EKEY, device.getEkey());
		
		
		// Captured here and checked after the section key and door number are added, for the
		// enable rule below.
		String cp_start_date = device.getStartDate();
		
		values.put(COLUMN_SECTION, device.getSection());
		// A null or empty key is left out, so an insert gets the column default and an update
		// keeps the stored key.
		if(device.getSectionkey() != null && device.getSectionkey().length() > 0){
			values.put(COLUMN_SECTIONKEY, device.getSectionkey());
		}
		
		// Values below -1 are left out. For example, -2 leaves the column untouched on update,
		// while -1 is stored.
		if(device.getDoor_no() >= -1){
			values.put(COLUMN_DOOR_NO, device.getDoor_no());
		}
		
		
		String cp_end_date = device.getEndDate();
		// The enable flag is stored as 0 unless both dates are non-empty. For example, a null end
		// date stores 0 even when getEnable returns 1.
		if(cp_start_date == null || cp_end_date ==null || cp_start_date.isEmpty() || cp_end_date.isEmpty()){
			values.put(COLUMN_ENABLE, 0);
		}else{
			values.put(COLUMN_ENABLE, device.getEnable());
		}
		values.put(COLUMN_DEV_TYPE_NAME, device.getDev_type_name());
		values.put(COLUMN_START_FLOOR, device.getStart_floor());
		
		return values;
	}
	
	
}
