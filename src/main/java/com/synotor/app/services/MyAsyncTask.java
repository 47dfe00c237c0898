/*
 * Runs a Bluetooth auto-open loop on a background thread. Scans are started on the main looper,
 * the scan callback picks the strongest permitted device and calls open, and the control callback
 * reports and records the result. The threads coordinate only through mStatus, a state machine
 * over ScanStatus, plus mLoopStatus for the outer loop. In bright-screen mode a screen on/off
 * receiver pauses and resumes scanning. Several fields are static, so each new instance replaces
 * the context, adapter, sound pool, device list and mode for all instances.
 */
package com.synotor.app.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.task.MyHttpClient;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.sdk.ScanCallback;
import com.synotor.utils.MyLog;
import com.synotor.utils.PlayMusicUtil;
import com.synotor.utils.UploadRecordUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAsyncTask extends AsyncTask<Boolean, LibDevModel, String> {

	public enum ScanStatus {
		START, STOP, SCANNING, OPEN_START, OPEN_END, FINISHED
	}

	public enum LoopStatus {
		START_LOOP, STOP_LOOP
	}

	private ScanStatus mStatus = ScanStatus.START;
	private LoopStatus mLoopStatus = LoopStatus.START_LOOP;
	private static BluetoothAdapter mAdapter = null;
	private static Context context = null;
	private static SoundPool soundPool = null;
	private static int soundSrcId = 0;
	/**
	 * Filled once in the constructor for the current user, so devices added later are not matched
	 * until a new task is built.
	 */
	private static ArrayList<DeviceDom> devList = new ArrayList<DeviceDom>();
	private String openDevName = null;
	private ArrayList<DeviceDom> permitedList = new ArrayList<DeviceDom>();
	private ArrayList<Integer> permitedRssiList = new ArrayList<Integer>();
	private DeviceData devData;
	private DeviceDom dev;
	private UploadRecordUtil util;
	private boolean isBrightScreen = false;
	private static boolean isBrightScreenOpenMode = false;
	// scans and open results run on the UI thread, which outlives the main activity
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * In bright-screen mode it registers the screen receiver and reads the current screen state,
	 * so a task started with the screen off waits before its first scan.
	 */
	public MyAsyncTask(Context con, boolean brightScreenMode) {
		BluetoothManager manager = (BluetoothManager) con.getSystemService(Context.BLUETOOTH_SERVICE);
		context = con;
		mAdapter = manager.getAdapter();
		isBrightScreenOpenMode = brightScreenMode;

		soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
		soundSrcId = soundPool.load(context, R.raw.open_door_sound, 1);
		devData = new DeviceData(context);
		String username = MyApplication.getInstance().getUserName();
		if (devData != null || username != null) {
			devList = devData.getDeviceList(username);
		}
		if (isBrightScreenOpenMode) {
			registerBrightScreenReceiver();

			final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			isBrightScreen = powerManager.isScreenOn();
		}

	}

	private void registerBrightScreenReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(receiver, filter);
	}

	private void unregisterBrightScreen() {
		if (isBrightScreenOpenMode && receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Screen on sets START so scanning restarts at once. Screen off sets FINISHED, which ends the
	 * inner loop so the outer loop sleeps until the screen comes back. The status changes only in
	 * bright-screen mode, while isBrightScreen always tracks the screen.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				if (isBrightScreenOpenMode) {
					mStatus = ScanStatus.START;
				}
				isBrightScreen = true;
			}

			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				if (isBrightScreenOpenMode) {
					mStatus = ScanStatus.FINISHED;
				}
				isBrightScreen = false;
			}
		}

	};

	/**
	 * Outer loop: in bright-screen mode with the screen off it polls every 500 ms. Otherwise it
	 * resets the status to START and runs one inner loop, repeating until stopScanAsyncTask sets
	 * STOP_LOOP.
	 */
	@Override
	protected String doInBackground(Boolean... params) {
		MyLog.debug(params[0] + "");
		mLoopStatus = LoopStatus.START_LOOP;

		while (mLoopStatus != LoopStatus.STOP_LOOP) {
			if (isBrightScreenOpenMode && !(isBrightScreenOpenMode && isBrightScreen)) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			mStatus = ScanStatus.START;
			startAutoOpenLoop();
		}
		return "123";
	}

	/**
	 * Ends on FINISHED, or on cancellation unless an open is in progress, so a cancel waits for
	 * the open to reach OPEN_END. SCANNING and OPEN_START match no branch, so the loop keeps
	 * re-testing until a callback moves the status on.
	 */
	private void startAutoOpenLoop() {
		while (!(mStatus == ScanStatus.FINISHED)
				&& !(isCancelled() && mStatus != ScanStatus.OPEN_START)) {
			if (mStatus == ScanStatus.START) {
				// Set before posting, so later passes skip this branch and start no second scan
				// while the posted one is pending.
				mStatus = ScanStatus.SCANNING;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						int ret = LibDevModel.scanDevice(MyApplication.getInstance(), false, 1200,
								scanCallback);
						if (ret != 0 && mStatus != ScanStatus.FINISHED) {// 扫描失败
							mStatus = ScanStatus.STOP;
						}
					}
				});
			} else if (mStatus == ScanStatus.STOP) {
				// Reached after any scan that led to no open; it waits 3 seconds before scanning
				// again.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (mStatus != ScanStatus.FINISHED) {
					mStatus = ScanStatus.START;
				}
			} else if (mStatus == ScanStatus.OPEN_END) {
				Date beginDate = new Date(System.currentTimeMillis());
				long start_date = beginDate.getTime();
				long end_date;

				Date enDate = new Date(System.currentTimeMillis());
				end_date = enDate.getTime();

				// Waits the configured auto-open time after an open, checking every 500 ms; a
				// setting of 5 waits until 5000 ms pass. A screen-off in bright-screen mode or
				// FINISHED ends the wait early.
				while (end_date - start_date < MyApplication.getInstance().getAutoOpenTime() * 1000) {

					if (isBrightScreenOpenMode && !isBrightScreen) {
						break;
					}

					if (mStatus == ScanStatus.FINISHED) {
						break;
					}

					try {
						Thread.sleep(500);
						enDate = new Date(System.currentTimeMillis());
						end_date = enDate.getTime();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (mStatus != ScanStatus.FINISHED) {
					mStatus = ScanStatus.START;
				}
			}
		}
	}

	/**
	 * Acts only while SCANNING, so a result that arrives after the status moved on starts no open.
	 * A device not found by MAC for the current user sends the loop back to STOP.
	 */
	private void open(LibDevModel device) {
		if (mStatus != ScanStatus.SCANNING) {
			return;
		}

		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		String username = MyApplication.getInstance().getUserName();
		DeviceDom d = deviceData.getDeviceByMac(username, device.devMac);
		if (d == null) {
			if (mStatus != ScanStatus.FINISHED) {
				mStatus = ScanStatus.STOP;
			}
		} else {
			if (mStatus == ScanStatus.FINISHED) {
				return;
			}
			// OPEN_START keeps the inner loop alive through cancellation until the callback or a
			// nonzero return sets OPEN_END.
			mStatus = ScanStatus.OPEN_START;
			PlayMusicUtil.playMusic();

			final LibDevModel devFin = device;
			LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
				@Override
				public void setResult(final int result, Bundle arg) {
					if (mStatus != ScanStatus.FINISHED) {
						mStatus = ScanStatus.OPEN_END;
					}
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Reads the util field when it runs, so it records into the object
							// created for the latest open.
							util.setRecord(devFin.devMac);
							if (result == 0) {
								if (devFin.devType == 1 || devFin.devType == 9) {
									showToast(R.string.operation_success);
								} else {
									String showRet = openDevName + " "
											+ MyApplication.getInstance().getResources().getString(R.string.open_success);
									showToast(showRet);
								}
								util.setOpRet(0);
							} else {
								Constants.tips(result);
								// For this result a background request deletes this device's key
								// for the user on the server.
								if (result == Constants.RESULT_CALLBACK_ERROR_USER_NOT_REG) {
									String dev_sn = devFin.devSn;
									deleteDevice(dev_sn);
								}
							}
							util.saveRecord();
						}
					});
				}
			};

			// Must exist before controlDevice, since the callback's posted runnable uses it.
			util = new UploadRecordUtil();
			int ret = LibDevModel.controlDevice(context, 0, devFin, null, callback);
			// On a nonzero return the status goes straight to OPEN_END, so the loop still waits
			// the auto-open time before the next scan.
			if (ret != 0 && mStatus != ScanStatus.FINISHED) {
				mStatus = ScanStatus.OPEN_END;
			}
		}

	}

	/**
	 * Returns the text after the first '-', so "AB-12-3" gives "12-3"; a null name or one without
	 * '-' gives null.
	 */
	private static String getDeviceSn(String name) {
		String num = null;
		if (name != null) {
			if (name.indexOf("-") != -1) {
				int markIndex = name.indexOf("-");
				num = name.substring(markIndex + 1);
			}
		}
		return num;
	}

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

	/**
	 * Sets both stop flags first so the loops end, then unregisters the screen receiver and
	 * releases the sound pool.
	 */
	public void stopScanAsyncTask() {
		mStatus = ScanStatus.FINISHED;
		mLoopStatus = LoopStatus.STOP_LOOP;
		unregisterBrightScreen();
		soundPool.release();
	}

	private ScanCallback scanCallback = new ScanCallback() {

		@Override
		public void onScanResult(ArrayList<String> deviceList, ArrayList<Integer> rssiList) {
			if (isCancelled()) {
				mStatus = ScanStatus.FINISHED;
				return;
			}

			if (mStatus != ScanStatus.SCANNING) {
				return;
			}

			if (devList == null || devList.size() == 0) {
				if (mStatus != ScanStatus.FINISHED) {
					mStatus = ScanStatus.STOP;
				}
				return;
			}

			if (deviceList.size() == 0) {
				// 未扫描到设备
				if (mStatus != ScanStatus.FINISHED) {
					mStatus = ScanStatus.STOP;
				}
			} else {
				permitedList.clear();
				permitedRssiList.clear();
				// Scanned serials are matched against stored ones, and each match keeps the RSSI
				// at the same index. A serial stored twice adds two entries.
				for (int i = 0; i < deviceList.size(); i++) {
					for (int j = 0; j < devList.size(); j++) {
						if (deviceList.get(i).equals(devList.get(j).getDevSn())) {
							permitedList.add(devList.get(j));
							permitedRssiList.add(rssiList.get(i));
						}
					}
				}

				if (permitedList.size() == 0) {// 未找到用户拥有的设备
					if (mStatus != ScanStatus.FINISHED) {
						mStatus = ScanStatus.STOP;
					}
					return;
				}

				// Picks the strongest signal; the strict comparison keeps the first of equal
				// values, so RSSIs -70, -55, -80 give index 1.
				Integer nearest = permitedRssiList.get(0);
				int index = 0;
				for (int i = 1; i < permitedRssiList.size(); i++) {
					if (nearest < permitedRssiList.get(i)) {
						nearest = permitedRssiList.get(i);
						index = i;
					}
				}

				// The strongest signal must exceed the auto distance: with a setting of -60, -55
				// proceeds while -60 or lower goes back to STOP.
				if (permitedRssiList.get(index) <= MyApplication.getInstance().getAutoDistance()) {
					if (mStatus != ScanStatus.FINISHED) {
						mStatus = ScanStatus.STOP;
					}
					return;
				}

				dev = permitedList.get(index);

				// Devices with enable 1 or 2 are skipped, the same as an unmatched scan.
				if (dev.getEnable() == 1) {
					if (mStatus != ScanStatus.FINISHED) {
						mStatus = ScanStatus.STOP;
					}
					return;
				} else if (dev.getEnable() == 2) {
					if (mStatus != ScanStatus.FINISHED) {
						mStatus = ScanStatus.STOP;
					}
					return;
				}

				final LibDevModel device = getLibDev(dev);

				openDevName = dev.getDevName();

				open(device);
			}
		}

		@Override
		public void onScanResultAtOnce(String devSn, int rssi) {

		}

	};

	private void deleteDevice(String dev_sn) {
		// Network call runs off the UI thread, because this is reached from a block posted to the
		// UI thread.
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
	 * A one-element array of comm_id 1, the serial and the user as receiver; deleteDevice posts it
	 * with resource "key" and operation "DELETE".
	 */
	protected JSONArray getDelData(String username, String dev_sn) throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray data = new JSONArray();
		json.put("comm_id", 1);
		json.put("dev_sn", dev_sn);
		json.put("receiver", username);
		data.put(json);
		return data;
	}

	/**
	 * The toast is dropped when MainActivity.getMainContext() is null. Otherwise it shows on that
	 * activity's UI thread, using the application context.
	 */
	private void showToast(final int id) {
		final Context c = MyApplication.getInstance();
		if (MainActivity.getMainContext() != null) {
			MainActivity.getMainContext().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(c, id, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void showToast(final String content) {
		final Context c = MyApplication.getInstance();
		if (MainActivity.getMainContext() != null) {
			MainActivity.getMainContext().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(c, content, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

}
