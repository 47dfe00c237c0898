/*
 * Shows one locally stored door-access device for the signed-in user and launches the actions that
 * can be run on it. onCreate reads the serial and MAC from the launching Intent and loads the
 * matching DeviceDom from DeviceData. resetView then fills the labels and reveals feature sections
 * according to the device's function string, privilege, type and Wi-Fi flag. A click either opens
 * another screen with the serial and MAC as extras, or runs work here: server requests for
 * deletion and remote opening on worker threads, and LibDevModel calls for time sync and open-door
 * record reading, whose results are shown on the UI thread. The Bluetooth LE service is bound in
 * onStart and unbound in onStop.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.SystemInfoData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SystemInfoDom;
import com.synotor.app.fragment.CardManageActivity2;
import com.synotor.app.fragment.DeviceSettingActivity;
import com.synotor.app.fragment.ManageKeyActivity;
import com.synotor.app.fragment.ReadCardExcelActivity;
import com.synotor.app.fragment.SetReadSectorKeyActivity;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.app.services.TimerMsgConstants;
import com.synotor.app.task.MyHttpClient;
import com.synotor.app.task.SetDevice;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.DmUtil;
import com.synotor.utils.ExcelUtil;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the shared click listener for the sections that open a screen or sync time. The
 * record, remote-open, settings and delete sections get their own anonymous listeners in
 * initEvent.
 */
public class DeviceInfoActivity extends Activity implements View.OnClickListener {
    private TextView mType;
    private TextView mDevSn;
    private TextView mDevName;

    /**
     * Shows either the device's start and end time on two lines, or the "forever" text when either
     * bound is missing.
     */
    private TextView mDevLimtDate;
    private Button mBtDele;

    private ImageButton mBack;
    private LinearLayout mWiegand;
    private LinearLayout mVisitorAuthorize;
    private LinearLayout mManagerKey;
    private LinearLayout mTemporaryKey;
    private LinearLayout mManageCard;
    private LinearLayout mRemoteOpen;

    private LinearLayout mGetOpenDoorRecord;
    private LinearLayout mSyncTime;
    private LinearLayout mDevSet;
    private LinearLayout mPriSet;
    private LinearLayout mLyFunctionSyncTime; // 同步时间
    private LinearLayout mLyFunctionRemote;  // 远程开门

    private LinearLayout mLyFuncVisitorAuthorize; // 访客授权
    private LinearLayout mLyFuncCardManage; // 卡管理
    private LinearLayout mLyFuncEKeyManage; //电子钥匙管理
    private LinearLayout mLyFuncTmpKey; //临时钥匙
    private LinearLayout mLyFuncWifi; //Wifi管理
    private LinearLayout mLyReaderWiegand; // 读卡设置
    private LinearLayout mLyFuncIP; // IP配置
    private LinearLayout mLyFuncGetOpenDoorRecord; // 读取开门记录

    /**
     * Static, so one reference is shared by every instance of this activity. showReadCardDialog
     * sets it, and it is dismissed when a record read ends and in onDestroy.
     */
    private static Dialog downloadDialog;
    private static TimerTask task;
    private static Timer timer;

    private static final int COUNT_DELAY = 7500;
    public static final int DEV_INFO_REQ_CODE = 1;

    /**
     * Serial and MAC taken from the launching Intent. onClick refuses to act unless both are
     * non-null, and both are forwarded as extras to most screens opened from here.
     */
    private String dev_sn = null;
    private String dev_mac = null;

