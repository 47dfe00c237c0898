/*
 * Checks the device list tab. Devices stored for the user are listed, and a device whose lock
 * advertises moves to the first row in the highlight color. A rename or delete done on
 * DeviceInfoActivity shows in the list after the READER_CHANGED_EXTRA broadcast. device adds a
 * device both at FakeServer and in the phone's database, showList hosts DevListFragment in a bare
 * Activity, and row and name rebuild a row from the adapter to read it.
 */
package com.synotor.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.activity.DeviceInfoActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.services.TimerMsgReceiver;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.testutil.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.FakeLock;
import stubs.FakeServer;

/** The device list tab: stored devices, those in range first, a row opening the info screen. */
public class DevListFragmentTest extends AppTestBase {

	static final String ANN = "13800000001";
	static final String KEY = "0123456789abcdef0123456789abcdef";
	/**
	 * EVER and FAR are used as start and end dates, so each device's validity spans any time the
	 * tests run.
	 */
	static final String EVER = "20000101000000", FAR = "20991231235959";

	FakeServer server;
	Activity host;
	ListView list;

	@Before
	public void setUp() throws Exception {
		server = FakeServer.shared();
		server.reset();
		server.addUser(ANN, "secret", "Ann");
		logInAtServer(ANN, "secret");
		// bindService on the application returns this BluetoothLeService's binder, so the
		// fragment's binding succeeds.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		FakeLock.enableBluetooth(app());
	}

	/** A device the user holds on the server and in the phone. */
	DeviceDom device(String sn, String mac, String name, String start, String end) {
		server.addDevice(ANN, sn, mac, 1, name, KEY);
		DeviceDom dev = new DeviceDom();
		dev.setUsername(ANN);
		dev.setDevSn(sn);
		dev.setDevMac(mac);
		dev.setDevName(name);
		dev.setDevType(1);
		dev.setPrivilege(1);
		dev.setStartDate(start);
		dev.setEndDate(end);
		dev.setEkey(KEY + ANN + "13900000002" + "0000000000" + "0" + "abc");
		new DeviceData(app()).saveDevice(dev);
		return dev;
	}

	void showList() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// commitNow adds the fragment at once, and idle lets its first load finish before the
		// ListView is looked up.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new DevListFragment()).commitNow();
		idle();
		list = (ListView) host.findViewById(R.id.record_list);
	}

	View row(int i) {
		// A null convertView makes the adapter inflate a fresh row on each call, so the text and
		// color read here reflect the current data rather than a recycled view.
		return list.getAdapter().getView(i, null, list);
	}

	String name(int i) {
		return ((TextView) row(i).findViewById(R.id.frag_lock_info)).getText().toString();
	}

	@Test
	public void aDeviceInRangeMovesToTheTopHighlighted() {
		device("0000000000a1", "AA:BB:CC:DD:EE:01", "Front", EVER, FAR);
		device("0000000000b2", "AA:BB:CC:DD:EE:02", "Garage", EVER, FAR);
		showList();
		// With no lock advertising, "Front" comes first.
		assertEquals("Front", name(0));

		// Only Garage's lock advertises, and the list moves it to row 0.
		new FakeLock(app(), "DM", "0000000000b2", "AA:BB:CC:DD:EE:02", KEY).advertise(-60);
		idle();
		assertEquals("Garage", name(0));
		assertEquals("Front", name(1));
		int highlight = app().getResources().getColor(R.color.main_highlight_textcolor);
		assertEquals(highlight, ((TextView) row(0).findViewById(R.id.frag_lock_info)).getCurrentTextColor());
		assertFalse(highlight == ((TextView) row(1).findViewById(R.id.frag_lock_info)).getCurrentTextColor());
	}

	@Test
	public void renameAndDeleteOnTheInfoScreenChangeTheList() throws Exception {
		device("0000000000a1", "AA:BB:CC:DD:EE:01", "Front", EVER, FAR);
		device("0000000000b2", "AA:BB:CC:DD:EE:02", "Garage", EVER, FAR);
		showList();
		// The row's info image opens DeviceInfoActivity for that row's device, here Front.
		row(0).findViewById(R.id.frag_img_lock_info).performClick();
		Intent next = shadowOf(host).getNextStartedActivity();
		final DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, next).setup().get();

		info.findViewById(R.id.activity_device_name).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_show_name)).setText("Back door");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The list is read only after this broadcast, which makes it reload, and after idling.
		host.sendBroadcast(new Intent(TimerMsgReceiver.READER_CHANGED_EXTRA));
		idle();
		assertEquals("Back door", name(0));

		info.findViewById(R.id.bt_device_info_delete_dev).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The info screen finishes once the delete is done, and by then the server holds no key
		// for Ann on Front.
		waitFor(() -> info.isFinishing());
		assertNull(server.key(ANN, "0000000000a1"));
		host.sendBroadcast(new Intent(TimerMsgReceiver.READER_CHANGED_EXTRA));
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Garage", name(0));
	}
}
