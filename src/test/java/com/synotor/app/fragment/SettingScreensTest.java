/*
 * Runs the settings and information screens under Robolectric, some against the shared fake server
 * and some using only local storage and preferences. loggedIn prepares server state and a session,
 * saveDevice stores the local record that screens resolve device names from, and host attaches a
 * fragment to a plain activity with the main layout. Results are read from views, toasts, dialogs,
 * preferences or the server's state, with waitFor covering replies from background requests.
 */
package com.synotor.app.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.activity.OpenDistanceActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.testutil.AppTestBase;
import com.synotor.utils.UploadRecordUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import stubs.FakeServer;

public class SettingScreensTest extends AppTestBase {

	private static final String USER = "13800000001";
	/** Serials are kept in lower case (DeviceDom). */
	private static final String SN = "sn0001";
	private static final String MAC = "AA:BB:CC:DD:EE:01";

	/**
	 * Set only by loggedIn; tests that never call it do not touch the server.
	 */
	private FakeServer server;

	/** Server with the user and a device; the app logged in as that user. */
	private void loggedIn() throws Exception {
		server = FakeServer.shared();
		// The server is shared between tests, so it is cleared before this user and device are
		// added.
		server.reset();
		server.addUser(USER, "secret", "Ann");
		server.addDevice(USER, SN, MAC, 1, "Front door", "0123456789ABCDEF0123456789ABCDEF");
		logInAtServer(USER, "secret");
	}

	private void saveDevice() {
		DeviceDom device = new DeviceDom();
		device.setUsername(USER);
		device.setDevSn(SN);
		device.setDevMac(MAC);
		device.setDevName("Front door");
		// Only user, serial, MAC and name are set, which is enough for screens that show the name
		// for a serial or MAC.
		new DeviceData(app()).saveDevice(device);
	}

