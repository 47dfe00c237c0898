/*
 * Shows the keys sent for one device, taken from the server when it answers and from the local
 * cache otherwise. onCreate shows a spinner and starts a worker thread that posts a key GET
 * request for the device serial from the intent. On a ret of 0 with data, getSendKeyRecordList
 * turns each entry into a SendKeyRecordDom, formats its times through getLocaleTime, and rewrites
 * the SendKeyData cache; the list then goes to the ListView on the UI thread. Any other reply, or
 * a JSON error, makes setRecordListAdapter show the cached records for the current user and device
 * MAC instead. initView runs before the thread starts, since both display paths use listview.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.adapter.SendKeyAdapter;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.SendKeyData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SendKeyRecordDom;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.MyLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteKeyActivity extends Activity {

    private ListView listview;
    private ImageButton mBack, mScan;
    private TextView mTitle;
    /**
     * Spinner shown while the request runs; the worker thread dismisses it as soon as connectPost
     * returns.
     */
    ProgressDialog dialog;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sendkey_list);
        initView();
        dialog = new ProgressDialog(this);
        dialog.setMessage(MyApplication.getInstance().getResources().getString(R.string.download_send_key_record));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        // Declared final so the worker Runnable can read the serial and MAC extras from it.
        final Intent intent = getIntent();
        Thread send_record_th = new Thread(new Runnable() {
            @Override
            public void run() {
                String request_url = Constants.SERVER_URL + Constants.COMMANDS_URL;
                JSONObject json = new JSONObject();
                String client_id = MyApplication.getInstance().getClientId();
                String username = MyApplication.getInstance().getUserName();
                // The serial goes into the request, while the MAC selects which cached records are
                // shown on fallback.
                final String dev_sn = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
                final String dev_mac = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");

                DeviceData deviceData = new DeviceData(MyApplication.getInstance());
                // The local device row supplies the MAC stored on each parsed record.
                DeviceDom device = deviceData.getDevice(username, dev_sn, dev_mac);

                try {
                    json.put("client_id", client_id);
                    json.put("resource", "key");
                    json.put("operation", "GET");
                    json.put("dev_sn", dev_sn);
                    // This call blocks on the network, which is why the request runs on its own
                    // thread rather than the UI thread.
                    JSONObject record_ret = MyHttpClient.connectPost(request_url, json);
                    dialog.dismiss();

                    if (record_ret != null) {
                        MyLog.debug(record_ret.toString());
                        if (!record_ret.isNull("ret")) {
                            int ret = record_ret.getInt("ret");
                            // Only a ret of 0 counts as success; if data is then null the method
                            // returns without setting any adapter, so the list stays empty and the
                            // cache is not shown.
                            if (ret == 0) {
                                if (!record_ret.isNull("data")) {
                                    final JSONArray data_record = record_ret.getJSONArray("data");
                                    final ArrayList<SendKeyRecordDom> recordList = getSendKeyRecordList(data_record, device);

                                    // The adapter is set through runOnUiThread because views may
                                    // only be touched on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SendKeyAdapter adapter = new SendKeyAdapter(DeleteKeyActivity.this, recordList);
                                            listview.setAdapter(adapter);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                    }

                    // Reached when the response is null, has no "ret", or has a nonzero "ret". After
                    // a JSONException the catch below shows the cache the same way.
                    MyLog.debug("saveList  network" + dev_mac);

                    setRecordListAdapter(dev_mac);
                } catch (JSONException e) {
                    // A required key missing from any record, such as start_date, lands here, so
                    // the previously cached records are shown.
                    MyLog.debug("json error");
                    setRecordListAdapter(dev_mac);
                }
            }
        });
        // The back button is wired after the thread starts and finishes the activity even while
        // the request is still running.
        send_record_th.start();

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    /**
     * Shows the cached records for the current user and dev_mac. It is called from the worker
     * thread, so all of its work, including the database read, is posted to the UI thread.
     */
    private void setRecordListAdapter(final String dev_mac) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SendKeyData recordData = new SendKeyData(MyApplication.getInstance());

                String username = MyApplication.getInstance().getUserName();
                ArrayList<SendKeyRecordDom> recordList = recordData.getSendKeyRecordList(username, dev_mac);
                SendKeyAdapter adapter = new SendKeyAdapter(DeleteKeyActivity.this, recordList);
                listview.setAdapter(adapter);
            }
        });
    }

    /**
     * Rebuilds the list from the server array and replaces the cached records for this user and
     * device MAC. The cache is replaced only once every record has parsed, so a record that throws
     * leaves it as it was. An empty array leaves the cache empty.
     */
    private ArrayList<SendKeyRecordDom> getSendKeyRecordList(JSONArray data_recordList, DeviceDom device) throws JSONException {
        ArrayList<SendKeyRecordDom> record_list = new ArrayList<SendKeyRecordDom>();
        JSONObject data_record;
        SendKeyData recordData = new SendKeyData(MyApplication.getInstance());
        String username = MyApplication.getInstance().getUserName();

        // 一条记录 = 一个JSONObject
        for (int i = 0; i < data_recordList.length(); i++) {
            data_record = data_recordList.getJSONObject(i);
            SendKeyRecordDom record = new SendKeyRecordDom();
            // description and remark both come from the "remark" key; getString makes that key
            // required and throws when it is missing, while the optString and optInt reads below
            // fall back to an empty string or 0.
            String description = data_record.getString("remark");
            // 时间有效
            String limit_time = "";
            // start_date, end_date, create_date and receiver are required as well: getString
            // throws JSONException for a missing key, which ends the whole parse.
            String start_date = data_record.getString("start_date");
            String end_date = data_record.getString("end_date");

            String nickname = data_record.optString("nickname");
            String remark = data_record.optString("remark");
            int privilege = data_record.optInt("privilege");

            // limit_time stays empty unless both ends are present; otherwise it is the two
            // formatted times joined by a dash and a line break, so the range shows as two lines.
            if (start_date != null && !start_date.isEmpty() && end_date != null && !end_date.isEmpty()) {
                limit_time = getLocaleTime(start_date) + "-\n" + getLocaleTime(end_date);
            }

            String send_time = data_record.getString("create_date");
            if (send_time != null && !send_time.isEmpty()) {
                // 加上8小时(28800秒)
                try {
                    // Parses the 14-digit create_date, adds 8 * 60 * 60 * 1000 = 28,800,000 ms and
                    // formats it back in the same pattern, so a time of 22:30:00 becomes 06:30:00
                    // on the next day. If parsing fails, send_time is kept as received and is
                    // still passed to getLocaleTime.
                    long sendTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(send_time).getTime() + 8 * 60 * 60 * 1000L;
                    send_time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(sendTime));
                } catch (ParseException e) {
                    MyLog.debug("error date format");
                }
                send_time = getLocaleTime(send_time);// 根据本地时间获取
            }

            String receiver = data_record.getString("receiver");
            // The MAC comes from the local device row rather than the intent extra, and the sender
            // is always the current user.
            record.setDevMac(device.getDevMac());
            record.setLimitTime(limit_time);
            record.setReceiver(receiver);
            record.setSendTime(send_time);
            record.setDescription(description);
            record.setSender(username);

            if (nickname == null) {
                nickname = "";
            }
            record.setNickname(nickname);
            if (remark == null) {
                remark = "";
            }
            record.setRemark(remark);
            record.setPrivilege(privilege);
            record_list.add(record);
        }
        // Old rows for this user and MAC are deleted only after the loop has finished; each parsed
        // record is then saved in list order.
        recordData.clearAllData(username, device.getDevMac());
        for (SendKeyRecordDom record : record_list) {
            recordData.saveData(record);
        }
        return record_list;
    }

    /**
     * Reformats a 14-digit yyyyMMddHHmmss server string as yyyy/MM/dd HH:mm:ss. A string that
     * fails to parse is returned unchanged.
     */
    private String getLocaleTime(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdf_server = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date_server;
        try {
            date_server = sdf_server.parse(date);
            date = sdf.format(date_server);
        } catch (ParseException e) {
            MyLog.debug("error date format");
        }
        return date;
    }

    /**
     * Sets up the shared header views. The scan button is made INVISIBLE rather than GONE, so it
     * still takes up its space in the header.
     */
    private void initView() {
        mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
        mTitle = (TextView) findViewById(R.id.ib_frag_title);
        mScan = (ImageButton) findViewById(R.id.ib_activity_scan_add);
        listview = (ListView) findViewById(R.id.sendkey_list);
        mBack.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.mn_ly_lock_delete_title);
        mScan.setVisibility(View.INVISIBLE);
    }
}
