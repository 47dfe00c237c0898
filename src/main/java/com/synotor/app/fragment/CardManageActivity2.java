package com.synotor.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.services.RequestTool;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.DmUtil;
import com.synotor.utils.ExcelUtil;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于实现卡片的添加与删除功能
 */
public class CardManageActivity2 extends Activity implements Handler.Callback {
	private static final int   SWIPE_ADD       = 0x1;//刷卡添加
	private static final int   SWIPE_DEL       = 0x2;//刷卡删除
	private static final int   SWIPE_EXIT      = 0x3;//退出刷卡状态
	private static final int   SERIAL_OPERATION = 0x4;//连续操作：添加，删除
	private static final int   SYNC_DATA_NULL  = 0x5;//同步数据后没有数据 
	/**
	 * Static, so the value outlives this activity and is shared by every instance. It is set only
	 * when a swipe-add or swipe-delete command succeeds, and exitSwipe reads it to choose command
	 * 8 or 9. Before any success it stays true, so an exit sends 8.
	 */
	private static boolean    isAdd        = true;//如果是连续刷卡操作，用于判断是添加还是删除

	private Button            mSwipeAdd    = null;//刷卡添加
	private Button            mSwipeDel    = null;//刷卡删除
	private Button            mExit        = null;//退出刷卡状态
	private Button            mSerialAdd   = null;//批量添加
	private Button            mSerialDel   = null;//批量删除
	private Button            mInputCard   = null;
	private Button			  mReadCard    = null;
	
	private Button			  mSerialAddLocal = null;//批量添加
	private Button            mSerialDelLocal = null;//批量删除

	private DeviceDom         mDevice      = null;//当前设备
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 * SDK callbacks and the network thread reach the UI only through this handler or through
	 * runOnUiThread.
	 */
	private Handler           handler      = new Handler(this);

	//本地的操作对话框
	ProgressDialog dialog;
	
	private ProgressBar       mProgress;
	private TextView          mProgressTV;
	
	private String fileName;

	private final static String DATA = "data";

