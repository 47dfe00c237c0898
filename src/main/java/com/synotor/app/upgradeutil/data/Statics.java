/*
 * Collects the UUIDs and numeric codes that SuotaManager and DeviceConnectTask compare against. It
 * also stores the upgrade form's last entered values in a private preferences file, keyed by the
 * decimal form of each field id.
 */
package com.synotor.app.upgradeutil.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.UUID;

/**
 * 固件升级用到的常量（SUOTA 服务的 UUID、状态值）以及上次输入的参数
 */
public class Statics {
	// 设备信息服务
	public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

	// SUOTA 服务
	public static final UUID SPOTA_SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
	public static final UUID SPOTA_MEM_DEV_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
	public static final UUID SPOTA_GPIO_MAP_UUID = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
	public static final UUID SPOTA_MEM_INFO_UUID = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
	public static final UUID SPOTA_PATCH_LEN_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
	public static final UUID SPOTA_PATCH_DATA_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
	public static final UUID SPOTA_SERV_STATUS_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
	/**
	 * This is the client configuration descriptor of SERV_STATUS; SuotaManager writes
	 * ENABLE_NOTIFICATION_VALUE to it to receive status notifications.
	 */
	public static final UUID SPOTA_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// 写入 MEM_DEV 的最高字节：SPI 闪存中的镜像（存储类型 3），结束，重启
	public static final int IMAGE_SPI = 0x13;
	/**
	 * These are whole 32-bit words written with FORMAT_UINT32, unlike IMAGE_SPI, which is shifted
	 * into the top byte.
	 */
	public static final int END_SIGNAL = 0xfe000000;
	public static final int REBOOT_SIGNAL = 0xfd000000;

	// SERV_STATUS 通知的值
	public static final int SPOTAR_CMP_OK = 0x02;
	/**
	 * These are compared with the first byte of each notification, and SuotaManager.onStatus
	 * accepts each one only at particular steps.
	 */
	public static final int SPOTAR_IMG_STARTED = 0x10;

	private static final String PREFERENCES_NAME = "upgrade_previous_input";

	public static Map<String, ?> getAllPreviousInput(Context context) {
		// Returns every stored value keyed by its id string; the map is empty before anything has
		// been saved.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getAll();
	}

	public static void setPreviousInput(Context context, int id, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(String.valueOf(id), value);
		// apply makes the value visible to later reads at once and writes it to disk in the
		// background, so the call does not wait.
		editor.apply();
	}
}
