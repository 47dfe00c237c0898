/*
 * Settings tab of the main screen: init wires every row, switch and button once the hosting
 * activity exists. The user info and about rows open a sub-page by hiding this fragment and adding
 * the new one into main_content on the back stack, while changing the activity's shared title bar
 * and hiding its bottom bar; other rows start activities. The shake and auto-open switches store a
 * per-username flag in UserData and start or stop the matching service. The exit button plays an
 * animation whose end opens a confirm dialog that calls exitApp, which logs out and returns to the
 * splash screen.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.activity.OpenDistanceActivity;
import com.synotor.app.activity.SplashActivity;
import com.synotor.app.database.UserData;
import com.synotor.app.services.AutoOpenService;
import com.synotor.app.services.ShakeOpenService;
import com.synotor.app.services.TimerMsgReceiver;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.FunctionUtils;
import com.synotor.utils.MyLog;

public class SettingFragment extends Fragment {
	private LinearLayout mOpenRecord;
	private LinearLayout mOpenDistance;
	private TextView mTxtTitle;
	private ImageButton mBack;
	private LinearLayout mShakeOpen;
	private LinearLayout mAutoOpen;
	private Switch sw_shake_open;
	private Switch sw_auto_open;
	private UserData userData;
	private ImageView userImg;
	private TextView userTv;
	private TextView userNameTv;
	private ImageView rightDetail;
	private LinearLayout mMsg;
	private LinearLayout mReadDevState;
    private int selectIndex = 0;
    private Animation clickAnimation;
    private Button exitBtn;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passes false so the inflated layout is not attached here; the fragment manager adds it
		// to container itself.
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// init has to run from here: it needs getView(), which is set only after onCreateView
		// returns, and views that belong to the hosting activity.
		super.onActivityCreated(savedInstanceState);
		init();

	}

	/**
	 * Views fetched through getActivity() belong to the activity and are shared with other pages;
	 * UserInfo sets the same title and back button when it opens its own sub-page.
	 */
	public void init() {
		LinearLayout iv_frag_setting_user_content = (LinearLayout) this
				.getView().findViewById(R.id.frag_setting_user_info);
		LinearLayout iv_frag_setting_about = (LinearLayout) this.getView()
				.findViewById(R.id.frag_setting_about);
		mTxtTitle = (TextView) getActivity().findViewById(R.id.ib_frag_title);
		mBack = (ImageButton) getActivity().findViewById(
				R.id.ib_frag_back_img);
		mMsg = (LinearLayout) getActivity().findViewById(R.id.ib_frag_msg_layout);
		mOpenRecord = (LinearLayout) getActivity().findViewById(
				R.id.ly_frag_setting_open_record);
		mOpenDistance = (LinearLayout) getActivity().findViewById(
				R.id.ly_frag_setting_open_distance);
		mReadDevState=(LinearLayout) getActivity().findViewById(R.id.ly_read_device_state);
		userImg = (ImageView) getActivity().findViewById(R.id.frag_user_img);
		userTv = (TextView) getActivity().findViewById(R.id.frag_user_tv);
		userNameTv = (TextView) getActivity().findViewById(R.id.frag_user_name_tv);
		rightDetail = (ImageView) getActivity().findViewById(R.id.frag_right_detail);
		// The logout confirmation depends on this animation: the exit button only starts it, and
		// the dialog is built in onAnimationEnd, so the prompt appears after the animation has
		// played.
		clickAnimation = AnimationUtils.loadAnimation(getActivity(), R.animator.onceopenanimation);
		
		clickAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.warning)
						.setMessage(R.string.whether_logout)
						.setPositiveButton(ContentUtils.getEnSureString(),
								new DialogInterface.OnClickListener() {

									// Confirming hands the hosting activity to exitApp, which
									// finishes it; the cancel button only dismisses the dialog.
									public void onClick(DialogInterface dialog,
											int which) {
										exitApp(getActivity());
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();

			}
		});

		//隐藏用户头像
		if(ContentUtils.isNordson()){
			userImg.setVisibility(View.GONE);
			userTv.setVisibility(View.VISIBLE);
			rightDetail.setVisibility(View.GONE);
			// Only a null nickname falls back to the username; an empty nickname string is shown
			// as it is, leaving the name blank.
			userNameTv.setText(MyApplication.getInstance().getNickName()==null?MyApplication.getInstance().getUserName():MyApplication.getInstance().getNickName());
			LinearLayout.LayoutParams userNameTvParam = (LinearLayout.LayoutParams) userNameTv.getLayoutParams();
			LinearLayout.LayoutParams userTvParam = (LinearLayout.LayoutParams) userTv
					.getLayoutParams();
			// Gives the name view the same height as userTv so the two lines match; if either view
			// returns null params, the height is left unchanged.
			if (userNameTvParam != null && userTvParam != null) {
				userNameTvParam.height = userTvParam.height;
				userNameTv.setLayoutParams(userNameTvParam);
			}
		

		}
		if(ContentUtils.isKTZApp()){
			
		}
		
		mShakeOpen = (LinearLayout) getActivity().findViewById(R.id.ly_shake_open);
		// Both rows are made visible on every init, so the check below is what removes the shake
		// row; when getLogo() returns 16, only the auto-open row stays.
		mShakeOpen.setVisibility(View.VISIBLE);
		mAutoOpen = (LinearLayout) getActivity().findViewById(R.id.ly_auto_open);
		mAutoOpen.setVisibility(View.VISIBLE);
		if(ContentUtils.getLogo() == 16){
			mShakeOpen.setVisibility(View.GONE);
		}
			
		sw_shake_open = (Switch) getView().findViewById(R.id.lock_info_shake_open);
		sw_auto_open = (Switch) getView().findViewById(R.id.switch_auto_open);
		userData = new UserData(MyApplication.getInstance());
		Boolean isChecked =  userData.getShakeButton(MyApplication.getInstance().getUserName());
		MyLog.debug("isChecked:"+(isChecked?"true":"false"));
		// The stored states are applied before the listeners are attached further down, so
		// restoring them does not fire onCheckedChanged and neither service is started or stopped
		// here.
		sw_shake_open.setChecked(isChecked);
		Boolean isAutoChecked =  userData.getAutoButton(MyApplication.getInstance().getUserName());
		sw_auto_open.setChecked(isAutoChecked);

		exitBtn = (Button) getView().findViewById(R.id.frag_setting_exit);
		// When FunctionUtils.online is false, GONE removes the user row from the layout, while
		// INVISIBLE keeps the exit button's space.
		if (FunctionUtils.online == false) {
			iv_frag_setting_user_content.setVisibility(View.GONE);
			exitBtn.setVisibility(View.INVISIBLE);
		}

		iv_frag_setting_user_content.setOnClickListener(new OnClickListener() {
			/**
			 * 现在是用户信息的显示 ，显示注册时的姓名等基本信息 点击还可以以修改密码等
			 */
			@Override
			public void onClick(View v) {
				UserInfo userInfo = new UserInfo();
				mTxtTitle.setText(R.string.frag_setting_user_content);
				mBack.setVisibility(View.VISIBLE);
				mMsg.setVisibility(View.GONE);
				getActivity().findViewById(R.id.main_bottom).setVisibility(
						View.INVISIBLE);
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				// Hiding instead of replacing keeps this fragment and its switch states alive, and
				// the "set" back stack entry lets a back press pop UserInfo and show this page
				// again. commitAllowingStateLoss does not throw after the activity has saved its
				// state; the plain commit used for About below does.
				transaction.hide(SettingFragment.this).add(R.id.main_content,
						userInfo);
				transaction.addToBackStack("set");
				transaction.commitAllowingStateLoss();
			}
		});

		iv_frag_setting_about.setOnClickListener(new OnClickListener() {

			/**
			 * 关于
			 */
			@Override
			public void onClick(View v) {
				About about = new About();
				mTxtTitle.setText(R.string.frag_setting_about);
				mBack.setVisibility(View.VISIBLE);
				mMsg.setVisibility(View.GONE);
				getActivity().findViewById(R.id.main_bottom).setVisibility(
						View.INVISIBLE);
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.hide(SettingFragment.this).add(R.id.main_content,
						about);
				transaction.addToBackStack("set");
				transaction.commit();
			}
		});


		sw_shake_open
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Intent shakeService = new Intent(getActivity(),
								ShakeOpenService.class);
						String username = MyApplication.getInstance().getUserName();
						// The new state is stored under the current username before the service is
						// started or stopped, both through the application context.
						if (isChecked) {
							userData.setShakeButton(username, isChecked);
							getActivity().getApplicationContext().startService(
									shakeService);
						} else {
							userData.setShakeButton(username, isChecked);
							getActivity().getApplicationContext().stopService(
									shakeService);
						}
						
					}
				});
		
		sw_auto_open
        .setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent autoService = new Intent(getActivity(),
						AutoOpenService.class);
				String username = MyApplication.getInstance().getUserName();
				// Turning on stores nothing yet; showSingleChoiceDialog decides. Its cancel paths
				// call setChecked(false), which re-enters this listener on the off branch, stores
				// false and calls stopService, which has no effect if the service is not running.
				if (isChecked) {
		        	showSingleChoiceDialog();
				} else {
					userData.setAutoButton(username, isChecked);
					getActivity().getApplicationContext().stopService(
							autoService);
				}
				
			}
        });

		mOpenRecord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						OpenRecordActivity.class);
				startActivity(intent);
			}
		});

		mOpenDistance.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),
						OpenDistanceActivity.class);
				startActivity(intent);
			}
		});
		mReadDevState.setOnClickListener(new OnClickListener() {
			//读取设备状态的操作
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), DeviceStateActivity.class);
				startActivity(intent);
			}
		});
	
		exitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click only starts clickAnimation; the logout dialog opens from its end
				// listener set above.
				exitBtn.startAnimation(clickAnimation);


			}
		});
	}

	//选择自动开门模式
    private void showSingleChoiceDialog() {
        final String[] items = { getResources().getString(R.string.frag_setting_enable_near_open),
        		getResources().getString(R.string.frag_setting_enable_bright_scrren_open) };
        // Reset on each call so confirming without a tap matches the default checked item 0 rather
        // than a choice left over from an earlier dialog.
        selectIndex = 0;//没选时为0
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(getActivity());
        singleChoiceDialog.setTitle(getResources().getString(R.string.frag_setting_near_open_tips));
        // 第二个参数是默认选项，此处设置为0
        singleChoiceDialog.setSingleChoiceItems(items, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// which is the tapped row in the order of items, 0 for near-open or 1 for
                    	// bright-screen; the last tap before confirming wins.
                    	selectIndex = which;
                    }
                });
        singleChoiceDialog.setPositiveButton(ContentUtils.getEnSureString(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent autoService = new Intent(getActivity(),
                                AutoOpenService.class);
                        String username = MyApplication.getInstance().getUserName();
                        // The auto flag is stored and AutoOpenService started before the mode is
                        // chosen; then the bright-screen flag is recorded and the matching start
                        // method runs with the main activity's context. For example, tapping the
                        // second row and confirming leaves selectIndex at 1, stores bright screen
                        // true and calls startBackgroundModeWithBrightScreen.
                        userData.setAutoButton(username, true);
                        getActivity().getApplicationContext().startService(autoService);
                        if(selectIndex==0){
                        	// 关闭掉亮屏模式
                        	userData.setBrightScreenOpen(username, false);
                        	AutoOpenService.startBackgroudMode(MainActivity.getMainContext());
                        }else if(selectIndex == 1){
                        	userData.setBrightScreenOpen(username, true);
                        	AutoOpenService.startBackgroundModeWithBrightScreen(MainActivity.getMainContext());
                        }
                    }
                });
        singleChoiceDialog.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog,int which){
                         	// setChecked(false) re-runs the switch listener's off branch, so the
                         	// false flag is stored and the service stop requested there rather
                         	// than here.
                         	sw_auto_open.setChecked(false);
        				
        		
        		
        	}});
        // Back or a tap outside cancels the dialog, which turns the switch off like the cancel button.
        singleChoiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        sw_auto_open.setChecked(false);
                    }
                });
        singleChoiceDialog.show();
    }

	/**
	 * Static, so any activity can be passed in. It clears the login flag and client id in
	 * MyApplication, schedules TimerMsgReceiver alarms with the END action, replaces the activity
	 * with the splash screen, then stops each service whose stored flag is on; the flags
	 * themselves are not changed.
	 */
	public static void exitApp(Activity activity) {

		UserData userData = new UserData(MyApplication.getInstance());
		String userName = MyApplication.getInstance().getUserName();
		MyApplication.getInstance().setCompleteLogin(false);
		MyApplication.getInstance().setClientId(null);
		TimerMsgReceiver.scheduleAlarms(MyApplication.getInstance(),
				"com.synotor.activity.TimerMsgReceiver.END");
		{
			Intent intent = new Intent(activity, SplashActivity.class);
			// finish only schedules the activity's destruction, so it can still start the splash
			// activity on the next line.
			activity.finish();
			activity.startActivity(intent);
		}

		if (userData.getShakeButton(userName) == true) {
			Intent shakeService = new Intent(activity, ShakeOpenService.class);
			activity.getApplicationContext().stopService(shakeService);
		}
		 if (userData.getAutoButton(userName) == true) {
		 Intent autoService = new Intent(MyApplication.getInstance(),
		 AutoOpenService.class);
		 activity.getApplicationContext().stopService(autoService);
		 }

	}
}
