/*
 * Exposes the SDK's lock operations as static calls that return a start code at once and report
 * later through a callback. Each operation builds a command and payload with Communication. run
 * wraps them in a BleLink.Op whose done hands the result to a ManagerCallback, while the two list
 * reads use a Paged op that keeps asking for pages until the lock's total is reached. start is the
 * single gate to BleLink: it checks the MAC and eKey, derives the device key from the eKey and
 * hands over the op. Every parameter write goes through setParams, which gives
 * Communication.params the bundle and a key list of two names per parameter.
 */
package com.synotor.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A lock as the SDK sees it, and the SDK's operations on locks. Every operation returns 0 once
 * started, or an error code at once (the Constants RESULT_ERROR_* codes: -3 no MAC, -4 no eKey,
 * 51 no callback, -100 no BLE, -101 Bluetooth off, -107 unknown operation, -111 bad MAC, 264 while
 * another operation runs). Its callback then comes on the main thread with the lock's result: 0
 * success, the lock's RESULT_CALLBACK_* code, or 48 when no answer came in time.
 */
public class LibDevModel {

	/**
	 * These are the same numbers the class doc lists, kept locally so this class returns them
	 * without reading Constants.
	 */
	private static final int RESULT_ERROR_DATA_CALLBACK_NULL = 51;
	private static final int RESULT_ERROR_MAC_NULL = -3;
	private static final int RESULT_ERROR_E_KEY_NULL = -4;
	private static final int RESULT_ERROR_DEVICE_OPERATION = -107;

	public String devSn;
	/**
	 * devMac and eKey are the only fields start checks. An empty MAC fails with -3, and an eKey
	 * shorter than 32 characters fails with -4.
	 */
	public String devMac;
	public int devType;
	public String eKey;
	public String endDate;
	public int openType;
	public int privilege;
	public String startDate;
	public int useCount;
	public int verified;
	/**
	 * controlDevice puts cardno into the open payload; a null device sends null instead.
	 */
	public String cardno;

	public LibDevModel() {
	}

	/**
	 * scanTime is in milliseconds, whole seconds of 1..60 are scanned. Returns 0 once scanning,
	 * -100 without BLE, -101 with Bluetooth off, -109 for a time out of range.
	 */
	public static int scanDevice(Context context, boolean atOnce, int scanTime, ScanCallback callback) {
		// The division is whole-number: 1500 ms scans 1 second, and 999 ms becomes 0, outside the
		// 1..60 range the doc allows.
		int ret = ScanDevice.scanDevice(context, atOnce, scanTime / 1000, callback);
		// ScanDevice's own codes are translated to the SDK's codes; any other value, 0 included,
		// passes through unchanged.
		switch (ret) {
		case 148:
			return -100;
		case 147:
			return -101;
		case 155:
			return -109;
		default:
			return ret;
		}
	}

	public static void stopScanDevice() {
		ScanDevice.stopScan();
	}

	/** op 0 opens; 6/7 enter swipe-to-add / swipe-to-delete card mode, 8/9 leave them. */
	public static int controlDevice(Context context, int op, LibDevModel device, Bundle data,
			LibInterface.ManagerCallback callback) {
		if (op == 0) {
			// The identity stays empty unless the eKey is 68 or 74 characters long, so other key
			// lengths open with an empty identity.
			String identity = "";
			if (device != null && device.eKey != null && (device.eKey.length() == 68 || device.eKey.length() == 74)) {
				identity = Ekey.getUserIdentity(device.eKey, false);
			}
			// A null device still builds the payload here. run then returns 51 if the callback is
			// null, otherwise start returns -3.
			return run(context, device, callback, Communication.CMD_OPEN,
					Communication.openPayload(1, identity, device == null ? null : device.cardno));
		}
		// For 6..9 the op number itself is sent as the command, with no payload.
		if (op >= 6 && op <= 9) {
			return run(context, device, callback, op, null);
		}
		// Any other op, such as 1 or 10, fails before the callback or device is checked.
		return RESULT_ERROR_DEVICE_OPERATION;
	}

