/*
 * Shows the keys a user has sent, one row per record, with receiver, send time, validity, remark
 * and a privilege icon. A long press on a row opens a confirmation dialog. Confirming starts a
 * background thread that posts a DELETE command for that receiver and device to the server. When
 * the server answers with ret 0, the thread deletes the record from local storage. It then removes
 * the record from this adapter's list on the UI thread and refreshes the view. The Activity passed
 * in is used both to build the dialog and to get back onto the UI thread.
 */
package com.synotor.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.SendKeyData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SendKeyRecordDom;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendKeyAdapter extends BaseAdapter{

	private ArrayList<SendKeyRecordDom> recordList = new ArrayList<SendKeyRecordDom>();
	private Activity context;
	private LayoutInflater mInflator;

	/**
	 * A null list leaves the empty default in place. The given list is shared, not copied, so
	 * removals made here also change the caller's list.
	 */
	public SendKeyAdapter(Activity context,ArrayList<SendKeyRecordDom> mList) {
		if(mList != null){
			this.recordList = mList;
		}
		this.context = context;
		mInflator = LayoutInflater.from(context);		
	}
	
	
	public int getCount() {
		return recordList.size();
	}

	@Override
	public Object getItem(int position) {
		return recordList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.item_frag_contactslist, null);
			viewHolder = new ViewHolder();
			viewHolder.item = (LinearLayout)convertView.findViewById(R.id.item_contact_badgeview);
			viewHolder.receiver = (TextView) convertView.findViewById(R.id.frag_msg_name);
			viewHolder.sendTime = (TextView) convertView.findViewById(R.id.frag_msg_time);			
			viewHolder.limit = (TextView) convertView.findViewById(R.id.frag_msg_info);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.frag_img_msg);
			viewHolder.remark = (TextView)convertView.findViewById(R.id.frag_msg_remark);
			convertView.setTag(viewHolder);			
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}	
		
		final SendKeyRecordDom record = recordList.get(position);
		// With a null receiver the name view is not set, so a recycled row keeps its earlier text.
		// Otherwise the row shows "receiver(nickname)".
		if(record.getReceiver() != null){
			String receiver_str = record.getReceiver();
			MyLog.debug(record.toString());
			viewHolder.receiver.setText(receiver_str+"("+record.getNickname()+")");
		}		
		String limit_time = record.getLimitTime();
		String send_time = record.getSendTime();
		String remark = record.getRemark(); 
		int privilege = record.getPrivilege();
		// A missing or empty limit time is shown as the "forever" text; otherwise the limit label
		// is followed directly by the time.
		if(limit_time != null && !limit_time.isEmpty()){			
			viewHolder.limit.setText(MyApplication.getInstance().getResources().getString(R.string.device_limit_limit)+limit_time);
		}else{
			viewHolder.limit.setText(R.string.device_limit_forever);
		}
		if(send_time != null && !send_time.isEmpty()){
			viewHolder.sendTime.setText(send_time);
		}else{
			viewHolder.sendTime.setText(R.string.null_string);
		}
		
		// An empty remark is replaced by the "without" text, so the row always shows "label:
		// value".
		if(remark == null || remark.isEmpty()){
			remark = MyApplication.getInstance().getResources().getString(R.string.without);
		}
		
		viewHolder.remark.setText(
				MyApplication.getInstance().getResources().getString(R.string.mn_tv_lock_send_remark)+": "+remark);
		
		// Privilege 0 shows the layout's own image, also on a recycled row.
		if(privilege != 0){
			// Privilege 1 maps to the super-admin icon, 2 to the admin icon, and any other
			// non-zero value to the plain scanned icon.
			viewHolder.image.setImageResource(getResId(privilege));
		}else{
			viewHolder.image.setImageResource(R.drawable.chat);
		}		
		
		// The listener is replaced on every bind and captures this position's record, so a
		// recycled row always deletes the record it currently shows.
		viewHolder.item.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				
				AlertDialog.Builder deletMsgDialog = new AlertDialog.Builder(context);
				deletMsgDialog.setTitle(R.string.remind);
				deletMsgDialog.setMessage(R.string.remind_of_delete_send_key);
				deletMsgDialog.setPositiveButton(ContentUtils.getEnSureString(),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {								
								// The deletion is only started here; the dialog closes at once
								// while the request still runs.
								deleteDigitalKey(record);
								dialog.dismiss();
							}
						});
				deletMsgDialog.setNegativeButton(R.string.lock_info_input_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
				deletMsgDialog.create().show();					
				return true;
			}
		});	
		
		return convertView;
	}
	
	/**
	 * The network call runs on a new thread. Toasts and any list change are posted back to the
	 * activity's UI thread.
	 */
	private void deleteDigitalKey(final SendKeyRecordDom record){		
		
		Thread deleteKey_th = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json_ret;
				try {
					String url = Constants.SERVER_URL+Constants.COMMANDS_URL;
					JSONObject del_key = new JSONObject();
					String client_id = MyApplication.getInstance().getClientId();
					del_key.put("client_id", client_id);
					del_key.put("resource", "key");
					del_key.put("operation", "DELETE");
					DeviceData deviceData = new DeviceData(MyApplication.getInstance());
					String username = MyApplication.getInstance().getUserName();
					DeviceDom device = deviceData.getDeviceByMac(username, record.getDevMac());
					// Without a saved device for this MAC the serial is null, getData returns
					// null, and no request is sent and no toast is shown.
					JSONArray data = getData(record.getReceiver(), device == null ? null : device.getDevSn());
					if(data == null){
						MyLog.debug("data == null");
					}else{
						del_key.put("data", data);
						json_ret = MyHttpClient.connectPost(url, del_key);
						// A null response or a missing "ret" field is reported as a plain failure.
						// A ret of -1 asks the user to check the network. Any other non-zero ret
						// is shown after the failure text, e.g. ret 3 gives "<failed text>:3".
						if(json_ret != null && !json_ret.isNull("ret")){
							int ret = json_ret.getInt("ret");
							if(ret == 0){
								SendKeyData recordData = new SendKeyData(MyApplication.getInstance());
								// The local record is removed before the UI update. The list
								// itself is only changed on the UI thread, where getView reads it.
								recordData.deleteData(record);								
									context.runOnUiThread(new Runnable() {										
										@Override
										public void run() {
											Toast.makeText(MyApplication.getInstance(), R.string.delete_send_key_success, Toast.LENGTH_SHORT).show();
											recordList.remove(record);
											notifyDataSetChanged();
										}
									});
							}else if(ret == -1){
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MyApplication.getInstance(), R.string.check_network, Toast.LENGTH_SHORT).show();
									}
								});
							}else{
								final String failed_ret = MyApplication.getInstance().getResources()
										.getString(R.string.delete_send_key_failed)+":"+ret;
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MyApplication.getInstance(), failed_ret, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}else{
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MyApplication.getInstance(), R.string.delete_send_key_failed, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (JSONException e) {
					// A JSON error while building or reading the request is only printed; the user
					// sees no message.
					e.printStackTrace();
				}
			}
		});
		deleteKey_th.start();		
	}
	
	/**
	 * Returns null unless both receiver and serial are present. Otherwise it returns a one-element
	 * array holding command id 1, the receiver and the device serial.
	 */
	private JSONArray getData(String receiver,String dev_sn) throws JSONException{
		
		JSONArray data = null;
		
		if(receiver != null && dev_sn != null){
			data = new JSONArray();
			JSONObject json = new JSONObject();
			json.put("comm_id", 1);
			json.put("receiver", receiver);
			json.put("dev_sn", dev_sn);
			data.put(json);
		}
		
		return data;
	}
	
	private int getResId(int privilege){
		
		int id = ContentUtils.getNotScandImg();
		switch (privilege) {
		case 1:
			id = ContentUtils.getSuperAdminScandImg();
			break;
		case 2:
			id = ContentUtils.getAdminScandImg();
			break;
		default:
			id = ContentUtils.getScandImg();
			break;
		}
		
		return id;
		
	}
	
	/**
	 * Caches the row's child views so getView avoids repeated findViewById calls on recycled rows.
	 */
	class ViewHolder {
		LinearLayout item;
		TextView receiver;
		TextView sendTime;
		TextView limit;
		ImageView image;
		TextView remark;		
	}

}
