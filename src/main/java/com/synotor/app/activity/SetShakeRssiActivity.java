/*
 * Lets the user pick the signal-strength threshold at which a stored device opens on shake, or
 * turn the feature off. The device is loaded by the current username plus the serial and MAC
 * passed in the intent, and the screen closes if it is gone. The wheel covers 60 to 75, where item
 * index i means value 60 + i. Both the switch and the ensure button write through setDevRssi,
 * which updates the device and saves it. Switching off stores 100, which is outside the range, so
 * setWeelRssiView later shows the feature as off.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * This class is the activity of setting shake open device distance
 */
public class SetShakeRssiActivity extends Activity {

	/**
	 * Holds the last chosen value; it is updated by the wheel listener and overwritten when ensure
	 * is tapped or the switch is turned off.
	 */
	private int mRssiValue;
	private ImageButton mBtBack;
	private ImageButton mIvAdd;
	private TextView mTvTitle;
	private Switch mSwSetOn;
	private WheelView mRssiSelector;
	private Button mBtEnsure;
	private DeviceDom device;

	/**
	 * These inclusive bounds give the wheel 16 items.
	 */
	private static final int minRssiValue = 60;
	private static final int maxRssiValue = 75;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_set_rssi);
		
		String username = MyApplication.getInstance().getUserName();
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		String dev_sn = getIntent().getStringExtra(DeviceDom.DEVICE_SN);
		String dev_mac = getIntent().getStringExtra(DeviceDom.DEVICE_MAC);
		device = deviceData.getDevice(username, dev_sn, dev_mac);
		if (device == null) {
			Toast.makeText(this, R.string.device_has_been_delete, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			
			initView();
			
			
			// The adapter must be set before setWeelRssiView moves the wheel to the stored value.
			mRssiSelector.setViewAdapter(new NumericWheelAdapter(this, minRssiValue,maxRssiValue));
			setWeelRssiView() ;
			
			// This listener is attached after setWeelRssiView has already called setChecked, so
			// the initial state does not trigger a save.
			mSwSetOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						mBtEnsure.setVisibility(View.VISIBLE);
					}else{
						// a value outside the wheel range disables shake opening
						mRssiValue=100;
						// Turning off saves right away, without the ensure button.
						setDevRssi(mRssiValue);
						mBtEnsure.setVisibility(View.GONE);
					}
				}
			});
			mBtEnsure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the wheel directly rather than trusting mRssiValue; item 5 gives 65.
					mRssiValue = mRssiSelector.getCurrentItem() + minRssiValue;
					setDevRssi(mRssiValue);
					Toast.makeText(SetShakeRssiActivity.this, getResources().getString(R.string.setting_distance_success), 
							Toast.LENGTH_LONG).show();
				}
			});
		}

	}

	/**
	 * used to initial view
	 */
	private void initView() {
		mBtBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mTvTitle = (TextView) findViewById(R.id.ib_frag_title);
		mIvAdd = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		mIvAdd.setVisibility(View.INVISIBLE);
		mTvTitle.setText(R.string.activity_device_set_rssi);
		mBtBack.setVisibility(View.VISIBLE);
		mBtBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					SetShakeRssiActivity.this.finish();
			}
		});
		mSwSetOn=(Switch) findViewById(R.id.lock_info_shake_open);
		mRssiSelector = (WheelView)findViewById(R.id.set_rssi);
		mBtEnsure = (Button) findViewById(R.id.bt_set_rssi_ensure);
		// Shows three rows of the wheel at a time.
		mRssiSelector.setVisibleItems(3);
	}

	/**
	 * used to display rssi wheel view
	 */
	private void setWeelRssiView() {
		// A stored distance outside 60 to 75, such as the 100 written on switch-off, shows the
		// switch off and puts the wheel at 60.
		int defaultRssiValue = device.getOpenDistance();
		if (defaultRssiValue < minRssiValue || defaultRssiValue > maxRssiValue) {
			mSwSetOn.setChecked(false);
			mBtEnsure.setVisibility(View.GONE);
			defaultRssiValue = minRssiValue;
		} else {
			mSwSetOn.setChecked(true);
			mBtEnsure.setVisibility(View.VISIBLE);
		}
		// Converts the value to a wheel index; a stored 68 selects item 8.
		mRssiSelector.setCurrentItem(defaultRssiValue - minRssiValue);
		mRssiSelector.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mRssiValue = newValue + minRssiValue;
			}
		});
	}

	/**
	 * used to setting device rssi value
	 * @param rssi
	 */
	private void setDevRssi(int rssi) {
		// The in-memory device is changed first, then the whole record is saved.
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		device.setOpenDistance(rssi);
		deviceData.saveDevice(device);
	}
}
