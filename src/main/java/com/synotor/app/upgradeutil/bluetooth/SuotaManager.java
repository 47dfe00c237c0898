/*
 * Runs the SUOTA upgrade as a state machine whose position is held in step. Each broadcast from
 * DeviceConnectTask reaches processStep, and a write confirmation, a status notification or an
 * explicit step number moves it on through goToStep, which starts the next GATT write. Blocks of
 * the File are sent chunk by chunk, and a new block starts only when all its chunks are written
 * and the device has acknowledged it. Any failure goes to onError, which logs once and
 * disconnects.
 */
package com.synotor.app.upgradeutil.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.dorvolin.doormaster.R;
import com.synotor.app.upgradeutil.DeviceActivity;
import com.synotor.app.upgradeutil.data.Statics;

import java.util.UUID;

/**
 * SUOTA 升级步骤：
 * 1 打开状态通知，2 存储类型与镜像区（等设备回 IMG_STARTED），3 GPIO 映射，4 块长度，
 * 5 逐块发送（每包写完且设备回 CMP_OK 才发下一块），6 结束（设备校验后回 CMP_OK），7 重启
 */
public class SuotaManager extends BluetoothManager {
	public static final int TYPE = 1;

	private int step = -1;
	private int blockCounter;
	private int chunkCounter;
	private byte[][] block;
	private int patchLength;
	private boolean blockAcked;

	public SuotaManager(DeviceActivity activity) {
		super(activity);
		type = TYPE;
	}

	@Override
	public void processStep(Intent intent) {
		// Extras are tested in this order, so an error always wins. A bare step number counts only
		// when no other extra is present, and -1 means none.
		if (intent.hasExtra("error")) {
			onError(intent.getIntExtra("error", 0));
		} else if (intent.hasExtra("characteristic")) {
			onRead(UUID.fromString(intent.getStringExtra("characteristic")), intent.getStringExtra("value"));
		} else if (intent.hasExtra("memDevValue")) {
			onStatus(intent.getIntExtra("memDevValue", 0));
		} else if (intent.hasExtra("written")) {
			onWritten(UUID.fromString(intent.getStringExtra("written")));
		} else if (intent.getIntExtra("step", -1) >= 0) {
			goToStep(intent.getIntExtra("step", -1));
		}
	}

	private void goToStep(int newStep) {
		step = newStep;
		switch (step) {
		case 0:
			activity.initMainScreen();
			break;
		// Resets the counters and flags so a run can start again after an earlier one finished or
		// failed.
		case 1:
			blockCounter = 0;
			patchLength = 0;
			finished = false;
			error = false;
			enableNotifications();
			break;
		case 2:
			// For example, imageBank 1 gives 0x13000001: IMAGE_SPI in the top byte and the bank in
			// the low bits.
			writeValue(Statics.SPOTA_MEM_DEV_UUID, (Statics.IMAGE_SPI << 24) | imageBank, BluetoothGattCharacteristic.FORMAT_UINT32);
			break;
		case 3:
			// Each pin gets one byte, so each number must be 0 to 255. MISO 5, MOSI 6, CS 3 and
			// SCK 0 give 0x05060300.
			int gpioMap = (MISO_GPIO << 24) | (MOSI_GPIO << 16) | (CS_GPIO << 8) | SCK_GPIO;
			writeValue(Statics.SPOTA_GPIO_MAP_UUID, gpioMap, BluetoothGattCharacteristic.FORMAT_UINT32);
			break;
		case 4:
			// The length is remembered so nextBlockIfDone can tell when a later block of a
			// different size, such as a shorter last block, needs the length written again.
			patchLength = file.getBlockSize(blockCounter);
			writeValue(Statics.SPOTA_PATCH_LEN_UUID, patchLength, BluetoothGattCharacteristic.FORMAT_UINT16);
			break;
		case 5:
			block = file.getBlock(blockCounter);
			chunkCounter = 0;
			blockAcked = false;
			writeChunk();
			break;
		case 6:
			writeValue(Statics.SPOTA_MEM_DEV_UUID, Statics.END_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32);
			break;
		case 7:
			writeValue(Statics.SPOTA_MEM_DEV_UUID, Statics.REBOOT_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32);
			break;
		default:
			break;
		}
	}

