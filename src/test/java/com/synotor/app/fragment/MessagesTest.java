/*
 * Covers the messages side of the app. TimerMsgReceiver fetches server messages into MessageData
 * and raises a notification. ContactsFragment lists one row per sender with an unread badge, and
 * conversations can be opened and deleted. A rename done at the server also reaches the stored
 * device. loggedIn resets FakeServer with one user and logs in, and hostContacts puts
 * ContactsFragment into the main screen's layout in a bare Activity. Tests that don't need the
 * server only set the user name and save messages directly.
 */
package com.synotor.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.MessageData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.MessageDom;
import com.synotor.app.services.TimerMsgReceiver;
import com.synotor.app.view.BadgeView;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.FakeServer;

public class MessagesTest extends AppTestBase {

	private static final String USER = "13800000001";

	/** Server with the user; the app logged in as that user. */
	private FakeServer loggedIn() throws Exception {
		FakeServer server = FakeServer.shared();
		server.reset();
		server.addUser(USER, "secret", "Ann");
		logInAtServer(USER, "secret");
		return server;
	}

	/** A plain activity holding the main screen's layout, with the conversations in main_content. */
	private Activity hostContacts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.dorvolin_activity_main);
		// commit does not run at once, so the main looper is idled for the fragment to attach and
		// fill its list.
		activity.getFragmentManager().beginTransaction().add(R.id.main_content, new ContactsFragment()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void serverMessageArrivesNotifiesAndIsReadInItsConversation() throws Exception {
		final FakeServer server = loggedIn();
		server.addMessage(USER, "Admin", "Front door closes at ten");
		Activity activity = hostContacts();

		// the alarm armed on START fires the receiver
		TimerMsgReceiver.scheduleAlarms(app(), "com.synotor.activity.TimerMsgReceiver.START");
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Sending the scheduled alarm's PendingIntent runs the receiver as the alarm would.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ListView contacts = (ListView) activity.findViewById(R.id.frag_contacts_list);
		// the notification comes before the broadcast that refreshes the list: wait for both
		waitFor(() -> shadowOf(nm).getNotification(1) != null && contacts.getAdapter().getCount() > 0);
		// The notification has id 1, and its content intent carries the NOTIFICATION_MSG extra.
		Notification n = shadowOf(nm).getNotification(1);
		assertTrue(shadowOf(n.contentIntent).getSavedIntent()
				.hasExtra("com.synotor.activity.TimerMsgReceiver.NOTIFICATION_MSG"));
		// The fetch takes the message off the server.
		assertTrue(server.messages(USER).isEmpty());

		// the broadcast refreshed the conversations: one sender, one unread
		assertEquals(1, contacts.getAdapter().getCount());
		View row = contacts.getAdapter().getView(0, null, contacts);
		assertEquals("Admin", ((TextView) row.findViewById(R.id.frag_msg_name)).getText().toString());
		View contact = row.findViewById(R.id.item_contact_badgeview);
		BadgeView badge = findBadge((View) contact.getParent());
		// The badge sits beside the row's contact view in the same parent and holds the unread
		// count as text.
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		// opening it shows the message and marks it read
		contact.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(0, new MessageData(app()).getNotReadCount("Admin"));
		// The message list is in the same layout and is filled for the sender just opened.
		ListView messages = (ListView) activity.findViewById(R.id.frag_msg_list);
		View msgRow = messages.getAdapter().getView(0, null, messages);
		assertEquals("Front door closes at ten",
				((TextView) msgRow.findViewById(R.id.frag_contact_msg_content)).getText().toString());
		// END cancels the armed alarm, so none is left scheduled.
		TimerMsgReceiver.scheduleAlarms(app(), "com.synotor.activity.TimerMsgReceiver.END");
		assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void deviceRenamedOnTheServerIsRenamedHere() throws Exception {
		final FakeServer server = loggedIn();
		server.addDevice(USER, "sn0001", "AA:BB:CC:DD:EE:01", 1, "Front door", "0123456789ABCDEF0123456789ABCDEF");
		DeviceDom device = new DeviceDom();
		device.setUsername(USER);
		device.setDevSn("sn0001");
		device.setDevMac("AA:BB:CC:DD:EE:01");
		device.setDevName("Front door");
		new DeviceData(app()).saveDevice(device);
		server.renameDevice(USER, "sn0001", "Back door");

		// The START broadcast goes straight to the receiver rather than through an alarm.
		app().sendBroadcast(new Intent("com.synotor.activity.TimerMsgReceiver.START").setClass(app(), TimerMsgReceiver.class));
		// The server's message queue becoming empty shows the fetch ran, and the
		// READER_CHANGED_EXTRA broadcast shows the device list changed.
		waitFor(() -> server.messages(USER).isEmpty());
		waitFor(() -> shadowOf(app()).getBroadcastIntents().stream().anyMatch(
				i -> "com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA".equals(i.getAction())));
		assertEquals("Back door", new DeviceData(app()).getDeviceBySn(USER, "sn0001").getDevName());
	}

	@Test
	public void deletedConversationIsGone() {
		app().setUserName(USER);
		MessageDom msg = new MessageDom();
		msg.setUsername(USER);
		// One saved message gives one conversation row, which the long press below deletes.
		msg.setId(7);
		msg.setSender("Admin");
		msg.setSendTime("20250101120000");
		msg.setContent("hello");
		new MessageData(app()).saveMessage(msg);
		Activity activity = hostContacts();
		ListView contacts = (ListView) activity.findViewById(R.id.frag_contacts_list);
		View row = contacts.getAdapter().getView(0, null, contacts);

		row.findViewById(R.id.item_contact_badgeview).performLongClick();
		// The confirmation shown by the long press is cast to AlertDialog so its positive button
		// can be pressed.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, contacts.getAdapter().getCount());
		// Deleting removes the sender from MessageData as well as from the list.
		assertTrue(new MessageData(app()).getSenderList(USER).isEmpty());
	}

	@Test
	public void eachRowsBadgeFollowsItsRow() {
		app().setUserName(USER);
		// Two messages from Admin and one from Guard, so Admin's badge reads 2.
		String[] senders = { "Admin", "Admin", "Guard" };
		for (int i = 0; i < senders.length; i++) {
			MessageDom msg = new MessageDom();
			msg.setUsername(USER);
			msg.setId(i + 1);
			msg.setSender(senders[i]);
			msg.setSendTime("20250101120000");
			msg.setContent("hello");
			new MessageData(app()).saveMessage(msg);
		}
		ListView contacts = (ListView) hostContacts().findViewById(R.id.frag_contacts_list);
		// The order of senders is not fixed, so Admin's position is found from the adapter's items
		// and Guard takes the other one.
		int admin = contacts.getAdapter().getItem(0).equals("Admin") ? 0 : 1;
		View adminRow = contacts.getAdapter().getView(admin, null, contacts);
		View guardRow = contacts.getAdapter().getView(1 - admin, null, contacts);
		BadgeView adminBadge = findBadge((View) adminRow.findViewById(R.id.item_contact_badgeview).getParent());
		BadgeView guardBadge = findBadge((View) guardRow.findViewById(R.id.item_contact_badgeview).getParent());
		assertEquals("2", adminBadge.getText().toString());

		adminRow.findViewById(R.id.item_contact_badgeview).performClick();
		// Opening Admin's conversation hides only Admin's badge.
		assertEquals(View.GONE, adminBadge.getVisibility());
		assertEquals(View.VISIBLE, guardBadge.getVisibility());

		// Guard's row rebound for Admin, who has nothing unread now, shows no badge
		contacts.getAdapter().getView(admin, guardRow, contacts);
		assertEquals(View.GONE, guardBadge.getVisibility());
	}

	/**
	 * Returns the first BadgeView among the frame's direct children; if there is none, the test
	 * fails with "no badge".
	 */
	private static BadgeView findBadge(View frame) {
		android.view.ViewGroup group = (android.view.ViewGroup) frame;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof BadgeView) {
				return (BadgeView) group.getChildAt(i);
			}
		}
		throw new AssertionError("no badge");
	}
}
