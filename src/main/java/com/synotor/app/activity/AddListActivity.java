/*
 * Runs a timed device scan through LibDevModel and collects each newly seen serial, with its
 * signal strength, into two parallel lists that back ScanListAdapter. startScan clears the lists
 * and starts the scan. The SDK callback appends entries on the UI thread and marks the end with an
 * empty serial, which leads to scanEnded. The one button stops a running scan or starts a new one,
 * depending on mScanning. Tapping a row the user does not yet hold saves it through DeviceData and
 * sets the result that tells the caller something was added.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.ScanCallback;
import com.synotor.utils.MyLog;

import java.util.ArrayList;

/**
 * Scans for locks in range and lists each with its serial, its signal and whether the user already
 * holds it. A lock not yet held is added as a device from scan; MainActivity then rebuilds its list.
 */
public class AddListActivity extends Activity implements OnClickListener
{
    //扫描时长(毫秒)
    private static final int SCAN_TIME = 5 * 1000;

    private TextView mMark;
    private Button mCancel;
    private ScanListAdapter mAdapter;
    private DeviceData deviceData;
    /**
     * True between a successful scanDevice call and scanEnded; it decides whether the button stops
     * or restarts the scan, and whether onDestroy must stop the SDK scan.
     */
    private boolean mScanning = false;

    /**
     * snList and rssiList are parallel: index i in each describes the same device, so this code
     * appends to both together and clears both together.
     */
    private ArrayList<String> snList = new ArrayList<String>();
    private ArrayList<Integer> rssiList = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dorvolin_activity_scan);

        deviceData = new DeviceData(MyApplication.getInstance());
        mMark = (TextView) findViewById(R.id.activity_scan_tv_mark);
        mCancel = (Button) findViewById(R.id.activity_scan_cancel);
        mCancel.setOnClickListener(this);
        mAdapter = new ScanListAdapter();
        ((ListView) findViewById(R.id.activity_scan_list)).setAdapter(mAdapter);

        // RESULT_CANCELED (MainActivity.RESULT_ERROR) until a lock is added; MainActivity rebuilds
        // its list on either result.
        setResult(RESULT_CANCELED);
        startScan();
    }

    private void startScan()
    {
        // Clearing first drops the previous run's results, so the list shows only what this run
        // finds.
        snList.clear();
        rssiList.clear();
        mAdapter.notifyDataSetChanged();
        // A nonzero return means the scan did not start; the code is shown as a tip and the screen
        // goes straight to its ended state, so the button offers to scan again.
        int ret = LibDevModel.scanDevice(this, true, SCAN_TIME, scanCallback);
        if (ret == 0)
        {
            mScanning = true;
            mMark.setVisibility(View.VISIBLE);
            mMark.setText(R.string.activity_scanning);
            mCancel.setText(R.string.activity_scanning_stop);
        }
        else
        {
            Constants.tips(ret);
            scanEnded();
        }
    }

    private void scanEnded()
    {
        mScanning = false;
        mCancel.setText(R.string.activity_scanning_again);
        // With nothing found, the mark stays visible with the no-device text; otherwise it is
        // hidden and leaves the space to the list.
        if (snList.isEmpty())
        {
            mMark.setText(R.string.no_device_was_scaned);
        }
        else
        {
            mMark.setVisibility(View.GONE);
        }
    }

    private ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(ArrayList<String> deviceList, ArrayList<Integer> rssi)
        {
        }

        @Override
        public void onScanResultAtOnce(final String devSn, final int rssi)
        {
            // The lists and views change only on the UI thread, the same thread the adapter reads
            // them on, whatever thread the SDK calls back on.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // An empty serial marks the end of the scan.
                    if (devSn == null || devSn.length() == 0)
                    {
                        scanEnded();
                    }
                    else if (!snList.contains(devSn))
                    {
                        // Only the first report of a serial is kept, together with its signal at
                        // that moment; later reports of the same serial change nothing.
                        snList.add(devSn);
                        rssiList.add(rssi);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    public void onClick(View v)
    {
        if (mScanning)
        {
            // scanEnded is called here directly, so the button and mark update as soon as the user
            // stops the scan.
            LibDevModel.stopScanDevice();
            scanEnded();
        }
        else
        {
            startScan();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Only a running scan is stopped, so leaving the screen does not leave the SDK scanning
        // for an activity that is gone.
        if (mScanning)
        {
            LibDevModel.stopScanDevice();
        }
        super.onDestroy();
    }

    /**
     * Maps an RSSI value to a text resource: -60 and above is excellent, -61 to -70 good, -71 to
     * -80 medium, below -80 low. For example, -65 fails the first test and passes the second,
     * giving good.
     */
    private static int getSignal(int rssi)
    {
        if (rssi >= -60)
        {
            return R.string.scan_add_device_signal_excellent;
        }
        else if (rssi >= -70)
        {
            return R.string.scan_add_device_signal_good;
        }
        else if (rssi >= -80)
        {
            return R.string.scan_add_device_signal_medium;
        }
        return R.string.scan_add_device_signal_low;
    }

    //将扫描到的设备保存为用户的设备(来源:扫描)
    private void addDevice(String devSn)
    {
        // The device is saved for the logged-in user with scan as its source; the serial is the
        // only device detail known at this point.
        String username = MyApplication.getInstance().getUserName();
        DeviceDom device = new DeviceDom();
        device.setUsername(username);
        device.setDevSn(devSn);
        device.setDevRes(DeviceDom.DEV_FROM_SCAN);
        deviceData.saveDevice(device);
        MyLog.debug("scan device added: " + devSn);
        // RESULT_FIRST_USER replaces the RESULT_CANCELED set in onCreate and tells the caller a
        // lock was added; adding more locks keeps the same result.
        setResult(RESULT_FIRST_USER);
        // The redraw makes getView query the database again, so the row just saved now shows as
        // added.
        mAdapter.notifyDataSetChanged();
    }

    private class ScanListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return snList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return snList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(AddListActivity.this)
                        .inflate(R.layout.item_activity_scanlist, parent, false);
            }
            final String devSn = snList.get(position);
            // Whether the user holds the serial is read from the database each time the row is
            // drawn, not cached in the lists.
            final boolean held = deviceData.isExistDev_sn(
                    MyApplication.getInstance().getUserName(), devSn);
            ((TextView) convertView.findViewById(R.id.tv_activity_scan_dev_name))
                    .setText(getString(R.string.activity_scan_dev_sn) + ": " + devSn);
            ((TextView) convertView.findViewById(R.id.tv_activity_scan_signal))
                    .setText(getSignal(rssiList.get(position)));
            ((TextView) convertView.findViewById(R.id.tv_activity_scan_add))
                    .setText(held ? R.string.scan_add_device_added : R.string.scan_add_device_not_add);
            // A new listener is set every time a recycled view is bound, so a tap acts on the
            // serial and held state of the row now shown.
            convertView.findViewById(R.id.ly_add_device).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A tap on a lock the user already holds does nothing, which keeps the same
                    // serial from being saved twice.
                    if (!held)
                    {
                        addDevice(devSn);
                    }
                }
            });
            return convertView;
        }
    }
}
