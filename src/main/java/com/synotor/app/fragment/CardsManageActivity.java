/*
 * Lets the user add or remove access cards on a Bluetooth door device, in the mode chosen by the
 * CARD_MODEL extra. onCreate loads the device and user records and builds a Bundle holding the
 * device key, source and phone. Its buttons pass an operation code, that Bundle and a result
 * callback to ManagerDev.registBleReceiver, then connect the bound BluetoothLeService to the
 * device MAC. The editor button starts a loop through mHandler: syncData fetches a card list from
 * the server on a worker thread, packs it into 4-byte numbers and sends it to the device; on
 * success getUpdate reports back with last_time, and its success starts syncData again. The
 * service is bound in onStart and unbound in onStop, and mLeService is set only once
 * onServiceConnected runs.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.synotor.app.services.RequestTool;
import com.synotor.app.task.ManagerDev;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.FunctionUtils;
import com.synotor.utils.MyLog;

import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that mHandler, built with this activity, routes
 * REQ_SERVICE_CARD_DATA and UPDATE_SERVICE_CARD_DATA messages to handleMessage.
 */
public class CardsManageActivity extends Activity implements Handler.Callback{

	private ImageButton mImgScan;
	private Button mBtRegCard;
	private Button mBtRegEditor;
	private Button mBtEditorSubmit;
	/**
	 * Status label shown while a device operation is in progress; every result callback hides it
	 * again.
	 */
	private TextView mMark;
	private Button mBtCardExit;
	private TextView mTitle;
	private ImageButton mBack;
	/**
	 * Set by the ServiceConnection when binding succeeds and Bluetooth initializes; null before
	 * that, after a disconnect, or when initialize fails.
	 */
	private BluetoothLeService mLeService;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread.
	 */
	private Handler mHandler=new Handler(this);

	/**
	 * Message codes for handleMessage: 0 fetches the server card list and writes it to the device,
	 * 1 reports the finished write back to the server.
	 */
	private static final int REQ_SERVICE_CARD_DATA=0;
	private static final int UPDATE_SERVICE_CARD_DATA=1;

	/**
	 * Read from the intent extras in onCreate and again on each syncData call.
	 */
	private String devSn;
	private String dev_mac;

	/**
	 * Timestamp from the last card list response: resolveCardReq sets it and getUpdate sends it
	 * back, so it stays null until a list with cards has arrived.
	 */
	private String last_time=null;

	/**
	 * Intent extra key for the mode; its value is CARD_MODEL_ADD or CARD_MODEL_DELETE.
	 */
	public static final String CARD_MODEL="com.synotor.app.fragment.CardsManageActivity.CARD_MODEL";
    /**
     * Bundle key under which the packed 4-byte card numbers go to the device operation.
     */
    public static final String CARD_NUMBER="com.synotor.app.fragment.CardsManageActivity.CARD_NUMBER";

    public static final String CARD_MODEL_ADD="com.synotor.app.fragment.CardsManageActivity.CARD_MODEL_ADD";
    public static final String CARD_MODEL_DELETE="com.synotor.app.fragment.CardsManageActivity.CARD_MODEL_DELETE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_card_manage);

		Intent intent = getIntent();
		MyLog.debug("cardsmanageactivity ");

		final String model = intent.getStringExtra(CARD_MODEL);
		devSn= intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
		dev_mac=intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");

		DeviceData deviceData = new DeviceData(MyApplication.getInstance());

        String username= MyApplication.getInstance().getUserName();
		DeviceDom device = deviceData.getDevice(username, devSn, dev_mac);

		UserData userData=new UserData(MyApplication.getInstance());
		UserDom user=userData.getUser(username);

		// The device's stored password travels in the Bundle as the communication key for every
		// Bluetooth operation started from this screen.
		String comm_key = device.getDevPassword();

		final Bundle bundle = new Bundle();
		bundle.putString("com.synotor.app.domain.DeviceDom.DEVICE_KEY",comm_key);
		bundle.putInt("com.synotor.app.domain.DeviceDom.DEV_FROM", device.getDevRes());
		// When the device record has no source phone, the current user's identity is sent in its
		// place.
		if(device.getDevResPhone()!=null){
			bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE",device.getDevResPhone());
		}else{
			bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE",user.getIdentity());
		}

		// Must run before the listeners below are attached, since it assigns the button fields
		// they use.
		initView(model);

