/*
 * Collects the string keys and values used to build and read JSON messages, grouped as device
 * function names, response and operation-record fields, key and reader fields, and notification
 * attachment fields, plus two int time-type codes. Many constants share one string: RECORD_DEV_SN,
 * STATE_DEV_SN, KEY_DEV_SN, READER_DEV_SN and MSG_ATTACH_DEV_SN are all "dev_sn". Choosing among
 * them therefore changes no field name on the wire.
 */
package com.synotor.app.services;

import java.util.ArrayList;
import java.util.List;

public class TimerMsgConstants {
	/*==================== device functions  ================================*/
	public static String DEV_FUNC_WIEGAND = "wiegand_setting";
	/**
	 * The DEV_FUNC fields are static but not final. paramList below copies their values at class
	 * initialization, so a later reassignment does not change the list.
	 */
	public static String DEV_FUNC_CARD_MANAGE = "card_manage";
	public static String DEV_FUNC_CARD_LOSS = "card_loss";
	public static String DEV_FUNC_SYNC_TIME = "sync_time";
	public static String DEV_FUNC_TEMP_PWD = "temp_pwd";
	public static String DEV_FUNC_TEMP_QRCODE = "temp_qrcode";
	public static String DEV_FUNC_MODIFY_PWD = "modify_pwd";
	public static String DEV_FUNC_CLEAR_DATA = "clear_data";
	public static String DEV_FUNC_READ_SECTIONKEY = "read_sectionkey";
	public static String DEV_FUNC_LOCK_SETTING = "lock_setting";
	
	/**
	 * Filled by an instance initializer of an anonymous ArrayList subclass, holding the ten
	 * function names in declaration order from wiegand_setting to lock_setting. The list stays
	 * mutable, so any caller can add or remove entries for every other user.
	 */
	public static List<String> paramList = new ArrayList<String>() {
		{
			add(TimerMsgConstants.DEV_FUNC_WIEGAND);
			add(TimerMsgConstants.DEV_FUNC_CARD_MANAGE);
			add(TimerMsgConstants.DEV_FUNC_CARD_LOSS);
			add(TimerMsgConstants.DEV_FUNC_SYNC_TIME);
			add(TimerMsgConstants.DEV_FUNC_TEMP_PWD);
			add(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE);
			add(TimerMsgConstants.DEV_FUNC_MODIFY_PWD);
			add(TimerMsgConstants.DEV_FUNC_CLEAR_DATA);
			add(TimerMsgConstants.DEV_FUNC_READ_SECTIONKEY);
			add(TimerMsgConstants.DEV_FUNC_LOCK_SETTING);
		}
	};
	
	
	/*==================== msg response  ================================*/
	public static final String MSG = "msg";
	
	/*==================== log response  =================================*/
	public static final String RECORD_DEV_SN = "dev_sn";
	/**
	 * Field names of an operation record, from device identity (RECORD_DEV_SN above) through the
	 * result, the operating user and the three times.
	 */
	public static final String RECORD_DEV_MAC = "dev_mac";
	public static final String RECORD_DEV_NAME = "dev_name";
	public static final String RECORD_OP_RET = "op_ret";
	public static final String RECORD_OP_TIME = "op_time";
	public static final String RECORD_OP_USER = "op_user";      //操作用户
	public static final String RECORD_EVENT_TIME = "event_time";
	public static final String RECORD_ACTION_TIME = "action_time";
	
	/**
	 * These are int codes, not JSON keys; apart from paramList they are the only constants here
	 * that are not strings.
	 */
	public static final int GREENWICH_TIME = 0;
	public static final int SERVICE_TIME = 1; //服务器本地时间
	
	public static final String STATUS = "status";
	public static final String RET = "ret";
	public static final String READER = "reader";
	
	/**
	 * ShakeOpenService's key-delete command uses DATA together with CLIENT_ID, RESOURCE (with the
	 * value KEY) and OPERATION. Its single data entry uses COMM_ID, KEY_DEV_SN and KEY_RECIEVER.
	 */
	public static final String DATA = "data";
	
	public static final String KEY = "key";
	public static final String RESOURCE = "resource";
	public static final String PRIVILEGE = "privilege";
	public static final String SECTION = "section";
	public static final String SECTIONKEY = "sectionkey";
	public static final String REMARK = "remark";
	public static final String CLIENT_ID = "client_id";
	public static final String TIME_TYPE = "time_type";
	public static final String NICK_NAME = "nickname";
	public static final String COMM_ID = "comm_id";
	public static final String SERVER_TIME = "server_time";
	public static final String START_FLOOR = "start_floor";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String GET_DEV_STATE = "get_all";
	/**
	 * SERVER_DATE is the one capitalized value, "Date", among lowercase keys.
	 */
	public static final String SERVER_DATE = "Date";
	
	public static final String STATE_DOOR = "door";
	public static final String STATE_LOCK = "lock";
	public static final String STATE_ALARM = "alarm";
	public static final String STATE_DEV_SN = "dev_sn";
	
