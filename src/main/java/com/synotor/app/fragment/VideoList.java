/*
 * Builds the list of video intercoms from the devices stored for the current user and hands it to
 * IntercomDeviceAdapter; the back button just finishes the activity.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.adapter.IntercomDeviceAdapter;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.IntercomDeviceDom;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's video intercoms (stored devices of type DEV_TYPE_DM_MVDP); a tap on a serial
 * opens its stream in VideoRender.
 */
public class VideoList extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videolist);
        findViewById(R.id.img_video_back).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.video_list);
        // The list is read once, in onCreate; devices stored later appear only when the activity
        // is created again.
        listView.setAdapter(new IntercomDeviceAdapter(this, getIntercomList()));
    }

    //从用户的设备中取出可视对讲设备
    private List<IntercomDeviceDom> getIntercomList()
    {
        // Starts empty so the adapter always gets a list, even for a user with no stored devices.
        List<IntercomDeviceDom> intercoms = new ArrayList<IntercomDeviceDom>();
        DeviceData deviceData = new DeviceData(MyApplication.getInstance());
        ArrayList<DeviceDom> devices = deviceData.getDeviceList(MyApplication.getInstance().getUserName());
        // getDeviceList returns null when the user has no devices
        if (devices != null)
        {
            for (DeviceDom device : devices)
            {
                // Only devices whose type equals DeviceDom.DEV_TYPE_DM_MVDP are kept; every other
                // type is skipped.
                if (device.getDevType() == DeviceDom.DEV_TYPE_DM_MVDP)
                {
                    // Only the device name and serial are copied into the new entry.
                    IntercomDeviceDom intercom = new IntercomDeviceDom();
                    intercom.setDevice_name(device.getDevName());
                    intercom.setDevice_sn(device.getDevSn());
                    intercoms.add(intercom);
                }
            }
        }
        return intercoms;
    }
}
