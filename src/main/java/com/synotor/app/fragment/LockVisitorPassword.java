/*
 * Fetches a visitor password for one device from the server and shows it on the page. The button
 * reads the device SN from the fragment arguments at click time, getPassword posts the request on
 * a new thread, and the reply is applied to the text view back on the activity's UI thread.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.task.MyHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Visitor password of one device (DeviceDom.DEVICE_SN in the arguments): the button asks the
 * server for a temporary password and the page shows it.
 */
public class LockVisitorPassword extends Fragment {
	private TextView tv_visitor_pwd;
	private Button bt_visitor_getpwd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.manage_lock_visitor, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tv_visitor_pwd = (TextView) getView().findViewById(R.id.tv_visitor_pwd);
		bt_visitor_getpwd = (Button) getView().findViewById(R.id.bt_visitor_getpwd);
		bt_visitor_getpwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without arguments the SN is null; org.json's put then leaves dev_sn out of the
				// request instead of failing.
				String dev_sn = getArguments() == null ? null : getArguments().getString(DeviceDom.DEVICE_SN);
				getPassword(getActivity(), dev_sn);
			}
		});
	}

	/** 向服务器申请访客密码 (pwd_type 1: 密码) */
	private void getPassword(final Activity activity, final String dev_sn) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				JSONObject ret_json = null;
				try {
					json.put("client_id", MyApplication.getInstance().getClientId());
					json.put("resource", "password");
					json.put("operation", "POST");
					JSONObject data = new JSONObject();
					data.put("dev_sn", dev_sn);
					data.put("pwd_type", 1);
					json.put("data", data);
					ret_json = MyHttpClient.connectPost(Constants.SERVER_URL + Constants.COMMANDS_URL, json);
				} catch (JSONException e) {
					// A JSON error leaves ret_json null, so the UI step reports it the same way as
					// no server reply.
					e.printStackTrace();
				}
				final JSONObject ret = ret_json;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Three outcomes: no reply or no ret field means the server did not
						// answer; a non-zero ret or a missing pwd shows the code, e.g. "ret5", or
						// "ret0" when only pwd is absent; otherwise the password replaces the
						// text.
						if (ret == null || ret.isNull("ret")) {
							Toast.makeText(MyApplication.getInstance(), R.string.server_not_react, Toast.LENGTH_SHORT).show();
						} else if (ret.optInt("ret") != 0 || ret.isNull("pwd")) {
							Toast.makeText(MyApplication.getInstance(), "ret" + ret.optInt("ret"), Toast.LENGTH_SHORT).show();
						} else {
							tv_visitor_pwd.setText(ret.optString("pwd"));
						}
					}
				});
			}
		}).start();
	}
}
