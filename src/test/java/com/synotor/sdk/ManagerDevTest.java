package com.synotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.synotor.app.services.BluetoothLeService;
import com.synotor.app.task.ManagerDev;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.FakeLock;

/** The older path: BluetoothLeService's connection driven by ManagerDev, against the lock. */
public class ManagerDevTest extends AppTestBase {

	BluetoothLeService service;
	int result = -999;

	@Test
	public void openThroughTheServiceSucceeds() {
		Application app = RuntimeEnvironment.getApplication();
		FakeLock.enableBluetooth(app);
		FakeLock lock = new FakeLock(app, "DM", "0002B", "AA:BB:CC:DD:EE:02", LibDevModelTest.KEY).start();
		BluetoothLeService real = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				real.onBind(null));
		app.bindService(new Intent(app, BluetoothLeService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = ((BluetoothLeService.LocalBinder) binder).getService(app);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.initialize());

		Bundle bundle = new Bundle();
		bundle.putString("com.synotor.app.domain.DeviceDom.DEVICE_KEY", LibDevModelTest.KEY);
		bundle.putString("com.synotor.app.domain.UserDom.USER_IDENTITY", "13800000001");
		bundle.putInt(ManagerDev.OPEN_WAY, 1);
		LibInterface.ManagerCallback cb = new LibInterface.ManagerCallback() {
			public void setResult(int r, Bundle b) {
				result = r;
			}
		};
		assertTrue(ManagerDev.registBleReceiver(app, 0, service, bundle, cb));
		assertFalse(ManagerDev.registBleReceiver(app, 0, service, bundle, cb));
		service.connect("AA:BB:CC:DD:EE:02");
		ManagerDev.startShortCount();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, result);
		assertEquals(1, lock.doorOpenedCount);
		assertEquals("13800000001", lock.records.get(0).identity);
	}
}