	/**
	 * This screen's card-reading dialog. onResult and onDestroy dismiss it.
	 */
	private Dialog downloadDialog;
	private final static int REQUEST_CODE = 15;
	private boolean pressed;//控制锁,防止卡顿

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_manager);
		initTileView("卡片管理");
		Intent intent = getIntent();
		String devSn = intent.getStringExtra(DeviceDom.DEVICE_SN);
		String devMac = intent.getStringExtra(DeviceDom.DEVICE_MAC);
		DeviceData deviceData = new DeviceData(
				MyApplication.getInstance());
		String username = MyApplication.getInstance().getUserName();
		// mDevice stays null when no stored device matches this user, serial and MAC. The button
		// handlers check for that and then do nothing.
		mDevice = deviceData.getDevice(username, devSn, devMac);
		initView();
	}

	private void initTileView(String title) {
		ImageButton btBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		TextView tvTitle = (TextView) findViewById(R.id.ib_frag_title);
		ImageButton btFind = (ImageButton) findViewById(R.id.ib_activity_scan_add);

		tvTitle.setText(getResources().getString(R.string.activity_device_manage_card));
		btBack.setVisibility(View.VISIBLE);
		btFind.setVisibility(View.INVISIBLE);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 初始化各个控件
	 */
	private void initView() {
		mSwipeAdd = (Button) findViewById(R.id.bt_swipe_add);
		mSwipeDel = (Button) findViewById(R.id.bt_swipe_del);
		mSerialAdd = (Button) findViewById(R.id.bt_serial_add);
		mSerialDel = (Button) findViewById(R.id.bt_serial_del);
		mExit = (Button) findViewById(R.id.bt_exit_swipe);
		mInputCard = (Button) findViewById(R.id.bt_input_manager);
		mReadCard = (Button) findViewById(R.id.bt_read_card);
		mSerialAddLocal = (Button) findViewById(R.id.bt_serial_add_local);
		mSerialDelLocal = (Button) findViewById(R.id.bt_serial_del_local);

		// Device types 10, 12, 14 and 15 get the alternate button labels. Every other type, and a
		// null device, keeps the layout's texts.
		if (mDevice != null
				&& (mDevice.getDevType() == DeviceDom.DEV_TYPE_DM_DEVICE || mDevice.getDevType() == DeviceDom.DEV_TYPE_WIFI_DM_DEVICE
					|| mDevice.getDevType() == DeviceDom.DEV_TYPE_EXT200 || mDevice.getDevType() == DeviceDom.DEV_TYPE_2G_DM_DEVICE)) {
			mSwipeAdd.setText(getResources().getString(R.string.card_manage_swipe_add_loss));
			mSwipeDel.setText(getResources().getString(R.string.card_manage_swipe_del_loss));
			mSerialAdd.setText(getResources().getString(R.string.card_manage_batch_add_loss));
			mSerialDel.setText(getResources().getString(R.string.card_manage_batch_del_loss));
			mInputCard.setText(getResources().getString(R.string.card_manage_input_manage_loss));

			mSerialAddLocal.setText(getResources().getString(R.string.batch_add_loss_local_card));
			mSerialDelLocal.setText(getResources().getString(R.string.batch_del_loss_local_card));
			mReadCard.setText(getResources().getString(R.string.read_cardno_loss));
		}
		
		// KTZ app隐藏远程批量删除、添加
		if (ContentUtils.isKTZApp()) {
			mSerialAdd.setVisibility(View.GONE);
			mSerialDel.setVisibility(View.GONE);
		}
	}

	/**
	 * 添加卡片，刷卡添加
	 * 
	 * @param view
	 */
	public void swipeAdd(View view) {
		if (mDevice == null) {
			return;
		}
		// On success the view switches to swipe mode through SWIPE_ADD, which also records isAdd =
		// true. Any nonzero code only shows the error tip and leaves the buttons unchanged.
		LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
			@Override
			public void setResult(int result, Bundle bundle) {
				if (result == 0) {
					handler.sendEmptyMessage(SWIPE_ADD);
				} else {
					dealOperateResult(result);
				}

			}
		};
		// 6：进入刷卡添加状态
		LibDevModel.controlDevice(this,
				6,
				DmUtil.getLibDev(mDevice), null, callback);
	}

	/**
	 * 删除卡片，刷卡删除
	 * 
	 * @param view
	 */
	public void swipeDel(View view) {
		if (mDevice == null) {
			return;
		}
		// Same flow as swipeAdd, but the SWIPE_DEL message sets isAdd to false.
		LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
			@Override
			public void setResult(int result, Bundle bundle) {
				if (result == 0) {
					handler.sendEmptyMessage(SWIPE_DEL);
				} else {
					dealOperateResult(result);
				}

			}
		};
		// 7：进入刷卡删除状态
		LibDevModel.controlDevice(this,
				7,
				DmUtil.getLibDev(mDevice), null, callback);
	}

	/**
	 * 退出刷卡添加或删除
	 * 
	 * @param view
	 */
	public void exitSwipe(View view) {

		LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
			@Override
			public void setResult(int result, Bundle bundle) {
				if (result == 0) {
					handler.sendEmptyMessage(SWIPE_EXIT);
				} else {
					dealOperateResult(result);
				}

			}
		};
		// 8：退出刷卡添加，9：退出刷卡删除
		if (isAdd) {
			LibDevModel.controlDevice(this,
					8,
					DmUtil.getLibDev(mDevice), null, callback);
		} else {
			LibDevModel.controlDevice(this,
					9,
					DmUtil.getLibDev(mDevice), null, callback);
		}

	}

	/**
	 * 批量添加，连续操作
	 * 
	 * @param view
	 */
	public void serialAdd(View view) {
		reqServer("add");
	}

	/**
	 * 批量删除，连续操作
	 * 
	 * @param view
	 */

	public void serialDel(View view) {
		reqServer("del");
	}

	/**
	 * Fetches the card list for the device on a worker thread and posts the outcome to the
	 * handler. A missing or nonzero "ret" posts nothing, so the user gets no feedback in that
	 * case; a malformed reply shows the server error. Without a stored device it does nothing.
	 */
	public void reqServer(final String model){
		if (mDevice == null) {
			return;
		}
		 Thread serial_add_th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				 try {
					JSONObject card_req_ret = RequestTool.getCardList(mDevice.getDevSn(),model);	
					if(card_req_ret!=null && !card_req_ret.isNull("ret")  ){
						int ret =  card_req_ret.getInt("ret");						
						if(ret == 0){
							MyLog.debug(card_req_ret.toString());
							// A null "data" or a null "card_list" leads to SYNC_DATA_NULL. An
							// empty array still opens the serial screen, with an empty list.
							if(!card_req_ret.isNull("data") && !card_req_ret.getJSONObject("data").isNull("card_list") ){
								JSONObject data = card_req_ret.getJSONObject("data");
								String last_time = data.getString("last_time");
								JSONArray jsonCardlist = data.getJSONArray("card_list");								
								ArrayList<String> cardList = new ArrayList<String>();
								for(int i=0;i<jsonCardlist.length();i++){
									cardList.add(jsonCardlist.getString(i));
								}

								// "cmd_status" carries the model passed in, "add" or "del". The
								// whole bundle is forwarded under DATA to
								// SerialCardManageActivity.
								Bundle bundle = new Bundle();
								bundle.putString("last_time", last_time);
								bundle.putString("cmd_status", model);
								bundle.putStringArrayList("cardData", cardList);
								bundle.putString("devSn", mDevice.getDevSn());
								Message msg = new Message();
								msg.what = SERIAL_OPERATION;
								msg.setData(bundle);
								handler.sendMessage(msg);
								
							}else{
								handler.sendEmptyMessage(SYNC_DATA_NULL);
							}
						}
					}
				} catch (JSONException e) {					
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CardManageActivity2.this,
									R.string.server_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
				
			}
		});
		serial_add_th.start();
	}
	
	/**
	 * 手动输入管理卡
	 * @param view
	 */
	public void inputCardnoView(View view) {
		if (mDevice != null) {
			Intent intent = new Intent(this, InputManageCard.class);
			intent.putExtra(DeviceDom.DEVICE_SN, mDevice.getDevSn());
			intent.putExtra(DeviceDom.DEVICE_MAC, mDevice.getDevMac());
			startActivity(intent);
		}

	}

	/**
	 * 本地批量添加按钮监听函数
	 * 
	 * @param view
	 */
	public void serialAddLocal(View view) {
		if (mDevice != null) {
			Intent intent = new Intent(this, ReadCardExcelActivity.class);
			intent.putExtra(DeviceDom.DEVICE_SN, mDevice.getDevSn());
			intent.putExtra("statu", "add");
			startActivity(intent);
		}
	}

	/**
	 * 本地批量删除按钮监听函数
	 * 
	 * @param view
	 */
	public void serialDelLocal(View view) {
		if (mDevice != null) {
			Intent intent = new Intent(this, ReadCardExcelActivity.class);
			intent.putExtra(DeviceDom.DEVICE_SN, mDevice.getDevSn());
			intent.putExtra("statu", "delete");
			startActivity(intent);
		}
	}

	public void readCardno(View v){
		if (mDevice != null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.read_cardno)
					.setMessage(R.string.read_cardno_warning)
					.setPositiveButton(ContentUtils.getEnSureString(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							readCardnoAction();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
		}
	}

	private void readCardnoAction() {
		// Progress reported before showReadCardDialog has created the views is dropped by the null
		// check in onProgress.
		LibInterface.ReadCardCallback readCardCallBack = new LibInterface.ReadCardCallback() {
			@Override
			public void onProgress(int current, int total) {

				if(mProgress!=null && mProgressTV!=null){
					// Float division gives a percentage: 3 of 12 is 25. With total 0 the quotient
					// is NaN when current is 0, which casts to 0, or infinity otherwise, which
					// casts to Integer.MAX_VALUE.
					mProgress.setProgress((int) (((float) current / total) * 100));
					mProgressTV.setText(current + "/" + total);
				}
			}

			@Override
			public void onResult(int result, int key, ArrayList<String> cardnumbers) {
				if (downloadDialog != null) {
					downloadDialog.dismiss();
				}

				if (result == 0) {
					ToastUtil.showToast(CardManageActivity2.this,R.string.read_cardno_read_card_complete);
					// A successful read that returns no card numbers shows the completion toast
					// but writes no file.
					if (cardnumbers.size() > 0) {
						saveCardData(cardnumbers);

					}
				} else {
					dealOperateResult(result);
				}
			}
		};

		// The progress dialog is shown only when the SDK accepts the request with 0. Any other
		// code is shown as an error tip and no dialog appears.
		int setRet = LibDevModel.getCardNumbersFromDevice(this, DmUtil.getLibDev(mDevice), readCardCallBack);
		if (setRet != 0) {
			dealOperateResult(setRet);
			pressed = false;
		} else {
			showReadCardDialog();
		}
	}

	private void showReadCardDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.read_cardno_reading));
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_read_card_update_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progressbar);
		mProgressTV = (TextView) v.findViewById(R.id.update_progress);
		builder.setView(v);
		downloadDialog = builder.create();
		downloadDialog.show();
	}

	private void saveCardData(ArrayList<String> cardnumbers) {
		// This dialog stays open after the method returns. Only dismissDialog() or onDestroy
		// closes it and clears ExcelUtil's context; a failure to start the save closes it here.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.read_cardno_saving));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		try {
			// Fourteen-digit local timestamp with one-second resolution, joined to the device name
			// by an underscore. Two saves within the same second produce the same file name.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date curDate = new Date(System.currentTimeMillis());
			String str = formatter.format(curDate);
			fileName = mDevice.getDevName() + "_" + str;
			ExcelUtil.writeCardExcel(this, cardnumbers, fileName);
		} catch (Exception e) {
			dismissDialog();
			ToastUtil.showToast(this, getResources().getString(R.string.read_cardno_save_error)+":"+e.getLocalizedMessage());
			Log.e("bensontest", e.getLocalizedMessage());
		}
	}

	public void dismissDialog() {
		// 处理本地操作对话框
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
			ExcelUtil.clearContext();
		}
	}
	@Override
	protected void onDestroy() {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}

		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
			ExcelUtil.clearContext();
		}
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SWIPE_ADD:// 刷卡添加
			Toast.makeText(CardManageActivity2.this,
					R.string.operation_success, Toast.LENGTH_SHORT).show();
			hideView();
			isAdd = true;
			break;
		case SWIPE_DEL:// 刷卡删除
			Toast.makeText(CardManageActivity2.this,
					R.string.operation_success, Toast.LENGTH_SHORT).show();
			hideView();
			isAdd = false;
			break;
		case SWIPE_EXIT:// 退出刷卡添加或删除
			Toast.makeText(CardManageActivity2.this,
					R.string.operation_success, Toast.LENGTH_SHORT).show();
			resetView();
			break;
		case SERIAL_OPERATION:// 批量添加，连续操作
			Intent intent = new Intent(this, SerialCardManageActivity.class);
			intent.putExtra(DATA, msg.getData());
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case SYNC_DATA_NULL:
			Toast.makeText(CardManageActivity2.this,
					R.string.activity_device_no_syncInfo, Toast.LENGTH_SHORT)
					.show();
			break;
		default:
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}

	/**
	 * 错误代码处理
	 */
	private void dealOperateResult(final int result) {
		// Posted to the UI thread so this can be called from SDK callbacks on any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Constants.tips(result);
			}
		});
	}

	/**
	 * 隐藏其它的按钮，只显示退出按钮
	 */
	private void hideView() {
		mSerialAdd.setVisibility(View.GONE);
		mSerialDel.setVisibility(View.GONE);
		mSwipeAdd.setVisibility(View.GONE);
		mSwipeDel.setVisibility(View.GONE);
		this.mInputCard.setVisibility(View.GONE);

		mSerialAddLocal.setVisibility(View.GONE);
		mSerialDelLocal.setVisibility(View.GONE);
		mReadCard.setVisibility(View.GONE);
		mExit.setVisibility(View.VISIBLE);
	}

	/**
	 * 恢复原来的按钮，隐藏退出按钮
	 */
	private void resetView() {
		// KTZ App隐藏批量添加删除
		if (!ContentUtils.isKTZApp()) {
			// Same check as in initView. Outside the KTZ app the remote batch buttons reappear;
			// inside it they stay hidden. The local batch buttons always reappear.
			mSerialAdd.setVisibility(View.VISIBLE);
			mSerialDel.setVisibility(View.VISIBLE);
		}
		mSerialAddLocal.setVisibility(View.VISIBLE);
		mSerialDelLocal.setVisibility(View.VISIBLE);
		
		mSwipeAdd.setVisibility(View.VISIBLE);
		mSwipeDel.setVisibility(View.VISIBLE);
		this.mInputCard.setVisibility(View.VISIBLE);

		mReadCard.setVisibility(View.VISIBLE);
		mExit.setVisibility(View.GONE);
	}
}
