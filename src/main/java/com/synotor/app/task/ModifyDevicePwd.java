/*
 * Form that changes the lock's own password through LibDevModel.modifyDevicePassword. modifyPwd
 * validates the three fields, loads the stored device for the current user, serial and MAC, and
 * starts the command. pressed blocks repeated presses until the callback; running on the UI
 * thread, the callback finishes the screen on success or shows the error tip.
 */
package com.synotor.app.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
 * Changes the lock's device password: the current one, the new one (6 digits) and the new one
 * again. The lock refuses a wrong current password.
 */
public class ModifyDevicePwd extends Activity implements View.OnClickListener {

	private EditText mCurrentPwd, mNewPwd, mEnsureNewPwd;
	private Button mModify;
	private ImageButton mBack;
	private String dev_sn, dev_mac;
	/**
	 * Set only when the command was started; cleared when its callback runs.
	 */
	private boolean pressed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_device_modify_pwd);
		Intent intent = getIntent();
		dev_sn = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
		dev_mac = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");
		((TextView) findViewById(R.id.ib_frag_title)).setText(R.string.activity_device_set_modify_pwd);
		findViewById(R.id.ib_activity_scan_add).setVisibility(View.INVISIBLE);
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mCurrentPwd = (EditText) findViewById(R.id.activity_setting_current_pwd);
		mNewPwd = (EditText) findViewById(R.id.activity_setting_new_pwd);
		mEnsureNewPwd = (EditText) findViewById(R.id.activity_setting_ensure_new_pwd);
		mModify = (Button) findViewById(R.id.activity_setting_btn_modify_pwd);
		mBack.setOnClickListener(this);
		mModify.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_frag_back_img:
				finish();
				break;
			case R.id.activity_setting_btn_modify_pwd:
				modifyPwd();
				break;
			default:
				break;
		}
	}

	private void modifyPwd() {
		if (pressed) {
			ToastUtil.showToast(this, R.string.in_operation);
			return;
		}
		// The fields are not trimmed, so a space in any of them counts as a character.
		String current = mCurrentPwd.getText().toString();
		String newPwd = mNewPwd.getText().toString();
		String ensure = mEnsureNewPwd.getText().toString();
		// The current password only has to be non-empty; its format is left for the lock to judge.
		if (current.length() == 0) {
			ToastUtil.showToast(this, R.string.setting_enter_current_pwd);
			return;
		}
		// 设备密码为 6 位数字
		if (!newPwd.matches("[0-9]{6}")) {
			ToastUtil.showToast(this, R.string.error_format_device_password);
			return;
		}
		// Compared after the format check, so a mismatch is only reported once the new password is
		// well-formed.
		if (!newPwd.equals(ensure)) {
			ToastUtil.showToast(this, R.string.setting_compare_pwd);
			return;
		}
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		DeviceDom device = deviceData.getDevice(MyApplication.getInstance().getUserName(), dev_sn, dev_mac);
		if (device == null) {
			ToastUtil.showToast(this, R.string.device_not_exist);
			return;
		}
		LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
			@Override
			public void setResult(final int result, Bundle bundle) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cleared on both outcomes; after a failure the form stays open with its
						// values and can be sent again.
						pressed = false;
						if (result == 0) {
							ToastUtil.showToast(MyApplication.getInstance(), R.string.modify_device_password);
							finish();
						} else {
							Constants.tips(result);
						}
					}
				});
			}
		};
		int ret = LibDevModel.modifyDevicePassword(this, DeviceDom.getLibDev(device), current, newPwd, callback);
		// A nonzero ret means nothing was started and no callback will come, so pressed stays
		// false.
		if (ret == 0) {
			pressed = true;
		} else {
			Constants.tips(ret);
		}
	}
}
