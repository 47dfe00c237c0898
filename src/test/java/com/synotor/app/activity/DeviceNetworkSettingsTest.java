/*
 * Exercises the per-device settings screens against a simulated Bluetooth lock. saveDevice writes
 * a user and one device into the local database, and start opens a screen with that device's
 * serial and MAC as extras. type and click fill fields and press buttons, and click idles the main
 * looper so the lock's reply is handled before the toast is read. One test checks the shake
 * distance stored locally. One sends Wi-Fi, IP, server and card-sector settings and reads them all
 * back from the lock's config. One checks that malformed input is refused with nothing reaching
 * the lock.
 */
package com.synotor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.fragment.SetReadSectorKeyActivity;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;
import stubs.FakeLock;

/** The per-device network, card-sector and shake-distance settings. */
public class DeviceNetworkSettingsTest extends AppTestBase {

	private static final String USER = "13800000000";
	private static final String SN = "0012345678";
	private static final String MAC = "AA:BB:CC:DD:EE:01";

	private static final String KEY = "0123456789abcdef0123456789abcdef";
	/**
	 * Prefix of the Bundle keys in the lock's config reply; each key is this prefix followed by a
	 * constant name such as WIFI_NAME.
	 */
	private static final String P = "com.synotor.sdk.ConstantsUtils.";

	private DeviceDom saveDevice(int openDistance) {
		// The current user, the stored user row and the device all use USER, so lookups by USER,
		// SN and MAC find this one device.
		app().setUserName(USER);
		UserDom user = new UserDom();
		user.setUserName(USER);
		new UserData(app()).saveUserData(user);
		DeviceDom dom = new DeviceDom();
		dom.setUsername(USER);
		dom.setDevSn(SN);
		dom.setDevMac(MAC);
		dom.setEkey(KEY + "13800000000" + "13900000002" + "0000000000" + "0" + "abc");
		dom.setOpenDistance(openDistance);
		new DeviceData(app()).saveDevice(dom);
		return dom;
	}

	private FakeLock lock() {
		FakeLock.enableBluetooth(app());
		return new FakeLock(app(), "DM", SN, MAC, KEY).start();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks id and lets the lock answer. */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs the queued main-looper work, which is where the lock's answer and the
		// resulting toast are handled; without it the next toast read would be stale.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T start(Class<T> cls) {
		Intent i = new Intent();
		// The extras are passed under their literal names, which must match the names the screens
		// read.
		i.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN", SN);
		i.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC", MAC);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private int storedDistance() {
		// Reads the distance from the database rather than the screen, so each check proves the
		// value was persisted.
		return new DeviceData(app()).getDevice(USER, SN, MAC).getOpenDistance();
	}

	@Test
	public void chosenShakeRssiIsStoredAndSwitchingOffStoresOff() {
		saveDevice(100);
		SetShakeRssiActivity a = start(SetShakeRssiActivity.class);
		Switch on = (Switch) a.findViewById(R.id.lock_info_shake_open);
		WheelView wheel = (WheelView) a.findViewById(R.id.set_rssi);

		// With shake open switched on and the wheel at index 7, confirming stores 67.
		on.setChecked(true);
		wheel.setCurrentItem(7);
		a.findViewById(R.id.bt_set_rssi_ensure).performClick();
		assertEquals(67, storedDistance());

		// Unchecking stores 100 at once, with no confirm click; that is the same value the device
		// was saved with.
		on.setChecked(false);
		assertEquals(100, storedDistance());
	}

