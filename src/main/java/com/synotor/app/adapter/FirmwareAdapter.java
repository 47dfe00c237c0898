/*
 * Lists firmware names and labels each row's button as either downloaded or available for
 * download. The constructor reads the local file map once through File.list and gathers its
 * values. A row counts as downloaded when its name string equals one of those values.
 */
package com.synotor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.upgradeutil.data.File;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class FirmwareAdapter extends BaseAdapter{
	private LayoutInflater mInflator = null;// 打气筒
	private ArrayList<String> firmList;// 固件列表
	private Map filesMap;
	private ArrayList<String> locaFirmList;
	
	/**
	 * A null context or list returns early, and getCount then reports 0.
	 */
	public FirmwareAdapter(Context context, ArrayList<String> firmList) {
		if (context == null || firmList == null) {
			return;
		}
		this.firmList = firmList;
		mInflator = LayoutInflater.from(context);
		getLocaFirm();
	}
	
	/**
	 * Only the map's values are collected, not its keys. If File.list returns null, locaFirmList
	 * keeps its earlier value, which is null on the first call. The method is public, so it can be
	 * called again to refresh the labels before notifyDataSetChanged.
	 */
	public void getLocaFirm(){
		filesMap = File.list(); //存储所有文件名以及所在路径存在map中	
		if(filesMap!=null){
			locaFirmList = new ArrayList<String>();
			Iterator it = filesMap.entrySet().iterator();
	        while(it.hasNext()){
	        	Map.Entry fileMap = (Map.Entry) it.next();
	        	locaFirmList.add((String) fileMap.getValue());
	        }
		}
	}
	@Override
	public int getCount() {
		return firmList == null ? 0 : firmList.size();
	}

	@Override
	public Object getItem(int position) {
		return firmList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getFirmware(int position) {
		return firmList.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null) {
			convertView = mInflator.inflate(R.layout.adapter_firmware_list, null);
			viewHolder = new ViewHolder();
			viewHolder.firm_name = (TextView) convertView.findViewById(R.id.item_firmware_name);
			viewHolder.downloadBtn = (Button) convertView.findViewById(R.id.item_firmware_download);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String firmware = getFirmware(position);
		viewHolder.firm_name.setText(firmware);
		// The button label is set in both branches, so a recycled row never keeps the previous
		// row's state.
		if(locaFirmList!=null && locaFirmList.contains(firmware)){
			viewHolder.downloadBtn.setText(MyApplication.getInstance().getResources().getString(R.string.upgrade_downloaded_firmware));
		}else {
			viewHolder.downloadBtn.setText(MyApplication.getInstance().getResources().getString(R.string.upgrade_download_firmware));
		}
		return convertView;
	}
	
	class ViewHolder {
		TextView firm_name;
		Button downloadBtn;
	}
}