	/** The bundle holds the lock's parameters under the com.synotor.sdk.ConstantsUtils.* keys. */
	public static int getDeviceConfig(Context context, LibDevModel device, LibInterface.ManagerCallback callback) {
		return run(context, device, callback, Communication.CMD_GET_CONFIG, null);
	}

	/** time: yyyyMMddHHmmss and the two-digit weekday. */
	public static int syncDeviceTime(Context context, LibDevModel device, String time,
			LibInterface.ManagerCallback callback) {
		Bundle b = new Bundle();
		// The bundle is filled under the prefixed key, and the same key is named twice because
		// setParams takes two names per parameter.
		b.putString(Communication.P + "DEVICE_DATE", time);
		return setParams(context, device, b, callback, Communication.P + "DEVICE_DATE", Communication.P + "DEVICE_DATE");
	}

	public static int rebootDevice(Context context, LibDevModel device, LibInterface.ManagerCallback callback) {
		return run(context, device, callback, Communication.CMD_REBOOT, null);
	}

	/** The door number, the card sector and its 12-hex-digit key. */
	public static int setReadSectorKey(Context context, LibDevModel device, int devId, int sector, String key,
			LibInterface.ManagerCallback callback) {
		Bundle b = new Bundle();
		b.putInt(Communication.P + "DEVICE_DOOR_NO", devId);
		b.putInt(Communication.P + "MIFARE_SECTION", sector);
		b.putString(Communication.P + "TMP_DEV_KEY", key);
		// Each of the three parameters is given as a pair of identical prefixed keys, matching the
		// keys put into the bundle above.
		return setParams(context, device, b, callback, Communication.P + "DEVICE_DOOR_NO", Communication.P + "DEVICE_DOOR_NO",
				Communication.P + "MIFARE_SECTION", Communication.P + "MIFARE_SECTION",
				Communication.P + "TMP_DEV_KEY", Communication.P + "TMP_DEV_KEY");
	}

	/** data: DHCP_ENABLE, and with 1 STATIC_IP, SUBNET_MASK, GATEWAY, DNS_SERVER. */
	public static int setDeviceStaticIP(Context context, LibDevModel device, Bundle data,
			LibInterface.ManagerCallback callback) {
		// pairs turns these five names into ten prefixed keys, two identical ones per parameter.
		String[] keys = { "DHCP_ENABLE", "STATIC_IP", "SUBNET_MASK", "GATEWAY", "DNS_SERVER" };
		return setParams(context, device, data, callback, pairs(keys));
	}

	/** data: SERVER_IP and SERVER_PORT. */
	public static int setServerIP(Context context, LibDevModel device, Bundle data,
			LibInterface.ManagerCallback callback) {
		return setParams(context, device, data, callback, pairs(new String[] { "SERVER_IP", "SERVER_PORT" }));
	}

	/** data: IP_ADDRESS, PORT (the server), AP_NAME, AP_PASSWORD (the Wi-Fi). */
	public static int configWifi(Context context, LibDevModel device, Bundle data,
			LibInterface.ManagerCallback callback) {
		String p = Communication.P;
		// Unlike the other writes, each pair here has two different names: the name the doc lists
		// for data comes first, then a second name.
		return setParams(context, device, data, callback, p + "IP_ADDRESS", p + "SERVER_IP", p + "PORT",
				p + "SERVER_PORT", p + "AP_NAME", p + "WIFI_NAME", p + "AP_PASSWORD", p + "WIFI_PWD");
	}

