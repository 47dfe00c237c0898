/*
 * Polls the server once a minute while the alarm is set; each alarm broadcast is handled on a
 * background thread kept alive with goAsync. fetch reads a batch of items, each either a message,
 * saved to the message table, or a reader change, applied to the device table, and every handled
 * item is then acknowledged by its comm_id in one POST. Afterwards a single notification shows the
 * last new message, and broadcasts tell the UI that messages or devices changed.
 */
package com.synotor.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.MessageData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.MessageDom;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * @Description 定时收消息：闹钟每次触发时向服务器取该用户的消息和设备变化，存库、通知、广播，
 * 并把处理过的条目回执给服务器
 */
public class TimerMsgReceiver extends BroadcastReceiver {

	public static final String ACTION_START = "com.synotor.activity.TimerMsgReceiver.START";
	public static final String ACTION_END = "com.synotor.activity.TimerMsgReceiver.END";
	public static final String MSG_REC_EXTRA = "com.synotor.activity.TimerMsgReceiver.MSG_REC_Extra";
	public static final String READER_CHANGED_EXTRA = "com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA";
	public static final String NOTIFICATION_MSG = "com.synotor.activity.TimerMsgReceiver.NOTIFICATION_MSG";

	/**
	 * One minute, used both as the first delay and as the repeat period.
	 */
	private static final long INTERVAL = 60 * 1000;
	/**
	 * Fixed id, so each new notification replaces the previous one.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "msg";

	/**
	 * START 设置一个发给本接收器的重复闹钟，END 取消它
	 */
	public static void scheduleAlarms(Context context, String action) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, TimerMsgReceiver.class);
		// Start and end build the same PendingIntent, with the same component, action and request
		// code 0, which is what lets cancel find the alarm that start set.
		intent.setAction(ACTION_START);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (ACTION_START.equals(action)) {
			// Elapsed-time alarm that wakes the device: first fire one INTERVAL from now, then
			// every INTERVAL.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pi);
		} else if (ACTION_END.equals(action)) {
			alarmManager.cancel(pi);
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Ignores other actions, and does nothing while the application has no client id.
		if (!ACTION_START.equals(intent.getAction())
				|| MyApplication.getInstance().getClientId() == null) {
			return;
		}
		// goAsync keeps the broadcast open after onReceive returns; finish in the finally releases
		// it even if fetch throws.
		final PendingResult result = goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					fetch(context.getApplicationContext());
				} finally {
					result.finish();
				}
			}
		}).start();
	}

	private void fetch(Context context) {
		String clientId = MyApplication.getInstance().getClientId();
		JSONObject ret = MyHttpClient.connectGet(Constants.SERVER_URL + Constants.MSG_URL,
				TimerMsgConstants.CLIENT_ID + "=" + clientId);
		// A missing answer, or a null ret or data, ends the poll with no acknowledgment.
		if (ret == null || ret.isNull(TimerMsgConstants.RET) || ret.isNull(TimerMsgConstants.DATA)) {
			return;
		}
		String username = MyApplication.getInstance().getUserName();
		MessageData messageData = new MessageData(context);
		DeviceData deviceData = new DeviceData(context);
		MessageDom lastMsg = null;
		boolean readerChanged = false;
		JSONArray done = new JSONArray();
		try {
			// A non-zero ret also ends it, before any item is read.
			if (ret.getInt(TimerMsgConstants.RET) != 0) {
				return;
			}
			JSONArray data = ret.getJSONArray(TimerMsgConstants.DATA);
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				int commId = item.getInt(TimerMsgConstants.COMM_ID);
				String resource = item.getString(TimerMsgConstants.RESOURCE);
				JSONObject body = item.getJSONObject(TimerMsgConstants.DATA);
				if (TimerMsgConstants.MSG.equals(resource)) {
					// show_msg 0 means the message is not stored, yet the item is still
					// acknowledged below; a missing show_msg counts as 1.
					if (body.optInt(TimerMsgConstants.MSG_SHOW_MSG, 1) != 0) {
						MessageDom msg = new MessageDom();
						msg.setUsername(username);
						msg.setId(commId);
						msg.setSender(body.getString(TimerMsgConstants.MSG_SENDER));
						msg.setSendTime(body.getString(TimerMsgConstants.MSG_SEND_TIME));
						msg.setContent(body.getString(TimerMsgConstants.MSG_CONTENT));
						msg.setRead(0);
						// lastMsg changes only when saveMessage reports success, so it ends as the
						// last message stored in this batch.
						if (messageData.saveMessage(msg)) {
							lastMsg = msg;
						}
					}
				} else if (TimerMsgConstants.READER.equals(resource)) {
					String operation = body.getString(TimerMsgConstants.READER_OPERATION);
					JSONArray readers = body.getJSONArray(TimerMsgConstants.READER);
					ArrayList<DeviceDom> list = new ArrayList<DeviceDom>();
					for (int j = 0; j < readers.length(); j++) {
						// All reader entries share the item's dev_sn, dev_id and show_name; only
						// the reader fields differ.
						list.add(getDevice(username, body, readers.getJSONObject(j)));
					}
					for (DeviceDom device : list) {
						// Delete removes each device; any operation other than add or delete
						// updates name, company and door number by serial.
						if (TimerMsgConstants.READER_OPERATION_DEL.equals(operation)) {
							deviceData.deleteDevice(username, device);
						} else if (!TimerMsgConstants.READER_OPERATION_ADD.equals(operation)) {
							//更新：改名、公司、门号
							deviceData.updateDevice(device.getDevSn(), device.getDevName(),
									body.optString(TimerMsgConstants.READER_DBNAME_COMPANY), device.getDoor_no());
						}
					}
					// Add saves the whole list in one call after the loop.
					if (TimerMsgConstants.READER_OPERATION_ADD.equals(operation)) {
						deviceData.saveDevice(list);
					}
					// Set for every reader item, whatever its operation.
					readerChanged = true;
				}
				// An ack is added only after its item is handled; a JSONException ends the loop,
				// so if the third of five items lacks comm_id, the first two are acknowledged and
				// the last three are not.
				JSONObject ack = new JSONObject();
				ack.put(TimerMsgConstants.COMM_ID, commId);
				ack.put(TimerMsgConstants.RET, 0);
				done.put(ack);
			}
		} catch (JSONException e) {
			MyLog.debug("msg: " + e.getMessage());
		}
		// Skipped when nothing was handled, so no empty acknowledgment is posted.
		if (done.length() > 0) {
			try {
				JSONObject ackJson = new JSONObject();
				ackJson.put(TimerMsgConstants.CLIENT_ID, clientId);
				ackJson.put(TimerMsgConstants.DATA, done);
				MyHttpClient.connectPost(Constants.SERVER_URL + Constants.UPDATE_URL, ackJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The notification and broadcast come after the acknowledgment, and only when at least one
		// message was stored.
		if (lastMsg != null) {
			notifyMsg(context, lastMsg);
			context.sendBroadcast(new Intent(MSG_REC_EXTRA));
		}
		if (readerChanged) {
			context.sendBroadcast(new Intent(READER_CHANGED_EXTRA));
		}
	}

	/**
	 * 服务器下发的设备，字段与登录同步的设备列表相同：dev_sn、dev_id、show_name 和其中一个读头
	 */
	private DeviceDom getDevice(String username, JSONObject dev, JSONObject reader) throws JSONException {
		DeviceDom device = new DeviceDom();
		device.setUsername(username);
		device.setDevSn(dev.getString(TimerMsgConstants.READER_DEV_SN));
		// optInt gives 0 when dev_id is missing.
		device.setDevId(dev.optInt(TimerMsgConstants.READER_DEV_ID));
		device.setDevName(dev.optString(TimerMsgConstants.READER_SHOW_NAME));
		device.setDevMac(reader.getString(TimerMsgConstants.READER_MAC));
		// Every device built here gets devRes 1.
		device.setDevRes(1);
		device.setDevType(reader.optInt(TimerMsgConstants.READER_DEV_TYPE));
		device.setPrivilege(reader.optInt(TimerMsgConstants.READER_PRIVILEGE));
		// Both the password and the ekey take the reader's ekey value.
		device.setDevPassword(reader.optString(TimerMsgConstants.READER_EKEY));
		device.setEkey(reader.optString(TimerMsgConstants.READER_EKEY));
		device.setStartDate(reader.optString(TimerMsgConstants.READER_START_DATE));
		device.setEndDate(reader.optString(TimerMsgConstants.READER_END_DATE));
		device.setUseCount(reader.optInt(TimerMsgConstants.READER_USE_COUNT));
		device.setVerified(reader.optInt(TimerMsgConstants.READER_VERIFIED));
		device.setOpenType(reader.optInt(TimerMsgConstants.READER_OPEN_TYPE));
		device.setFunction(reader.optString(TimerMsgConstants.READER_DEV_FUNCTION));
		device.setSupportWifi(reader.optInt(TimerMsgConstants.READER_SUPPORT_WIFI));
		device.setReaderSn(reader.optString(TimerMsgConstants.READER_SN));
		device.setCardno(reader.optString(TimerMsgConstants.READER_CARD_NO));
		// Door number and section default to -1 when absent, unlike the other numbers here, which
		// default to 0.
		device.setDoor_no(reader.optInt(TimerMsgConstants.READER_DOOR_NO, -1));
		device.setSection(reader.optInt(TimerMsgConstants.SECTION, -1));
		device.setSectionkey(reader.optString(TimerMsgConstants.SECTIONKEY));
		device.setStart_floor(reader.optInt(TimerMsgConstants.START_FLOOR));
		return device;
	}

	private void notifyMsg(Context context, MessageDom msg) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels are required from Android O; creating the same channel id again is allowed, so
		// this runs on every notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.msg), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// 按类名打开主界面
		Intent intent = new Intent();
		// The target activity is named by string, so this must stay in step with the real class
		// name.
		intent.setClassName(context, "com.synotor.app.activity.MainActivity");
		// The sender goes along as the NOTIFICATION_MSG extra.
		intent.putExtra(NOTIFICATION_MSG, msg.getSender());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with those of the newest message.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The text reads "sender: content", and the notification clears itself when tapped.
		builder.setSmallIcon(ContentUtils.getSmallIconRes())
				.setContentTitle(context.getString(R.string.remind_receive_msg))
				.setContentText(msg.getSender() + ": " + msg.getContent())
				.setContentIntent(pi)
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
