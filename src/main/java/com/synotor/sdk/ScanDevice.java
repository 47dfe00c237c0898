/*
 * Runs a timed Bluetooth LE scan that picks out devices whose advertising data carries a two-byte
 * marker at bytes 5 and 6. Each device is identified by the part of its name after the first '-'.
 * scanDevice checks support and the adapter, keeps the settings in static fields, cancels any
 * earlier scan and its timer, then starts scanning and posts an end task on a Handler. In at-once
 * mode each new serial is reported as soon as it is seen, and the end is signalled with
 * SCAN_END_DEVSN and SCAN_END_RSSI. Otherwise serials and their latest RSSI values are collected
 * and handed over together when the timer fires.
 */
package com.synotor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.ArrayList;

class ScanDevice{

	static final String SCAN_END_DEVSN = "";
	static final int SCAN_END_RSSI = -127;

	private static boolean mAtOnce = true;
	private static int mScanSecond = 1;
	private static Handler mHandler = null;
	private static Runnable mEndTask = null;
	private static BluetoothManager manager = null;
	private static BluetoothAdapter bleAdapter = null;
	static ScanCallback mCallback=null;
	/**
	 * snList and rssiList are parallel: index i of rssiList holds the latest RSSI for serial i.
	 */
	static ArrayList<String> snList= new ArrayList<String>();
	static ArrayList<Integer> rssiList= new ArrayList<Integer>();
	/**
	 * Serials already reported during the current at-once scan, so each one is reported only once
	 * per scan.
	 */
	static ArrayList<String> tmpList= new ArrayList<String>();

	static int scanDevice(Context context, boolean atOnce, int scanTime, ScanCallback callback) {
		
		if(!checkBLeSupport(context)) {
			// Returns 148 without LE support, 147 when the adapter is missing or off, 155 for a
			// duration outside 1 to 60 seconds, and 0 once scanning has started.
			return 148;
		}

		// The adapter is stored before the switch check because checkBleSwitch reads this static
		// field and ignores its context.
		manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bleAdapter = manager.getAdapter();
		
		if(!checkBleSwitch(context)) {
			return 147;
		}
		
		if(scanTime>0 && scanTime <=60){
			mAtOnce = atOnce;
			mScanSecond = scanTime;
			mCallback = callback;
			stopScan();
			// A Handler created here binds to the calling thread's Looper, so scanDevice must run
			// on a thread that has one.
			mHandler = new Handler();
			snList.clear();
			rssiList.clear();
			scanBleDevice(false);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Clearing tmpList lets serials seen in a previous at-once scan be reported again.
			tmpList.clear();
			scanBleDevice(true);
		}else{
			return 155;
		}
		
		return 0;
	}

	// device sn is the part of the device name after the first '-'
	private static String getDeviceSn(String deviceName) {
		String deviceSn;
		if (deviceName == null) {
			deviceSn = null;
		} else {
			// Without a '-', indexOf returns -1 and the whole trimmed name is kept. For example
			// "AB-12-3" yields "12-3".
			int indevOfSep = deviceName.trim().indexOf('-');
			deviceSn=deviceName.trim().substring(indevOfSep+1);
		}
		return deviceSn;
	}

	private static void scanBleDevice(final boolean enable) {
		if (enable) {
			// The end task fires after mScanSecond*1000 ms, so a 5-second scan ends after 5000 ms.
			mHandler.postDelayed(mEndTask = new Runnable() {

				@Override
				public void run() {
					bleAdapter.stopLeScan(callback);
					tmpList.clear();
					if(!mAtOnce){
						mCallback.onScanResult(snList,rssiList);
					}else{
						mCallback.onScanResultAtOnce(SCAN_END_DEVSN,SCAN_END_RSSI);
					}
				}
			}, mScanSecond*1000);

			bleAdapter.startLeScan(callback);
		} else {
			bleAdapter.stopLeScan(callback);
		}
	}

	// Stops the scan and drops its pending end, so an old timer never ends a newer scan.
	static void stopScan() {
		if (mHandler != null && mEndTask != null) {
			mHandler.removeCallbacks(mEndTask);
		}
		mEndTask = null;
		if (bleAdapter != null) {
			bleAdapter.stopLeScan(callback);
		}
	}

	/**
	 * A serial seen again keeps its position and only its RSSI is overwritten. For example, seeing
	 * "X" at -60 and then at -55 leaves one entry with -55.
	 */
	static void saveSnList(String devSN, int rssi) {
		if (!snList.contains(devSN)) {
			snList.add(devSN);
			rssiList.add(rssi);
		} else {
			int devIndex = snList.indexOf(devSN);
			rssiList.set(devIndex, rssi);
		}
	}

	private static BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {

			@Override
			public void onLeScan(BluetoothDevice device, int rssi,byte[] scanRecord) {
				// Records of 6 bytes or fewer are rejected because byte 6 is read below.
				if (scanRecord == null || scanRecord.length <= 6 || device == null) {
					return;
				}
				
				SDKLog.debug("Name:["+device.getName()+"] scanRecord:["+Communication.byteToHex(scanRecord)+"]");
				
				// only devices advertising the 0xB8 0x5C marker are reported
				if ((scanRecord[5] == (byte) 0xB8)
						&& (scanRecord[6] == (byte) 0x5C)) {

					String name = device.getName();
					// Devices without a name are skipped because the serial comes from the name.
					if (name != null) {
						String devSN = getDeviceSn(name);
						
						if (mAtOnce) {
							if (!tmpList.contains(devSN)) {
								tmpList.add(devSN);
								mCallback.onScanResultAtOnce(devSN,rssi);
							}
						} else {
							saveSnList(devSN,rssi);
						}
					}
				}
			}
		};

	static boolean checkBLeSupport(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	static boolean checkBleSwitch(Context context) {
		return (bleAdapter != null && bleAdapter.isEnabled());
	}
}
