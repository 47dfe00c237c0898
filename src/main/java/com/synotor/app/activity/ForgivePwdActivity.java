/*
 * Resets a password by phone in two server calls; each runs on its own thread, and its JSON ret
 * code is shown as a toast on the UI thread. Send-code issues a GET to the verify-number URL, with
 * the access token, the trimmed phone and type=2 as the query string. Submit checks that all four
 * fields are filled and that the two passwords match, then posts phone, code and new password to
 * the forgot-password URL. A zero ret on submit opens LoginActivity and closes this screen; any
 * other code leaves the user here to correct the input.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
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
 * Forgot password by phone: a code is sent to the phone, then the code and a new password (twice)
 * set the account's password.
 */
public class ForgivePwdActivity extends Activity {
	private EditText et_telephone, et_captcha, et_pwd, et_pwd_again;
	private Button bt_send_verifyNum, bt_submit;
	private ImageView iv_back;
	// type 2: the code is for a password reset
	private static final String TYPE = "type=2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dorvolin_activity_captchar);
		et_telephone = (EditText) findViewById(R.id.et_captcha_telephone);
		et_captcha = (EditText) findViewById(R.id.et_captcha_captcha);
		et_pwd = (EditText) findViewById(R.id.et_captcha_pwd);
		et_pwd_again = (EditText) findViewById(R.id.et_captcha_pwd_again);
		bt_send_verifyNum = (Button) findViewById(R.id.bt_captcha_send_verifyNum);
		bt_submit = (Button) findViewById(R.id.bt_captcha_submit);
		iv_back = (ImageView) findViewById(R.id.img_captcha_back);

		// Both URLs are built once here and captured by the click handlers below.
		final String verifynum_url = Constants.SERVER_URL + Constants.VERIFYNUMS_URL;
		final String forgot_url = Constants.SERVER_URL + Constants.FORGOTPWD_URL;

		bt_send_verifyNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_telephone.getText().toString().trim().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.please_input_phone, Toast.LENGTH_SHORT).show();
					return;
				}
				// The query is joined by hand; with phone 123 it ends in &phone=123&type=2, after
				// the access-token pair.
				String get_url = "access_token=" + ContentUtils.getAccessToken() + "&phone="
						+ et_telephone.getText().toString().trim() + "&" + TYPE;
				// The send button stays disabled until getVerifyNum's reply is handled, so one tap
				// sends one request.
				bt_send_verifyNum.setEnabled(false);
				getVerifyNum(verifynum_url, get_url);
			}
		});

		bt_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in field order and stop at the first failure, so each tap shows
				// at most one toast.
				if (et_telephone.getText().toString().trim().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.please_input_phone, Toast.LENGTH_SHORT).show();
				} else if (et_captcha.getText().toString().trim().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.msg_enter_verify, Toast.LENGTH_SHORT).show();
				} else if (et_pwd.getText().toString().trim().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.msg_write_pwd, Toast.LENGTH_SHORT).show();
				} else if (et_pwd_again.getText().toString().trim().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.msg_ensure_pwd, Toast.LENGTH_SHORT).show();
				} else if (!et_pwd.getText().toString().trim().equals(et_pwd_again.getText().toString().trim())) {
					// Passwords are compared after trimming, so " abc" and "abc " match;
					// resetPassword sends the trimmed value.
					Toast.makeText(getApplicationContext(), R.string.macth_pwd, Toast.LENGTH_SHORT).show();
				} else {
					resetPassword(forgot_url);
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

	private void getVerifyNum(final String verifynum_url, final String get_url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject verify_ret = MyHttpClient.connectGet(verifynum_url, get_url);
				MyLog.debug("verify_ret: " + verify_ret);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The button is enabled again before anything else, so the user can retry
						// whatever the outcome, including no answer.
						bt_send_verifyNum.setEnabled(true);
						// A null reply, or one without ret, is treated as no answer from the
						// server.
						if (verify_ret == null || verify_ret.isNull("ret")) {
							Toast.makeText(getApplicationContext(), R.string.server_not_react, Toast.LENGTH_SHORT).show();
							return;
						}
						int ret = verify_ret.optInt("ret", -1);
						if (ret == 0) {
							Toast.makeText(getApplicationContext(), R.string.had_send_verifynum, Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.ACCOUNT_NO_EXIST) {
							Toast.makeText(getApplicationContext(), R.string.phone_does_not_exist, Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.NETWORD_SHUTDOWN) {
							Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.failed_to_send_verify, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	private void resetPassword(final String forgot_url) {
		// The fields are read again here, on the UI thread right after the checks, so what is sent
		// matches what passed them.
		final JSONObject json = new JSONObject();
		try {
			json.put("access_token", ContentUtils.getAccessToken());
			json.put("phone", et_telephone.getText().toString().trim());
			json.put("verifynum", et_captcha.getText().toString().trim());
			json.put("password", et_pwd.getText().toString().trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject forgot_ret = MyHttpClient.connectPost(forgot_url, json);
				MyLog.debug("forgot_ret: " + forgot_ret);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (forgot_ret == null || forgot_ret.isNull("ret")) {
							Toast.makeText(getApplicationContext(), R.string.server_not_react, Toast.LENGTH_SHORT).show();
							return;
						}
						int ret = forgot_ret.optInt("ret", -1);
						// On success the login screen opens and this one finishes, so back does
						// not return to the reset form.
						if (ret == 0) {
							Toast.makeText(getApplicationContext(), R.string.modify_pwd_success, Toast.LENGTH_SHORT).show();
							startActivity(new Intent(ForgivePwdActivity.this, LoginActivity.class));
							finish();
						} else if (ret == Constants.VERIFY_NUM_WRONG) {
							// VERIFY_NUM_WRONG is checked only here, since only the reset call
							// carries the code.
							Toast.makeText(getApplicationContext(), R.string.verify_num_wrong, Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.ACCOUNT_NO_EXIST) {
							Toast.makeText(getApplicationContext(), R.string.phone_does_not_exist, Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.NETWORD_SHUTDOWN) {
							Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.failed_to_modify_pwd, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
