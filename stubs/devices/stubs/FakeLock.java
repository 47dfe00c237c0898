package stubs;

// Stand-in for a Bluetooth LE door lock, played through Robolectric's Bluetooth shadows.

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.synotor.sdk.Communication;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * It advertises (advertise(rssi)) by calling the adapter's LeScanCallbacks with a device named
 * "<prefix>-<sn>" and a scan record whose bytes 5 and 6 are 0xB8 0x5C (manufacturer data). It takes
 * GATT connections to its MAC (start()): it offers its service, enables notifications when the app
 * writes the CCCD, reads the command frames the app writes in packets, checks each frame's
 * checksum and key check against its own key, runs the command on its own state (door, cards,
 * open records, clock, parameters, firmware) and answers with a notification: it calls the app's
 * BluetoothGattCallback.onCharacteristicChanged itself, on the main looper.
 *
 * Frame (the app's protocol): 0xA5, cmd, payload length (2 bytes), payload, key check (CRC32 of
 * key bytes + cmd + payload, 4 bytes), XOR checksum. Answers: cmd | 0x80, payload = result byte +
 * data, key check with an empty key. Results: 0 ok, 1 checksum, 2 format, 10 mode, 11 key check,
 * 12 unsupported, 13 full, 15 card number length.
 *
 * Commands are a dispatch table: setOp(cmd, op) adds or replaces one (an Op gets the payload and
 * returns the answer payload, result byte first; ok(...) and fail(code) build them). Extra GATT
 * services: withSuota(FakeLockSuota) adds the firmware-upgrade service, whose image sets DEV_VERSION.
 */
public class FakeLock {

	public static final int OK = 0, ERR_CRC = 1, ERR_FORMAT = 2, ERR_MODE = 10, ERR_KEY = 11,
			ERR_UNSUPPORTED = 12, ERR_FULL = 13, ERR_CARD_LENGTH = 15;
	public static final int MODE_NORMAL = 0, MODE_SWIPE_ADD = 1, MODE_SWIPE_DEL = 2;

	/** A command: takes the request payload, returns the answer payload (result byte first). */
	public interface Op {
		byte[] run(byte[] payload) throws Exception;
	}

	/** One open record. type 1 Bluetooth, 2 card. result 0 opened. */
	public static class Record {
		public int type;
		public int result;
		public String date;
		public String cardno;
		public String identity;
		public String password = "";
	}

	public final String mac;
	/** The device key the lock checks each command against. */
	public String key;
	public int doorOpenedCount = 0;
	public final List<String> cards = new ArrayList<String>();
	public final List<Record> records = new ArrayList<Record>();
	/** Parameters by tag (values as sent: 4-byte ints or UTF-8 strings). */
	public final Map<Integer, byte[]> params = new LinkedHashMap<Integer, byte[]>();
	public int firmware = 0x0203;
	public int battery = 90;
	public int capacity = 1000;
	public int mode = MODE_NORMAL;
	public int configPrivilege = 0;
	/** A silent lock takes connections and commands but never answers. */
	public boolean silent = false;
	/** Commands received, in order (cmd bytes). */
	public final List<Integer> received = new ArrayList<Integer>();

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<Integer, Op> ops = new HashMap<Integer, Op>();
	private final List<Conn> conns = new ArrayList<Conn>();
	private long clockMillis = System.currentTimeMillis();
	private long clockSetAt = SystemClock.elapsedRealtime();
	private FakeLockSuota suota;

