/*
 * Keeps the one Application object in a static field set in onCreate and hands it out through
 * getInstance, so other classes can reach stored settings without a Context of their own. Every
 * getter and setter calls MyPreferences.getPreferences(this) on each access and passes the value
 * straight through, so this object keeps no copy of login or settings state itself.
 */
package com.synotor.app;

import android.app.Application;

import com.synotor.utils.MyPreferences;

/**
 * The application object. Login state and the open settings are kept through MyPreferences.
 */
public class MyApplication extends Application {

	/**
	 * Set when the system calls onCreate; code that runs before that gets null from getInstance.
	 */
	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	private MyPreferences prefs() {
		return MyPreferences.getPreferences(this);
	}

	public String getClientId() {
		return prefs().getClientId();
	}

	public void setClientId(String clientId) {
		prefs().setClientId(clientId);
	}

	public String getUserName() {
		return prefs().getUserName();
	}

	public void setUserName(String userName) {
		prefs().setUserName(userName);
	}

	public String getNickName() {
		return prefs().getNickName();
	}

	public void setNickName(String nickName) {
		prefs().setNickName(nickName);
	}

	public void setCompleteLogin(boolean login) {
		prefs().setCompleteLogin(login);
	}

	public String getLastDevName() {
		return prefs().getLastDevName();
	}

	public void setLatDevName(String lastDevName) {
		prefs().setLastDevName(lastDevName);
	}

	public int getAutoDistance() {
		return prefs().getAutoDistance();
	}

	/**
	 * Returns whatever MyPreferences.setAutoDistance reports, unchanged; the shake-distance and
	 * open-time setters below pass their results back the same way.
	 */
	public boolean setAutoDistance(int distance) {
		return prefs().setAutoDistance(distance);
	}

	public int getShakeDistance() {
		return prefs().getShakeDistance();
	}

	public boolean setShakeDistance(int distance) {
		return prefs().setShakeDistance(distance);
	}

	public int getAutoOpenTime() {
		return prefs().getAutoOpenTime();
	}

	public boolean setAutoOpenTime(int openTime) {
		return prefs().setAutoOpenTime(openTime);
	}

	public void setUploadOpenEvent(int auto) {
		prefs().setUploadOpenEvent(auto);
	}
}
