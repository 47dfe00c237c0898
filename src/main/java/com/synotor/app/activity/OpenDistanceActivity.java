/*
 * Lets the user set two distance thresholds with seek bars and an auto-open time in a text field,
 * and stores them in MyApplication. Seek bar progress and stored distance are converted through
 * minProgress in both directions, so loading and saving use the same formula. The save button
 * writes all three values and shows one success or failure toast.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.database.UserData;
import com.synotor.utils.ContentUtils;

/*******************************************************************************
 * 
 * ClassName：感应距离设置界面
 * 
 ********************************************************************************/
public class OpenDistanceActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	private ImageButton mBack = null, mImgFind;
	private SeekBar auto_open_sk = null, shake_open_sk = null;
	/**
	 * Distances are stored as minProgress minus progress. A stored -70 loads as progress 20, and
	 * progress 20 saves back as -70; progress 0 stands for -50. SeekBar clamps setProgress to its
	 * range, so a stored value above -50 loads as 0.
	 */
	private int minProgress = -50;

	private Button saveBtn;

	private TextView mTxtTitle;
	private EditText mOpenTimeEdt;

	private UserData userData;
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_distance);
		initView();
		initEvent();
	}

	private void initView() {
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mBack.setVisibility(View.VISIBLE);
		mImgFind = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		mImgFind.setVisibility(View.INVISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.ib_frag_title);
		mTxtTitle.setText(getResources().getString(R.string.frag_setting_open_distance));
		mOpenTimeEdt = (EditText) findViewById(R.id.opendistance_open_time_edt);
		
		// The stored time is shown as plain decimal text so that Integer.parseInt can read it back
		// on save.
		mOpenTimeEdt.setText(MyApplication.getInstance().getAutoOpenTime() + "");
		
		mOpenTimeEdt.setFocusable(true);
		mOpenTimeEdt.setFocusableInTouchMode(true);
		mOpenTimeEdt.requestFocus();
		

		saveBtn = (Button) findViewById(R.id.save_data_btn);

		auto_open_sk = (SeekBar) findViewById(R.id.auto_distance);
		auto_open_sk.setOnSeekBarChangeListener(this);
		shake_open_sk = (SeekBar) findViewById(R.id.shake_distance);
		shake_open_sk.setOnSeekBarChangeListener(this);

		// When getLogo returns 0x0010 both bars are disabled. Their loaded progress is still
		// written back unchanged when saving.
		if (ContentUtils.getLogo() == 0x0010) {
			auto_open_sk.setEnabled(false);
			shake_open_sk.setEnabled(false);
		}

		auto_open_sk.setProgress(minProgress - MyApplication.getInstance().getAutoDistance());
		shake_open_sk.setProgress(minProgress - MyApplication.getInstance().getShakeDistance());

	}

	private void initEvent() {
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Click callbacks already run on the UI thread, so runOnUiThread runs this
				// runnable at once rather than posting it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 保存数据
						boolean aotoRet = MyApplication.getInstance()
								.setAutoDistance(minProgress - auto_open_sk.getProgress());
						boolean shakeRet = MyApplication.getInstance()
								.setShakeDistance(minProgress - shake_open_sk.getProgress());
						// Open time is saved only when the field has text. Non-numeric or
						// out-of-int-range text is not saved, and the save is reported failed.
						boolean timeRet = true;
						if (mOpenTimeEdt.getText() != null && mOpenTimeEdt.getText().length() > 0) {
							try {
								MyApplication.getInstance()
										.setAutoOpenTime(Integer.parseInt(mOpenTimeEdt.getText().toString()));
							} catch (NumberFormatException e) {
								timeRet = false;
							}
						}

						// The two distance saves and a readable open time decide the message.
						if (aotoRet && shakeRet && timeRet) {
							Toast.makeText(MyApplication.getInstance(), R.string.save_succeed, Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(MyApplication.getInstance(), R.string.save_fail, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	/**
	 * Progress is read only when saving, so live changes need no handling here.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void finish() {
		super.finish();
	}
}
