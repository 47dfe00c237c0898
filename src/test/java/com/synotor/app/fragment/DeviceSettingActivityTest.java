/*
 * Exercises the device settings screens against a FakeLock started for one serial number and MAC:
 * reboot, clearing all data, changing the lock's password, setting the Wiegand mode and reading
 * system info. Each test first stores the device through saveDevice, with a device type chosen per
 * test, then opens a screen with start. Results are checked against what the lock received or
 * holds, the latest toast, and activity results. Tests that talk to FakeServer reset it and log in
 * themselves.
 */
package com.synotor.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.app.task.DeviceAlertDialog;
import com.synotor.app.task.GetDeviceSystemInfo;
import com.synotor.app.task.ModifyDevicePwd;
import com.synotor.app.task.SetDevice;
import com.synotor.sdk.Communication;
import com.synotor.testutil.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.FakeLock;
import stubs.FakeServer;

/** The device settings screen and what it opens, against the lock stand-in. */
public class DeviceSettingActivityTest extends AppTestBase {

	private static final String USER = "13800000001";
	private static final String SN = "sn0006";
	private static final String MAC = "AA:BB:CC:DD:EE:06";
	private static final String KEY = "0123456789abcdef0123456789abcdef";

	private FakeLock lock;

	@Before
	public void setUp() {
		FakeLock.enableBluetooth(app());
		lock = new FakeLock(app(), "DM", SN, MAC, KEY).start();
		// Binding BluetoothLeService from the application returns this service's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		// Only the user name is set here; tests that need the server log in themselves.
		app().setUserName(USER);
	}

	/** The user's key to the lock: privilege 1, the clear-data function (bit 7). */
	private void saveDevice(int devType) {
		DeviceDom d = new DeviceDom();
		d.setUsername(USER);
		d.setDevSn(SN);
		d.setDevMac(MAC);
		d.setDevType(devType);
		d.setPrivilege(1);
		d.setFunction("80");
		d.setDevResPhone(USER);
		d.setEkey(KEY + USER + "13900000002" + "0000000000" + "0" + "abc");
		new DeviceData(app()).saveDevice(d);
	}

	private static <T extends Activity> T start(Class<T> cls, Intent extras) {
		// The caller's intent is reused when one is given, so its own extras are kept, and the SN
		// and MAC are added under literal keys.
		Intent i = extras == null ? new Intent() : extras;
		i.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN", SN);
		i.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC", MAC);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void rebootReachesTheLock() {
		saveDevice(14);
		DeviceSettingActivity a = start(DeviceSettingActivity.class, null);
		a.findViewById(R.id.ly_reboot_device).performClick();
		idle();
		// The reboot command must reach the lock, and a toast reports success.
		assertTrue(lock.received.contains(Communication.CMD_REBOOT));
		assertEquals(app().getString(R.string.operation_success), toast());
	}

	@Test
	public void clearAllClearsTheLockAndReturns3UpTheChain() {
		saveDevice(14);
		lock.cards.add("3000000001");
		lock.fingerprints = 2;
		DeviceSettingActivity settings = start(DeviceSettingActivity.class, null);
		settings.findViewById(R.id.ly_device_delete_all).performClick();
		// The delete-all item opens DeviceAlertDialog for a result; its intent is taken here to
		// build that dialog by hand.
		Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;

		DeviceAlertDialog dialog = Robolectric.buildActivity(DeviceAlertDialog.class, asked).setup().get();
		dialog.findViewById(R.id.bt_alert_activity_ensure).performClick();
		idle();
		assertTrue(lock.cards.isEmpty());
		assertEquals(0, lock.fingerprints);
		// Confirming clears the cards and fingerprints on the lock and makes the dialog finish
		// with result code 3.
		assertEquals(3, shadowOf(dialog).getResultCode());
		assertTrue(dialog.isFinishing());

		// When result 3 is handed back, settings finishes in turn with result 2, passing the
		// outcome further up.
		shadowOf(settings).receiveResult(asked, 3, null);
		assertEquals(2, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());
	}

