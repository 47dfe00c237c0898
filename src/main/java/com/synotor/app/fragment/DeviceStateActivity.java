/*
 * Fetches and lists the status of devices for the current client. onCreate sets up the views
 * first, then setDeviceState builds a JSON "status" GET request and posts it on a worker thread
 * through MyHttpClient.connectPost while a spinner dialog is shown. The reply is handed back to
 * the UI thread, where its "ret" and "data" fields decide between filling the ListView with a
 * DeviceStateAdapter and showing a toast. getStateList turns the reply's JSON array into the list
 * the adapter takes.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.adapter.DeviceStateAdapter;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 设备状态信息
 */
public class DeviceStateActivity extends Activity{

	private ListView listview;
	private ImageButton mBack;
	private TextView mTitle;
	private ImageButton mScan;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_device_statelist);
		// initView assigns listview and mBack, so it must run before setDeviceState and before the
		// listener below; both fields are null until then.
		initView();
		setDeviceState();
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setDeviceState() {
		final ProgressDialog dialog = new ProgressDialog(DeviceStateActivity.this);
		dialog.setMessage(MyApplication.getInstance().getResources().getString(R.string.acquiring_device_state));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		// The HTTP call runs off the main thread, and only the view work is posted back with
		// runOnUiThread.
		Thread devState_th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String client_id = MyApplication.getInstance().getClientId();
				JSONObject state_json = new JSONObject();
					try {
						state_json.put("client_id", client_id);
						state_json.put("resource", "status");
						state_json.put("operation", "GET");
						// get_all is sent as the string "true" rather than a boolean, together
						// with an empty "data" array.
						state_json.put("get_all", "true");
						JSONArray data = new JSONArray();
						state_json.put("data", data);
						final String url = Constants.SERVER_URL+Constants.COMMANDS_URL;
						// state_ret may be null, and the UI branch below treats a null reply the
						// same as a reply without "ret".
						final JSONObject state_ret = MyHttpClient.connectPost(url, state_json);
						dialog.dismiss();
						DeviceStateActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// There are three outcomes. ret 0 with "data" present fills
									// the list, ret -1 shows the check-network toast, and anything
									// else, including ret 0 without "data", shows the
									// nothing-acquired toast.
									if(state_ret == null || state_ret.isNull("ret")){
										Toast.makeText(DeviceStateActivity.this, R.string.acquired_nothing_state, Toast.LENGTH_SHORT).show();
									}else{
										MyLog.debug("deivce_state_ret:"+state_ret.toString());
										int ret = state_ret.getInt("ret");
										if(ret == 0 && !state_ret.isNull("data")){
											JSONArray data = state_ret.getJSONArray("data");
											ArrayList<JSONObject> stateList = getStateList(data);
											DeviceStateAdapter adapter = new DeviceStateAdapter(DeviceStateActivity.this, stateList);
											listview.setAdapter(adapter);
										}else if(ret == -1){
											Toast.makeText(DeviceStateActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
										}else{
											Toast.makeText(DeviceStateActivity.this, R.string.acquired_nothing_state, Toast.LENGTH_SHORT).show();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		});
		devState_th.start();
		
	}

	/**
	 * Copies each array element in index order, and an empty array gives an empty list. A
	 * non-object element throws JSONException, which the caller's handler catches, so no adapter
	 * is set.
	 */
	private ArrayList<JSONObject> getStateList(JSONArray data) throws JSONException {
		ArrayList<JSONObject> stateList = new ArrayList<JSONObject>();
		for(int i=0; i < data.length(); i++){
			JSONObject state = data.getJSONObject(i);
			stateList.add(state);
		}
		return stateList;
	}

	/**
	 * 初始化视图
	 */
	private void initView(){
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mTitle = (TextView) findViewById(R.id.ib_frag_title);
		mScan = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		listview = (ListView) findViewById(R.id.device_state_list);
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.frag_setting_device_state);
		// INVISIBLE hides the scan button but keeps its space in the layout, unlike GONE.
		mScan.setVisibility(View.INVISIBLE);
	}
}
