/*
 * Lets the user pick a firmware file for a device upgrade. onCreate reads the device serial and
 * MAC from the intent, looks up the matching DeviceDom for the current user, then fills the list
 * with the values returned by File.list(), sorted. Tapping a name opens DeviceActivity with the
 * serial, MAC and file name. A long press offers to delete that name under the external-storage
 * "/Suota" folder; the deletion runs on a worker thread and the list is then rebuilt. The search
 * button is hidden, but its handler would open SearchFirmwareAndDownload with the device type.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.upgradeutil.DeviceActivity;
import com.synotor.app.upgradeutil.data.File;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.DmUtil;
import com.synotor.utils.ToastUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * 固件文件
 */
public class FirmwareFile extends Activity implements AdapterView.OnItemClickListener {
	
	public ListView fileListView;
	ArrayAdapter<String> mArrayAdapter;
	/**
	 * This is a raw map from File.list(), and only its values, cast to String, are used as display
	 * names. It is refreshed on every setArrayAdapter call.
	 */
	Map filesMap;
	private ImageButton  mBack;
	private TextView     mTitle;
	private Button       mSearch;
	private AlertDialog.Builder alertDialogBuilder;
	private AlertDialog alertDialog;
	private String fileName;
	private DeviceDom device;
	/**
	 * Both values are forwarded unchanged to DeviceActivity in onItemClick.
	 */
	private String dev_sn,dev_mac;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_firmware_file);
			Intent intent = getIntent();
			dev_sn = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
			dev_mac = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");
			DeviceData deviceData = new DeviceData(MyApplication.getInstance());
			String username = MyApplication.getInstance().getUserName();
			// device may be null; only the search button handler checks it.
			device = deviceData.getDevice(username, dev_sn, dev_mac);
			initView ();
			initFileList();
		}
		 /**
		  * 初始化视图
		  */
		 private void initView(){
			mTitle = (TextView) findViewById(R.id.ib_frag_title);
			mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
			mSearch = (Button) findViewById(R.id.search_firmware_btn);
			mTitle.setText(R.string.upgrade_select_firmware);
			mBack.setVisibility(View.VISIBLE);
			// The search button is hidden, so its listener below only fires if its visibility is
			// changed elsewhere.
			mSearch.setVisibility(View.INVISIBLE);
			alertDialogBuilder = new AlertDialog.Builder(FirmwareFile.this);
			mBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			mSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(FirmwareFile.this, SearchFirmwareAndDownload.class);
					if(device == null){
						ToastUtil.showToast(FirmwareFile.this, R.string.device_not_exist);
					}else{
						intent.putExtra("devType", device.getDevType());
						startActivity(intent);
					}
				}
			});
		 }
	 
	 /**
	  * 初始化文件列表
	  */
	 private void initFileList(){
		fileListView = (ListView) this.findViewById(R.id.file_list);
		mArrayAdapter = new ArrayAdapter<String>(this,  android.R.layout.simple_list_item_1);
		// When no files are found, the adapter and click listeners are never attached, and
		// setArrayAdapter has already shown the no-firmware toast.
		if(setArrayAdapter()){
			fileListView.setAdapter(mArrayAdapter);
			fileListView.setOnItemClickListener(this);
			fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// The full path is the external storage directory plus "/Suota/" plus the
					// shown name, so a name "fw.img" becomes ".../Suota/fw.img".
					String deleteFileName = Environment.getExternalStorageDirectory().getAbsolutePath() +
							"/Suota"+"/"+mArrayAdapter.getItem(position);
					showDeleteDialog(deleteFileName);
					return true;
				}
			});
		}
	 }
	 /**
	  * 显示删除对话框
	  */
	 private void showDeleteDialog(final String deleteFileName){
			// The shared builder is reused, so each call resets the title and both buttons and
			// then creates a new dialog bound to the given path.
			alertDialogBuilder.setTitle(R.string.upgrade_delete_firmware);
			alertDialogBuilder.setPositiveButton(ContentUtils.getEnSureString(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Thread deleteFileThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// The delete runs off the main thread, and its result only chooses
							// which toast is shown.
							final boolean ret = DmUtil.DeleteFolder(deleteFileName);
							FirmwareFile.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(ret){
										ToastUtil.showToast(FirmwareFile.this, R.string.upgrade_delete_seccess);
									}else{
										ToastUtil.showToast(FirmwareFile.this, R.string.upgrade_delete_fail);
									}
									// The adapter is cleared first because setArrayAdapter
									// appends. If the last file was removed, setArrayAdapter
									// toasts and returns false, but the adapter stays attached and
									// shows an empty list.
									mArrayAdapter.clear();
									setArrayAdapter();
									mArrayAdapter.notifyDataSetChanged();
								}
							});
						}
					});
					deleteFileThread.start();
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	 }
	 /**
	  * @return boolean
	  */
	 private boolean setArrayAdapter(){
		 // A null map returns false with a toast. Otherwise the values are appended and sorted
		 // with String.compareTo, which is case-sensitive, so "B.img" comes before "a.img". The
		 // method returns false with a toast if the list is still empty.
		 filesMap = File.list();
		 if(filesMap != null){
			Iterator it = filesMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry) it.next();
				mArrayAdapter.add((String) entry.getValue());
			}
			mArrayAdapter.sort(new Comparator<String>() {
				@Override
				public int compare(String arg0, String arg1) {
					return arg0.compareTo(arg1);
				}
			});
			 if(mArrayAdapter.getCount() == 0){
				ToastUtil.showToast(FirmwareFile.this, R.string.upgrade_no_firmware);
				return false;
			 }
		 }else{
			 ToastUtil.showToast(FirmwareFile.this, R.string.upgrade_no_firmware);
			 return false;
		 }
		 return true;
	 }
	 @Override
	 public void onItemClick(AdapterView<?> parent, View view, int position,
			 long id) {
		 // This is the display name only, not the full path; DeviceActivity receives it as
		 // "FileName".
		 fileName = mArrayAdapter.getItem(position);
		 Intent intent = new Intent(FirmwareFile.this, DeviceActivity.class);
		 intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN", dev_sn);
		 intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC", dev_mac);
		 intent.putExtra("FileName", fileName);
		 startActivity(intent);
	 }
	
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 
	 }
	 @Override
	protected void onPause() {
		super.onPause();
	}
}
