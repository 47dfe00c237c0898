/*
 * Lets the holder of a device send that device's electronic key to another account, and opens the
 * key-deletion screen. onCreate looks up the device from the SN and MAC extras; the send button
 * opens a full-screen form dialog whose fields, dates and super-admin flag live in activity fields
 * reset each time the form opens. showTimeDialog fills the start and end dates, sendKey validates
 * the form and posts one key to the server on a background thread, and showSendResult turns the
 * returned code into a message on the UI thread.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电子钥匙管理: sends this device's key to another account (the send form dialog) and opens
 * DeleteKeyActivity for the keys already sent. The device comes in the SN and MAC extras.
 */
public class ManageKeyActivity extends Activity {

	/**
	 * Extra keys read from the incoming intent and passed on unchanged to DeleteKeyActivity.
	 */
	public static final String DEVICE_SN = "com.synotor.app.domain.DeviceDom.DEVICE_SN";
	public static final String DEVICE_MAC = "com.synotor.app.domain.DeviceDom.DEVICE_MAC";

	private String dev_sn, dev_mac;
	/**
	 * Null when no stored device matches the extras; sendKey refuses to send in that case.
	 */
	private DeviceDom mDevice;
	private Dialog mSendDialog;
	private EditText mPhone, mRemark;
	private RadioButton mRbAdmin, mRbLimit;
	private TextView mStartTime, mEndTime;
	/**
	 * Chosen start and end of a time-limited key; both are cleared whenever the form is reopened,
	 * so values never carry over between dialogs.
	 */
	private Date mStartDate, mEndDate;
	private boolean mSuperAdmin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manager_key);
		dev_sn = getIntent().getStringExtra(DEVICE_SN);
		dev_mac = getIntent().getStringExtra(DEVICE_MAC);
		mDevice = new DeviceData(MyApplication.getInstance()).getDevice(MyApplication.getInstance().getUserName(), dev_sn, dev_mac);

		initTop(findViewById(R.id.device_manager_key_top), R.string.activity_device_manager_key, null);
		findViewById(R.id.bt_send_key).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSendKeyDialog();
			}
		});
		findViewById(R.id.bt_delete_key).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManageKeyActivity.this, DeleteKeyActivity.class);
				intent.putExtra(DEVICE_SN, dev_sn);
				intent.putExtra(DEVICE_MAC, dev_mac);
				startActivity(intent);
			}
		});
	}

	/** Top bar: back closes the dialog if given, else this screen. */
	private void initTop(View top, int title, final Dialog dialog) {
		ImageButton back = (ImageButton) top.findViewById(R.id.ib_frag_back_img);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				} else {
					finish();
				}
			}
		});
		((TextView) top.findViewById(R.id.ib_frag_title)).setText(title);
		// The scan button belongs to the shared top layout and has no use here; INVISIBLE hides it
		// but keeps its space.
		top.findViewById(R.id.ib_activity_scan_add).setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds a fresh dialog on every press and rebinds the field references, so the form always
	 * starts empty with user privilege and a permanent key selected.
	 */
	private void showSendKeyDialog() {
		mSendDialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar);
		mSendDialog.setContentView(R.layout.manage_lock_info_sendkey);
		initTop(mSendDialog.findViewById(R.id.top_sendkey), R.string.mn_tv_lock_send_title, mSendDialog);
		mPhone = (EditText) mSendDialog.findViewById(R.id.mn_et_lock_send_phone);
		mRemark = (EditText) mSendDialog.findViewById(R.id.mn_et_lock_send_remark);
		mRbAdmin = (RadioButton) mSendDialog.findViewById(R.id.mn_rb_admin);
		mRbLimit = (RadioButton) mSendDialog.findViewById(R.id.mn_rb_limittime);
		mStartTime = (TextView) mSendDialog.findViewById(R.id.mn_tv_lock_start_time);
		mEndTime = (TextView) mSendDialog.findViewById(R.id.mn_tv_lock_end_time);
		mStartDate = null;
		mEndDate = null;

		// 只有超级管理员可以发送管理员钥匙
		mSuperAdmin = mDevice != null && mDevice.getPrivilege() == DeviceDom.DEV_PRIVILEGE_SUPER;
		// Hiding the privilege choice is only visual; sendKey also checks mSuperAdmin, so the
		// admin button cannot raise the privilege for anyone else.
		mSendDialog.findViewById(R.id.ly_device_info_auth_visible).setVisibility(mSuperAdmin ? View.VISIBLE : View.GONE);
		((RadioButton) mSendDialog.findViewById(R.id.mn_rb_user)).setChecked(true);
		((RadioButton) mSendDialog.findViewById(R.id.mn_rb_forevertime)).setChecked(true);

		// The start and end rows appear only while the time-limit option is checked.
		final View limitLayout = mSendDialog.findViewById(R.id.mn_rl_limit_time);
		limitLayout.setVisibility(View.GONE);
		((RadioGroup) mSendDialog.findViewById(R.id.mn_radio_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				limitLayout.setVisibility(checkedId == R.id.mn_rb_limittime ? View.VISIBLE : View.GONE);
			}
		});
		mSendDialog.findViewById(R.id.mn_ly_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimeDialog(true);
			}
		});
		mSendDialog.findViewById(R.id.mn_ly_end).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The end time is validated against the start, so the start must be chosen first.
				if (mStartDate == null) {
					ToastUtil.showToast(ManageKeyActivity.this, R.string.choose_start_time_first);
					return;
				}
				showTimeDialog(false);
			}
		});
		mSendDialog.findViewById(R.id.mn_bt_send_key).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendKey();
			}
		});
		mSendDialog.show();
	}

	/** 时间选择: the start time, or the end time (after now and after the start). */
	private void showTimeDialog(final boolean start) {
		// One dialog serves both ends; the start flag decides which field the confirmed value goes
		// to.
		final Dialog timeDialog = new Dialog(this);
		timeDialog.setContentView(R.layout.manage_sendkey_time_choose);
		final DatePicker datePicker = (DatePicker) timeDialog.findViewById(R.id.key_date);
		final TimePicker timePicker = (TimePicker) timeDialog.findViewById(R.id.key_time);
		timePicker.setIs24HourView(true);
		timeDialog.findViewById(R.id.bt_key_ensure_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// clear() zeroes seconds and milliseconds, so the chosen time is exact to the
				// minute and comparisons are not skewed by leftover fields.
				c.clear();
				c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
				Date date = c.getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
				if (start) {
					mStartDate = date;
					mStartTime.setText(sdf.format(date));
				} else if (date.before(new Date())) {
					ToastUtil.showToast(ManageKeyActivity.this, R.string.choose_time_less_than_current);
					return;
				} else if (!date.after(mStartDate)) {
					ToastUtil.showToast(ManageKeyActivity.this, R.string.choose_time_less_than_begin);
					return;
				} else {
					mEndDate = date;
					mEndTime.setText(sdf.format(date));
				}
				timeDialog.dismiss();
			}
		});
		timeDialog.findViewById(R.id.bt_key_cancel_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeDialog.dismiss();
			}
		});
		timeDialog.show();
	}

	/**
	 * Checks run in order: receiver present, not the user's own name ignoring case, device known,
	 * then both dates when time-limited; the first failure shows a toast and stops before any
	 * network work.
	 */
	private void sendKey() {
		final String receiver = mPhone.getText().toString().trim();
		if (receiver.length() == 0) {
			ToastUtil.showToast(this, R.string.receiver_is_empty);
			return;
		}
		if (receiver.equalsIgnoreCase(MyApplication.getInstance().getUserName())) {
			ToastUtil.showToast(this, R.string.can_not_send_the_key_to_self);
			return;
		}
		if (mDevice == null) {
			ToastUtil.showToast(this, R.string.no_permitted);
			return;
		}
		// Dates are only required and sent when the limit option is checked at send time; dates
		// picked before switching back to permanent are ignored.
		final boolean limit = mRbLimit.isChecked();
		if (limit && mStartDate == null) {
			ToastUtil.showToast(this, R.string.choose_start_time_first);
			return;
		}
		if (limit && mEndDate == null) {
			ToastUtil.showToast(this, R.string.tmp_pswd_limit_date);
			return;
		}
		// Admin privilege needs both the super-admin flag and the admin button; every other
		// combination sends a user key.
		final int privilege = mSuperAdmin && mRbAdmin.isChecked() ? DeviceDom.DEV_PRIVILEGE_ADMIN : DeviceDom.DEV_PRIVILEGE_USER;
		final String remark = mRemark.getText().toString().trim();

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json_ret = null;
				try {
					JSONObject key = new JSONObject();
					key.put("comm_id", 1);
					key.put("receiver", receiver);
					key.put("dev_sn", mDevice.getDevSn());
					key.put("privilege", privilege);
					key.put("remark", remark);
					// 永久钥匙不带时间
					if (limit) {
						// The server format has no separators, unlike the yyyy/MM/dd HH:mm text
						// shown in the form, and its seconds are always 00.
						SimpleDateFormat sdf_send = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
						key.put("start_date", sdf_send.format(mStartDate));
						key.put("end_date", sdf_send.format(mEndDate));
					}
					JSONObject send_key = new JSONObject();
					send_key.put("client_id", MyApplication.getInstance().getClientId());
					send_key.put("resource", "key");
					send_key.put("operation", "POST");
					// The data field is an array, here always holding a single key.
					send_key.put("data", new JSONArray().put(key));
					json_ret = MyHttpClient.connectPost(Constants.SERVER_URL + Constants.COMMANDS_URL, send_key);
				} catch (JSONException e) {
					MyLog.debug("json error");
				}
				// No reply, a JSON error or a missing ret all collapse to SERVER_FAILED_PROC.
				final int ret = (json_ret == null || json_ret.isNull("ret")) ? Constants.SERVER_FAILED_PROC : json_ret.optInt("ret");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSendResult(ret);
					}
				});
			}
		}).start();
	}

	/**
	 * Only success closes the form; every failure leaves it open with its entries so the user can
	 * correct and resend. Unlisted codes show the generic failure text followed by the number.
	 */
	private void showSendResult(int ret) {
		switch (ret) {
		case Constants.RET_SUCCESS:
			ToastUtil.showToast(this, R.string.send_digital_key_success);
			mSendDialog.dismiss();
			break;
		case Constants.NETWORD_SHUTDOWN:
			ToastUtil.showToast(this, R.string.check_network);
			break;
		case Constants.THE_ACOUNT_HAS_SEND_KEY:
			ToastUtil.showToast(this, R.string.the_acount_has_send_key);
			break;
		case Constants.RECEIVER_IS_NOT_EXIST:
			ToastUtil.showToast(this, R.string.receiver_is_not_register);
			break;
		case Constants.RECEIVE_MORE_PRIVILEGE:
			ToastUtil.showToast(this, R.string.unauthorized_sendkey);
			break;
		default:
			ToastUtil.showToast(this, getResources().getString(R.string.send_digital_key_failed) + ":" + ret);
			break;
		}
	}
}
