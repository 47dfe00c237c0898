/*
 * Checks for a newer app package and installs it. getVerOnServer fetches version info on a
 * background thread, keeps the name and download URL in the instance, and hands the version code
 * to the static listener on the main thread. downloadApp must therefore follow a successful check
 * on the same instance. It streams the package into the app's external files directory behind a
 * non-cancelable progress dialog, then opens the system installer. getVersionCode gives the
 * installed code for the caller to compare with.
 */
package com.synotor.app.task;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description 应用升级：查询服务器上的版本，下载新版安装包并打开安装
 */
public class UpdateManager {

	public interface onVersionListener {
		void setgetVersion(int VerOnServer);
	}

	/**
	 * Static, so one listener is shared by all instances and stays set until replaced.
	 */
	private static onVersionListener versionListener;

	private Context mContext;
	private String nameOnServer;
	private String urlOnServer;
	/**
	 * Main-looper handler through which the background threads post all UI work.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public static void setVerionListener(onVersionListener listener) {
		versionListener = listener;
	}

	public int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// 0 when the package info cannot be found.
			return 0;
		}
	}

	public String getNameOnServer() {
		return nameOnServer;
	}

	/**
	 * 在子线程查询服务器版本；得到后在主线程回调监听器，失败时提示
	 */
	public void getVerOnServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject ret = MyHttpClient.connectGet(Constants.SERVER_URL + Constants.APPVERSION_URL, null);
				int verOnServer = -1;
				try {
					// Only a reply with ret 0 and a data object sets the fields; otherwise
					// verOnServer stays -1 and the toast below is shown.
					if (ret != null && !ret.isNull("ret") && ret.getInt("ret") == 0 && !ret.isNull("data")) {
						JSONObject data = ret.getJSONObject("data");
						verOnServer = data.getInt("version_code");
						nameOnServer = data.isNull("version_name") ? null : data.getString("version_name");
						urlOnServer = data.getString("url");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				MyLog.debug("version on server: " + verOnServer);
				final int ver = verOnServer;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Any negative version, including the -1 default, shows the failure toast
						// instead of calling the listener; with no listener set, a found version
						// is dropped silently.
						if (ver < 0) {
							Toast.makeText(MyApplication.getInstance(), R.string.failed_to_gain_the_latest_verion,
									Toast.LENGTH_SHORT).show();
						} else if (versionListener != null) {
							versionListener.setgetVersion(ver);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 下载服务器上的安装包，显示进度，完成后打开安装
	 */
	public void downloadApp() {
		// Without a URL from an earlier successful getVerOnServer, nothing happens and no dialog
		// is shown.
		if (urlOnServer == null) {
			return;
		}
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_update_progress);
		dialog.setCancelable(false);
		final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.update_progressbar);
		final TextView progressText = (TextView) dialog.findViewById(R.id.update_progress);
		dialog.show();
		// A URL that does not start with "http" is taken as a path on the app server and prefixed
		// with SERVER_URL.
		final String url = urlOnServer.startsWith("http") ? urlOnServer : Constants.SERVER_URL + urlOnServer;
		final File apkFile = new File(mContext.getExternalFilesDir(null),
				ContentUtils.getAppNameEN() + "_" + nameOnServer + ".apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean done = false;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(15000);
					// -1 when the server sends no length; the percentage then stays at 0.
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apkFile);
					byte[] buf = new byte[4096];
					int count = 0;
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						count += n;
						// Multiplying as a long keeps count * 100 from overflowing int for files
						// above about 21 MB; for example, 30,000,000 bytes of 60,000,000 gives 50.
						final int percent = total > 0 ? (int) (count * 100L / total) : 0;
						// One UI update is posted per read chunk.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								progressBar.setProgress(percent);
								progressText.setText(percent + "%");
							}
						});
					}
					out.close();
					in.close();
					// Set only after the whole stream was written and both streams closed; any
					// IOException leaves it false, and then the file is not installed.
					done = true;
				} catch (IOException e) {
					MyLog.debug("download: " + e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				final boolean ok = done;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (ok) {
							installApk(apkFile);
						} else {
							Toast.makeText(MyApplication.getInstance(), R.string.check_network_error,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	private void installApk(File apkFile) {
		// 安装器读取文件路径，不做 file:// 检查
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed because mContext may not be an Activity, and starting an activity from a
		// non-activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