	public static int getOpenDoorRecordFromDevice(Context context, LibDevModel device,
			final LibInterface.ReadOpenRecordCallback callback) {
		// This null check is needed because these reads use start directly rather than run, and
		// entry would otherwise fail on the first onProgress.
		if (callback == null) {
			return RESULT_ERROR_DATA_CALLBACK_NULL;
		}
		// The list grows across all pages and is handed whole to onResult.
		final ArrayList<Map> records = new ArrayList<Map>();
		return start(context, device, new Paged(Communication.CMD_READ_RECORDS) {
			@Override
			void entry(byte[] d, int[] pos) {
				// An entry is a 2-byte serial number, one type byte and one result byte, then four
				// strings. getString moves pos past each string, so an entry starting at 3 has its
				// strings from 7 onward.
				Map<String, Object> r = new HashMap<String, Object>();
				r.put("serialNumber", Communication.readInt(d, pos[0], 2));
				r.put("type", d[pos[0] + 2] & 0xff);
				r.put("result", d[pos[0] + 3] & 0xff);
				pos[0] += 4;
				r.put("date", Communication.getString(d, pos));
				r.put("cardno", Communication.getString(d, pos));
				r.put("userIdentity", Communication.getString(d, pos));
				r.put("password", Communication.getString(d, pos));
				records.add(r);
				// Progress is reported after every entry. total comes from the header of the page
				// being read.
				callback.onProgress(records.size(), total);
			}

			@Override
			void done(int result, Communication.Answer answer) {
				// onResult also gets a failure, along with whatever records were read before it.
				callback.onResult(result, total, records);
			}
		});
	}

	public static int getCardNumbersFromDevice(Context context, LibDevModel device,
			final LibInterface.ReadCardCallback callback) {
		if (callback == null) {
			return RESULT_ERROR_DATA_CALLBACK_NULL;
		}
		final ArrayList<String> cards = new ArrayList<String>();
		return start(context, device, new Paged(Communication.CMD_READ_CARDS) {
			@Override
			void entry(byte[] d, int[] pos) {
				// Each entry is a single string that getString reads and then steps past.
				cards.add(Communication.getString(d, pos));
				callback.onProgress(cards.size(), total);
			}

			@Override
			void done(int result, Communication.Answer answer) {
				callback.onResult(result, total, cards);
			}
		});
	}

	/** append true adds the cards to the lock's list; false makes them its whole list. */
	public static int writeCard(Context context, LibDevModel device, List<String> cards,
			LibInterface.ManagerCallback callback, boolean append) {
		// The command code is given both to run and to cardsPayload.
		return run(context, device, callback, Communication.CMD_WRITE_CARDS,
				Communication.cardsPayload(Communication.CMD_WRITE_CARDS, cards, append));
	}

	public static int deleteCard(Context context, LibDevModel device, List<String> cards,
			LibInterface.ManagerCallback callback) {
		// Deleting always passes false for the append flag.
		return run(context, device, callback, Communication.CMD_DELETE_CARDS,
				Communication.cardsPayload(Communication.CMD_DELETE_CARDS, cards, false));
	}

	// ---- device settings (DeviceAlertDialog, ModifyDevicePwd, SetDevice) ----

	/** Back to the factory state: no cards, records or fingerprints, default parameters and password. */
	public static int resetDevice(Context context, LibDevModel device, LibInterface.ManagerCallback callback) {
		return run(context, device, callback, Communication.CMD_RESET, null);
	}

	/** Clears the lock's cards, open records and fingerprints; its parameters stay. */
	public static int clearDeviceData(Context context, LibDevModel device, LibInterface.ManagerCallback callback) {
		return run(context, device, callback, Communication.CMD_CLEAR_DATA, null);
	}

	public static int clearFingerprints(Context context, LibDevModel device, LibInterface.ManagerCallback callback) {
		return run(context, device, callback, Communication.CMD_CLEAR_FINGERPRINTS, null);
	}

	/** The lock answers 3 (RESULT_CALLBACK_ERROR_PASSWD) when oldPwd is not its password. */
	public static int modifyDevicePassword(Context context, LibDevModel device, String oldPwd, String newPwd,
			LibInterface.ManagerCallback callback) {
		return run(context, device, callback, Communication.CMD_MODIFY_PWD,
				Communication.passwordPayload(oldPwd, newPwd));
	}