	/** Turns on what the phone needs for BLE: the feature and the adapter. */
	public static void enableBluetooth(Context context) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter(context)).setEnabled(true);
	}

	private static BluetoothAdapter adapter(Context context) {
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public FakeLock(Context context, String prefix, String sn, String mac, String key) {
		this.mac = mac;
		this.key = key;
		this.adapter = adapter(context);
		this.device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(prefix + "-" + sn);
		params.put(1, int4(26));
		params.put(2, int4(3));
		params.put(5, int4(1));
		installOps();
	}

	/** Takes GATT connections to this lock's MAC from now on. */
	public FakeLock start() {
		shadowOf(device).setGattConnectionInterceptor(gatt -> accept(gatt));
		return this;
	}

	/** Offers the firmware-upgrade service too; the app's writes to it go to suota. */
	public FakeLock withSuota(FakeLockSuota suota) {
		this.suota = suota;
		return this;
	}

	/** One advertisement, seen by every running LE scan. */
	public void advertise(int rssi) {
		byte[] record = new byte[62];
		byte[] head = { 0x02, 0x01, 0x06, 0x03, (byte) 0xFF, (byte) 0xB8, 0x5C };
		System.arraycopy(head, 0, record, 0, head.length);
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			cb.onLeScan(device, rssi, record);
		}
	}

	/** Adds or replaces the command cmd. */
	public void setOp(int cmd, Op op) {
		ops.put(cmd, op);
	}

	/** The lock's clock as yyyyMMddHHmmss. */
	public String clock() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(clockMillis + SystemClock.elapsedRealtime() - clockSetAt);
	}

	/** The lock's clock as the app sets and reads it: yyyyMMddHHmmss and the weekday 01..07. */
	public String clockWithWeekday() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(clockMillis + SystemClock.elapsedRealtime() - clockSetAt);
		int week = c.get(Calendar.DAY_OF_WEEK) - 1;
		return clock() + "0" + (week == 0 ? 7 : week);
	}

	public static byte[] ok(byte[]... data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(OK);
		for (byte[] d : data) {
			out.write(d, 0, d.length);
		}
		return out.toByteArray();
	}

	public static byte[] fail(int code) {
		return new byte[] { (byte) code };
	}

	// ---- the commands ----

	private void installOps() {
		setOp(0x01, p -> {
			int[] pos = { 1 };
			String identity = str(p, pos);
			String cardno = str(p, pos);
			doorOpenedCount++;
			addRecord(1, OK, cardno, identity);
			return ok();
		});
		setOp(0x02, p -> {
			configPrivilege = p.length > 0 ? p[0] : 4;
			return ok();
		});
		setOp(0x03, p -> {
			if (configPrivilege == 0) {
				return fail(ERR_MODE);
			}
			configPrivilege = 0;
			return ok();
		});
		setOp(0x06, p -> enterMode(MODE_SWIPE_ADD));
		setOp(0x07, p -> enterMode(MODE_SWIPE_DEL));
		setOp(0x08, p -> leaveMode(MODE_SWIPE_ADD));
		setOp(0x09, p -> leaveMode(MODE_SWIPE_DEL));
		setOp(0x12, p -> {
			// restarts after its answer went out (the answer is posted once this op returns)
			main.post(() -> main.post(this::reboot));
			return ok();
		});
		setOp(0x20, p -> ok(config()));
		setOp(0x21, this::setConfig);
		setOp(0x30, p -> page(records.size(), index(p), 4, i -> {
			Record r = records.get(i);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write((i + 1) >> 8);
			out.write(i + 1);
			out.write(r.type);
			out.write(r.result);
			putStr(out, r.date);
			putStr(out, r.cardno);
			putStr(out, r.identity);
			putStr(out, r.password);
			return out.toByteArray();
		}));
		setOp(0x31, p -> page(cards.size(), index(p), 8, i -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			putStr(out, cards.get(i));
			return out.toByteArray();
		}));
		setOp(0x32, p -> {
			boolean append = p[0] == 1;
			List<String> list = cardList(p, 1);
			for (String c : list) {
				if (c.isEmpty() || c.length() > 16) {
					return fail(ERR_CARD_LENGTH);
				}
			}
			Set<String> after = new HashSet<String>(append ? cards : new ArrayList<String>());
			after.addAll(list);
			if (after.size() > capacity) {
				return fail(ERR_FULL);
			}
			if (!append) {
				cards.clear();
			}
			for (String c : list) {
				if (!cards.contains(c)) {
					cards.add(c);
				}
			}
			return ok();
		});
		setOp(0x33, p -> {
			cards.removeAll(cardList(p, 0));
			return ok();
		});
		installSettingOps();
	}

	// ---- device settings: reset, clear all data, clear fingerprints, device password ----

	public static final String DEFAULT_PASSWORD = "123456";
	/** The device (administrator) password MODIFY_PWD checks and changes. */
	public String password = DEFAULT_PASSWORD;
	/** Fingerprints enrolled on the lock. */
	public int fingerprints = 0;

	private void installSettingOps() {
		setOp(0x40, p -> {
			cards.clear();
			records.clear();
			fingerprints = 0;
			params.clear();
			params.put(1, int4(26));
			params.put(2, int4(3));
			params.put(5, int4(1));
			password = DEFAULT_PASSWORD;
			mode = MODE_NORMAL;
			return ok();
		});
		setOp(0x41, p -> {
			cards.clear();
			records.clear();
			fingerprints = 0;
			return ok();
		});
		setOp(0x42, p -> {
			fingerprints = 0;
			return ok();
		});
		setOp(0x43, p -> {
			int[] pos = { 0 };
			String old = str(p, pos);
			String pwd = str(p, pos);
			if (!old.equals(password)) {
				return fail(3);
			}
			if (!pwd.matches("[0-9]{6}")) {
				return fail(ERR_FORMAT);
			}
			password = pwd;
			return ok();
		});
	}

	private byte[] enterMode(int m) {
		if (mode != MODE_NORMAL && mode != m) {
			return fail(ERR_MODE);
		}
		mode = m;
		return ok();
	}

	private byte[] leaveMode(int m) {
		if (mode != m) {
			return fail(ERR_MODE);
		}
		mode = MODE_NORMAL;
		return ok();
	}

	/** A card swiped on the reader: swipe-add mode takes it, swipe-delete mode drops it. */
	public void swipeCard(String cardno) {
		if (mode == MODE_SWIPE_ADD && !cards.contains(cardno)) {
			cards.add(cardno);
		} else if (mode == MODE_SWIPE_DEL) {
			cards.remove(cardno);
		}
	}

	private void reboot() {
		mode = MODE_NORMAL;
		configPrivilege = 0;
		for (Conn c : new ArrayList<Conn>(conns)) {
			c.drop();
		}
	}

	private void addRecord(int type, int result, String cardno, String identity) {
		Record r = new Record();
		r.type = type;
		r.result = result;
		r.date = clock();
		r.cardno = cardno == null ? "" : cardno;
		r.identity = identity == null ? "" : identity;
		records.add(r);
	}

	/** Tags the app may set; the others (counts, version, battery) are the lock's own. */
	private static final Set<Integer> WRITABLE = new HashSet<Integer>(
			Arrays.asList(1, 2, 5, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22, 23));

	private byte[] setConfig(byte[] p) {
		Map<Integer, byte[]> set = new LinkedHashMap<Integer, byte[]>();
		int i = 0;
		while (i < p.length) {
			if (i + 2 > p.length || i + 2 + (p[i + 1] & 0xff) > p.length) {
				return fail(ERR_FORMAT);
			}
			int tag = p[i] & 0xff;
			byte[] v = Arrays.copyOfRange(p, i + 2, i + 2 + (p[i + 1] & 0xff));
			if (!WRITABLE.contains(tag)) {
				return fail(ERR_UNSUPPORTED);
			}
			set.put(tag, v);
			i += 2 + v.length;
		}
		if (set.containsKey(9) && (toInt(set.get(9)) < 0 || toInt(set.get(9)) > 15)) {
			return fail(ERR_FORMAT);
		}
		if (set.containsKey(10) && !new String(set.get(10), StandardCharsets.UTF_8).matches("[0-9a-fA-F]{12}")) {
			return fail(ERR_FORMAT);
		}
		if (set.containsKey(17)) {
			String t = new String(set.remove(17), StandardCharsets.UTF_8);
			try {
				clockMillis = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(t.substring(0, 14)).getTime();
				clockSetAt = SystemClock.elapsedRealtime();
			} catch (Exception e) {
				return fail(ERR_FORMAT);
			}
		}
		params.putAll(set);
		return ok();
	}

	private byte[] config() {
		Map<Integer, byte[]> all = new LinkedHashMap<Integer, byte[]>(params);
		Set<String> phones = new HashSet<String>();
		for (Record r : records) {
			if (r.type == 1 && !r.identity.isEmpty()) {
				phones.add(r.identity);
			}
		}
		all.put(3, int4(cards.size()));
		all.put(4, int4(phones.size()));
		all.put(6, int4(capacity));
		all.put(7, int4(suota != null && suota.getFirmwareVersion() != null ? suota.getFirmwareVersion() : firmware));
		all.put(17, clockWithWeekday().getBytes(StandardCharsets.UTF_8));
		all.put(18, int4(battery));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> e : all.entrySet()) {
			out.write(e.getKey());
			out.write(e.getValue().length);
			out.write(e.getValue(), 0, e.getValue().length);
		}
		return out.toByteArray();
	}

	private interface Entry {
		byte[] of(int index);
	}

	/** A page of a list: total (2 bytes), count, then up to max entries from index. */
	private static byte[] page(int total, int index, int max, Entry entry) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(OK);
		out.write(total >> 8);
		out.write(total);
		int count = Math.max(0, Math.min(max, total - index));
		out.write(count);
		for (int i = index; i < index + count; i++) {
			byte[] e = entry.of(i);
			out.write(e, 0, e.length);
		}
		return out.toByteArray();
	}

	private static int index(byte[] p) {
		return ((p[0] & 0xff) << 8) | (p[1] & 0xff);
	}

	private static List<String> cardList(byte[] p, int off) {
		int n = ((p[off] & 0xff) << 8) | (p[off + 1] & 0xff);
		int[] pos = { off + 2 };
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			list.add(str(p, pos));
		}
		return list;
	}

	static String str(byte[] p, int[] pos) {
		int n = p[pos[0]] & 0xff;
		String s = new String(p, pos[0] + 1, n, StandardCharsets.UTF_8);
		pos[0] += 1 + n;
		return s;
	}

	static void putStr(ByteArrayOutputStream out, String s) {
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		out.write(b.length);
		out.write(b, 0, b.length);
	}

	static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	static int toInt(byte[] b) {
		int v = 0;
		for (byte x : b) {
			v = (v << 8) | (x & 0xff);
		}
		return v;
	}

	// ---- frames ----

	static long keyCheck(String key, int cmd, byte[] payload) {
		CRC32 crc = new CRC32();
		crc.update((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		crc.update(cmd);
		crc.update(payload);
		return crc.getValue();
	}

	static byte[] frame(int cmd, byte[] payload, String key) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xA5);
		out.write(cmd);
		out.write(payload.length >> 8);
		out.write(payload.length);
		out.write(payload, 0, payload.length);
		long check = keyCheck(key, cmd, payload);
		for (int i = 3; i >= 0; i--) {
			out.write((int) (check >> (8 * i)));
		}
		byte[] b = out.toByteArray();
		int x = 0;
		for (byte v : b) {
			x ^= v;
		}
		out.write(x);
		return out.toByteArray();
	}

	/** The answer payload for one whole request frame. */
	private byte[] handle(byte[] f) {
		int cmd = f[1] & 0xff;
		int len = ((f[2] & 0xff) << 8) | (f[3] & 0xff);
		int x = 0;
		for (int i = 0; i < f.length - 1; i++) {
			x ^= f[i];
		}
		if ((x & 0xff) != (f[f.length - 1] & 0xff)) {
			return fail(ERR_CRC);
		}
		byte[] payload = Arrays.copyOfRange(f, 4, 4 + len);
		long check = 0;
		for (int i = 0; i < 4; i++) {
			check = (check << 8) | (f[4 + len + i] & 0xff);
		}
		received.add(cmd);
		if (check != keyCheck(key, cmd, payload)) {
			return fail(ERR_KEY);
		}
		Op op = ops.get(cmd);
		if (op == null) {
			return fail(ERR_UNSUPPORTED);
		}
		try {
			return op.run(payload);
		} catch (Exception e) {
			return fail(ERR_FORMAT);
		}
	}

	// ---- GATT ----

	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(Communication.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Communication.WRITE_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(Communication.NOTIFY_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(Communication.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		if (suota != null) {
			shadow.addDiscoverableService(suota.getService());
			shadow.allowCharacteristicNotification(suota.getService().getCharacteristic(FakeLockSuota.SERV_STATUS));
		}
		Conn conn = new Conn(gatt, shadow.getGattCallback(), notify);
		shadow.setGattCallback(conn);
		conns.add(conn);
		main.post(() -> shadow.notifyConnection(mac));
	}

	/** One app connection: sees the app's writes, forwards the GATT events, notifies answers. */
	private class Conn extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic notify;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		boolean notifying = false;
		boolean connected = true;

		Conn(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
			this.gatt = gatt;
			this.app = app;
			this.notify = notify;
		}

		void drop() {
			conns.remove(this);
			if (connected) {
				connected = false;
				shadowOf(gatt).notifyDisconnection(mac);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
				connected = false;
				conns.remove(this);
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (Communication.WRITE_UUID.equals(c.getUuid())) {
				receive(c.getValue());
			} else if (suota != null) {
				suota.onWrite(g, app, c);
			}
			app.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			app.onMtuChanged(g, mtu, status);
		}

		private void receive(byte[] packet) {
			if (buf.size() == 0 && (packet.length == 0 || (packet[0] & 0xff) != 0xA5)) {
				return;
			}
			buf.write(packet, 0, packet.length);
			byte[] b = buf.toByteArray();
			if (b.length < 4 || b.length < 4 + (((b[2] & 0xff) << 8) | (b[3] & 0xff)) + 5) {
				return;
			}
			buf.reset();
			final int cmd = b[1] & 0xff;
			final byte[] answer = handle(b);
			if (silent) {
				return;
			}
			main.post(() -> send(frame(cmd | 0x80, answer, "")));
		}

		private void send(byte[] f) {
			if (!connected || !notifying) {
				return;
			}
			for (int i = 0; i < f.length; i += 20) {
				notify.setValue(Arrays.copyOfRange(f, i, Math.min(f.length, i + 20)));
				app.onCharacteristicChanged(gatt, notify);
			}
		}
	}
}
