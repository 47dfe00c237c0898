/*
 * Holds a single connection at a time: connect closes any earlier one, and each step of setting up
 * the link follows from the previous GATT callback, from connected through services discovered and
 * notifications enabled to the ready broadcast. Outgoing frames are split by Communication.split
 * and written one packet per write callback, with mPackets and mPacketIndex holding the progress.
 * Answers arrive as characteristic notifications and are broadcast one packet at a time, limited
 * to this app's package.
 */
package com.synotor.app.services;

import android.app.Service;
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
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.synotor.sdk.Communication;
import com.synotor.utils.MyLog;

import java.util.List;

/**
 * Keeps one GATT connection to a lock for the older open path (ManagerDev). Its events go out as
 * broadcasts to this app: ready (answers' notifications enabled) and an answer packet
 * (EXTRA_DATA). writeFrame writes a command frame in packets.
 */
public class BluetoothLeService extends Service {

	public static final String ACTION_GATT_READY = "com.synotor.app.services.BluetoothLeService.ACTION_GATT_READY";
	public static final String ACTION_DATA_AVAILABLE = "com.synotor.app.services.BluetoothLeService.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.synotor.app.services.BluetoothLeService.EXTRA_DATA";

	private final IBinder mBinder = new LocalBinder();
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mWriteChar;
	private List<byte[]> mPackets;
	private int mPacketIndex;

	public class LocalBinder extends Binder {
		/**
		 * Stores the caller's context, which connect then uses for connectGatt in place of the
		 * service.
		 */
		public BluetoothLeService getService(Context context) {
			mContext = context;
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The connection is dropped when the clients unbind.
		close();
		return super.onUnbind(intent);
	}

	/** False when the phone has no Bluetooth adapter. */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/** Connects to the lock at mac, dropping any earlier connection. */
	public boolean connect(String mac) {
		// The address is checked and used in upper case, so a lower-case address is accepted.
		if (mBluetoothAdapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase())) {
			MyLog.debug("connect: no adapter or bad address " + mac);
			return false;
		}
		// Closing first means callbacks from the old connection no longer match mBluetoothGatt, so
		// writeNext ignores them.
		close();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac.toUpperCase());
		// autoConnect is false, so this makes a direct connection attempt.
		mBluetoothGatt = device.connectGatt(mContext != null ? mContext : this, false, mGattCallback);
		return true;
	}

	public void close() {
		if (mBluetoothGatt != null) {
			BluetoothGatt gatt = mBluetoothGatt;
			// The field is cleared before disconnect and close, so a callback arriving meanwhile
			// sees no current connection.
			mBluetoothGatt = null;
			gatt.disconnect();
			gatt.close();
		}
	}

	/** Writes a command frame in packets; false without a ready connection. */
	public boolean writeFrame(byte[] frame) {
		// mWriteChar is set only once service discovery has found the lock service.
		if (mBluetoothGatt == null || mWriteChar == null) {
			return false;
		}
		// A new frame replaces any packets still pending from the previous one.
		mPackets = Communication.split(frame);
		mPacketIndex = 0;
		writeNext(mBluetoothGatt);
		return true;
	}

	private void writeNext(BluetoothGatt gatt) {
		// Stops once all packets are sent or when the callback comes from another connection.
		// Example: a frame split into three packets is written at indexes 0, 1 and 2, and the
		// fourth callback finds the index equal to the size.
		if (mPackets != null && mPacketIndex < mPackets.size() && gatt == mBluetoothGatt) {
			mWriteChar.setValue(mPackets.get(mPacketIndex++));
			gatt.writeCharacteristic(mWriteChar);
		}
	}

	private void broadcast(String action, byte[] data) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		if (data != null) {
			intent.putExtra(EXTRA_DATA, data);
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Other states, such as a disconnect, are not acted on here.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(Communication.SERVICE_UUID);
			if (service == null) {
				MyLog.debug("lock service not found");
				return;
			}
			mWriteChar = service.getCharacteristic(Communication.WRITE_UUID);
			BluetoothGattCharacteristic notify = service.getCharacteristic(Communication.NOTIFY_UUID);
			// Notifications need both the local setCharacteristicNotification and the descriptor
			// write on the lock; ready is broadcast only after the descriptor write completes.
			if (mWriteChar != null && notify != null && gatt.setCharacteristicNotification(notify, true)) {
				BluetoothGattDescriptor cccd = notify.getDescriptor(Communication.CCCD_UUID);
				cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(cccd);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Broadcast whatever the write status is.
			broadcast(ACTION_GATT_READY, null);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Each completed write sends the next packet, so only one write is in flight at a
			// time.
			writeNext(gatt);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// One broadcast per notification, so a multi-packet answer arrives as several
			// broadcasts.
			broadcast(ACTION_DATA_AVAILABLE, characteristic.getValue());
		}
	};
}
