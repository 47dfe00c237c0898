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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.FakeLock;

/** The SDK's operations against the lock stand-in, as the app calls them. */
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
		result = -999;
	}

	static LibDevModel dev(String key) {
		LibDevModel d = new LibDevModel();
		d.devSn = "0001A";
		d.devMac = MAC;
		d.eKey = key + "13800000001" + "13900000002" + "0000000000" + "0" + "abc";
		return d;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanFindsTheLockThenEnds() {
		final List<String> seen = new ArrayList<String>();
		int ret = LibDevModel.scanDevice(ctx, true, 2000, new ScanCallback() {
			public void onScanResult(ArrayList<String> list, ArrayList<Integer> rssi) {
			}

			public void onScanResultAtOnce(String sn, int rssi) {
				seen.add(sn + "/" + rssi);
			}
		});
		assertEquals(0, ret);
		lock.advertise(-60);
		lock.advertise(-50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("0001A/-60", "/-127"), seen);
		assertEquals(-109, LibDevModel.scanDevice(ctx, true, 61000, null));
	}

	@Test
	public void openWithTheRightKeyOpensAndAWrongKeyIsRefused() {
		assertEquals(0, LibDevModel.controlDevice(ctx, 0, dev(KEY), null, cb));
		idle();
		assertEquals(0, result);
		assertEquals(1, lock.doorOpenedCount);
		assertEquals("13800000001", lock.records.get(0).identity);

		assertEquals(0, LibDevModel.controlDevice(ctx, 0, dev("ffffffffffffffffffffffffffffffff"), null, cb));
		idle();
		assertEquals(11, result);
		assertEquals(1, lock.doorOpenedCount);
	}

	@Test
	public void cardsWrittenAreReadBackAndDeletedOnesAreGone() {
		List<String> cards = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			cards.add(String.valueOf(3000000000L + i));
		}
		assertEquals(0, LibDevModel.writeCard(ctx, dev(KEY), cards, cb, true));
		idle();
		assertEquals(0, result);
		LibDevModel.deleteCard(ctx, dev(KEY), Arrays.asList("3000000003"), cb);
		idle();
		assertEquals(0, result);

		final List<String> read = new ArrayList<String>();
		final int[] end = { -1, -1 };
		assertEquals(0, LibDevModel.getCardNumbersFromDevice(ctx, dev(KEY), new LibInterface.ReadCardCallback() {
			public void onProgress(int current, int total) {
			}

			public void onResult(int r, int total, ArrayList<String> numbers) {
				end[0] = r;
				end[1] = total;
				read.addAll(numbers);
			}
		}));
		idle();
		cards.remove("3000000003");
		assertEquals(0, end[0]);
		assertEquals(19, end[1]);
		assertEquals(cards, read);
	}

	@Test
	public void timeAndServerSetAreInTheConfigReadBack() {
		LibDevModel.syncDeviceTime(ctx, dev(KEY), "2024010203040502", cb);
		idle();
		assertEquals(0, result);
		Bundle b = new Bundle();
		b.putString("com.synotor.sdk.ConstantsUtils.SERVER_IP", "10.0.0.7");
		b.putInt("com.synotor.sdk.ConstantsUtils.SERVER_PORT", 8099);
		LibDevModel.setServerIP(ctx, dev(KEY), b, cb);
		idle();
		assertEquals(0, result);

		LibDevModel.getDeviceConfig(ctx, dev(KEY), cb);
		idle();
		assertEquals(0, result);
		assertEquals("2024010203040502", answer.getString("com.synotor.sdk.ConstantsUtils.DEVICE_DATE"));
		assertEquals("10.0.0.7", answer.getString("com.synotor.sdk.ConstantsUtils.SERVER_IP"));
		assertEquals(8099, answer.getInt("com.synotor.sdk.ConstantsUtils.SERVER_PORT"));
		assertEquals(0x0203, answer.getInt("com.synotor.sdk.ConstantsUtils.DEV_VERSION"));

		LibDevModel.rebootDevice(ctx, dev(KEY), cb);
		idle();
		assertEquals(0, result);
	}

	@Test
	public void openRecordReadReturnsTheLocksRecords() {
		for (int i = 0; i < 6; i++) {
			LibDevModel.controlDevice(ctx, 0, dev(KEY), null, cb);
			idle();
		}
		final List<Map> read = new ArrayList<Map>();
		final List<String> progress = new ArrayList<String>();
		LibDevModel.getOpenDoorRecordFromDevice(ctx, dev(KEY), new LibInterface.ReadOpenRecordCallback() {
			public void onProgress(int cur, int all) {
				progress.add(cur + "/" + all);
			}

			public void onResult(int r, int all, ArrayList<Map> records) {
				result = r;
				read.addAll(records);
			}
		});
		idle();
		assertEquals(0, result);
		assertEquals(6, read.size());
		assertEquals("6/6", progress.get(5));
		Map last = read.get(5);
		assertEquals("6", last.get("serialNumber").toString());
		assertEquals("1", last.get("type").toString());
		assertEquals("0", last.get("result").toString());
		assertEquals(lock.records.get(5).date, last.get("date"));
		assertEquals("13800000001", last.get("userIdentity"));
	}

	@Test
	public void aSilentLockGivesTimeOutAndTheLinkIsBusyMeanwhile() {
		lock.silent = true;
		assertEquals(0, LibDevModel.rebootDevice(ctx, dev(KEY), cb));
		idle();
		assertEquals(264, LibDevModel.getDeviceConfig(ctx, dev(KEY), cb));
		assertEquals(-999, result);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(48, result);
		assertTrue(lock.received.contains(Communication.CMD_REBOOT));
		assertEquals(0, LibDevModel.controlDevice(ctx, 0, dev(KEY), null, cb));
	}
}
