/*
 * Runs one lock command at a time over BluetoothLeService, using static state. registBleReceiver
 * builds and encodes the frame, keeps the context, service and callback, and registers mReceiver
 * for the ready and data broadcasts. When the connection reports ready the frame is written, and
 * incoming chunks go through the assembler until an answer for the same command arrives. end is
 * the only exit, reached by that answer or by the timeout, and it clears the state so the next
 * operation can register.
 */
package com.synotor.app.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.synotor.app.Constants;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.sdk.Communication;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The older open path: runs one operation on BluetoothLeService's connection. registBleReceiver
 * takes the operation and listens to the service's events; the caller then connects the service
 * to the lock. Once the connection is ready the command frame is written, and the lock's answer
 * ends the operation through the callback (on the main thread). startShortCount/startLongCount
 * end an operation that gets no answer in time with 48.
 *
 * Operations: 0 open, 1/2 enter/leave configuration mode (PRIVILEGE byte), 6/7 enter swipe-to-add /
 * swipe-to-delete card mode, 8/9 leave them, 15/16 add/delete the cards of CARD_NUMBER (4 bytes
 * each). Bundle: DEVICE_KEY, USER_IDENTITY or DEV_FROM_PHONE, OPEN_WAY.
 */
public class ManagerDev {

	/** Same as LibInterface.ManagerCallback, under its older name. */
	public interface ManagerCallback extends LibInterface.ManagerCallback {
	}

	public static final String OPEN_WAY = "com.synotor.app.task.ManagerDev.OPEN_WAY";
	private static final String DEVICE_KEY = "com.synotor.app.domain.DeviceDom.DEVICE_KEY";
	private static final String USER_IDENTITY = "com.synotor.app.domain.UserDom.USER_IDENTITY";
	private static final String DEV_FROM_PHONE = "com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE";
	private static final String PRIVILEGE = "com.synotor.app.domain.DeviceDom.PRIVILEGE";
	private static final String CARD_NUMBER = "com.synotor.app.fragment.CardsManageActivity.CARD_NUMBER";

	/**
	 * Timeouts in milliseconds, used by startShortCount and startLongCount.
	 */
	static final long SHORT_COUNT = 5000;
	static final long LONG_COUNT = 30000;

	/**
	 * Static fields describing the single running operation; a non-null mCallback is what marks an
	 * operation as running.
	 */
	private static Context mContext;
	private static BluetoothLeService mService;
	private static LibInterface.ManagerCallback mCallback;
	private static byte[] mFrame;
	private static int mCmd;
	private static Communication.Assembler mAssembler;
	private static Handler mHandler;

	/** False while another operation runs (or for an unknown op or no service). */
	public static boolean registBleReceiver(Context context, int op, BluetoothLeService service, Bundle bundle,
			LibInterface.ManagerCallback callback) {
		// A non-null mCallback means an earlier operation has not ended, so a second one is
		// refused rather than overwriting its state.
		if (mCallback != null || service == null || callback == null || bundle == null) {
			return false;
		}
		byte[] payload;
		int cmd;
		switch (op) {
		case 0:
			cmd = Communication.CMD_OPEN;
			// An identity under USER_IDENTITY takes precedence; DEV_FROM_PHONE is only read when
			// that key is absent, and OPEN_WAY defaults to 1.
			String identity = bundle.containsKey(USER_IDENTITY) ? bundle.getString(USER_IDENTITY)
					: bundle.getString(DEV_FROM_PHONE);
			payload = Communication.openPayload(bundle.getInt(OPEN_WAY, 1), identity, "");
			break;
		case 1:
			cmd = Communication.CMD_CONFIG_MODE_ENTER;
			// The privilege byte defaults to 4 when the bundle has no PRIVILEGE entry.
			payload = new byte[] { bundle.getByte(PRIVILEGE, (byte) 4) };
			break;
		case 2:
			cmd = Communication.CMD_CONFIG_MODE_EXIT;
			payload = null;
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			// For these ops the op number itself is used as the command code, and no payload is
			// sent.
			cmd = op;
			payload = null;
			break;
		case 15:
		case 16:
			cmd = op == 15 ? Communication.CMD_WRITE_CARDS : Communication.CMD_DELETE_CARDS;
			// Example: a CARD_NUMBER array of 8 bytes gives two card strings, and a missing array
			// gives an empty list.
			payload = Communication.cardsPayload(cmd, cards(bundle.getByteArray(CARD_NUMBER)), true);
			break;
		default:
			MyLog.debug("ManagerDev: unknown op " + op);
			return false;
		}
		// State is stored only after the op is known to be valid, so a refused call leaves any
		// earlier operation's state untouched.
		mContext = context;
		mService = service;
		mCallback = callback;
		mCmd = cmd;
		String key = bundle.getString(DEVICE_KEY);
		// the lock takes the device key that leads the eKey, as LibDevModel sends it
		mFrame = Communication.encode(cmd, payload, key != null && key.length() > 32 ? Ekey.getDevKey(key, false) : key);
		mAssembler = new Communication.Assembler();
		// Handler on the main looper, so the timeout, and with it the callback on timeout, runs on
		// the main thread.
		mHandler = new Handler(Looper.getMainLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothLeService.ACTION_GATT_READY);
		filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		context.registerReceiver(mReceiver, filter);
		return true;
	}