	/** A plain activity holding the main screen's layout, with the fragment in main_content. */
	private Activity host(android.app.Fragment fragment) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.dorvolin_activity_main);
		// commit is asynchronous, so the main looper is idled right after to run the transaction
		// and create the fragment's views before any findViewById.
		activity.getFragmentManager().beginTransaction().add(R.id.main_content, fragment).commit();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private String text(int id) {
		return app().getString(id);
	}

	@Test
	public void openRecordsListWhatWasOpened() {
		app().setUserName(USER);
		saveDevice();
		UploadRecordUtil record = new UploadRecordUtil();
		// The record is keyed by MAC; the list is expected to show the name of the stored device
		// with that MAC, which is why saveDevice runs first.
		record.setRecord(MAC);
		record.setOpRet(0);
		record.saveRecord();

		Activity activity = Robolectric.buildActivity(OpenRecordActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.record_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Front door", ((TextView) row.findViewById(R.id.item_record_dev_name)).getText().toString());
	}

	@Test
	public void deviceStatesShowTheServers() throws Exception {
		loggedIn();
		saveDevice();
		// The row text is the door, lock and alarm labels, each followed by the state string
		// chosen from these server values, in that order.
		server.setDeviceState(SN, 0, 1, 1);

		Activity activity = Robolectric.buildActivity(DeviceStateActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.device_state_list);
		waitFor(() -> list.getAdapter() != null);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Front door", ((TextView) row.findViewById(R.id.item_device_state_dev_name)).getText().toString());
		assertEquals(text(R.string.door_state) + text(R.string.door_state_open) + text(R.string.lock_state)
				+ text(R.string.lock_state_close) + text(R.string.alarm_state) + text(R.string.alarm_state_warning),
				((TextView) row.findViewById(R.id.item_device_state_content)).getText().toString());
	}

	@Test
	public void distancesAreSaved() {
		Activity activity = Robolectric.buildActivity(OpenDistanceActivity.class).setup().get();
		((SeekBar) activity.findViewById(R.id.auto_distance)).setProgress(20);
		((SeekBar) activity.findViewById(R.id.shake_distance)).setProgress(30);
		((EditText) activity.findViewById(R.id.opendistance_open_time_edt)).setText("5");
		// Progress 20 and 30 are expected back as -70 and -80, each the negative of 50 plus the
		// bar value; the open time is read from the text field.
		activity.findViewById(R.id.save_data_btn).performClick();

		assertEquals(-70, app().getAutoDistance());
		assertEquals(-80, app().getShakeDistance());
		assertEquals(5, app().getAutoOpenTime());
		assertEquals(text(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.opendistance_open_time_edt)).setText("99999999999");
		// Eleven digits exceed the int range, so this save is expected to fail and keep the
		// earlier value of 5.
		activity.findViewById(R.id.save_data_btn).performClick();
		assertEquals(5, app().getAutoOpenTime());
		assertEquals(text(R.string.save_fail), ShadowToast.getTextOfLatestToast());
	}

	private void changePassword(Activity activity, String old, String newPwd) throws Exception {
		// Clearing toasts first makes the waitFor below wait for this attempt's reply instead of
		// returning on an earlier toast.
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.setting_old_pwd)).setText(old);
		((EditText) activity.findViewById(R.id.setting_new_pwd)).setText(newPwd);
		((EditText) activity.findViewById(R.id.setting_ensure_new_pwd)).setText(newPwd);
		activity.findViewById(R.id.setting_btn_modify_pwd).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void passwordChangeNeedsTheRightOldOne() throws Exception {
		loggedIn();
		Activity activity = host(new UserInfo());
		activity.findViewById(R.id.setting_modify_pwd).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		changePassword(activity, "wrong", "newpass");
		assertEquals(text(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
		// A refused change must leave the server's stored password untouched.
		assertEquals("secret", server.password(USER));

		changePassword(activity, "secret", "newpass");
		assertEquals(text(R.string.modify_pwd_success), ShadowToast.getTextOfLatestToast());
		assertEquals("newpass", server.password(USER));
	}

	@Test
	public void autoOpenModeDialogCancelledLeavesTheSwitchOff() {
		app().setUserName(USER);
		Activity activity = host(new SettingFragment());
		Switch auto = (Switch) activity.findViewById(R.id.switch_auto_open);
		// Turning the switch on opens a mode dialog; cancelling it rather than choosing a mode is
		// expected to flip the switch back off.
		auto.setChecked(true);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(auto.isChecked());
	}

	@Test
	public void versionReplyAfterLeavingAboutIsDropped() throws Exception {
		loggedIn();
		server.setAppVersion(2, "2.0", "fixes", "new package".getBytes("UTF-8"));
		About about = new About();
		Activity activity = host(about);
		// Threads alive before the click; any thread not in this set was started by the version
		// check.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		activity.findViewById(R.id.about_update).performClick();
		activity.getFragmentManager().beginTransaction().remove(about).commitNow();
		// Each new thread is joined for up to 10 s so the reply has been handled before the check,
		// making the missing dialog a result of the removed fragment rather than of timing.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t)) {
				t.join(10000);
			}
		}
		// Runs whatever those threads posted to the main looper, so a dialog shown late would
		// still be caught.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aboutOffersTheNewerVersionAndDownloadsIt() throws Exception {
		loggedIn();
		byte[] apk = "new package".getBytes("UTF-8");
		server.setAppVersion(2, "2.0", "fixes", apk);
		Activity activity = host(new About());

		activity.findViewById(R.id.about_update).performClick();
		// The dialog appears only after the version reply arrives.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.update_content)).getText().toString().contains("2.0"));

		dialog.findViewById(R.id.btn_update_ensure).performClick();
		// The download runs in the background and ends by starting the install activity.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		Uri uri = install.getData();
		assertNotNull(uri);
		// The install Intent points at a local file whose bytes are exactly the package the server
		// offered.
		assertArrayEquals(apk, Files.readAllBytes(new File(uri.getPath()).toPath()));

		// the about page shows this version
		activity.findViewById(R.id.about_doormaster).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The about page shows the app's own version, expected to end in 1.0, distinct from the
		// 2.0 on offer.
		assertTrue(((TextView) activity.findViewById(R.id.tv_about_doormaster_version)).getText().toString().endsWith(" 1.0"));
	}
}
