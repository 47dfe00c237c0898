/*
 * Opens a GATT connection in the background and turns each GATT callback into a broadcast.
 * Connection changes go out with action "ConnectionState"; everything else goes out with action
 * "BluetoothGattUpdate" and one extra naming what happened: step, characteristic, written, error
 * or memDevValue. On connect, the GATT handle is stored in BluetoothGattSingleton before anything
 * is broadcast, so receivers acting on the broadcast already find it there. Service discovery
 * starts only after a connected state, and its end is announced as step 0, which SuotaManager
 * turns into initMainScreen.
 */
package com.synotor.app.upgradeutil.async;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.synotor.app.upgradeutil.bluetooth.BluetoothGattSingleton;
import com.synotor.app.upgradeutil.data.Statics;

/**
 * 连接要升级的设备；GATT 回调的结果以广播发给 DeviceActivity 的接收者
 */
public class DeviceConnectTask extends AsyncTask<Void, BluetoothGatt, Boolean> {
	private final Context context;
	private final BluetoothDevice device;

	public DeviceConnectTask(Context context, BluetoothDevice device) {
		// Keeps the application context, which outlives any activity passed in, because the
		// callback keeps broadcasting after this task has returned.
		this.context = context.getApplicationContext();
		this.device = device;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// autoConnect is false, so a direct connection attempt is made. The callbacks below arrive
		// later, after doInBackground has returned.
		BluetoothGatt gatt = device.connectGatt(context, false, new GattCallback());
		publishProgress(gatt);
		// true only means a GATT object was created; whether the device actually connected is
		// reported through the ConnectionState broadcast.
		return gatt != null;
	}

	private void sendUpdate(Intent intent) {
		intent.setAction("BluetoothGattUpdate");
		context.sendBroadcast(intent);
	}

	private class GattCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				BluetoothGattSingleton.setGatt(gatt);
			}
			Intent intent = new Intent("ConnectionState");
			intent.putExtra("state", newState);
			context.sendBroadcast(intent);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Intent intent = new Intent();
			intent.putExtra("step", 0);
			sendUpdate(intent);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Intent intent = new Intent();
			intent.putExtra("characteristic", characteristic.getUuid().toString());
			// The value is read as a string from offset 0, which suits the text characteristics
			// that SuotaManager.onRead shows.
			intent.putExtra("value", characteristic.getStringValue(0));
			sendUpdate(intent);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Intent intent = new Intent();
			if (status == BluetoothGatt.GATT_SUCCESS) {
				intent.putExtra("written", characteristic.getUuid().toString());
			} else {
				intent.putExtra("error", status);
			}
			sendUpdate(intent);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// 状态通知已打开，开始第 2 步
			Intent intent = new Intent();
			intent.putExtra("step", 2);
			sendUpdate(intent);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (Statics.SPOTA_SERV_STATUS_UUID.equals(characteristic.getUuid())) {
				Intent intent = new Intent();
				// Only the first byte of the status notification is passed on, as an unsigned
				// value from 0 to 255.
				intent.putExtra("memDevValue", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				sendUpdate(intent);
			}
		}
	}
}
