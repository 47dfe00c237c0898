/*
 * Walks the app's entry screens under Robolectric with FakeServer and a fake lock: splash routing,
 * login, phone and mail sign-up, both password resets, and log-out. setUp resets the shared server
 * with one user holding one door that has a card section, binds the real BluetoothLeService and
 * enables Bluetooth. Screens mostly start each other, so started polls the application's queue of
 * started intents for the next one of a given class, and open builds that screen from the intent
 * and idles. logIn always builds a fresh login screen with toasts cleared.
 */
package com.synotor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.DatabaseHelper;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.fragment.ForgetPassword;
import com.synotor.app.fragment.register;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.testutil.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.FakeLock;
import stubs.FakeServer;

/** The start: splash, log in, sign up, forgot password, log out. */
public class StartTest extends AppTestBase {

	static final String ANN = "13800000001";
	static final String KEY = "0123456789abcdef0123456789abcdef";
	static final String SN = "0000000000a1";
	static final String MAC = "AA:BB:CC:DD:EE:01";

	FakeServer server;

	@Before
	public void setUp() throws Exception {
		server = FakeServer.shared();
		server.reset();
		server.addUser(ANN, "secret", "Ann");
		// The door carries card section 3 and its key, which the login test expects to find in
		// res_users_card.
		server.addDevice(ANN, SN, MAC, 1, "Front door", KEY).section(3, "A1B2C3D4E5F6", "acme");
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		FakeLock.enableBluetooth(app());
	}

	/** Waits for the next started activity of that class and returns its intent. */
	static Intent started(final Class<?> cls) throws Exception {
		final Intent[] found = new Intent[1];
		// Inside waitFor, drains started intents until one of the wanted class appears. Intents of
		// other classes are consumed and dropped, so a later call cannot see them.
		waitFor(() -> {
			Intent next;
			while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Idling lets work posted during creation run before the test touches the screen.
		idle();
		return activity;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills in the login screen and taps log in. */
	static LoginActivity logIn(String user, String password) {
		// Clearing toasts first keeps an older toast from satisfying the next check.
		ShadowToast.reset();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_username, user);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.bt_login).performClick();
		return login;
	}

	@Test
	public void splashRoutesByTheSavedClientId() throws Exception {
		// No client id is saved yet, so the splash routes to login.
		Robolectric.buildActivity(SplashActivity.class).setup();
		started(LoginActivity.class);

		// Once a client id is saved, the splash routes to the main screen and an alarm is
		// scheduled.
		app().setClientId("c1");
		Robolectric.buildActivity(SplashActivity.class).setup();
		started(MainActivity.class);
		assertNotNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void logInStoresUserAndDevicesAndRefusesBadInput() throws Exception {
		logIn(ANN, "");
		// An empty password is refused at once, so the toast is already there without waiting.
		assertEquals(app().getString(R.string.account_pwd_empty), ShadowToast.getTextOfLatestToast());

		logIn(ANN, "wrong");
		waitForToast(R.string.account_pwd_wrong);
		// A wrong password leaves no client id saved.
		assertNull(app().getClientId());

		logIn(ANN, "secret");
		started(MainActivity.class);
		// The saved client id must be the one the server issued for ANN, and the server's section
		// and key must land in res_users_card.
		assertEquals(server.clientId(ANN), app().getClientId());
		assertEquals("Ann", new UserData(app()).getUser(ANN).getNickName());
		// the password is neither kept nor filled in again on the next log in
		assertNull(new UserData(app()).getUser(ANN).getPassWord());
		assertEquals("", ((EditText) Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.et_password)).getText().toString());
		assertEquals("Front door", new DeviceData(app()).getDevice(ANN, SN).getDevName());
		android.database.Cursor c = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery(
				"select section, section_key from res_users_card where username=?", new String[] { ANN });
		assertTrue(c.moveToFirst());
		assertEquals(3, c.getInt(0));
		assertEquals("A1B2C3D4E5F6", c.getString(1));
		c.close();
		assertNotNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void phoneAndMailSignUpsGiveAccountsThatLogIn() throws Exception {
		final String phone = "13900000009";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bt_register).performClick();
		register chooser = open(register.class, started(register.class));
		chooser.findViewById(R.id.phone_register).performClick();
		RegisterActivity reg = open(RegisterActivity.class, started(RegisterActivity.class));
		type(reg, R.id.et_telephone, phone);
		reg.findViewById(R.id.bt_send_verifyNum).performClick();
		// Waits until the server has issued a code, then types that code back.
		waitFor(() -> server.verifyCode(phone) != null);
		type(reg, R.id.et_captcha, server.verifyCode(phone));
		type(reg, R.id.et_nickname, "Bob");
		type(reg, R.id.et_pwd, "pw1234");
		type(reg, R.id.et_pwd_again, "pw1234");
		reg.findViewById(R.id.bt_submit).performClick();
		started(LoginActivity.class);
		logIn(phone, "pw1234");
		started(MainActivity.class);

		// For the mail sign-up, the chooser is opened directly with no intent.
		chooser = open(register.class, null);
		chooser.findViewById(R.id.mail_register).performClick();
		MailRegisterActivity mail = open(MailRegisterActivity.class, started(MailRegisterActivity.class));
		type(mail, R.id.et_email, "eve@example.com");
		type(mail, R.id.et_nick, "Eve");
		type(mail, R.id.et_email_pwd, "pw5678");
		type(mail, R.id.et_pwd_next, "pw5678");
		mail.findViewById(R.id.bt_register_submit).performClick();
		EmailActivateActivity activate = open(EmailActivateActivity.class, started(EmailActivateActivity.class));
		// Submitting on the activation screen completes the mail sign-up and returns to login.
		activate.findViewById(R.id.bt_register_submit).performClick();
		started(LoginActivity.class);
		logIn("eve@example.com", "pw5678");
		started(MainActivity.class);
		assertNoWorkerLooping();
	}

	@Test
	public void forgotPasswordByPhoneSetsOneThatLogsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bt_forgive_pwd).performClick();
		ForgetPassword forget = open(ForgetPassword.class, started(ForgetPassword.class));
		forget.findViewById(R.id.phone_user).performClick();
		ForgivePwdActivity forgive = open(ForgivePwdActivity.class, started(ForgivePwdActivity.class));
		type(forgive, R.id.et_captcha_telephone, ANN);
		forgive.findViewById(R.id.bt_captcha_send_verifyNum).performClick();
		waitForToast(R.string.had_send_verifynum);
		type(forgive, R.id.et_captcha_captcha, server.verifyCode(ANN));
		type(forgive, R.id.et_captcha_pwd, "newpw1");
		type(forgive, R.id.et_captcha_pwd_again, "newpw1");
		forgive.findViewById(R.id.bt_captcha_submit).performClick();
		started(LoginActivity.class);
		// The success toast has already been shown by the time the login screen starts.
		assertEquals(app().getString(R.string.modify_pwd_success), ShadowToast.getTextOfLatestToast());

