/*
 * Drives the device info screen under Robolectric against the shared FakeServer and a simulated
 * Bluetooth lock. setUp registers and logs in a user and binds the real BluetoothLeService. info
 * stores a device in the local database and launches the screen for it by serial and MAC. Each
 * test clicks a row and waits for the resulting toast. Remote open is checked through the server's
 * record of requests, and time sync through the clock the lock reports.
 */
package com.synotor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.sdk.LibDevModel;
import com.synotor.testutil.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Locale;

import stubs.FakeLock;
import stubs.FakeServer;

/** The device info screen's remote open (server) and time sync (lock). */
public class DeviceInfoActivityTest extends AppTestBase {

	static final String ANN = "13800000001";
	static final String KEY = "0123456789abcdef0123456789abcdef";

	FakeServer server;

	@Before
	public void setUp() throws Exception {
		// The server is shared between tests, so it is reset before the user is added; otherwise
		// users and recorded opens from earlier tests would still be there.
		server = FakeServer.shared();
		server.reset();
		server.addUser(ANN, "secret", "Ann");
		logInAtServer(ANN, "secret");
		// Routes bindService for BluetoothLeService to a binder from a service built here, so
		// screens that bind to it get a connection.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
	}

	/** The device in the phone, networked, and the info screen for it. */
	DeviceInfoActivity info(String sn, String mac) {
		DeviceDom dev = new DeviceDom();
		dev.setUsername(ANN);
		dev.setDevSn(sn);
		dev.setDevMac(mac);
		dev.setDevType(2);
		dev.setPrivilege(1);
		dev.setSupportWifi(1);
		dev.setFunction("3FF");
		// The key is one concatenated string that begins with KEY and the user; the same KEY is
		// given to the server and the lock.
		dev.setEkey(KEY + ANN + "13900000002" + "0000000000" + "0" + "abc");
		new DeviceData(app()).saveDevice(dev);
		Intent intent = new Intent().putExtra(DeviceDom.DEVICE_SN, sn).putExtra(DeviceDom.DEVICE_MAC, mac);
		return Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
	}

	@Test
	public void remoteOpenReachesTheServerForAHeldDeviceOnly() throws Exception {
		server.addDevice(ANN, "0000000000a1", "AA:BB:CC:DD:EE:01", 2, "Front", KEY).network(1);
		info("0000000000a1", "AA:BB:CC:DD:EE:01").findViewById(R.id.ly_device_remote_open).performClick();
		waitForToast(R.string.open_remote_device_success);
		assertEquals(1, server.remoteOpens().size());
		assertEquals("0000000000a1", server.remoteOpens().get(0).getString("dev_sn"));

		// This second device exists only on the phone, not on the server, so the request fails and
		// the count of recorded opens stays at 1.
		info("0000000000b2", "AA:BB:CC:DD:EE:02").findViewById(R.id.ly_device_remote_open).performClick();
		waitForToast(R.string.open_remote_device_failed);
		assertEquals(1, server.remoteOpens().size());
		assertNoWorkerLooping();
	}

	@Test
	public void syncTimeSetsTheLocksClock() throws Exception {
		FakeLock.enableBluetooth(app());
		FakeLock lock = new FakeLock(app(), "DM", "0000000000a1", "AA:BB:CC:DD:EE:01", KEY).start();
		DeviceInfoActivity screen = info("0000000000a1", "AA:BB:CC:DD:EE:01");
		LibDevModel stale = DeviceInfoActivity.getLibDev(new DeviceData(app()).getDeviceBySn(ANN, "0000000000a1"));
		// A fixed old time is pushed to the lock first, so the later within-five-seconds check can
		// only pass if the screen's own sync sent the current time.
		LibDevModel.syncDeviceTime(app(), stale, "2020010100000003", (r, b) -> {
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20200101000000", lock.clock());

		screen.findViewById(R.id.ly_device_sycn_dev_time).performClick();
		waitForToast(R.string.success_sync);
		long drift = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(lock.clock()).getTime() - System.currentTimeMillis();
		assertTrue("lock clock " + lock.clock(), Math.abs(drift) < 5000);
	}
}
