/*
 * Registers a new account in two network steps: first a verification code is requested for the
 * entered phone number, then the nickname, phone, password and code are posted. Both requests run
 * on their own background threads. Their outcomes are reported through toasts posted with
 * runOnUiThread, each chosen from the server's "ret" code. The view fields bound in initView are
 * read by the click handlers and by the request methods, so initView runs before any listener is
 * attached. When registration returns zero, the screen opens the login screen and closes itself.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.content.Intent;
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

/*
 * used for register new user
 */
public class RegisterActivity extends Activity {
	private EditText et_captcha, et_pwd, et_pwd_again, et_nickname,
			et_telephone;
	private Button bt_send_verifyNum, bt_submit;
	/**
	 * Appended as the last query parameter of every verification-code request.
	 */
	private static final String TYPE = "type=1";
	private ImageView iv_re_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dorvolin_activity_register);

		initView();
		
		// Both URLs are built once per onCreate and captured by the click listeners below.
		final String verifynum_url = Constants.SERVER_URL
				+ Constants.VERIFYNUMS_URL;
		final String register_url = Constants.SERVER_URL
				+ Constants.USERS_URL;

		bt_send_verifyNum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty phone field only shows a prompt and sends no request.
				if (et_telephone.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(),
							R.string.write_username_or_email, Toast.LENGTH_SHORT)
							.show();
				} else {
					// Query string built from the access token and the trimmed phone; for token
					// "abc" and phone "5550100" it reads "access_token=abc&phone=5550100&"
					// followed by TYPE.
					final String get_url = "access_token="
							+ ContentUtils.getAccessToken() + "&phone="
							+ et_telephone.getText().toString().trim()
							+ "&" + TYPE;
					// The button is disabled and greyed before the request so it cannot be tapped
					// again while waiting; the worker in getVerifyNum restores it once a response
					// returns.
					bt_send_verifyNum
							.setText(R.string.had_send_verifynum);
					bt_send_verifyNum.setEnabled(false);
					bt_send_verifyNum
							.setBackgroundResource(R.drawable.shape_btn_dark_gray);
					getVerifyNum(verifynum_url, get_url);
				}
			}
		});

		bt_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure, so each click shows at most
				// one prompt.
				if (et_captcha.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(),
							R.string.msg_enter_verify, Toast.LENGTH_SHORT)
							.show();
				} else if (et_nickname.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(),
							R.string.msg_nickname, Toast.LENGTH_SHORT).show();
				} else if (et_pwd.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(),
							R.string.msg_write_pwd, Toast.LENGTH_SHORT).show();
				} else if (et_pwd_again.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(),
							R.string.msg_ensure_pwd, Toast.LENGTH_SHORT).show();
				} else if (!et_pwd.getText().toString().trim()
						.equals(et_pwd_again.getText().toString().trim())) {
					Toast.makeText(getApplicationContext(),
							R.string.macth_pwd, Toast.LENGTH_SHORT).show();
				} else {	
					// Reached only when every field is non-empty and the two passwords match.
					registerUser(register_url);
				}
			}
		});
		iv_re_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/*
	 * initial variables
	 */
	private void initView() {
		// Fields bound here are read later by the listeners and by the worker threads in
		// getVerifyNum and registerUser.
		et_captcha = (EditText) findViewById(R.id.et_captcha);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_pwd_again = (EditText) findViewById(R.id.et_pwd_again);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_telephone = (EditText) findViewById(R.id.et_telephone);
		bt_send_verifyNum = (Button) findViewById(R.id.bt_send_verifyNum);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		iv_re_back = (ImageView) findViewById(R.id.register_back);
	}

	/**
	 * get verify number
	 * 
	 * @param verifynum_url
	 * @param get_url
	 */
	private void getVerifyNum(final String verifynum_url, final String get_url) {
		
		// Both arguments are expected to be non-null; the caller in onCreate always builds them by
		// concatenation.
		MyLog.Assert(verifynum_url != null);
		MyLog.Assert(get_url != null);
		
		// The request runs off the UI thread, and every view change and toast from it is posted
		// back with runOnUiThread.
		Thread verifynum_th = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject verify_ret;
				try {
					// The base URL and the query string are passed separately to connectGet.
					verify_ret = MyHttpClient.connectGet(verifynum_url, get_url);
					System.out.println("=======" + verify_ret);
					// The button is restored before "ret" is examined, so a JSONException thrown
					// later by getInt still leaves it usable.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							bt_send_verifyNum
									.setText(R.string.send_verifynum);
							bt_send_verifyNum.setEnabled(true);
							bt_send_verifyNum
									.setBackgroundResource(R.drawable.shape_btn_blue);
						}
					});
					
					// A null response and a missing or null "ret" are both reported as no reaction
					// from the server.
					if (verify_ret == null || verify_ret.isNull("ret")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										R.string.server_not_react, Toast.LENGTH_SHORT)
										.show();
							}
						});
					} else {
						// Zero means the code was sent; each listed Constants code maps to its own
						// message, and any other value falls through to the generic send-failure
						// toast.
						int ret = verify_ret.getInt("ret");
						MyLog.debug("verify_ret: "+verify_ret.toString());
						if (ret == 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.had_send_verifynum, Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else if (ret == Constants.VERIFY_ONE_MININUTES) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.exceed_ten_one_min, Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else if (ret == Constants.VERIFY_OUT_FIVE_ONEDAY) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.exceed_five_one_day, Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else if (ret == Constants.VERIFY_OUT_FIVE_PHONE) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.exceed_five_request, Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else if (ret == Constants.ACCOUNT_REGISETERED) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.account_had_registed, Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else if (ret == Constants.NETWORD_SHUTDOWN) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.check_network, Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.failed_to_send_verify,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (NumberFormatException e) {
					// Parse errors are only printed, and no toast is shown for them.
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		verifynum_th.start();
	}

	/**
	 * register new user
	 * 
	 * @param register_url
	 */
	private void registerUser(final String register_url) {
		// The body is built on the UI thread, so the EditText reads happen there and the worker
		// thread only sends it.
		final JSONObject json = new JSONObject();
		try {
			String access_token = ContentUtils
					.getAccessToken();
			json.put("access_token", access_token);
			json.put("nickname", et_nickname.getText().toString().trim());
			// The trimmed phone number is sent as both the username and the phone.
			json.put("username", et_telephone.getText().toString().trim());
			json.put("password", et_pwd.getText().toString().trim());
			json.put("phone", et_telephone.getText().toString().trim());
			json.put("verifynum", et_captcha.getText().toString().trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Thread Register_th = new Thread(new Runnable() {

			@Override
			public void run() {
				// If the response is null or lacks "ret", nothing is shown to the user.
				JSONObject register_ret = MyHttpClient.connectPost(register_url,
						json);
				if (register_ret != null && !register_ret.isNull("ret")) {
					MyLog.debug("register_ret: "+register_ret.toString());
					try {
						// "ret" is read as a string and then parsed, so both a numeric and a
						// quoted value such as "0" are accepted; non-numeric text raises
						// NumberFormatException, which is caught below.
						int ret = Integer.parseInt(register_ret.getString("ret"));

						if (ret == 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.register_success,
											Toast.LENGTH_SHORT).show();
								}
							});

							// On success the login screen is opened and this screen finished, so
							// Back does not return to the filled form.
							Intent intent = new Intent(RegisterActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
						} else if (ret == Constants.VERIFY_NUM_WRONG) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.verify_num_wrong,
											Toast.LENGTH_SHORT).show();
								}
							});
						} else if (ret == Constants.FAILED_CRERATE_COUNT) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.failed_create_account,
											Toast.LENGTH_SHORT).show();
								}
							});
						} else if (ret == Constants.ACCOUNT_REGISETERED) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.account_had_registed,
											Toast.LENGTH_SHORT).show();
								}
							});
						} else if (ret == Constants.NETWORD_SHUTDOWN) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.check_network,
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											R.string.failed_register_unknow,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (NumberFormatException e) {
						// Like the JSON error below, this is only printed and shows no toast.
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		Register_th.start();
	}
}
