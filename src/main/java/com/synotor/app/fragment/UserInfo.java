/*
 * User info sub-page opened from the settings page: it shows the username and nickname from
 * MyApplication, hides the portrait row when ContentUtils.isNordson() is true, and opens ModifyPwd
 * as a further sub-page.
 */
package com.synotor.app.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.task.ModifyPwd;
import com.synotor.utils.ContentUtils;

public class UserInfo extends Fragment {
	TextView tv_nickname;
	TextView tv_username;
	private LinearLayout headImageLayout;

	private LinearLayout ll_setting_modify_pwd;

	private TextView mTxtTitle;
	private ImageButton mBack;
	private ImageButton mMsg;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_info, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tv_nickname = (TextView) getView().findViewById(R.id.userinfo_tv_nickname);
		tv_username = (TextView) getView().findViewById(R.id.userinfo_tv_username);
		tv_username.setText(MyApplication.getInstance().getUserName());
		// A null nickname is shown as empty text; unlike SettingFragment, there is no fallback to
		// the username.
		tv_nickname.setText(MyApplication.getInstance().getNickName());
		mTxtTitle = (TextView) getActivity().findViewById(R.id.ib_frag_title);
		mBack = (ImageButton) getActivity().findViewById(
				R.id.ib_frag_back_img);
		// This is the activity's ib_frag_msg_img button, a different view from the
		// ib_frag_msg_layout row that SettingFragment hides.
		mMsg = (ImageButton) getActivity()
				.findViewById(R.id.ib_frag_msg_img);
		
		headImageLayout=(LinearLayout)getActivity().findViewById(R.id.user_info_portrait);
		if(ContentUtils.isNordson()){	//	无需头像
			headImageLayout.setVisibility(View.GONE);
			
			
		}
		ll_setting_modify_pwd = (LinearLayout) getView().findViewById(R.id.setting_modify_pwd);
		ll_setting_modify_pwd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ModifyPwd modifyPwd = new ModifyPwd();
				mTxtTitle.setText(R.string.setting_modify_pwd);
				mBack.setVisibility(View.VISIBLE);
				mMsg.setVisibility(View.GONE);
				getActivity().findViewById(R.id.main_bottom).setVisibility(
						View.INVISIBLE);
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				// Same pattern as SettingFragment: hide this page, add ModifyPwd into main_content
				// and record it under "user_info" so back returns here. Only the fragment changes
				// are recorded, so popping the entry does not restore the title, back button or
				// bottom bar set above.
				transaction.hide(UserInfo.this).add(R.id.main_content,
						modifyPwd);
				transaction.addToBackStack("user_info");
				transaction.commit();			}
		});
	}
}