	/**
	 * Fills in the current password and the new one twice, then submits and idles so the lock's
	 * reply is handled.
	 */
	private void changePassword(ModifyDevicePwd a, String current, String newPwd) {
		((EditText) a.findViewById(R.id.activity_setting_current_pwd)).setText(current);
		((EditText) a.findViewById(R.id.activity_setting_new_pwd)).setText(newPwd);
		((EditText) a.findViewById(R.id.activity_setting_ensure_new_pwd)).setText(newPwd);
		a.findViewById(R.id.activity_setting_btn_modify_pwd).performClick();
		idle();
	}

	@Test
	public void devicePasswordChangeIsRefusedWithAWrongCurrentOneAndTakesWithTheRight() {
		saveDevice(14);
		ModifyDevicePwd a = start(ModifyDevicePwd.class, null);
		// "000000" is wrong here: the lock keeps its default password, the error toast shows and
		// the screen stays open.
		changePassword(a, "000000", "654321");
		assertEquals(FakeLock.DEFAULT_PASSWORD, lock.password);
		assertEquals(app().getString(R.string.result_callback_error_passwd), toast());
		assertFalse(a.isFinishing());

		// With the lock's default as the current password, the change is applied and the screen
		// closes.
		changePassword(a, FakeLock.DEFAULT_PASSWORD, "654321");
		assertEquals("654321", lock.password);
		assertTrue(a.isFinishing());
	}

	@Test
	public void wiegandSetIsWhatSystemInfoShowsAndTheVersionReachesTheServer() throws Exception {
		FakeServer server = FakeServer.shared();
		server.reset();
		server.addUser(USER, "secret", "Ann");
		server.addDevice(USER, SN, MAC, 1, "Gate", KEY);
		logInAtServer(USER, "secret");
		saveDevice(1);

		SetDevice set = start(SetDevice.class, null);
		((RadioButton) set.findViewById(R.id.rb_set_device_info_Wiegand_34)).setChecked(true);
		// Wiegand 34 is checked before submitting, and the screen finishes once the lock accepts
		// it.
		set.findViewById(R.id.bt_set_device_submit).performClick();
		idle();
		assertTrue(set.isFinishing());

		GetDeviceSystemInfo info = start(GetDeviceSystemInfo.class, null);
		info.findViewById(R.id.bt_device_get_system_info).performClick();
		idle();
		TextView wiegand = (TextView) info.findViewById(R.id.tv_device_get_system_wiegand);
		assertEquals(app().getString(R.string.activity_device_set_dev_Wiegand) + "34", wiegand.getText().toString());
		// 0x0203 is 515 in decimal. The version upload runs in the background, so the loop polls
		// up to 250 times at 20 ms, about five seconds, for the server to hold "515".
		for (int i = 0; i < 250 && !"515".equals(server.deviceVersion(SN)); i++) {
			Thread.sleep(20);
		}
		assertEquals(String.valueOf(0x0203), server.deviceVersion(SN));
	}

	@Test
	public void aFailedSystemInfoFetchSaysSoAndSendsTheServerNoVersion() throws Exception {
		FakeServer server = FakeServer.shared();
		server.reset();
		server.addUser(USER, "secret", "Ann");
		server.addDevice(USER, SN, MAC, 1, "Gate", KEY);
		logInAtServer(USER, "secret");
		saveDevice(1);
		// Every CMD_GET_CONFIG request now gets the ERR_MODE failure from the lock.
		lock.setOp(Communication.CMD_GET_CONFIG, p -> FakeLock.fail(FakeLock.ERR_MODE));

		GetDeviceSystemInfo info = start(GetDeviceSystemInfo.class, null);
		info.findViewById(R.id.bt_device_get_system_info).performClick();
		idle();
		assertTrue(lock.received.contains(Communication.CMD_GET_CONFIG));
		// The request reached the lock, and the "getting" label is hidden again after the failure.
		assertEquals(View.GONE, info.findViewById(R.id.tv_device_getting_system).getVisibility());
		// Up to 50 polls of 20 ms give a late upload about a second to appear before the test
		// asserts that none came.
		for (int i = 0; i < 50 && server.deviceVersion(SN) == null; i++) {
			Thread.sleep(20);
		}
		assertNull(server.deviceVersion(SN));
	}
}