	/** data: WIEGAND (26 or 34), OPEN_DELAY (seconds), CONTROL (0 electric lock, 1 electric button). */
	public static int setDeviceConfig(Context context, LibDevModel device, Bundle data,
			LibInterface.ManagerCallback callback) {
		return setParams(context, device, data, callback, pairs(new String[] { "WIEGAND", "OPEN_DELAY", "CONTROL" }));
	}

	/**
	 * Each name becomes two identical prefixed keys: {"A","B"} gives {P+"A", P+"A", P+"B", P+"B"}.
	 */
	private static String[] pairs(String[] names) {
		String[] keys = new String[names.length * 2];
		for (int i = 0; i < names.length; i++) {
			keys[2 * i] = Communication.P + names[i];
			keys[2 * i + 1] = Communication.P + names[i];
		}
		return keys;
	}

	private static int setParams(Context context, LibDevModel device, Bundle data,
			LibInterface.ManagerCallback callback, String... keys) {
		// The payload is built from the bundle before run checks the callback.
		return run(context, device, callback, Communication.CMD_SET_CONFIG, Communication.params(data, keys));
	}

	/** A one-request operation answered through a ManagerCallback. */
	private static int run(Context context, LibDevModel device, final LibInterface.ManagerCallback callback,
			final int cmd, byte[] payload) {
		// A null callback fails with 51 before the device is checked, so it takes precedence over
		// -3 and -4.
		if (callback == null) {
			return RESULT_ERROR_DATA_CALLBACK_NULL;
		}
		return start(context, device, new BleLink.Op(cmd, payload) {
			@Override
			void done(int result, Communication.Answer answer) {
				Bundle bundle = new Bundle();
				// Only a successful CMD_GET_CONFIG turns the answer into parameters. Every other
				// result gets an empty Bundle, never null.
				if (answer != null && result == 0 && cmd == Communication.CMD_GET_CONFIG) {
					bundle = Communication.paramsToBundle(answer.data);
				}
				callback.setResult(result, bundle);
			}
		});
	}

	private static int start(Context context, LibDevModel device, BleLink.Op op) {
		if (device == null || device.devMac == null || device.devMac.length() == 0) {
			return RESULT_ERROR_MAC_NULL;
		}
		// 32 characters is the shortest eKey accepted; getDevKey receives only keys that pass this
		// check.
		if (device.eKey == null || device.eKey.length() < 32) {
			return RESULT_ERROR_E_KEY_NULL;
		}
		// The return value is BleLink's start code, which is 0 once started or an error such as
		// 264 while another operation runs.
		return BleLink.start(context, device.devMac, Ekey.getDevKey(device.eKey, false), op);
	}

	/** A paged read: each answer gives the total, a count and that many entries. */
	private abstract static class Paged extends BleLink.Op {
		/**
		 * total is re-read from every page header, so the last page's value is what onResult
		 * reports. got counts the entries consumed so far.
		 */
		int total = 0;
		int got = 0;

		Paged(int cmd) {
			// The first request asks for entries starting at offset 0.
			super(cmd, Communication.pagePayload(0));
		}

		abstract void entry(byte[] data, int[] pos);

		@Override
		byte[] next(Communication.Answer answer) {
			byte[] d = answer.data;
			total = Communication.readInt(d, 0, 2);
			// The count is one unsigned byte, so one page carries at most 255 entries.
			int count = d[2] & 0xff;
			// Entries vary in length, so a one-element array serves as a cursor that entry moves
			// forward through the page.
			int[] pos = { 3 };
			for (int i = 0; i < count; i++) {
				entry(d, pos);
			}
			got += count;
			// With a total of 250 and pages of 100, requests go to 100, then 200, and at 250 null
			// means no further page. An empty page also ends the read, even if got is still below
			// total.
			return (count > 0 && got < total) ? Communication.pagePayload(got) : null;
		}
	}
}
