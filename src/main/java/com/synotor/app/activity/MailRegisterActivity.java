/*
 * Collects email, nickname and password for a new account and checks them on screen. It then posts
 * them as JSON to the users endpoint with method=email. The click handler checks fields in a fixed
 * order and shows only the first failing message, so only a fully valid form reaches
 * emailRegister. The request runs on a new thread that reads the text fields again. The numeric
 * ret code in the reply either opens EmailActivateActivity and closes this screen or picks one
 * toast.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * 
 * ClassName：邮箱注册界面
 * 
 ********************************************************************************/
public class MailRegisterActivity extends Activity {

	private EditText emailEdit = null;
	private EditText nickEdit = null;
	private EditText pswdEdit = null;
	private EditText ensureEdit = null;
	private Button submitBtn = null;

	/**
	 * The query string selects email registration; this same URL is handed to emailRegister as its
	 * argument.
	 */
	final String register_url = Constants.SERVER_URL + Constants.USERS_URL + "?method=email";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_mail_register);
		emailEdit = (EditText) findViewById(R.id.et_email);
		nickEdit = (EditText) findViewById(R.id.et_nick);
		pswdEdit = (EditText) findViewById(R.id.et_email_pwd);
		ensureEdit = (EditText) findViewById(R.id.et_pwd_next);
		submitBtn = (Button) findViewById(R.id.bt_register_submit);
	}

	/**
	 * Fields are checked top to bottom, and each check runs only when the ones before it passed,
	 * so an empty email is reported even if every other field is also empty.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.bt_register_submit: {
			if (emailEdit.getText().length() <= 0) {
				Toast.makeText(getApplicationContext(), R.string.enter_email_verify, Toast.LENGTH_SHORT).show();
			} else if (nickEdit.getText().length() <= 0) {
				Toast.makeText(getApplicationContext(), R.string.msg_nickname, Toast.LENGTH_SHORT).show();
			} else if (pswdEdit.getText().length() <= 0) {
				Toast.makeText(getApplicationContext(), R.string.msg_write_pwd, Toast.LENGTH_SHORT).show();
			} else if (ensureEdit.getText().length() <= 0) {
				Toast.makeText(getApplicationContext(), R.string.msg_ensure_pwd, Toast.LENGTH_SHORT).show();
			} else if (!pswdEdit.getText().toString().trim().equals(ensureEdit.getText().toString().trim())) {
				Toast.makeText(getApplicationContext(), R.string.macth_pwd, Toast.LENGTH_SHORT).show();
			} else {
				emailRegister(register_url);
			}
			break;
		}
		case R.id.registeremail_back: {
			finish();
			break;
		}
		}
	}

	/**
	 * Each call starts a thread of its own, so every accepted submit sends one request.
	 */
	private void emailRegister(String register_url) {

		// The request runs off the UI thread; its messages are shown on the UI thread.
		Thread register = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject registerJson = new JSONObject();
				try {
					String access_token = ContentUtils.getAccessToken();
					String nickname = nickEdit.getText().toString();
					String email = emailEdit.getText().toString();
					String password = pswdEdit.getText().toString();

					registerJson.put("access_token", access_token);
					registerJson.put("nickname", nickname);
					registerJson.put("email", email);
					registerJson.put("password", password);
					// The language field is always sent as en, whatever the device language is.
					registerJson.put("language", "en");

					JSONObject register_ret = MyHttpClient.connectPost(register_url, registerJson);
					MyLog.debug("register_ret" + register_ret);
					// A null reply, or one whose ret is missing or null, falls through with no
					// message at all. If getInt cannot read ret as a number it throws
					// JSONException, which the catch below only prints.
					if (null != register_ret && !register_ret.isNull("ret")) {
						int ret = register_ret.getInt("ret");
						MyLog.debug(ret + "--");
						// Zero means the account was created: the activation screen is started and
						// this form is finished, so back does not return to it.
						if (ret == 0) {

							Intent intent = new Intent(MailRegisterActivity.this, EmailActivateActivity.class);
							MyLog.debug("register success");
							startActivity(intent);
							finish();
						} else if (ret == Constants.VERIFY_NUM_WRONG) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.verify_num_wrong, Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else if (ret == Constants.FAILED_CRERATE_COUNT) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.failed_create_account, Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else if (ret == Constants.ACCOUNT_REGISETERED) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.account_had_registed, Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else if (ret == Constants.NETWORD_SHUTDOWN) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.failed_register_unknow,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		register.start();

	}

}
