/*
 * Confirmation screen for one of three destructive lock commands. onCreate reads the device's
 * serial and MAC and the operation id from the intent, then picks the prompt and the working and
 * done texts, and closes at once for an unknown id. The confirm button runs send, which looks up
 * the stored device and starts the matching LibDevModel command. pressed blocks further presses
 * until the callback arrives. The callback then either closes with RESULT_DONE or shows the
 * failure and lets the user try again.
 */
package com.synotor.app.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.ToastUtil;

/**
 * Asks before resetting the lock, clearing all its data or clearing its fingerprints (chosen by
 * the INTENT_ID extra), then sends that command. On success it finishes with result code 3.
 */
public class DeviceAlertDialog extends Activity implements View.OnClickListener {

	/**
	 * Extra key whose value is one of the three ids below; any other value, or none, closes the
	 * screen in onCreate.
	 */
	public static final String INTENT_ID = "com.synotor.app.task.DeviceAlertDialog.INTENT_ID";
	public static final String INTENT_ID_RESET = "com.synotor.app.task.DeviceAlertDialog.INTENT_ID_RESET";
	public static final String INTENT_ID_DELET = "com.synotor.app.task.DeviceAlertDialog.INTENT_ID_DELET";
	public static final String INTENT_ID_CLEAR_FINGERPRINTS = "com.synotor.app.task.DeviceAlertDialog.INTENT_ID_CLEAR_FINGERPRINTS";

	/** Result code of a done operation. */
	public static final int RESULT_DONE = 3;

	private TextView mRemind;
	private Button mEnsure;
	private Button mCancel;
	private String intentId, dev_sn, dev_mac;
	/**
	 * String resource ids chosen in onCreate: workingText shows while the command runs, and
	 * doneText is toasted on success.
	 */
	private int doneText, workingText;
	/**
	 * True from a successful start of a command until its callback runs on the UI thread; while
	 * set, further confirm presses only show a toast.
	 */
	private boolean pressed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_alert_activity);
		Intent intent = getIntent();
		dev_sn = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
		dev_mac = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");
		intentId = intent.getStringExtra(INTENT_ID);
		mRemind = (TextView) findViewById(R.id.tv_alert_activity_remind);
		mEnsure = (Button) findViewById(R.id.bt_alert_activity_ensure);
		mCancel = (Button) findViewById(R.id.bt_alert_activity_cancel);
		if (INTENT_ID_RESET.equals(intentId)) {
			mRemind.setText(R.string.activity_device_reset_ensure_alert);
			doneText = R.string.device_initialize_success;
			workingText = R.string.device_initializing;
		} else if (INTENT_ID_DELET.equals(intentId)) {
			mRemind.setText(R.string.activity_device_delete_all_info_ensure_alert);
			doneText = R.string.clear_empty_success;
			workingText = R.string.clearring;
		} else if (INTENT_ID_CLEAR_FINGERPRINTS.equals(intentId)) {
			mRemind.setText(R.string.clear_fingerprint_tips);
			doneText = R.string.clear_success;
			workingText = R.string.clearing;
		} else {
			// Returning before the listeners are set means send never runs with an unknown id,
			// which is what lets its final else branch stand for clearing fingerprints.
			finish();
			return;
		}
		mEnsure.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_alert_activity_ensure:
				send();
				break;
			case R.id.bt_alert_activity_cancel:
				finish();
				break;
			default:
				break;
		}
	}

	private void send() {
		if (pressed) {
			ToastUtil.showToast(this, R.string.in_operation);
			return;
		}
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		// The device is read from the database again on every press, keyed by the current user
		// name, serial and MAC; a missing row stops here without touching pressed.
		DeviceDom device = deviceData.getDevice(MyApplication.getInstance().getUserName(), dev_sn, dev_mac);
		if (device == null) {
			ToastUtil.showToast(this, R.string.device_not_exist);
			return;
		}
		LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
			@Override
			public void setResult(final int result, Bundle bundle) {
				// The callback may come from another thread, so state and views are only touched
				// on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cleared on both outcomes, so after a failure the same dialog can send
						// again.
						pressed = false;
						if (result == 0) {
							ToastUtil.showToast(MyApplication.getInstance(), doneText);
							// Qualified with the activity because, inside the callback, an
							// unqualified setResult would name the callback's own method.
							DeviceAlertDialog.this.setResult(RESULT_DONE);
							finish();
						} else {
							mRemind.setText(R.string.operation_failed);
							Constants.tips(result);
						}
					}
				});
			}
		};
		LibDevModel libDev = DeviceDom.getLibDev(device);
		int ret;
		if (INTENT_ID_RESET.equals(intentId)) {
			ret = LibDevModel.resetDevice(this, libDev, callback);
		} else if (INTENT_ID_DELET.equals(intentId)) {
			ret = LibDevModel.clearDeviceData(this, libDev, callback);
		} else {
			ret = LibDevModel.clearFingerprints(this, libDev, callback);
		}
		// A nonzero ret means the command was not started and no callback will follow, so pressed
		// stays false and only the error tip is shown.
		if (ret == 0) {
			pressed = true;
			mRemind.setText(workingText);
		} else {
			Constants.tips(ret);
		}
	}
}
