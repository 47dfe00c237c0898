/*
 * Shows a door device's system configuration and lets the user fetch it again through the device
 * SDK. onCreate finds the device by user name, serial and MAC from the intent. It loads the cached
 * SystemInfoDom for that user and MAC, and initView fills the screen from it. A button click
 * builds a LibDevModel and calls LibDevModel.getDeviceConfig, whose callback moves to the UI
 * thread. On success, resetView turns the result Bundle into a new SystemInfoDom, refreshes the
 * views and saves it, then a background thread posts the device version to the server.
 * setConfigParam is shared by both paths for the server, WiFi, password-type and date rows, and
 * the Bluetooth service is bound in onStart and unbound in onStop.
 */
package com.synotor.app.task;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.SystemInfoData;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SystemInfoDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceSystemInfo extends Activity
{
	private final static String TAG = "GetDeviceSystemInfo";
	/**
	 * Set by conn when the service connects; it is null before that, after a disconnect, or when
	 * initialize() fails.
	 */
	private BluetoothLeService mLeService;
	private TextView mTitle,mWieGand,mOpenDelay,mRecordCardsNums,mRecordPhoneNums;
	private TextView mDevSwitch,mMaxContainer,mMark,mDevSysVerion,mDeviceId;
	private TextView mDeviceSection,mDeviceSectionKey,mDeviceType,mDeviceServer;
	private TextView mDeviceWiFiName,mDeviceWiFiPwd,mDevicePwdType,mDeviceDate,mDeviceLEDType,mDeviceElect;
	private ImageButton mBack;
	private ImageButton mImgScan;
	private Button mBtGetSys;
	private LinearLayout mLySystemInfo,mLyWiegand,mLyOpenDelay,mLyCardsNumbers,mLyPhoneNumbers,mLyUserContainer,
	mLyDeviceButton,mLySystemVersion,mLyDeviceId,mLyDeviceSection,mLyDeviceSectionKey,mLyDeviceDeviceType;
	private LinearLayout mLyDeviceServer,mLyDeviceWiFiName,mLyDeviceWiFiPwd,mLyDevicePwdType,mLyDeviceDate,mLyDeviceElect;
	/**
	 * Loaded once in onCreate; read later by the click handler, the upload thread and resetView,
	 * which checks its privilege.
	 */
	private DeviceDom device; 
	/**
	 * The same connection object is passed to bindService in initService and to unbindService in
	 * onStop, so the two calls pair up.
	 */
	private ServiceConnection conn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast to LocalBinder works only because the service is bound in the same process
			// and returns its local binder.
			mLeService = ((BluetoothLeService.LocalBinder) service).getService(GetDeviceSystemInfo.this);
			MyLog.debug("mLeService onServiceConnected mService= " + mLeService);
			// On failure the reference is dropped, so the activity keeps no handle to an
			// uninitialised service.
			if (!mLeService.initialize())
			{
				MyLog.error("mLeService Unable to initialize Bluetooth");
				mLeService = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mLeService = null;
		}
	};
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_get_system_info);
		Intent intent = getIntent();
		// One Bundle lives for the whole activity, and each click overwrites the same three keys
		// in it.
		final Bundle bundle = new Bundle();
		//获取设备
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		final String username = MyApplication.getInstance().getUserName();
		final String dev_sn = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
		final String dev_mac = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");
		// The device is matched on the logged-in user name plus the serial and MAC extras from the
		// intent.
		device = deviceData.getDevice(username, dev_sn, dev_mac);
		// Returning here skips initView and every listener, so the layout is shown with no data
		// and no working buttons.
		if (device == null) {
			MyLog.error("device == null");
			return;
		}
		final String comm_key = device.getDevPassword();
		
		SystemInfoData systemData = new SystemInfoData(MyApplication.getInstance());
		// Cached values keyed by user and MAC; resetView saves a record carrying that user name
		// and MAC after each successful fetch.
		SystemInfoDom systeminfo = systemData.getDeviceSystemInfo(username, dev_mac);
		initView(systeminfo,device);
		// setResult only hands work to runOnUiThread, because every step that follows touches
		// views.
		final LibInterface.ManagerCallback getSysCallback = new LibInterface.ManagerCallback() {
			@Override
			public void setResult(final int result, final Bundle bundle) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs for success and failure alike: it hides the progress mark that the
						// click handler showed and relabels the button for another try.
						mMark.setVisibility(View.GONE);
						mBtGetSys.setText(R.string.activity_device_get_system_info_touch_again);
						// Result 0 is success; any other code is shown to the user through
						// Constants.tips.
						if (result == 0) {
							MyLog.Assert(bundle != null);
							resetView(bundle,dev_mac);
							mLySystemInfo.setVisibility(View.VISIBLE);
						} else {
							Constants.tips(result);
							// a failed fetch has no version to upload
							return;
						}
						
						//上传设备软件版本号到服务器
						Thread uploadDeviceVersionThread = new Thread(new Runnable() {
							public void run() {
								JSONObject json = new JSONObject();
								try {
									//添加 客户端编号
									json.put("client_id", MyApplication.getInstance().getClientId());
									//添加 操作行为(PUT更新)
									json.put("operation", "PUT");
									//添加 资源 device
									json.put("resource", "device");
									
									JSONObject data = new JSONObject();
									
									data.put("dev_sn", device.getDevSn());
									// Here bundle is setResult's parameter, not the Bundle built
									// in onCreate; the integer version is sent as a decimal
									// string, so 23 becomes "23".
									data.put("version", bundle.getInt("com.synotor.sdk.ConstantsUtils.DEV_VERSION")+"");
									json.put("data", data);
									
									String url = Constants.SERVER_URL + Constants.COMMANDS_URL;
									
									Log.d("json", "json:"+json.toString());
									
									// The server's reply is only logged. Nothing on screen depends
									// on it, and only JSONException is caught.
									JSONObject uploadResult = MyHttpClient.connectPost(url, json);
									
									Log.e("bensontest", "上传版本结果：" + uploadResult);
								} catch (JSONException e) {
									Log.e(TAG, e.getLocalizedMessage());
								}
							}
						});
						uploadDeviceVersionThread.start();
					}
				});
			}
		};
		mBtGetSys.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				MyLog.debug("coming mBtGetSys");
				// Fills the shared Bundle with the device key, the device's source and a source
				// phone before the SDK call.
				bundle.putString("com.synotor.app.domain.DeviceDom.DEVICE_KEY", comm_key);
				bundle.putInt("com.synotor.app.domain.DeviceDom.DEV_FROM", device.getDevRes());
				String username = MyApplication.getInstance().getUserName();
				UserData userData = new UserData(MyApplication.getInstance());
				UserDom user = userData.getUser(username);
				// With no source phone stored on the device, the logged-in user's identity is used
				// instead.
				if (device.getDevResPhone() == null) {
					MyLog.debug(user.getIdentity());
					bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE", user.getIdentity());
				} else {
					bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE", device.getDevResPhone());
				}
				LibDevModel libDev = getLibDev(device);
				// The return value only reports whether the request started. On 0 the real result
				// arrives later through getSysCallback, so the "getting" mark stays visible until
				// then.
				int ret = LibDevModel.getDeviceConfig(GetDeviceSystemInfo.this, libDev, getSysCallback);
				if (ret == 0) {
					mMark.setVisibility(View.VISIBLE);
				} else {
					Constants.tips(ret);
				}
			}
		});
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Looks up every view once, chooses rows by device type, then fills the values from the cached
	 * record. onCreate needs this before attaching listeners, because mBtGetSys and mBack are
	 * assigned here.
	 */
	private void initView(SystemInfoDom systeminfo, DeviceDom device) {
		MyLog.Assert(systeminfo != null);
		mTitle = (TextView) findViewById(R.id.ib_frag_title);
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mImgScan = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		mBtGetSys = (Button) findViewById(R.id.bt_device_get_system_info);
		mLySystemInfo = (LinearLayout) findViewById(R.id.ly_device_system_info);
		mLyWiegand = (LinearLayout) findViewById(R.id.ly_get_device_wiegand);
		mLyOpenDelay = (LinearLayout) findViewById(R.id.ly_get_device_open_delay);
		mLyCardsNumbers = (LinearLayout) findViewById(R.id.ly_get_device_cards_numbers);
		mLyPhoneNumbers = (LinearLayout) findViewById(R.id.ly_get_device_phone_numbers);
		mLyUserContainer = (LinearLayout) findViewById(R.id.ly_get_device_user_container);
		mLyDeviceButton = (LinearLayout) findViewById(R.id.ly_get_device_device_button);
		mLySystemVersion = (LinearLayout) findViewById(R.id.ly_get_device_system_version);
		mLyDeviceId = (LinearLayout) findViewById(R.id.ly_get_device_id_button);
		mLyDeviceSection = (LinearLayout) findViewById(R.id.ly_get_device_mifare_button);
		mLyDeviceSectionKey = (LinearLayout) findViewById(R.id.ly_get_device_section_key_button);
		mLyDeviceDeviceType = (LinearLayout) findViewById(R.id.ly_get_device_type_button);
		mLyDeviceServer = (LinearLayout) findViewById(R.id.ly_get_device_server_button);
		mLyDeviceWiFiName = (LinearLayout) findViewById(R.id.ly_get_device_wifi_name_button);
		mLyDeviceWiFiPwd = (LinearLayout) findViewById(R.id.ly_get_device_wifi_pwd_button);
		mLyDevicePwdType = (LinearLayout) findViewById(R.id.ly_get_device_pwd_type_button);
		mLyDeviceDate = (LinearLayout) findViewById(R.id.ly_get_device_date_button);
		mLyDeviceElect = (LinearLayout) findViewById(R.id.ly_get_device_elect_button);
		
		mMark = (TextView) findViewById(R.id.tv_device_getting_system);
		mWieGand = (TextView) findViewById(R.id.tv_device_get_system_wiegand);
		mOpenDelay = (TextView) findViewById(R.id.tv_device_get_system_open_delay);
		mRecordCardsNums = (TextView) findViewById(R.id.tv_device_get_system_cards_numbers);
		mRecordPhoneNums = (TextView) findViewById(R.id.tv_device_get_system_phone_numbers);
		mMaxContainer = (TextView) findViewById(R.id.tv_device_get_system_max_user_container);
		mDevSwitch = (TextView) findViewById(R.id.tv_device_get_system_device_button);
		mDevSysVerion = (TextView) findViewById(R.id.tv_device_get_system_version);
		mDeviceId = (TextView) findViewById(R.id.tv_device_get_id_button);
		mDeviceSection = (TextView) findViewById(R.id.tv_device_get_section_device_button);
		mDeviceSectionKey = (TextView) findViewById(R.id.tv_device_get_section_key_button);
		mDeviceType = (TextView) findViewById(R.id.tv_device_get_device_type_button);
		mDeviceServer = (TextView) findViewById(R.id.tv_device_get_device_server_ip_button);
		mDeviceWiFiName = (TextView) findViewById(R.id.tv_device_get_device_wifi_name_button);
		mDeviceWiFiPwd = (TextView) findViewById(R.id.tv_device_get_device_wifi_pwd_button);
		mDevicePwdType = (TextView) findViewById(R.id.tv_device_get_device_pwd_type_button);
		mDeviceDate = (TextView) findViewById(R.id.tv_device_get_device_date_button);
		mDeviceLEDType = (TextView) findViewById(R.id.tv_device_get_device_led_type);
		mDeviceElect = (TextView) findViewById(R.id.tv_device_get_device_elect_button);
		
		// Types 1, 3 and 9 get only the Wiegand row. Any other type gets open delay, card count,
		// phone count, user capacity and switch rows instead of Wiegand.
		if (device.getDevType() == 1 ||
				device.getDevType() == 3 ||
				device.getDevType() == 9) {
			mLyWiegand.setVisibility(View.VISIBLE);
		} else {
			mLyOpenDelay.setVisibility(View.VISIBLE);
			mLyCardsNumbers.setVisibility(View.VISIBLE);
			mLyPhoneNumbers.setVisibility(View.VISIBLE);
			mLyUserContainer.setVisibility(View.VISIBLE);
			mLyDeviceButton.setVisibility(View.VISIBLE);
		}
		// Without a cached record, the whole info panel stays hidden until a fetch succeeds.
		if (systeminfo == null) {
			mLySystemInfo.setVisibility(View.GONE);
		} else {
			mWieGand.setText(MyApplication.getInstance().getResources().getString(R.string.activity_device_set_dev_Wiegand) + Integer.toString(systeminfo.getWiegand()));
			mOpenDelay.setText(Integer.toString(systeminfo.getOpenDelay()));
			mRecordCardsNums.setText(Integer.toString(systeminfo.getRegCardNum()));
			// Control way 1 shows the electric-button label; every other value shows the
			// electric-lock label.
			if (systeminfo.getControlWay() == 1) {
				mDevSwitch.setText(R.string.activity_device_set_dev_electric_button);
			} else {
				mDevSwitch.setText(R.string.activity_device_set_dev_electric_lock);
			}
			mRecordPhoneNums.setText(Integer.toString(systeminfo.getRegPhoneNum()));
			mMaxContainer.setText(Integer.toString(systeminfo.getMaxContainer()));
			mDevSysVerion.setText(Integer.toString(systeminfo.getVersion()));
			mLySystemInfo.setVisibility(View.VISIBLE);
			mBtGetSys.setText(R.string.activity_device_get_system_info_touch_again);
			// The extended fields are used only when a section key was stored; resetView uses the
			// matching test on the TMP_DEV_KEY key.
			if (systeminfo.getDev_section_key() != null) {
				mLyDeviceDeviceType.setVisibility(View.VISIBLE);
				int[] devTypeShow = ContentUtils.getDevTypeName();
				int devType = systeminfo.getDev_type();
				// devType is a 1-based index into the name table. With a table of 5 entries,
				// devType 3 shows devTypeShow[2], while 0 or 6 shows the unknown-device text.
				if (devType != 0 && devType <= devTypeShow.length) {
					mDeviceType.setText(devTypeShow[devType-1]);
				} else {
					mDeviceType.setText(getResources().getString(R.string.unknown_device));
				}
				// Privilege 1 also reveals door number, Mifare section and section key.
				if (device.getPrivilege() == 1) {
					mLyDeviceId.setVisibility(View.VISIBLE);
					mLyDeviceSection.setVisibility(View.VISIBLE);
					mLyDeviceSectionKey.setVisibility(View.VISIBLE);
					mDeviceId.setText(Integer.toString(systeminfo.getDev_door_no()));
					mDeviceSection.setText(Integer.toString(systeminfo.getDev_mifare()));
					mDeviceSectionKey.setText(systeminfo.getDev_section_key());
				}
			}
			// This adds rows only when a server IP was cached; see the early return there.
			setConfigParam(systeminfo,device);
		}
		mTitle.setText(R.string.activity_device_get_system_info);
		mBack.setVisibility(View.VISIBLE);
		mImgScan.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Builds a new record from the SDK result instead of editing the cached one, so fields the
	 * result lacks are saved with the record's defaults. Rows made visible earlier are never
	 * hidden again here.
	 */
	private void resetView(Bundle bundle, String dev_mac) {
		MyLog.Assert(bundle != null);
		MyLog.Assert(dev_mac != null);
		SystemInfoData infoData = new SystemInfoData(MyApplication.getInstance());
		SystemInfoDom info = new SystemInfoDom();
		info.setUsername(MyApplication.getInstance().getUserName());
		info.setDevMac(dev_mac);
		info.setWiegand(bundle.getInt("com.synotor.sdk.ConstantsUtils.WIEGAND"));
		int open_delay = bundle.getInt("com.synotor.sdk.ConstantsUtils.OPEN_DELAY");
		// Keeps only the low 8 bits, so a sign-extended byte read as -56 becomes 200.
		open_delay = open_delay & 0xff;
		info.setOpenDelay(open_delay);
		info.setRegCardNum(bundle.getInt("com.synotor.sdk.ConstantsUtils.REG_CARDS_NUMS"));
		info.setRegPhoneNum(bundle.getInt("com.synotor.sdk.ConstantsUtils.REG_PHONE_NUMS"));
		info.setControlWay(bundle.getInt("com.synotor.sdk.ConstantsUtils.CONTROL"));
		info.setMaxContainer(bundle.getInt("com.synotor.sdk.ConstantsUtils.MAX_CONTAINER"));
		info.setVersion(bundle.getInt("com.synotor.sdk.ConstantsUtils.DEV_VERSION"));
		// When the TMP_DEV_KEY key is absent, door number, Mifare section, section key and type
		// stay unset on info and are saved that way.
		if (bundle.containsKey("com.synotor.sdk.ConstantsUtils.TMP_DEV_KEY")) {
			mLyDeviceDeviceType.setVisibility(View.VISIBLE);
			info.setDev_door_no(bundle.getInt("com.synotor.sdk.ConstantsUtils.DEVICE_DOOR_NO"));
			info.setDev_mifare(bundle.getInt("com.synotor.sdk.ConstantsUtils.MIFARE_SECTION"));
			info.setDev_section_key(bundle.getString("com.synotor.sdk.ConstantsUtils.TMP_DEV_KEY"));
			info.setDev_type(bundle.getInt("com.synotor.sdk.ConstantsUtils.DEV_TYPE"));
			int[] devTypeShow = ContentUtils.getDevTypeName();
			int devType = info.getDev_type();
			if (devType != 0 && devType <= devTypeShow.length) {
				mDeviceType.setText(devTypeShow[devType-1]);
			} else {
				mDeviceType.setText(getResources().getString(R.string.unknown_device));
			}
			if (device.getPrivilege() == 1) {
				mLyDeviceId.setVisibility(View.VISIBLE);
				mLyDeviceSection.setVisibility(View.VISIBLE);
				mLyDeviceSectionKey.setVisibility(View.VISIBLE);
				mDeviceId.setText(Integer.toString(info.getDev_door_no()));
				mDeviceSection.setText(Integer.toString(info.getDev_mifare()));
				mDeviceSectionKey.setText(info.getDev_section_key());
			}
		}
		// Network settings and date are read only when SERVER_IP is present, and only then does
		// setConfigParam run.
		if (bundle.containsKey("com.synotor.sdk.ConstantsUtils.SERVER_IP")) {
			info.setServer_ip(bundle.getString("com.synotor.sdk.ConstantsUtils.SERVER_IP"));
			info.setServer_port(bundle.getInt("com.synotor.sdk.ConstantsUtils.SERVER_PORT"));
			info.setWiFiName(bundle.getString("com.synotor.sdk.ConstantsUtils.WIFI_NAME"));
			info.setWiFiPwd(bundle.getString("com.synotor.sdk.ConstantsUtils.WIFI_PWD"));
			info.setConfig_function(bundle.getInt("com.synotor.sdk.ConstantsUtils.DEVICE_CONFIG_FUNCTION"));
			info.setDevice_date(bundle.getString("com.synotor.sdk.ConstantsUtils.DEVICE_DATE"));
			setConfigParam(info,device);
		}
		// The battery figure is shown with a percent sign, 85 becoming "85%". It goes only to the
		// screen and is not put into info.
		if (bundle.containsKey("com.synotor.sdk.DEVICE_ELECTRICITY")) {
			mLyDeviceElect.setVisibility(View.VISIBLE);
			mDeviceElect.setText(bundle.getInt("com.synotor.sdk.DEVICE_ELECTRICITY") + "%");
		}
		// The basic fields are written last, so they replace whatever initView showed from the
		// cache.
		mWieGand.setText(MyApplication.getInstance().getResources().getString(R.string.activity_device_set_dev_Wiegand) + Integer.toString(info.getWiegand()));
		mOpenDelay.setText(Integer.toString(info.getOpenDelay()));
		mRecordCardsNums.setText(Integer.toString(info.getRegCardNum()));
		if (info.getControlWay() == 1) {
			mDevSwitch.setText(R.string.activity_device_set_dev_electric_button);
		} else {
			mDevSwitch.setText(R.string.activity_device_set_dev_electric_lock);
		}
		mRecordPhoneNums.setText(Integer.toString(info.getRegPhoneNum()));
		mMaxContainer.setText(Integer.toString(info.getMaxContainer()));
		mDevSysVerion.setText(Integer.toString(info.getVersion()));
		// The saved record is what onCreate's cache lookup returns the next time this device is
		// opened.
		infoData.saveSystemINfo(info);
	}
	
	private void initService()
	{
		Intent intent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; the binder comes back through
		// conn.
		bindService(intent, conn, BIND_AUTO_CREATE);
	}
	
	private void setConfigParam(SystemInfoDom systeminfo, DeviceDom device) {
		// A null or empty server IP returns at once, leaving the date, server, WiFi and
		// password-type rows as they were.
		if (systeminfo.getServer_ip() == null || systeminfo.getServer_ip().length()<=0) {
			return;
		}
		String date = systeminfo.getDevice_date();
		if (date != null && date.length()>0) {
			// The date must have at least 14 characters laid out as YYYYMMDDhhmmss; it is reshaped
			// to "YYYY/MM/DD  hh:mm:ss" with two spaces before the time.
			date = date.substring(0,4) + "/" + date.substring(4,6) + "/" + 
					date.substring(6,8) + "  " + date.substring(8,10) + ":" + 
					date.substring(10,12) + ":" + date.substring(12,14);
			mLyDeviceDate.setVisibility(View.VISIBLE);
			mDeviceDate.setText(date);
		}
		// Server, WiFi and password-type details are shown only to privilege 1.
		if (device.getPrivilege() == 1) {
			String server_ip = systeminfo.getServer_ip();
			int server_port = systeminfo.getServer_port();
			// A port of -1 counts as no server, even when an IP is present.
			if (server_ip != null && server_ip.length()>0 && server_port != -1) {
				mLyDeviceServer.setVisibility(View.VISIBLE);
				mDeviceServer.setText(server_ip + ":" + server_port);
			}
			String wifiName = systeminfo.getWiFiName();
			String wifiPwd = systeminfo.getWiFiPwd();
			if (wifiName != null && wifiName.length() > 0) {
				mLyDeviceWiFiName.setVisibility(View.VISIBLE);
				mLyDeviceWiFiPwd.setVisibility(View.VISIBLE);
				mDeviceWiFiName.setText(wifiName);
				// The password row is made visible with the name row, but its text is set only
				// when a password is present.
				if (wifiPwd != null && wifiPwd.length() > 0) {
					mDeviceWiFiPwd.setText(wifiPwd);
				}
			}
			mLyDevicePwdType.setVisibility(View.VISIBLE);
			String passwordType = "";
			int config_function = systeminfo.getConfig_function();
			// low two bits: offline / online / section password
			switch (config_function&0x03) {
			// For example, config_function 0x81 masks to 1 and selects the online label; a masked
			// value of 3 matches no case and leaves the label empty.
			case 0:
				passwordType = getResources().getString(R.string.activity_device_offline_pwd);
				break;
			case 1:
				passwordType = getResources().getString(R.string.activity_device_online_pwd);
				break;
			case 2:
				passwordType = getResources().getString(R.string.activity_device_section_pwd);
				break;

			default:
				break;
			}
			// Shifts out the low seven bits. 0x81 gives 1 and adds the LED suffix, while any value
			// with bits above bit 7 set gives more than 1 and no suffix.
			int ledType = config_function>>7;
			if (ledType == 1) {
				mDeviceLEDType.setText(getResources().getString(R.string.activity_device_get_device_type_button)+"(LED)");
			} else {
				mDeviceLEDType.setText(getResources().getString(R.string.activity_device_get_device_type_button));
			}
			mDevicePwdType.setText(passwordType);
		}
	}
	@Override
	protected void onStart() {
		// The service is bound on every start, matching the unbind in onStop.
		initService();
		super.onStart();
	}
	@Override
	protected void onStop() {
		// conn is assigned when the object is built, so this check always passes and each stop
		// undoes the bind made in onStart.
		if (conn != null) {
			unbindService(conn);
		}
		super.onStop();
	}
	/**
	 * Copies the identity, key, validity and usage fields of the stored device into the SDK model
	 * that getDeviceConfig takes. The local named device hides the field of the same name.
	 */
	private static LibDevModel getLibDev(DeviceDom dev) {
		LibDevModel device = new LibDevModel();
		device.devSn = dev.getDevSn();
		device.devMac = dev.getDevMac();
		device.devType = dev.getDevType();
		device.eKey = dev.getEkey();
		device.endDate = dev.getEndDate();
		device.openType = dev.getOpenType();
		device.privilege = dev.getPrivilege();
		device.startDate = dev.getStartDate();
		device.useCount = dev.getUseCount();
		device.verified = dev.getVerified();
		return device;
	}
}
