/*
 * Fetches from the server the firmware names offered for the device type passed in the "devType"
 * extra, lists them, and on a tap downloads the chosen file into the folder named by
 * File.getFolderPath(). Both network steps run on plain background threads and report back through
 * runOnUiThread, with the one ProgressDialog shown while either runs. getServerFirmware fills
 * firmUrls as it builds the list, so a name can be downloaded only after the list has loaded, and
 * download looks up its URL there by name.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.adapter.FirmwareAdapter;
import com.synotor.app.task.MyHttpClient;
import com.synotor.app.upgradeutil.data.File;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 从服务器查找该设备类型可用的固件，下载到手机的 Suota 目录
 */
public class SearchFirmwareAndDownload extends Activity implements AdapterView.OnItemClickListener {
	private ImageButton mBack;
	private TextView mTitle;
	private ListView mFirmwareList;
	private FirmwareAdapter mAdapter;
	private ProgressDialog dialog;
	/**
	 * Device type from the launching intent, 0 when the extra is missing; it is sent to the server
	 * as dev_type.
	 */
	private int devType;
	/** 固件名 -> 下载地址 */
	private Map<String, String> firmUrls = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_firmware);
		devType = getIntent().getIntExtra("devType", 0);
		mTitle = (TextView) findViewById(R.id.ib_frag_title);
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mFirmwareList = (ListView) findViewById(R.id.firmware_list);
		mTitle.setText(R.string.upgrade_search_firmware_form_server);
		mBack.setVisibility(View.VISIBLE);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mFirmwareList.setOnItemClickListener(this);
		// The dialog is shown before the fetch thread starts and dismissed in its UI callback; the
		// same dialog is reused later for downloads.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.loading));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> firmList = getServerFirmware();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The fetch can end after the user has left; nothing is shown then, and
						// onDestroy has already dismissed the dialog.
						if (isFinishing()) {
							return;
						}
						dialog.dismiss();
						// null means the request or its parsing failed, which is reported as a
						// network problem; an empty list means the server answered with no
						// firmware.
						if (firmList == null) {
							ToastUtil.showToast(SearchFirmwareAndDownload.this, R.string.check_network);
						} else if (firmList.size() == 0) {
							ToastUtil.showToast(SearchFirmwareAndDownload.this, R.string.upgrade_no_firmware);
						} else {
							mAdapter = new FirmwareAdapter(SearchFirmwareAndDownload.this, firmList);
							mFirmwareList.setAdapter(mAdapter);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * @return 服务器上的固件名列表；请求失败时为 null
	 */
	private ArrayList<String> getServerFirmware() {
		try {
			// Query string, e.g. client_id=abc&dev_type=3 for device type 3.
			String para = "client_id=" + MyApplication.getInstance().getClientId() + "&dev_type=" + devType;
			JSONObject ret = MyHttpClient.connectGet(Constants.SERVER_URL + "/doormaster/app/firmwares", para);
			// An answer whose "ret" is missing or not 0 counts as a failure, the same as no answer
			// at all.
			if (ret == null || ret.optInt("ret", -1) != 0) {
				return null;
			}
			ArrayList<String> list = new ArrayList<String>();
			JSONArray data = ret.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject firmware = data.getJSONObject(i);
				list.add(firmware.getString("name"));
				// A duplicate name appears twice in the list, but the map keeps only the last URL
				// given for it.
				firmUrls.put(firmware.getString("name"), firmware.getString("url"));
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException, such as an entry without "name" or "url"; entries
		// already put into firmUrls stay there.
		return null;
	}

	/** 下载固件到 Suota 目录（同名文件被覆盖） */
	private boolean download(String name) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(firmUrls.get(name));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 returns before the folder or file is touched, so an
			// existing file of that name is kept.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// Creates the folder and its parents when needed; an existing folder is left as it is.
			new java.io.File(File.getFolderPath()).mkdirs();
			InputStream in = conn.getInputStream();
			// Opening the stream truncates any file with the same name, so a redownload replaces
			// it.
			OutputStream out = new FileOutputStream(File.getFolderPath() + "/" + name);
			try {
				byte[] buffer = new byte[1024];
				int len;
				// Copies in 1 KB chunks until read returns -1 at the end of the body.
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The connection is released on every path, including the early non-200 return.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// mAdapter exists only once the list has loaded, which is also the only time there are
		// items to click.
		final String name = mAdapter.getFirmware(position);
		Map<String, String> files = File.list();
		// Treated as already downloaded when the name is among the values of the map File.list()
		// returns; this only chooses the dialog title.
		boolean downloaded = files != null && files.containsValue(name);
		new AlertDialog.Builder(this)
				.setTitle(downloaded ? R.string.upgrade_redownload_tips : R.string.upgrade_download_tips)
				.setPositiveButton(ContentUtils.getEnSureString(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
						dialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Runs off the UI thread because download blocks on the network.
								final boolean ret = download(name);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
										ToastUtil.showToast(SearchFirmwareAndDownload.this,
												ret ? R.string.operation_success : R.string.operation_failed);
										// Calls getLocaFirm and redraws the list after every
										// attempt, successful or not.
										mAdapter.getLocaFirm();
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						}).start();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
					}
				})
				.create().show();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog still showing during a fetch or download, so its window does not
		// outlive the activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
