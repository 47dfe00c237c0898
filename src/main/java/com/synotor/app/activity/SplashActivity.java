/*
 * Shows a splash image, then picks the next screen on a background thread. When
 * FunctionUtils.online is false, a fixed local user is saved and set on the application before the
 * main screen opens. Otherwise the saved client id decides the route: with no id the login screen
 * opens, and with an id the TimerMsgReceiver alarms are scheduled before the main screen opens.
 * Every path finishes the splash so it leaves the back stack.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ImageView;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DatabaseHelper;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.UserDom;
import com.synotor.app.services.TimerMsgReceiver;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.FunctionUtils;
import com.synotor.utils.MyLog;

public class SplashActivity extends Activity {
	public ImageView iv_splash;
	private static final int sleepTime = 2000;
	
	public static final String NO_CLIENT_ID = "out";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// When the activity is only brought to the front of an existing task, it closes at once
		// without loading its layout.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}

		setContentView(R.layout.dorvolin_activity_splash);
		
		iv_splash = (ImageView) findViewById(R.id.iv_splash);
		iv_splash.setImageResource(ContentUtils.getSplashResource());
	}

	@Override
	protected void onStart() {
		super.onStart();
		 new Thread(new Runnable() {
			 public void run() {
				 
				if(!FunctionUtils.online) {
					UserData data = new UserData(MyApplication.getInstance());
					UserDom user = new UserDom();
					user.setUserName("12345678910");
					user.setClientID("123465");
					user.setNickName("test");
					user.setPassWord("123456");
					data.saveUserData(user);
					
					MyApplication.getInstance().setClientId("123");
					MyApplication.getInstance().setUserName(user.getUserName());
					startActivity(new Intent(SplashActivity.this, MainActivity.class));
					finish();
					
				} else {
					// Opening the readable database goes through the helper singleton; the version
					// is only logged.
					int currentVersion = DatabaseHelper.getInstance(MyApplication.getInstance()).getReadableDatabase().getVersion();
					
					MyLog.debug("current version:" + currentVersion);

					// check saved clientID, and start login activity/main activity
					String client_id=MyApplication.getInstance().getClientId();
					if (client_id == null) {
						try {
							// A short pause keeps the splash visible before the login screen
							// opens.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						//if there is no client_id, transfer to login activity
						startActivity(new Intent(SplashActivity.this, LoginActivity.class));
						finish();
					} else {
						// Measures how long scheduling the alarms takes.
						long start=System.currentTimeMillis();
						TimerMsgReceiver.scheduleAlarms(getApplicationContext(), TimerMsgReceiver.ACTION_START);
						
						long costTime=System.currentTimeMillis()-start;
						
						// The one-second pause applies only when scheduling took less than
						// sleepTime; for example, a cost of 300 ms gives 2000 - 300 = 1700 > 0, so
						// the thread sleeps.
						if(sleepTime-costTime>0){
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						startActivity(new Intent(SplashActivity.this, MainActivity.class));
						finish();
					}
				}
			 }
		 }).start();
	}
}
