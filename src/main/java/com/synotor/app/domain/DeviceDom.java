/*
 * Holds one access device as the app sees it: its identity (SN, MAC), the user's privilege, the
 * validity window and use count, the opening method and a bitmask of supported opening functions,
 * plus the integer codes and Intent extra keys that go with these fields. The MAC and SN setters
 * normalise case, and equals and hashCode use the MAC alone, so hash-based collections treat two
 * records with the same MAC as one device. getEnable works out a usable state from the two date
 * strings when both are present and falls back to a stored flag otherwise. Static helpers decode
 * hex strings into function-name maps and floor lists, and getLibDev copies the fields the SDK
 * needs into a LibDevModel.
 */
package com.synotor.app.domain;

import com.synotor.app.services.TimerMsgConstants;
import com.synotor.sdk.LibDevModel;
import com.synotor.utils.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeviceDom {
	//用户权限类型
	public static final  int DEV_PRIVILEGE_SUPER = 1;
	public static final  int DEV_PRIVILEGE_ADMIN = 2;
	public static final  int DEV_PRIVILEGE_USER  = 4;

	//有效期类型
	public static final  int DEV_VALID_TYPE_TIME  = 1;  //时间有效期
	public static final  int DEV_VALID_TYPE_COUNTS = 2;  //次数有效期
	public static final  int DEV_VALID_TYPE_MULT = 3;  //混合有效期

	//开门方式
	public static final int DEV_OPEN_TYPE_CARD = 1;  //刷卡
	public static final int DEV_OPEN_TYPE_PWD = 2;	//用户密码
	public static final int DEV_OPEN_TYPE_PHONE = 3;  //手机
	
	//设备来源
	public static final int DEV_FROM_DISTRIBUTE = 1;  // 通过分配
	public static final int DEV_FROM_SCAN = 2;   //通过扫描
	
	//设备能开门功能
	public static final int SPUUORT_CARD_REG = 1;   //是否支持刷卡(开门)
	/**
	 * The SPUUORT values are distinct powers of two (1, 2, 4, 8, 16), so several can be OR-ed into
	 * support_fun and tested one at a time with isSupportFun; 5, for example, means card plus
	 * temporary password.
	 */
	public static final int SPUUORT_KEY_PASSWORD = 2; //是否支持长期有效密码(开门)
	public static final int SPUUORT_TMP_PASSWORD = 4; //是否支持临时密码(开门)
	public static final int SPUUORT_WEIGEN = 8;   //是否支持刷wigen卡开门)
	public static final int SPUUORT_RELAY = 16;   //是否支持继电器
	
	
	//设备是否支持WIFI
	public static final int WIFI_UNENABLE = 0;  //不支持
	public static final int WIFI_ENABLE = 1;    //支持
	
	//设备类型
	public static final int DEV_TYPE_READER              = 1;   //读头
	public static final int DEV_TYPE_ACCESS_CONTROLLER   = 2;   //二代门禁
	public static final int DEV_TYPE_LOCK                = 4;   //电子锁
	public static final int DEV_TYPE_BLUE_CONTROLLER     = 5;   //电梯控制器蓝牙版
	public static final int DEV_TYPE_CONTROLLER          = 6;   //通用控制器
	public static final int DEV_TYPE_TOUCH_SWITCH        = 7;   //触摸开关
	public static final int DEV_TYPE_QCCODE_DEVICE       = 8;   //二代二维码随机属性版
	public static final int DEV_TYPE_QRCODE_DEVICE       = 9;   //二代二维码MAC地址属性版
	public static final int DEV_TYPE_DM_DEVICE           = 10;  //DM
	public static final int DEV_TYPE_TOUCH_ACCESS        = 11;  //TOUCH门禁
	public static final int DEV_TYPE_WIFI_DM_DEVICE      = 12;  //DM WIFI
	public static final int DEV_TYPE_WIFI_ACCESS_CONTROLLER  = 13;  //门禁WIFI
	public static final int DEV_TYPE_EXT200                  = 14;  //EXT200
	/**
	 * Device type codes are plain distinct numbers, not bits, so the no-WiFi lift controller can
	 * take the free code 3 between 2 and 4.
	 */
	public static final int DEV_TYPE_LIFT_CONTROLLER_NOWIFI  = 3;   //电梯控制器（无WIFI）
	public static final int DEV_TYPE_2G_DM_DEVICE            = 15;  //2代DM
	public static final int DEV_TYPE_2G_ACCESS_CONTROLLER    = 16;   //2代门禁
	public static final int DEV_TYPE_V620_EXTEND             = 17;   //扩展设备
	
	public static final int DEV_TYPE_DM_MVDP                 = 30;   //蓝牙 MVDP
	
	//是否需要延时备份
	public static final int BACKUP_SUCCESS = 0;
	public static final int BACKUP_FAILED = 1;
	
	//设备禁用逻辑类型
	public static final int USEFUL    = 0;
	/**
	 * These three states are what getEnable returns when both dates are set.
	 */
	public static final int NOT_ARRIVED = 1;
	public static final int OUT_DATE  = 2;
	
	//设备相关intent传递参数列表
	public static final String DEVICE_TYPE             = "com.synotor.app.domain.DeviceDom.DEVICE_TYPE";             //设备类型
	/**
	 * Each key is the class's qualified name plus the field name, which keeps these extras apart
	 * from other keys put into the same bundle.
	 */
	public static final String DEV_OPEN_TYPE           = "com.synotor.app.domain.DeviceDom.DEV_OPEN_TYPE";           //开门方式
	public static final String DEV_VALID_TYPE          = "com.synotor.app.domain.DeviceDom.DEV_VALID_TYPE" ;         //有效期类型
	public static final String PRIVILEGE               = "com.synotor.app.domain.DeviceDom.PRIVILEGE";               //用户权限类型
	public static final String DEVICE_SN               = "com.synotor.app.domain.DeviceDom.DEVICE_SN";               //设备sn
	public static final String DEVICE_NAME             = "com.synotor.app.domain.DeviceDom.DEVICE_NAME";             //设备名称
	public static final String DEVICE_MANAGER_PWD      = "com.synotor.app.domain.DeviceDom.DEVICE_MANAGER_PWD";      //psw_manager
	public static final String DEV_FROM                = "com.synotor.app.domain.DeviceDom.DEV_FROM" ;               //设备来源
	public static final String DEVICE_CARD_MANAGER_OR_LOSS        = "com.synotor.app.domain.DeviceDom.DEVICE_CARD_MANAGER_OR_LOSS" ;       //是否是失卡卡号，true为失卡卡号
	public static final String DEVICE_KEY              = "com.synotor.app.domain.DeviceDom.DEVICE_KEY";              //设备key
	public static final String DEVICE_MAC              = "com.synotor.app.domain.DeviceDom.DEVICE_MAC";              //DM mac
	public static final String USER_NAME              = "com.synotor.app.domain.DeviceDom.USER_NAME";              //user_name
	public static final String DEV_SUPPORT_FUN         = "com.synotor.app.domain.DeviceDom.DEV_SUPPORT_FUN";         //设备可开方式
	public static final String DEVICE_SYC_TIME         = "com.synotor.app.domain.DeviceDom.DEVICE_SYC_TIME";         //设备同步时间
	public static final String USER_PHONE              = "com.synotor.app.domain.DeviceDom.USER_PHONE";         //用户手机号
	public static final String DEV_FROM_PHONE          = "com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE";           //分配设备给用户
	public static final String SHAKE_DISTANCE          = "com.synotor.app.domain.DeviceDom.SHAKE_DISTANCE";           //设备距离
	public static final String WIFI_SUPPORT            = "com.synotor.app.domain.DeviceDom.WIFI_SUPPORT";           //设备是否支持WIFI
	
	
	/**
	 * The String fields from here to end_date start as empty strings, so their getters return ""
	 * until set; eKey, function, cardno and reader_sn below start as null instead.
	 */
	private String username = "";           //用户名
	//设备基本类型
	private int dev_type = 0;
	//设备来源
	private int dev_res   = DEV_FROM_DISTRIBUTE;
	//分配设备用户手机号码
	private String dev_res_phone = "";
	//设备权限
	private int privilege = DEV_PRIVILEGE_USER;
	//设备SN
	private String dev_sn = "";
	//设备MAC地址
	private String dev_mac = "";
	//设备名称
	private String dev_name = "";
	//长期密码
	private String dev_password = "";
	//管理密码
	private String dev_manager_password = "";  //门锁参数密码
	//开始日期
	private String start_date = new String();
	//结束日期
	private String end_date   = new String();
	//次数
	private int use_count = 0;
	//距离
	private int open_distance = 100;
	//有效期类型
	private int verified       = DEV_VALID_TYPE_MULT;
	//开门类型
	private int open_type = DEV_OPEN_TYPE_PHONE;
	//可开门方式
	private int support_fun = 0;
	//设备支持WIFI
	private int support_wifi    = WIFI_UNENABLE;
  
	/**
	 * Starts null and is copied as is by getLibDev; getDevSupportFloor only returns floors for a
	 * key of at least 74 characters.
	 */
	private String eKey    = null;
	private String dev_type_name = "";
	private int start_floor = 0;    //起始楼层
	private int door_no     = -1;   //门号
	private int section     = -1;
	private String sectionkey    = "";    //2代DM区域KEY
	/**
	 * Hex string in the form getDevFuncMap decodes, held apart from the int bitmask support_fun.
	 */
	private String function = null;        //设备可开方式
	private String cardno   = null;
	private String reader_sn = null;
	private int dev_id = 0;
	private int back_up = BACKUP_FAILED;  //是否需要延时备份
	/**
	 * getEnable returns this stored value only when start_date or end_date is null or empty.
	 */
	private int enable = 1;   //是否可用
	public DeviceDom(){
		
	}
	public String getUsername() {
		return username;
	}
	public int getDevType() {
		return dev_type;
	}
	public void setDevType(int dev_type) {
		this.dev_type = dev_type;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getDevMac() {
		return dev_mac;
	}
	/**
	 * Upper-cases before storing, so "aa:bb" is kept as "AA:BB"; equals still ignores case and
	 * hashCode upper-cases again, so the two stay consistent.
	 */
	public void setDevMac(String dev_mac) {
		MyLog.Assert(dev_mac != null);
		this.dev_mac = dev_mac.toUpperCase();
	}
	
	public String getDevSn() {
		return dev_sn;
	}
	/**
	 * Lower-cases before storing, so "AB12" is kept as "ab12" and lookups by SN must use lower
	 * case.
	 */
	public void setDevSn(String dev_sn) {
		MyLog.Assert(dev_sn != null);
		this.dev_sn = dev_sn.toLowerCase();
	}
	public String getDevName() {
		return dev_name;
	}
	public void setDevName(String dev_name) {
		this.dev_name = dev_name;
	}
	public String getEkey() {
		return eKey;
	}
	public void setEkey(String eKey) {
		this.eKey = eKey;
	}
	
	public int getPrivilege() {
		return privilege;
	}
	public void setPrivilege(int privilege) {
		this.privilege = privilege;
	}
	public String getDevPassword() {
		return dev_password;
	}
	public void setDevPassword(String dev_password) {
		MyLog.Assert(dev_password != null);
		this.dev_password = dev_password;
	}
	
	public String getStartDate() {
		return start_date;
	}
	/**
	 * No format check here; getEnable compares this string against the clock text, so it must use
	 * the 14-digit yyyyMMddHHmmss form.
	 */
	public void setStartDate(String start_date) {
		this.start_date = start_date;
	}
	public String getEndDate() {
		return end_date;
	}
	public void setEndDate(String end_date) {
		this.end_date = end_date;
	}
	public int getUseCount() {
		return use_count;
	}
	public void setUseCount(int use_count) {
		this.use_count = use_count;
	}
	public int getOpenDistance() {
		return open_distance;
	}
	public void setOpenDistance(int open_distance) {
		this.open_distance = open_distance;
	}
	public int getVerified() {
		return verified;
	}
	public void setVerified(int verified) {
		this.verified = verified;
	}
	public int getOpenType() {
		return open_type;
	}
	public void setOpenType(int open_type) {
		this.open_type = open_type;
	}
	public int getDoor_no() {
		return door_no;
	}
	public void setDoor_no(int door_no) {
		this.door_no = door_no;
	}
	public String getFunction() {
		return function;
	}
	public void setFunction(String function) {
		this.function = function;
	}
	
	/**
	 * True when any bit of fun is set in support_fun. With support_fun 6,
	 * isSupportFun(SPUUORT_KEY_PASSWORD) gives 6 & 2 = 2, so true, and
	 * isSupportFun(SPUUORT_CARD_REG) gives 6 & 1 = 0, so false; passing 3 would be true if either
	 * bit were set.
	 */
	public boolean isSupportFun(int fun){
		return (support_fun & fun) != 0;
	}
	public int getSupportFun() {
		return support_fun;
	}
	public void setSupportFun(int support_fun) {
		this.support_fun = support_fun;
	}
	public String getReaderSn() {
		return reader_sn;
	}
	public void setReaderSn(String reader_sn) {
		MyLog.Assert(reader_sn != null);
		this.reader_sn = reader_sn;
	}
	public int getDevId() {
		return dev_id;
	}
	public void setDevId(int dev_id) {
		this.dev_id = dev_id;
	}
	public int getDevRes() {
		return dev_res;
	}
	public void setDevRes(int dev_res) {
		this.dev_res = dev_res;
	}
	
	public String getDevResPhone() {
		return dev_res_phone;
	}
	public void setDevResPhone(String dev_res_phone) {
		this.dev_res_phone = dev_res_phone;
	}
	public String getCardno() {
		return cardno;
	}
	public void setCardno(String cardno) {
		this.cardno = cardno;
	}
	public String getDevManagerPWD() {
		return dev_manager_password;
	}
	public void setDevManagerPWD(String mgrPwd) {
		this.dev_manager_password = mgrPwd;
	}
	
	public int getBackUp() {
		return back_up;
	}
	public void setBackUp(int backup) {
		this.back_up = backup;
	}
	public int getEnable() {
		// With both dates (yyyyMMddHHmmss) the state follows the clock: NOT_ARRIVED, USEFUL or OUT_DATE.
		if (start_date != null && end_date != null && !start_date.isEmpty() && !end_date.isEmpty()) {
			// A new formatter on each call avoids sharing a SimpleDateFormat, which is not
			// thread-safe; Locale.US keeps the digits ASCII so they compare with the stored
			// strings.
			String now = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).format(new java.util.Date());
			// Fixed-width digit strings sort in time order, so compareTo works as a time
			// comparison. Both bounds are inclusive: a current time equal to end_date still gives
			// USEFUL.
			return now.compareTo(start_date) < 0 ? NOT_ARRIVED : (now.compareTo(end_date) > 0 ? OUT_DATE : USEFUL);
		}
		return enable;
	}
	public void setEnable(int enable) {
		this.enable = enable;
	}
	public int getSupportWifi() {
		return support_wifi;
	}
	public void setSupportWifi(int support_wifi) {
		this.support_wifi = support_wifi;
	}
	public int getSection() {
		return section;
	}
	public void setSection(int section) {
		this.section = section;
	}
	
	public String getSectionkey() {
		return sectionkey;
	}
	public void setSectionkey(String sectionkey) {
		this.sectionkey = sectionkey;
	}
	public String getDev_type_name() {
		return dev_type_name;
	}
	public void setDev_type_name(String dev_type_name) {
		this.dev_type_name = dev_type_name;
	}
	public int getStart_floor() {
		return start_floor;
	}
	public void setStart_floor(int start_floor) {
		this.start_floor = start_floor;
	}
	@Override
	public String toString() {
		
		// Builds a one-line text for logging; it prints the stored enable field rather than the
		// state getEnable derives, and leaves out eKey, section and support_wifi.
		String device = "dev_username:" + username 
		          + " dev_type:" + dev_type 
		          + " dev_res:" + dev_res 
		          + " privilege:" + privilege
		          + " dev_sn:" + dev_sn
		          + " dev_name:" + dev_name
		          + " dev_res_phone:" + dev_res_phone
		          + " dev_mac:" + dev_mac
		          + " dev_password:" + dev_password
		          + " manager_pwd:" + dev_manager_password
		          + " cardno:" + cardno
		          + " reader_sn:" + reader_sn
		          + " dev_id:" + dev_id
		          + " start_date:" + start_date
		          + "end_date:" + end_date 
		          + " use_count:" + use_count 
		          + " open_distance:" + open_distance	 
		          + " valid_type:" + verified
		          + " open_type:" + open_type
		          + "dev_support:" + support_fun
		          + "enable" + enable
		          + "door_no" + door_no;
		
		return device;
	}
	
	
	@Override
	public boolean equals(Object o) {
		
		boolean result  = false;
		
		if (o == null) {
			return result;
		}
		
		if (this == o) {
			result = true;
		}else if(o instanceof DeviceDom){
			DeviceDom dev = (DeviceDom)o;
			// Only the MAC decides equality, ignoring case; two records that differ in name, SN or
			// dates but share a MAC are equal.
			result = dev.getDevMac().equalsIgnoreCase(dev_mac);
		}
		
		return result;
	}
	
	// Hashes the MAC in upper case, so devices that equals finds alike hash alike.
	@Override
	public int hashCode() {
		return dev_mac.toUpperCase().hashCode();
	}
	
	
	/**
	 * 将十六进制功能串转成二进制，从最低位起逐位对应 TimerMsgConstants.paramList 中的功能项，
	 * 为 1 的位表示支持该功能
	 */
	public static Map<String, String> getDevFuncMap(String function){
		Map<String, String> funcMap = new HashMap<String, String>();
		
		if (function == null || "".equals(function)) {
			return funcMap; 
		}
		String binStr = "";
		
		// Each hex digit becomes exactly four bits. "A" gives toBinaryString(10) = "1010", padded
		// to "00001010" and cut to "1010"; "3" gives "11", padded to "000011" and cut to "0011". A
		// non-hex character makes parseInt throw NumberFormatException.
		for (int i = 0; i < function.length(); i++) {
			String tmp = "0000" + Integer.toBinaryString(Integer.parseInt(function.substring(i, i+1), 16));
			binStr += tmp.substring(tmp.length() - 4);
		}
		
		int index = 0;
		// Walks from the rightmost bit, so index 0 is the lowest bit of the last hex digit. For
		// "A" ("1010") indexes 1 and 3 are set, so paramList entries 1 and 3 become keys. Bits
		// past the end of paramList are skipped, and the map values are always empty strings, so
		// only the keys carry meaning.
		for (int i = binStr.length() - 1; i >= 0; i--) {
			try {
				if (TimerMsgConstants.paramList.size() > index && "1".equals(binStr.substring(i, i + 1))) {
					funcMap.put(TimerMsgConstants.paramList.get(index), "");
				}
			} finally {
				// The index advances once per bit, whether or not the bit matched.
				index ++;
			}
		}
		
		return funcMap;
	}
	
	
	//ekey 第 54~70 位的十六进制串为楼层位图，为 1 的位对应支持的楼层
	public static ArrayList<String> getDevSupportFloor(String ekey){
		ArrayList<String> list = new ArrayList<String>();
		
		// ekey must not be null. Keys shorter than 74 characters yield an empty list, even though
		// only characters up to index 69 are read below.
		if (ekey.length() < 74) {
			return list;
		}
		
		// Characters 54 to 69 give 16 hex digits, which is 64 bits.
		String floorStr = ekey.substring(54, 70);
		
		String binStr = "";
		for (int i = 0; i < floorStr.length(); i++) {
			String tmp = "0000" + Integer.toBinaryString(Integer.parseInt(floorStr.substring(i, i+1), 16));
			binStr += tmp.substring(tmp.length() - 4);
		}
		
		
		// A floor number is the bit's distance from the right end, so the first bit is floor 63
		// and the last is floor 0, and the list comes out in descending order. If the last hex
		// digit is 5 ("0101"), bits 61 and 63 are set, giving floors "2" and "0". start_floor is
		// not added to these numbers.
		for (int i = 0; i < binStr.length(); i++) {
			if ("1".equals(binStr.substring(i, i + 1))) {
				list.add(String.valueOf(binStr.length() - i - 1));
			}
		}
		
		return list;
	}
	
	
	
	
	//获取库使用的设备
	public static LibDevModel getLibDev(DeviceDom dev){
		LibDevModel device = new LibDevModel();
		
		device.devSn      = dev.getDevSn();
		device.devMac     = dev.getDevMac();
		device.devType    = dev.getDevType();
		device.eKey       = dev.getEkey();
		device.endDate    = dev.getEndDate();
		device.openType   = dev.getOpenType();
		device.privilege  = dev.getPrivilege();
		device.startDate  = dev.getStartDate();
		device.useCount   = dev.getUseCount();
		device.verified   = dev.getVerified();
		return device;
	}
	
}
