/*
 * Receives the results of LibDevModel.scanDevice through one of two methods, depending on the
 * atOnce flag.
 */
package com.synotor.sdk;

import java.util.ArrayList;

/**
 * Scan results. Batch mode (atOnce false) gives the sn list and the index-aligned rssi list when
 * the scan ends. At-once mode gives each sn once when first seen, then the end marker ("", -127).
 */
public interface ScanCallback {
	void onScanResult(ArrayList<String> deviceList, ArrayList<Integer> rssi);

	void onScanResultAtOnce(String devSn, int rssi);
}