		// Results are posted to the UI thread because they change views and show toasts; 0 means
		// success, and any other code goes to Constants.tips.
		final ManagerDev.ManagerCallback addCardCallback=new ManagerDev.ManagerCallback() {
			@Override
			public void setResult(final int result, Bundle data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mMark.setVisibility(View.GONE);
						if(result==0){
							Toast.makeText(MyApplication.getInstance(), R.string.add_card_by_punch,Toast.LENGTH_SHORT).show();
						}else{
							Constants.tips(result);
						}
					}
				});

			}
		};

		final ManagerDev.ManagerCallback delCardCallback=new ManagerDev.ManagerCallback() {
			@Override
			public void setResult(final int result, Bundle data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mMark.setVisibility(View.GONE);
						if(result==0){
							Toast.makeText(MyApplication.getInstance(), R.string.delete_card_by_punch, Toast.LENGTH_SHORT).show();
						}else{
							Constants.tips(result);
						}
					}
				});

			}
		};

//刷卡添加删除区域权限
		mBtRegCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Punch mode hides the entry buttons and shows only the exit button and the status
				// mark.
				mBtRegEditor.setVisibility(View.GONE);
				mBtRegCard.setVisibility(View.GONE);
				mBtEditorSubmit.setVisibility(View.GONE);
				mBtCardExit.setVisibility(View.VISIBLE);
				mMark.setVisibility(View.VISIBLE);

				// Code 6 is registered for add and 7 for delete; the device is connected only when
				// registBleReceiver accepts the request, otherwise a busy toast is shown.
				if (model.equals(CARD_MODEL_ADD)) {
                    if(ManagerDev.registBleReceiver(CardsManageActivity.this, 6,mLeService,bundle,addCardCallback)){
                        mLeService.connect(dev_mac);
                    }else{
                        Toast.makeText(CardsManageActivity.this, R.string.device_is_for_other_operation,Toast.LENGTH_SHORT).show();
                    }
				} else if (model.equals(CARD_MODEL_DELETE)) {
                    if(ManagerDev.registBleReceiver(CardsManageActivity.this, 7, mLeService, bundle, delCardCallback)){
                        mLeService.connect(dev_mac);
                    }else{
                        Toast.makeText(CardsManageActivity.this, R.string.device_is_for_other_operation,Toast.LENGTH_SHORT).show();
                    }
				}
			}
		});

		// Both exit callbacks finish the activity whatever the result, after showing either the
		// success toast or the error tip.
		final ManagerDev.ManagerCallback exitAddCallback=new ManagerDev.ManagerCallback() {
			@Override
			public void setResult(final int result, Bundle data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mMark.setVisibility(View.GONE);
						if(result==0){
							Toast.makeText(MyApplication.getInstance(), R.string.exit_add_card_region_model,Toast.LENGTH_SHORT).show();
						}else{
							Constants.tips(result);
						}
						finish();
					}
				});

			}
		};

		final ManagerDev.ManagerCallback exitDelCallback=new ManagerDev.ManagerCallback() {
			@Override
			public void setResult(final int result, Bundle data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mMark.setVisibility(View.GONE);
						if(result==0){
							Toast.makeText(MyApplication.getInstance(), R.string.exit_delte_card_region_model, Toast.LENGTH_SHORT).show();
						}else{
							Constants.tips(result);
						}
						finish();
					}
				});

			}
		};

