/*
 * Shows the login form, fills in the stored user name (and a stored password, if there is one),
 * and enables the login button only while both fields hold text. A click calls login(), which
 * posts the access token, user name and password as JSON on a worker thread and retries when the
 * server returns a non-zero code. On success it stores the user through savaUser, saves card
 * section keys, and rebuilds this user's device list through upDateDev, getServerDev and saveDev.
 * It then schedules TimerMsgReceiver alarms, reports phone info on another thread and opens
 * MainActivity. The click handler sets deviceData and req_time, and the worker threads read them,
 * so each click must assign them before login runs.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.database.UsersCardData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.domain.UsersCardDom;
import com.synotor.app.fragment.ForgetPassword;
import com.synotor.app.fragment.register;
import com.synotor.app.services.TimerMsgReceiver;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Created anew by each login click and used by deleteDev and saveDev on the worker thread; it
     * stays null until the first click.
     */
    private DeviceData deviceData;
    private UserData userData;
    /**
     * Counts the retries of the current login click; the click resets it to 0, and it is reset
     * again after a server code has been handled.
     */
    private int req_time = 0;
    private EditText et_username, et_password;
    private Button bt_login, bt_forgive_pwd, bt_register;
    /**
     * Spinner shown by the login click and dismissed by each branch that handles the server reply.
     */
    ProgressDialog dialog;
    private ImageView iv_login_logo;
    private TextView tv_login_tile=null;
    private ImageView iv_login_title=null;
    /**
     * Keys read from the login reply's data object; USERNAME is also the nickname fallback in
     * savaUser, and CLIENT_ID and RID name the query parameters built in upDateDev.
     */
    private final static String USERNAME = "username";
    private final static String PASSWORD = "password";
    private final static String CLIENT_ID = "client_id";
    private final static String NICKNAME = "nickname";
    private final static String CARD_SECTIONKEY_LIST = "card_sectionkey_list";
    private final static String RID = "rid";
    private final static String AUTO_UPlOAD_EVENT = "auto_upload_event";
    private static Timer timer;
    private static TimerTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dorvolin_activity_login);
        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        bt_login = (Button) findViewById(R.id.bt_login);
        bt_forgive_pwd = (Button) findViewById(R.id.bt_forgive_pwd);
        bt_register = (Button) findViewById(R.id.bt_register);

        iv_login_logo = (ImageView) findViewById(R.id.img_login);
        // Logo and title images come from ContentUtils, so the layout's own images are replaced at
        // start-up.
        iv_login_logo.setImageResource(ContentUtils.getLoginTextImage());

        iv_login_title = (ImageView) findViewById(R.id.img_login_title);
        iv_login_title.setImageResource(ContentUtils.getLoginTitleImage());

        tv_login_tile=(TextView)findViewById(R.id.tv_login);

        dialog = new ProgressDialog(this);

        userData = new UserData(MyApplication.getInstance());

        // A null stored name counts as empty, so no user lookup is made and both fields stay
        // blank.
        String userName = MyApplication.getInstance().getUserName() != null ?
                MyApplication.getInstance().getUserName() : "";

        if (userName.length() > 0) {
            UserDom user = userData.getUser(userName);
            // The password is filled in only from a stored record with a non-empty password;
            // savaUser writes a null password, so records it saved never fill this field.
            if (user != null && user.getPassWord() != null && user.getPassWord().length() > 0) {
                et_password.setText(user.getPassWord());
            }
        }
        et_username.setText(userName);

        // Makes the logo a square one fifth of the screen width, for example 216 by 216 pixels on
        // a 1080-pixel-wide screen.
        if(ContentUtils.isNordson()){
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            int width = metric.widthPixels;     // 屏幕宽度（像素）

            iv_login_title.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams param=(LinearLayout.LayoutParams) iv_login_logo.getLayoutParams();
            param.width=width/5;
            param.height=width/5;
            iv_login_logo.setLayoutParams(param);

        }
        // Replaces the logo image with the English app name as text; when both checks hold, this
        // runs after the resize above and hides the logo that was resized.
        if(ContentUtils.isNeedSetTitle()){

            iv_login_logo.setVisibility(View.GONE);
            tv_login_tile.setVisibility(View.VISIBLE);
            tv_login_tile.setText(ContentUtils.getAppNameEN());
        }

        // The watchers are attached after the prefills, so the prefilled text never passes through
        // TextChange and the button keeps its layout state until the first edit.
        et_username.addTextChangedListener(new TextChange());
        et_password.addTextChangedListener(new TextChange());

        bt_login.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Repeats the watcher's rule, because the button can be enabled before any edit
                // has been made.
                if (et_username.getText().length() <= 0 ||
                        et_password.getText().length() <= 0) {

                    Toast.makeText(LoginActivity.this, R.string.account_pwd_empty,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                dialog.setMessage("Loading...");
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.show();

                final String connect_url = Constants.SERVER_URL +
                        Constants.CONNECTION_URL;

                // The values are trimmed after the emptiness check, so a field holding only spaces
                // passes that check and is sent as an empty string.
                final String username = et_username.getText().toString().trim();
                final String password = et_password.getText().toString().trim();

                // Must be assigned before login, because the device sync on the worker thread
                // calls deleteDev and saveDev, which use it.
                deviceData = new DeviceData(MyApplication.getInstance());

                // Each click gets its own set of retries.
                req_time = 0;
                login(connect_url, username, password);
            }
        });

        bt_register.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, register.class);
                startActivity(intent);
            }
        });

        bt_forgive_pwd.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgetPassword.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the request body on the calling thread and does the network work and result handling
     * on a new thread; a retry calls this method again, which starts another thread.
     */
    private void login(final String connect_url,
                       final String username,
                       final String password) {

        final JSONObject login_json = new JSONObject();
        try {
            final String access_token = ContentUtils.getAccessToken();
            login_json.put("access_token", access_token);
            login_json.put("username", username);
            login_json.put("password", password);

            Thread httpThread = new Thread(new Runnable() {
                public void run() {

                    try {

                        // A null or empty reply means no server answer; it is reported at once and
                        // is not retried.
                        JSONObject login_ret = MyHttpClient.connectPost(connect_url, login_json);

                        if (login_ret == null ||
                                login_ret.length() == 0) {

                            dialog.dismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.server_not_react,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                            return;
                        }

                        MyLog.debug("login_ret: " + login_ret.toString());
                        // A reply without "ret" throws here and ends in the catch below, which
                        // only logs the error.
                        final int ret = login_ret.getInt("ret");

                        // retry up to three times before reporting an error
                        if (ret != 0 && req_time < 3) {
                            // With req_time at 0, 1 or 2, a failure increments it and resends.
                            // Once it reaches 3, the next non-zero code falls through to the
                            // switch, so one click sends at most four requests.
                            req_time++;
                            login(connect_url, username, password);
                            return;
                        }

                        switch (ret) {

                            case 0:
                                // A reply whose data object has no client_id is treated as a
                                // failed login, and nothing is stored.
                                final JSONObject data = login_ret.getJSONObject("data");
                                if (data == null ||
                                        data.isNull(CLIENT_ID)) {

                                    dialog.dismiss();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), R.string.logon_failed,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                                // Must run first: it publishes the client id and user name to
                                // MyApplication, and the card-key save and the device query below
                                // read them from there.
                                savaUser(username, password, data);
                                if (!data.isNull(CARD_SECTIONKEY_LIST)) {
                                    JSONArray card_sectionkey_list = data.getJSONArray(CARD_SECTIONKEY_LIST);
                                    saveCardSectionKeyList(card_sectionkey_list);
                                }
                                // Device sync runs on this thread, so its HTTP request and
                                // database writes finish before the success toast and the switch
                                // to MainActivity.
                                if (!data.isNull(RID)) {
                                    JSONArray rid = data.getJSONArray(RID);
                                    newCheckRid(rid);
                                }
                                TimerMsgReceiver.scheduleAlarms(getApplicationContext(), TimerMsgReceiver.ACTION_START);

                                // Phone info is sent on its own thread, so its request does not
                                // hold up opening the main screen.
                                Thread send_phone_th = new Thread(new Runnable() {

                                    public void run() {
                                        try {

                                            final String client_id = data.getString(CLIENT_ID);
                                            final String post_url = Constants.SERVER_URL +
                                                    Constants.COMMANDS_URL;
                                            sendPhoneInfo(post_url, client_id);
                                        } catch (JSONException e) {

                                            MyLog.debug(e.getMessage());
                                        }
                                    }
                                });
                                send_phone_th.start();

                                MyApplication.getInstance().setCompleteLogin(true);

                                dialog.dismiss();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), R.string.login_success,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                // Started from the worker thread; finish() removes the login
                                // screen from the back stack.
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                                break;
                            // Each known error code gets its own message. None of them resets the
                            // fields, so the user can edit and try again.
                            case Constants.ACCOUNT_PWD_FAILED:
                                dialog.dismiss();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), R.string.account_pwd_wrong,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case Constants.SERVER_FAILED_PROC:
                                dialog.dismiss();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), R.string.server_error,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case Constants.NETWORD_SHUTDOWN:
                                dialog.dismiss();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), R.string.check_network,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            default:
                                dialog.dismiss();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Unknown codes are shown after the generic message, for
                                        // example "(42)" for code 42.
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.logon_unknow_error) + "(" + ret + ")", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                        }
                        // The retry path returns before reaching this, so the counter is reset
                        // only once the final reply has been handled.
                        req_time = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyLog.debug(e.getMessage());
                    }
                }
            });
            httpThread.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the shared static timer with a new one; no task is scheduled on it here.
     */
    public static void startTime() {
        timer = new Timer();
    }

    /**
     * Asks for the full device list: updateAll set to true makes upDateDev query by client id
     * alone.
     */
    private void newCheckRid(JSONArray jsonArray) {

        upDateDev(null, true);
    }

    /**
     * Pairs local and server devices whose serial and MAC both match, ignoring case. Unpaired
     * local devices are deleted and unpaired server devices trigger a refresh. For example, local
     * {A, B} and server {B, C} delete A and refresh with [C]. An empty or null local list goes
     * straight to a full refresh.
     */
    private void compareDevice(ArrayList<DeviceDom> devOnNativeList,
                               ArrayList<DeviceDom> devOnServerList) {

        MyLog.debug("devOnNative: " + ((devOnNativeList == null || devOnNativeList.isEmpty()) ?
                "null" : devOnNativeList.toString()));

        if (devOnNativeList == null ||
                devOnNativeList.isEmpty()) {

            upDateDev(devOnServerList, true);
            return;
        }

        // The checks run against the full input lists while matches are removed from these copies,
        // so the removals never shift the loop indexes.
        ArrayList<DeviceDom> devListDelete = new ArrayList<DeviceDom>(devOnNativeList);
        ArrayList<DeviceDom> devListUpdate = new ArrayList<DeviceDom>(devOnServerList);
        for (int i = 0; i < devOnServerList.size(); i++) {

            DeviceDom devOnServer = devOnServerList.get(i);
            for (int j = 0; j < devOnNativeList.size(); j++) {

                DeviceDom devOnNative = devOnNativeList.get(j);

                if (devOnNative.getDevSn().equalsIgnoreCase(devOnServer.getDevSn()) &&
                        devOnNative.getDevMac().equalsIgnoreCase(devOnServer.getDevMac())) {

                    devListDelete.remove(devOnNative);
                    devListUpdate.remove(devOnServer);
                }
            }
        }

        if (!devListDelete.isEmpty()) {
            deleteDev(devListDelete);
        }
        if (!devListUpdate.isEmpty()) {
            upDateDev(devListUpdate, true);
        }
    }

    /**
     * Builds the device query string. With updateAll set, it is only "client_id=<id>". Otherwise
     * it adds rid as serial-MAC pairs joined by commas; for example, two devices give
     * "client_id=<id>&rid=S1-M1,S2-M2".
     */
    private void upDateDev(ArrayList<DeviceDom> devListUpdate, boolean updateAll) {

        MyLog.Assert(devListUpdate != null);

        // The client id comes from MyApplication, where savaUser stored it from the login reply.
        String para = CLIENT_ID + "=" + MyApplication.getInstance().getClientId();

        if (updateAll) {

            getServerDev(para);
        } else if (devListUpdate != null && !devListUpdate.isEmpty()) {

            para += "&" + RID + "=";
            // Every entry except the last gets a trailing comma, and the last is appended on its
            // own; the non-empty guard above keeps the size-1 index valid.
            for (int i = 0; i < devListUpdate.size() - 1; i++) {

                para += devListUpdate.get(i).getDevSn() + "-" +
                        devListUpdate.get(i).getDevMac() + ",";
            }

            para += devListUpdate.get(devListUpdate.size() - 1).getDevSn() + "-" +
                    devListUpdate.get(devListUpdate.size() - 1).getDevMac();

            getServerDev(para);
        }
        MyLog.debug(para);
    }

    /**
     * Removes each non-null device from the local store under the current user name, using the
     * deviceData set by the login click.
     */
    private void deleteDev(ArrayList<DeviceDom> devListDelete) {

        MyLog.Assert(devListDelete != null);

        String username = MyApplication.getInstance().getUserName();
        for (int i = 0; i < devListDelete.size(); i++) {

            DeviceDom device = devListDelete.get(i);
            if (device != null) {
                deviceData.deleteDevice(username, device);
            }
        }
    }

    /**
     * Sends a blocking GET on the caller's thread. It returns without change when there is no
     * reply, a non-zero ret or an empty data array, and passes any other data array to saveDev.
     */
    private void getServerDev(String para) {

        MyLog.Assert(para != null);

        final String get_rid_url = Constants.SERVER_URL + Constants.GETRID_URL;
        final JSONObject syn_dev_ret = MyHttpClient.connectGet(get_rid_url, para);
        if (syn_dev_ret == null || syn_dev_ret.length() <= 0) {
            return;
        }

        try {

            MyLog.debug("syn_dev_ret: " + syn_dev_ret.toString());
            int ret = syn_dev_ret.getInt("ret");
            if (ret != 0) {
                return;
            }

            JSONArray data = syn_dev_ret.getJSONArray("data");
            if (data == null || data.length() <= 0) {
                return;
            }

            saveDev(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces all local devices of the current user with the server list. It first reads and
     * deletes the local entries, then builds one DeviceDom per reader of each server device, with
     * the parent's serial, id and name.
     */
    private void saveDev(JSONArray data) {
        MyLog.Assert(data != null);
        try {

            String username = MyApplication.getInstance().getUserName();
            // This list is kept in memory after the deletion so that each device's enable flag can
            // be copied onto its new entry below.
            ArrayList<DeviceDom> devOnNativeLIst = deviceData.getDeviceList(username);
            if (devOnNativeLIst != null) {
                deleteDev(devOnNativeLIst);
            }

            ArrayList<DeviceDom> devList = new ArrayList<DeviceDom>();
            for (int i = 0; i < data.length(); i++) {
                String dev_sn = data.getJSONObject(i).getString("dev_sn");
                int dev_id = data.getJSONObject(i).getInt("dev_id");
                String dev_name = data.getJSONObject(i).getString("show_name");
                String dbname_company = "";
                if (!data.getJSONObject(i).isNull("dbname_company")) {
                    dbname_company = data.getJSONObject(i).getString("dbname_company");
                }
                JSONArray readerArray = data.getJSONObject(i).getJSONArray("reader");
                for (int j = 0; j < readerArray.length(); j++) {
                    JSONObject readerObj = readerArray.getJSONObject(j);
                    // These values stay -1, -1 and empty when the reader leaves them out.
                    int door_no = -1;
                    int section = -1;
                    String sectionkey = "";
                    // A reader missing any of these nine keys is skipped, and each missing key is
                    // logged by name.
                    if (readerObj.isNull("reader_sn") || readerObj.isNull("reader_mac") || readerObj.isNull("dev_type") ||
                            readerObj.isNull("privilege") || readerObj.isNull("use_count") || readerObj.isNull("verified") ||
                            readerObj.isNull("open_type") || readerObj.isNull("ekey") || readerObj.isNull("encryption")) {
                        final String[] keys = new String[]{"reader_sn", "dev_type", "reader_mac", "privilege", "use_count", "verified"
                                , "open_type", "ekey", "encryption"};
                        for (int keyIndex = 0; keyIndex < keys.length; keyIndex++) {
                            if (readerObj.isNull(keys[keyIndex])) {
                                MyLog.debug(String.format("%s is empty", keys[keyIndex]));
                            }
                        }
                        continue;
                    }
                    int dev_res = DeviceDom.DEV_FROM_DISTRIBUTE;
                    int privilege = readerObj.getInt("privilege");
                    String dev_mac = readerObj.getString("reader_mac");
                    String dev_password = readerObj.getString("ekey");
                    int dev_type = readerObj.getInt("dev_type");
                    // Unlike the nine checked keys, these are read without a null check. If one is
                    // missing, the JSONException ends the whole loop, and nothing is saved after
                    // the deletion above.
                    String start_date = readerObj.getString("start_date");
                    String end_date = readerObj.getString("end_date");
                    int use_count = readerObj.getInt("use_count");
                    int valid_type = readerObj.getInt("verified");
                    int open_type = readerObj.getInt("open_type");
                    String function = readerObj.getString("function");
                    int support_wifi = 0;
                    if (!readerObj.isNull("network")) {
                        support_wifi = readerObj.getInt("network");
                    }
                    int start_floor = 0;
                    if (!readerObj.isNull("door_no")) {
                        door_no = readerObj.getInt("door_no");
                    }
                    if (!readerObj.isNull("section")) {
                        section = readerObj.getInt("section");
                    }
                    if (!readerObj.isNull("sectionkey")) {
                        sectionkey = readerObj.getString("sectionkey");
                    }

                    if (!readerObj.isNull("start_floor")) {
                        start_floor = readerObj.getInt("start_floor");
                    }

                    // Only access controllers may lack a card number, and they store it as an
                    // empty string; other reader types without one are skipped.
                    if (dev_type != DeviceDom.DEV_TYPE_ACCESS_CONTROLLER && readerObj.isNull("cardno")) {
                        MyLog.debug("device to not exist cardno ");
                        continue;
                    }

                    String cardno = "";
                    if (!readerObj.isNull("cardno")) {
                        cardno = readerObj.getString("cardno");
                    }
                    String reader_sn = readerObj.getString("reader_sn");
                    String eKey = readerObj.getString("ekey");
                    DeviceDom device = new DeviceDom();
                    device.setUsername(MyApplication.getInstance().getUserName());
                    device.setDevType(dev_type);
                    device.setDevRes(dev_res);
                    device.setPrivilege(privilege);
                    device.setDevSn(dev_sn);
                    device.setDevMac(dev_mac);
                    device.setDevName(dev_name);
                    device.setDevPassword(dev_password);
                    device.setStartDate(start_date);
                    device.setEndDate(end_date);
                    device.setUseCount(use_count);
                    device.setVerified(valid_type);
                    device.setOpenType(open_type);
                    device.setStart_floor(start_floor);
                    device.setCardno(cardno);
                    device.setDevId(dev_id);
                    device.setFunction(function);
                    device.setReaderSn(reader_sn);
                    device.setEkey(eKey);
                    device.setSupportWifi(support_wifi);
                    device.setSection(section);
                    device.setSectionkey(sectionkey);
                    device.setDoor_no(door_no);
                    // keep the enable flag of the matching local device
                    if (devOnNativeLIst != null) {
                        // Matches on the exact, case-sensitive serial only, and removes the
                        // matched entry. For example, two readers with serial S take the flags of
                        // two local S entries in order.
                        for (int devIndex = 0; devIndex < devOnNativeLIst.size(); devIndex++) {
                            DeviceDom naDevice = devOnNativeLIst.get(devIndex);
                            if (naDevice != null) {
                                if (naDevice.getDevSn().equals(device.getDevSn())) {
                                    device.setEnable(naDevice.getEnable());
                                    devOnNativeLIst.remove(devIndex);
                                    break;
                                }

                            }
                        }
                    }
                    devList.add(device);
                }
            }
            // When every reader is skipped, nothing is saved, and the user's local device list
            // stays empty after the deletion above.
            if (devList.size() > 0) {
                deviceData.saveDevice(devList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the logged-in user to MyApplication and to the user store. Any JSON error aborts
     * before saveUserData, but some MyApplication values may already have been set.
     */
    private void savaUser(String username, String password, JSONObject data) {

        try {

            MyLog.Assert(username != null);
            MyLog.Assert(password != null);
            MyLog.Assert(data != null);

            UserDom user = new UserDom();
            // The new name is compared with the previous one before setUserName overwrites it.
            // Switching to a different account clears the remembered last device name, while
            // logging in again as the same user keeps it.
            if (MyApplication.getInstance().getLastDevName() != null &&
                    !username.equals(MyApplication.getInstance().getUserName())) {
                MyApplication.getInstance().setLatDevName("");
            }
            MyApplication.getInstance().setClientId(data.getString(CLIENT_ID));
            MyApplication.getInstance().setUserName(username);
            // When the reply omits the auto-upload flag, it defaults to 0.
            if (!data.isNull(AUTO_UPlOAD_EVENT)) {
                MyApplication.getInstance().setUploadOpenEvent(data.getInt(AUTO_UPlOAD_EVENT));
            } else {
                MyApplication.getInstance().setUploadOpenEvent(0);
            }
            user.setClientID(data.getString(CLIENT_ID));
            user.setUserName(username);
            // the password is not kept on the phone; a stored one from before is cleared
            user.setPassWord(null);

            if (!data.isNull(NICKNAME)) {

                user.setNickName(data.getString(NICKNAME));
                MyApplication.getInstance().setNickName(data.getString(NICKNAME));
            } else {

                // With no nickname in the reply, the reply's username field is used; if that is
                // missing too, getString throws and the user is not saved.
                user.setNickName(data.getString(USERNAME));
                MyApplication.getInstance().setNickName(data.getString(USERNAME));
            }
            if (!data.isNull("identity")) {
                MyLog.debug("identity" + data.getString("identity"));
                user.setIdentity(data.getString("identity"));
            }

            MyLog.debug(user.toString());

            userData.saveUserData(user);

        } catch (JSONException e) {

            MyLog.debug("saveUser Info jsonObject error");
            e.printStackTrace();
        }
    }

    /**
     * Saves each entry as a UsersCardDom tagged with the current user name, and leaves null fields
     * unset. An empty array does nothing; a malformed entry stops the loop, but the entries saved
     * before it remain.
     */
    private void saveCardSectionKeyList(JSONArray card_sectionkey_list) {
        if (card_sectionkey_list.length() > 0) {
            try {
                for (int i = 0; i < card_sectionkey_list.length(); i++) {
                    UsersCardDom usersCardDom = new UsersCardDom();
                    JSONObject card_sectionkey = card_sectionkey_list.getJSONObject(i);
                    if (!card_sectionkey.isNull("dbname_company")) {
                        usersCardDom.setDbname_company(card_sectionkey.getString("dbname_company"));
                    }
                    if (!card_sectionkey.isNull("cardno")) {
                        usersCardDom.setCardno(card_sectionkey.getString("cardno"));
                    }
                    if (!card_sectionkey.isNull("section_key")) {
                        usersCardDom.setSection_key(card_sectionkey.getString("section_key"));
                    }
                    if (!card_sectionkey.isNull("section")) {
                        usersCardDom.setSection(card_sectionkey.getInt("section"));
                    }
                    usersCardDom.setUsername(MyApplication.getInstance().getUserName());
                    UsersCardData userdata = new UsersCardData(this);
                    userdata.saveUsersCardData(usersCardDom);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a login_event command containing the device model, the SDK level and this app's
     * version name. The reply is only logged, and failures are printed and dropped.
     */
    private void sendPhoneInfo(String post_url, String client_id) {

        MyLog.Assert(post_url != null);
        MyLog.Assert(client_id != null);

        try {

            String resource = "login_event";
            String operation = "POST";
            String mobile_dev = Build.MODEL;
            int system_version = android.os.Build.VERSION.SDK_INT;
            String app_version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            JSONObject login_event_json = new JSONObject();
            JSONObject data_json = new JSONObject();
            data_json.put("mobile_dev", mobile_dev);
            data_json.put("system_version", system_version);
            data_json.put("app_version", app_version);
            login_event_json.put("client_id", client_id);
            login_event_json.put("resource", resource);
            login_event_json.put("operation", operation);
            login_event_json.put("data", data_json);
            MyLog.debug("login_event: " + login_event_json.toString());

            final JSONObject ret_login_event = MyHttpClient.connectPost(post_url, login_event_json);
            if (ret_login_event == null || ret_login_event.isNull("ret")) {
                return;
            }
            MyLog.debug(ret_login_event.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the request and result codes; the returned intent is not read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        MyLog.debug("req:" + requestCode + "res:" + resultCode + "data");
    }

    /**
     * One instance watches each field, and each instance reads both fields, so an edit to either
     * one re-evaluates whether the button is enabled.
     */
    class TextChange implements TextWatcher {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }

        public void onTextChanged(CharSequence cs,
                                  int start, int before,
                                  int count) {

            boolean hasUsername = et_username.getText().length() > 0;
            boolean hasPassword = et_password.getText().length() > 0;

            // The non-short-circuit & gives the same result as && here, because both sides are
            // plain boolean locals.
            if (hasUsername & hasPassword) {

                // White text marks the enabled button and light grey text the disabled one.
                bt_login.setTextColor(0xFFFFFFFF);
                bt_login.setEnabled(true);
            } else {

                bt_login.setTextColor(0xFFE3E3E3);
                bt_login.setEnabled(false);
            }

        }

    }

}