    /**
     * Device row loaded in onCreate. The same object is passed to setDevName, so a rename through
     * that dialog also updates this field, and later deletes and record file names see the new
     * name.
     */
    DeviceDom device = null;
    private LinearLayout mRssiSet;
    private LinearLayout mConfigWifi;
    private LinearLayout mConfigDhcp;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dorvolin_activity_device_info);

        // Views are bound before any early return, so the layout is fully wired even when the
        // Intent or device lookup fails and the method stops below.
        initView();

        Intent i = getIntent();
        // With no Intent the method returns before loading data or attaching listeners, so no
        // section on the screen responds.
        if (i == null) {
            MyLog.Assert(i != null);
            return;
        }

        String username = MyApplication.getInstance().getUserName();
        DeviceData deviceData = new DeviceData(MyApplication.getInstance());
        dev_sn = getIntent().getStringExtra(DeviceDom.DEVICE_SN);
        dev_mac = getIntent().getStringExtra(DeviceDom.DEVICE_MAC);

        // The lookup is keyed by the current user name plus serial and MAC. A null result shows a
        // toast and finishes the activity before any view is filled or any listener is attached.
        device = deviceData.getDevice(username, dev_sn, dev_mac);
        if (device == null) {
            Toast.makeText(DeviceInfoActivity.this, R.string.device_has_been_delete, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // resetView needs the loaded device. setDevName and initEvent attach listeners only after
        // it, once the visible sections have been decided.
        resetView(device);
        setDevName(deviceData, device);
        initEvent();
    }

    /**
     * Binds every view field to its layout id. It must run before resetView, initEvent and
     * onClick, which all dereference these fields.
     */
    private void initView() {
        mType = (TextView) findViewById(R.id.activity_device_type);
        mDevSn = (TextView) findViewById(R.id.activity_device_sn);
        mDevName = (TextView) findViewById(R.id.activity_device_name);
        mDevLimtDate = (TextView) findViewById(R.id.activity_device_limit_date);
        mBack = (ImageButton) findViewById(R.id.ib_device_info_back);
        mLyReaderWiegand = (LinearLayout) findViewById(R.id.ly_device_wiegand_reader_set);

        mLyFunctionSyncTime = (LinearLayout) findViewById(R.id.ly_device_function_sync_time);
        mLyFunctionRemote = (LinearLayout) findViewById(R.id.ly_device_function_remote_open);
        mLyFuncVisitorAuthorize = (LinearLayout) findViewById(R.id.ly_device_function_visitor_authorize);

        mLyFuncCardManage = (LinearLayout) findViewById(R.id.ly_device_cardmanage);
        mLyFuncEKeyManage = (LinearLayout) findViewById(R.id.ly_device_ekeymanage);
        mLyFuncTmpKey = (LinearLayout) findViewById(R.id.ly_device_tmpKey);
        mPriSet = (LinearLayout) findViewById(R.id.ly_device_privilege_setting);
        mLyFuncWifi = (LinearLayout) findViewById(R.id.ly_device_wifi);
        mConfigWifi = (LinearLayout) findViewById(R.id.ly_device_config_wifi);
        mConfigDhcp = (LinearLayout) findViewById(R.id.ly_device_set_dev_dhcp);
        mLyFuncIP = (LinearLayout) findViewById(R.id.ly_device_dhcp_set);
        mLyFuncGetOpenDoorRecord = (LinearLayout) findViewById(R.id.ly_device_get_opendoor_record);

        mWiegand = (LinearLayout) findViewById(R.id.ly_device_set_dev_wiegand);
        mRemoteOpen = (LinearLayout) findViewById(R.id.ly_device_remote_open);
        mSyncTime = (LinearLayout) findViewById(R.id.ly_device_sycn_dev_time);
        mVisitorAuthorize = (LinearLayout) findViewById(R.id.ly_device_temp_password);
        mManagerKey = (LinearLayout) findViewById(R.id.ly_device_digital_key);
        mTemporaryKey = (LinearLayout) findViewById(R.id.ly_device_digital_tmpKey);
        mManageCard = (LinearLayout) findViewById(R.id.ly_device_manage_card);
        mDevSet = (LinearLayout) findViewById(R.id.ly_device_setting);
        mGetOpenDoorRecord = (LinearLayout) findViewById(R.id.ly_device_get_opendoor_record_sub);
        mSendPwdOrQrcode = (TextView) findViewById(R.id.tv_activity_device_send_pswd);

        mRssiSet = (LinearLayout) findViewById(R.id.ly_device_set_dev_rssi);
        mBtDele = (Button) findViewById(R.id.bt_device_info_delete_dev);
    }

    /**
     * Sections routed to onClick pass its dev_sn/dev_mac null check. The anonymous listeners below
     * use the fields directly, without that check.
     */
    private void initEvent() {
        mManageCard.setOnClickListener(this);
        mWiegand.setOnClickListener(this);
        mVisitorAuthorize.setOnClickListener(this);
        mManagerKey.setOnClickListener(this);
        mTemporaryKey.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mRssiSet.setOnClickListener(this);
        mSyncTime.setOnClickListener(this);
        mConfigWifi.setOnClickListener(this);
        mConfigDhcp.setOnClickListener(this);
        mGetOpenDoorRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the serial is forwarded to the record screen, together with the extra
                // "type" set to 1. The MAC is not passed here.
                Intent intent = new Intent(DeviceInfoActivity.this, ReadCardExcelActivity.class);
                intent.putExtra(DeviceDom.DEVICE_SN, dev_sn);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });
        mRemoteOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRemoteCMD(dev_sn);
            }
        });
        mDevSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceInfoActivity.this, DeviceSettingActivity.class);
                intent.putExtra(DeviceDom.DEVICE_SN, dev_sn);
                intent.putExtra(DeviceDom.DEVICE_MAC, dev_mac);
                // Started for a result so that onActivityResult can close this screen too when the
                // settings screen returns result code 2.
                startActivityForResult(intent, DEV_INFO_REQ_CODE);
            }
        });
        mBtDele.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion starts only from the positive button. The negative button has an empty
                // handler, so the dialog simply closes.
                new AlertDialog.Builder(DeviceInfoActivity.this).setTitle(R.string.warning)
                        .setMessage(R.string.whether_delete_device)
                        .setPositiveButton(ContentUtils.getEnSureString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteDevice(dev_sn);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        });
    }

    /**
     * Fills the device type, serial, name and validity labels, then turns feature sections VISIBLE
     * from the device's function map. Except for the final KTZ branch, it only ever shows sections
     * and never hides them.
     */
    private void resetView(DeviceDom device) {

        // 设置设备类型
        int[] devTypeShow = ContentUtils.getDevTypeName();
        int devType = device.getDevType();
        // devType is 1-based into the name table. For example, devType 3 shows devTypeShow[2]. A
        // value of 0, or one above the table length, shows the unknown-device text instead.
        if (devType == 0 || devType > devTypeShow.length) {
            mType.setText(getResources().getString(R.string.unknown_device)); // Unknown
        } else {
            // For device types 2 and 10, the KTZ build always shows entry 1 of the table. Other
            // builds index by devType - 1 as usual.
            if (devType == 2 || devType == 10) {
                if (ContentUtils.isKTZApp()) {
                    mType.setText(devTypeShow[1]);
                } else {
                    mType.setText(devTypeShow[devType - 1]);
                }
            } else {
                mType.setText(devTypeShow[devType - 1]);
            }
        }

        mDevSn.setText(dev_sn);
        mDevName.setText(device.getDevName());
        mDevName.setTextColor(Color.rgb(25, 98, 213));

        String start_date = device.getStartDate();
        String end_date = device.getEndDate();

        // A null or empty value on either side is enough to show the "forever" text. A partial
        // range is never displayed.
        if ((start_date == null || end_date == null) || (start_date.isEmpty() || end_date.isEmpty())) {
            mDevLimtDate.setText(R.string.mn_tv_lock_send_forevertime);
        } else {
            String show_limit = new String();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            // Stored dates are 14-digit yyyyMMddHHmmss strings. Each one is re-rendered as
            // yyyy/MM/dd HH:mm:ss, with the start and end placed on separate lines.
            SimpleDateFormat sdf_set = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date start_time = null;
            try {
                start_time = sdf_set.parse(start_date);
                Date end_time = sdf_set.parse(end_date);
                String show_start = sdf.format(start_time);
                String show_end = sdf.format(end_time);
                show_limit = show_start + "\n" + show_end;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            mDevLimtDate.setText(show_limit);
        }

        mBtDele.setVisibility(View.VISIBLE);

        // 设备功能
        if ((device.getFunction() != null) && !"".equals(device.getFunction())) {
            Map<String, String> devFuncMap = DeviceDom.getDevFuncMap(device.getFunction());
            // 访客授权
            if (devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_PWD)
                    || devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE)) {
                mLyFuncVisitorAuthorize.setVisibility(View.VISIBLE);
            }

            // 权限为4时不显示以下功能
            if (device.getPrivilege() != DeviceDom.DEV_PRIVILEGE_USER) {
                mLyFuncGetOpenDoorRecord.setVisibility(View.VISIBLE);
                // 同步时间
                if (devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_SYNC_TIME)) {
                    mLyFunctionSyncTime.setVisibility(View.VISIBLE);
                }
                // 卡片管理
                if (devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_CARD_MANAGE)
                        || devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_CARD_LOSS)) {
                    mLyFuncCardManage.setVisibility(View.VISIBLE);
                }

                // Temporary key, Wiegand reader and IP sections are offered only at
                // DEV_PRIVILEGE_SUPER.
                if (device.getPrivilege() == DeviceDom.DEV_PRIVILEGE_SUPER) {
                    // 临时密钥
                    if (devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_READ_SECTIONKEY)
                            || devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_MODIFY_PWD)
                            || devType == 21 || devType == 8) {
                        mLyFuncTmpKey.setVisibility(View.VISIBLE);
                    }

                    // 读卡器功能
                    if (devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_WIEGAND)) {
                        mLyReaderWiegand.setVisibility(View.VISIBLE);
                    }

                    // The IP configuration section is shown only for device type 1, and only to a
                    // super-privileged user.
                    if (devType == 1) {
                        mLyFuncIP.setVisibility(View.VISIBLE);
                    }
                }

                // 电子钥匙管理
                mLyFuncEKeyManage.setVisibility(View.VISIBLE);

                // wifi功能
                if ((device.getSupportWifi() == DeviceDom.WIFI_ENABLE) && (device.getDevType() != 1)
                        && (device.getPrivilege() == DeviceDom.DEV_PRIVILEGE_SUPER)) {
                    mLyFuncWifi.setVisibility(View.VISIBLE);
                }

                // 权限管理
                mPriSet.setVisibility(View.VISIBLE);
            }

            // 远程开门
            if (device.getSupportWifi() == DeviceDom.WIFI_ENABLE) {
                mLyFunctionRemote.setVisibility(View.VISIBLE);
            }

            // Runs last so that it overrides any earlier decision: the KTZ build hides time sync
            // and the temporary key whatever the device supports.
            if (ContentUtils.isKTZApp()) {
                mLyFunctionSyncTime.setVisibility(View.GONE);
                mLyFuncTmpKey.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // 检查设备ID和mac地址是否为空
        if (dev_sn == null || dev_mac == null) {
            Toast.makeText(this, R.string.get_nothing_about_the_device, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = null;
        switch (v.getId()) {
            case R.id.ib_device_info_back:
                finish();
                break;
            case R.id.ly_device_set_dev_rssi:
                intent = new Intent(this, SetShakeRssiActivity.class);
                break;
            case R.id.ly_device_set_dev_wiegand:
                intent = new Intent(this, SetDevice.class);
                break;
            case R.id.ly_device_set_dev_dhcp:
                intent = new Intent(this, ConfigDeviceIP.class);
                break;
            // Time sync runs in place and opens no screen, so intent stays null and nothing is
            // started below.
            case R.id.ly_device_sycn_dev_time:
                MyLog.debug("click");
                syncTime(dev_sn, dev_mac);
                break;
            case R.id.ly_device_temp_password:
                intent = new Intent(this, SendTempPswdActivity.class);
                break;
            case R.id.ly_device_manage_card:
                intent = new Intent(this, CardManageActivity2.class);
                break;
            case R.id.ly_device_digital_key:
                intent = new Intent(this, ManageKeyActivity.class);
                break;
            case R.id.ly_device_digital_tmpKey:
                intent = new Intent(this, SetReadSectorKeyActivity.class);
                break;
            case R.id.ly_device_config_wifi:
                intent = new Intent(this, ConfigWiFiActivity.class);
                break;
            default:
                break;
        }

        // Every screen chosen in the switch receives both the serial and the MAC. Back and time
        // sync leave intent null.
        if (intent != null) {
            intent.putExtra(DeviceDom.DEVICE_SN, dev_sn);
            intent.putExtra(DeviceDom.DEVICE_MAC, dev_mac);
            startActivity(intent);
        }
    }

    /**
     * Asks the server to delete this device for the current user. On success it removes the local
     * device and system-info rows, sets the result code and closes the screen. Other outcomes only
     * show a toast.
     */
    private void deleteDevice(String dev_sn) {
        // The HTTP call runs on a worker thread, and every result returns to the UI thread
        // through runOnUiThread.
        Thread deletebackup_th = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                String client_id = MyApplication.getInstance().getClientId();
                final String username = MyApplication.getInstance().getUserName(); // 得到用户名

                try {
                    json.put("client_id", client_id);
                    json.put("resource", "key");
                    json.put("operation", "DELETE");
                    // The payload is a one-element array holding comm_id 1, the serial and the
                    // user name as receiver.
                    JSONArray data = getDelData(username, dev_sn);
                    json.put("data", data);
                    final String del_url = Constants.SERVER_URL + Constants.COMMANDS_URL;

                    JSONObject delete_ret = MyHttpClient.connectPost(del_url, json);
                    // JSONObject.isNull is true both when "ret" is absent and when it is JSON
                    // null, so either case counts as a failed delete.
                    if (delete_ret == null || delete_ret.isNull("ret")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DeviceInfoActivity.this, R.string.delete_device_failed, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                        return;
                    }

                    // 服务器错误码
                    MyLog.debug("dele_msg" + delete_ret.toString());
                    // If "ret" is not numeric, getInt throws JSONException. That is caught below
                    // and only logged, so the user sees no toast.
                    int ret = delete_ret.getInt("ret");
                    // 成功
                    if (0 == ret) {
                        // 从本地数据库删除
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DeviceInfoActivity.this, R.string.delete_device_successful,
                                        Toast.LENGTH_SHORT).show();
                                DeviceData deviceData = new DeviceData(MyApplication.getInstance());
                                // Local rows are removed only after the server reports success.
                                // The device row is keyed by user name and device, and the
                                // system-info row by user name and MAC.
                                deviceData.deleteDevice(username, device);
                                SystemInfoData sysData = new SystemInfoData(MyApplication.getInstance());
                                SystemInfoDom info = new SystemInfoDom();
                                info.setUsername(username);
                                info.setDevMac(device.getDevMac());
                                sysData.deleteDeviceSystemInfo(info);

                                // 成功后一个结果码返回
                                setResult(DEV_INFO_REQ_CODE);
                                finish();
                            }
                        });
                        // 网络连接失败
                    } else if (ret == Constants.NETWORD_SHUTDOWN) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DeviceInfoActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // 其他错误 返回错误码
                    } else {
                        // Other server codes are appended to the failure text, giving a message of
                        // the form "failed text:ret".
                        final String delete = MyApplication.getInstance().getResources()
                                .getString(R.string.delete_device_failed)
                                + ":" + ret;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DeviceInfoActivity.this, delete, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        deletebackup_th.start();
    }

    /**
     * Builds a one-element JSON array for the delete command from the user name and the activity's
     * dev_sn field.
     */
    protected JSONArray getDelData(String username, String dev_sn2) throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray data = new JSONArray();

        json.put("comm_id", 1);
        json.put("dev_sn", dev_sn);
        json.put("receiver", username);
        data.put(json);
        return data;
    }

    /**
     * Posts an OPEN request for door_no 1 with action_time 5 to the control endpoint on a worker
     * thread. The outcome is shown as a toast on the UI thread.
     */
    private void sendRemoteCMD(final String dev_sn) {
        Thread remote_open_th = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject open_json = new JSONObject();
                String client_id = null;
                try {
                    client_id = MyApplication.getInstance().getClientId();
                    // Without a client id, no request is sent and the user only sees the failure
                    // toast.
                    if (client_id == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DeviceInfoActivity.this, R.string.open_remote_device_failed, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    } else {
                        open_json.put("client_id", client_id);
                        open_json.put("resource", "door");
                        open_json.put("operation", "OPEN");

                        JSONObject data = new JSONObject();
                        data.put("dev_sn", dev_sn);
                        data.put("door_no", 1);
                        data.put("action_time", 5);

                        open_json.put("data", data);
                        String open_url = Constants.SERVER_URL + Constants.CONTROL_URL;
                        MyLog.debug(open_json.toString());
                        JSONObject open_ret = MyHttpClient.connectPost(open_url, open_json);

                        // 返回为空,请求失败
                        if (open_ret == null || open_ret.isNull("ret")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DeviceInfoActivity.this, R.string.open_remote_device_failed,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                            // 返回不为空，请求成功，验证返回码
                        } else {
                            int ret = open_ret.getInt("ret");
                            MyLog.debug("remote_open_ret: " + open_ret.toString());

                            // Code 0 means success and NETWORD_SHUTDOWN asks the user to check the
                            // network. Every other code shows the generic failure text, without
                            // the number.
                            if (0 == ret) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(DeviceInfoActivity.this, R.string.open_remote_device_success,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (Constants.NETWORD_SHUTDOWN == ret) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(DeviceInfoActivity.this, R.string.check_network, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(DeviceInfoActivity.this, R.string.open_remote_device_failed,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        remote_open_th.start();
    }

    private void showAuthrity(int privilege) {
    }

    private boolean pressed;
    private TextView mSendPwdOrQrcode;

    /**
     * Builds the device time string from the phone clock and hands it to SyncDevTime. Reaching
     * this from onClick means both ids are already non-null.
     */
    private void syncTime(final String dev_sn, final String dev_mac) {
        // 时间同步
        // 年月日时分秒,周几
        // 判断是否有设备
        if (dev_sn == null && dev_mac == null) {
            return;
        }

        MyLog.debug("dev_sn:" + dev_sn + "dev_mac:" + dev_mac);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String str = formatter.format(curDate);// 当前时间

        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting one and mapping 0 to 7
        // gives Monday = 1 through Sunday = 7; for example, Sunday goes 1 → 0 → 7.
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (--week == 0) {
            week = 7;
        }
        String weekDay;
        // The weekday is always a single digit, so prefixing "0" yields a two-character field from
        // "01" to "07".
        weekDay = String.valueOf("0" + week);

        // The final string is 16 characters: the 14-digit yyyyMMddHHmmss timestamp followed by the
        // two-digit weekday.
        StringBuffer stringBuffer = new StringBuffer(str);
        stringBuffer.append(weekDay);

        SyncDevTime(null, stringBuffer.toString(), dev_sn, dev_mac);
    }

    // 获取设备对象
    public static LibDevModel getLibDev(DeviceDom dev) {

        // Copies the DeviceDom fields that the SDK model carries into a new LibDevModel, for use
        // with LibDevModel calls such as syncDeviceTime.
        LibDevModel device = new LibDevModel();
        device.devSn = dev.getDevSn();
        device.devMac = dev.getDevMac();
        device.devType = dev.getDevType();
        device.eKey = dev.getEkey();
        device.endDate = dev.getEndDate();
        device.openType = dev.getOpenType();
        device.privilege = dev.getPrivilege();
        device.startDate = dev.getStartDate();
        device.useCount = dev.getUseCount();
        device.verified = dev.getVerified();

        return device;
    }

    /**
     * Parses a 14-digit yyyyMMddHHmmss string and returns it shifted forward by 8 hours in the
     * same format.
     */
    private String getLocaleTime(String servertime) throws ParseException {
        SimpleDateFormat sdf_set = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = sdf_set.parse(servertime);

        // 8 * 60 * 60 * 1000 = 28,800,000 ms. A time of 200000 becomes 040000 with the date moved
        // to the next day.
        long date_ms = date.getTime() + 8 * 60 * 60 * 1000;
        Date curr_date = new Date(date_ms);

        return sdf_set.format(curr_date);
    }

    /**
     * Starts the SDK time sync for one device. A non-zero return means the call failed to start
     * and is reported at once; otherwise the callback reports the final result.
     */
    private void SyncDevTime(String client_id, final String time, final String dev_sn, final String dev_mac) {
        LibInterface.ManagerCallback syncTimeCallback = new LibInterface.ManagerCallback() {
            @Override
            public void setResult(final int result, final Bundle bundle) {
                // The callback posts to the UI thread so the toast or tip is shown there whichever
                // thread the library calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 0) {
                            Toast.makeText(DeviceInfoActivity.this, R.string.success_sync, Toast.LENGTH_SHORT).show();
                        } else {
                            Constants.tips(result);
                            MyLog.debug("result" + result);
                        }
                    }
                });
            }
        };

        DeviceData deviceData = new DeviceData(MyApplication.getInstance());
        String username = MyApplication.getInstance().getUserName();
        // Reloads the device from the database instead of using the field, so a record removed
        // since onCreate is caught here.
        DeviceDom device = deviceData.getDevice(username, dev_sn, dev_mac);

        if (device == null) {
            Toast.makeText(DeviceInfoActivity.this, R.string.device_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }

        LibDevModel libDev = getLibDev(device);

        // Only ret 0 means the sync was started. Any other value goes through Constants.tips and
        // the callback is not relied on.
        int ret = LibDevModel.syncDeviceTime(DeviceInfoActivity.this, libDev, time, syncTimeCallback);
        if (ret != 0) {
            Constants.tips(ret);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2 from the settings screen is passed back to this screen's caller as
        // DEV_INFO_REQ_CODE, the same code a successful delete uses.
        if (requestCode == DEV_INFO_REQ_CODE && resultCode == 2) {
            setResult(DEV_INFO_REQ_CODE);
            finish();
        }
    }

    /**
     * Makes the name label open a rename dialog. Confirming writes the new name to the given
     * DeviceDom, saves it through DeviceData and updates the label.
     */
    private void setDevName(final DeviceData deviceData, final DeviceDom device) {
        mDevName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.dialog_input_editor, null);

                final EditText etDevName = (EditText) layout.findViewById(R.id.et_show_name);
                etDevName.setText(device.getDevName());
                // Places the cursor after the current name so typing appends instead of replacing
                // it.
                etDevName.setSelection(etDevName.getText().length());

                android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(DeviceInfoActivity.this)
                        .setTitle(getResources().getString(R.string.modify_device_name))
                        .setIcon(android.R.drawable.ic_dialog_info).setView(layout);

                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.setPositiveButton(ContentUtils.getEnSureString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newDevName = etDevName.getText().toString();

                        // EditText text converted to a String is never null, so this check always
                        // passes and an empty entry is saved as an empty name.
                        if (newDevName != null) {
                            device.setDevName(newDevName);
                            deviceData.saveDevice(device);
                            mDevName.setText(newDevName);
                        }
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * 显示读记录的提示
     */
    private void showTipsOfReadRecord() {
        // Does nothing when no device is loaded. Otherwise it warns first, and the read starts
        // only from the positive button.
        if (device != null) {
            new AlertDialog.Builder(DeviceInfoActivity.this)
                    .setTitle(R.string.opendoor_record_get_record_from_device)
                    .setMessage(R.string.read_cardno_warning)
                    .setPositiveButton(ContentUtils.getEnSureString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            readRecordAction();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }

    }

    /**
     * Starts reading open-door records from the device through the SDK and shows a progress dialog
     * while the read runs. The dialog is built only when the start call returns 0.
     */
    private void readRecordAction() {

        LibInterface.ReadOpenRecordCallback readOpenRecordCallback = new LibInterface.ReadOpenRecordCallback() {
            @Override
            public void onProgress(int cur, int all) {
                // The null check skips updates until showReadCardDialog has created the progress
                // views.
                if (mProgress != null && mProgressTV != null) {
                    // Progress is shown as a percentage plus a counter. For example, cur 30 of all
                    // 120 gives 0.25 * 100 = 25 and the text "30/120".
                    mProgress.setProgress((int) (((float) cur / (float) all) * 100));
                    mProgressTV.setText(cur + "/" + all);
                }
            }

            @Override
            public void onResult(final int result, final int all, final ArrayList<Map> records) {
                // Resets the flag and closes the progress dialog before the result is handled,
                // whether the read succeeded or failed.
                pressed = false;
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
                if (result == 0) {
                    ToastUtil.showToast(DeviceInfoActivity.this, getResources().getString(R.string.opendoor_record_complete));
                    // On success, saveRecordData runs only when at least one record came back. An
                    // empty read shows just the completion toast.
                    if (records.size() > 0) {
                        saveRecordData(records);
                    }
                } else {
                    dealOperateResult(result);
                }
            }
        };

        // The SDK model here comes from DmUtil.getLibDev, not from this class's getLibDev.
        int setRet = LibDevModel.getOpenDoorRecordFromDevice(this, DmUtil.getLibDev(device), readOpenRecordCallback);
        // When the read fails to start, the error is shown and no progress dialog ever appears.
        if (setRet != 0) {
            dealOperateResult(setRet);
            pressed = false;
        } else {
            showReadCardDialog();
        }
    }

    private ProgressBar mProgress;
    private TextView mProgressTV;

    /**
     * 显示进度条进行读记录
     */
    private void showReadCardDialog() {
        // Builds the progress dialog and stores its bar and label in fields, so the read callback
        // can update them and dismiss it through downloadDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfoActivity.this);
        builder.setTitle(getResources().getString(R.string.opendoor_record_reading));
        View v = LayoutInflater.from(DeviceInfoActivity.this).inflate(R.layout.dialog_read_card_update_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progressbar);
        mProgressTV = (TextView) v.findViewById(R.id.update_progress);
        builder.setView(v);
        downloadDialog = builder.create();
        downloadDialog.show();
    }

    ProgressDialog dialog;

    /**
     * Shows a saving dialog that a touch outside cannot close, then builds fileName from the
     * device name and the current time. The dialog stays up until dismissDialog or onDestroy.
     */
    private void saveRecordData(ArrayList<Map> records) {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.read_cardno_saving));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
            String str = formatter.format(curDate);// 当前时间
            // The name is built as the device name, an underscore and the 14-digit yyyyMMddHHmmss
            // timestamp.
            fileName = device.getDevName() + "_" + str;
        } catch (Exception e) {
            ToastUtil.showToast(
                    this,
                    getResources().getString(R.string.read_cardno_save_error) + ":" + e.getLocalizedMessage());
            Log.e("bensontest", e.getLocalizedMessage());
        }
    }

    private String fileName;

    /**
     * Dismisses the saving dialog and clears the ExcelUtil context. Both steps happen only while
     * that dialog is showing.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            ExcelUtil.clearContext();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes both dialogs before the window is destroyed. The ExcelUtil context is cleared
        // together with the saving dialog, as in dismissDialog.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            ExcelUtil.clearContext();
        }
        super.onDestroy();
    }

    /**
     * Posts the tip to the UI thread because the read callback may call this from another thread.
     */
    private void dealOperateResult(final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Constants.tips(result);
            }
        });
    }

    /**
     * Set when the bound service connects and initializes. It is reset to null when initialization
     * fails or the service disconnects.
     */
    private BluetoothLeService mLeService;

    // Code to manage Service lifecycle.
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {
            // The binder is cast to BluetoothLeService.LocalBinder to get the service instance. A
            // false result from initialize discards that instance.
            mLeService = ((BluetoothLeService.LocalBinder) service).getService(DeviceInfoActivity.this);
            MyLog.debug("get mLeService");
            if (!mLeService.initialize()) {
                MyLog.debug("mLeService initial Unable to initialize Bluetooth");
                mLeService = null;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            MyLog.debug("mLeService null");
            mLeService = null;
        }
    };

    /**
     * Binds BluetoothLeService with BIND_AUTO_CREATE, which creates the service if it is not
     * already running. The connection result arrives later through conn.
     */
    private void initService() {
        // bindService
        Intent intent = new Intent(DeviceInfoActivity.this, BluetoothLeService.class);
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        // Binding happens on every start and is paired with the unbind in onStop, so each visible
        // period holds exactly one binding.
        initService();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // conn is assigned when the field is declared, so this test always passes and the binding
        // made in onStart is released on every stop.
        if (conn != null) {
            unbindService(conn);
        }

        super.onStop();
    }
}
