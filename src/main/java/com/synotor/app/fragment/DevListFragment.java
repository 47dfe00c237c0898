/*
 * Lists the user's stored devices and moves each one that a Bluetooth scan finds to its sorted
 * place in the list. onActivityCreated loads the stored devices and sets a DeviceListAdapter on
 * the ListView. onResume starts a scan and registers for the reader-changed broadcast, which
 * rebuilds the adapter and scans again; onPause undoes both. Each scan clears scanedDoor, so
 * within one scan each known serial reaches sortList at most once.
 */
package com.synotor.app.fragment;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.adapter.DeviceListAdapter;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.ScanCallback;
import com.synotor.utils.MyLog;

import java.util.ArrayList;

public class DevListFragment extends Fragment {
    /**
     * These lists are static, so they are shared by every instance of the fragment and outlive it;
     * scanedDoor holds the serials already handled in the current scan.
     */
    private static ArrayList<DeviceDom> doorInData = null;
    private static ArrayList<String> scanedDoor = new ArrayList<String>();
    private DeviceData deviceData;

    DeviceListAdapter lockAdapter;
    ListView listView;
    BluetoothManager manager;
    BluetoothAdapter mAdapter;

    private IntentFilter devFilter = new IntentFilter("com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA");

    private BroadcastReceiver devChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            MyLog.Assert(intent != null);
            MyLog.Assert(context != null);
            String action = intent.getAction();
            MyLog.debug("device changed action" + action);
            // The adapter is rebuilt and the scan restarted so the list reflects the changed
            // device set. getView() is used here, and the receiver is only registered between
            // onResume and onPause, while the view exists.
            if (action.equalsIgnoreCase("com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA")) {
                lockAdapter = new DeviceListAdapter(getActivity(), DevListFragment.this);
                listView = (ListView) getView().findViewById(R.id.record_list);
                listView.setAdapter(lockAdapter);
                initBle();

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_locklist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        deviceData = new DeviceData(MyApplication.getInstance());
        String username = MyApplication.getInstance().getUserName();
        doorInData = deviceData.getDeviceList(username);
        lockAdapter = new DeviceListAdapter(getActivity(), this);
        listView = (ListView) getView().findViewById(R.id.record_list);
        listView.setAdapter(lockAdapter);
    }

    private void initBle() {
        getScanList(true);
    }

    /**
     * With false the scan is stopped; with true one is started through LibDevModel with the
     * callback below, passing 7 * 1000 as its time argument. In both cases scanedDoor is cleared
     * first.
     */
    public void getScanList(boolean isScan) {
        scanedDoor.clear();
        if (isScan) {
            LibDevModel.scanDevice(getActivity(), true, 7 * 1000, callback);
        } else {
            LibDevModel.stopScanDevice();
        }
    }

    ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(ArrayList<String> deviceList, ArrayList<Integer> rssi) {

        }

        @Override
        public void onScanResultAtOnce(final String devSn, int rssi) {
            // Serials not stored for the current user are ignored, and a serial already in
            // scanedDoor is skipped, so repeated sightings of one device sort the list once per
            // scan.
            if (deviceData.isExistDev_sn(MyApplication.getInstance().getUserName(), devSn)) {
                if (scanedDoor != null && !scanedDoor.contains(devSn)) {
                    scanedDoor.add(devSn);
                    final DeviceDom deviceScan = deviceData.getDeviceBySn(MyApplication.getInstance().getUserName(),
                            devSn);
                    // The adapter is changed only on the UI thread, and only while the fragment
                    // still has an activity to post to.
                    if (deviceScan != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                lockAdapter.sortList(deviceScan);
                            }
                        });
                    }
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        initBle();
        // Registration here is paired with unregisterReceiver in onPause, so broadcasts are
        // handled only while the fragment is resumed.
        getActivity().registerReceiver(devChangedReceiver, devFilter);
        super.onResume();
    }

    @Override
    public void onPause() {
        if (devChangedReceiver != null) {
            getActivity().unregisterReceiver(devChangedReceiver);
        }
        getScanList(false);
        super.onPause();
    }
}
