package com.synotor.app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.sdk.Communication;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.FakeLock;
import stubs.FakeServer;

/** System info of a lock (device settings), against the lock and server stand-ins. */
public class GetDeviceSystemInfoTest extends AppTestBase {

	private static final String USER = "13800000001";
	private static final String SN = "sn0007";
	private static final String MAC = "AA:BB:CC:DD:EE:07";
	private static final String KEY = "0123456789abcdef0123456789abcdef";

	@Test
	public void aFailedFetchSaysSoAndSendsTheServerNoVersion() throws Exception {
		FakeServer server = FakeServer.shared();
		server.reset();
		server.addUser(USER, "secret", "Ann");
		server.addDevice(USER, SN, MAC, 1, "Gate", KEY);
		logInAtServer(USER, "secret");
		FakeLock.enableBluetooth(app());
		FakeLock lock = new FakeLock(app(), "DM", SN, MAC, KEY).start();
		lock.setOp(Communication.CMD_GET_CONFIG, p -> FakeLock.fail(FakeLock.ERR_MODE));
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		DeviceDom d = new DeviceDom();
		d.setUsername(USER);
		d.setDevSn(SN);
		d.setDevMac(MAC);
		d.setDevType(1);
		d.setPrivilege(1);
		d.setDevResPhone(USER);
		d.setEkey(KEY + USER + "13900000002" + "0000000000" + "0" + "abc");
		new DeviceData(app()).saveDevice(d);

		Intent i = new Intent().putExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN", SN)
				.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC", MAC);
		GetDeviceSystemInfo info = Robolectric.buildActivity(GetDeviceSystemInfo.class, i).setup().get();
		info.findViewById(R.id.bt_device_get_system_info).performClick();
		idle();
		assertTrue(lock.received.contains(Communication.CMD_GET_CONFIG));
		assertEquals(View.GONE, info.findViewById(R.id.tv_device_getting_system).getVisibility());
		String shown = ShadowToast.getTextOfLatestToast();
		for (int n = 0; n < 50 && server.deviceVersion(SN) == null; n++) {
			Thread.sleep(20);
		}
		assertNull(shown, server.deviceVersion(SN));
	}
}
