/*
 * Resets the static fields listed here through reflection. The fields are found by their exact
 * names, so renaming one in the app makes every test fail at setup with the class and field named.
 * The database helper is closed before it is dropped. MyApplication's instance is set last, from
 * the application that Robolectric is using now.
 */
package com.synotor.testutil;

import android.app.Application;

import com.synotor.app.MyApplication;
import com.synotor.app.database.DatabaseHelper;
import com.synotor.utils.MyPreferences;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Resets the app's static singletons. Classes stay loaded between tests in one Robolectric
 * sandbox, so their statics would otherwise point at the previous test's application, database
 * file and preferences. Add further state (e.g. SDK statics) to reset() below.
 */
public final class StaticState {

	private StaticState() {
	}

	/**
	 * Closes and drops the database helper, drops the preferences, and points
	 * MyApplication.getInstance() at the current test's application (or null).
	 */
	public static void reset() {
		// The helper is read before the field is nulled, so the previous test's database is closed
		// rather than left open.
		DatabaseHelper helper = (DatabaseHelper) get(DatabaseHelper.class, "instance");
		if (helper != null) {
			helper.closeDB();
		}
		set(DatabaseHelper.class, "instance", null);

		set(MyPreferences.class, "myPreferences", null);
		set(MyPreferences.class, "m_SharedPreferences", null);
		set(MyPreferences.class, "editor", null);

		// The SDK and ManagerDev classes are looked up by name, which works even where they are
		// not visible from this package.
		resetSdk();
		set(com.synotor.app.activity.MainActivity.class, "mainContext", null);

		// If Robolectric's application is not a MyApplication, instance becomes null and app()
		// then returns null.
		Application app = RuntimeEnvironment.getApplication();
		set(MyApplication.class, "instance", app instanceof MyApplication ? app : null);
	}

	/** Drops the SDK's running link and scan, and ManagerDev's running operation. */
	private static void resetSdk() {
		try {
			set(Class.forName("com.synotor.sdk.BleLink"), "current", null);
			Class<?> scan = Class.forName("com.synotor.sdk.ScanDevice");
			for (String f : new String[] { "mHandler", "mEndTask", "manager", "bleAdapter", "mCallback" }) {
				set(scan, f, null);
			}
			Class<?> dev = Class.forName("com.synotor.app.task.ManagerDev");
			for (String f : new String[] { "mContext", "mService", "mCallback", "mHandler" }) {
				set(dev, f, null);
			}
		} catch (ReflectiveOperationException e) {
			// A missing class becomes an unchecked exception, so the test fails at setup.
			throw new IllegalStateException(e);
		}
	}

	public static Object get(Class<?> cls, String name) {
		try {
			// getDeclaredField finds only fields declared on cls itself, not inherited ones, and
			// setAccessible opens private fields. Passing null to get works only for static
			// fields.
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(cls.getName() + "." + name, e);
		}
	}

	public static void set(Class<?> cls, String name, Object value) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			// Writing a static final field throws IllegalAccessException even after setAccessible;
			// this is reported as IllegalStateException.
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(cls.getName() + "." + name, e);
		}
	}
}
