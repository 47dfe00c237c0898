/*
 * Tests sending and deleting digital keys from ManageKeyActivity against FakeServer. Ann owns the
 * lock both at the server and in the phone's database, and Bob is a second registered account.
 * sendTo opens the send form as a dialog, and sent keys are listed and deleted on
 * DeleteKeyActivity. The server's side is read back over HTTP through login and devicesOf, apart
 * from the app's own session.
 */
package com.synotor.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.SendKeyData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SendKeyRecordDom;
import com.synotor.app.task.MyHttpClient;
import com.synotor.testutil.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import stubs.FakeServer;

public class ManageKeyActivityTest extends AppTestBase {

	private static final String ANN = "13800000001", BOB = "13800000002";
	private static final String SN = "0123456789ab", MAC = "AA:BB:CC:DD:EE:01";
	private FakeServer server;
	private ManageKeyActivity activity;

	@Before
	public void setUp() throws Exception {
		server = FakeServer.shared();
		server.reset();
		server.addUser(ANN, "secret", "Ann");
		server.addUser(BOB, "secret", "Bob");
		server.addDevice(ANN, SN, MAC, 1, "Front door", "0123456789ABCDEF0123456789ABCDEF");
		logInAtServer(ANN, "secret");
		DeviceDom dev = new DeviceDom();
		dev.setUsername(ANN);
		dev.setDevSn(SN);
		dev.setDevMac(MAC);
		dev.setDevType(1);
		dev.setPrivilege(1);
		new DeviceData(app()).saveDevice(dev);
		Intent intent = new Intent().putExtra(DeviceDom.DEVICE_SN, SN).putExtra(DeviceDom.DEVICE_MAC, MAC);
		activity = Robolectric.buildActivity(ManageKeyActivity.class, intent).setup().get();
	}

	private String login(String user) throws Exception {
		JSONObject body = new JSONObject().put("username", user).put("password", "secret");
		// Posts a login for the given user with MyHttpClient and returns the client_id from the
		// reply's data object; each call logs in again.
		return MyHttpClient.connectPost(server.url() + Constants.CONNECTION_URL, body).getJSONObject("data").getString("client_id");
	}

	private JSONArray devicesOf(String user) throws Exception {
		// Lists the devices the server holds for that user, fetched with a client_id from login.
		return MyHttpClient.connectGet(server.url() + Constants.GETRID_URL, "client_id=" + login(user)).getJSONArray("data");
	}

	private Dialog sendTo(String receiver) {
		activity.findViewById(R.id.bt_send_key).performClick();
		// The latest dialog is the send form just opened by the button.
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.mn_et_lock_send_phone)).setText(receiver);
		form.findViewById(R.id.mn_bt_send_key).performClick();
		return form;
	}

	private String toast(int id) {
		return app().getString(id);
	}

	@Test
	public void sentKeyReachesReceiverAndListsThenDeleteRemovesIt() throws Exception {
		final Dialog form = sendTo(BOB);
		// The form closing marks the send as done; after that, the toast and Bob's device list at
		// the server are checked.
		waitFor(() -> !form.isShowing());
		assertEquals(toast(R.string.send_digital_key_success), ShadowToast.getTextOfLatestToast());
		assertEquals(SN, devicesOf(BOB).getJSONObject(0).getString("dev_sn"));

		activity.findViewById(R.id.bt_delete_key).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeleteKeyActivity.class.getName(), next.getComponent().getClassName());
		DeleteKeyActivity list = Robolectric.buildActivity(DeleteKeyActivity.class, next).setup().get();
		final ListView keys = (ListView) list.findViewById(R.id.sendkey_list);
		// The sent-key list fills after a background fetch, so the test waits for its one row.
		waitFor(() -> keys.getAdapter() != null && keys.getAdapter().getCount() == 1);
		assertEquals(BOB, ((SendKeyRecordDom) keys.getAdapter().getItem(0)).getReceiver());
		// the send time (create_date, yyyyMMddHHmmss) is shown eight hours on
		String sent = ((SendKeyRecordDom) keys.getAdapter().getItem(0)).getSendTime();
		long shown = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).parse(sent).getTime();
		// Allows a tolerance of 120000 ms, two minutes, for the time between sending and this
		// check.
		assertEquals(System.currentTimeMillis() + 8 * 3600000L, shown, 120000d);

		// A long press on the row's badge view asks for confirmation, and its positive button
		// deletes the key.
		keys.getAdapter().getView(0, null, keys).findViewById(R.id.item_contact_badgeview).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> keys.getAdapter().getCount() == 0);
		// Deleting removes the key at the server and from the send records stored locally.
		assertEquals(0, devicesOf(BOB).length());
		assertTrue(new SendKeyData(app()).getSendKeyRecordList(ANN, MAC).isEmpty());
	}

	@Test
	public void incompleteSentKeyRecordKeepsTheCachedList() throws Exception {
		final Dialog form = sendTo(BOB);
		waitFor(() -> !form.isShowing());
		assertEquals(1, listSentKeys().getCount());
		// Bob's key at the server now has a start date but no end date.
		server.key(BOB, SN).dates("20000101000000", null);
		ListAdapter keys = listSentKeys();
		// The incomplete record does not replace the list, so the one cached row with Bob stays.
		assertEquals(1, keys.getCount());
		assertEquals(BOB, ((SendKeyRecordDom) keys.getItem(0)).getReceiver());
	}

	/** Opens DeleteKeyActivity and waits for the list it sets once its fetch ends. */
	private ListAdapter listSentKeys() throws Exception {
		Intent intent = new Intent().putExtra(DeviceDom.DEVICE_SN, SN).putExtra(DeviceDom.DEVICE_MAC, MAC);
		final ListView keys = (ListView) Robolectric.buildActivity(DeleteKeyActivity.class, intent).setup().get()
				.findViewById(R.id.sendkey_list);
		waitFor(() -> keys.getAdapter() != null);
		return keys.getAdapter();
	}

	@Test
	public void keyToOneselfOrUnknownAccountIsRefused() throws Exception {
		final Dialog form = sendTo(ANN);
		// Sending to oneself is refused at once, since the toast is read without waiting.
		assertEquals(toast(R.string.can_not_send_the_key_to_self), ShadowToast.getTextOfLatestToast());

		((EditText) form.findViewById(R.id.mn_et_lock_send_phone)).setText("13899999999");
		// An unknown number is refused only after the server answers, so the test waits for the
		// toast; the form stays open.
		form.findViewById(R.id.mn_bt_send_key).performClick();
		waitFor(() -> toast(R.string.receiver_is_not_register).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(form.isShowing());
		// Ann still has her one device, so nothing was sent.
		assertEquals(1, devicesOf(ANN).length());
	}
}
