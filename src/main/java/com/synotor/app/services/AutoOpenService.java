/*
 * Keeps a foreground notification up while automatic door opening runs, and holds the single
 * shared scanning task in a static field. The static start methods create and execute a task only
 * when none exists. Later calls do nothing until onDestroy stops the task and clears the field.
 */
package com.synotor.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dorvolin.doormaster.R;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;

public class AutoOpenService extends Service {
	private Handler mhandler = new Handler();
	private static MyAsyncTask myAsyncTask = null;
	public static final int NOTIFICATION_ID = 123;

	@Override
	public void onCreate() {
		super.onCreate();

		showNotification();
	}

	/**
	 * notify and startForeground use the same id, so both refer to one notification, which
	 * stopForeground(true) removes.
	 */
	private void showNotification() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(ContentUtils.getSmallIconRes())
				.setContentTitle(getString(R.string.app_name))
				.setContentText("自动开门已开启");
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = mBuilder.build();
		mNotificationManager.notify(NOTIFICATION_ID, notification);

		startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * Bright-screen mode is off here, so the task scans whether or not the screen is on.
	 */
	public static void startBackgroudMode(Context con) {
		if (myAsyncTask == null) {
			myAsyncTask = new MyAsyncTask(con, false);
			myAsyncTask.execute(true);
		}
	}

	public static void startBackgroundModeWithBrightScreen(Context con) {
		if (myAsyncTask == null) {
			myAsyncTask = new MyAsyncTask(con, true);
			myAsyncTask.execute(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.debug(">>>>>>>>>>>>>>>>2");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean stopService(Intent name) {
		MyLog.debug(">>>>>>>>>>>>>>>>1");
		stopForeground(true);
		return super.stopService(name);
	}

	@Override
	public void onDestroy() {
		// Only a task still in RUNNING is stopped, but the field is cleared in every case so a
		// later start method can create a fresh task.
		if (myAsyncTask != null && myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			MyLog.debug(">>>>>>>>>>>>>>>>4");
			myAsyncTask.stopScanAsyncTask();
			myAsyncTask.cancel(true);
		}
		myAsyncTask = null;
		stopSelf();
		stopForeground(true);
		super.onDestroy();
	}
}
