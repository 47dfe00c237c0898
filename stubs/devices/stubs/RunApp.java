package stubs;

// Stand-in for the phone's launcher and the user who taps through the app.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.OpenRecordData;
import com.synotor.app.domain.RecordDom;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.app.services.TimerMsgReceiver;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Runs the app here: the server stand-in with a user and a door, the lock stand-in advertising
 * that door, Bluetooth on, then the manifest's launcher intent started in Robolectric. It logs in
 * as a user would and prints what each screen shows. Run with: mvn -B test -Dtest=RunApp
 */
public class RunApp extends AppTestBase {

	static final String USER = "13800000001", PASSWORD = "secret";
	static final String SN = "0000000000a1", MAC = "AA:BB:CC:DD:EE:01";
	static final String KEY = "0123456789abcdef0123456789abcdef";

	Application app;

	@Test
	public void run() throws Exception {
		app = app();
		FakeServer server = FakeServer.shared();
		server.reset();
		server.addUser(USER, PASSWORD, "Ann");
		server.addDevice(USER, SN, MAC, 1, "Front door", KEY);
		server.addMessage(USER, "Admin", "The front door closes at ten");
		say("Server stand-in at " + server.url() + ": user " + USER + " holding \"Front door\" (" + SN + ")");

		FakeLock.enableBluetooth(app);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		FakeLock lock = new FakeLock(app, "DM", SN, MAC, KEY).start();
		say("Lock stand-in DM-" + SN + " at " + MAC + ", Bluetooth on");

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		say("Launcher: " + launch.getComponent().getClassName() + " flags " + Integer.toHexString(launch.getFlags()));
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
				launch).setup();
		say("[Splash] picture shown, no saved log-in");

		Activity login = next();
		say("[" + title(login) + "] user name \"" + text(login, R.id.et_username) + "\", buttons: "
				+ text(login, R.id.bt_login) + " / " + text(login, R.id.bt_register) + " / "
				+ text(login, R.id.bt_forgive_pwd));
		((EditText) login.findViewById(R.id.et_username)).setText(USER);
		((EditText) login.findViewById(R.id.et_password)).setText("wrong");
		login.findViewById(R.id.bt_login).performClick();
		say("  log in with a wrong password: " + toast());
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
		login.findViewById(R.id.bt_login).performClick();
		say("  log in as " + USER + ": " + toast());

		Activity main = next();
		lock.advertise(-50);
		idle();
		say("[Main] title \"" + text(main, R.id.ib_frag_title) + "\", tabs: " + text(main, R.id.txt_lock_list) + " | "
				+ text(main, R.id.txt_msg) + " | " + text(main, R.id.txt_setting));
		ListView devices = (ListView) main.findViewById(R.id.record_list);
		for (int i = 0; i < devices.getAdapter().getCount(); i++) {
			View row = devices.getAdapter().getView(i, null, devices);
			TextView name = (TextView) row.findViewById(R.id.frag_lock_info);
			boolean near = name.getCurrentTextColor() == app.getResources().getColor(R.color.main_highlight_textcolor);
			say("  row " + (i + 1) + ": " + name.getText() + (near ? " (in range, highlighted)" : ""));
		}
		ShadowToast.reset();
		devices.getAdapter().getView(0, null, devices).findViewById(R.id.frag_item).performClick();
		say("  tap on \"Front door\": " + toast() + "; the lock has opened " + lock.doorOpenedCount + " time(s)");

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		main.findViewById(R.id.layout_msg).performClick();
		idle();
		final ListView contacts = (ListView) main.findViewById(R.id.frag_contacts_list);
		// the receiver's broadcast refreshes the conversations: wait for it and for the row
		waitFor(() -> contacts.getAdapter().getCount() > 0 && shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> TimerMsgReceiver.MSG_REC_EXTRA.equals(i.getAction())));
		idle();
		say("[Main] title \"" + text(main, R.id.ib_frag_title) + "\" after the message alarm fired:");
		for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
			View row = contacts.getAdapter().getView(i, null, contacts);
			say("  " + text(row, R.id.frag_msg_name) + ": " + text(row, R.id.frag_msg_info));
		}

		main.findViewById(R.id.layout_setting).performClick();
		idle();
		StringBuilder rows = new StringBuilder();
		texts(main.findViewById(R.id.main_content), rows);
		say("[Main] title \"" + text(main, R.id.ib_frag_title) + "\", shows:" + rows);
		main.findViewById(R.id.ly_frag_setting_open_record).performClick();
		Activity records = next();
		say("[Open records]");
		for (RecordDom r : new OpenRecordData(app).getRecordList(USER)) {
			say("  " + r.getDevName() + " " + (r.getOpRet() == 0 ? "opened" : "failed"));
		}
		records.finish();

		main.findViewById(R.id.frag_setting_exit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		say("  log out asks: \"" + shadowOf(dialog).getMessage() + "\" -> yes");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		next();
		say("[Splash] again");
		Activity again = next();
		say("[" + title(again) + "] shown after log out");
	}

	static void say(String line) {
		System.out.println("RUN | " + line);
	}

	/** The latest toast, once one is shown. */
	static String toast() throws Exception {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return "\"" + ShadowToast.getTextOfLatestToast() + "\"";
	}

	/** The next activity the app starts, started as Android would. */
	Activity next() throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		Activity a = Robolectric.buildActivity(
				Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0])
				.setup().get();
		idle();
		return a;
	}

	/** The texts a view shows, in layout order. */
	static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(" [").append(((TextView) v).getText()).append("]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	static String title(Activity a) {
		return a.getClass().getSimpleName();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
