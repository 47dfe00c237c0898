/*
 * Backs the door list: it loads the current user's stored devices as unscanned rows, moves a
 * device into the scanned group when sortList reports it, and turns a row tap into an open
 * request. A tap first checks that Bluetooth is on, then the device's enable value: 1 or 2 blocks
 * the open, and 2 offers to delete the device. Only when no open is pending does it pass an Intent
 * with serial and MAC, plus a callback, to the static touch listener. The pressed flag, listener
 * and upload-record helper are static, so every instance shares them. The callback runs on the UI
 * thread, clears the flag, saves an open record and, on an unregistered-user result, posts a
 * delete request to the server.
 */
package com.synotor.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.activity.DeviceInfoActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.fragment.DevListFragment;
import com.synotor.app.task.MyHttpClient;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;
import com.synotor.utils.UploadRecordUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListAdapter extends BaseAdapter{
	// 待发现门禁是否扫描过了
	private static final boolean SCANED_NULL = false;
	private static final boolean SCANED = true;
	/**
	 * Request code sent with the system Bluetooth-enable prompt; the answer comes back through the
	 * hosting activity's onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Static, so one flag guards every row and instance: while set, a tap only shows the "opening"
	 * toast. The open callback, a row without a MAC or setButton clears it.
	 */
	public static boolean pressed = false;// 打开门禁按钮是否被按下

	private Activity act = null;
	private LayoutInflater mInflator = null;
	BluetoothAdapter mAdapter = null;
	BluetoothManager manager;
	/**
	 * Holds scanned rows first, then unscanned ones. sortList swaps in a new list object, so a
	 * reference taken earlier stops tracking the adapter.
	 */
	public ArrayList<SortDev> devList = new ArrayList<SortDev>();// 设备列表
	/**
	 * Static and set through setTouchListener; it must be set before any open tap, since the click
	 * handler calls it without a null check.
	 */
	private static onTouchListener mListener;// 点击列表的监听
	private static String currentOpenDevSn = null;
	/**
	 * Replaced by a new instance on every open tap; the callback reads this static field when it
	 * runs, so it writes to whichever instance the latest tap created.
	 */
	private static UploadRecordUtil uploadUtil;
	private DevListFragment fragment;
	private DeviceData deviceData;

	public static UploadRecordUtil getUploadUtil() {
		return uploadUtil;
	}

	public static void setUploadUtil(UploadRecordUtil uploadUtil) {
		DeviceListAdapter.uploadUtil = uploadUtil;
	}
	
	/**
	 * Each stored device for the logged-in user becomes one unscanned row. A null or empty result
	 * from the database leaves the list empty.
	 */
	public DeviceListAdapter(Activity act, DevListFragment fragment) {
		MyLog.Assert(act != null);
		MyLog.Assert(fragment != null);
		this.act = act;
		this.fragment = fragment;
		mInflator = LayoutInflater.from(act);
		manager = (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = manager.getAdapter();
		deviceData = new DeviceData(MyApplication.getInstance());
		String username = MyApplication.getInstance().getUserName();
		ArrayList<DeviceDom> devSnList = deviceData.getDeviceList(username);
		if (devSnList != null && !devSnList.isEmpty()) {
			for (DeviceDom device : devSnList) {
				SortDev sortDev = new SortDev(device, SCANED_NULL);
				devList.add(sortDev);
			}
		}
	}

	/**
	 * Rebuilds the list as scanned rows, then the given device marked scanned, then unscanned
	 * rows, dropping any row with the same serial. Example: [A scanned, B, C] and a scan of C
	 * gives [A, C scanned, B]. The device is inserted even if no stored row matched it. Nothing
	 * happens when the list is empty, so a scan only takes effect once stored devices exist.
	 */
	public void sortList(DeviceDom device) {
		if (device == null || device.getDevSn() == null || devList == null || devList.isEmpty()) {
			return;
		}
		SortDev scanDoor = new SortDev(device, SCANED);
		ArrayList<SortDev> temp_list = new ArrayList<SortDev>();
		// 扫描过的设备排在前面，排除与当前设备重复的
		for(SortDev door: devList) {
			if (door.scaned && !door.device.getDevSn().equals(device.getDevSn())) {
				temp_list.add(door);
			}
		}
		temp_list.add(scanDoor);
		for(SortDev door: devList) {
			if (!door.device.getDevSn().equals(device.getDevSn()) && !door.scaned) {
				temp_list.add(door);
			}
		}
		devList = new ArrayList<SortDev>(temp_list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devList.size();
	}

	@Override
	public Object getItem(int position) {
		return devList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private SortDev getDev(int position) {
		return devList.get(position);
	}
	
	/**
	 * Picks the icon from privilege (1, 2, anything else) and the scanned flag. Each branch
	 * overwrites the initial value, which only stands if no branch assigns.
	 */
	private int getResId(SortDev dev_sort) {
		
		int id = ContentUtils.getNotScandImg();
		switch (dev_sort.device.getPrivilege()) {
		// 超级管理员
		case 1:
			if (dev_sort.scaned) {
				id = ContentUtils.getSuperAdminScandImg();
			}else {
				id = ContentUtils.getSuperAdminNotScandImg();
			}
			break;
		// 管理员
		case 2:
			if (dev_sort.scaned) {
				id = ContentUtils.getAdminScandImg();
			}else {
				id = ContentUtils.getAdminNotScandImg();
			}
			break;
		// 普通用户
		default:
			if (dev_sort.scaned) {
				id = ContentUtils.getScandImg();
			}else {
				id = ContentUtils.getNotScandImg();
			}
			break;
		}
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.item_frag_locklist, null);
			viewHolder = new ViewHolder();
			viewHolder.devName = (TextView) convertView
					.findViewById(R.id.frag_lock_info);
			viewHolder.item = (LinearLayout) convertView
					.findViewById(R.id.frag_item);
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.frag_img_lock);
			viewHolder.devInfoImage = (ImageView) convertView
					.findViewById(R.id.frag_img_lock_info);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final SortDev dev_sort = getDev(position);
		final int dev_type = dev_sort.device.getDevType();
		final String dev_sn = dev_sort.device.getDevSn();
		String dev_name = dev_sort.device.getDevName();
		viewHolder.devName.setText(dev_name);
		int id = getResId(dev_sort);
		// A recycled row keeps its old text colour, so both branches set it. Scanned rows, or rows
		// whose icon resolved to open_blue, get the highlight colour.
		if (id == R.drawable.open_blue || dev_sort.scaned) {
			int highlightcolor = MyApplication.getInstance().getResources().getColor(R.color.main_highlight_textcolor);
			viewHolder.devName.setTextColor(highlightcolor);
		}else {
			int maintextcolor = MyApplication.getInstance().getResources().getColor(R.color.main_textcolor);
			viewHolder.devName.setTextColor(maintextcolor);
		}
		viewHolder.image.setImageResource(id);
		viewHolder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or disabled Bluetooth adapter skips every check below and only asks the
				// user to turn Bluetooth on.
				if (mAdapter != null && mAdapter.isEnabled()) {
					fragment.getScanList(false);
					MyLog.debug("touch:" + dev_sort.device.toString());
					if (dev_sort.device.getEnable() == 1) {
						Toast.makeText(act, R.string.unreach_the_useful_time,
								Toast.LENGTH_SHORT).show();
					} else if (dev_sort.device.getEnable() == 2) {
						AlertDialog.Builder deletMsgDialog = new AlertDialog.Builder(
								act);
						deletMsgDialog.setTitle(R.string.remind);
						deletMsgDialog
								.setMessage(R.string.out_of_limit_date);
						deletMsgDialog.setPositiveButton(ContentUtils.getEnSureString(),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										String username = MyApplication.getInstance().getUserName();
										deviceData.deleteDevice(username, dev_sort.device);
										// SortDev does not override equals, so this removes this
										// exact row object. The database delete goes by user name
										// and device.
										devList.remove(dev_sort);
										notifyDataSetChanged();
										dialog.dismiss();
									}
								});
						deletMsgDialog.setNegativeButton(R.string.lock_info_input_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						deletMsgDialog.create().show();
					} else {
						MyLog.debug("open:" + dev_type);
						// Type 4 rows are not opened. Every stored record with this serial is
						// saved as type 2, the row object is updated to match, and the list is
						// redrawn.
						if (dev_type == 4) {
							ArrayList<DeviceDom> deviceList = deviceData.getDeviceList(MyApplication.getInstance().getUserName(), dev_sn);
							for (DeviceDom dev : deviceList) {
								dev.toString();
								dev.setDevType(2);
								deviceData.saveDevice(dev);
							}
							dev_sort.device.setDevType(2);
							notifyDataSetChanged();
							return;
						}
						
						MyLog.debug("open:" + dev_type);
						if (!pressed) {
							MyLog.debug("open:" + dev_type);
							// Created before the request is sent. setResult may be called off the
							// UI thread, so all handling is posted to the activity's UI thread.
							LibInterface.ManagerCallback openCallback = new LibInterface.ManagerCallback() {
	
								@Override
								public void setResult(final int result, Bundle bundle) {
									act.runOnUiThread(new Runnable(){
										@Override
										public void run() {
											pressed = false;
											// The record is keyed by the tapped device's MAC and
											// saved at the end whatever the result. The op result is
											// set to 0 only on success.
											uploadUtil.setRecord(dev_sort.device.getDevMac());
											// On success, types 1 and 9 show a plain success toast
											// and other types go through Constants.tips. On
											// failure, the user-not-registered code also starts
											// the cloud-backup delete for this serial.
											if (result == 0) {
												if (dev_type == 1 || dev_type == 9) {
													ToastUtil.showToast(MyApplication.getInstance(), R.string.operation_success);
												}else {
													Constants.tips(result);
												}
												
												uploadUtil.setOpRet(0);
											}else {
												Constants.tips(result);
												// 钥匙失效时删除云备份
												if (result == Constants.RESULT_CALLBACK_ERROR_USER_NOT_REG) {
													String dev_sn = dev_sort.device.getDevSn();
													DeviceListAdapter.this.deleteDevice(dev_sn);
												}
											}
											uploadUtil.saveRecord();
	
										}
									});
								}
	
							};
							// The flag is set before the MAC check, so the null-MAC branch has to
							// clear it again or every later tap would only show the opening toast.
							uploadUtil = new UploadRecordUtil();
							pressed = true;
							Intent intent = new Intent();
							String mac = dev_sort.device.getDevMac();
							String dev_key = dev_sort.device.getDevPassword();
							MyLog.debug("dev_key" + dev_key);
							if (mac == null) {
								MyLog.debug("open mac null");
								pressed = false;
								ToastUtil.showToast(MyApplication.getInstance(), R.string.open_failed);
							} else {
								// 待打开的门禁保存在intent中
								intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN",dev_sn);
								intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC",mac);
								// Only this path leaves pressed set; it stays set until the
								// callback runs or setButton is called.
								mListener.onTouch(intent, openCallback);
							}
						} else {
							ToastUtil.showToast(MyApplication.getInstance(), R.string.opening);
						}
					}
				} else {
					// 打开蓝牙
					Intent enable_ble = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					act.startActivityForResult(enable_ble, REQUEST_ENABLE_BT);
				}
			}
		});
		// Starts the info screen for a result with request code 0, passing serial, MAC and type
		// under the same keys the open intent uses.
		viewHolder.devInfoImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(act, DeviceInfoActivity.class);
				intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN", dev_sn);
				intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC", dev_sort.device.getDevMac());
				intent.putExtra("com.synotor.app.domain.DeviceDom.DEVICE_TYPE", dev_type);
				act.startActivityForResult(intent, 0);
			}
		});
		return convertView;
	}

	class ViewHolder {
		LinearLayout item;
		ImageView image;
		ImageView devInfoImage;
		TextView devName;
	}
	/**
	 * Pairs a stored device with whether a scan has reported it. Only sortList creates rows with
	 * the flag set.
	 */
	public class SortDev {
		DeviceDom device = null;
		boolean scaned = false;
		public SortDev (DeviceDom device, boolean scaned) {
			this.device = device;
			this.scaned = scaned;
		}
	}
	
	// 当点击列表时的监听接口
	public interface onTouchListener {
		// 点击时间，返回结果
		void onTouch(Intent intent, LibInterface.ManagerCallback callback);
	}

	// 当点击列表时的监听初始化
	public static void setTouchListener(onTouchListener listener) {
		// One static listener serves every adapter instance; a later call replaces the earlier
		// listener.
		mListener = listener;
	}

	public static void setButton() {
		pressed = false;
	}
	
	//删除云备份
	private void deleteDevice(final String dev_sn) {
		// Runs on its own thread because it makes a network call. The body is a DELETE command on
		// the "key" resource, with one data entry built by getDelData. A JSONException is only
		// printed, and the post's outcome is not checked.
		Thread deletebackup_th = new Thread(new Runnable(){

			@Override
			public void run() {
				JSONObject json = new JSONObject();
				String client_id = MyApplication.getInstance().getClientId();
				String username = MyApplication.getInstance().getUserName();
				try {
					json.put("client_id", client_id);
					json.put("resource", "key");
					json.put("operation", "DELETE");
					
					JSONArray data = getDelData(username, dev_sn);
					json.put("data", data);
					String del_url = Constants.SERVER_URL + Constants.COMMANDS_URL;
					MyHttpClient.connectPost(del_url, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
 		deletebackup_th.start();
	}
	
	/**
	 * Builds a one-element array: comm_id 1, the device serial, and the current user name as
	 * receiver.
	 */
	protected JSONArray getDelData(String username, String dev_sn) throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray data = new JSONArray();
		json.put("comm_id", 1);
		json.put("dev_sn", dev_sn);
		json.put("receiver", username);
		data.put(json);
		return data;
	}

}