//退出刷卡添加删除区域权限
		mBtCardExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Leaving punch mode sends code 8 for add or 9 for delete with the same Bundle,
				// again connecting only when the receiver is registered.
				if (model.equals(CARD_MODEL_ADD)) {
					if(ManagerDev.registBleReceiver(CardsManageActivity.this,8, mLeService, bundle,exitAddCallback)){
                        mLeService.connect(dev_mac);
					}else{
                        Toast.makeText(CardsManageActivity.this, R.string.device_is_for_other_operation,Toast.LENGTH_SHORT).show();
                    }
				} else if (model.equals(CARD_MODEL_DELETE)) {
					if(ManagerDev.registBleReceiver(CardsManageActivity.this, 9, mLeService, bundle, exitDelCallback)){
                        mLeService.connect(dev_mac);
					}else{
                        Toast.makeText(CardsManageActivity.this, R.string.device_is_for_other_operation,Toast.LENGTH_SHORT).show();
                    }
				}
			}
		});

		// Starts the server-driven sync loop rather than a direct device command.
		mBtRegEditor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				syncData();

			}
		});


		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Called on the syncCardFromServer worker thread, so its busy toasts are posted to the UI
	 * thread. Code 15 for add or 16 for delete is registered with the Bundle, which now carries
	 * CARD_NUMBER; then the device is connected and ManagerDev.startLongCount is called.
	 */
	private void editorModel(String model,Bundle bundle,ManagerDev.ManagerCallback enterCallback){

		if(model.equals(CARD_MODEL_ADD)){
			if(ManagerDev.registBleReceiver(this, 15,mLeService,bundle,enterCallback)){
                mLeService.connect(dev_mac);
                ManagerDev.startLongCount();
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CardsManageActivity.this, R.string.device_is_for_other_operation,Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else if (model.equals(CARD_MODEL_DELETE)) {
			if(ManagerDev.registBleReceiver(this, 16, mLeService, bundle,enterCallback)){
                mLeService.connect(dev_mac);
                ManagerDev.startLongCount();
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CardsManageActivity.this, R.string.device_is_for_other_operation,Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * Looks up all views and sets their texts by mode; a model matching neither constant keeps the
	 * layout's default texts.
	 */
	private void initView(String model) {
		mImgScan = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		mTitle = (TextView) findViewById(R.id.ib_frag_title);
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mMark = (TextView) findViewById(R.id.tv_card_model_mark);
		mBtRegCard = (Button) findViewById(R.id.bt_card_model);
		mBtRegEditor = (Button) findViewById(R.id.bt_editor_card_model);
		mBtEditorSubmit = (Button) findViewById(R.id.bt_editor_card_submit);
		mBtCardExit = (Button) findViewById(R.id.bt_card_model_exit);

		// Without the online flag the submit button is hidden but still takes its space, as
		// INVISIBLE does.
		if (!FunctionUtils.online) {
			mBtEditorSubmit.setVisibility(View.INVISIBLE);
		}

		if (model.equals(CARD_MODEL_ADD)) {
			mBtRegCard.setText(R.string.activity_device_add_by_card);
			mTitle.setText(R.string.activity_device_add_card);
			mBtRegEditor.setText(R.string.activity_device_add_by_editor);
		} else if (model.equals(CARD_MODEL_DELETE)) {
			mBtRegCard.setText(R.string.activity_device_del_by_card);
			mTitle.setText(R.string.activity_device_delete_card);
			mBtRegEditor.setText(R.string.activity_device_del_by_editor);
		}

		mImgScan.setVisibility(View.INVISIBLE);
		mBack.setVisibility(View.VISIBLE);

		// When isKTZApp returns true the editor button is removed, so the server sync loop cannot
		// be started from this screen.
		if(ContentUtils.isKTZApp()){
			mBtRegEditor.setVisibility(View.GONE);
		}

	}

//	格式:JSONObject
//	card_list:一个JSONArray
//	last_time;

	private byte[] resolveCardReq(JSONObject card_req_ret) throws JSONException {

		// Stays null on every failure path, which tells syncCardFromServer to skip the device
		// write.
		byte[] card_arr=null;

		// A null or empty response, or one with no ret value, is treated as the server not
		// answering.
		if(card_req_ret!=null&&card_req_ret.length()>0&&!card_req_ret.isNull("ret")){
			int ret=card_req_ret.getInt("ret");
			MyLog.debug("resolveCardReq ret:"+card_req_ret.toString());

			if(ret!=0){
				MyLog.debug("card req ret"+ret);
				return card_arr;
			}

			if(card_req_ret.isNull("data")){
				// This runs on a worker thread, so the toast is shown on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CardsManageActivity.this,R.string.server_card_num_is_null,Toast.LENGTH_SHORT).show();
					}
				});
				return card_arr;
			}

			JSONObject data1=card_req_ret.getJSONObject("data");

			// A response with no timestamp or an empty card list leaves nothing to send, which
			// also ends the sync loop.
			if(data1.isNull("last_time")||data1.isNull("card_list")||data1.getJSONArray("card_list").length()==0){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CardsManageActivity.this,R.string.server_card_num_is_null,Toast.LENGTH_SHORT).show();
					}
				});
				return card_arr;
			}

			// Saved for getUpdate, which reports this timestamp once the device write succeeds.
			last_time=data1.getString("last_time");
			JSONArray cardlist=data1.getJSONArray("card_list");

			// Each card takes 4 bytes in list order, so three cards give a 12-byte array with card
			// i at offset i*4.
			card_arr=new byte[cardlist.length()*4];
			for(int i=0;i<cardlist.length();i++){
				String card_no_str=cardlist.getString(i);
				// An unparsable or out-of-range entry yields four zero bytes, so later cards keep
				// their offsets.
				byte[] card_no=getCardno(card_no_str);
				System.arraycopy(card_no,0,card_arr,i*4,card_no.length);
			}

		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(CardsManageActivity.this,R.string.server_not_react,Toast.LENGTH_SHORT).show();
				}
			});
		}

		return card_arr;
	}

	/**
	 * Converts a decimal string to 4 bytes, most significant first; for example "305419896"
	 * (0x12345678) becomes 0x12, 0x34, 0x56, 0x78. Null, empty or non-numeric input returns four
	 * zero bytes.
	 */
	private byte[] getCardno(String card_no_str){

		long card_num;
		byte[] card=new byte[4];
		int tmp;
		if(card_no_str==null||card_no_str.length()<=0){
			return card;
		}

		try {
			card_num= Long.parseLong(card_no_str);
		}catch(NumberFormatException e){
			return card;
		}

		// Any value above 4294967295, and any negative value, has non-zero upper 32 bits, so it is
		// logged and returns zero bytes.
		tmp=(int) (card_num>>32);
		if(card_num==0xFFFFFFFF||tmp!=0){
			MyLog.debug(String.format(Locale.CHINA,"user input card:%x -- %d", card_num, card_num));
			return card;
		}

		// Zero needs no conversion because the new array already holds zeros.
		if(card_num!=0){
			card_num&=0xFFFFFFFF;
			// big-endian: most significant byte first
			for(int i=0;i<4;i++){
				// Byte i takes the bits starting at 8*(3-i), so i=0 shifts by 24 and i=3 by 0.
				int m=3-i;
				int shift=8*m;
				int tmp_card= (int) ((card_num>>shift)&0xFF);
				card[i]= (byte) tmp_card;
			}
		}

		return card;
	}

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mLeService = ((BluetoothLeService.LocalBinder) service).getService(CardsManageActivity.this);
			MyLog.debug("get mLeService");
			// If Bluetooth cannot be initialized the reference is dropped, so later code sees the
			// same null as before binding.
			if (!mLeService.initialize()) {
				MyLog.debug("mLeService initial Unable to initialize Bluetooth");
				mLeService=null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			MyLog.debug("mLeService null");
			mLeService = null;
		}
	};

	/**
	 * BIND_AUTO_CREATE creates the service if needed; the result of the binding arrives later in
	 * onServiceConnected.
	 */
	private void initService() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, conn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		// Binding here pairs with the unbind in onStop, so each started period holds one binding.
		initService();
		super.onStart();
	}

	@Override
	protected void onStop() {
		unbindService(conn);
		super.onStop();
	}


	/**
	 * Builds a fixed 4000-byte buffer: bytes 0 to 47 end up holding the twelve real_card values in
	 * big-endian order, and the rest is filled in 4-byte steps.
	 */
	public byte[] getTestData(){
		byte[] test=new byte[4000];
		byte[] test1=new byte[10];
		byte[] test2=new byte[20];
		byte[] test3=new byte[10];
		// The fixed seed 100 gives the same random bytes on every call; together they take bytes 0
		// to 39.
		Random m=new Random(100);
		m.nextBytes(test1);
		m.nextBytes(test2);
		m.nextBytes(test3);
		System.arraycopy(test1,0,test,0,test1.length);
		System.arraycopy(test2, 0, test, test1.length, test2.length);
		System.arraycopy(test3,0,test,test1.length+test2.length,test3.length);

		int [] real_card={1976166649,1976175424,1976150164,1976445802,1976153013,1976119542,
				1976097511,1976460717,1976133552,1976155646,1388210596,2053594396};
		int pos=0;
		for(int j=0;j<real_card.length;j++)
		{
			for(int i=0;i<4;i++){
				// The shift (4-i-1)*8 puts the highest byte first: 24, 16, 8, then 0 bits.
				test[j*4+i]=(byte) (real_card[j]>>((4-i-1)*8));
				pos=j*4+i;
			}
		}
		MyLog.debug(String.format(Locale.CHINA,"test.length:%d ",test.length));
		// pos ends at 47, so filling starts at byte 48. Each step writes 0x12345600+j; for example
		// j=48 gives 12 34 56 30. The 3952 remaining bytes split into 988 steps, the last ending
		// at byte 3999.
		for(int j=pos+1;j<test.length;j+=4){
			for(int i=0;i<4;i++){
				test[j+i]=(byte) ((0x12345600+j)>>((4-i-1)*8));
			}
		}

		return test;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what){
			case REQ_SERVICE_CARD_DATA:
				syncData();
				break;
			case UPDATE_SERVICE_CARD_DATA:
				getUpdate();
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * 同步数据:从服务器获取卡号列表并写入设备，成功后通知服务器更新。
	 */
	private void syncData(){
		// The device data and Bundle are rebuilt from the intent on each call, so every round of
		// the loop starts from fresh values.
		Intent intent = getIntent();
		final String model = intent.getStringExtra(CARD_MODEL);

		devSn= intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
		dev_mac=intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC");

		DeviceData deviceData = new DeviceData(MyApplication.getInstance());

		String username= MyApplication.getInstance().getUserName();

		DeviceDom device = deviceData.getDevice(username, devSn, dev_mac);

		UserData userData=new UserData(MyApplication.getInstance());
		UserDom user=userData.getUser(username);

		String comm_key = device.getDevPassword();

		final Bundle bundle = new Bundle();
		bundle.putString("com.synotor.app.domain.DeviceDom.DEVICE_KEY",comm_key);
		bundle.putInt("com.synotor.app.domain.DeviceDom.DEV_FROM", device.getDevRes());
		if(device.getDevResPhone()!=null){
			bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE",device.getDevResPhone());
		}else{
			bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE",user.getIdentity());
		}

		// On success this queues UPDATE_SERVICE_CARD_DATA, so getUpdate reports the written cards
		// before the next fetch.
		ManagerDev.ManagerCallback enterCallback=new ManagerDev.ManagerCallback() {
			@Override
			public void setResult(final int result, Bundle data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mMark.setVisibility(View.GONE);
						MyLog.debug("12334444");
						if(result==0){
							mHandler.sendEmptyMessage(UPDATE_SERVICE_CARD_DATA);
							Toast.makeText(MyApplication.getInstance(), R.string.operation_success, Toast.LENGTH_SHORT).show();
						}else{
							Constants.tips(result);
						}
					}
				});

			}
		};

        // Returns at once; the server request and the device write run on a new thread.
        syncCardFromServer(model,devSn,device,user,bundle,enterCallback);


	}

	/**
	 * Makes the network call on its own thread. A ret of 0 queues REQ_SERVICE_CARD_DATA, so the
	 * loop goes on until a fetch returns no cards or a step fails.
	 */
	private void getUpdate(){

		Thread updateCardTh=new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					Intent intent = getIntent();
					String model = intent.getStringExtra(CARD_MODEL);
					String req_model;
					// Any model not ending with CARD_MODEL_ADD is sent as a delete request.
					if(model.endsWith(CARD_MODEL_ADD)){
						req_model="add";
					} else{
						req_model="del";
					}

					// last_time comes from the most recent resolveCardReq call on this activity.
					JSONObject update_ret= RequestTool.updateServiceCardList(devSn,last_time,req_model);
					if(update_ret!=null&&!update_ret.isNull("ret")){
						MyLog.debug("update:" + update_ret.toString());
						int ret=update_ret.getInt("ret");
						if(ret==0) {
							mHandler.sendEmptyMessage(REQ_SERVICE_CARD_DATA);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		updateCardTh.start();

	}

    /**
     * Fetches the card list for dev_sn and packs it with resolveCardReq. When cards come back, it
     * adds them under CARD_NUMBER and hands the Bundle to editorModel. A JSONException while
     * parsing is printed and ends the round with no device write.
     */
    private void syncCardFromServer(final String model, final String dev_sn, final DeviceDom device, final UserDom user, final Bundle bundle, final ManagerDev.ManagerCallback enterCallback){

        Thread card_req=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = getIntent();
                    // The add or delete choice for the request comes from the intent read here.
                    String model = intent.getStringExtra(CARD_MODEL);
                    String req_model;
                    if(model.endsWith(CARD_MODEL_ADD)){
                        req_model="add";
                    } else{
                        req_model="del";
                    }

                    JSONObject card_req_ret=RequestTool.getCardList(dev_sn,req_model);

                    byte[] card_array = resolveCardReq(card_req_ret);

                    // A null array means a failed request, a non-zero ret or an empty list;
                    // nothing is sent and the loop stops.
                    if(card_array!=null){
                        bundle.putByteArray(CARD_NUMBER,card_array);
                        if(device.getDevResPhone()!=null){
                            bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE",device.getDevResPhone());
                        }else{
                            bundle.putString("com.synotor.app.domain.DeviceDom.DEV_FROM_PHONE",user.getIdentity());
                        }
                        editorModel(model,bundle,enterCallback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        card_req.start();

    }

}
