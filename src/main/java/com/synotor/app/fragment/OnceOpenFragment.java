/*
 * Drives a one-tap door-open button: a tap either opens the user's only stored device directly or
 * runs a Bluetooth scan, matches scanned serials to the stored devices and opens the strongest
 * permitted one. init wires the views and the tap handler, onceOpen chooses direct open or scan,
 * scanCallback filters and ranks the results, and open sends the control request and handles its
 * result on the UI thread. The ispressed and mScanning flags are shared across these paths, and
 * their failure and result branches clear them so the button works again. A not-registered result
 * makes deleteDevice post a delete command to the server.
 */
package com.synotor.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.app.task.MyHttpClient;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.sdk.ScanCallback;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.synotor.utils.PlayMusicUtil;
import com.synotor.utils.ToastUtil;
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

public class OnceOpenFragment extends Fragment {
	
	private ImageButton onceOpenBtn = null;
	private static BluetoothLeService mLeService;
	private static final int SCAN_DELAY = 500;
	/**
	 * True from a tap until the open or scan finishes; while set, further taps only show an
	 * "opening" toast instead of starting another request.
	 */
	private boolean ispressed = false;
	private static Handler mHandler = new Handler();
	/**
	 * Static so setScanState can clear it without an instance; true only while a scan started by
	 * startScan awaits its callback, and onceOpen skips scanning while it is set.
	 */
	private static boolean mScanning = false;
	/**
	 * Name of the device being opened, kept so the asynchronous open callback can show it and
	 * store it as the last used device.
	 */
	private String openDevName = null;
	private TextView last_device_tv = null;
	private LinearLayout contentTop = null;
	private LinearLayout contentNull = null;
	private LinearLayout contentImageBtn = null;
	private LinearLayout contentBottom = null;
	private TextView firstTitle = null;
	private TextView secondTitle = null;
	private Animation clickAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.activity_onceopen, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init reaches views through getActivity(), so it runs only when attached; a
		// NullPointerException from init, such as one from a view id absent from the layout, is
		// printed instead of propagated.
		if (getActivity() != null) {
			try {
				init();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void init(){
		
		// These views are looked up in the hosting activity's layout, while the button and label
		// below come from this fragment's own view.
		contentTop = (LinearLayout) getActivity().findViewById(R.id.content_top);
		contentNull = (LinearLayout) getActivity().findViewById(R.id.content_null);
		contentImageBtn = (LinearLayout) getActivity().findViewById(R.id.content_imageBtn);
		contentBottom = (LinearLayout) getActivity().findViewById(R.id.content_bottom);
		firstTitle = (TextView) getActivity().findViewById(R.id.first_title);
		secondTitle = (TextView) getActivity().findViewById(R.id.second_title);
		
		onceOpenBtn = (ImageButton) getView().findViewById(R.id.once_openBtn);
		onceOpenBtn.setImageResource(ContentUtils.getOnceOpenImage());
		last_device_tv=(TextView) getView().findViewById(R.id.last_device_tv);
		// For this branding the last-device label and bottom area are shown, and the four sections
		// share height by weights 1, 1, 1.5 and 2.
		if(ContentUtils.isNordson()){
			last_device_tv.setVisibility(View.VISIBLE);
			contentBottom.setVisibility(View.VISIBLE);
			contentNull.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			contentTop.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			contentImageBtn.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f));
			contentBottom.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
			firstTitle.setText(R.string.nordson_onceopen_first_title);
			secondTitle.setText(R.string.nordson_onceopen_second_title);

			DisplayMetrics metric = new DisplayMetrics();
			MainActivity.getMainContext().getWindowManager().getDefaultDisplay()
					.getMetrics(metric);
			int height = metric.heightPixels;   // 屏幕高度（像素）

	        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) onceOpenBtn.getLayoutParams();  //取按钮当前的布局参数
	        // The button becomes a square a quarter of the screen height, e.g. a 1920 px screen
	        // gives a 480 by 480 button.
	        param.width =height/4;  // 宽度
	        param.height = height/4; // 高度
	        onceOpenBtn.setLayoutParams(param); // 使设置好的布局参数应用到按钮上
		}		
		devData=new DeviceData(MyApplication.getInstance());
		String username=MyApplication.getInstance().getUserName();
		// devList is static and shared with the scan callback; when no user name is set, the list
		// from an earlier load is kept.
		if(username!=null)
			devList=devData.getDeviceList(username);
		String last_dev=MyApplication.getInstance().getLastDevName();
		// Falls back to the first stored device's name when no last device was saved, or to an
		// empty label when there are no devices.
		if(last_dev==null||last_dev.length()==0){
			last_dev="";
			if(devList!=null&&devList.size()>0){
				last_dev=devList.get(0).getDevName();
			}
		}
		
