/*
 * Drives the scan-and-add screen under Robolectric with a fake lock. It checks that an advertising
 * lock shows as not added with a good signal. It then checks that tapping its row stores the
 * device as found by scan, sets the first-user result, and relabels the row as added.
 */
package com.synotor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.FakeLock;

public class AddListActivityTest extends AppTestBase {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void lockInRangeShowsNotAddedAndOnceAddedIsUsersDevice() {
		// The user name must be set first, because the added device is stored and looked up under
		// it.
		app().setUserName("13800000000");
		FakeLock.enableBluetooth(app());
		// The serial given here is the one the added device is looked up by later.
		FakeLock lock = new FakeLock(app(), "DM", "0123456789ab", "AA:BB:CC:00:00:01", "key");

		AddListActivity screen = Robolectric.setupActivity(AddListActivity.class);
		// The lock advertises only after the screen is up, so the screen's scan sees it. A
		// strength of -65 is expected to show as a good signal.
		lock.advertise(-65);
		ListView list = (ListView) screen.findViewById(R.id.activity_scan_list);
		// The lock is the only one advertising, so it must be row 0.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(screen.getString(R.string.scan_add_device_not_add), text(row, R.id.tv_activity_scan_add));
		assertEquals(screen.getString(R.string.scan_add_device_signal_good), text(row, R.id.tv_activity_scan_signal));

		// The click goes to the add area inside the row, not to the row itself.
		row.findViewById(R.id.ly_add_device).performClick();
		DeviceDom added = new DeviceData(app()).getDeviceBySn("13800000000", "0123456789ab");
		assertEquals(DeviceDom.DEV_FROM_SCAN, added.getDevRes());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
		// The row is built again from the adapter, because the earlier view does not change its
		// label.
		row = list.getAdapter().getView(0, null, list);
		assertEquals(screen.getString(R.string.scan_add_device_added), text(row, R.id.tv_activity_scan_add));
	}
}
