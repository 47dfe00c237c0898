/*
 * Offers two password-recovery routes, by phone or by email, each opening its own activity, while
 * back closes the screen. onCreate hides the phone option when ContentUtils.isKTZApp() is true or
 * the locale's country is not CN. Click handling is done by click, which switches on the clicked
 * view's id.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvolin.doormaster.R;
import com.synotor.app.activity.EmailForgivePwdActivity;
import com.synotor.app.activity.ForgivePwdActivity;
import com.synotor.utils.ContentUtils;

public class ForgetPassword extends Activity {
	private ImageView registerBack;
	private Button phoneRegister;
	private Button mailRegeister;
	@Override
	public void onCreate(Bundle SavedInstanceState) {
		super.onCreate(SavedInstanceState);
		setContentView(R.layout.activity_forget_password);
		registerBack = (ImageView) findViewById(R.id.forget_pswd_back);
		phoneRegister = (Button) findViewById(R.id.phone_user);
		// The country code is compared case-insensitively, so a locale country of "US" hides the
		// phone button. GONE also removes its space.
		String country = getResources().getConfiguration().locale.getCountry();
		if (ContentUtils.isKTZApp() || !country.equalsIgnoreCase("CN")){
			phoneRegister.setVisibility(View.GONE);
		}
		mailRegeister = (Button) findViewById(R.id.mail_user);
	}
	
	/**
	 * No listeners are set in this class. The public click(View) signature matches what a layout's
	 * android:onClick attribute requires.
	 */
	public void click(View view){
		
		switch(view.getId()){
		case R.id.forget_pswd_back:
			finish();
			break;
		case R.id.phone_user:
			Intent intent = new Intent(this,ForgivePwdActivity.class);
			startActivity(intent);
			break;
		case R.id.mail_user:
			Intent intent1 = new Intent(this,EmailForgivePwdActivity.class);
			startActivity(intent1);
			break;
		// Any other id is ignored.
		default:
			break;
		}
	}
}
