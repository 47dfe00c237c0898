/*
 * Holds what one firmware upgrade needs: the target device, the firmware File and its name, the
 * memory type, the image bank and four GPIO numbers, all filled in through the setters. A subclass
 * drives the steps from the broadcasts passed to processStep and reports back through the finished
 * and error flags. All GATT access goes through BluetoothGattSingleton, so a connection must be
 * stored there before reads or writes start.
 */
package com.synotor.app.upgradeutil.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.synotor.app.upgradeutil.DeviceActivity;
import com.synotor.app.upgradeutil.data.File;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 升级过程的公共部分：设备、固件文件、参数和要读取的特征队列
 */
public abstract class BluetoothManager {
	/**
	 * Characteristics waiting to be read. They are read one at a time, and each read starts only
	 * when the previous result has arrived.
	 */
	public Queue<BluetoothGattCharacteristic> characteristicsQueue = new LinkedList<BluetoothGattCharacteristic>();
	/**
	 * Set by the subclass to its TYPE, for example 1 for SuotaManager.
	 */
	public int type;

	protected DeviceActivity activity;
	protected BluetoothDevice device;
	protected File file;
	protected String fileName;
	protected int memoryType;
	protected int imageBank;
	protected int MISO_GPIO;
	protected int MOSI_GPIO;
	protected int CS_GPIO;
	protected int SCK_GPIO;
	protected boolean finished = false;
	protected boolean error = false;

	public BluetoothManager(DeviceActivity activity) {
		this.activity = activity;
	}

	/** 处理 "BluetoothGattUpdate" 广播 */
	public abstract void processStep(Intent intent);

	public void readNextCharacteristic() {
		// poll removes the head, so an empty queue simply ends the chain of reads.
		BluetoothGattCharacteristic characteristic = characteristicsQueue.poll();
		if (characteristic != null) {
			BluetoothGattSingleton.getGatt().readCharacteristic(characteristic);
		}
	}

	public void disconnect() {
		BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMemoryType(int memoryType) {
		this.memoryType = memoryType;
	}

	public void setImageBank(int imageBank) {
		this.imageBank = imageBank;
	}

	public void setMISO_GPIO(int MISO_GPIO) {
		this.MISO_GPIO = MISO_GPIO;
	}

	public void setMOSI_GPIO(int MOSI_GPIO) {
		this.MOSI_GPIO = MOSI_GPIO;
	}

	public void setCS_GPIO(int CS_GPIO) {
		this.CS_GPIO = CS_GPIO;
	}

	public void setSCK_GPIO(int SCK_GPIO) {
		this.SCK_GPIO = SCK_GPIO;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean getError() {
		return error;
	}
}
