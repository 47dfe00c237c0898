/*
 * Lets the user type one card number and either write it to the device or delete it from the
 * device. onCreate finds the device from the SN and MAC extras and relabels the screen for certain
 * device types; onClick validates the typed number with checkCardno, wraps it in a one-element
 * list and hands it to the device library, whose callback reports the outcome on the UI thread.
 * Both buttons share the same validation and callback; only the library call differs.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.DmUtil;

import java.util.ArrayList;

/**
 * 手动输入一个卡号，添加到设备或从设备删除
 */
public class InputManageCard extends Activity implements View.OnClickListener {
	/** 卡号最大值（4字节） */
	private static final long MAX_CARDNO = 0xFFFFFFFFL;

	private EditText mCardno;
	private Button mAdd;
	private Button mDel;
	private DeviceDom mDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_input_manage);
		Intent intent = getIntent();
		String devSn = intent.getStringExtra(DeviceDom.DEVICE_SN);
		String devMac = intent.getStringExtra(DeviceDom.DEVICE_MAC);
		// May be null if no stored device matches; the relabelling below checks for that.
		mDevice = new DeviceData(MyApplication.getInstance()).getDevice(
				MyApplication.getInstance().getUserName(), devSn, devMac);

		ImageButton btBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		TextView tvTitle = (TextView) findViewById(R.id.ib_frag_title);
		ImageButton btFind = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		tvTitle.setText(R.string.card_manage_input_manage);
		btFind.setVisibility(View.INVISIBLE);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mCardno = (EditText) findViewById(R.id.et_cardno);
		mAdd = (Button) findViewById(R.id.bt_input_add);
		mDel = (Button) findViewById(R.id.bt_input_del);
		// 与卡片管理界面相同的设备类型使用挂失卡的文字
		if (mDevice != null
				&& (mDevice.getDevType() == DeviceDom.DEV_TYPE_DM_DEVICE || mDevice.getDevType() == DeviceDom.DEV_TYPE_WIFI_DM_DEVICE
					|| mDevice.getDevType() == DeviceDom.DEV_TYPE_EXT200 || mDevice.getDevType() == DeviceDom.DEV_TYPE_2G_DM_DEVICE)) {
			tvTitle.setText(R.string.card_manage_input_manage_loss);
			mAdd.setText(R.string.activity_device_enter_cardno_add_loss);
			mDel.setText(R.string.activity_device_enter_cardno_del_loss);
		}
		mAdd.setOnClickListener(this);
		mDel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Invalid input has already been reported by a toast, so a null result just stops here.
		String cardno = checkCardno(mCardno.getText().toString().trim());
		if (cardno == null) {
			return;
		}
		ArrayList<String> cards = new ArrayList<String>();
		cards.add(cardno);
		// The library reports 0 for success; the toast or tip is posted to the UI thread so it
		// works whichever thread the callback arrives on.
		LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
			@Override
			public void setResult(final int result, Bundle bundle) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result == 0) {
							Toast.makeText(InputManageCard.this, R.string.operation_success, Toast.LENGTH_SHORT).show();
						} else {
							Constants.tips(result);
						}
					}
				});
			}
		};
		int ret;
		if (v.getId() == R.id.bt_input_add) {
			ret = LibDevModel.writeCard(this, DmUtil.getLibDev(mDevice), cards, callback, true);
		} else {
			ret = LibDevModel.deleteCard(this, DmUtil.getLibDev(mDevice), cards, callback);
		}
		// A non-zero return from the start call is shown here, separately from any result the
		// callback later reports.
		if (ret != 0) {
			Constants.tips(ret);
		}
	}

	/**
	 * 校验卡号：为空、非数字、为零、超过最大值时提示并返回null
	 */
	private String checkCardno(String cardno) {
		int msg = 0;
		if (cardno.length() == 0) {
			msg = R.string.empty_card_num;
		} else if (!cardno.matches("\\d+")) {
			msg = R.string.error_card_num;
		} else if (cardno.replaceFirst("^0+", "").length() == 0) {
			msg = R.string.error_card_num_is_zero;
		} else if (cardno.replaceFirst("^0+", "").length() > 10 || Long.parseLong(cardno) > MAX_CARDNO) {
			msg = R.string.error_card_num_greater_than_max;
		}
		if (msg != 0) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return null;
		}
		// Round-tripping through long drops leading zeros, so "00123" is sent as "123".
		return String.valueOf(Long.parseLong(cardno));
	}
}
