package com.synotor.testutil;

import com.synotor.app.MyApplication;
import com.synotor.utils.MyPreferences;

import stubs.FakeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base for the app's Robolectric tests: every test starts and ends with fresh static singletons
 * (see StaticState). app() is the running MyApplication.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void resetStaticStateBefore() throws Exception {
		StaticState.reset();
		// Constants reads the server address once per sandbox: point it at the stand-in first
		MyPreferences.getPreferences(app()).setServerUrl(FakeServer.shared().url());
	}

	@After
	public void resetStaticStateAfter() {
		StaticState.reset();
	}

	protected MyApplication app() {
		return MyApplication.getInstance();
	}
}