		logIn(ANN, "newpw1");
		started(MainActivity.class);
	}

	@Test
	public void forgotPasswordByMailMailsOneThatLogsIn() throws Exception {
		server.addUser("eve@example.com", "old", "Eve");
		ForgetPassword forget = open(ForgetPassword.class, null);
		forget.findViewById(R.id.mail_user).performClick();
		EmailForgivePwdActivity mail = open(EmailForgivePwdActivity.class, started(EmailForgivePwdActivity.class));
		// An unknown address gets the check-user toast and the screen stays open.
		type(mail, R.id.et_captcha_email, "nobody@example.com");
		mail.findViewById(R.id.bt_captcha_email_submit).performClick();
		waitForToast(R.string.check_user);
		type(mail, R.id.et_captcha_email, "eve@example.com");
		mail.findViewById(R.id.bt_captcha_email_submit).performClick();
		// The screen finishes once the server has mailed a new password.
		waitFor(() -> mail.isFinishing());
		// The new password is the mail text after its fixed prefix.
		logIn("eve@example.com", server.mails("eve@example.com").get(0).replace("Your new password: ", ""));
		started(MainActivity.class);
	}

	@Test
	public void logOutReturnsToLogIn() throws Exception {
		logIn(ANN, "secret");
		MainActivity main = open(MainActivity.class, started(MainActivity.class));
		main.findViewById(R.id.layout_setting).performClick();
		idle();
		main.findViewById(R.id.frag_setting_exit).performClick();
		// Advances the main looper two seconds so delayed work posted by the exit click runs
		// before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Confirming the dialog logs out: the main screen finishes, the client id is cleared, and
		// the restarted splash routes to login again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertNull(app().getClientId());
		open(SplashActivity.class, started(SplashActivity.class));
		started(LoginActivity.class);
	}
}