		last_device_tv.setText(last_dev);
		
		onceOpenBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ispressed){
					ToastUtil.showToast(MyApplication.getInstance(), R.string.opening);
				}else{
					// Taps are refused with "not permitted" when the user has no stored devices,
					// so onceOpen only runs with at least one device loaded.
					if(devList!=null&&devList.size()!=0){
						// Set before the animation and the request so a second tap during the open
						// is blocked.
						ispressed=true;
						clickAnimation=AnimationUtils.loadAnimation(getActivity(),
								R.animator.onceopenanimation);
						onceOpenBtn.startAnimation(clickAnimation);
						onceOpen(); 
					}else{
						Toast.makeText(MyApplication.getInstance(), R.string.no_permitted, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
	}
	
	private void onceOpen(){
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        	Toast.makeText(MyApplication.getInstance(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show(); 
        	ispressed = false;
        }else{
        	
            DeviceData deviceData=new DeviceData(MyApplication.getInstance());
    		String username = MyApplication.getInstance().getUserName();
    		// Scans unless there is a user with exactly one stored device; logo 16 always scans,
    		// which also subjects it to the distance check in scanCallback.
    		if(username==null||deviceData==null||deviceData.getDeviceList(username)==null||deviceData.getDeviceList(username).size()!=1||(ContentUtils.getLogo()==16)){
    			if(!mScanning){
    				startScan(true);
    			}
    		}else{
    			DeviceDom device=deviceData.getDeviceList(username).get(0);
    			// A device without a MAC can't be addressed, so the press is released without any
    			// message.
    			if(device.getDevMac()!=null){
        			if(!enableOpen(device)){
        				ispressed=false;
        			}else{
            			open(device.getDevMac());
        			}
        		}else{
        			ispressed=false;
        		}
        	}
        }
	}
	
	private static Map<BluetoothDevice, Integer> scanMap = new HashMap<BluetoothDevice, Integer>();
	private static ArrayList<DeviceDom> devList;
	private UploadRecordUtil util;
	private static List<Map.Entry<BluetoothDevice, Integer>> list = new ArrayList<Map.Entry<BluetoothDevice, Integer>>();
	private static DeviceData devData = new DeviceData(MyApplication.getInstance());
	
	private ArrayList<DeviceDom> permitedList = new ArrayList<DeviceDom>();
	private ArrayList<Integer> permitedRssiList = new ArrayList<Integer>();
	/**
	 * Receives the scanner's batch result: scanned serials and signal strengths in matching order,
	 * so rssi.get(i) belongs to deviceList.get(i).
	 */
	private ScanCallback scanCallback = new ScanCallback() {
		
		@Override
		public void onScanResult(ArrayList<String> deviceList, ArrayList<Integer> rssi) {
			if(deviceList.size()==0){
				showToast(R.string.no_device_was_scaned);
				ispressed=false;
				mScanning=false;
				return;
			}
			
			permitedList.clear();
			permitedRssiList.clear();
			// Keeps only scanned serials equal to a stored device's serial, putting each match's
			// signal strength at the same index in permitedRssiList.
			for(int i=0;i<deviceList.size();i++){
				for(int j=0;j<devList.size();j++){
					if(deviceList.get(i).equals(devList.get(j).getDevSn())){
						permitedList.add(devList.get(j));
						permitedRssiList.add(rssi.get(i));
					}
				}
			}
			if(permitedList.size()==0){
				showToast(R.string.no_permitted);
				ispressed=false;
				mScanning=false;
				return;
			}
			
			// 选取信号最强的设备
			Integer max=permitedRssiList.get(0);
			int index=0;
			// Strict < keeps the first of equal readings, e.g. strengths -80, -60, -60 give max
			// -60 at index 1.
			for(int i=1;i<permitedRssiList.size();i++){
				if(max<permitedRssiList.get(i)){
					max=permitedRssiList.get(i);
					index=i;
				}
			}
			
			// For logo 16 the strongest reading must exceed the configured shake distance, e.g.
			// with a threshold of -70 a reading of -75 is rejected as too far from the door.
			if(ContentUtils.getLogo()==16&&max<=MyApplication.getInstance().getShakeDistance()){
				showToast(R.string.far_away_from_door);
				ispressed=false;
				mScanning=false;
				return;
			}
			
			DeviceDom dev=permitedList.get(index);
			// On refusal enableOpen has already shown the reason, so only the flags are reset
			// here.
			if(!enableOpen(dev)){
				ispressed=false;
				mScanning=false;
				return;
			}
			final String dev_mac=dev.getDevMac();						
			open(dev_mac);
		}

		@Override
		public void onScanResultAtOnce(String mac, int rssi) {}
		
	};
	
	/**
	 * A return of 0 means the scan started and its result arrives later in scanCallback; any other
	 * code, or enable false, clears both flags at once.
	 */
	private void startScan(final boolean enable) {
		int ret=LibDevModel.scanDevice(MyApplication.getInstance(), false, 1000, scanCallback);
		if(enable&&ret==0){
			mScanning = true;
		}else {
			mScanning = false;
			ispressed=false;
			if(ret==-112){//增加防止同时多次扫描限制
				showToast(R.string.scan_device_frequent);
			}
		}
	}
	
	/**
	 * Lets other code clear the scanning flag; since it is static no fragment instance is needed.
	 */
	public static void setScanState(){
		mScanning = false;
	}
	

	/**
	 * Returns the map's entries ordered by ascending value, e.g. values 5, -3, 2 come back as -3,
	 * 2, 5; the map itself is not reordered.
	 */
	public static  List<Map.Entry<BluetoothDevice, Integer>> sort (Map<BluetoothDevice, Integer> map){
		List<Map.Entry<BluetoothDevice, Integer>> list_Data = new ArrayList<Map.Entry<BluetoothDevice, Integer>>(
				map.entrySet());
		Collections.sort(list_Data,
				new Comparator<Map.Entry<BluetoothDevice, Integer>>() {
					public int compare(Map.Entry<BluetoothDevice, Integer> o1,
							Map.Entry<BluetoothDevice, Integer> o2) {
						return (o1.getValue() - o2.getValue());// 按数值从小到大排序
					}
				});
		return list_Data;
	}

	/**
	 * Looks up the stored device by MAC, plays a sound and asks the SDK to control it; the outcome
	 * arrives in openCallback, while a non-zero return from controlDevice reports an error and
	 * releases the press immediately.
	 */
	public void open(final String dev_mac) {
		if (dev_mac == null) {
			MyLog.Assert(dev_mac != null);
			Toast.makeText(MyApplication.getInstance(), R.string.no_device_was_scaned, Toast.LENGTH_SHORT).show();
			ispressed = false;
			mScanning=false;
		} else {

			DeviceData deviceData = new DeviceData(MyApplication.getInstance());
			String username = MyApplication.getInstance().getUserName();
			final DeviceDom device = deviceData.getDeviceByMac(username,
					dev_mac);
			// A MAC with no stored device for this user ends the press silently.
			if (device == null) {
				// 不存在
				ispressed = false;
				mScanning=false;
				return;
			} else {
				PlayMusicUtil.playMusic();
				UserData userData = new UserData(MyApplication.getInstance());
				UserDom user = userData.getUser(username);
				Bundle bundle = new Bundle();
				bundle.putString("com.synotor.app.domain.DeviceDom.DEVICE_MAC", dev_mac);
				openDevName = device.getDevName();
				bundle.putString("com.synotor.app.domain.UserDom.USER_IDENTITY",
						user.getIdentity());
				bundle.putInt("com.synotor.app.domain.DeviceDom.DEV_FROM", 1);
				if(device.getDevResPhone()!=null&&device.getDevResPhone().length()>0){
					bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE", device.getDevResPhone());
				}else{
					bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE", user.getIdentity());
				}
				bundle.putString("com.synotor.app.domain.DeviceDom.DEVICE_KEY", device.getDevPassword());

				LibInterface.ManagerCallback openCallback = new LibInterface.ManagerCallback() {
					@Override
					public void setResult(final int result, final Bundle bundle) {
						// The SDK result is handled on the main activity's UI thread because it
						// updates the label and shows toasts.
						MainActivity.getMainContext().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Each result, success or not, is recorded for this MAC and saved
								// at the end of this block.
								util.setRecord(dev_mac);
								if(result==0){
									// Reader and QR code devices get a generic success message;
									// others name the opened device.
									if (device.getDevType() == DeviceDom.DEV_TYPE_READER||device.getDevType() == DeviceDom.DEV_TYPE_QRCODE_DEVICE) {
										showToast(R.string.operation_success);
									}else{
										String show_ret=openDevName+" "+MyApplication.getInstance().getResources().getString(R.string.open_success);
										showToast(show_ret);
										
									}
									MyApplication.getInstance().setLatDevName(openDevName);
									last_device_tv.setText(openDevName);
									util.setOpRet(0);
								}else{
									Constants.tips(result);
									// When the result reports the user as not registered, the key
									// for this device's serial is deleted on the server.
									if(result==Constants.RESULT_CALLBACK_ERROR_USER_NOT_REG){
										String dev_sn=device.getDevSn();
										deleteDevice(dev_sn);
									}
								}						
								
								ispressed=false;
								mScanning=false;
								util.saveRecord();
							}
						});
						
					}
				};
				// util must exist before controlDevice is called because openCallback dereferences
				// it when the result arrives.
				util = new UploadRecordUtil();
				LibDevModel libDev=getLibDev(device);
				int ret = LibDevModel.controlDevice(MyApplication.getInstance(), 0, libDev, null, openCallback);
				if(ret!=0){
					Constants.tips(ret);
					ispressed=false;
					mScanning=false;
				}
			}
		}
	}

	/**
	 * Copies the stored device's fields into the SDK model that controlDevice consumes.
	 */
	public static LibDevModel getLibDev(DeviceDom dev) {
		LibDevModel device=new LibDevModel();
		device.devSn=dev.getDevSn();
		device.devMac=dev.getDevMac();
		device.devType=dev.getDevType();
		device.eKey=dev.getEkey();
		device.endDate=dev.getEndDate();
		device.openType=dev.getOpenType();
		device.privilege=dev.getPrivilege();
		device.startDate=dev.getStartDate();
		device.useCount=dev.getUseCount();
		device.verified=dev.getVerified();
		device.cardno=dev.getCardno();
		return device;
	}
	
	/**
	 * The HTTP post runs on a new thread so the network call stays off the calling thread; a JSON
	 * error is printed and the command is not sent.
	 */
	private void deleteDevice(final String dev_sn) {
		Thread deletebackup_th = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				String client_id = MyApplication.getInstance().getClientId();
				String username = MyApplication.getInstance().getUserName();
				try {
					json.put("client_id", client_id);
					json.put("resource", "key");
					json.put("operation", "DELETE");
					JSONArray data = getDelData(username, dev_sn);
					json.put("data", data);
					String del_url = Constants.SERVER_URL
							+ Constants.COMMANDS_URL;
					MyHttpClient.connectPost(del_url, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		deletebackup_th.start();
	}
	
	/**
	 * Builds a one-element array holding comm_id 1, the device serial and the user name as
	 * receiver.
	 */
	protected JSONArray getDelData(String username, String dev_sn)
			throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray data = new JSONArray();
		json.put("comm_id", 1);
		json.put("dev_sn", dev_sn);
		json.put("receiver", username);
		data.put(json);
		return data;
	}
	
	/**
	 * Returns true only when the device is neither before its start time nor expired. A
	 * not-yet-valid device shows a toast; an expired one shows a dialog offering local deletion,
	 * and false is returned at once without waiting for the dialog.
	 */
	private boolean enableOpen(final DeviceDom dev) {
		boolean result=false;
		if(dev.getEnable()==DeviceDom.NOT_ARRIVED){//未到使用时间
			showToast(R.string.unreach_the_useful_time);
		}else if(dev.getEnable()==DeviceDom.OUT_DATE){//到期设备
			// With no main activity context the expired case returns false with no message.
			if(MainActivity.getMainContext()!=null){
				AlertDialog.Builder deletMsgDialog=new AlertDialog.Builder(MainActivity.getMainContext());
				deletMsgDialog.setTitle(R.string.remind);
				deletMsgDialog.setMessage(R.string.out_of_limit_date);
				deletMsgDialog.setPositiveButton(ContentUtils.getEnSureString(), new DialogInterface.OnClickListener() {     
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {
                    	String username = MyApplication.getInstance().getUserName();
                    	DeviceData devData = new DeviceData(MainActivity.getMainContext());
                        devData.deleteDevice(username, dev);
                        dialog.dismiss();
                    }
                });
				deletMsgDialog.setNegativeButton(R.string.lock_info_input_cancel, new DialogInterface.OnClickListener() {     
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
				deletMsgDialog.create().show();
			}
		}else{
			result=true;
		}
		return result;
	}
	
	/**
	 * Both overloads post the toast to the UI thread so they can be called from SDK callbacks;
	 * nothing is shown when the main activity context is null.
	 */
	private void showToast(final int id ){
		if(MainActivity.getMainContext()!=null){
			MainActivity.getMainContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MyApplication.getInstance(), id,
							Toast.LENGTH_SHORT).show();						
				}
			});
		}		
	}
	
	private void showToast(final String content ){
		if(MainActivity.getMainContext()!=null){
			MainActivity.getMainContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MyApplication.getInstance(), content,
							Toast.LENGTH_SHORT).show();						
				}
			});
		}		
	}
	
	
}
