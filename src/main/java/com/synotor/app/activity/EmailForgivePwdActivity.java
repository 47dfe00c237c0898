/*
 * Takes an email address and posts it, with the access token, to the server's forgot-password URL
 * on a background thread, then maps the JSON ret code to a toast on the UI thread. The submit
 * button is disabled while the request runs and enabled again once a reply, or no reply, comes
 * back. Only a zero ret closes the screen.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forgot password by mail: the server mails a new password to the account's address.
 */
public class EmailForgivePwdActivity extends Activity {
	private EditText et_email;
	private Button bt_submit;
	private ImageView iv_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_email_findpswd);
		et_email = (EditText) findViewById(R.id.et_captcha_email);
		bt_submit = (Button) findViewById(R.id.bt_captcha_email_submit);
		iv_back = (ImageView) findViewById(R.id.img_captcha_email_back);

		bt_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank input, including input of only spaces, is refused before any request; the
				// trimmed address is what gets sent.
				if (et_email.getText().toString().trim().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.please_input_email, Toast.LENGTH_SHORT).show();
				} else {
					findPassword(Constants.SERVER_URL + Constants.FORGOTPWD_URL, et_email.getText().toString().trim());
				}
			}
		});
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void findPassword(final String forgot_url, String email) {
		final JSONObject json = new JSONObject();
		try {
			// A JSONException here is only printed, and the request is still sent with whatever
			// fields were added.
			json.put("access_token", ContentUtils.getAccessToken());
			json.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Disabling submit until the reply is handled keeps a second tap from sending a second
		// request.
		bt_submit.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The network call runs off the UI thread; its result goes back to the UI thread
				// for the toast and the button.
				final JSONObject forgot_ret = MyHttpClient.connectPost(forgot_url, json);
				MyLog.debug("forgot_ret: " + forgot_ret);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bt_submit.setEnabled(true);
						// A null reply, or one without a ret value, counts as no answer from the
						// server.
						if (forgot_ret == null || forgot_ret.isNull("ret")) {
							Toast.makeText(getApplicationContext(), R.string.server_not_react, Toast.LENGTH_SHORT).show();
							return;
						}
						int ret = forgot_ret.optInt("ret", -1);
						if (ret == 0) {
							// the new password is in the mail
							Toast.makeText(getApplicationContext(), R.string.operation_success, Toast.LENGTH_SHORT).show();
							finish();
						} else if (ret == Constants.ACCOUNT_NO_EXIST) {
							Toast.makeText(getApplicationContext(), R.string.check_user, Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.NETWORD_SHUTDOWN) {
							Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