	private void onRead(UUID uuid, String value) {
		int pos = -1;
		if (uuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
			pos = 0;
		} else if (uuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
			pos = 1;
		} else if (uuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
			pos = 2;
		} else if (uuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
			pos = 3;
		}
		if (pos >= 0) {
			activity.setItemValue(pos, value);
		}
		// This runs for every read result, shown or not, so the queue keeps going until it is
		// empty.
		readNextCharacteristic();
	}

	/** 设备在 SERV_STATUS 上的通知 */
	private void onStatus(int value) {
		// A value that does not fit the current step, even CMP_OK, is treated as an error code.
		if (step == 2 && value == Statics.SPOTAR_IMG_STARTED) {
			goToStep(3);
		} else if (step == 5 && value == Statics.SPOTAR_CMP_OK) {
			blockAcked = true;
			nextBlockIfDone();
		} else if (step == 6 && value == Statics.SPOTAR_CMP_OK) {
			// 设备已校验整个镜像；随后重启会断开连接
			finished = true;
			sendProgress(100);
			activity.log(activity.getString(R.string.upgrade_success));
			goToStep(7);
		} else {
			onError(value);
		}
	}

	private void onWritten(UUID uuid) {
		if (step == 3 && uuid.equals(Statics.SPOTA_GPIO_MAP_UUID)) {
			goToStep(4);
		} else if (step == 4 && uuid.equals(Statics.SPOTA_PATCH_LEN_UUID)) {
			goToStep(5);
		} else if (step == 5 && uuid.equals(Statics.SPOTA_PATCH_DATA_UUID)) {
			// Each confirmed chunk write sends the next chunk. After the last one, the block still
			// waits for the device's CMP_OK if it has not come yet.
			chunkCounter++;
			if (chunkCounter < block.length) {
				writeChunk();
			} else {
				nextBlockIfDone();
			}
		}
	}

	/** 当前块的每包都已写完且设备回了 CMP_OK，才发下一块 */
	private void nextBlockIfDone() {
		// The last write confirmation and the status notification can arrive in either order, so
		// both paths call here, and only the second one to arrive moves on.
		if (chunkCounter < block.length || !blockAcked) {
			return;
		}
		blockCounter++;
		// This is the integer percent of blocks done: with 3 blocks it reports 33, 66, then 100.
		sendProgress(blockCounter * 100 / file.getNumberOfBlocks());
		if (blockCounter == file.getNumberOfBlocks()) {
			goToStep(6);
		} else if (file.getBlockSize(blockCounter) != patchLength) {
			goToStep(4);
		} else {
			goToStep(5);
		}
	}

	private void sendProgress(int progress) {
		Intent intent = new Intent("ProgressUpdate");
		intent.putExtra("progess", progress);
		activity.sendBroadcast(intent);
	}

	private void enableNotifications() {
		BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
		// A device without the SUOTA service fails here with GATT_FAILURE instead of going on.
		BluetoothGattService service = gatt.getService(Statics.SPOTA_SERVICE_UUID);
		if (service == null) {
			onError(BluetoothGatt.GATT_FAILURE);
			return;
		}
		BluetoothGattCharacteristic status = service.getCharacteristic(Statics.SPOTA_SERV_STATUS_UUID);
		gatt.setCharacteristicNotification(status, true);
		BluetoothGattDescriptor descriptor = status.getDescriptor(Statics.SPOTA_DESCRIPTOR_UUID);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		return BluetoothGattSingleton.getGatt().getService(Statics.SPOTA_SERVICE_UUID).getCharacteristic(uuid);
	}

	private void writeValue(UUID uuid, int value, int format) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
		characteristic.setValue(value, format, 0);
		BluetoothGattSingleton.getGatt().writeCharacteristic(characteristic);
	}

	private void writeChunk() {
		BluetoothGattCharacteristic characteristic = getCharacteristic(Statics.SPOTA_PATCH_DATA_UUID);
		characteristic.setValue(block[chunkCounter]);
		BluetoothGattSingleton.getGatt().writeCharacteristic(characteristic);
	}

	private void onError(int code) {
		// Only the first failure is logged and disconnects; later calls are ignored until step 1
		// clears the flag.
		if (error) {
			return;
		}
		error = true;
		activity.log(activity.getString(R.string.operation_failed) + " (0x" + Integer.toHexString(code) + ")");
		disconnect();
	}
}
