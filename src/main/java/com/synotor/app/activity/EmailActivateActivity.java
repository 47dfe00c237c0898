/*
 * Shows a hint text and a submit button. For the submit button, click opens LoginActivity and
 * finishes this screen, so going back does not return to it.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.utils.MyLog;

public class EmailActivateActivity extends Activity{
	private TextView textView=null;
	private Button activateBtn=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_email_atcivate);
		MyLog.debug("come success");
		textView=(TextView)findViewById(R.id.email_hint);
		activateBtn=(Button)findViewById(R.id.bt_register_submit);
		
	}
	/**
	 * Only the submit button's id is handled; any other view falls through without doing anything.
	 */
	public void click (View v) {
		switch (v.getId()) {
		case R.id.bt_register_submit:

			Intent intent = new Intent(this, LoginActivity.class);
			MyLog.debug("leave success");
			startActivity(intent);
			finish();
			break;


		default:
			break;
		}
	}
}
