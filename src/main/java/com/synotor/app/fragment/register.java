/*
 * Sign-up chooser with three buttons: back finishes it, and the other two start the phone or mail
 * sign-up activity. This screen stays on the back stack under either, so returning from one lands
 * here again.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvolin.doormaster.R;
import com.synotor.app.activity.MailRegisterActivity;
import com.synotor.app.activity.RegisterActivity;

/**
 * Sign-up chooser: phone sign-up (RegisterActivity) or mail sign-up (MailRegisterActivity).
 */
public class register extends Activity {
	private ImageView registerBack;
	private Button phoneRegister;
	private Button mailRegister;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regisger);
		registerBack = (ImageView) findViewById(R.id.register_back_main);
		phoneRegister = (Button) findViewById(R.id.phone_register);
		mailRegister = (Button) findViewById(R.id.mail_register);

		registerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		phoneRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// register.this is needed because a bare this here would be the click listener.
				startActivity(new Intent(register.this, RegisterActivity.class));
			}
		});
		mailRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern as the phone button, for MailRegisterActivity.
				startActivity(new Intent(register.this, MailRegisterActivity.class));
			}
		});
	}
}
