/*
 * Runs a single lock operation over BLE as a chain of GATT callbacks, each posted to the main
 * thread so every field is touched there. The chain is: connect, discover the service, enable
 * notifications, then write the request packet by packet, each after the previous write is
 * confirmed. Notified packets are joined by the Assembler and decoded, and a matching answer
 * either yields another request from Op.next or ends the link. finish is the only exit, whether by
 * answer, time-out or GATT failure; it closes the connection and frees the static current slot.
 */
package com.synotor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * One operation on one lock: connects, enables the answer notifications, writes the request
 * frame in packets, joins the answer's packets and hands the answer to the operation, which may
 * ask for another request (paged reads). One link at a time; the result comes on the main thread.
 */
class BleLink {

	static final int RESULT_NOT_SUPPORT_BLE = -100;
	static final int RESULT_BLE_NOT_OPEN = -101;
	static final int RESULT_DEVICE_MAC = -111;
	static final int RESULT_TIMER_OUT = 48;
	static final int RESULT_BLESERVICE = 49;
	static final int RESULT_OPERATING = 264;

	/** Time allowed for the connection and for each answer. */
	static long answerTimeout = 8000;

	/**
	 * The link in progress. start sets it and finish clears it, and while it is set start refuses
	 * with 264.
	 */
	static BleLink current = null;

	/** An operation: its command and first payload; next() gives a following request's payload. */
	abstract static class Op {
		final int cmd;
		final byte[] payload;

		Op(int cmd, byte[] payload) {
			this.cmd = cmd;
			this.payload = payload;
		}

		/** Payload of the next request after a successful answer, or null when done. */
		byte[] next(Communication.Answer answer) {
			return null;
		}

		/** The end: the lock's result (or 48 on time-out); answer is null without one. */
		abstract void done(int result, Communication.Answer answer);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String key;
	private final Op op;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeChar;
	private List<byte[]> packets;
	private int packetIndex;
	private final Communication.Assembler assembler = new Communication.Assembler();
	private boolean finished = false;

	private BleLink(String key, Op op) {
		this.key = key;
		this.op = op;
	}

	/** 0 once started; -100 without BLE, -101 Bluetooth off, -111 bad MAC, 264 while busy. */
	static int start(Context context, String mac, String key, Op op) {
		if (current != null) {
			return RESULT_OPERATING;
		}
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return RESULT_NOT_SUPPORT_BLE;
		}
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			return RESULT_BLE_NOT_OPEN;
		}
		// checkBluetoothAddress accepts only upper-case hex, so a lower-case MAC is converted
		// first.
		String address = mac.toUpperCase();
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			return RESULT_DEVICE_MAC;
		}
		BleLink link = new BleLink(key, op);
		// current is set before connecting, so a second start in the meantime is refused.
		current = link;
		// The timer covers connecting, discovery and the first answer; it is re-armed for each
		// further request.
		link.armTimer();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		SDKLog.debug("connect " + address + " cmd " + op.cmd);
		link.gatt = device.connectGatt(context, false, link.callback);
		return 0;
	}

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			SDKLog.debug("time out, cmd " + op.cmd);
			finish(RESULT_TIMER_OUT, null);
		}
	};

	private void armTimer() {
		// Removing first keeps at most one pending time-out.
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, answerTimeout);
	}

	private void send(byte[] payload) {
		// A 45-byte frame, for example, becomes packets of 20, 20 and 5 bytes, written in that
		// order.
		packets = Communication.split(Communication.encode(op.cmd, payload, key));
		packetIndex = 0;
		writeNext();
	}

	private void writeNext() {
		// This also runs after the last packet's write callback; by then the index has reached the
		// end and nothing more is sent.
		if (finished || gatt == null || packetIndex >= packets.size()) {
			return;
		}
		writeChar.setValue(packets.get(packetIndex++));
		if (!gatt.writeCharacteristic(writeChar)) {
			finish(RESULT_BLESERVICE, null);
		}
	}

	private void onPacket(byte[] value) {
		byte[] frame = assembler.feed(value);
		// Incomplete frames wait for more packets, and a frame arriving after finish is dropped.
		if (frame == null || finished) {
			return;
		}
		Communication.Answer answer = Communication.decodeAnswer(frame);
		// Frames for another command, or that fail decoding, are ignored and the timer keeps
		// running.
		if (answer == null || answer.cmd != op.cmd) {
			SDKLog.debug("bad answer " + Communication.byteToHex(frame));
			return;
		}
		// Only a successful answer can lead to another request; any other result ends the
		// operation at once.
		byte[] next = answer.result == 0 ? op.next(answer) : null;
		if (next != null) {
			armTimer();
			send(next);
		} else {
			finish(answer.result, answer);
		}
	}

	private void closeGatt() {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	private void finish(int result, Communication.Answer answer) {
		// The time-out, a failed write and an answer can all reach here; only the first one
		// counts.
		if (finished) {
			return;
		}
		finished = true;
		handler.removeCallbacks(timeout);
		closeGatt();
		// current is cleared before done runs, so done may start another link.
		if (current == this) {
			current = null;
		}
		op.done(result, answer);
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!finished && newState == BluetoothProfile.STATE_CONNECTED) {
						g.discoverServices();
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (finished) {
						return;
					}
					BluetoothGattService service = g.getService(Communication.SERVICE_UUID);
					BluetoothGattCharacteristic notify = service == null ? null
							: service.getCharacteristic(Communication.NOTIFY_UUID);
					writeChar = service == null ? null : service.getCharacteristic(Communication.WRITE_UUID);
					// setCharacteristicNotification only turns on local delivery. The descriptor
					// write below asks the lock to send notifications, and its callback starts the
					// request.
					if (notify == null || writeChar == null || !g.setCharacteristicNotification(notify, true)) {
						finish(RESULT_BLESERVICE, null);
						return;
					}
					BluetoothGattDescriptor cccd = notify.getDescriptor(Communication.CCCD_UUID);
					cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					g.writeDescriptor(cccd);
				}
			});
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!finished) {
						send(op.payload);
					}
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					writeNext();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			// The value is copied now because the runnable runs later, and the characteristic may
			// hold another packet by then.
			final byte[] value = c.getValue() == null ? null : c.getValue().clone();
			handler.post(new Runnable() {
				@Override
				public void run() {
					onPacket(value);
				}
			});
		}
	};
}
