/*
 * Lets the user send network settings to one device: either a static IPv4 setup or DHCP, and
 * separately a server address and port. onCreate looks up the stored device record for the serial
 * and MAC passed in the intent and turns it into an SDK model. initView then wires the views and
 * fills the fields from values saved per user in UserData. Each send checks its fields, saves them
 * on a background thread, builds a Bundle and calls LibDevModel, whose callback reports back on
 * the UI thread. A shared pressed flag blocks a second send until that callback arrives.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigDeviceIP extends Activity {

	private RadioButton mStaticIPBtn;
	private EditText edt_ip, edt_subnet, edt_gateway, edt_dns;
	private Button btn_set;

	private ImageView img_back;
	private String dev_sn = null;
	private String dev_mac = null;
	private LibDevModel deviceModel;
	/**
	 * Created in getStaticIpParameter during initView, so both send methods depend on initView
	 * having run first.
	 */
	private UserData userData;
	private EditText edt_server_ip;
	private RadioGroup mRadioGroup;
	/**
	 * Follows the radio group and starts true because initView checks the static option; setIp
	 * uses it to choose between the full static bundle and DHCP.
	 */
	private boolean isStaticIp = true;
	private Button btn_set_server;

	/**
	 * Set just before an SDK request and cleared in its callback; both send methods refuse to
	 * start while it is true.
	 */
	private boolean pressed;
	private EditText edt_server_port;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_device_ip);
		dev_sn = getIntent().getStringExtra(DeviceDom.DEVICE_SN);
		dev_mac = getIntent().getStringExtra(DeviceDom.DEVICE_MAC);

		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		String userName = MyApplication.getInstance().getUserName();
		// The lookup uses the current user name together with serial and MAC; with no match the
		// screen closes at once, before any view is wired.
		DeviceDom deviceDom = deviceData.getDevice(userName, dev_sn, dev_mac);

		if (deviceDom == null) {
			ToastUtil.showToast(this, R.string.device_not_exist);
			finish();
			return;
		}
		deviceModel = DeviceDom.getLibDev(deviceDom);

		initView();
	}

	private void initView() {
		mRadioGroup = (RadioGroup) findViewById(R.id.select_type_rg);
		mStaticIPBtn = (RadioButton) findViewById(R.id.static_ip);
		// The listener is attached only further down, so checking the static option here does not
		// fire it; the state already matches isStaticIp's default.
		mStaticIPBtn.setChecked(true);
		edt_ip = (EditText) findViewById(R.id.set_ip_address_edt);
		edt_subnet = (EditText) findViewById(R.id.set_subnet_edt);
		edt_gateway = (EditText) findViewById(R.id.set_gateway_edt);
		edt_dns = (EditText) findViewById(R.id.set_dns_edt);
		btn_set = (Button) findViewById(R.id.set_ip_btn);
		img_back = (ImageView) findViewById(R.id.config_device_ip_back_img);
		edt_server_ip = (EditText) findViewById(R.id.set_server_ip_edt);
		edt_server_port = (EditText) findViewById(R.id.set_server_port_edt);
		btn_set_server = (Button) findViewById(R.id.set_server_ip_btn);

		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Filling the fields runs before the listeners are attached and also creates userData,
		// which the send handlers need.
		getStaticIpParameter();

		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Switching to DHCP disables and greys the four address fields but keeps
						// their text, so switching back to static reuses it.
						if (checkedId == R.id.static_ip) {
							isStaticIp = true;
							edt_ip.setEnabled(true);
							edt_subnet.setEnabled(true);
							edt_gateway.setEnabled(true);
							edt_dns.setEnabled(true);
							setTextColor("black");
						} else {
							isStaticIp = false;
							edt_ip.setEnabled(false);
							edt_subnet.setEnabled(false);
							edt_gateway.setEnabled(false);
							edt_dns.setEnabled(false);
							setTextColor("gray");
						}
					}
				});

		btn_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setIp();
			}
		});

		btn_set_server.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setServerIP();
			}
		});

	}

	private void setIp() {
		if (pressed) {
			ToastUtil.showToast(this, R.string.in_operation);
			return;
		}

		// The entered static values are saved per user off the UI thread so they can fill this
		// screen next time.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				userData.setStaticIPInfo(MyApplication.getInstance()
						.getUserName(), edt_ip.getText().toString(),
						edt_subnet.getText().toString(), edt_gateway.getText()
								.toString(), edt_dns.getText().toString());
			}
		};
		new Thread(runnable).start();

		LibInterface.ManagerCallback setIpCallback = new LibInterface.ManagerCallback() {

			@Override
			public void setResult(final int result, Bundle bundle) {
				// The SDK result is posted to the UI thread before the flag reset and toast; zero
				// means success and any other code goes to Constants.tips and the log.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pressed = false;
						if (result == 0) {
							Toast.makeText(MyApplication.getInstance(),
									R.string.activity_device_set_ip_success, Toast.LENGTH_SHORT)
									.show();
						} else {
							Constants.tips(result);
							MyLog.debug("result" + result);
						}
					}
				});
			}
		};

		Bundle data = new Bundle();
		if (isStaticIp) {
			if (edt_ip.getText().toString().length() <= 0
					|| edt_subnet.getText().toString().length() <= 0
					|| edt_gateway.getText().toString().length() <= 0
					|| edt_dns.getText().toString().length() <= 0) {
				ToastUtil.showToast(this, R.string.activity_device_param_error);
				return;
			}

			if (!(isIP(edt_ip.getText().toString()))
					|| !(isIP(edt_subnet.getText().toString()))
					|| !(isIP(edt_gateway.getText().toString()))
					|| !(isIP(edt_dns.getText().toString()))) {
				ToastUtil.showToast(this, R.string.activity_device_param_error);
				return;
			}

			// Static mode sends DHCP_ENABLE as 1 with the four address strings; the other branch
			// sends only DHCP_ENABLE as 0.
			data.putInt("com.synotor.sdk.ConstantsUtils.DHCP_ENABLE", 1);
			data.putString("com.synotor.sdk.ConstantsUtils.STATIC_IP", edt_ip.getText()
					.toString());
			data.putString("com.synotor.sdk.ConstantsUtils.SUBNET_MASK", edt_subnet.getText()
					.toString());
			data.putString("com.synotor.sdk.ConstantsUtils.GATEWAY", edt_gateway.getText()
					.toString());
			data.putString("com.synotor.sdk.ConstantsUtils.DNS_SERVER", edt_dns.getText()
					.toString());
		} else {
			data.putInt("com.synotor.sdk.ConstantsUtils.DHCP_ENABLE", 0);
		}

		pressed = true;

		// A nonzero return is shown as a raw code in a toast.
		int ret = LibDevModel.setDeviceStaticIP(this, deviceModel, data,
				setIpCallback);
		if (ret != 0) {
			Toast.makeText(getApplicationContext(), "RET：" + ret,
					Toast.LENGTH_SHORT).show();
		}

	}

	private void setServerIP() {
		if (pressed) {
			ToastUtil.showToast(this, R.string.in_operation);
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				userData.setServerIPInfo(MyApplication.getInstance()
						.getUserName(), edt_server_ip.getText().toString(),
						edt_server_port.getText().toString());
			}
		};
		new Thread(runnable).start();

		LibInterface.ManagerCallback setServerIpCallback = new LibInterface.ManagerCallback() {

			@Override
			public void setResult(final int result, Bundle bundle) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pressed = false;
						if (result == 0) {
							Toast.makeText(MyApplication.getInstance(),
									R.string.activity_device_set_ip_success, Toast.LENGTH_SHORT)
									.show();
						} else {
							Constants.tips(result);
							MyLog.debug("result" + result);
						}
					}
				});
			}
		};

		Bundle data = new Bundle();
		// Both server fields must be non-empty and the port must parse as an int, e.g. "8080"
		// becomes 8080. The address text is sent as entered, without isIP.
		if (edt_server_ip.getText().toString().length() <= 0
				|| edt_server_port.getText().toString().length() <= 0) {
			ToastUtil.showToast(this, R.string.activity_device_param_error);
			return;
		}

		data.putString("com.synotor.sdk.ConstantsUtils.SERVER_IP", edt_server_ip.getText()
				.toString());
		try {
			data.putInt("com.synotor.sdk.ConstantsUtils.SERVER_PORT",
					Integer.parseInt(edt_server_port.getText().toString()));
		} catch (NumberFormatException e) {
			ToastUtil.showToast(this, R.string.activity_device_param_error);
			return;
		}

		pressed = true;

		int ret = LibDevModel.setServerIP(this, deviceModel, data,
				setServerIpCallback);
		if (ret != 0) {
			Toast.makeText(getApplicationContext(), "RET：" + ret,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Any value other than "black" selects the hint colour; the if/else always overwrites the
	 * first assignment.
	 */
	private void setTextColor(String color) {
		int colorInt = getResources().getColor(R.color.input_hintcolor);
		if (color.equals("black"))
			colorInt = getResources().getColor(R.color.main_textcolor);
		else
			colorInt = getResources().getColor(R.color.input_hintcolor);
		edt_ip.setTextColor(colorInt);
		edt_subnet.setTextColor(colorInt);
		edt_gateway.setTextColor(colorInt);
		edt_dns.setTextColor(colorInt);
	}

	/**
	 * Copies each non-empty saved value into its field. Static values are read only when the map
	 * has a static_ip key, and server values only when both server keys are present.
	 */
	private void getStaticIpParameter() {
		userData = new UserData(MyApplication.getInstance());
		Map<String, String> addrMap = userData
				.getStaticIPInfo(MyApplication.getInstance().getUserName());
		if (addrMap != null) {
			if (addrMap.containsKey("static_ip")) {
				if (addrMap.get("static_ip").length() > 0)
					edt_ip.setText(addrMap.get("static_ip"));
				if (addrMap.get("subnet_mask").length() != 0)
					edt_subnet.setText(addrMap.get("subnet_mask"));
				if (addrMap.get("gateway").length() != 0)
					edt_gateway.setText(addrMap.get("gateway"));
				if (addrMap.get("dns").length() != 0)
					edt_dns.setText(addrMap.get("dns"));
			}
		}

		Map<String, String> serverAddrMap = userData
				.getServerIPInfo(MyApplication.getInstance().getUserName());
		if (serverAddrMap != null)
			if (serverAddrMap.containsKey("device_server_ip")
					&& serverAddrMap.containsKey("device_server_port")) {
				if (serverAddrMap.get("device_server_ip").length() > 0)
					edt_server_ip.setText(serverAddrMap.get("device_server_ip"));
				if (serverAddrMap.get("device_server_port").length() > 0)
					edt_server_port.setText(serverAddrMap
							.get("device_server_port"));
			}
	}

	/**
	 * 判断是否位IP地址
	 */
	public boolean isIP(String addr) {
		if (addr.length() < 7 || addr.length() > 15 || "".equals(addr)) {
			return false;
		}
		String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

		Pattern pat = Pattern.compile(rexp);

		Matcher mat = pat.matcher(addr);

		boolean ipAddress = mat.matches();

		if (ipAddress) {
			// After a match, the split and range check repeat what the pattern already enforces,
			// so a matching string returns true here and false falls through below.
			String[] ips = addr.split("\\.");
			if (ips.length == 4) {
				try {
					for (String ip : ips) {
						if (Integer.parseInt(ip) < 0 || Integer.parseInt(ip) > 255) {
							return false;
						}
					}
				} catch (Exception e) {
					return false;
				}
				return true;
			} else {
				return false;
			}
		}
		return ipAddress;
	}
}