	public static void startShortCount() {
		startCount(SHORT_COUNT);
	}

	public static void startLongCount() {
		startCount(LONG_COUNT);
	}

	/**
	 * Any pending timeout is removed first, so calling startShortCount and then startLongCount
	 * leaves only the 30-second one. Before the first registBleReceiver mHandler is null and
	 * nothing is scheduled.
	 */
	private static void startCount(long ms) {
		if (mHandler != null) {
			mHandler.removeCallbacks(mTimeout);
			mHandler.postDelayed(mTimeout, ms);
		}
	}

	private static final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			end(Constants.RESULT_ERROR_TIMER_OUT, new Bundle());
		}
	};

	/** Card numbers from 4 bytes each (big endian, unsigned) as decimal strings. */
	private static List<String> cards(byte[] data) {
		List<String> list = new ArrayList<String>();
		// Only whole 4-byte groups are read and trailing bytes short of a group are dropped, so 10
		// bytes give two cards. Example: 00 01 E2 40 becomes "123456".
		for (int i = 0; data != null && i + 4 <= data.length; i += 4) {
			long v = 0;
			for (int j = 0; j < 4; j++) {
				// The mask turns the signed byte into 0..255 before it is shifted in, and the long
				// keeps values of 2^31 and above positive.
				v = (v << 8) | (data[i + j] & 0xff);
			}
			list.add(String.valueOf(v));
		}
		return list;
	}

	private static void end(int result, Bundle bundle) {
		// The callback is copied and mCallback cleared before it is invoked. A callback that
		// starts a new operation is therefore not refused, and a timeout or broadcast arriving
		// after this point returns early.
		LibInterface.ManagerCallback callback = mCallback;
		if (callback == null) {
			return;
		}
		mHandler.removeCallbacks(mTimeout);
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is only logged.
			mContext.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			MyLog.debug("receiver not registered");
		}
		// The service's connection is closed on every ending: success, an error answer or a
		// timeout.
		mService.close();
		mCallback = null;
		mContext = null;
		mService = null;
		callback.setResult(result, bundle);
	}

	private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mCallback == null) {
				return;
			}
			if (BluetoothLeService.ACTION_GATT_READY.equals(intent.getAction())) {
				// The frame is written on each ready broadcast received while the operation runs.
				mService.writeFrame(mFrame);
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(intent.getAction())) {
				byte[] frame = mAssembler.feed(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
				Communication.Answer answer = Communication.decodeAnswer(frame);
				// A null result from decodeAnswer, or an answer for another command, is ignored,
				// and the operation keeps waiting until the running timeout.
				if (answer != null && answer.cmd == mCmd) {
					end(answer.result, new Bundle());
				}
			}
		}
	};
}
