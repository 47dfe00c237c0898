/*
 * Runs the SDK's LibDevModel entry points against a FakeLock that setUp starts anew for each test,
 * and checks the outcomes that the screens' tests don't reach. The shared callback stores the last
 * result code and bundle in fields. The tests first run the main looper, then read those fields.
 */
package com.synotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.synotor.testutil.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.FakeLock;

/** The SDK's rules that no screen's test reaches, against the lock stand-in. */
public class LibDevModelTest extends AppTestBase {

	static final String KEY = "0123456789abcdef0123456789abcdef";
	static final String MAC = "AA:BB:CC:DD:EE:01";

	Context ctx;
	FakeLock lock;
	int result;
	Bundle answer;
	final LibInterface.ManagerCallback cb = new LibInterface.ManagerCallback() {
		@Override
		public void setResult(int r, Bundle b) {
			// Fails the test if the SDK delivers a result off the main thread.
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			result = r;
			answer = b;
		}
	};

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		FakeLock.enableBluetooth(ctx);
		lock = new FakeLock(ctx, "DM", "0001A", MAC, KEY).start();
		// A sentinel, so a test can tell that the callback never ran.
		result = -999;
	}

	/**
	 * Only the leading key differs between tests. With the lock's KEY commands pass; any other key
	 * gets the lock's key-check refusal.
	 */
	static LibDevModel dev(String key) {
		LibDevModel d = new LibDevModel();
		d.devSn = "0001A";
		d.devMac = MAC;
		d.eKey = key + "13800000001" + "13900000002" + "0000000000" + "0" + "abc";
		return d;
	}

	@Test
	public void aScanLongerThanAMinuteIsRefused() {
		// 61000 ms is just past a minute, so the call is refused at once with -109 and needs no
		// callback.
		assertEquals(-109, LibDevModel.scanDevice(ctx, true, 61000, null));
	}

	@Test
	public void aWrongKeyIsRefusedAndOpensNothing() {
		assertEquals(0, LibDevModel.controlDevice(ctx, 0, dev("ffffffffffffffffffffffffffffffff"), null, cb));
		// The request is only accepted (0) at first; the lock's answer arrives once the main
		// looper runs. 11 is FakeLock.ERR_KEY, which the lock returns before any command runs, so
		// the door count stays 0.
		idle();
		assertEquals(11, result);
		assertEquals(0, lock.doorOpenedCount);
	}

	@Test
	public void aSilentLockGivesTimeOutAndTheLinkIsBusyMeanwhile() {
		lock.silent = true;
		assertEquals(0, LibDevModel.rebootDevice(ctx, dev(KEY), cb));
		idle();
		// While the reboot still waits for an answer, a second request is refused with 264 and the
		// callback is left untouched.
		assertEquals(264, LibDevModel.getDeviceConfig(ctx, dev(KEY), cb));
		assertEquals(-999, result);
		// This moves the main looper's clock 9 s forward, enough for the unanswered reboot to end
		// with 48.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(48, result);
		assertTrue(lock.received.contains(Communication.CMD_REBOOT));
		// Once the timeout has fired, the link takes new requests again.
		assertEquals(0, LibDevModel.controlDevice(ctx, 0, dev(KEY), null, cb));
	}
}
