/*
 * Screen that writes a lock's configuration through LibDevModel.setDeviceConfig. onCreate loads
 * the stored device and closes when it is missing. It shows either the reader section or the
 * controller section, depending on the device type, fills the open-time spinner and preselects
 * values from the stored system info. submit puts only the values of the visible section into a
 * bundle and sends it. pressed blocks repeated sends until the callback, handled on the UI thread,
 * finishes the screen or shows the error.
 */
package com.synotor.app.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.SystemInfoData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SystemInfoDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.ToastUtil;

/**
 * Sets the lock's parameters: Wiegand 26/34 for reader types (1, 3, 9, as GetDeviceSystemInfo
 * shows them), open time and electric lock/button for controllers. Starts from the values
 * GetDeviceSystemInfo last stored.
 */
public class SetDevice extends Activity implements View.OnClickListener {

	/** Open times the spinner offers, in seconds: 1..MAX_OPEN_DELAY. */
	private static final int MAX_OPEN_DELAY = 60;

	private RadioButton mWiegand26, mWiegand34, mElectricLock, mElectricButton;
	private Spinner mOpenTime;
	/**
	 * Decides both which layout section is visible and which keys submit sends.
	 */
	private boolean reader;
	private String dev_sn, dev_mac;
	/**
	 * Loaded once in onCreate and reused by every submit.
	 */
	private DeviceDom device;
	private boolean pressed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_device_set_dev_info);
		Intent intent = getIntent();
		dev_sn = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
		dev_mac = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");
		String username = MyApplication.getInstance().getUserName();
		device = new DeviceData(MyApplication.getInstance()).getDevice(username, dev_sn, dev_mac);
		if (device == null) {
			// The toast uses the application context because the activity is finishing at once.
			ToastUtil.showToast(MyApplication.getInstance(), R.string.device_not_exist);
			finish();
			return;
		}
		((TextView) findViewById(R.id.ib_frag_title)).setText(R.string.activity_device_set_dev);
		findViewById(R.id.ib_activity_scan_add).setVisibility(View.INVISIBLE);
		ImageButton back = (ImageButton) findViewById(R.id.ib_frag_back_img);
		Button submit = (Button) findViewById(R.id.bt_set_device_submit);
		mWiegand26 = (RadioButton) findViewById(R.id.rb_set_device_info_Wiegand_26);
		mWiegand34 = (RadioButton) findViewById(R.id.rb_set_device_info_Wiegand_34);
		mElectricLock = (RadioButton) findViewById(R.id.rb_set_device_electric_lock);
		mElectricButton = (RadioButton) findViewById(R.id.rb_set_device_electric_button);
		mOpenTime = (Spinner) findViewById(R.id.sp_set_device_open_time);

		int type = device.getDevType();
		reader = type == 1 || type == 3 || type == 9;
		// Exactly one of the two sections is visible.
		findViewById(R.id.ly_set_device_reader_lift).setVisibility(reader ? View.VISIBLE : View.GONE);
		findViewById(R.id.ly_set_device_access_controllor).setVisibility(reader ? View.GONE : View.VISIBLE);

		String[] times = new String[MAX_OPEN_DELAY];
		for (int i = 0; i < MAX_OPEN_DELAY; i++) {
			// Spinner entries are "1" to "60", so position p stands for p + 1 seconds.
			times[i] = Integer.toString(i + 1);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, times);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mOpenTime.setAdapter(adapter);

		SystemInfoDom info = new SystemInfoData(MyApplication.getInstance()).getDeviceSystemInfo(username, dev_mac);
		// Without stored info the form starts at Wiegand 26, 3 seconds and the electric lock
		// option.
		int wiegand = info == null ? 26 : info.getWiegand();
		int delay = info == null ? 3 : info.getOpenDelay();
		// Any stored Wiegand value other than 34 shows as 26, and any control value other than 1
		// shows as electric lock.
		int control = info == null ? 0 : info.getControlWay();
		(wiegand == 34 ? mWiegand34 : mWiegand26).setChecked(true);
		(control == 1 ? mElectricButton : mElectricLock).setChecked(true);
		if (delay >= 1 && delay <= MAX_OPEN_DELAY) {
			// Example: a stored delay of 3 selects position 2, the entry "3"; a delay outside
			// 1..60 leaves the spinner on its first entry, 1 second.
			mOpenTime.setSelection(delay - 1);
		}
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_frag_back_img:
				finish();
				break;
			case R.id.bt_set_device_submit:
				submit();
				break;
			default:
				break;
		}
	}

	private void submit() {
		if (pressed) {
			ToastUtil.showToast(this, R.string.in_operation);
			return;
		}
		Bundle data = new Bundle();
		if (reader) {
			data.putInt("com.synotor.sdk.ConstantsUtils.WIEGAND", mWiegand34.isChecked() ? 34 : 26);
		} else {
			// Turns the position back into seconds, so position 2 sends 3.
			data.putInt("com.synotor.sdk.ConstantsUtils.OPEN_DELAY", mOpenTime.getSelectedItemPosition() + 1);
			// 1 for the electric button and 0 for the electric lock, matching how onCreate reads
			// the stored control value.
			data.putInt("com.synotor.sdk.ConstantsUtils.CONTROL", mElectricButton.isChecked() ? 1 : 0);
		}
		LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
			@Override
			public void setResult(final int result, Bundle bundle) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cleared on both outcomes, so a failed write can be sent again from the
						// same form.
						pressed = false;
						if (result == 0) {
							ToastUtil.showToast(MyApplication.getInstance(), R.string.update_configure_success);
							finish();
						} else {
							Constants.tips(result);
						}
					}
				});
			}
		};
		int ret = LibDevModel.setDeviceConfig(this, DeviceDom.getLibDev(device), data, callback);
		// A nonzero ret means nothing was started and no callback will come, so pressed stays
		// false.
		if (ret == 0) {
			pressed = true;
		} else {
			Constants.tips(ret);
		}
	}
}
