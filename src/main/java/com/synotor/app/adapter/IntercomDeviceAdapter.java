/*
 * Shows intercom devices by name and serial. Tapping the serial text starts the VideoRender screen
 * with that serial passed under "dev_id".
 */
package com.synotor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.domain.IntercomDeviceDom;
import com.synotor.app.fragment.VideoRender;

import java.util.List;

public class IntercomDeviceAdapter extends BaseAdapter{

	/**
	 * This is the caller's list object, not a copy, and it must be non-null because getCount reads
	 * its size directly.
	 */
	public List<IntercomDeviceDom> devlist = null;
	private Context context = null;
	
	public IntercomDeviceAdapter(Context context,List<IntercomDeviceDom> deviceData){
		this.context = context;
		this.devlist = deviceData;
	}
	
	@Override
	public int getCount() {
		return devlist.size();
	}

	@Override
	public Object getItem(int position) {
		return devlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public List<IntercomDeviceDom> getDevlist() {
		return devlist;
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the view to redraw.
	 */
	public void setDevlist(List<IntercomDeviceDom> devlist) {
		this.devlist = devlist;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView ==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.video_listitem, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.devName = (TextView) convertView.findViewById(R.id.device_name);
			viewHolder.devId = (TextView) convertView.findViewById(R.id.device_id);
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final IntercomDeviceDom intercomDevice = devlist.get(position);
		viewHolder.devName.setText(intercomDevice.getDevice_name());
		viewHolder.devId.setText(intercomDevice.getDevice_sn());
		// A new listener is attached on each bind, so a recycled view opens the device it
		// currently shows, not the one it first held.
		viewHolder.devId.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(IntercomDeviceAdapter.this.context,VideoRender.class);
				intent.putExtra("dev_id", intercomDevice.getDevice_sn());
				context.startActivity(intent);
			}
		});
		return convertView;
	}
	
	class ViewHolder{
		TextView devName;
		TextView devId;
	}
}
