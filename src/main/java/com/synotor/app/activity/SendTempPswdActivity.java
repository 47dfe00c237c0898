/*
 * Lets the user issue a temporary door password and/or QR code for one stored device and then
 * show, copy or share the result. initView looks up the device from the intent's serial and MAC
 * and uses its function map and type to choose which rows appear: start time and usage count for
 * Wi‑Fi devices, a floor picker for lift controllers. click checks the receiver, dates, count and
 * floor, then getTempPassword posts a JSON command on a background thread. On success the UI
 * thread shows the password and/or decoded QR image and saves the image as a PNG that share later
 * attaches. Fields such as count, selectedFloor, link, mPassword and the share times are written
 * by those steps and read by share.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.whatsapp.WhatsApp;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.fragment.MyDatePicker;
import com.synotor.app.services.TimerMsgConstants;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SendTempPswdActivity extends Activity{

	public static final int NUMBER_PWD_REQ = 1;
	public static final int QRCODE_PWD_REQ = 2;
	public static final int QRCODE_NUMBER_REQ = 3;
	
	/**
	 * Starts the contact picker and is matched against requestCode in onActivityResult to tell a
	 * contact result from a date-picker result.
	 */
	private static final int REQUEST_CONTACT = 1;
	
	private Activity context = null;
	private EditText phone_edit = null;
	private EditText phonePrefix = null;
	private TextView textView = null;
	private EditText code_edit = null;
	private Button get_code = null;
	private Button send_pswd = null;
	private String phoneNo = null;
	private int selectIndex;		//通讯列表选择的序列号
	private TextView mTextTitle = null;
	private DeviceDom mDevice = null;
	private LinearLayout mSendPwdLayout = null;
	private LinearLayout mSelectFloorLayout = null;
	private LinearLayout mShareLayout = null;
	private LinearLayout mUsageCountLayout = null;
	private LinearLayout mStartLayout = null;
	private LinearLayout mPasswordTip = null;
	private LinearLayout mPhonePrefixLayout = null;
	private TextView mStartTimeTv = null;
	private EditText mUsageCountEdt = null;
	private ImageView mQrCodeImage = null;
	private String shareStartTime = null;
	private String shareEndTime = null;
    private ImageButton mWeChatBtn = null;
    private ImageButton mQQBtn = null;
    private ImageButton mShortMessageBtn = null;
    private Button mContactBtn = null;
    private TextView mShowPasswordTV = null;
    private Spinner mSpinner = null;
    /**
     * Built from the device's function string in initView; whether it holds DEV_FUNC_TEMP_QRCODE
     * and/or DEV_FUNC_TEMP_PWD decides the title, hidden rows, pwd_type and share content. It
     * stays null when no device is found.
     */
    private Map<String, String> devFuncMap;
    /**
     * Set only in the success callback of getTempPassword and placed into the share text.
     */
    private String mPassword = null;
    /**
     * Taken from the server's "link" field after a successful request; copied to the clipboard and
     * used as the share URL, so it is null before any success.
     */
    private String link = null;
    /**
     * -1 means no use_count is sent. Lift controllers preset it to 1; when the usage row is
     * visible, click sets it to the entered 0..60, or 0 if the field is empty.
     */
    private int count = -1;
    /**
     * -100 is the "no floor chosen" sentinel. Sending is refused for lift controllers while it
     * holds, and getTempPassword adds "floor" only when it differs.
     */
    private int selectedFloor = -100;

	/**
	 * Filled by getPhoneContacts when a contact has more than one number, then listed by
	 * showSingleChoiceDialog.
	 */
	private List<String> phoneNumberArray = new ArrayList<String>();
	/**
	 * Spinner labels built in initView from the device's supported floors shifted by its start
	 * floor.
	 */
	private List<String> floors = new ArrayList<String>();
	private LinearLayout mLyPhoneReceive;
	/**
	 * Read once when the activity object is constructed, before onCreate runs.
	 */
	final String username = MyApplication.getInstance().getUserName();
	private ArrayAdapter<String> spAdapter;

	//倒计时显示
	private Handler handler=new Handler(){
	   @Override
	   public void handleMessage(Message msg) {
	       switch(msg.what){
	       case 0:
	    	   get_code.setText(R.string.activity_device_get_code);
	    	   get_code.setEnabled(true);
	           break;
	       default:
	    	   get_code.setText("剩余"+msg.what+"秒");
	    	   break;
	       }
	   }
	};

	/**
	 * Key used both in the bundle sent to MyDatePicker and for the date string read back from its
	 * result.
	 */
	public static final String DATE = "com.synotor.app.fragment.LockSendKeyActivity.DATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temp_pswd);    
        context = this;
        // initView must run first, because initEvent checks the visibility that initView has just
        // set.
        initView();
        initEvent();
    }

    public static final String START_DATE = "com.synotor.app.fragment.LockSendKeyActivity.START_DATE";
	public static final String END_DATE = "com.synotor.app.fragment.LockSendKeyActivity.END_DATE";
	/**
	 * Used both as the request code and as the result code expected back from MyDatePicker in
	 * onActivityResult.
	 */
	public static final int ACTIVITY_RESULT_START = 3;
	public static final int ACTIVITY_RESULT_END = 4;
	/**
	 * Progress dialog shared by the date pickers and the send request; it is dismissed in
	 * onActivityResult or by the request thread.
	 */
	ProgressDialog dialog;
	private void initView(){

		phone_edit = (EditText)findViewById(R.id.phone_edit);
		phonePrefix = (EditText)findViewById(R.id.phone_prefix_edit);
		send_pswd = (Button)findViewById(R.id.send_temp_psd);
		textView = (TextView)findViewById(R.id.effective_date);
		dialog = new ProgressDialog(this);
		mTextTitle =  (TextView)findViewById(R.id.tv_temp_pwd_title);
		mSendPwdLayout = (LinearLayout)findViewById(R.id.ly_temp_pwd);
		mUsageCountLayout = (LinearLayout)findViewById(R.id.frequency_ly_end);
		mStartLayout = (LinearLayout)findViewById(R.id.time_ly_start);
		mPasswordTip = (LinearLayout)findViewById(R.id.password_tip);
		mPhonePrefixLayout = (LinearLayout)findViewById(R.id.phone_prefix_layout);
		mStartTimeTv = (TextView)findViewById(R.id.effective_start);
		mUsageCountEdt = (EditText)findViewById(R.id.effective_frequency_edt);
		mContactBtn = (Button)findViewById(R.id.get_contact_btn);
		mShareLayout = (LinearLayout)findViewById(R.id.qrcode_layout);
		mSelectFloorLayout = (LinearLayout)findViewById(R.id.floor_ly);
		mQrCodeImage = (ImageView)findViewById(R.id.show_qrcode_image);
		mShortMessageBtn = (ImageButton)findViewById(R.id.shortmessage);
		mWeChatBtn = (ImageButton)findViewById(R.id.wechat_share);
		mQQBtn = (ImageButton)findViewById(R.id.qq_share);
		mShowPasswordTV = (TextView)findViewById(R.id.show_password);
		mLyPhoneReceive = (LinearLayout)findViewById(R.id.phone_receiver_ly);
		mSpinner = (Spinner) findViewById(R.id.floor_spinner);		
		
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		String dev_sn = getIntent().getStringExtra(DeviceDom.DEVICE_SN);
		String dev_mac = getIntent().getStringExtra(DeviceDom.DEVICE_MAC);
		// When no device matches the current user, serial and MAC, nothing below is configured,
		// and pressing send only shows no_permitted.
		mDevice = deviceData.getDevice(username, dev_sn, dev_mac);

		if(mDevice != null){
			devFuncMap = DeviceDom.getDevFuncMap(mDevice.getFunction());
			
			// Only Wi‑Fi devices get a start time and a usage count; the others set just an end
			// date.
			if(mDevice.getSupportWifi() == DeviceDom.WIFI_ENABLE){
				mUsageCountLayout.setVisibility(View.VISIBLE);
				mStartLayout.setVisibility(View.VISIBLE);
			}
			
			if(mDevice.getDevType() == DeviceDom.DEV_TYPE_LIFT_CONTROLLER_NOWIFI) {	//楼层机需要选择楼层
				count = 1;//使用次数约束为1
				mSelectFloorLayout.setVisibility(View.VISIBLE);
				int start_floor = mDevice.getStart_floor();
				Log.e("bensontest", "start_floor:" + start_floor);
				// Each supported-floor entry is parsed as an int, offset by the start floor, and
				// skips 0 when the range starts at or below 0. With start_floor -2, raw values
				// 1,2,3,4 become -1, 0→1, 2, 3.
				List<String> tmpFloors = DeviceDom.getDevSupportFloor(mDevice.getEkey());
				for(int i = 0; i < tmpFloors.size(); i ++){
					Log.e("bensontest", "tmpFloors:" + tmpFloors.get(i));
					int floor = Integer.parseInt(tmpFloors.get(i));
					floor += start_floor;
					if(start_floor <= 0 && floor >= 0) ++floor;	//起始楼层负数，楼层0不算
					floors.add(String.valueOf(floor));
									
					Log.e("bensontest", "floors:" + floors.get(i));
				}

				// Overrides both the closed view and the dropdown view so the item text is
				// centred.
				spAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, floors){

					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent) {
						return setCentered(super.getDropDownView(position, convertView, parent));
					}


					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						return setCentered(super.getView(position, convertView, parent));
					}


					private View setCentered(View view) {
						TextView textView = (TextView)view.findViewById(android.R.id.text1);
						textView.setGravity(Gravity.CENTER);

						return view;
					}
				};
				mSpinner.setAdapter(spAdapter);
				spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {

						// Reverses the label mapping. With start_floor -2, label 1 becomes 0, then
						// 0-(-2)+1 = 3, and label -1 gives 2; in both cases selectedFloor is the
						// raw supported value plus one.
						int tmpFloor = Integer.parseInt(spAdapter.getItem(position));
						if(mDevice.getStart_floor() <= 0) {
							selectedFloor = (tmpFloor >= 1 ? --tmpFloor : tmpFloor) - mDevice.getStart_floor() + 1;	//去除0楼层再减偏移量
						} else {
							selectedFloor = tmpFloor - mDevice.getStart_floor() + 1;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						// Clearing the selection puts back the sentinel, so send is blocked again.
						selectedFloor = -100;
					}
				});
			}
			
			//发送二维码功能
			if(devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE)){
				mTextTitle.setText(R.string.activity_device_send_qrcode);
				if(ContentUtils.overseasEdition){
					mPasswordTip.setVisibility(View.GONE);
				}else{
					mSendPwdLayout.setVisibility(View.GONE);
				}
			}else{
				if(!ContentUtils.overseasEdition){
					mPhonePrefixLayout.setVisibility(View.GONE);
				}
			}
			
			// Smart-key builds always show the receiver and area-code rows, undoing any hiding
			// done above.
			if(ContentUtils.isSmartKey()){
				mLyPhoneReceive.setVisibility(View.VISIBLE);
				mPhonePrefixLayout.setVisibility(View.VISIBLE);
			}

		}

	}


	private void initEvent(){
		// The watcher is attached only if both rows are visible after initView. An "@" in the
		// input is taken as an email, so the area code is hidden; removing the "@" shows it again.
		if(mSendPwdLayout.getVisibility() != View.GONE && mPhonePrefixLayout.getVisibility() != View.GONE){
			phone_edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					//输入邮箱时隐藏区号
					if(phone_edit.getText().toString().trim().indexOf("@") != -1){
						mPhonePrefixLayout.setVisibility(View.GONE);
					}else{
						if(mPhonePrefixLayout.getVisibility() == View.GONE){
							mPhonePrefixLayout.setVisibility(View.VISIBLE);
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void afterTextChanged(Editable arg0) {
				}
			});
		}


	}


	/**
	 * Single click handler for the layout's views, dispatching on view id.
	 */
	public void click (View view){
		switch(view.getId()){
		case R.id.ib_back:
			finish();
			break;
		case R.id.get_contact_btn:
			startContact();
			break;
		case R.id.effective_start:
			// The dialog is shown before the picker opens and is dismissed when the picker's
			// result comes back in onActivityResult.
			dialog.setTitle(getResources().getString(R.string.tmp_pswd_wait));
			dialog.setMessage(getResources().getString(R.string.tmp_pswd_loading));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.show();   

			Intent startIntent = new Intent(SendTempPswdActivity.this, MyDatePicker.class);
			Bundle startBundle = new Bundle();
			startBundle.putInt(DATE, ACTIVITY_RESULT_START);
			startIntent.putExtras(startBundle);
			startIntent.putExtra("from", 2);
			startActivityForResult(startIntent, ACTIVITY_RESULT_START);
			break;
		case R.id.effective_date:
			dialog.setTitle(getResources().getString(R.string.tmp_pswd_wait));
			dialog.setMessage(getResources().getString(R.string.tmp_pswd_loading));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.show();   

			Intent intent = new Intent(SendTempPswdActivity.this, MyDatePicker.class);
			Bundle bundle = new Bundle();
			bundle.putInt(DATE, ACTIVITY_RESULT_END);
			intent.putExtras(bundle);
			intent.putExtra("from", 2);
			startActivityForResult(intent, ACTIVITY_RESULT_END);
			break;
		case R.id.send_temp_psd:	
			dialog.setTitle(getResources().getString(R.string.tmp_pswd_wait));
			dialog.setMessage(getResources().getString(R.string.tmp_pswd_loading));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.show();

			// Without a resolved device no request can be built, so the user gets no_permitted and
			// the dialog closes.
			if(mDevice == null){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(), R.string.no_permitted, Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				dialog.dismiss();
				return;
			}

			String phone = null;	//客户输入的手机号码
			
			// A receiver is resolved only in smart-key builds; otherwise phone stays null and
			// getTempPassword leaves "receiver" out.
			if(ContentUtils.isSmartKey()){
				//二维码验证时不需要输入手机号码，使用当前用户名
				if(devFuncMap != null && devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE) && !ContentUtils.overseasEdition){
					// For QR codes in non-overseas builds the current user's own name is the
					// receiver, so no phone entry is needed.
					phone = MyApplication.getInstance().getUserName();
				}else{
					if(phone_edit.getText().toString().trim().indexOf("@") != -1){
						phone = phone_edit.getText().toString().trim();
					}else{
						// Contact picks are written as "number (name)", so splitting on "(" keeps
						// the number and spaces are removed; "138 0000 1111 (name)" becomes
						// "13800001111".
						String [] tmp = phone_edit.getText().toString().split("\\(");
						if(tmp != null){
							phone = tmp[0].replace(" ", "");
							// When the area-code row is shown in overseas builds the code is
							// required. A number already starting with "+" must begin with
							// "+"+code, otherwise the code is added in front: code 44 and "7700"
							// give "+447700".
							if(ContentUtils.overseasEdition && mPhonePrefixLayout.getVisibility() != View.GONE){
								if(phonePrefix.getText().length() == 0){
									ToastUtil.showToast(this, R.string.write_phone_prefix_tips);
									dialog.dismiss();
									return;
								}else{
									String areCode = "+" + phonePrefix.getText().toString().trim();
									if(phone.startsWith("+", 0)){
										if(!phone.startsWith(areCode, 0)){
											ToastUtil.showToast(this, R.string.receiver_format_wrong);
											dialog.dismiss();
											return;
										}
									}else{
										phone = areCode + phone;
									}
								}
							}
						}

						if(phone == null || phone.length() == 0){
							Toast.makeText(getApplicationContext(), R.string.tmp_pswd_receiver_null, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							return;
						}
					}
				}
			}

			// textView holds the end date, which is required for every device.
			if(textView == null || textView.getText().length() == 0){
				Toast.makeText(this, R.string.tmp_pswd_limit_date, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				return;
			}

			//当前语言类型
			String language = Locale.getDefault().getLanguage();

			String clientId = MyApplication.getInstance().getClientId();
			String devSn = getIntent().getStringExtra(DeviceDom.DEVICE_SN);

			//如果使用次数行显示，则检查使用次数输入。其他显示则不管
			if(mUsageCountEdt != null && mUsageCountLayout != null && mUsageCountLayout.getVisibility() == View.VISIBLE){
				if(mStartTimeTv != null && mStartTimeTv.getText().length() != 0){
					if(mUsageCountEdt.getText().toString().length() > 0){
						try {
							count = Integer.parseInt(mUsageCountEdt.getText().toString().trim());

							//输入的值从0-60
							if(count < 0 || count > 60){
								count = -1;
								ToastUtil.showToast(this, R.string.tmp_pswd_limit_count_format);
								dialog.dismiss();
								return;
							}
						} catch (NumberFormatException e) {
							ToastUtil.showToast(this, R.string.tmp_pswd_limit_count_format);
							dialog.dismiss();
							return;
						}


					}else{
						count = 0;
					}
				}else{
					Toast.makeText(this, R.string.tmp_pswd_limit_start, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					return;
				}

			}
			
			// Lift controllers must have a floor from the spinner before sending.
			if(mDevice.getDevType() == DeviceDom.DEV_TYPE_LIFT_CONTROLLER_NOWIFI){
				if(selectedFloor == -100){
					ToastUtil.showToast(this, R.string.activity_device_select_floor);
					dialog.dismiss();
					return;
				}					
			}
				
			// Continues on a worker thread; phone may be null here.
			getTempPassword(clientId,devSn,phone);
			break;
		case R.id.wechat_share:
			share("Wechat");
			break;
		case R.id.qq_share:
			share("QQ");
			break;
		case R.id.shortmessage:
			share("ShortMessage");
			break;
		case R.id.whatsapp:
			share("WhatsApp");
			break;
		case R.id.copyLinkBtn:
			ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			// Copies the last link from the server, which is null if no request has succeeded yet.
			cm.setText(link);
			ToastUtil.showToast(SendTempPswdActivity.this, R.string.copy_seccess);
			break;

		}
	}

	/**
	 * Builds share content from the last successful request. The QR branches attach the PNG that
	 * getTempPassword saved at the fixed external-storage path, so a QR share relies on that file
	 * having been written.
	 */
	private void share(String paltform) {

		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 


		if(devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE)){	//分享二维码
			// With both functions, the text carries the password, WeChat gets no image and every
			// platform gets no title.
			if(devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_PWD)){	//同时分享密码
				oks.setText(getResources().getString(R.string.mn_tv_lock_visitor_pwd) +":"+ mPassword);
				oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

					@Override
					public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
						if(platform != null && platform.getName().equals(Wechat.NAME)){
							paramsToShare.setImagePath(null);
						}
						//微信和qq统一处理

						paramsToShare.setTitle(null);
					}
				});
			}else{
				// QR only: WeChat and WhatsApp get no text, all platforms get no title, and QQ
				// gets no title link.
				oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

					@Override
					public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
						if(platform != null && (platform.getName().equals(Wechat.NAME)|| platform.getName().equals(WhatsApp.NAME))){
							paramsToShare.setText(null);
						}

						paramsToShare.setTitle(null);

						//qq不显示链接
						if(platform != null && platform.getName().equals(QQ.NAME)){
							paramsToShare.setTitleUrl(null);
						}
					}
				});
			}
			
			// Per platform: QQ gets a title, link and image; WeChat gets text, URL and image; SMS
			// gets text only; WhatsApp gets text and image.
			if(paltform.equals("QQ")){
				oks.setTitle("QRCode");
				oks.setTitleUrl(link);
				oks.setImagePath(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/doormasterQRPhoto/" + "qrPhoto.png");
			}else if(paltform.equals("Wechat")){
				oks.setText(link);
				oks.setUrl(link);
				oks.setImagePath(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/doormasterQRPhoto/" + "qrPhoto.png");
			}else if(paltform.equals("ShortMessage")) {
				oks.setText(link);
			}else if(paltform.equals("WhatsApp")) {
				oks.setText(link);
				oks.setImagePath(Environment.getExternalStorageDirectory().getAbsoluteFile()  + "/doormasterQRPhoto/" + "qrPhoto.png");
			}
		}else{	//分享密码
			String shareMsg = null;
			// The password message includes usage count and start time only for Wi‑Fi devices,
			// matching the rows they can fill in; both times come from the last request.
			if(mDevice.getSupportWifi() == DeviceDom.WIFI_ENABLE){
				shareMsg = getResources().getString(R.string.tmp_pswd_device) + mDevice.getDevName() + "  " +
						getResources().getString(R.string.mn_tv_lock_visitor_pwd) +":"+ mPassword + " " +
						getResources().getString(R.string.tmp_pswd_use_count) + count + " " +
						getResources().getString(R.string.tmp_pswd_start_time) + shareStartTime + " " +
						getResources().getString(R.string.tmp_pswd_end_time) + shareEndTime; 
			}else{
				shareMsg = getResources().getString(R.string.tmp_pswd_device) + mDevice.getDevName() + "  " +
						getResources().getString(R.string.mn_tv_lock_visitor_pwd) +":"+ mPassword + " " +
						getResources().getString(R.string.tmp_pswd_end_time) + shareEndTime; 
			}

			oks.setText(shareMsg);
			
			if(paltform.equals("QQ")){
				// QQ additionally gets a title, the link and a fixed remote image; WeChat gets the
				// link as its URL.
				oks.setTitle(getResources().getString(R.string.mn_tv_lock_visitor_pwd));
				oks.setTitleUrl(link);
				oks.setImageUrl("http://bmob-cdn-12399.b0.upaiyun.com/2017/08/16/586de60740177ccc80c3b3b393902f28.png");
			}else if(paltform.equals("Wechat")){
				oks.setUrl(link);
			}
		}

		oks.setPlatform(paltform);
		// 启动分享GUI
		oks.show(MyApplication.getInstance());
	}

	//启动联系人界面
	private void startContact() {
		// Opens the system contact picker; the chosen contact comes back to onActivityResult under
		// REQUEST_CONTACT.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, REQUEST_CONTACT);
	}


	/**
	 * Matches exactly 11 digits whose first two are 13, 15, 17 or 18: "13800001111" matches, while
	 * "12800001111" and "1380000111" do not.
	 */
	public static boolean isMobileNO(String mobiles) {

		Pattern p = Pattern
				.compile("^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}


	private void getTempPassword(final String clientId, final String devSn, final String phone){
		// The network call and database lookup run on a new thread; UI updates go back through
		// runOnUiThread.
		final Thread getTempPwd_th = new Thread(new Runnable(){
			@Override
			public void run() {
				JSONObject json = new JSONObject();

				try {
					json.put("client_id",clientId);
					json.put("resource", "password");
					json.put("operation", "POST");
					JSONObject data = new JSONObject();
					data.put("dev_sn",devSn);
					if(phone != null){
						data.put("receiver",phone);	
					}
					data.put("verifynum", "123456");
					final String username = MyApplication.getInstance().getUserName();
					DeviceData deviceData = new DeviceData(MyApplication.getInstance());
					// Looks the device up again by user and serial only; if it is gone, the
					// request is dropped with a toast.
					DeviceDom device = deviceData.getDevice(username, devSn);

					if(device == null){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(getApplicationContext(), R.string.no_permitted, Toast.LENGTH_SHORT);
								toast.show();
							}
						});
						dialog.dismiss();
						return;
					}

					//两种功能都有则pwd_type为3，二维码则为2，密码则为1
					if(devFuncMap != null && devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_PWD) 
							&& devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE)){
						data.put("pwd_type", 3);
					}else if(devFuncMap != null && devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE)){
						data.put("pwd_type", 2);
					}else{
						data.put("pwd_type", 1);
					}

					//当前语言类型
					String language = Locale.getDefault().getLanguage();
					data.put("language", language);
					// The -1 default fails this range check, so use_count is sent only when click
					// or initView set a real value.
					if(count >= 0 && count <= 60){
						data.put("use_count", count);
					}
					
					if(selectedFloor != -100){
						data.put("floor", selectedFloor);
					}

					// The displayed dates use the format "yyyy-MM-dd HH:mm:ss". The server gets
					// the compact "yyyyMMddHHmmss" form, and the share text shows the time to the
					// minute.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					SimpleDateFormat sdf_send = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					SimpleDateFormat sdf_send_share = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

					//开始时间设置
					Date date_start = new Date();
					// An empty start field, as on devices without Wi‑Fi, means the start is the
					// current time. Text that cannot be parsed throws, and the catch below ends
					// the request.
					if(mStartTimeTv != null && mStartTimeTv.getText() != null && mStartTimeTv.getText().length() > 0){
						String startTime = mStartTimeTv.getText().toString().trim();
						date_start = sdf.parse(startTime);
					}


					String start_date_send = sdf_send.format(date_start);
					shareStartTime = sdf_send_share.format(date_start);
					data.put("start_date",start_date_send);

					//结束时间设置
					String endTime = textView.getText().toString().trim();
					Date date_end = sdf.parse(endTime);

					String end_date_send = sdf_send.format(date_end);
					shareEndTime = sdf_send_share.format(date_end);
					data.put("end_date",end_date_send);

					//时间跨度限制为7天
					long timeGap = 7 * 24 * 60 * 60 * 1000;

					long day = date_start.getTime();

					// Only a span longer than 7 days after the start is rejected here.
					if(((date_end.getTime() - day) > timeGap)){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(SendTempPswdActivity.this, R.string.mn_tv_lock_out_of_time_limit);
								dialog.dismiss();
							}
						});					
						return;
					}



					json.put("data", data);
					String url = Constants.SERVER_URL + Constants.COMMANDS_URL;
					Log.d("bensontest", "json:" + json.toString());
					// Blocking POST to the commands endpoint; the dialog is dismissed as soon as
					// it returns, before the reply is examined.
					JSONObject tempPwd_ret = MyHttpClient.connectPost(url, json);

					dialog.dismiss();

					if(tempPwd_ret != null ){
						if(!tempPwd_ret.isNull("ret")){
							Log.e("tempPwd_ret", "tempPwd_ret:" + tempPwd_ret.toString());
							final int ret = tempPwd_ret.getInt("ret");
							// Success needs ret 0 and a "pwd" field; any other ret is shown as
							// "ret" plus the code. A null reply or one without "ret" shows
							// nothing.
							if(ret == 0 && !tempPwd_ret.isNull("pwd")){//成功
								final String pwd = tempPwd_ret.getString("pwd");
								String qrTmpCode = null;
								if(!tempPwd_ret.isNull("qrcode"))
									qrTmpCode = tempPwd_ret.getString("qrcode");
								if(!tempPwd_ret.isNull("link")){
									link = tempPwd_ret.getString("link");
								}
								// Final copy so the UI-thread runnable can read the QR data.
								final String data_link = qrTmpCode;
								
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(SendTempPswdActivity.this, R.string.tmp_pswd_send_success, Toast.LENGTH_SHORT).show();
										//二维码显示到界面,密钥功能不变
										if(devFuncMap != null && devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE) && data_link != null){
											mShareLayout.setVisibility(View.VISIBLE);
											if(devFuncMap.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_PWD)){
												mPassword = pwd;
												mShowPasswordTV.setVisibility(View.VISIBLE);
												mShowPasswordTV.setText(getResources().getString(R.string.mn_tv_lock_visitor_pwd) +":"+ pwd);
											}
											
											if(data_link.length() > 0){
												// The QR arrives as Base64 image bytes. It is
												// decoded to a bitmap for display, then re-encoded
												// as PNG for the file share() attaches.
												byte[] data = Base64.decode(data_link.trim(), Base64.DEFAULT);
												Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

												mQrCodeImage.setImageBitmap(bitmap);
												ByteArrayOutputStream stream = new ByteArrayOutputStream();
											    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
												byte[] byteArray = stream.toByteArray();
												//把byte写成图片
												if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
													//构建图片文件
													File dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/doormasterQRPhoto");
													if(!dir.isFile()){
														dir.mkdir();
													}else{
														dir.delete();
														dir.mkdir();
													}
													
													File file = new File(dir, "qrPhoto.png");
													//写入图片文件

													try (FileOutputStream fos = new FileOutputStream(file)) {
														fos.write(byteArray, 0, byteArray.length);
														fos.flush();
													} catch (FileNotFoundException e) {
														e.printStackTrace();
													} catch (IOException e) {
														e.printStackTrace();
													}							
												}
											}else{
												mQrCodeImage.setVisibility(View.GONE);
											}
										}else if(pwd != null && pwd.length() > 0){
											mPassword = pwd;
											mShowPasswordTV.setVisibility(View.VISIBLE);
											mShowPasswordTV.setText(getResources().getString(R.string.mn_tv_lock_visitor_pwd) +":"+ pwd);
											mShareLayout.setVisibility(View.VISIBLE);
											mQrCodeImage.setVisibility(View.GONE);
										}
									}
								});
							}else{//失败
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(SendTempPswdActivity.this, "ret"+ret, Toast.LENGTH_SHORT).show();
									}
								});

							}	
						}	
					}


				} catch (JSONException e) {
					Log.e("jsonObject error","jsonObject error");
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}      
		});
		getTempPwd_th.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		MyLog.Assert(data != null);

		// Contact results fill the receiver field. Everything else is treated as a date-picker
		// result, keyed by resultCode, and closes the dialog that click opened.
		if (requestCode == REQUEST_CONTACT  && resultCode == RESULT_OK) {    		
			if (data!= null) {
				// An empty string means either nothing usable was found or a multi-number dialog
				// was opened, so the field is left unchanged.
				String contactName = getPhoneContacts(data);
				if(contactName != null && contactName.length() > 0){
					phone_edit.setText(contactName);
				}
			}
		}else{
			dialog.dismiss();

			switch(resultCode){
			case ACTIVITY_RESULT_START:
				String start_date = data.getStringExtra(DATE);
				mStartTimeTv.setText(start_date);	
				break;
			case ACTIVITY_RESULT_END:
				String end_date = data.getStringExtra(DATE);
				textView.setText(end_date);	
				break;

			}
		}
	}

	/** 
	 * 得到联系人的手机号码和名字
	 * */
	private String getPhoneContacts(Intent data) {
		//联系人名称
		String  UserName = "";
		//电话号码
		String  UserNumber = "";

		// Returns "number (name)" for a single-number contact. Several numbers open a choice
		// dialog and return "", and an empty cursor also returns "".
		ContentResolver contentResolver = getContentResolver();
		//URL
		Uri contactData = data.getData();
		//创建游标
		Cursor cursor = managedQuery(contactData, null, null, null, null);
		if (cursor.getCount() == 0){
			return "";
		}
		cursor.moveToFirst();
		//获得DATA表中的名字
		UserName = cursor.getString(cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		if (UserName != null){
			String contactId = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
			//获得DATA表中的电话号码，条件为联系人ID,因为手机号码可能会有多个
			Cursor phone = contentResolver .query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID+ " = ?", new String[]{String.valueOf(contactId)}, null);

			if(phone != null){
				if(phone.getCount() > 1){
					//有可能有多个电话号码，全部添加到联系人列表供用户选择
					phoneNumberArray.clear();
					// Every number is collected as "number (name)" so the dialog entries match the
					// format that click splits on "(".
					while (phone.moveToNext()){
						UserNumber = phone
								.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						if(UserNumber != null){
							UserNumber += " (" +UserName + ")";
							phoneNumberArray.add(UserNumber);
						}
					}

					//弹出界面，显示所有联系人选择
					showSingleChoiceDialog();
					UserNumber = "";
				}else if(phone.getCount() > 0){
					// A single phone row gives one pass, leaving that number as the result.
					while (phone.moveToNext()){
						UserNumber = phone
								.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						UserNumber += " (" + UserName + ")";
					}
				}else{
					UserNumber = "";
				}
				phone.close();
			}
		}
		return UserNumber;
	}

	/**
	 * selectIndex starts at 0 to match the item preselected in the list. Pressing confirm writes
	 * the chosen "number (name)" entry into the receiver field.
	 */
	private void showSingleChoiceDialog(){
		final String[] items = phoneNumberArray.toArray(new String[phoneNumberArray.size()]);

		selectIndex = 0;
		AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
		singleChoiceDialog.setTitle(getResources().getString(R.string.tmp_pswd_select_phone));

		singleChoiceDialog.setSingleChoiceItems(items, 0,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectIndex = which;
			}
		});

		singleChoiceDialog.setPositiveButton(ContentUtils.getEnSureString(),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (selectIndex != -1) {
					phone_edit.setText(items[selectIndex]);
				}
			}
		});
		singleChoiceDialog.show();

	}

	//倒计时
	public static class TimerUtil {
		public static int time = 120;
		private static Timer timer = null;
	
		public static void startTimer(final Handler handler) {
			// Each call replaces the static timer reference, so only the newest timer can be
			// stopped through stopTimer.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					time--;
					if (0 == time) {
						time = 120;
						handler.sendEmptyMessage(0);
						timer.cancel();
					}else{
						handler.sendEmptyMessage(time);
					}
				}
			}, 0, 1000);
		}
		
        /**
         * Cancels the current countdown and resets time to 120 so the next start counts down from
         * the beginning.
         */
        public void stopTimer(){
            if(timer !=null){
            	time = 120;
                timer.cancel();
                timer = null;
            }
        }
	}

}
