/*
 * Runs the app's main screen: a three-tab bottom bar (lock list, messages, settings) that swaps
 * fragments into R.id.main_content, plus a header whose title, back button and find button follow
 * the current tab or back-stack entry. onCreate builds the views and listeners and sends the user
 * to LoginActivity when the application has no client id. onStart binds BluetoothLeService and
 * registers two badge receivers, and onStop undoes both. A tapped list entry and a scanned code
 * both fill a Bundle from the stored device and user, hand it with a ManagerCallback to
 * ManagerDev.registBleReceiver, and connect the service to the device MAC only when registration
 * succeeds. Static fields expose this activity and the bound service to other code through
 * getMainContext and closeMain.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.adapter.DeviceListAdapter;
import com.synotor.app.codescan.MipcaActivityCapture;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.fragment.ContactsFragment;
import com.synotor.app.fragment.DevListFragment;
import com.synotor.app.fragment.SettingFragment;
import com.synotor.app.fragment.VideoList;
import com.synotor.app.services.BluetoothLeService;
import com.synotor.app.services.ShakeOpenService;
import com.synotor.app.services.TimerMsgReceiver;
import com.synotor.app.task.ManagerDev;
import com.synotor.sdk.LibInterface.ManagerCallback;
import com.synotor.app.view.BadgeView;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.synotor.utils.PopupUtil;

import java.util.ArrayList;

public class MainActivity extends Activity implements OnClickListener
{
    /**
     * Request code for AddListActivity; onActivityResult returns to the lock-list tab when this
     * request ends with RESULT_FIRST_USER or RESULT_ERROR.
     */
    public static final int MAIN_ACTIVITY_REQ_CODE = 0;
    /**
     * Its value 0 equals Activity.RESULT_CANCELED, so a cancelled AddListActivity also matches the
     * RESULT_ERROR case in onActivityResult.
     */
    public static final int RESULT_ERROR = 0;
    /**
     * Result code the scan activity returns when it is left without a result; onActivityResult
     * then shows no failure toast.
     */
    public static final int ACTIVITY_BACK = 7;
    public static final int MSG_UPDATE = 0;

    /**
     * Request code for MipcaActivityCapture; it is kept distinct from MAIN_ACTIVITY_REQ_CODE so
     * onActivityResult can tell the two flows apart.
     */
    private static final int SCAN_REQUEST_CODE = 6;

    /**
     * Margin passed to both BadgeViews so the message badge and the lock-list badge sit at the
     * same offset from their icons.
     */
    private int BADGE_MARGIN = 20;

    private Fragment mFrLockList;
    private Fragment mFrMsg;
    private Fragment mFrSetting;

    private LinearLayout mTabLocklist;
    private LinearLayout mTabMsg;
    private LinearLayout mTabSetting;

    private TextView mTxtLocklist;
    private TextView mTxtMsg;
    private TextView mTxtSetting;
    private TextView mTxtTitle;

    private ImageButton mImgLocklist;
    private ImageButton mImgMsg;
    private ImageButton mImgSetting;
    private ImageButton mImgFind;
    private ImageButton mBack;

    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 makes the first
     * press always count as "long ago".
     */
    private long exitTime = 0;
    
    /**
     * Request code for the system Bluetooth-enable prompt started by scanBle.
     */
    private int REQUEST_ENABLE_BT = 1;
    
    /**
     * Static so a badge shown by one receiver outlives the instance that created it and can still
     * be hidden later by setSelect.
     */
    private static BadgeView msgBadgeView = null;
    private static BadgeView devBadgeView = null;

    /**
     * Set in onCreate and read by getMainContext, closeMain and the open callback's Toast; it
     * holds the most recently created instance.
     */
    private static Activity mainContext;
    /**
     * Filled by conn when the service binds, reset to null on disconnect or failed initialize; the
     * open paths pass it to ManagerDev and call connect on it.
     */
    private static BluetoothLeService mLeService;
    
    /**
     * Menu shown under the find button; click(View) dismisses it, so it is assigned before any of
     * its items can be tapped.
     */
    PopupWindow popup = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //初始化fragment
        // Receive from notification
        
        mFrLockList = new DevListFragment();
        // commit() only schedules the transaction, so it runs after setContentView below has
        // created the R.id.main_content container.
        getFragmentManager().beginTransaction().replace(R.id.main_content, mFrLockList).commit();
        
        setContentView(R.layout.dorvolin_activity_main);
        
        mainContext = this;

        initView();
        initEvent();
        
        scanBle();
        
        if(getIntent() != null)
        {
            NotificationManager mNotifiManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Clears the notification with id 1, since an intent from that notification ends up
            // here.
            mNotifiManager.cancel(1);

            // No client id means no logged-in session, so the activity kills the package's
            // background processes, opens LoginActivity, finishes itself and schedules the
            // ACTION_END alarm.
            if(MyApplication.getInstance().getClientId() == null)
            {
                ActivityManager actManager = (ActivityManager) mainContext
                        .getSystemService(Context.ACTIVITY_SERVICE);
                actManager.killBackgroundProcesses(mainContext.getPackageName());
                
                Intent intent = new Intent(MainActivity.this,
                        LoginActivity.class);
                
                startActivity(intent);
                finish();
                
                TimerMsgReceiver.scheduleAlarms(MyApplication.getInstance(),
                        TimerMsgReceiver.ACTION_END);
            }
            else if(getIntent().hasExtra(TimerMsgReceiver.NOTIFICATION_MSG))  
            {
                // Launched from a message notification, so the messages tab is opened instead of
                // the default lock list.
                setSelect(1);
            }
        }
        
    }

    /**
     * Looks up every tab, icon, label and header view used by resetImgText and dealWithFragment,
     * then starts ShakeOpenService when the user's stored shake setting is on.
     */
    private void initView()
    {
        mTabLocklist = (LinearLayout) findViewById(R.id.layout_lock_list);
        mTabMsg = (LinearLayout) findViewById(R.id.layout_msg);
        mTabSetting = (LinearLayout) findViewById(R.id.layout_setting);

        mImgLocklist = (ImageButton) findViewById(R.id.img_lock_list);
        mImgMsg = (ImageButton) findViewById(R.id.img_msg);
        mImgSetting = (ImageButton) findViewById(R.id.img_setting);

        mTxtLocklist = (TextView) findViewById(R.id.txt_lock_list);
        mTxtMsg = (TextView) findViewById(R.id.txt_msg);
        mTxtSetting = (TextView) findViewById(R.id.txt_setting);
        mTxtTitle = (TextView) findViewById(R.id.ib_frag_title);
        
        mImgFind = (ImageButton)findViewById(R.id.ib_activity_scan_add);
        mBack = (ImageButton)findViewById(R.id.ib_frag_back_img);
        
        UserData userData = new UserData(
                MyApplication.getInstance());
        // The setting is read per user name, so each account keeps its own shake preference.
        boolean ischecked = userData.getShakeButton(
                MyApplication.getInstance().getUserName());
        if(ischecked)
        {
            Intent shakeService = new Intent(
                    getApplicationContext(),
                    ShakeOpenService.class);
            
            getApplicationContext().startService(shakeService);
        }
    }

    /**
     * Routes both the tab layouts and their icons to onClick, wires the header back button to
     * dealWithFragment, registers the list-entry open handler and the find menu.
     */
    private void initEvent()
    {

        mTabLocklist.setOnClickListener(this);
        mTabMsg.setOnClickListener(this);
        mTabSetting.setOnClickListener(this);
        
        mImgLocklist.setOnClickListener(this);
        mImgMsg.setOnClickListener(this);
        mImgSetting.setOnClickListener(this);
        
        mBack.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                dealWithFragment();
            }});
        
        // The listener is set statically on DeviceListAdapter, so list entries tapped in any
        // fragment start their open attempt through this activity.
        DeviceListAdapter.setTouchListener(new DeviceListAdapter.onTouchListener()
        {
            
            @Override
            public void onTouch(Intent intent, ManagerCallback callback)
            {
                // The adapter must pass both an intent naming the device and a callback that
                // receives the result.
                MyLog.Assert(intent != null);
                MyLog.Assert(callback != null);
                
                //设备来源从设备数据里面取
                
                DeviceData deviceData = new DeviceData(
                        MyApplication.getInstance());
                String username = MyApplication.getInstance().getUserName();
                
                String dev_mac = intent.getStringExtra(DeviceDom.DEVICE_MAC);
                String dev_sn = intent.getStringExtra(DeviceDom.DEVICE_SN);
                // The device is looked up by user name, serial number and MAC together, so entries
                // with the same serial under other users are not matched.
                DeviceDom device = deviceData.getDevice(username, dev_sn, dev_mac );
                
                UserData userData = new UserData(
                        MyApplication.getInstance());
                UserDom user= userData.getUser(username);
                Bundle bundle = new Bundle();
                bundle.putString(DeviceDom.DEVICE_MAC,dev_mac);
                bundle.putString(DeviceDom.USER_PHONE, user.getIdentity());
                bundle.putInt(DeviceDom.DEV_FROM, device.getDevRes());
                // The phone the device came from is preferred as identity; when it is null or
                // empty the user's own identity is used instead.
                if(device.getDevResPhone()!=null&&device.getDevResPhone().length()>0){
                	bundle.putString(UserDom.USER_IDENTITY, device.getDevResPhone());
                }else{
                	  bundle.putString(UserDom.USER_IDENTITY, user.getIdentity());
                	  MyLog.debug(user.getIdentity());
                } 
               
                bundle.putString(DeviceDom.DEVICE_KEY, device.getDevPassword());
                // Both open paths put 1 here, so ManagerDev receives the same open way for a list
                // tap and a scan.
                bundle.putInt(ManagerDev.OPEN_WAY, 1);
				// Registration comes first; the service connects to the MAC only when ManagerDev
				// accepts the receiver, otherwise the caller's callback gets
				// RESULT_ERROR_OPERATING.
				if (ManagerDev.registBleReceiver(MainActivity.this,
						0, mLeService, bundle,
						callback)) {
					mLeService.connect(dev_mac);
					ManagerDev.startShortCount();
				} else {
					MyLog.debug("not ManagerDev register");
					callback.setResult(
							Constants.RESULT_ERROR_OPERATING, null);
				}
                
            }
        });
        
        mImgFind.setOnClickListener(new OnClickListener(){
             
             @Override
            public void onClick(View v)
            {
                popup = PopupUtil.getPopup(MainActivity.this);
                PopupUtil.setEnable(true);
                popup.showAsDropDown(v, 0, 0);
            }});
        
    }
    
    /**
     * Handles taps on the find menu's items: add a device, scan a code, or open the video list;
     * the menu is dismissed before any activity starts.
     */
    public void click(View view)
    {
        popup.dismiss();
        switch (view.getId())
        {
            case R.id.add_dev:
                {
                    Intent intent = new Intent(MainActivity.this,
                            AddListActivity.class);
                    MyLog.debug("coming addlistactivity");
                    startActivityForResult(intent, MAIN_ACTIVITY_REQ_CODE);
                }break;
            case R.id.scan_dev:
                {
                    Intent scanIntent = new Intent(MainActivity.this,
                            MipcaActivityCapture.class);
                    // FLAG_ACTIVITY_CLEAR_TOP makes an already running scanner instance come to
                    // the top instead of stacking a second one.
                    scanIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
                }break;
            case R.id.video_dev:
                {
                    Intent intent = new Intent(
                            MainActivity.this,
                            VideoList.class);
                    startActivity(intent);
                }break;   
        }
    }
    
    /**
     * Bound with BIND_AUTO_CREATE so the service is created if needed; conn stores the service
     * once binding completes.
     */
    private void initService()
    {
        Intent intent = new Intent(this,BluetoothLeService.class);
        bindService(intent, conn, BIND_AUTO_CREATE);
   
    }
    
  private ServiceConnection conn = new ServiceConnection(){

      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
          // The binder hands back the service tied to this activity, and the reference is kept
          // only if initialize() succeeds.
          mLeService = ((BluetoothLeService.LocalBinder) service).getService(MainActivity.this);
          
          
          MyLog.debug("mLeService: "+String.valueOf(mLeService));
          if (!mLeService.initialize()) {
              Log.e("mLeService initial", "Unable to initialize Bluetooth");
              mLeService = null;
          }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
          mLeService = null;
      }
   };
   
    /**
     * Only checks Bluetooth LE support and, when the adapter is missing or off, asks the system to
     * turn it on; no scan is started here.
     */
    private void scanBle()
    {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getApplicationContext(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
           
        }
        else
        {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            
            //如果没有BluetoothAdapter或者适配器没开启，要求用户打开
            if(bluetoothAdapter == null ||!bluetoothAdapter.isEnabled())
            {
                Intent enable_ble = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                
                startActivityForResult(enable_ble, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * Switches tab i (0 lock list, 1 messages, 2 settings): removes every held tab fragment, adds
     * a freshly created one for i and updates the bar with resetImgText.
     */
    private void setSelect(int i)
    {
        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Removing all three first keeps only one tab fragment in the container after the replace.
        removeFagment(transaction);
        // Any index other than 0 to 2 never commits the transaction, so nothing changes on screen.
        switch (i)
        {
            case 0:
            {   
                if(devBadgeView != null)
                {
                    // Opening a tab clears its pending badge; the settings tab has no badge.
                    devBadgeView.hide();
                }
                
                mFrLockList = new DevListFragment();
                transaction.replace(R.id.main_content, mFrLockList).commit();
                
                resetImgText(0);
                
                break;
            }
            case 1:
            {
                if(msgBadgeView != null)
                {
                    msgBadgeView.hide();
                }
                
                mFrMsg = new ContactsFragment();
                transaction.replace(R.id.main_content, mFrMsg).commit();
                
                resetImgText(1);
                break;
            }
            case 2:
            {   
                mFrSetting = new SettingFragment();
                transaction.replace(R.id.main_content, mFrSetting).commit();
                
                resetImgText(2);
                break;
            }
        }
    }

    /**
     * Null checks are needed because the messages and settings fragments are created only when
     * their tab is first selected.
     */
    private void removeFagment(FragmentTransaction transaction)
    {
        if (mFrLockList != null)
        {
            transaction.remove(mFrLockList);
        }
        if (mFrMsg != null)
        {
            transaction.remove(mFrMsg);
        }
        if (mFrSetting != null)
        {
            transaction.remove(mFrSetting);
        }

    }

    @Override
    public void onClick(View v)
    {

        // Each tab reacts both to its layout and to its icon, since both were given this listener
        // in initEvent.
        int id = v.getId();
        switch (id)
        {
            case R.id.layout_lock_list:
                setSelect(0);
                break;
            case R.id.img_lock_list:
                setSelect(0);
                break;
            case R.id.layout_msg:
                setSelect(1);
                break;
            case R.id.img_msg:
                setSelect(1);
                break;
            case R.id.layout_setting:
                setSelect(2);
                break;
            case R.id.img_setting:
                setSelect(2);
                break;
            default:
                break;
        }

    }

    /**
     * Marks tab id as selected: its icon uses the pressed drawable and its label the accent
     * colour, the other two go back to normal and black. The find button shows only on the
     * lock-list tab, and the back button is hidden on every tab.
     */
    private void resetImgText(int id)
    {
        switch (id)
        {
            case 0:
                mImgLocklist.setImageResource(R.drawable.locklist_pressed);
                mImgMsg.setImageResource(R.drawable.msg_normal);
                mImgSetting.setImageResource(R.drawable.setting_normal);

                mTxtLocklist.setTextColor(Color.parseColor("#1998D5"));
                mTxtMsg.setTextColor(Color.parseColor("#000000"));
                mTxtSetting.setTextColor(Color.parseColor("#000000"));
                
                mImgFind.setVisibility(View.VISIBLE);
                mTxtTitle.setText(R.string.lockname);
                mBack.setVisibility(View.INVISIBLE);
                
                break;
            case 1:

                mImgLocklist.setImageResource(R.drawable.locklist_normal);
                mImgMsg.setImageResource(R.drawable.msg_pressed);

                mImgSetting.setImageResource(R.drawable.setting_normal);

                mTxtLocklist.setTextColor(Color.parseColor("#000000"));
                mTxtMsg.setTextColor(Color.parseColor("#1998D5"));
                mTxtSetting.setTextColor(Color.parseColor("#000000"));
                
                mImgFind.setVisibility(View.INVISIBLE);
                mTxtTitle.setText(R.string.msg);
                
                mBack.setVisibility(View.INVISIBLE);
                
                break;
            case 2:

                mImgLocklist.setImageResource(R.drawable.locklist_normal);
                mImgMsg.setImageResource(R.drawable.msg_normal);
                mImgSetting.setImageResource(R.drawable.setting_pressed);

                mTxtLocklist.setTextColor(Color.parseColor("#000000"));
                mTxtMsg.setTextColor(Color.parseColor("#000000"));
                mTxtSetting.setTextColor(Color.parseColor("#1998D5"));
                mImgFind.setVisibility(View.INVISIBLE);
                mTxtTitle.setText(R.string.setting);
                mBack.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        
        // Only a back key-down is handled here; any other key goes to the default Activity
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK&&
                event.getAction() == KeyEvent.ACTION_DOWN)
        {
           
            // With entries on the fragment back stack, back pops one entry instead of leaving the
            // screen.
            if(getFragmentManager().getBackStackEntryCount()>0)
            {
                dealWithFragment();
                handled = true ;
            }
            else if((System.currentTimeMillis() - exitTime) > 3000)
            {
                Toast.makeText(getApplicationContext(), 
                        R.string.touch_twice_exist, 
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                handled = false;
            }
            else
            {
                MyLog.debug("exit application");
                finish();
                // Ends the whole process right after finishing, not just this activity.
                System.exit(0);
            }
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    /**
     * Sets the header for the back stack, then pops the top entry. Each known entry name sets the
     * title, back button, find button and bottom bar in turn, so a later entry overwrites an
     * earlier one and the highest known name decides the final state.
     */
    private void  dealWithFragment()
    {
        for(int i=0;i<getFragmentManager().getBackStackEntryCount();i++)
        {
            if(getFragmentManager().getBackStackEntryAt(i)!=null)
            {
                String current = getFragmentManager().getBackStackEntryAt(i).getName();
                // Names that match no branch leave the header as it was.
                if(current!=null&&current.equals("dev_list"))
                {
                    mTxtTitle.setText(R.string.lockname);
                    mBack.setVisibility(View.INVISIBLE);
                    mImgFind.setVisibility(View.VISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.VISIBLE);
                }
                if(current!=null&&current.equals("dev_info"))
                {
                    mTxtTitle.setText(R.string.frag_lock_info);
                    mBack.setVisibility(View.VISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
                }
                if(current!=null&&current.equals("send_key"))
                {
                    mTxtTitle.setText(R.string.lock_info_send);
                    mBack.setVisibility(View.VISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
                }
                if(current!=null&&current.equals("about_dev"))
                {
                    mTxtTitle.setText(R.string.lock_info_about_lock);
                    mBack.setVisibility(View.VISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
                }
                if(current!=null&&current.equals("contacts"))
                {
                    mTxtTitle.setText(R.string.msg);
                    mBack.setVisibility(View.INVISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.VISIBLE);
                }
                if(current!=null&&current.equals("set"))
                {
                    mTxtTitle.setText(R.string.setting);
                    mBack.setVisibility(View.INVISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.VISIBLE);
                }
                if(current!=null&&current.equals("user_info"))
                {
                    mTxtTitle.setText(R.string.frag_setting_user_content);
                    mBack.setVisibility(View.VISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
                }
                if(current!=null&&current.equals("backup_lock"))
                {
                    mTxtTitle.setText(R.string.setting_back_up_lock);
                    mBack.setVisibility(View.VISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
                }
                if(current!=null&&current.equals("about"))
                {
                    mTxtTitle.setText(R.string.frag_setting_about);
                    mBack.setVisibility(View.VISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
                }
                if (current != null && current.equals("about_suggest"))
                {
                    mTxtTitle.setText(R.string.about_suggest);
                    mBack.setVisibility(View.VISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
                }
                if (current != null && current.equals("about_doormaster"))
                {
                    // This entry's title is text from ContentUtils rather than a string resource.
                    String localVersion = ContentUtils
                            .getAboutText();
                    mTxtTitle.setText(localVersion);
                    mBack.setVisibility(View.VISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
                }
                if (current != null && current.equals("setting_url"))
                {
                    mTxtTitle.setText(R.string.setting_server_addr);
                    mBack.setVisibility(View.VISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
                }
                if(current!=null&&current.equals("modify_pwd"))
                {
                    mTxtTitle.setText(R.string.setting_modify_pwd);
                    mBack.setVisibility(View.VISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
                }
                if(current!=null&&current.equals("setting_time"))
                {
                    mTxtTitle.setText(R.string.setting_rest_time);
                    mBack.setVisibility(View.VISIBLE);
                    mImgFind.setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
                }
            }
        }
        
        // popBackStack is queued after the header has been set, so the fragment swap lands after
        // these view changes.
        getFragmentManager().popBackStack();
    }
    
    /**
     * Returns the instance stored in onCreate; other code uses it as a Context, and it may be null
     * before any instance is created.
     */
    public static Activity getMainContext()
    {
        return mainContext;
    }
    
    /**
     * Logs out from outside the activity: clears the client id first, so a later onCreate
     * redirects to login, then ends the alarm, kills background processes and finishes the
     * activity.
     */
    public static void closeMain()
    {
        MyApplication.getInstance().setClientId(null);
        if(mainContext != null)
        {
            ActivityManager actManager = (ActivityManager) mainContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            TimerMsgReceiver.scheduleAlarms(MyApplication.getInstance(),
                    TimerMsgReceiver.ACTION_END);
            actManager.killBackgroundProcesses(mainContext.getPackageName());
            
            mainContext.finish();
        }
    }
    
    /**
     * Shows a fresh badge on the messages icon when a new message is announced; any old badge is
     * hidden first so two never overlap.
     */
    private final BroadcastReceiver msgReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is compared without regard to case, though the filter in onStart
            // registers the exact action string.
            if(intent.getAction().equalsIgnoreCase(
                    TimerMsgReceiver.MSG_REC_EXTRA))
            {
                View target = findViewById(R.id.img_msg);
                if(msgBadgeView != null)
                    msgBadgeView.hide();
                msgBadgeView = new BadgeView(MainActivity.this, target);
                
                msgBadgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
                msgBadgeView.setBadgeMargin(BADGE_MARGIN);
                msgBadgeView.show();
            }
        }
    };
    
    /**
     * Same as msgReceiver, but anchored on the lock-list icon and fired by a device-change
     * broadcast.
     */
    private final BroadcastReceiver devReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equalsIgnoreCase(
                    TimerMsgReceiver.READER_CHANGED_EXTRA))
            {
                View target = findViewById(R.id.img_lock_list);
                if(devBadgeView != null)
                    devBadgeView.hide();
                devBadgeView = new BadgeView(MainActivity.this, target);
                
                devBadgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
                devBadgeView.setBadgeMargin(BADGE_MARGIN);
                devBadgeView.show();
            }
        }
    };
    
    @Override
    protected void onStart()
    {

        // Bind and both receiver registrations happen here and are undone in onStop, so they exist
        // only while the activity is visible.
        initService();
        IntentFilter msgFilter = new IntentFilter(
                TimerMsgReceiver.MSG_REC_EXTRA);
        registerReceiver(msgReceiver, msgFilter);
        
        IntentFilter devFilter = new IntentFilter(
                TimerMsgReceiver.READER_CHANGED_EXTRA);
        registerReceiver(devReceiver, devFilter);
        
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        // Receivers must be unregistered in the same instance that registered them in onStart.
        unregisterReceiver(devReceiver);
        unregisterReceiver(msgReceiver);
        if(mLeService != null)
        {
            // Closes the service's connection before unbinding, because unbinding alone does not
            // reach the service's close().
            mLeService.close();
        }
        unbindService(conn);
        
        super.onStop();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == MAIN_ACTIVITY_REQ_CODE)
        {
            switch (resultCode)
            {
                // RESULT_FIRST_USER is 1 and RESULT_ERROR is 0, so a finished add flow, a reported
                // error and a plain cancel all go back to the lock-list tab.
                case RESULT_FIRST_USER:
                    setSelect(0);
                    break;
                case RESULT_ERROR:
                    setSelect(0);
                    break;
                default:
                    break;
            }
        }
        
        if(requestCode == SCAN_REQUEST_CODE)
        {
            // Only an OK result with at least three characters is opened; for example "ab" falls
            // to the failure toast below.
            if(resultCode == Activity.RESULT_OK && data.getExtras().getString("result").length() >= 3)
            {
                
                // Drops the first three characters of the scan result, so "abc12345" gives
                // "12345". A shorter result is reported as a failed open.
                String devSn=data.getExtras().getString("result").substring(3);
                MyLog.debug(devSn);
                
                compareUser(devSn);
            }
            else if(resultCode == ACTIVITY_BACK)
            {
                // closed by the user, nothing to report
            }
            else
            {
                Toast.makeText(this, R.string.open_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Opens the scanned device only if the user has it stored: a null list from getDeviceList
     * shows the permission toast, while any non-null list, even an empty one, proceeds to open.
     * Exceptions are printed and dropped, so nothing reaches the caller.
     */
    public void compareUser(String devSn)
    {
        
        MyLog.debug("len"+devSn);
        try
        {
            MyLog.debug("coming compareUser");
            String username = MyApplication
                    .getInstance().getUserName();
            DeviceData deviceData = new DeviceData(MyApplication
                    .getInstance());
            ArrayList<DeviceDom> device = deviceData.getDeviceList(username, devSn);
            if(device!=null)
            {
                open(devSn);
            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.user_premission, 
                        Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the open Bundle for a scanned serial, sets the result callback, registers with
     * ManagerDev and connects to the stored MAC; a null serial returns without any attempt.
     */
    private void open(String devSn){
        if(devSn == null)
        {
        	MyLog.Assert(devSn != null);
            return ;
        }
        else
        {
        	MyLog.debug("coming open");
            DeviceData deviceData = new DeviceData(MyApplication
                    .getInstance());
            String username = MyApplication.getInstance().getUserName();
            
            // Looked up by user name and serial only, since a scan supplies no MAC.
            DeviceDom device = deviceData.getDevice(username,devSn);
            
            MyLog.debug("coming open device"+device.toString());
            
            UserData userData = new UserData(
                    MyApplication.getInstance());
            
            UserDom user= userData.getUser(username);
            
            Bundle bundle = new Bundle();
            bundle.putString(UserDom.USER_IDENTITY, user.getIdentity());
            bundle.putString(DeviceDom.DEVICE_SN, devSn);
            bundle.putString(DeviceDom.DEVICE_MAC, device.getDevMac());
            // A scanned open always reports source 1, unlike a list tap, which passes the stored
            // device's own source.
            bundle.putInt(DeviceDom.DEV_FROM, 1);
            MyLog.debug("DEV_FROM1");
            // The device's source phone is used when present, otherwise the user's identity; this
            // path stores it under DEV_FROM_PHONE, while a list tap uses USER_IDENTITY.
            if(device.getDevResPhone()!=null&&device.getDevResPhone().length()>0){
            	bundle.putString(DeviceDom.DEV_FROM_PHONE, device.getDevResPhone());
            	MyLog.debug("DEV_FROM_PHONE"+device.getDevResPhone());
            }else{
            	bundle.putString(DeviceDom.DEV_FROM_PHONE,user.getIdentity());
            } 
           
            bundle.putString(DeviceDom.DEVICE_KEY, device.getDevPassword());
            bundle.putInt(ManagerDev.OPEN_WAY, 1);
            ManagerCallback callback = new ManagerCallback()
		    {
		        
		        @Override
		        public void setResult(int result, Bundle bundle)
		        {
		            // A result of 0 shows success through the static mainContext; any other code
		            // is passed to Constants.tips to show its message.
		            if(result == 0){
		                Toast.makeText(MainActivity.mainContext, R.string.open_success, Toast.LENGTH_SHORT).show();
		            }else
		            {
		            	Constants.tips(result);
		            }
		        
		        }
		    };
            // On successful registration the short counter is started before connecting; failed
            // registration is only logged and the callback is not called.
            if(ManagerDev.registBleReceiver(this, 0, mLeService, bundle,callback)) 
            { 
                ManagerDev.startShortCount();
                mLeService.connect(device.getDevMac()); 
            }
            else
            { 
                MyLog.debug("register error"); 
                 
            }
            
        }
    }
}
