/*
 * Gives each test fresh static singletons: they are reset before the test and again after it, so
 * no test inherits another's application, database or SDK link. The app's worker threads post
 * their results to the main looper, which Robolectric pauses. The helpers therefore sleep, to let
 * those threads work, and then run the looper.
 */
package com.synotor.testutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.MyPreferences;

import stubs.FakeServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base for the app's Robolectric tests: every test starts and ends with fresh static singletons
 * (see StaticState). app() is the running MyApplication; idle, waitFor and waitForToast run the
 * main looper while the app's worker threads answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void resetStaticStateBefore() throws Exception {
		// The reset must come first: it points MyApplication's instance at this test's application
		// and drops MyPreferences, so getPreferences(app()) rebuilds the preferences for this test
		// before the server URL is stored.
		StaticState.reset();
		// Constants reads the server address once per sandbox: point it at the stand-in first
		MyPreferences.getPreferences(app()).setServerUrl(FakeServer.shared().url());
	}

	@After
	public void resetStaticStateAfter() {
		// Resetting again after the test closes the database helper it opened.
		StaticState.reset();
	}

	protected MyApplication app() {
		return MyApplication.getInstance();
	}

	/** Logs the user in at the server stand-in and keeps the name and client id, as the app does. */
	protected void logInAtServer(String user, String password) throws Exception {
		JSONObject login = new JSONObject().put("username", user).put("password", password);
		// The request runs on the test thread. If the server's reply has no data.client_id,
		// org.json throws and the test fails here.
		app().setClientId(MyHttpClient.connectPost(FakeServer.shared().url() + Constants.CONNECTION_URL, login)
				.getJSONObject("data").getString("client_id"));
		app().setUserName(user);
	}

	protected static void idle() {
		// Runs only the tasks already due; the looper's clock does not advance.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for 10 s at most. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// done is checked before each round, so a condition that already holds costs no wait. 500
		// rounds of 20 ms make about 10 s.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		// Rechecks done so that, on failure, the message shows the latest toast text.
		assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), done.call());
	}

	/** Fails while a worker thread is still held in a Looper.loop() that the app's own code entered. */
	protected static void assertNoWorkerLooping() throws Exception {
		Thread.sleep(200);
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = t.getValue();
			// stack[0] is the innermost frame, so stack[i + 1] is the caller of stack[i]. A
			// Looper.loop frame whose caller is in com.synotor. means the app's code entered the
			// loop.
			for (int i = 0; i + 1 < stack.length; i++) {
				assertFalse(t.getKey().getName() + " loops in " + stack[i + 1], "android.os.Looper".equals(stack[i].getClassName())
						&& "loop".equals(stack[i].getMethodName()) && stack[i + 1].getClassName().startsWith("com.synotor."));
			}
		}
	}

	protected static void waitForToast(int text) throws Exception {
		// text is a string resource id, resolved against the Robolectric application.
		final String want = RuntimeEnvironment.getApplication().getString(text);
		waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
	}
}
