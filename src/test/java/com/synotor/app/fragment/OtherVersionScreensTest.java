/*
 * Drives several screens under Robolectric against a shared fake HTTP server and a simulated
 * Bluetooth lock, then checks what each screen shows, stores or sends. setUp runs its steps in a
 * fixed order: reset the server, register one user and one keyed device, log the app in, save the
 * local user, bind BluetoothLeService, start the fake lock, and finally save the local device;
 * every test relies on that state. Screens are either built as activities from an Intent carrying
 * the serial and MAC from forDevice, or attached as fragments to a plain host activity.
 * Asynchronous results are awaited with waitFor and idle from AppTestBase rather than fixed
 * sleeps.
 */
package com.synotor.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorvolin.doormaster.R;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.activity.MessageActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.MessageData;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.MessageDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.testutil.AppTestBase;
import com.synotor.utils.MyPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.FakeLock;
import stubs.FakeServer;

/** Screens from other versions of the app, started or attached as nothing in the app does. */
public class OtherVersionScreensTest extends AppTestBase {

	static final String ANN = "13800000001", SN = "0000000000c1", MAC = "AA:BB:CC:DD:EE:C1";
	static final String KEY = "0123456789abcdef0123456789abcdef";

	/**
	 * The same FakeServer instance serves every test, so the reset in setUp is what keeps one
	 * test's users, cards and temporary passwords out of the next.
	 */
	FakeServer server;
	FakeLock lock;

	@Before
	public void setUp() throws Exception {
		server = FakeServer.shared();
		server.reset();
		server.addUser(ANN, "secret", "Ann");
		server.addDevice(ANN, SN, MAC, 1, "Front door", KEY);
		// Logging in at the server first gives the app a session for ANN; the UserDom saved next
		// is the app-side record of the same user.
		logInAtServer(ANN, "secret");
		UserDom user = new UserDom();
		user.setUserName(ANN);
		user.setIdentity(ANN);
		new UserData(app()).saveUserData(user);
		// Without this mapping Robolectric has no binder to return from bindService, so screens
		// that bind BluetoothLeService would never get a connection.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		FakeLock.enableBluetooth(app());
		// The lock is started with the same serial, MAC and key as the server device, so commands
		// the app builds from the stored eKey match it.
		lock = new FakeLock(app(), "DM", SN, MAC, KEY).start();
		// Saves the matching local device record; screens look it up by user, serial and MAC, as
		// getDevice does in configScreenOffersNoSuperUserToAnAdmin.
		device(SN, MAC, "Front door");
	}

	/** The user's key as the phone stores it (the eKey is the device password). */
	void device(String sn, String mac, String name) {
		DeviceDom dev = new DeviceDom();
		dev.setUsername(ANN);
		dev.setDevSn(sn);
		dev.setDevMac(mac);
		dev.setDevName(name);
		dev.setDevType(2);
		dev.setPrivilege(1);
		// The validity window covers every date a test can run on, so date checks never reject the
		// key.
		dev.setStartDate("20000101000000");
		dev.setEndDate("20991231235959");
		// The eKey is the key followed by the user's number and further fixed fields;
		// MyHttpClientTest checks that the server's eKey also starts with key plus user number.
		dev.setEkey(KEY + ANN + "13900000002" + "0000000000" + "0" + "abc");
		dev.setDevPassword(dev.getEkey());
		new DeviceData(app()).saveDevice(dev);
	}

	/**
	 * Each call builds a new Intent, so a test can add its own extras without affecting the
	 * others.
	 */
	Intent forDevice() {
		return new Intent().putExtra(DeviceDom.DEVICE_SN, SN).putExtra(DeviceDom.DEVICE_MAC, MAC);
	}

