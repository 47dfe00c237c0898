/*
 * Covers the temporary password screen end to end against FakeServer. open resets the server,
 * registers the user and a door, logs in, stores the door locally with the given function value
 * and starts the screen for it. Each test picks an end time, either through the date-picker
 * activity or by writing the date field directly. It then presses send, waits for the server's
 * answer to appear, and checks what is shown and shared. The server's recorded temp-password
 * requests are the reference for the expected end date and password.
 */
package com.synotor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.fragment.MyDatePicker;
import com.synotor.testutil.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.imageio.ImageIO;

import kankan.wheel.widget.WheelView;
import stubs.FakeServer;

public class SendTempPswdActivityTest extends AppTestBase {

	private static final String ANN = "13800000001", SN = "0123456789ab", MAC = "AA:BB:CC:DD:EE:01";

	FakeServer server;

	/** The screen for the user's door with those functions (hex). */
	SendTempPswdActivity open(String function) throws Exception {
		// Each call resets the shared server, so every test starts with a fresh user and door.
		server = FakeServer.shared();
		server.reset();
		server.addUser(ANN, "secret", "Ann");
		server.addDevice(ANN, SN, MAC, 1, "Front door", "0123456789ABCDEF0123456789ABCDEF");
		logInAtServer(ANN, "secret");
		DeviceDom dev = new DeviceDom();
		dev.setUsername(ANN);
		dev.setDevSn(SN);
		dev.setDevMac(MAC);
		dev.setDevName("Front door");
		dev.setPrivilege(1);
		dev.setFunction(function);
		new DeviceData(app()).saveDevice(dev);

		Intent intent = new Intent().putExtra(DeviceDom.DEVICE_SN, SN).putExtra(DeviceDom.DEVICE_MAC, MAC);
		return Robolectric.buildActivity(SendTempPswdActivity.class, intent).setup().get();
	}

	@Test
	public void passwordForChosenEndTimeIsShownAndShared() throws Exception {
		SendTempPswdActivity activity = open("1F"); // temporary password, no QR code
		activity.findViewById(R.id.effective_date).performClick();
		// The click only queues the picker for a result; the test builds that picker itself from
		// the queued intent.
		ShadowActivity.IntentForResult forPicker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MyDatePicker.class.getName(), forPicker.intent.getComponent().getClassName());

		// Tomorrow 10:30 on the wheels.
		MyDatePicker picker = Robolectric.buildActivity(MyDatePicker.class, forPicker.intent).setup().get();
		Calendar end = Calendar.getInstance();
		int thisYear = end.get(Calendar.YEAR);
		end.add(Calendar.DAY_OF_MONTH, 1);
		((WheelView) picker.findViewById(R.id.year)).setCurrentItem(end.get(Calendar.YEAR) - thisYear);
		((WheelView) picker.findViewById(R.id.month)).setCurrentItem(end.get(Calendar.MONTH));
		((WheelView) picker.findViewById(R.id.day)).setCurrentItem(end.get(Calendar.DAY_OF_MONTH) - 1);
		((WheelView) picker.findViewById(R.id.hours)).setCurrentItem(10);
		((WheelView) picker.findViewById(R.id.minutes)).setCurrentItem(30);
		picker.findViewById(R.id.bt_dialog_timer_picker_ensure).performClick();
		// Seconds are zeroed because the picker's result is expected at a whole minute.
		end.set(Calendar.HOUR_OF_DAY, 10);
		end.set(Calendar.MINUTE, 30);
		end.set(Calendar.SECOND, 0);
		Intent chosen = shadowOf(picker).getResultIntent();
		assertEquals(SendTempPswdActivity.ACTIVITY_RESULT_END, shadowOf(picker).getResultCode());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(end.getTime()),
				chosen.getStringExtra(SendTempPswdActivity.DATE));
		// Hands the picker's result back as the system would, which fills in the screen's end
		// date.
		shadowOf(activity).receiveResult(forPicker.intent, shadowOf(picker).getResultCode(), chosen);

		activity.findViewById(R.id.send_temp_psd).performClick();
		TextView shown = (TextView) activity.findViewById(R.id.show_password);
		waitFor(() -> shown.getVisibility() == View.VISIBLE);
		// The first recorded request is the one just sent. Its end_date must be the chosen time
		// with the separators removed.
		JSONObject sent = server.tempPasswords().get(0);
		assertEquals(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(end.getTime()), sent.getString("end_date"));
		String pwd = sent.getString("pwd");
		// The shown text ends with a colon followed by the password the server issued.
		assertTrue(shown.getText().toString().endsWith(":" + pwd));

		activity.findViewById(R.id.shortmessage).performClick();
		Intent share = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(pwd));
	}

	@Test
	public void refusedRequestIsToldAndEndsItsThread() throws Exception {
		SendTempPswdActivity activity = open("1F");
		// Resetting drops the door from the server. Re-adding the user and logging in again makes
		// the request come from a logged-in user who no longer holds the door.
		server.reset(); // the server no longer gives Ann this door
		server.addUser(ANN, "secret", "Ann");
		logInAtServer(ANN, "secret");
		Calendar end = Calendar.getInstance();
		end.add(Calendar.HOUR_OF_DAY, 2);
		((TextView) activity.findViewById(R.id.effective_date))
				.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(end.getTime()));
		activity.findViewById(R.id.send_temp_psd).performClick();
		// The refusal is reported as a toast carrying the server's code text.
		waitFor(() -> "ret1009".equals(ShadowToast.getTextOfLatestToast()));
		assertNoWorkerLooping();
	}

	@Test
	public void qrCodeDoorSharesALinkServingItsCode() throws Exception {
		SendTempPswdActivity activity = open("20"); // QR code only
		Calendar end = Calendar.getInstance();
		end.add(Calendar.HOUR_OF_DAY, 2);
		((TextView) activity.findViewById(R.id.effective_date))
				.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(end.getTime()));
		activity.findViewById(R.id.send_temp_psd).performClick();
		waitFor(() -> activity.findViewById(R.id.qrcode_layout).getVisibility() == View.VISIBLE);

		activity.findViewById(R.id.shortmessage).performClick();
		// The shared text is a URL, and reading it loads the PNG the server serves.
		BufferedImage png = ImageIO.read(new URL(shadowOf(app()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)));
		int w = png.getWidth(), h = png.getHeight();
		// The pixels are fed to ZXing, and the decoded text must equal the password the server
		// issued.
		RGBLuminanceSource source = new RGBLuminanceSource(w, h, png.getRGB(0, 0, w, h, null, 0, w));
		assertEquals(server.tempPasswords().get(0).getString("pwd"),
				new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}
}
