/*
 * Checks that the video list shows only the intercom devices stored for the current user, and that
 * choosing one opens VideoRender with that device's serial as dev_id. VideoRender takes its stream
 * from the static streamSource, which the test points at a FakeIntercom before building the
 * screen. The status and transfer views then report the connection, frame size, frames received
 * and the stop.
 */
package com.synotor.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.IntercomDeviceDom;
import com.synotor.testutil.AppTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.FakeIntercom;

public class VideoListTest extends AppTestBase {

	@After
	public void noStream() {
		// streamSource is static, so clearing it after each test keeps a fake intercom from
		// leaking into later tests.
		VideoRender.streamSource = null;
	}

	private void save(String sn, String mac, int type) {
		DeviceDom device = new DeviceDom();
		device.setUsername("13800000000");
		device.setDevSn(sn);
		device.setDevMac(mac);
		device.setDevName("name-" + sn);
		device.setDevType(type);
		new DeviceData(app()).saveDevice(device);
	}

	@Test
	public void listsUsersIntercomsAndShowsChosenStream() {
		app().setUserName("13800000000");
		save("vd0001", "AA:00:00:00:00:01", DeviceDom.DEV_TYPE_DM_MVDP);
		// A lock of the same user is saved to show that non-intercom types are left out, leaving
		// one row.
		save("lk0002", "AA:00:00:00:00:02", DeviceDom.DEV_TYPE_LOCK);

		VideoList list = Robolectric.setupActivity(VideoList.class);
		ListView listView = (ListView) list.findViewById(R.id.video_list);
		ListAdapter adapter = listView.getAdapter();
		assertEquals(1, adapter.getCount());
		assertEquals("name-vd0001", ((IntercomDeviceDom) adapter.getItem(0)).getDevice_name());
		adapter.getView(0, null, listView).findViewById(R.id.device_id).performClick();
		Intent render = shadowOf(list).getNextStartedActivity();
		assertEquals("vd0001", render.getStringExtra("dev_id"));

		FakeIntercom intercom = new FakeIntercom();
		// The fake serves this serial at 64 by 48, which the status line is expected to report.
		intercom.addIntercom("vd0001", 64, 48);
		VideoRender.streamSource = intercom;
		VideoRender screen = Robolectric.buildActivity(VideoRender.class, render).setup().get();
		TextView status = (TextView) screen.findViewById(R.id.StatusInfo);
		assertEquals("connected: vd0001 64x48", status.getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.TransferInfo)).getText().toString()
				.startsWith("1 frames"));
		screen.findViewById(R.id.btnStop).performClick();
		assertEquals("stopped: vd0001", status.getText().toString());
	}
}