	@Test
	public void oneTapOpensTheLockInRange() throws Exception {
		// A second stored device whose serial and MAC no lock advertises, so the one-tap open must
		// pick only the lock actually in range.
		device("0000000000c2", "AA:BB:CC:DD:EE:C2", "Back door");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// commitNow attaches the fragment synchronously, so its button exists before the click
		// below.
		main.getFragmentManager().beginTransaction().replace(R.id.main_content, new OnceOpenFragment()).commitNow();
		idle();

		main.findViewById(R.id.once_openBtn).performClick();
		lock.advertise(-50);
		// Advances the main looper by 1.5 s of fake time so that delayed scan and open steps
		// posted after the advertisement get to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		waitFor(() -> "Front door".equals(((TextView) main.findViewById(R.id.last_device_tv)).getText().toString()));
		// Exactly one open command reaches the lock, even with two stored devices.
		assertEquals(1, lock.doorOpenedCount);
		assertEquals("Front door " + app().getString(R.string.open_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void configModeGoesOnAndOff() throws Exception {
		DeviceConfigModel screen = Robolectric.buildActivity(DeviceConfigModel.class, forDevice()).setup().get();
		idle();
		// The radio choice made before opening decides the privilege sent to the lock; the admin
		// choice is expected to arrive as 2 and closing to reset it to 0.
		screen.findViewById(R.id.radiobt_admin_user).performClick();
		screen.findViewById(R.id.bt_device_config_open).performClick();
		// The buttons swap visibility only after the lock has replied, so waiting on both keeps
		// the assertion from running before the reply.
		waitFor(() -> screen.findViewById(R.id.bt_device_config_close).getVisibility() == View.VISIBLE
				&& screen.findViewById(R.id.bt_device_config_open).getVisibility() == View.GONE);
		assertEquals(2, lock.configPrivilege);

		screen.findViewById(R.id.bt_device_config_close).performClick();
		waitFor(() -> screen.findViewById(R.id.bt_device_config_open).getVisibility() == View.VISIBLE);
		assertEquals(0, lock.configPrivilege);
		assertEquals(app().getString(R.string.close_config_model_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void configScreenOffersNoSuperUserToAnAdmin() {
		DeviceDom dev = new DeviceData(app()).getDevice(ANN, SN, MAC);
		// setUp stored privilege 1; raising it to 2 before the screen starts is what hides the
		// super-user choice while the rest of the group stays visible.
		dev.setPrivilege(2);
		new DeviceData(app()).saveDevice(dev);
		DeviceConfigModel screen = Robolectric.buildActivity(DeviceConfigModel.class, forDevice()).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.config_radiogroup).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.radiobt_super_user).getVisibility());
	}

	@Test
	public void serverCardBatchIsAddedToTheLock() throws Exception {
		List<String> batch = new ArrayList<String>();
		// 25 consecutive card numbers as decimal strings, queued at the server for adding to this
		// device.
		for (int i = 0; i < 25; i++) {
			batch.add(String.valueOf(305419896 + i));
		}
		server.addPendingCards(SN, "add", batch.toArray(new String[0]));
		Intent intent = forDevice().putExtra(CardsManageActivity.CARD_MODEL, CardsManageActivity.CARD_MODEL_ADD);
		CardsManageActivity screen = Robolectric.buildActivity(CardsManageActivity.class, intent).setup().get();
		idle();

		screen.findViewById(R.id.bt_editor_card_model).performClick();
		// Completion needs both sides: every card on the lock and none left pending at the server;
		// the list comparison below also checks that the order was kept.
		waitFor(() -> lock.cards.size() == 25 && server.pendingCards(SN, "add").isEmpty());
		assertEquals(batch, lock.cards);
		// the next round finds no cards waiting and ends the cycle
		String none = app().getString(R.string.server_card_num_is_null);
		waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void visitorPasswordComesFromTheServer() throws Exception {
		// A bare activity with the main layout gives DeviceInfo its main_content container without
		// starting MainActivity.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.setContentView(R.layout.dorvolin_activity_main);
		DeviceInfo info = new DeviceInfo();
		Bundle args = new Bundle();
		args.putString(DeviceDom.DEVICE_SN, SN);
		info.setArguments(args);
		host.getFragmentManager().beginTransaction().add(R.id.main_content, info).commitNow();

		host.findViewById(R.id.lock_info_send).performClick();
		// Confirming with the field left empty is refused with the wrong-password toast; the
		// second attempt with 1234 is accepted and switches the title.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_visitor_login_ensure).performClick();
		idle();
		assertEquals(app().getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
		host.findViewById(R.id.lock_info_send).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_visitor_login)).setText("1234");
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_visitor_login_ensure).performClick();
		idle();
		assertEquals(app().getString(R.string.mn_tv_lock_visitor_pwd),
				((TextView) host.findViewById(R.id.ib_frag_title)).getText().toString());

		host.findViewById(R.id.bt_visitor_getpwd).performClick();
		// The server records each temporary password it hands out, so waiting for exactly one ties
		// the displayed value to this click.
		waitFor(() -> server.tempPasswords().size() == 1);
		String pwd = server.tempPasswords().get(0).getString("pwd");
		waitFor(() -> pwd.equals(((TextView) host.findViewById(R.id.tv_visitor_pwd)).getText().toString()));
		assertEquals(SN, server.tempPasswords().get(0).getString("dev_sn"));
	}

	@Test
	public void messageScreenShowsTheConversations() throws Exception {
		for (String sender : Arrays.asList("Admin", "Guard")) {
			MessageDom msg = new MessageDom();
			msg.setUsername(ANN);
			// Distinct senders and ids give two conversations; row order is not assumed, so the
			// sender is read from row 0.
			msg.setId(sender.charAt(0));
			msg.setSender(sender);
			msg.setSendTime("20250101120000");
			msg.setContent("hello from " + sender);
			new MessageData(app()).saveMessage(msg);
		}
		MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
		idle();
		ListView contacts = (ListView) screen.findViewById(R.id.frag_contacts_list);
		assertEquals(2, contacts.getAdapter().getCount());
		View row = contacts.getAdapter().getView(0, null, contacts);
		String sender = ((TextView) row.findViewById(R.id.frag_msg_name)).getText().toString();

		// Opening a conversation sets the shared title to the sender; the first back returns to
		// the list title and the second back closes the activity.
		row.findViewById(R.id.item_contact_badgeview).performClick();
		idle();
		TextView title = (TextView) screen.findViewById(R.id.ib_frag_title);
		assertEquals(sender, title.getText().toString());
		screen.findViewById(R.id.ib_frag_back_img).performClick();
		idle();
		assertEquals(app().getString(R.string.msg), title.getText().toString());
		screen.findViewById(R.id.ib_frag_back_img).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void serverAddressIsSavedAsTheSetting() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new SettingServerAddr()).commitNow();
		EditText addr = (EditText) host.findViewById(R.id.server_addr);
		// The field starts with the server URL already in use after logInAtServer, and the
		// trailing space typed next is expected to be trimmed on save.
		assertEquals(server.url(), addr.getText().toString());
		addr.setText("http://10.0.0.7:8080 ");
		host.findViewById(R.id.setting_btn_save_addr).performClick();
		assertEquals("http://10.0.0.7:8080", MyPreferences.getPreferences(app()).getServerUrl());
	}

	@Test
	public void restTimeIsSavedAsTheSetting() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new SettingRestTime()).commitNow();
		TimePicker start = (TimePicker) host.findViewById(R.id.start_timepicker);
		// 22:30 and 7:05 are expected back as zero-padded hour:minute strings, so 7 becomes 07,
		// and saving also switches rest time on.
		start.setCurrentHour(22);
		start.setCurrentMinute(30);
		TimePicker end = (TimePicker) host.findViewById(R.id.end_timepicker);
		end.setCurrentHour(7);
		end.setCurrentMinute(5);
		host.findViewById(R.id.bt_setting_rest_time).performClick();
		MyPreferences preferences = MyPreferences.getPreferences(app());
		assertEquals("22:30", preferences.getRestTimeStart());
		assertEquals("07:05", preferences.getRestTimeEnd());
		assertTrue(preferences.getRestTime());
	}

	@Test
	public void serverCardSyncWithNoCardsWaitingEndsItsThread() throws Exception {
		// Same start as serverCardBatchIsAddedToTheLock but with nothing queued: the first round
		// reports no cards and must leave no worker looping afterwards.
		Intent intent = forDevice().putExtra(CardsManageActivity.CARD_MODEL, CardsManageActivity.CARD_MODEL_ADD);
		CardsManageActivity screen = Robolectric.buildActivity(CardsManageActivity.class, intent).setup().get();
		idle();
		screen.findViewById(R.id.bt_editor_card_model).performClick();
		waitForToast(R.string.server_card_num_is_null);
		assertNoWorkerLooping();
	}
}
