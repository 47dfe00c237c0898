/*
 * Fragment that changes the account's login password on the server. The button handler checks the
 * trimmed fields in order: old present, new present, both new entries equal. modifyPwd then posts
 * them with the client id from a background thread. The button stays disabled until the reply, or
 * the lack of one, has been turned into a toast on the UI thread.
 */
package com.synotor.app.task;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 修改登录密码：旧密码、新密码、确认新密码，提交到服务器
 */
public class ModifyPwd extends Fragment {

	private EditText et_old_pwd;
	private EditText et_new_pwd;
	private EditText et_ensure_pwd;
	private Button btn_modify;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_modify_pwd, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		et_old_pwd = (EditText) getView().findViewById(R.id.setting_old_pwd);
		et_new_pwd = (EditText) getView().findViewById(R.id.setting_new_pwd);
		et_ensure_pwd = (EditText) getView().findViewById(R.id.setting_ensure_new_pwd);
		btn_modify = (Button) getView().findViewById(R.id.setting_btn_modify_pwd);
		btn_modify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed, so leading or trailing spaces are never sent and a field of only spaces
				// counts as empty.
				String oldPwd = et_old_pwd.getText().toString().trim();
				String newPwd = et_new_pwd.getText().toString().trim();
				String ensurePwd = et_ensure_pwd.getText().toString().trim();
				if (oldPwd.length() == 0) {
					Toast.makeText(getActivity(), R.string.setting_enter_current_pwd, Toast.LENGTH_SHORT).show();
				} else if (newPwd.length() == 0) {
					Toast.makeText(getActivity(), R.string.setting_enter_new_pwd, Toast.LENGTH_SHORT).show();
				} else if (!newPwd.equals(ensurePwd)) {
					//两次输入的新密码不一致
					Toast.makeText(getActivity(), R.string.setting_compare_pwd, Toast.LENGTH_SHORT).show();
				} else {
					modifyPwd(oldPwd, newPwd);
				}
			}
		});
	}

	private void modifyPwd(final String oldPwd, final String newPwd) {
		// Taken on the main thread before the request, so the background thread never calls
		// getActivity, which returns null once the fragment is detached.
		final Activity activity = getActivity();
		// A disabled button keeps a second request from starting while one runs; it is enabled
		// again in the UI-thread block below.
		btn_modify.setEnabled(false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject json = new JSONObject();
				// Stays at this value when the reply is null, has no "ret", or the JSON step
				// throws, so all of those show the network tip.
				int ret = Constants.NETWORD_SHUTDOWN;
				try {
					json.put("client_id", MyApplication.getInstance().getClientId());
					json.put("old_password", oldPwd);
					json.put("new_password", newPwd);
					JSONObject result = MyHttpClient.connectPost(Constants.SERVER_URL + Constants.MODIFYPWD_URL, json);
					if (result != null && !result.isNull("ret")) {
						ret = result.getInt("ret");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				MyLog.debug("modify pwd ret: " + ret);
				final int tip;
				// Every other server code falls into the generic failure text.
				switch (ret) {
				case Constants.RET_SUCCESS:
					tip = R.string.modify_pwd_success;
					break;
				case Constants.PWD_FAILED:
					tip = R.string.password_wrong;
					break;
				case Constants.CHANGE_PWD_FAILED:
					tip = R.string.failed_to_modify_pwd;
					break;
				case Constants.NETWORD_SHUTDOWN:
					tip = R.string.check_network;
					break;
				default:
					tip = R.string.modify_pwd_failed;
					break;
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						btn_modify.setEnabled(true);
						// The application context is used so the toast does not depend on the
						// fragment's activity still being shown.
						Toast.makeText(MyApplication.getInstance(), tip, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
}
