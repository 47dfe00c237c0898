/*
 * Binds a list of door-open records to rows that show a device name, a two-line event time and a
 * fixed lock icon. The constructor takes the list as is and does not copy it. getView reuses row
 * views through a ViewHolder stored in the view's tag. For each row it looks up the user's saved
 * device by the record's MAC address and reformats the record's compact timestamp for display.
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
import com.synotor.app.domain.RecordDom;
import com.synotor.utils.MyLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RecordAdapter extends BaseAdapter{
	
	private ArrayList<RecordDom> recordList = new ArrayList<RecordDom>();
	private LayoutInflater mInflator;

	/**
	 * The list and inflater are only set when both arguments are non-null; otherwise the list
	 * stays the empty default, so getCount reports 0.
	 */
	public RecordAdapter(Context context,ArrayList<RecordDom> mList) {
		if(context != null && mList != null){
			this.recordList = mList;
			this.mInflator = LayoutInflater.from(context);		
		}		
	}
	
	public int getCount() {
		return recordList.size();
	}

	public Object getItem(int position) {
		return recordList.get(position);
	}

	/**
	 * The position is the row id, so ids are not stable when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public RecordDom getRecord(int position){
		return recordList.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		// A new row is inflated only when there is no recycled view; a recycled view already
		// carries its ViewHolder in its tag.
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.item_frag_open_record, null);
			viewHolder = new ViewHolder();
			viewHolder.dev_name = (TextView) convertView.findViewById(R.id.item_record_dev_name);
			viewHolder.eventTime = (TextView) convertView.findViewById(R.id.item_record_event_time);		
			viewHolder.image = (ImageView) convertView.findViewById(R.id.item_record_img_lock);			
			convertView.setTag(viewHolder);			
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		RecordDom record = getRecord(position);
		String username = MyApplication.getInstance().getUserName();
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		DeviceDom device = deviceData.getDeviceByMac(username, record.getDevMac());
		// The serial number is the fallback label, used when no saved device matches the current
		// user and this MAC.
		String show_name = record.getDevSn();
		if(device != null){
			show_name = device.getDevName();
		}
		viewHolder.dev_name.setText(show_name);
		String event_time = record.getEventTime();	
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.getDefault());
		SimpleDateFormat sdf_set = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
		// If the time is null or fails to parse, the time view is not set and keeps whatever text
		// it already had.
		if(event_time != null){
			Date date;
			try {
				date = sdf_set.parse(event_time);
				String operation_time = sdf.format(date);
				// The formatted string has the form "yyyy/MM/dd HH:mm:ss", so the first 10
				// characters are the date and index 11 skips the space, leaving "HH:mm:ss". The
				// row then shows the date, a newline, the time and a tab.
				String yearMonDay = operation_time.substring(0, 10);
				String hourMinSec = operation_time.substring(11);	
				String show_time = yearMonDay+"\n"+hourMinSec+"\t";
				MyLog.debug(show_time);			
				viewHolder.eventTime.setText(show_time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}		
		viewHolder.image.setImageResource(R.drawable.lock_scaned);
		
		return convertView;
	}
	class ViewHolder {		
		TextView dev_name;
		TextView eventTime;
		ImageView image;
	}

}
