/*
 * Collects the server endpoint paths, the numeric result codes returned by the server and by
 * Bluetooth device operations, and a table that pairs result codes with string resources. When the
 * class loads, the static block copies that table into resultMap. tips then turns any result code
 * into a toast. Codes listed in the table show their own string, and all others show the
 * unknown-error text with the raw code appended. SERVER_URL is also fixed at class load, by one
 * call to ContentUtils.
 */
package com.synotor.app;

import com.dorvolin.doormaster.R;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class Constants {

	
	/**
	 * Evaluated once, when Constants is initialized, because it is static final and not a
	 * compile-time constant; a server address changed later through ContentUtils is not seen here
	 * until the process restarts.
	 */
	public static final String SERVER_URL = ContentUtils.getServerUrl();
	
	
	/**
	 * Relative paths that begin with a slash and carry no host; they are separate from SERVER_URL
	 * and are not joined to it in this class.
	 */
	public static final String COMMANDS_URL = "/doormaster/app/commands";
	public static final String CONNECTION_URL = "/doormaster/app/connection";
	public static final String MSG_URL = "/doormaster/app/rtdatas";
	public static final String UPDATE_URL = "/doormaster/app/rtdatas/result";
	public static final String USERS_URL = "/doormaster/app/users";
	public static final String VERIFYNUMS_URL = "/doormaster/app/verifynums_v1";
	/**
	 * The modify and forgot endpoints share one path and differ only in the method query
	 * parameter, so the query string is part of the constant and must not be encoded again or
	 * dropped.
	 */
	public static final String MODIFYPWD_URL ="/doormaster/app/users/userinfo/password?method=modify";
	public static final String FORGOTPWD_URL = "/doormaster/app/users/userinfo/password?method=forgot";
	public static final String SYNC_SERVER_URL = "/doormaster/app/servertime";
	public static final String GETRID_URL ="/doormaster/app/users/userinfo/rid";
	public static final String APPVERSION_URL = "/doormaster/app/versions";
	public static final String CONTROL_URL = "/doormaster/app/access/control";
	public static final String UPLOAD_CRASH_URL="/doormaster/app/file/logs";
	
	
	/**
	 * Shares the value -1 with RESULT_ERROR_CARDNO_NULL, so passing this code to tips shows the
	 * cardno_null string, not a network message.
	 */
	public static final int NETWORD_SHUTDOWN =-1;
	/**
	 * None of the server codes from here through ACCESS_NULL appear in result_id, so tips shows
	 * the unknown-error text followed by the number for each of them; for example, tips(1022)
	 * shows that text with 1022 after it.
	 */
	public static final int PHONE_NO_VERIFY = 1021;  //还未验证
	public static final int VERIFY_NUM_WRONG = 1022;  //验证码错误
	/**
	 * 408 and the 4080 to 4086 codes sit outside the 1000s block used by the other server codes;
	 * compare them by exact value, since they do not form one range.
	 */
	public static final int VERIFY_ONE_MININUTES = 408;  //一分钟发送限制
	public static final int VERIFY_OUT_TWO_ONESEC = 4080;
	public static final int VERIFY_OUT_TWO_ONEMIN = 4081;
	public static final int VERIFY_OUT_FIVE_ONEDAY = 4082;
	public static final int VERIFY_ONE_ONEMIN_ONE = 4083;
	public static final int VERIFY_FIVE_ONEDAY = 4084;
	public static final int VERIFY_OUT_FIVE_PHONE = 4085;
	public static final int VERIFY_OUT_FREQUENT = 4086;
	public static final int VERIFY_NUM_EX_VALID = 1023;  //验证码过期
	public static final int ACCOUNT_REGISETERED = 1024;  //已经注册
	public static final int FAILED_CRERATE_COUNT = 1025;  //手机用户已经超过了配置表配置的总数 
	public static final int FAILED_SEND_SMS_VERIFY = 1026;  //失败  发送验证码失败
	public static final int CHANGE_PWD_FAILED = 1027;  //修改密码失败
	public static final int CLIENT_ID_NO_EXIST = 1028;  //clientid 不存在
	public static final int PWD_FAILED = 1029;  //密码错误
	public static final int CLIENT_MSG_NOT_MATCH = 1030;  //clientid  clientMd5  不匹配
	public static final int ACCOUNT_NO_EXIST = 1031;  // 账号不存在
	public static final int ACCOUNT_INCORRECT = 1032;  //账号不正确
	public static final int BACK_UP_NO_EXIT = 1033;  // 备份信息不存在
	public static final int ACCOUNT_PWD_FAILED = 1020;
	public static final int THE_ACOUNT_HAS_SEND_KEY = 1039;
	public static final int RECEIVER_IS_NOT_EXIST = 1040;
	public static final int RECEIVE_MORE_PRIVILEGE = 1046;
	public static final int ACCESS_NULL = 1009;
	
	/**
	 * Like the other server codes, this has no table entry and falls through to the unknown-error
	 * branch of tips.
	 */
	public static final int SERVER_FAILED_PROC = 1500;  //服务端失败  解析出错
	
	/**
	 * Equal to RESULT_CALLBACK_SUCCESS, so tips(RET_SUCCESS) shows the open_success string.
	 */
	public static final int RET_SUCCESS=0;
	
	// 错误1
	public static final int RESULT_ERROR_DATA_CALLBACK_NULL	= 51;
	// 错误2
	public static final int RESULT_ERROR_NOT_SUPPORT_BLE		= -100;
	// 错误3
	public static final int RESULT_ERROR_BLE_NOT_OPEN		= -101;

	// 错误4
	public static final int RESULT_ERROR_SN_NOT_EXIST		= -102;

	// 错误5
	public static final int RESULT_ERROR_BLE_RETURN_NULL		= -103;
	// 错误6
	public static final int RESULT_ERROR_OPEN	   	= -104;

	// 错误7
	public static final int RESULT_ERROR_TIMER_OUT			= 48;

	// 错误8
	public static final int RESULT_ERROR_BLESERVICE			= 49;

	// 错误9
	public static final int RESULT_ERROR_DATA_LEN			= 50;

	// 错误10
	public static final int RESULT_ERROR_L1_REC_CMD			= 52;

	// 错误11
	public static final int RESULT_ERROR_RAND_NOT_GET		= 53;

	// 错误12
	public static final int RESULT_ERROR_RESO_PARA_CFG_CMD		= 54;

	// 错误13
	public static final int RESULT_ERROR_RESO_DATA_MANAGER_CMD	= 55;

	// 错误14
	public static final int RESULT_ERROR_OPERATING			= 264;

	// 错误101
	public static final int RESULT_ERROR_CARDNO_NULL			= -1;

	// 错误102
	public static final int RESULT_ERROR_SN_NULL				= -2;

	// 错误103
	public static final int RESULT_ERROR_MAC_NULL			= -3;

	// 错误104
	public static final int	RESULT_ERROR_E_KEY_NULL			= -4;

	// 错误105
	public static final int RESULT_ERROR_TYPE_NULL			= -5;

	// 错误106
	public static final int RESULT_ERROR_DEVICE_PRIVILEGE		= -6;

	// 错误107
	public static final int RESULT_ERROR_OPEN_WAY			= -7;

	// 错误108
	public static final int RESULT_ERROR_DEVICE_NOT_REACTION		= -105;

	// 错误109
	public static final int RESULT_ERROR_DEVICE_NOT_NEAR		= -106;

	// 错误110
	public static final int RESULT_ERROR_DEVICE_OPERATION		= -107;

	// 错误111
	public static final int RESULT_ERROR_SCAN_UNIT		= -108;

	// 错误112
	public static final int RESULT_ERROR_SCAN_TIME_BEYOND		= -109;

	// 错误113
	public static final int RESULT_ERROR_SUPER_ADMIN_EXIST		= -110;

	// 错误114
	public static final int RESULT_ERROR_DEVICE_MAC		= -111;

	// 正确回调
	public static final int	RESULT_CALLBACK_SUCCESS			= 0;

	// L1错误回调
	public static final int	RESULT_CALLBACK_ERROR_CRC		= 1;
	/**
	 * The callback codes run without gaps from 0 to 15, and every one of them has a row in
	 * result_id.
	 */
	public static final int	RESULT_CALLBACK_ERROR_FORMAT		= 2;
	public static final int	RESULT_CALLBACK_ERROR_PASSWD		= 3;
	public static final int	RESULT_CALLBACK_ERROR_POWER		= 4;
	public static final int	RESULT_CALLBACK_ERROR_DB		= 5;
	public static final int	RESULT_CALLBACK_ERROR_USER_NOT_REG	= 6;
	public static final int	RESULT_CALLBACK_ERROR_RAND_CHECK	= 7;
	public static final int	RESULT_CALLBACK_ERROR_GET_RAND	= 8;
	public static final int	RESULT_CALLBACK_ERROR_LENGTH		= 9;
	public static final int	RESULT_CALLBACK_ERROR_MODE		= 10;
	public static final int	RESULT_CALLBACK_ERROR_KEY_CHECK	= 11;
	public static final int	RESULT_CALLBACK_ERROR_UNSUPPORT	= 12;
	public static final int	RESULT_CALLBACK_ERROR_MAX_COUNT	= 13;
	public static final int RESULT_CALLBACK_NO_CARDNUMBERS = 14;
	public static final int RESULT_CALLBACK_CARDNUMBER_LENGTH_ERROR = 15;

	
	 // 结果码填入界面
    private static Map<Integer, Integer> resultMap = new HashMap<Integer, Integer>();


    /**
     * Each row is {result code, string resource id}, and the map is keyed on the first element. If
     * two rows had the same code, the later row would replace the earlier one when the map is
     * filled. To give a new code its own message, add a row here, not only a constant.
     */
    private final static int[][] result_id = {
    	{ RESULT_CALLBACK_SUCCESS, R.string.open_success },
		{ RESULT_CALLBACK_ERROR_CRC, R.string.result_callback_error_crc },
		{ RESULT_CALLBACK_ERROR_FORMAT, R.string.result_callback_error_format },
		{ RESULT_CALLBACK_ERROR_PASSWD, R.string.result_callback_error_passwd },
		{ RESULT_CALLBACK_ERROR_POWER, R.string.result_callback_error_power },
		{ RESULT_CALLBACK_ERROR_DB, R.string.result_callback_error_db },
		{ RESULT_CALLBACK_ERROR_USER_NOT_REG, R.string.result_callback_error_use_not_reg },
		{ RESULT_CALLBACK_ERROR_RAND_CHECK, R.string.result_callback_error_rand_check },
		{ RESULT_CALLBACK_ERROR_GET_RAND, R.string.result_callback_error_get_rand },
		{ RESULT_CALLBACK_ERROR_LENGTH, R.string.result_callback_error_length },
		{ RESULT_CALLBACK_ERROR_MODE, R.string.result_callback_error_mode },
		{ RESULT_CALLBACK_ERROR_KEY_CHECK, R.string.result_callback_error_key_check },
		{ RESULT_CALLBACK_ERROR_UNSUPPORT, R.string.result_callback_error_unsupport },
		{ RESULT_CALLBACK_ERROR_MAX_COUNT, R.string.result_callback_error_max_count },
		{ RESULT_CALLBACK_NO_CARDNUMBERS, R.string.read_cardno_no_card },
		{ RESULT_CALLBACK_CARDNUMBER_LENGTH_ERROR, R.string.read_cardno_read_card_error },
		{ RESULT_ERROR_TIMER_OUT, R.string.result_error_timer_out },
		{ RESULT_ERROR_BLESERVICE, R.string.result_error_bleservice },
		{ RESULT_ERROR_DATA_LEN, R.string.result_error_data_len },
		{ RESULT_ERROR_DATA_CALLBACK_NULL, R.string.result_error_data_null },
		{ RESULT_ERROR_L1_REC_CMD, R.string.result_error_l1_cmd },
		{ RESULT_ERROR_RAND_NOT_GET, R.string.result_error_rand_not_get },
		{ RESULT_ERROR_RESO_PARA_CFG_CMD, R.string.result_error_para_cfg_cmd },
		{ RESULT_ERROR_RESO_DATA_MANAGER_CMD, R.string.result_error_data_manager_cmd },
		{ RESULT_ERROR_OPERATING, R.string.opening },
		{ RESULT_ERROR_NOT_SUPPORT_BLE, R.string.ble_not_support },
		{ RESULT_ERROR_BLE_NOT_OPEN, R.string.ble_not_open },
		{ RESULT_ERROR_SN_NOT_EXIST, R.string.sn_not_exist },
		{ RESULT_ERROR_BLE_RETURN_NULL, R.string.ble_return_null },
		{ RESULT_ERROR_OPEN, R.string.open_fail },
		{ RESULT_ERROR_DEVICE_NOT_REACTION, R.string.device_not_reaction },
		{ RESULT_ERROR_DEVICE_NOT_NEAR, R.string.device_not_near },
		{ RESULT_ERROR_DEVICE_OPERATION, R.string.device_operationing },
		{ RESULT_ERROR_SCAN_UNIT, R.string.time_unit_error },
		{ RESULT_ERROR_SCAN_TIME_BEYOND, R.string.scan_time_beyond },
		{ RESULT_ERROR_SUPER_ADMIN_EXIST, R.string.super_admin_exist },
		{ RESULT_ERROR_DEVICE_MAC, R.string.device_mac_error },
		{ RESULT_ERROR_CARDNO_NULL, R.string.cardno_null },
		{ RESULT_ERROR_SN_NULL, R.string.sn_null },
		{ RESULT_ERROR_MAC_NULL, R.string.mac_null },
		{ RESULT_ERROR_E_KEY_NULL, R.string.eKey_null },
		{ RESULT_ERROR_TYPE_NULL, R.string.type_null },
		{ RESULT_ERROR_DEVICE_PRIVILEGE, R.string.privilege_null },
		{ RESULT_ERROR_OPEN_WAY, R.string.open_way_error },
		
       
    };
   

 static {
        // 填充表到map
        for (int i = 0; i < result_id.length; i++) {
            // This loop runs after resultMap and result_id are initialized only because the static
            // block comes after both declarations; static initializers run in textual order, so
            // moving this block above them would hit a null reference.
            resultMap.put(result_id[i][0], result_id[i][1]);
        }
    }
   
 
 /**
  * String keys, not ints, so callers must compare them with equals rather than ==.
  */
 static final  public  String KEY_RESOURCE_SERVER = "1";
 
 static final  public  String KEY_RESOURCE_SCAN = "2";

 static final  public  String KEY_RESOURCE_APP = "3";
  

 /**
  * Needs MyApplication.getInstance() to return a live application, because it supplies both the
  * toast context and the resources. It never throws on an unknown code; any code missing from
  * resultMap takes the else branch.
  */
 public static void tips(int result){
	 Integer rStringId=resultMap.get(result);
	 if(rStringId!=null){
		 // An int resource id is passed here, so showToast resolves the text itself; for example,
		 // tips(3) shows result_callback_error_passwd.
		 ToastUtil.showToast(MyApplication.getInstance(), rStringId.intValue());
	 }else{
		// Concatenation adds no separator, so the number follows the resource text directly. For
		// example, with code -200 the message ends in "-200".
		String unknow_error=MyApplication.getInstance().getResources().getString(R.string.unknown_error)+result;
		ToastUtil.showToast(MyApplication.getInstance(),unknow_error);
	 }
}


}