	@Test
	public void eachLockSettingReachesTheLockAndReadsBack() throws Exception {
		DeviceDom dom = saveDevice(100);
		FakeLock lock = lock();

		ConfigWiFiActivity wifi = start(ConfigWiFiActivity.class);
		type(wifi, R.id.set_server_ip_edt, "127.0.0.9");
		type(wifi, R.id.set_port_edt, "9100");
		type(wifi, R.id.set_wifi_name_edt, "office");
		type(wifi, R.id.set_wifi_pswd_edt, "secret12");
		click(wifi, R.id.set_wifi_btn);
		assertEquals("Wi-Fi configured", ShadowToast.getTextOfLatestToast());

		ConfigDeviceIP ip = start(ConfigDeviceIP.class);
		type(ip, R.id.set_ip_address_edt, "127.0.1.20");
		type(ip, R.id.set_subnet_edt, "255.255.255.0");
		type(ip, R.id.set_gateway_edt, "127.0.1.1");
		type(ip, R.id.set_dns_edt, "127.0.0.53");
		click(ip, R.id.set_ip_btn);
		// The server address has its own button on the same screen; only the toast after this
		// second click is checked.
		type(ip, R.id.set_server_ip_edt, "127.0.0.7");
		type(ip, R.id.set_server_port_edt, "8099");
		click(ip, R.id.set_server_ip_btn);
		assertEquals("Network settings saved", ShadowToast.getTextOfLatestToast());

		SetReadSectorKeyActivity sector = start(SetReadSectorKeyActivity.class);
		type(sector, R.id.set_dev_id_edt, "3");
		type(sector, R.id.set_sector_id_edt, "5");
		type(sector, R.id.set_read_sectorkey_edt, "A1b2C3d4E5f6");
		click(sector, R.id.set_read_sectorkey_btn);
		assertEquals("Configured", ShadowToast.getTextOfLatestToast());

		final Bundle[] config = new Bundle[1];
		// Asks the lock for its whole configuration. The callback fills the one-element array,
		// which is read only after idling so that the reply has been delivered.
		LibDevModel.getDeviceConfig(app(), DeviceDom.getLibDev(dom), new LibInterface.ManagerCallback() {
			@Override
			public void setResult(int result, Bundle bundle) {
				config[0] = bundle;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		Bundle b = config[0];
		assertEquals("office", b.getString(P + "WIFI_NAME"));
		assertEquals("secret12", b.getString(P + "WIFI_PWD"));
		assertEquals(1, b.getInt(P + "DHCP_ENABLE"));
		assertEquals("127.0.1.20", b.getString(P + "STATIC_IP"));
		assertEquals("255.255.255.0", b.getString(P + "SUBNET_MASK"));
		assertEquals("127.0.1.1", b.getString(P + "GATEWAY"));
		assertEquals("127.0.0.53", b.getString(P + "DNS_SERVER"));
		assertEquals("127.0.0.7", b.getString(P + "SERVER_IP"));
		assertEquals(8099, b.getInt(P + "SERVER_PORT"));
		assertEquals(3, b.getInt(P + "DEVICE_DOOR_NO"));
		assertEquals(5, b.getInt(P + "MIFARE_SECTION"));
		assertEquals("A1b2C3d4E5f6", b.getString(P + "TMP_DEV_KEY"));

		// The typed network values are remembered for the user (written on a background thread).
		for (int i = 0; i < 50 && !"127.0.0.7".equals(new UserData(app()).getServerIPInfo(USER).get("device_server_ip")); i++) {
			Thread.sleep(20);
		}
		assertEquals("127.0.0.7", new UserData(app()).getServerIPInfo(USER).get("device_server_ip"));
		assertEquals("127.0.1.20", new UserData(app()).getStaticIPInfo(USER).get("static_ip"));
		assertEquals("office", new UserData(app()).getWifiInfo(USER).get("wifi_name"));
	}

	@Test
	public void malformedIpPortOrSectorKeyIsRefusedBeforeAnythingIsSent() {
		saveDevice(100);
		FakeLock lock = lock();

		ConfigWiFiActivity wifi = start(ConfigWiFiActivity.class);
		type(wifi, R.id.set_server_ip_edt, "127.0.0.9");
		// 99999999999 is larger than any int and any port number, so the Wi-Fi screen refuses it.
		type(wifi, R.id.set_port_edt, "99999999999");
		type(wifi, R.id.set_wifi_name_edt, "office");
		type(wifi, R.id.set_wifi_pswd_edt, "secret12");
		click(wifi, R.id.set_wifi_btn);
		assertEquals("Wrong parameter", ShadowToast.getTextOfLatestToast());

		ConfigDeviceIP ip = start(ConfigDeviceIP.class);
		// 256 is out of range for an address octet.
		type(ip, R.id.set_ip_address_edt, "127.0.1.256");
		type(ip, R.id.set_subnet_edt, "255.255.255.0");
		type(ip, R.id.set_gateway_edt, "127.0.1.1");
		type(ip, R.id.set_dns_edt, "127.0.0.53");
		// The toast is reset before each click so the assertion sees only this click's toast, not
		// the identical earlier one.
		ShadowToast.reset();
		click(ip, R.id.set_ip_btn);
		assertEquals("Wrong parameter", ShadowToast.getTextOfLatestToast());
		type(ip, R.id.set_server_ip_edt, "127.0.0.7");
		type(ip, R.id.set_server_port_edt, "99999999999");
		ShadowToast.reset();
		click(ip, R.id.set_server_ip_btn);
		assertEquals("Wrong parameter", ShadowToast.getTextOfLatestToast());

		SetReadSectorKeyActivity sector = start(SetReadSectorKeyActivity.class);
		type(sector, R.id.set_dev_id_edt, "3");
		type(sector, R.id.set_sector_id_edt, "5");
		// Ten hex digits, where the key accepted in the other test has twelve.
		type(sector, R.id.set_read_sectorkey_edt, "A1B2C3D4E5");
		ShadowToast.reset();
		click(sector, R.id.set_read_sectorkey_btn);
		assertEquals("Wrong parameter", ShadowToast.getTextOfLatestToast());
		// A door number containing a letter is refused even with a twelve-digit key.
		type(sector, R.id.set_dev_id_edt, "3a");
		type(sector, R.id.set_read_sectorkey_edt, "A1B2C3D4E5F6");
		ShadowToast.reset();
		click(sector, R.id.set_read_sectorkey_btn);
		assertEquals("Wrong parameter", ShadowToast.getTextOfLatestToast());

		// The fake lock recorded nothing, so every refusal happened before anything was sent.
		assertTrue(lock.received.isEmpty());
	}
}
