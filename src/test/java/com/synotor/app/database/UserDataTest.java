/*
 * Checks UserData as a store keyed by phone number: a second save of the same account replaces its
 * fields such as the password, but keeps the switches and server address set between the two
 * saves, and an account never saved reads as absent.
 */
package com.synotor.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synotor.app.domain.UserDom;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;

import java.util.Map;

public class UserDataTest extends AppTestBase {

	private static UserDom user(String password) {
		UserDom user = new UserDom();
		user.setUserName("13800000000");
		user.setClientID("client-1");
		user.setNickName("Ann");
		user.setPassWord(password);
		return user;
	}

	@Test
	public void savingAgainUpdatesAccountButKeepsSwitchesAndNetworkInfo() {
		UserData data = new UserData(app());
		data.saveUserData(user("old"));
		data.setShakeButton("13800000000", true);
		data.setAutoButton("13800000000", true);
		data.setServerIPInfo("13800000000", "127.0.0.5", "9000");

		// Same user name as the first save, so this is a second save of one account, not a new
		// one.
		data.saveUserData(user("new"));

		assertEquals("new", data.getUser("13800000000").getPassWord());
		assertTrue(data.getShakeButton("13800000000"));
		assertTrue(data.getAutoButton("13800000000"));
		Map<String, String> server = data.getServerIPInfo("13800000000");
		assertEquals("127.0.0.5", server.get("device_server_ip"));
		assertEquals("9000", server.get("device_server_port"));
		// Unset settings read as "" so callers can test their length.
		assertEquals("", data.getStaticIPInfo("13800000000").get("static_ip"));
	}

	@Test
	public void unknownUserHasNoRowAndSwitchesOff() {
		UserData data = new UserData(app());
		// The switch is set before any row exists for "nobody"; the asserts below show that it
		// creates no row and does not stick.
		data.setShakeButton("nobody", true);
		assertNull(data.getUser("nobody"));
		assertEquals(false, data.getShakeButton("nobody"));
		assertNull(data.getWifiInfo("nobody"));
	}
}
