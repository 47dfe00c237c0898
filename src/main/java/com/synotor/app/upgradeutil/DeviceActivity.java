/*
 * Connects to a stored device over Bluetooth LE and pushes a firmware file to it through a
 * SuotaManager. onCreate finds the device record from the intent's serial and MAC, loads the named
 * firmware file, shows a blocking connecting dialog and asks the SDK for the device config. On
 * success, a timer task swaps the dialog for firmware and version text. The connect button
 * resolves the MAC to a BluetoothDevice and runs DeviceConnectTask, whose GATT is kept in
 * BluetoothGattSingleton. The send button broadcasts step 1 to a receiver that hands each step
 * intent to bluetoothManager.processStep, while two other receivers feed progress and connection
 * state back to this screen.
 */
package com.synotor.app.upgradeutil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.upgradeutil.async.DeviceConnectTask;
import com.synotor.app.upgradeutil.bluetooth.BluetoothGattSingleton;
import com.synotor.app.upgradeutil.bluetooth.BluetoothManager;
import com.synotor.app.upgradeutil.bluetooth.SuotaManager;
import com.synotor.app.upgradeutil.data.File;
import com.synotor.app.upgradeutil.data.Statics;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener{
	static final String TAG = "DeviceActivity";
	
	private ImageButton mBack;
	private TextView mTitle;
	private ImageButton mImgScan;
	private BluetoothAdapter mBluetoothAdapter;
	private android.bluetooth.BluetoothManager mBluetoothManager;
	/**
	 * variable relate to update
	 */
    public BluetoothManager bluetoothManager;
	Button sendToDeviceButton;
	public ProgressBar progressBar;
	public TextView progressText;
	int memoryType;
	/**
	 * Set to true only in initMainScreen; the send button checks it so an update cannot start
	 * before the GATT connection is up.
	 */
	private boolean isConnected = false;
     // Connect-progress
    DeviceConnectTask connectTask;
	LayoutInflater inflater;
	Map<String,String> previousSettings;
	/**
	 * Assigned in onCreate and returned by getInstance, so code outside the activity can reach the
	 * screen that is running.
	 */
	static DeviceActivity instance;
	private DeviceDom deviceDom;
	private String dev_sn;
	private String dev_mac;
	 // Connect-progress
	ProgressDialog dialog;
	private TextView mConnectProgressTips;
	private TextView mTipsTV;
	Button connectBtn;

	// Link with the SPOTAR service
	BroadcastReceiver bluetoothGattReceiver;
	BroadcastReceiver progressUpdateReceiver;
	BroadcastReceiver connectionStateReceiver;
	private String fileName;
	/**
	 * Filled from the SDK config callback and shown later by the delayed dialog task.
	 */
	private int versionCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_upgrade);
		initView();
		instance = this;	
		// Get previous settings
		previousSettings = (Map<String, String>) Statics.getAllPreviousInput(this);
		
		// Created before the receivers, because each of them calls into this manager.
		bluetoothManager = new SuotaManager(this);
		bluetoothGattReceiver = new BluetoothGattReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				bluetoothManager.processStep(intent);
			}
		};
		
		progressUpdateReceiver = new BluetoothGattReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				// The extra key must match the sender's spelling exactly; a missing extra gives 0
				// and resets the bar.
				int progress = intent.getIntExtra("progess",0);
				progressBar.setProgress(progress);
			}
		};
		connectionStateReceiver = new BluetoothGattReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				int connectionState = intent.getIntExtra("state",0);
				connectionStateChanged(connectionState);
			}
		};

		// Registered before the device lookup, so the early finish below still leaves onDestroy
		// with receivers to unregister.
		registerReceiver(bluetoothGattReceiver, new IntentFilter("BluetoothGattUpdate"));
		registerReceiver(progressUpdateReceiver, new IntentFilter("ProgressUpdate"));
		registerReceiver(connectionStateReceiver, new IntentFilter("ConnectionState"));
		// The progress extra is read as a percentage, because the bar's range is 0 to 100.
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		
		Intent intent = getIntent();
		dev_sn = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
		dev_mac = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		String username = MyApplication.getInstance().getUserName();
		deviceDom = deviceData.getDevice(username, dev_sn, dev_mac);
		// With no matching stored record, the activity finishes before any file load, dialog or
		// SDK call; onDestroy still runs and disconnects the already created manager.
		if (deviceDom == null) {
			MyLog.error("device == null");
			finish();
			return;
		}
		fileName = intent.getStringExtra("FileName");
		bluetoothManager.setFileName(fileName);
		Log.d(TAG, "Clicked: " + fileName);

		// If the file cannot be read, initParameterSettings is skipped, so the send button gets no
		// listener and the memory type is not set; the user is told there is no firmware file.
		try {
			bluetoothManager.setFile(File.getByFileName(fileName));
			initParameterSettings();
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtil.showToast(this, R.string.upgrade_no_firmware);
		}
		 dialog = new ProgressDialog(this);
         dialog.setMessage((getResources().getString(R.string.upgrade_connecting_to_device)));
         dialog.setCanceledOnTouchOutside(false);
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
 			@Override
 			public void onCancel(DialogInterface dialog) {
 				finish();
 			}
 		});
         dialog.show();
         connectBtn =(Button) findViewById(R.id.connectToDeviceButton);
         connectBtn.setOnClickListener(this);
         // The result may arrive off the UI thread, so it is posted with runOnUiThread before the
         // dialog or finish is touched. A non-zero iRet is an error code that is shown via
         // Constants.tips and closes the screen.
         LibInterface.ManagerCallback getSysCallback = new LibInterface.ManagerCallback(){
     		@Override
     		public void setResult(final int iRet, final Bundle data) {
     			runOnUiThread(new Runnable() {
     					@Override
     					public void run() {
     						if (iRet != 0) {
     							Constants.tips(iRet);
     							if (dialog.isShowing()) {
     								dialog.dismiss();
     							}
     							finish();
     						}else {
     							versionCode = data.getInt("com.synotor.sdk.ConstantsUtils.DEV_VERSION");
     							// Success keeps the dialog up for 3000 ms, then replaces it with
     							// the firmware, device name and current version. onDestroy has
     							// cancelled the timer if the screen is already gone.
     							if (!isDestroyed()) {
     								mTimer.schedule(dissDialogTask, 3000);
     							}
     						}
     					}
     			});
     		}
     	};
     		
     	LibDevModel libDev = DeviceDom.getLibDev(deviceDom);
     	// A non-zero return means the request could not be started, so it gets the same handling
     	// as a failed callback.
     	int iRet = LibDevModel.getDeviceConfig(this,libDev, getSysCallback);
     	if (iRet != 0) {
 			Constants.tips(iRet);
 			if (dialog.isShowing()) {
 				dialog.dismiss();
 			}
 			finish();
 		}
         
 	}
		
	private void initView(){
		mTitle  = (TextView) findViewById(R.id.ib_frag_title);
		mBack  = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mImgScan  = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		mTipsTV = (TextView) findViewById(R.id.upgrade_tips);
		mConnectProgressTips = (TextView) findViewById(R.id.connect_progress_tips);
		mTitle.setText(R.string.upgrade_device);
		mBack.setVisibility(View.VISIBLE);
		mImgScan.setVisibility(View.INVISIBLE);
		// The header back button disconnects first, so the Bluetooth link does not outlive the
		// screen.
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bluetoothManager.disconnect();
				finish();
			}
		});
	}
	
	public static DeviceActivity getInstance(){
		 	return instance;
		 }
	@Override
	protected void onDestroy() {
		Log.d(TAG, "ondestroy");
		// The receivers are unregistered inside a try block, because unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered. Cancelling mTimer drops
		// a pending dialog task that would otherwise touch views after destruction.
		bluetoothManager.disconnect();
		try{
			unregisterReceiver(bluetoothGattReceiver);
			unregisterReceiver(progressUpdateReceiver);
			unregisterReceiver(connectionStateReceiver);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		mTimer.cancel();
		super.onDestroy();
	}
	
	/**
	 * Disconnects before the default back handling finishes the activity.
	 */
	public void onBackPressed() {
		bluetoothManager.disconnect();
		super.onBackPressed();
	}

	/**
	 * Marks the link as usable, starts reading the device characteristics and closes the
	 * connecting dialog. The "touch to upgrade" tip is only set if the dialog was still showing.
	 */
	public void initMainScreen(){
		Log.d(TAG, "initMainScreen");
		ToastUtil.showToast(this, R.string.upgrade_connect_success);
		isConnected = true;
		initMainScreenItems();
		if(dialog.isShowing()){
			mConnectProgressTips.setText(R.string.please_touch_to_upgrade);
			dialog.dismiss();
		}		
	}

	private void initMainScreenItems(){
		List<BluetoothGattCharacteristic> characteristics;
		Log.d(TAG, "initMainScreenItems");
		// Relies on BluetoothGattSingleton already holding the connection, which the connect task
		// stores in onProgressUpdate.
		List<BluetoothGattService> services = BluetoothGattSingleton.getGatt().getServices();
		for(BluetoothGattService service : services){
			characteristics = service.getCharacteristics();

			for(BluetoothGattCharacteristic characteristic : characteristics){
	    		// The four device-information characteristics go into the manager's read queue.
	    		// The SPOTA memory-info characteristic is stored in the singleton instead and is
	    		// not queued.
	    		if(characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)){
					bluetoothManager.characteristicsQueue.add(characteristic);
					continue;
				}
				if(characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)){
					bluetoothManager.characteristicsQueue.add(characteristic);
					continue;
				}
				if(characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)){
					bluetoothManager.characteristicsQueue.add(characteristic);
					continue;
				}
				if(characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)){
					bluetoothManager.characteristicsQueue.add(characteristic);
					continue;
				}
				if(characteristic.getUuid().equals(Statics.SPOTA_MEM_INFO_UUID)){
					BluetoothGattSingleton.setSpotaMemInfoCharacteristic(characteristic);
					continue;
				}
			}
		}
		// done, so let's read!
        bluetoothManager.readNextCharacteristic();
	}

	public void setItemValue(final int pos, final String value){

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.connectToDeviceButton:
			if(!dialog.isShowing()){				
				dialog.show();
			}
			// This is the platform Bluetooth service, distinct from the app's own bluetoothManager
			// field used for the update.
			mBluetoothManager = (android.bluetooth.BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);// 获取蓝牙  
			if (mBluetoothManager != null && mBluetoothManager.getAdapter() != null) {
				mBluetoothAdapter = mBluetoothManager.getAdapter();
				// getRemoteDevice accepts only upper-case hex digits and throws
				// IllegalArgumentException for an address it cannot parse, so the stored MAC is
				// upper-cased first.
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(dev_mac.toUpperCase(Locale.CHINA));
				if (device == null) {
					ToastUtil.showToast(this, R.string.upgrade_connect_fail);
					if(dialog.isShowing()){
						dialog.dismiss();
					}	
					finish();
				} else {
					bluetoothManager.setDevice(device);
					// Overrides onProgressUpdate so that the GATT object published by the task is
					// saved in the singleton for later service lookups.
					connectTask = new DeviceConnectTask(DeviceActivity.this, bluetoothManager.getDevice()) {
						protected void onProgressUpdate(BluetoothGatt... progress) {
							BluetoothGattSingleton.setGatt(progress[0]);
						};
                    };
                    connectTask.execute();
                }
			}else {
				ToastUtil.showToast(this, R.string.upgrade_connect_fail);
				if(dialog.isShowing()){
					dialog.dismiss();
				}	
				finish();
			}		
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	private void initParameterSettings(){

			// Fixed image bank and GPIO pin numbers are handed to the manager before any update
			// can start.
			bluetoothManager.setImageBank(1);
			bluetoothManager.setMISO_GPIO(5);
			bluetoothManager.setMOSI_GPIO(6);
			bluetoothManager.setCS_GPIO(3);
			bluetoothManager.setSCK_GPIO(0);

		sendToDeviceButton = (Button) findViewById(R.id.sendToDeviceButton);
		sendToDeviceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pressing send before a connection only shows a hint; nothing is sent.
				if(!isConnected){
				ToastUtil.showToast(DeviceActivity.this, R.string.upgrade_connect_tips);
				}else {
					mTipsTV.setText(getResources().getString(R.string.upgrade_using_firmware)+fileName+getResources().getString(R.string.upgrade_to_device)+
							deviceDom.getDevName());
					mConnectProgressTips.setText(R.string.upgrading);
					startUpdate();
				}
			}
		});

		// Memory type 3 is always used here, and it is also saved as previous input.
		setMemoryType(3);
	}
	
	private void startUpdate() {
		// start the update at step 1
		Intent intent = new Intent();		
		// Sets the block size used to split the file; it must be set before step 1 is broadcast.
		int blockSize = 240;
		bluetoothManager.getFile().setFileBlockSize(blockSize);
		intent.setAction("BluetoothGattUpdate");
		// Step 1 goes to bluetoothGattReceiver in this activity, which passes the intent to
		// processStep.
		intent.putExtra("step", 1);
		sendBroadcast(intent);
	}


	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	public void onNothingSelected(AdapterView<?> parent) {

	}	

	private void setMemoryType(int memoryType) {
		this.memoryType = memoryType;
		bluetoothManager.setMemoryType(memoryType);
		// The saved value is stored under key 101 when the manager's type is 2, and under key 100
		// otherwise.
		if(bluetoothManager.type == 2){
			Statics.setPreviousInput(this, 101, String.valueOf(memoryType));
		}
		else{
			Statics.setPreviousInput(this, 100, String.valueOf(memoryType));
		}
	}
	
	private void connectionStateChanged(int connectionState){
		// On disconnect, the GATT is closed so it can be released. The screen closes only if the
		// update has neither finished nor failed, so a completed or failed update stays visible.
		if(connectionState == BluetoothProfile.STATE_DISCONNECTED){
			if(bluetoothManager.getDevice() != null){
				Toast.makeText(this, bluetoothManager.getDevice().getName()+" disconnected.", Toast.LENGTH_LONG).show();	
			}
			if(BluetoothGattSingleton.getGatt() != null){
				BluetoothGattSingleton.getGatt().close();
			}
			if(!bluetoothManager.isFinished() && !bluetoothManager.getError()){
				// connection lost for other reasons
				finish();
			}
		}
	}

	public void logMemInfoValue(int val){
		String memInfo;
		memInfo = "Patch Memory Info:\n";
		// The patch count is taken from bits 16 to 23, and the byte size from only the low 8 bits.
		// Example: val 0x00030014 gives 3 patches and 20 bytes.
		int nbrPatches = (val>>16)&0xff;
		int totalPatchSizeBytes = val&0xff;
		// Bytes are converted to 4-byte words, rounding up: 20 bytes gives 5 words, and 21 bytes
		// gives 6.
		int totalPatchSize = (int)Math.ceil((double)totalPatchSizeBytes/4f);
		memInfo += "\tNumber of patches = " + (nbrPatches) + "\n";
		memInfo += "\tSize of patches = " + totalPatchSize + " words ("+ totalPatchSizeBytes +" bytes)";
		log(memInfo);
	}

	public void log(String message){
		ToastUtil.showToast(DeviceActivity.this, message);
	}
	
	/** 
	* @Fields mTimer :计时器
	* 
	*/
	private Timer mTimer = new Timer();
	
	/** 
	* @Fields dissDialogTask : 通过计时器延迟关闭Dialog
	* 
	*/
	
	private TimerTask dissDialogTask = new TimerTask() {
		
		@Override
		public void run() {
			// The timer fires on its own thread, so view work is posted to the UI thread. Nothing
			// changes if initMainScreen already closed the dialog or the activity is finishing.
			runOnUiThread(new Runnable() {
				public void run() {	
					if (dialog.isShowing()) {
						if (!DeviceActivity.this.isFinishing()) {
							dialog.dismiss();
							mConnectProgressTips.setText(R.string.please_connect_device);
							mTipsTV.setText(getResources().getString(R.string.upgrade_firmware)+fileName+"\n"+getResources().getString(R.string.upgrade_device_name)+
									deviceDom.getDevName()+"\n"+getResources().getString(R.string.upgrade_device_current_version)+versionCode);
						}
					}
					
				}
			});
			
		}
	};
}
