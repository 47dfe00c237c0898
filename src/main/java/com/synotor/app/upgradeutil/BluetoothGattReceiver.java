/*
 * Receives the upgrade broadcasts without acting on them: onReceive is empty, so registering it
 * has no effect on those intents.
 */
package com.synotor.app.upgradeutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 升级过程的广播接收者："BluetoothGattUpdate"（step）、"ProgressUpdate"（progess）、"ConnectionState"（state）
 */
public class BluetoothGattReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
