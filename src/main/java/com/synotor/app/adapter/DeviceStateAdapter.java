/*
 * Lists device status reports, one JSONObject per row carrying dev_sn, door, lock and alarm. Each
 * row shows the locally stored device name when the user has one for that serial, otherwise the
 * serial itself, followed by a sentence built from the three numeric flags.
 */
package com.synotor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateAdapter extends BaseAdapter {
	private LayoutInflater mInflator = null;// 打气筒
	private ArrayList<JSONObject> stateList = new ArrayList<JSONObject>();// 状态列表
	
	/**
	 * The list object is kept as given, not copied, so later changes to the caller's list show up
	 * after notifyDataSetChanged. A null argument returns before the inflater is set.
	 */
	public DeviceStateAdapter(Context context, ArrayList<JSONObject> stateList) {
		if (context == null || stateList == null) {
			return;
		}
		this.stateList = stateList;
		mInflator = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return stateList.size();
	}

	@Override
	public Object getItem(int position) {
		return stateList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null) {
			convertView = mInflator.inflate(R.layout.item_device_state, null);
			viewHolder = new ViewHolder();
			viewHolder.dev_name = (TextView) convertView.findViewById(R.id.item_device_state_dev_name);
			viewHolder.state = (TextView) convertView.findViewById(R.id.item_device_state_content);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.item_device_state_img);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		JSONObject dev_state = stateList.get(position);
		try {
			String dev_sn = dev_state.getString("dev_sn");
			// The name is looked up in the database for every bound row; the first match wins.
			DeviceData deviceData = new DeviceData(MyApplication.getInstance());
			String username = MyApplication.getInstance().getUserName();
			ArrayList<DeviceDom> devList = deviceData.getDeviceList(username, dev_sn);
			String show_name = dev_sn;
			if (devList != null && !devList.isEmpty()) {
				DeviceDom device = devList.get(0);
				String dev_name = device.getDevName();
				show_name = dev_name;
			}
			viewHolder.dev_name.setText(show_name);
			// A missing or non-integer key throws; the exception is caught and printed, so the
			// status text for this row is not set.
			int door = dev_state.getInt("door");
			int lock = dev_state.getInt("lock");
			int alarm = dev_state.getInt("alarm");
			String state = getState(door, lock, alarm);
			viewHolder.state.setText(state);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	class ViewHolder {
		TextView dev_name;
		TextView state;
		ImageView image;
	}

	/**
	 * A value of 0 means open or normal, and any other value means closed or warning. Example:
	 * door 0, lock 1, alarm 0 gives the door label + open, the lock label + closed, and the alarm
	 * label + normal, joined with no separators.
	 */
	private String getState(int door, int lock, int alarm) {
		String door_state = "";
		if (door == 0) {
			door_state = MyApplication.getInstance().getResources().getString(R.string.door_state_open);
		}else {
			door_state = MyApplication.getInstance().getResources().getString(R.string.door_state_close);
		}
		
		String lock_state = "";
		if (lock == 0) {
			lock_state = MyApplication.getInstance().getResources().getString(R.string.lock_state_open);
		}else {
			lock_state = MyApplication.getInstance().getResources().getString(R.string.lock_state_close);
		}
		
		String alarm_state = "";
		if (alarm == 0) {
			alarm_state = MyApplication.getInstance().getResources().getString(R.string.alarm_state_normal);
		}else {
			alarm_state = MyApplication.getInstance().getResources().getString(R.string.alarm_state_warning);
		}
		
		String state = MyApplication.getInstance().getResources().getString(R.string.door_state) 
				+ door_state 
				+ MyApplication.getInstance().getResources().getString(R.string.lock_state)
				+ lock_state
				+ MyApplication.getInstance().getResources().getString(R.string.alarm_state)
				+ alarm_state;
		return state;
	}
}
