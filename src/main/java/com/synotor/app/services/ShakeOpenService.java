/*
 * Turns a shake of the phone into a Bluetooth LE door-open attempt from a background service. The
 * accelerometer listener detects the shake and, when the current user has stored devices, asks the
 * device library to scan. The scan callback keeps scanned serial numbers that match stored
 * devices, picks the strongest signal, checks it against the shake-distance setting and the
 * device's enable state, then sends the open command by MAC. The static flags shaked and mScanning
 * gate the cycle: each exit path, including the open result posted to mHandler, clears them so the
 * next shake is accepted.
 */
package com.synotor.app.services;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.task.MyHttpClient;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.sdk.ScanCallback;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.synotor.utils.PlayMusicUtil;
import com.synotor.utils.UploadRecordUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShakeOpenService extends Service {
	/**
	 * Stored devices of the user signed in when onCreate ran. The listener treats null or empty as
	 * no permitted device, and the scan callback matches scanned serials against it.
	 */
	private static ArrayList<DeviceDom> devList;	
	BluetoothManager mBluetoothManager;
	private static BluetoothAdapter mAdapter;
	/**
	 * Set when a shake starts an attempt; while it is true, further shakes are ignored, so one
	 * shake drives at most one scan-and-open cycle.
	 */
	private static boolean shaked = false;
	/**
	 * Set only after the binding made in onCreate connects and initialize() succeeds; null
	 * otherwise.
	 */
	private static BluetoothLeService mLeService;
	private static final int SCAN_DELAY = 500;
	private static Handler mHandler = new Handler();
	/**
	 * True while a library scan started here is pending, so onceOpen does not start a second one.
	 */
	private static boolean mScanning = false;
	private static DeviceData deviceData;
	private static Map<BluetoothDevice, Integer> scanMap = new HashMap<BluetoothDevice, Integer>();
	private static List<Map.Entry<BluetoothDevice, Integer>> list = new ArrayList<Map.Entry<BluetoothDevice, Integer>>();
	private String openDevName = null;
	public static final String SHAKE_OPEN_EXTRA = "com.synotor.ShakeOpenService.EXTRA";
	
	/**
	 * Parallel to permitedRssiList: entry k of each list describes the same match, and both are
	 * rebuilt on every scan result.
	 */
	private ArrayList<DeviceDom> permitedList = new ArrayList<DeviceDom>();
	private ArrayList<Integer> permitedRssiList = new ArrayList<Integer>();
	
	
	private ServiceConnection conn = new ServiceConnection() {	

		public void onServiceConnected(ComponentName className, IBinder service) {
			mLeService = ((BluetoothLeService.LocalBinder) service).getService(ShakeOpenService.this);
			MyLog.debug("get mLeService");
			
			// On failed initialization the reference is dropped, so any code checking mLeService
			// sees no usable service.
			if (!mLeService.initialize()) {				
				MyLog.debug("Unable to initialize Bluetooth");
				mLeService = null;
			}			
		}

		public void onServiceDisconnected(ComponentName name) {
			mLeService = null;
		}
	};
	
	private SensorManager sensorManager;
	private Vibrator vibrator;
	
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		
		public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;  
            float x = values[0];  
            float y = values[1];  
            float z = values[2];  
            
            // Values are in m/s², so gravity alone (about 9.8) stays below 13. A reading of (2.0,
            // 14.5, 3.1) triggers on y. The check is per axis, not on the combined magnitude.
            float shakelimit = 13.0f;  
            if ((Math.abs(x) > shakelimit  
                    || Math.abs(y) > shakelimit  
                    || Math.abs(z) > shakelimit) && (shaked==false)) {  
               vibrator.vibrate(400);  
               current_time = System.currentTimeMillis();
               // Vibration and timestamp happen on every detected shake. Only with at least one
               // stored device is shaked set and a scan begun; the no-permitted toast leaves
               // shaked false.
               if(devList != null && devList.size()!=0){
            	   shaked = true;
            	   try {
					onceOpen();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
               }else {
            	   showToast(R.string.no_permitted);
			   }
            }  
		}
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};	

	/**
	 * The device list is read once here for the current username, so devices added later are not
	 * seen until the service is created again.
	 */
	public void onCreate() {
		super.onCreate();
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = mBluetoothManager.getAdapter();
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);  
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);  
				
		Intent intent = new Intent(getApplicationContext(), BluetoothLeService.class);
		// BIND_AUTO_CREATE creates BluetoothLeService if it is not running; conn receives the
		// binder asynchronously.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		
		deviceData = new DeviceData(MyApplication.getInstance());
		String username = MyApplication.getInstance().getUserName();		
		devList = deviceData.getDeviceList(username);
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Registration happens only for a non-null intent; onDestroy removes the listener.
		if(sensorManager != null && intent != null){  
	        sensorManager.registerListener(sensorEventListener,  
	                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	                SensorManager.SENSOR_DELAY_NORMAL);  
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Both failure branches clear shaked so the next shake retries. If a scan is already pending,
	 * shaked stays set and that scan's result ends the cycle.
	 */
	private void onceOpen() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(getApplicationContext(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			shaked = false;
		} else if (mAdapter == null || !mAdapter.isEnabled()) {
			Toast.makeText(getApplicationContext(), R.string.ble_disable, Toast.LENGTH_LONG).show();
			shaked = false;
		} else {
			if(!mScanning)
				startScan(true);
			}
	}
	
	private ScanCallback scanCallback = new ScanCallback() {
		public void onScanResult(ArrayList<String> deviceList,
				ArrayList<Integer> rssi) {
			// Each scanned serial is compared with every stored device, so a serial matching two
			// stored entries adds both, each with the same RSSI.
			if (deviceList.size() != 0) {
				
				permitedList.clear();
				permitedRssiList.clear();
				
				int i;
				for (i = 0; i < deviceList.size(); i++) {
					for (int j = 0; j < devList.size(); j++) {
						if (deviceList.get(i).equals(devList.get(j).getDevSn())) {
							permitedList.add(devList.get(j));
							permitedRssiList.add(rssi.get(i));							
						}
					}
				}
				if (permitedList.size() == 0) {
					showToast(R.string.no_permitted);
					setShakeState();
					return;
				}
				
				// Max rssi
				int rssiMax = permitedRssiList.get(0).intValue();
				// Example: permitted RSSIs [-70, -55, -62] give rssiMax -55 at index 1. On a tie
				// the earlier index wins, because the comparison is strict.
				int rssiIndex = 0;
				for(i=1; i<permitedRssiList.size(); i++){
					if(rssiMax < permitedRssiList.get(i).intValue()){
						rssiMax = permitedRssiList.get(i).intValue();
						rssiIndex = i;
					}
				}
				
				// The strongest signal must be strictly greater than the shake-distance setting.
				// With a setting of -60, a signal of -55 proceeds, while -60 or -65 shows the
				// far-away toast.
				if(permitedRssiList.get(rssiIndex).intValue() <= MyApplication.getInstance().getShakeDistance()){
					showToast(R.string.far_away_from_door);
					setShakeState();
					return;
				}
				
				DeviceDom dev = permitedList.get(rssiIndex);
				
				if (!enableOpen(dev)) {
					setShakeState();
					return;
				}
				String dev_mac = dev.getDevMac();
				open(dev_mac);
			} else {
				showToast(R.string.no_device_was_scaned);
				setShakeState();
			}
			
		}

		public void onScanResultAtOnce(String devSn, int rssi) {
		}
	};

	
	private void startScan(boolean enable) {
		// Always called with enable true here. mScanning becomes true only when the library
		// accepts the scan by returning 0.
		int ret = LibDevModel.scanDevice(MyApplication.getInstance(), false, 1200, scanCallback);
		if (enable && ret == 0) {
			mScanning = true;
		} else if(ret == -112){
			// For the -112 return, the too-frequent toast is shown and both flags are cleared only
			// after 1000 ms, so shakes within that second are ignored.
			showToast(R.string.scan_device_frequent);
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					shaked = false;
				}
			}, 1000);
		} else{
			// Any other return clears both flags at once.
			mScanning = false;
			shaked = false;
		}
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Resets both gating flags in one place; it is static, so it works without a service instance.
	 */
	public static void setShakeState() {
		mScanning = false;
		shaked = false;
	}
	
	public void onDestroy() {
		super.onDestroy();
		if (conn != null)
			unbindService(conn);
		if(sensorManager != null && sensorEventListener!=null){
			sensorManager.unregisterListener(sensorEventListener);
		}
		sensorManager=null;
		sensorEventListener = null;
		vibrator=null;
	}
	
	
	/**
	 * Returns the map's entries in ascending order of value, so with RSSI values the weakest
	 * signal comes first: {A:-50, B:-70} yields [B, A]. The map itself is not changed.
	 */
	public static List<Map.Entry<BluetoothDevice, Integer>> sort(
			Map<BluetoothDevice, Integer> map) {
		List<Map.Entry<BluetoothDevice, Integer>> list_Data = new ArrayList<Map.Entry<BluetoothDevice, Integer>>(
				map.entrySet());
		Collections.sort(list_Data,
				new Comparator<Map.Entry<BluetoothDevice, Integer>>() {
					@Override
					public int compare(
							Map.Entry<BluetoothDevice, Integer> oo1,
							Map.Entry<BluetoothDevice, Integer> oo2) {
						return (oo1.getValue() - oo2.getValue());
					}
				});
		return list_Data;
	}
		
	/**
	 * Replaced by open() just before each command is sent; the result runnable reads this field
	 * when it runs.
	 */
	private UploadRecordUtil util;
	public long current_time;
	public long open_door_time;
	
	/**
	 * The device is looked up again by MAC in a fresh DeviceData. A null MAC or an unknown device
	 * clears both flags and sends nothing.
	 */
	private void open(String dev_mac) {
		if (dev_mac == null) {
			MyLog.Assert(dev_mac == null ? false : true);
			shaked = false;
			mScanning = false;
			return;
		}
		
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		String username = MyApplication.getInstance().getUserName();		
		final DeviceDom device = deviceData.getDeviceByMac(username,
				dev_mac);		
		if(device == null){	
			shaked = false;
			mScanning = false;
			return;
		}
		// The sound plays before the command is sent, whatever its result.
		PlayMusicUtil.playMusic(); 
		
		UserData userData = new UserData(MyApplication.getInstance());
		final UserDom user = userData.getUser(username);		
		openDevName  = device.getDevName();
		Bundle bundle = new Bundle();
		bundle.putString("com.synotor.app.domain.DeviceDom.DEVICE_MAC", dev_mac);
		bundle.putString("com.synotor.app.domain.UserDom.USER_IDENTITY", user.getIdentity());
		bundle.putInt("com.synotor.app.domain.DeviceDom.DEV_FROM", 1);
		// The phone entry is the device's resident phone when that is non-empty, and otherwise the
		// user's identity.
		if(device.getDevResPhone()!=null && device.getDevResPhone().length()>0)
			bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE", device.getDevResPhone());
		else
			bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE", user.getIdentity());
		bundle.putString("com.synotor.app.domain.DeviceDom.DEVICE_KEY", device.getDevPassword());
		
		LibInterface.ManagerCallback openCallback = new LibInterface.ManagerCallback() {
			
			public void setResult(int result, Bundle arg1) {
				// The result is handled on the UI thread, where the toasts are shown; the main
				// activity may be gone by now.
				mHandler.post(new Runnable() {
					// Flags are cleared first, so a new shake is accepted whatever the result. The
					// record gets the MAC, gets an op result of 0 only on success, and is saved on
					// every result.
					public void run() {
						mScanning = false;
						shaked = false;
						
						util.setRecord(dev_mac);
						if (result == 0) {
							// Types 1 and 9 get the generic success text. Other types get the
							// device name as a prefix, e.g. "Front Door " followed by the
							// open_success string.
							if(device.getDevType()==1||device.getDevType()==9){
								showToast(R.string.operation_success);
							}else{
								final String showRet = openDevName + " " + MyApplication.getInstance().getResources().getString(R.string.open_success); //发送开门命令成功
								showToast(showRet);
							}
							util.setOpRet(0);
						}else {
							Constants.tips(result);
							// result 6: remove this device's key on the server
							if(result == Constants.RESULT_CALLBACK_ERROR_USER_NOT_REG){	
								String dev_sn = device.getDevSn();
								// Sends a background server request to delete this key; the local
								// database and devList are left unchanged.
								deleteDevice(dev_sn);
							}							
						}
						util.saveRecord();
					}
				});				
			}
		};		
		util = new UploadRecordUtil();
		LibDevModel libDev = getLibDev(device);
		// A nonzero return shows the error tip and clears the flags here. On zero the flags stay
		// set until the callback's runnable clears them.
		int ret = LibDevModel.controlDevice(MyApplication.getInstance(), 0, libDev, null, openCallback);
		if (ret != 0) {
			Constants.tips(ret);
			shaked = false;
			mScanning = false;
		}  
	}
	
	/**
	 * Returns true only for enable states other than 1 and 2. State 1 shows a toast. State 2 shows
	 * a dialog, only when the main activity exists, whose confirm button deletes the device from
	 * the local database. The caller resets the flags on either refusal.
	 */
	private boolean enableOpen(DeviceDom dev) {
		boolean enable = false;

		if (dev.getEnable() == 1) {
			showToast(R.string.unreach_the_useful_time); 
		} else if (dev.getEnable() == 2) {
			if (MainActivity.getMainContext() != null) {
				AlertDialog.Builder deletMsgDialog = new AlertDialog.Builder(MainActivity.getMainContext());
				deletMsgDialog.setTitle(R.string.remind);
				deletMsgDialog.setMessage(R.string.out_of_limit_date);
				deletMsgDialog.setPositiveButton(ContentUtils.getEnSureString(),
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int which) {
								String username = MyApplication.getInstance().getUserName();
								DeviceData devData = new DeviceData(MainActivity.getMainContext());
								devData.deleteDevice(username, dev);
								dialog.dismiss();
							}

						});
				deletMsgDialog.setNegativeButton(R.string.lock_info_input_cancel,
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
				AlertDialog malertDialog = deletMsgDialog.create();
				malertDialog.show();
			}
			
		} else {
			enable = true;
		}
		return enable;
	}

	/**
	 * Copies the stored device's fields one to one into the library model that controlDevice
	 * takes.
	 */
	public static LibDevModel getLibDev(DeviceDom dev) {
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
		device.cardno = dev.getCardno();
		return device;
	}
	
		
	private void deleteDevice(final String dev_sn){
		// Runs off the calling thread so the network post does not block it. The payload holds
		// client_id, resource "key", operation "DELETE" and the data array. JSON errors are only
		// printed, and nothing is reported to the user.
		Thread deletebackup_th = new Thread(new Runnable() {
			public void run() {				
				JSONObject json = new JSONObject();
				String client_id = MyApplication.getInstance().getClientId();
				String username = MyApplication.getInstance().getUserName();
				try {
					json.put(TimerMsgConstants.CLIENT_ID, client_id);
					json.put(TimerMsgConstants.RESOURCE, TimerMsgConstants.KEY);
					json.put(TimerMsgConstants.OPERATION, "DELETE");		
					JSONArray data = getDelData(username, dev_sn);
					json.put(TimerMsgConstants.DATA, data);
					String del_url = Constants.SERVER_URL + Constants.COMMANDS_URL;
					MyHttpClient.connectPost(del_url, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		deletebackup_th.start();
	}
	
	/**
	 * Builds a one-element array, e.g. [{"comm_id":1,"dev_sn":"<sn>","receiver":"<username>"}].
	 */
	protected JSONArray getDelData(String username, String dev_sn) throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray data = new JSONArray();
		json.put(TimerMsgConstants.COMM_ID, 1);
		json.put(TimerMsgConstants.KEY_DEV_SN, dev_sn);
		json.put(TimerMsgConstants.KEY_RECIEVER, username);
		data.put(json);
		return data;
	}

	private void showToast(final int id) {
		// Runs on the UI thread through the main activity, because callers include sensor and scan
		// callbacks. With no main activity the message is dropped.
		if(MainActivity.getMainContext()!=null){
			MainActivity.getMainContext().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(MyApplication.getInstance(), id, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}
	
	/**
	 * Same as the resource-id variant, but with literal text.
	 */
	private void showToast(final String content) {
		if(MainActivity.getMainContext()!=null){
			MainActivity.getMainContext().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(MyApplication.getInstance(), content, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
}
