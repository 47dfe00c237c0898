/*
 * Wraps one private SharedPreferences file in a single shared instance that stores login, device,
 * distance, rest-time and server settings. getPreferences creates the instance on first use, and
 * the preferences handle and one editor are kept in static fields that every accessor uses. Each
 * setter puts one key and calls commit, which writes synchronously; setAutoDistance,
 * setShakeDistance and setAutoOpenTime return commit's result and the others ignore it. Getters
 * supply fixed defaults when a key is absent. The two distance getters return a constant instead
 * of the stored value when ContentUtils.getLogo() is 16.
 */
package com.synotor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences {
    /**
     * Name of the preferences file; with MODE_PRIVATE it is readable only by this app.
     */
    private final static String PRE_FILE = "save_pre_info";
    private static MyPreferences myPreferences;
    private static SharedPreferences m_SharedPreferences;
    /**
     * One editor reused by every setter. Each put is committed straight away, so no edits stay
     * pending between calls.
     */
    private static SharedPreferences.Editor editor;

    private static String SHARED_CLIENT_ID = "shared_client_id";
    private static String SHARED_USERNAME = "username";
    private static String SHARED_NICKNAME = "nickname";
    private static String SHARED_AUTO_UPLOAD_EVENT = "auto_upload_event";
    private static String SHARED_SHAKE_DOOR = "shared_shake_door";
    private static String SHARED_SHAKE_BUTTON_STATE = "shared_shake_button_state";
    private static String LAST_DEVICE_NAME = "last_device_name";
    private static String SHARED_COMPLETE_LOGIN = "shared_complete_login";
    private static String AUTO_DISTANCE = "auto_distance";
    private static String SHAKE_DISTANCE = "shake_distance";
    private static String AUTO_OPEN_TIME = "auto_open_time";

    private static String SHARED_SETTING_REST_TIME = "rest_time_state";
    private static String SHARED_SETTING_REST_TIME_START = "rest_time_start";
    private static String SHARED_SETTING_REST_TIME_END = "rest_time_end";

    private static String SHARED_SETTING_SERVER_URL = "server_url";

    /**
     * Private, so instances come only from getPreferences. It fills the static fields, and
     * getPreferences tests one of them.
     */
    private MyPreferences(Context ctx) {
        MyLog.Assert(ctx != null);
        m_SharedPreferences = ctx.getSharedPreferences(PRE_FILE, Context.MODE_PRIVATE);
        editor = m_SharedPreferences.edit();
    }

    public static MyPreferences getPreferences(Context context) {
        MyLog.Assert(context != null);
        // The test is on the preferences field rather than the instance. Once built, the same
        // instance is returned and the context passed to later calls is not used.
        if (m_SharedPreferences == null) {
            myPreferences = new MyPreferences(context);
        }
        return myPreferences;
    }

    public void setClientId(String id) {
        editor.putString(SHARED_CLIENT_ID, id);
        editor.commit();
    }

    public String getLastDevName() {
        // Like the other string getters, returns null when the key was never written.
        return m_SharedPreferences.getString(LAST_DEVICE_NAME, null);
    }

    public void setLastDevName(String last_dev_name) {
        editor.putString(LAST_DEVICE_NAME, last_dev_name);
        editor.commit();
    }

    public String getClientId() {
        return m_SharedPreferences.getString(SHARED_CLIENT_ID, null);
    }

    public void setCompleteLogin(boolean login) {
        editor.putBoolean(SHARED_COMPLETE_LOGIN, login);
        editor.commit();
    }

    public boolean setAutoDistance(int distance) {
        editor.putInt(AUTO_DISTANCE, distance);
        return editor.commit();
    }

    /**
     * With logo 16 the stored value is ignored and -58 is returned; otherwise it returns the
     * stored value, or -75 if none was saved.
     */
    public int getAutoDistance() {
        return ContentUtils.getLogo() == 16 ? -58 : m_SharedPreferences
                .getInt(AUTO_DISTANCE, -75);
    }

    public boolean setShakeDistance(int distance) {
        editor.putInt(SHAKE_DISTANCE, distance);
        return editor.commit();
    }

    public boolean setAutoOpenTime(int openTime) {
        editor.putInt(AUTO_OPEN_TIME, openTime);
        return editor.commit();
    }

    public int getAutoOpenTime() {
        // Returns 5 when nothing was saved.
        return m_SharedPreferences.getInt(AUTO_OPEN_TIME, 5);
    }

    public int getShakeDistance() {
        // Same rule as getAutoDistance, but returns -59 for logo 16.
        return ContentUtils.getLogo() == 16 ? -59 : m_SharedPreferences
                .getInt(SHAKE_DISTANCE, -75);
    }

    public boolean getCompleteLogin() {
        return m_SharedPreferences.getBoolean(SHARED_COMPLETE_LOGIN, false);
    }

    public void setUserName(String username) {
        editor.putString(SHARED_USERNAME, username);
        editor.commit();
    }

    public String getUserName() {
        return m_SharedPreferences.getString(SHARED_USERNAME, null);
    }

    public void setNickName(String nickname) {
        editor.putString(SHARED_NICKNAME, nickname);
        editor.commit();
    }

    public String getNickName() {
        return m_SharedPreferences.getString(SHARED_NICKNAME, null);
    }

    public void setUploadOpenEvent(int auto) {
        editor.putInt(SHARED_AUTO_UPLOAD_EVENT, auto);
        editor.commit();
    }

    public int getUploadOpenEvent() {
        // Returns 0 when never set.
        return m_SharedPreferences.getInt(SHARED_AUTO_UPLOAD_EVENT, 0);
    }

    public String getShakeDoor() {
        return m_SharedPreferences.getString(SHARED_SHAKE_DOOR, null);
    }

    public void setShakeDoor(String door) {
        editor.putString(SHARED_SHAKE_DOOR, door);
        editor.commit();
    }

    public void setShakeButtonState(boolean state) {
        editor.putBoolean(SHARED_SHAKE_BUTTON_STATE, state);
        editor.commit();
    }

    public Boolean getShakeButtonState() {
        // The primitive read is boxed on return, so the result is never null; the default is
        // false.
        return m_SharedPreferences.getBoolean(SHARED_SHAKE_BUTTON_STATE, false);
    }

    public void setRestTime(boolean state) {
        editor.putBoolean(SHARED_SETTING_REST_TIME, state);
        editor.commit();
    }

    public Boolean getRestTime() {
        return m_SharedPreferences.getBoolean(SHARED_SETTING_REST_TIME, false);
    }

    public void setRestTimeStart(String time) {
        editor.putString(SHARED_SETTING_REST_TIME_START, time);
        editor.commit();
    }

    public String getRestTimeStart() {
        return m_SharedPreferences.getString(SHARED_SETTING_REST_TIME_START, null);
    }

    public void setRestTimeEnd(String time) {
        editor.putString(SHARED_SETTING_REST_TIME_END, time);
        editor.commit();
    }

    public String getRestTimeEnd() {
        return m_SharedPreferences.getString(SHARED_SETTING_REST_TIME_END, null);
    }

    public void setServerUrl(String url) {
        MyLog.Assert(url != null);
        editor.putString(SHARED_SETTING_SERVER_URL, url);
        editor.commit();
    }

    public String getServerUrl() {
        // Returns null until setServerUrl has been called.
        return m_SharedPreferences.getString(SHARED_SETTING_SERVER_URL, null);
    }
}
