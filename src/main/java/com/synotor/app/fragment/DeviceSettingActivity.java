/*
 * Offers management actions for one stored device and shows each action row only when the device
 * allows it. onCreate looks the device up by the serial and MAC extras and finishes at once if
 * none is found. initView then reveals rows based on the device's function map, privilege and
 * type, and initOnClick wires them. Most rows open another screen carrying the same serial and MAC
 * extras, and reboot calls LibDevModel directly. The clear-data and clear-fingerprint
 * confirmations are started for a result that, when done, closes this screen with result 0x02.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.services.TimerMsgConstants;
import com.synotor.app.task.DeviceAlertDialog;
import com.synotor.app.task.GetDeviceSystemInfo;
import com.synotor.app.task.ModifyDevicePwd;
import com.synotor.app.task.SetDevice;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;

import java.util.Map;

public class DeviceSettingActivity extends Activity implements View.OnClickListener {

    private LinearLayout mResetDevice;
    private LinearLayout mUpgradeDevice;
    private LinearLayout mRebootDevice;
    private LinearLayout mSetDevice;
    private LinearLayout mClearFingerprints;

    private LinearLayout mClearAllInfo;
    private LinearLayout mLyModifyDevPwd;
    private LinearLayout mModifyDevPwd;
    private LinearLayout mGetDevSysInfo;

    private ImageButton mBack;
    private TextView mTitle;
    private ImageButton mImgScan;

    /**
     * Request code for the confirmation dialogs started for a result; onActivityResult reacts only
     * to this code.
     */
    public static final int DEV_SET_REQ_CODE = 0x02;

    private String dev_sn, dev_mac;

    private DeviceDom device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        Intent intent = getIntent();
        dev_sn = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
        dev_mac = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");
        DeviceData deviceData = new DeviceData(MyApplication.getInstance());
        String username = MyApplication.getInstance().getUserName();
        // A null device means the extras match no stored device for this user.
        device = deviceData.getDevice(username, dev_sn, dev_mac);
        if (device != null) {
            int support = device.getSupportFun();
            MyLog.debug("support:" + support);
        } else {
            ToastUtil.showToast(MyApplication.getInstance(), R.string.device_not_exist);
            finish();
            // Returning before initView matters, because initView reads device; for a missing
            // device the views and listeners are never set up.
            return;
        }
        initView();
        initOnClick();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.ib_frag_title);
        mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
        mImgScan = (ImageButton) findViewById(R.id.ib_activity_scan_add);
        mLyModifyDevPwd = (LinearLayout) findViewById(R.id.ly_modify_device_password);
        mModifyDevPwd = (LinearLayout) findViewById(R.id.ly_device_modify_admin_password);
        mSetDevice = (LinearLayout) findViewById(R.id.ly_device_set_dev);

        mClearAllInfo = (LinearLayout) findViewById(R.id.ly_device_delete_all);
        mGetDevSysInfo = (LinearLayout) findViewById(R.id.ly_device_get_system_info);
        mResetDevice = (LinearLayout) findViewById(R.id.ly_device_reset);
        mRebootDevice = (LinearLayout) findViewById(R.id.ly_reboot_device);
        mUpgradeDevice = (LinearLayout) findViewById(R.id.ly_upgrade_device);
        mClearFingerprints = (LinearLayout) findViewById(R.id.ly_device_clear_fingerprint);

        mTitle.setText(R.string.activity_device_setting);
        mBack.setVisibility(View.VISIBLE);
        mImgScan.setVisibility(View.INVISIBLE);

        // Rows are only switched to VISIBLE here, except the password row hidden further down.
        // Without a function string, none of the function- or privilege-based rows is shown.
        if (device.getFunction() != null && !"".equals(device.getFunction())) {
            Map<String, String> devFuncMap = DeviceDom.getDevFuncMap(device.getFunction());
            if (devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_MODIFY_PWD)) {
                mLyModifyDevPwd.setVisibility(View.VISIBLE);
            }

            // Reset and upgrade need super privilege and a function string, while clear data and
            // lock setting also need their keys in the function map. Example: a super device whose
            // map lacks DEV_FUNC_CLEAR_DATA shows reset and upgrade but not clear data.
            if (device.getPrivilege() == DeviceDom.DEV_PRIVILEGE_SUPER) {
                mResetDevice.setVisibility(View.VISIBLE);
                mUpgradeDevice.setVisibility(View.VISIBLE);

                if (devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_CLEAR_DATA)) {
                    mClearAllInfo.setVisibility(View.VISIBLE);
                }

                if (devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_LOCK_SETTING)) {
                    mSetDevice.setVisibility(View.VISIBLE);
                }

            }
        }

        // only these device types support reboot
        if (device.getDevType() == DeviceDom.DEV_TYPE_EXT200 || device.getDevType() == DeviceDom.DEV_TYPE_V620_EXTEND) {
            mRebootDevice.setVisibility(View.VISIBLE);
        }

        // Checked last, so for this app the password row stays hidden even when the function map
        // allows it.
        if (ContentUtils.isKTZApp()) {
            mLyModifyDevPwd.setVisibility(View.GONE);
        }
    }

    private void initOnClick() {
        mModifyDevPwd.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mGetDevSysInfo.setOnClickListener(this);
        mResetDevice.setOnClickListener(this);
        mSetDevice.setOnClickListener(this);
        mRebootDevice.setOnClickListener(this);
        mUpgradeDevice.setOnClickListener(this);
        // Clear data and clear fingerprints have their own listeners because they are started for
        // a result, which onActivityResult turns into closing this screen.
        mClearAllInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceSettingActivity.this, DeviceAlertDialog.class);
                intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN", dev_sn);
                intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC", dev_mac);
                intent.putExtra("com.synotor.app.task.DeviceAlertDialog.INTENT_ID",
                        "com.synotor.app.task.DeviceAlertDialog.INTENT_ID_DELET");
                startActivityForResult(intent, DEV_SET_REQ_CODE);
            }
        });

        mClearFingerprints.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(DeviceSettingActivity.this, DeviceAlertDialog.class);
                intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN", dev_sn);
                intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC", dev_mac);
                intent.putExtra("com.synotor.app.task.DeviceAlertDialog.INTENT_ID",
                        "com.synotor.app.task.DeviceAlertDialog.INTENT_ID_CLEAR_FINGERPRINTS");
                startActivityForResult(intent, DEV_SET_REQ_CODE);
            }

        });
    }

    /**
     * Cleared when a reboot result arrives.
     */
    private boolean pressed;

    /**
     * Reboot runs in two steps. LibDevModel.rebootDevice returns a code at once, and a nonzero
     * code is shown through Constants.tips. The final result arrives later in setResult, which
     * moves to the UI thread before showing a toast or tip.
     */
    private void rebootDevice() {
        if (device != null) {
            LibInterface.ManagerCallback rebootCallback = new LibInterface.ManagerCallback() {

                @Override
                public void setResult(int result, Bundle bundle) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            pressed = false;
                            if (result == 0) {
                                ToastUtil.showToast(DeviceSettingActivity.this, R.string.operation_success);
                            } else {
                                Constants.tips(result);
                            }
                        }
                    });
                }
            };
            // The stored DeviceDom is converted to the SDK's device model before the call.
            LibDevModel libDev = DeviceDom.getLibDev(device);
            int ret = LibDevModel.rebootDevice(this, libDev, rebootCallback);
            if (ret != 0) {
                Constants.tips(ret);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each case that opens a screen only builds the intent; the serial and MAC extras are
        // added once after the switch. Reboot and back leave intent null, so nothing is started.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ly_device_modify_admin_password:
                intent = new Intent(this, ModifyDevicePwd.class);
                break;
            case R.id.ly_device_set_dev:
                intent = new Intent(this, SetDevice.class);
                break;
            case R.id.ly_device_reset:
                // Reset uses the same dialog as clear data but through startActivity, so its
                // outcome does not reach onActivityResult.
                intent = new Intent(this, DeviceAlertDialog.class);
                intent.putExtra("com.synotor.app.task.DeviceAlertDialog.INTENT_ID",
                        "com.synotor.app.task.DeviceAlertDialog.INTENT_ID_RESET");

                break;
            case R.id.ly_reboot_device:
                rebootDevice();
                break;
            case R.id.ly_upgrade_device:
                intent = new Intent(this, FirmwareFile.class);
                break;
            case R.id.ly_device_get_system_info:
                intent = new Intent(this, GetDeviceSystemInfo.class);
                break;
            case R.id.ib_frag_back_img:
                finish();
                break;
            default:
                break;
        }

        if (intent != null) {
            intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN", dev_sn);
            intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC", dev_mac);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result is ignored. A finished clear-data or clear-fingerprint
        // dialog passes result 0x02 up to the caller of this screen and closes it.
        if (requestCode == DEV_SET_REQ_CODE && resultCode == DeviceAlertDialog.RESULT_DONE) {
            setResult(0x02);
            finish();
        }
    }
}
