/*
 * Collects a server IP, port, Wi-Fi name and password for one device, named by the serial and MAC
 * passed in the intent. On a tap of set, the four fields are first saved through UserData for the
 * current user; setWifi then reads them back through getWifiConfigBundle, so the stored values,
 * not the fields, are what LibDevModel.configWifi receives. The pressed flag blocks another send
 * until the SDK callback reports a result, which is shown on the UI thread as a toast or an error
 * tip. On open, the fields are refilled from the last saved values.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.MyLog;

import java.util.Map;

/**
 * Sends one device the server address and port it reports to and the Wi-Fi it joins. The typed
 * values are remembered as the user's Wi-Fi info and sent from there.
 */
public class ConfigWiFiActivity extends Activity {

    private EditText edt_server_ip, edt_port, edt_wifi_name, edt_wifi_pswd;
    /**
     * Either may be null when the intent lacks that extra; both are passed to setWifi and
     * DeviceData.getDevice as they are.
     */
    private String dev_sn = null;
    private String dev_mac = null;
    /**
     * Set just before a send and cleared when the callback answers or when getWifiConfigBundle
     * refuses the saved values; while it is true, a tap on set only shows a busy toast.
     */
    private boolean pressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_wifi);
        dev_sn = getIntent().getStringExtra(DeviceDom.DEVICE_SN);
        dev_mac = getIntent().getStringExtra(DeviceDom.DEVICE_MAC);

        edt_server_ip = (EditText) findViewById(R.id.set_server_ip_edt);
        edt_port = (EditText) findViewById(R.id.set_port_edt);
        edt_wifi_name = (EditText) findViewById(R.id.set_wifi_name_edt);
        edt_wifi_pswd = (EditText) findViewById(R.id.set_wifi_pswd_edt);
        ImageView img_back = (ImageView) findViewById(R.id.config_wifi_back_img);
        Button btn_set = (Button) findViewById(R.id.set_wifi_btn);

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getWifiConfigBundle reads what is saved here.
                new UserData(MyApplication.getInstance()).setWifiInfo(MyApplication.getInstance().getUserName(),
                        edt_server_ip.getText().toString(), edt_port.getText().toString(),
                        edt_wifi_name.getText().toString(), edt_wifi_pswd.getText().toString());
                setWifi(dev_sn, dev_mac);
            }
        });

        // 显示上次保存的参数
        Map<String, String> wifiInfo = new UserData(MyApplication.getInstance())
                .getWifiInfo(MyApplication.getInstance().getUserName());
        // Fields are filled only when saved info with a server_ip key exists; otherwise they keep
        // the layout's contents.
        if (wifiInfo != null && wifiInfo.containsKey("server_ip")) {
            edt_server_ip.setText(wifiInfo.get("server_ip"));
            edt_port.setText(wifiInfo.get("server_port"));
            edt_wifi_name.setText(wifiInfo.get("wifi_name"));
            edt_wifi_pswd.setText(wifiInfo.get("wifi_pswd"));
        }
    }

    /**
     * Only returns early when both serial and MAC are null; one null value is enough for the rest
     * to run.
     */
    private void setWifi(String dev_sn, String dev_mac) {
        // 判断是否有设备
        if (dev_sn == null && dev_mac == null) {
            return;
        }

        // 判断是否在操作中
        if (pressed) {
            Toast.makeText(this, "Operationing...", Toast.LENGTH_SHORT).show();
            return;
        }

        LibInterface.ManagerCallback configWifiCallback = new LibInterface.ManagerCallback() {
            @Override
            public void setResult(final int result, final Bundle bundle) {
                // The result is handled on the UI thread, where the toasts are shown and pressed
                // is cleared, whatever thread the SDK calls from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 0) {
                            Toast.makeText(MyApplication.getInstance(), R.string.config_wifi_succeed,
                                    Toast.LENGTH_SHORT).show();
                            pressed = false;
                        } else {
                            Constants.tips(result);
                            pressed = false;
                            MyLog.debug("result" + result);
                        }
                    }
                });
            }
        };
        // pressed is set before the bundle is built, so getWifiConfigBundle can clear it again
        // when it refuses the input.
        pressed = true;

        DeviceData deviceData = new DeviceData(MyApplication.getInstance());
        String username = MyApplication.getInstance().getUserName();

        // The stored device is looked up for the current user by serial and MAC, then turned into
        // the SDK model that configWifi takes.
        DeviceDom device = deviceData.getDevice(username, dev_sn, dev_mac);
        LibDevModel deviceModel = DeviceDom.getLibDev(device);

        // A null bundle means the parameters were incomplete. The user has already been told and
        // pressed reset, so nothing is sent.
        Bundle bundle = getWifiConfigBundle();
        // 配置到设备
        if (bundle != null) {
            int configWifiRet = LibDevModel.configWifi(ConfigWiFiActivity.this, deviceModel, bundle,
                    configWifiCallback);
            // A nonzero return from configWifi is shown as a failure toast right away.
            if (configWifiRet != 0) {
                Toast.makeText(ConfigWiFiActivity.this, R.string.config_wifi_fail, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Returns null when any of IP, port, Wi-Fi name or password is empty, or the port is no int.
     * Returns an empty, non-null Bundle when no Wi-Fi info is stored or it has no "server_ip" key.
     */
    private Bundle getWifiConfigBundle() {
        // Starts non-null, so the method returns this bundle unless one of the checks below
        // returns null instead.
        Bundle bundle = new Bundle();

        UserData userData = new UserData(MyApplication.getInstance());
        Map<String, String> wifiInfo = userData.getWifiInfo(MyApplication.getInstance().getUserName());

        // 参数不完整时提示没有Wifi参数
        if (wifiInfo != null && wifiInfo.containsKey("server_ip")) {
            // All four saved values must be non-empty; an empty Wi-Fi password alone, for example,
            // refuses the whole set.
            if (wifiInfo.get("server_ip").length() == 0 || wifiInfo.get("server_port")
                    .length() == 0 || wifiInfo.get("wifi_name").length() == 0
                    || wifiInfo.get("wifi_pswd").length() == 0) {

                Toast.makeText(this, R.string.no_wifi_param, Toast.LENGTH_SHORT).show();
                pressed = false;
                bundle = null;
            } else {
                String server_ip = wifiInfo.get("server_ip");
                // Values go in under these fixed key strings: the port as an int and the other
                // three as strings.
                bundle.putString("com.synotor.sdk.ConstantsUtils.IP_ADDRESS", server_ip);
                // A port that is not a whole decimal number in int range is refused like
                // incomplete parameters, and nothing is sent.
                try {
                    // For example, "8080" becomes 8080, while "80a" or "99999999999" throws, and
                    // the method ends with null.
                    int sever_port = Integer.parseInt(wifiInfo.get("server_port"));
                    bundle.putInt("com.synotor.sdk.ConstantsUtils.PORT", sever_port);
                } catch (NumberFormatException e) {
                    Toast.makeText(this, R.string.activity_device_param_error, Toast.LENGTH_SHORT).show();
                    pressed = false;
                    return null;
                }
                String wifi_name = wifiInfo.get("wifi_name");
                bundle.putString("com.synotor.sdk.ConstantsUtils.AP_NAME", wifi_name);
                String wifi_pswd = wifiInfo.get("wifi_pswd");
                bundle.putString("com.synotor.sdk.ConstantsUtils.AP_PASSWORD", wifi_pswd);
            }
        }

        return bundle;
    }
}
