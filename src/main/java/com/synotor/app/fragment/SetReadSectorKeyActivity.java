/*
 * Lets the user set a door's device number, card sector and 12-digit hex sector key, then sends
 * them to the device. The fields are filled from the stored device record, found by the serial and
 * MAC passed in the intent. The sector and key fields are read-only unless a global flag allows
 * editing. On the button, setReadSectorKey checks the input, looks the device up again, converts
 * it with getLibDev and calls the device library. The pressed flag blocks another request until
 * the library answers or refuses.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UsersCardData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;

import java.util.regex.Pattern;

public class SetReadSectorKeyActivity extends Activity implements View.OnClickListener {

	private ImageView backImage;
	private Button configBtn;
	private EditText device_id_et, device_pwd_et, device_sector_et;
	private DeviceDom device;
	private String device_sn, device_mac;
	private UsersCardData usersCardData;
	private DeviceData deviceData;
	/**
	 * True while a request is running. It is set just before the library call and cleared by the
	 * callback or by a non-zero return from that call.
	 */
	private boolean pressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_set_readsectorkey);
		initView();
		initEvent();
	}

	private void initView() {
		backImage = (ImageView) findViewById(R.id.set_read_sectorkey_img);
		configBtn = (Button) findViewById(R.id.set_read_sectorkey_btn);
		device_id_et = (EditText) findViewById(R.id.set_dev_id_edt);
		device_pwd_et = (EditText) findViewById(R.id.set_read_sectorkey_edt);
		device_sector_et = (EditText) findViewById(R.id.set_sector_id_edt);
		
		// 不可编辑时禁用扇区和密钥输入
		if(!ContentUtils.setReadSectorKeyEditable)
		{
			device_pwd_et.setEnabled(false);
			device_sector_et.setEnabled(false);
		}

		usersCardData = new UsersCardData(this);
		device_sn = getIntent().getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
		device_mac = getIntent().getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");
		deviceData = new DeviceData(this);
		// Loaded here only to fill the fields; the click handler reads the device again.
		device = deviceData.getDevice(MyApplication.getInstance().getUserName(), device_sn, device_mac);
		// The + "" turns the numbers into text, since setText with an int would be taken as a
		// resource id.
		device_id_et.setText(device.getDoor_no() + "");
		device_sector_et.setText(device.getSection() + "");
		device_pwd_et.setText(device.getSectionkey());
	}

	private void initEvent() {
		backImage.setOnClickListener(this);
		configBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.set_read_sectorkey_img:
				finish();
				break;
			case R.id.set_read_sectorkey_btn:
				setReadSectorKey(device_sn, device_mac);
				break;
		}
	}



	private void setReadSectorKey(String dev_sn, String dev_mac) {
		if (pressed) {
			Toast.makeText(this, R.string.in_operation, Toast.LENGTH_SHORT).show();
		} else {
			String device_id = device_id_et.getText().toString();
			String device_pwd = device_pwd_et.getText().toString();
			String device_sector_id = device_sector_et.getText().toString();
			if (device_id.length() > 0 && device_pwd.length() > 0 && device_sector_id.length() > 0) {
				// Both fields must hold decimal integers; any other text makes Integer.valueOf
				// throw, which is shown as a wrong parameter.
				int dev_id, mifare_section;
				try {
					dev_id = Integer.valueOf(device_id);
					mifare_section = Integer.valueOf(device_sector_id);
				} catch (NumberFormatException e) {
					Toast.makeText(MyApplication.getInstance(), R.string.parameter_wrong, Toast.LENGTH_SHORT).show();
					return;
				}
				// Accepted values are a device number from 0 to 255, a sector from 0 to 15 and a
				// key of exactly 12 hex digits. For example, 300 or sector 16 gives the
				// wrong-parameter toast.
				if (dev_id <= 255 && dev_id >= 0 && checkIsHex(device_pwd) && mifare_section >= 0 && mifare_section <= 15) {
					LibInterface.ManagerCallback configTmpKeyCallback = new LibInterface.ManagerCallback() {
						@Override
						public void setResult(final int result, Bundle bundle) {
							// The toast and the flag reset are moved onto the UI thread, whatever
							// thread the library answers on.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (result == 0) {

										Toast.makeText(SetReadSectorKeyActivity.this, R.string.activity_config_tmpKey_success,
												Toast.LENGTH_SHORT).show();
									} else {
										Constants.tips(result);
										MyLog.debug("result" + result);
									}
									pressed = false;
								}
							});
						}
					};

					DeviceData deviceData = new DeviceData(MyApplication.getInstance());
					String username = MyApplication.getInstance().getUserName();
					// Looked up again, so a device deleted since the screen opened is reported
					// instead of used.
					final DeviceDom device = deviceData.getDevice(username, dev_sn, dev_mac);
					if (device == null) {
						Toast.makeText(this, R.string.device_has_been_delete, Toast.LENGTH_SHORT).show();
					} else {
						pressed = true;
						LibDevModel deviceModel = getLibDev(device);
						int configTmpKytRet = LibDevModel.setReadSectorKey(MyApplication.getInstance(), deviceModel, dev_id, mifare_section,
								device_pwd, configTmpKeyCallback);
						// A non-zero return means the request was refused at once, so the flag is
						// cleared here instead of waiting for the callback.
						if (configTmpKytRet != 0) {

							Toast.makeText(MyApplication.getInstance(), R.string.parameter_wrong, Toast.LENGTH_SHORT).show();
							pressed = false;
						}
					}
				} else {
					Toast.makeText(MyApplication.getInstance(), R.string.parameter_wrong, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, R.string.config_id_pwd_empty, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean checkIsHex(String numString) {
		boolean flag = false;
		// Pattern.matches needs the whole string to match. "00112233AABB" passes, while 11 or 13
		// digits, or a "g", fail.
		String regString = "[a-f0-9A-F]{12}";
		if (Pattern.matches(regString, numString)) {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 根据数据库对象转换成 LibDevModel 对象
	 */
	public static LibDevModel getLibDev(DeviceDom dev) {
		// Copies only these ten fields; any other LibDevModel field keeps whatever a new instance
		// holds.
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
		return device;
	}

}
