/*
 * Serves two flows picked by the "type" extra. With type 1 it reads the device's open-door records
 * through the device library, showing progress, and writes them to an Excel file named after the
 * device and the current time. Otherwise it lists the .xls files in the card-number folder and
 * opens SerialCardManageActivity for the one tapped, passing on the device SN and the "statu"
 * value. A single ProgressDialog is reused for reading and saving, and dismissDialog is the one
 * place that closes it.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.DmUtil;
import com.synotor.utils.ExcelUtil;
import com.synotor.utils.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * "statu" add/delete：列出卡号文件夹中的Excel文件，选中后批量写入或删除；
 * "type" 1：读取设备的开门记录并保存为Excel文件
 */
public class ReadCardExcelActivity extends Activity {

	private DeviceDom mDevice;
	private String mDevSn;
	private String mStatu;
	private TextView mState;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readcard_excel_data);
		Intent intent = getIntent();
		mDevSn = intent.getStringExtra(DeviceDom.DEVICE_SN);
		mStatu = intent.getStringExtra("statu");
		mDevice = new DeviceData(MyApplication.getInstance()).getDevice(
				MyApplication.getInstance().getUserName(), mDevSn);

		ImageButton btBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		TextView tvTitle = (TextView) findViewById(R.id.ib_frag_title);
		ImageButton btFind = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		btFind.setVisibility(View.INVISIBLE);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mState = (TextView) findViewById(R.id.tv_sync_state);
		Button btStart = (Button) findViewById(R.id.bt_serial_start);
		ListView listView = (ListView) findViewById(R.id.list_card_view);
		if (intent.getIntExtra("type", 0) == 1) {
			// 读开门记录
			tvTitle.setText(R.string.opendoor_record_get_record_from_device);
			listView.setVisibility(View.GONE);
			btStart.setText(R.string.opendoor_record_get_record_from_device);
			btStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					readRecord();
				}
			});
		} else {
			// Only the exact value "add" gets the add title; any other value, including none, gets
			// the delete title.
			tvTitle.setText("add".equals(mStatu) ? R.string.write_cardno_local : R.string.write_cardno_local_del);
			btStart.setVisibility(View.GONE);
			showFiles(listView);
		}
	}

	/**
	 * 列出卡号文件夹中的xls文件，点击后进入批量操作
	 */
	private void showFiles(ListView listView) {
		final ArrayList<String> files = new ArrayList<String>();
		// list() returns null when the folder is missing or unreadable, which ends up the same as
		// an empty folder.
		String[] names = new File(DmUtil.cardnoDataFileName).list();
		if (names != null) {
			// Sorting by name gives a stable order; the suffix test is case-sensitive, so ".XLS"
			// files are not listed.
			Arrays.sort(names);
			for (String name : names) {
				if (name.endsWith(".xls")) {
					files.add(name);
				}
			}
		}
		mState.setText(files.isEmpty() ? R.string.write_cardno_local_no_file : R.string.write_cardno_local_title);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.serialcard_list, R.id.serialcard_textView, files));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ReadCardExcelActivity.this, SerialCardManageActivity.class);
				// The listener holds the same list the adapter shows, so the tapped position maps
				// directly to its file name.
				intent.putExtra("FileName", files.get(position));
				intent.putExtra(DeviceDom.DEVICE_SN, mDevSn);
				intent.putExtra("statu", mStatu);
				startActivity(intent);
			}
		});
	}

	/**
	 * 从设备读取开门记录，完成后写入Excel
	 */
	private void readRecord() {
		LibInterface.ReadOpenRecordCallback callback = new LibInterface.ReadOpenRecordCallback() {
			@Override
			public void onProgress(int cur, int all) {
				mState.setText(cur + "/" + all);
			}

			@Override
			public void onResult(int result, int all, ArrayList<Map> records) {
				// The progress dialog is closed first in every outcome; on success saveRecord
				// reopens it with the saving message.
				dismissDialog();
				if (result != 0) {
					Constants.tips(result);
				} else if (records.size() > 0) {
					ToastUtil.showToast(ReadCardExcelActivity.this, R.string.opendoor_record_complete);
					saveRecord(records);
				} else {
					ToastUtil.showToast(ReadCardExcelActivity.this, R.string.opendoor_record_no_record);
				}
			}
		};
		// The reading dialog appears only after a successful start call, so a failed start never
		// leaves a dialog waiting on a callback.
		int ret = LibDevModel.getOpenDoorRecordFromDevice(this, DmUtil.getLibDev(mDevice), callback);
		if (ret != 0) {
			Constants.tips(ret);
		} else {
			showProgress(R.string.opendoor_record_reading);
		}
	}

	private void saveRecord(ArrayList<Map> records) {
		showProgress(R.string.read_cardno_saving);
		try {
			// Time to the second is appended to the device name, so reads a second or more apart
			// never share a file name.
			String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			ExcelUtil.writeRecordExcel(this, records, mDevice.getDevName() + "_" + time);
		} catch (Exception e) {
			// On failure the dialog is closed here; on success it stays up until dismissDialog is
			// called.
			dismissDialog();
			ToastUtil.showToast(this, getResources().getString(R.string.read_cardno_save_error) + ":" + e.getLocalizedMessage());
		}
	}

	private void showProgress(int msg) {
		// Created once and reused for both messages; touches outside it do not close it.
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.setMessage(getResources().getString(msg));
		dialog.show();
	}

	/** ExcelUtil保存完成后调用 */
	public void dismissDialog() {
		// ExcelUtil's context is cleared only when a showing dialog was closed, so a second call,
		// such as from onDestroy, does nothing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			ExcelUtil.clearContext();
		}
	}

	@Override
	protected void onDestroy() {
		// Closing the dialog before the activity goes away avoids a leaked window if reading or
		// saving is still in progress.
		dismissDialog();
		super.onDestroy();
	}
}
