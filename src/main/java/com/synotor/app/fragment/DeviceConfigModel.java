/*
 * Activity that turns a door device's configuration mode on or off over Bluetooth LE. onCreate
 * loads the device record for the current user from the serial and MAC extras in the intent. It
 * then wires an Open and a Close button: each builds a Bundle with the key and origin phone (Open
 * also adds a privilege), registers it with ManagerDev together with a result callback, and asks
 * the bound BluetoothLeService to connect to the MAC. The service reference exists only while
 * bound, from onStart to onStop, so the buttons depend on that connection having already arrived.
 * Each callback swaps the visible button on success or shows an error tip.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.app.task.ManagerDev;
import com.synotor.utils.MyLog;

public class DeviceConfigModel extends Activity{

	private Button mBtOpen;
	private Button mBtClose;
	private TextView mMark;
	private TextView mTitle;
	private ImageButton mBack;
	private ImageButton mImgScan;
	/**
	 * Set in onServiceConnected only when initialize() succeeds, and cleared on failure or
	 * disconnect; it stays null until the bind started in onStart completes.
	 */
	private BluetoothLeService mLeService;
	private RadioGroup mRGConfigPri=null;
	private RadioButton mRBSuperUser=null;

	/**
	 * Record loaded once in onCreate; both click handlers read it again for the key and origin
	 * phone.
	 */
	DeviceDom device=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_config);
		
		Intent intent=this.getIntent();
		DeviceData deviceData=new DeviceData(MyApplication.getInstance());
		String username=MyApplication.getInstance().getUserName();
		final String dev_sn=intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
		final String dev_mac=intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");
		// The lookup is keyed by the logged-in user name together with the serial and MAC extras.
		device=deviceData.getDevice(username, dev_sn,dev_mac);
		
		UserData userData=new UserData(MyApplication.getInstance());
		final UserDom user=userData.getUser(username);
		MyLog.Assert(device!=null);
		initView(device);

		final ManagerDev.ManagerCallback openCallback=new ManagerDev.ManagerCallback() {

			@Override
			public void setResult(final int result, final Bundle data) {
				// setResult may be called off the main thread, so every view change is posted to
				// the UI thread.
				DeviceConfigModel.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mMark.setVisibility(View.GONE);
						// Zero means success and the Open button is replaced by Close; any other
						// code is passed to Constants.tips.
						if( result== 0){
							mBtOpen.setVisibility(View.GONE);
							mBtClose.setVisibility(View.VISIBLE);
							Toast.makeText(MyApplication.getInstance(), R.string.open_config_model_success, Toast.LENGTH_SHORT).show();
						}else{
							Constants.tips(result);
						}	
					}
				});
			}
		};

		mBtOpen.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				
				byte pri;
				// Privilege follows the checked radio button; anything other than the super or
				// admin button, including no selection (-1), falls through to USER.
				if(mRGConfigPri.getCheckedRadioButtonId()==R.id.radiobt_super_user){
					pri=DeviceDom.DEV_PRIVILEGE_SUPER;
				}else if(mRGConfigPri.getCheckedRadioButtonId()==R.id.radiobt_admin_user){
					pri=DeviceDom.DEV_PRIVILEGE_ADMIN;
				}else{
					pri=DeviceDom.DEV_PRIVILEGE_USER;
				}

				String comm_key=device.getDevPassword();
				MyLog.debug(device.toString());

				Bundle bundle=new Bundle();
				bundle.putString("com.synotor.app.domain.DeviceDom.DEVICE_KEY", comm_key);
				bundle.putByte("com.synotor.app.domain.DeviceDom.PRIVILEGE", pri);
				// The origin phone is the device's stored phone when present, otherwise the
				// current user's identity; the close path uses the same rule.
				if(device.getDevResPhone()!=null){
					bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE", device.getDevResPhone());
				}else{
					bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE", user.getIdentity());
				}
				
				// Registration happens first, and connect runs only when it returns true; this
				// path passes 1, the close path passes 2. The progress text stays visible until
				// the callback hides it.
				if(ManagerDev.registBleReceiver(DeviceConfigModel.this,1,mLeService,bundle,openCallback)){
					mMark.setText(R.string.activity_device_configure_openning);
					mMark.setVisibility(View.VISIBLE);

					mLeService.connect(dev_mac);
				}

			}
		});

		final ManagerDev.ManagerCallback closeCallback=new ManagerDev.ManagerCallback() {

			@Override
			public void setResult(final int result, final Bundle data) {
				DeviceConfigModel.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mMark.setVisibility(View.GONE);

						if(result==0){

							// On a successful close the buttons swap back, so Open is offered
							// again.
							mBtClose.setVisibility(View.INVISIBLE);
							mBtOpen.setVisibility(View.VISIBLE);
							Toast.makeText(MyApplication.getInstance(), R.string.close_config_model_success, Toast.LENGTH_SHORT).show();

						}else{
							Constants.tips(result);
						}	
					}
				});

			}
		};

		mBtClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MyLog.Assert(device!=null);

				String comm_key=device.getDevPassword();
				MyLog.debug(device.toString());

				Bundle bundle=new Bundle();
				bundle.putString("com.synotor.app.domain.DeviceDom.DEVICE_KEY", comm_key);
				if(device.getDevResPhone()!=null){
					bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE", device.getDevResPhone());
				}else{
					bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE", user.getIdentity());
				}

				// Same sequence as opening, but with 2 and no privilege entry in the bundle.
				if(ManagerDev.registBleReceiver(DeviceConfigModel.this,2,mLeService,bundle,closeCallback)){
					mMark.setText(R.string.activity_device_configure_closing);
					mMark.setVisibility(View.VISIBLE);

					MyLog.Assert(mLeService !=null);
					mLeService.connect(dev_mac);
				}

			}
		});

		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}


	private void initService() {
		Intent gattServiceIntent = new Intent(this,BluetoothLeService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running; the binder arrives
		// asynchronously through conn.
		bindService(gattServiceIntent, conn, BIND_AUTO_CREATE);
	}

	private ServiceConnection conn = new ServiceConnection() {  
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {  
	        // The binder is cast to BluetoothLeService.LocalBinder, and this activity is handed to
	        // getService.
	        mLeService = ((BluetoothLeService.LocalBinder) service).getService(DeviceConfigModel.this);  
	        MyLog.debug("get mLeService");	        
	        // A failed initialize leaves mLeService null, so later button presses have no service
	        // to connect through.
	        if (!mLeService.initialize()) {
	        	MyLog.debug("mLeService initial"+" Unable to initialize Bluetooth");
	            mLeService = null;
	        }
	        
	        
	    }  
	      
	    @Override  
	    public void onServiceDisconnected(ComponentName name) {  
	    	mLeService= null;  
	    }   
	};  



	/**
	 * Looks up all views and hides privilege choices the device's own privilege can't grant: a
	 * user-level device hides the whole group, an admin-level device hides only the super option.
	 */
	private void initView(DeviceDom dev){
		
		mTitle = (TextView) findViewById(R.id.ib_frag_title);
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mImgScan = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		mBtOpen=(Button) findViewById(R.id.bt_device_config_open);
		mBtClose = (Button) findViewById(R.id.bt_device_config_close);
		mMark=(TextView) findViewById(R.id.tv_device_config_openning);
		mRGConfigPri=(RadioGroup) findViewById(R.id.config_radiogroup);
		mRBSuperUser=(RadioButton) findViewById(R.id.radiobt_super_user);

		if(dev!=null){

			if(dev.getPrivilege()==DeviceDom.DEV_PRIVILEGE_USER){
				mRGConfigPri.setVisibility(View.GONE);
			}else if(dev.getPrivilege()==DeviceDom.DEV_PRIVILEGE_ADMIN){
				mRBSuperUser.setVisibility(View.GONE);
			}
			mTitle.setText(R.string.activity_device_configure);
			mBack.setVisibility(View.VISIBLE);
			mImgScan.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onStart() {
		// Binding happens on every start and is undone in onStop, so the service is held only
		// while the activity is visible.
		initService();
		super.onStart();
	}
	

	@Override
	protected void onStop() {
		// conn is assigned at construction, so this check always passes and each stop unbinds what
		// onStart bound.
		if(conn != null){
		     unbindService(conn);
		 }
		super.onStop();
	}

	

}
