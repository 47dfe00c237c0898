/*
 * Keeps, in static fields, the one GATT connection that DeviceConnectTask stores on connect and
 * that the managers use for every read, write and disconnect; getGatt returns null until then.
 */
package com.synotor.app.upgradeutil.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 升级时共用的 GATT 连接
 */
public class BluetoothGattSingleton {
	private static BluetoothGatt gatt;
	private static BluetoothGattCharacteristic spotaMemInfoCharacteristic;

	public static BluetoothGatt getGatt() {
		return gatt;
	}

	public static void setGatt(BluetoothGatt gatt) {
		BluetoothGattSingleton.gatt = gatt;
	}

	public static void setSpotaMemInfoCharacteristic(BluetoothGattCharacteristic characteristic) {
		spotaMemInfoCharacteristic = characteristic;
	}
}