	public static final String RET_MSG = "msg";
	
	// local definition
	public static final String OPERATION = "operation";
	/**
	 * KEY_ fields name the parts of a key record. KEY_RESOURCE is "key_resource", distinct from
	 * RESOURCE ("resource"). KEY_DEV_PRI shares "privilege" with PRIVILEGE and READER_PRIVILEGE.
	 */
	public static final String KEY_DEV_SN = "dev_sn";
	public static final String KEY_DEV_NAME = "dev_name";
	public static final String KEY_DEV_TYPE = "dev_type";
	public static final String KEY_DEV_MAC = "dev_mac";
	public static final String KEY_START_DATE = "start_date";
	public static final String KEY_END_DATE = "end_date";
	public static final String KEY_OPEN_TYPE = "open_type";
	public static final String KEY_OPEN_PWD = "open_pwd";
	public static final String KEY_BACKUP_PWD = "backup_pwd";
	public static final String KEY_RESOURCE = "key_resource";
	public static final String KEY_RES_INDENTITY = "res_identity";
	public static final String KEY_EKEY = "ekey";
	public static final String KEY_USER_COUNT = "use_count";
	public static final String KEY_VERIFIED = "verified";
	public static final String KEY_SENDER = "sender";
	public static final String KEY_RECIEVER = "receiver";
	public static final String KEY_CREATE_DATE = "create_date";
	public static final String KEY_USER = "key_user";
	public static final String KEY_DEV_PRI = "privilege";
	public static final String KEY_REMARK = "remark";
	
	// READER local definition
	public static final String READER_SN = "reader_sn";
	/**
	 * READER_ fields repeat many KEY_ values, such as "dev_sn", "dev_mac", "ekey" and "use_count",
	 * and add reader-only ones such as reader_sn, door_no and function.
	 */
	public static final String READER_MAC = "reader_mac";
	public static final String READER_DEV_NAME = "dev_name";
	public static final String READER_DEV_SN = "dev_sn";
	public static final String READER_SHOW_NAME = "show_name";
	public static final String READER_DOOR_NO = "door_no";
	public static final String READER_PRIVILEGE = "privilege";
	public static final String READER_DEV_TYPE = "dev_type";
	public static final String READER_START_DATE = "start_date";
	public static final String READER_END_DATE = "end_date";
	public static final String READER_OPEN_TYPE = "open_type";
	public static final String READER_VERIFIED = "verified";
	public static final String READER_USE_COUNT = "use_count";
	public static final String READER_EKEY = "ekey";
	public static final String READER_DEV_ID = "dev_id";
	public static final String READER_DEV_MAC = "dev_mac";
	public static final String READER_OPEN_PWD = "open_pwd";
	public static final String READER_OPERATION = "operation";
	/**
	 * These are values to put under READER_OPERATION, not keys; READER_OPERATION and OPERATION are
	 * both "operation".
	 */
	public static final String READER_OPERATION_ADD = "add";
	public static final String READER_OPERATION_DEL = "delete";
	public static final String READER_ENCRYPTION = "encryption";
	public static final String READER_SUPPORT_WIFI = "network";
	public static final String READER_DBNAME_COMPANY = "dbname_company";
	public static final String READER_DEV_FUNCTION = "function";
	public static final String READER_CARD_NO = "cardno";
	public static final String READER_DEV_RES = "key_resource";
	
	/**
	 * Fields of a notification message. The MSG_ATTACH names mark data carried with a message, and
	 * several reuse other keys' strings, such as "section", "sectionkey" and "dbname_company".
	 */
	public static final String MSG_SENDER = "sender"; //发送者
	public static final String MSG_SEND_TIME = "send_time"; //发送时间
	public static final String MSG_CONTENT = "content"; //通知内容
	public static final String MSG_ATTACH_SECTION = "section";
	public static final String MSG_ATTACH_SECTIONKEY = "sectionkey";
	public static final String MSG_ATTACH_DEV_SN = "dev_sn";
	public static final String MSG_ATTACH_DOOR_NO = "door_no";
	public static final String MSG_ATTACH_CARDNO = "cardno";
	public static final String MSG_ATTACH_AUTO_UPLOAD = "auto_upload_event";
	public static final String MSG_ATTACH_CONTENT = "attach_content"; //附带的数据
	public static final String MSG_ATTACH_QRCODE_IMG = "qrcode_img"; 
	public static final String MSG_ATTACH_REQUEST_OPEN = "request_open";
	public static final String MSG_ATTACH_DEL_USERINFO = "del_userinfo";
	public static final String MSG_ATTACH_UPDATE_DEV = "update_dev";
	public static final String MSG_ATTACH_CARD_SECTION_KEY = "card_section_key";
	public static final String MSG_ATTACH_NEW_CARDNO = "new_cardno";
	public static final String MSG_ATTACH_DBNAME_COMPANY = "dbname_company";
	public static final String MSG_SHOW_MSG = "show_msg"; //是否显示消息数据
}
