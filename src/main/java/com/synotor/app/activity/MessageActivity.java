/*
 * Shows a ContactsFragment under a fixed message title, with a back button that pops the fragment
 * back stack or closes the screen. dealWithPragment puts the title back to the message string
 * before a pop and on every key press.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.fragment.ContactsFragment;

public class MessageActivity extends Activity {
	private TextView messageTitle = null;
	private ImageButton mImgFind,mBack;
	private Fragment messageFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageFragment = new ContactsFragment();
		
		FragmentManager mFragmentManager = getFragmentManager();
    	FragmentTransaction transaction = mFragmentManager.beginTransaction();
    	// commit() only schedules the transaction. It runs after onCreate returns, by which time
    	// setContentView below has created the message_content container.
    	transaction.replace(R.id.message_content, messageFragment).commit();
    	
		setContentView(R.layout.activity_message);
		initView();
		initEvent();
	}

	private void initView() {
		messageTitle = (TextView) findViewById(R.id.ib_frag_title);
		mImgFind = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);

		messageTitle.setText(R.string.msg);
		mImgFind.setVisibility(View.INVISIBLE);
		mBack.setVisibility(View.VISIBLE);
		
	}

	private void initEvent() {
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With no stacked fragments the activity closes. Otherwise the title is reset and
				// only the top entry is popped.
				if(getFragmentManager().getBackStackEntryCount()==0){
					finish();
				}else{
					dealWithPragment();
					getFragmentManager().popBackStack();
				}
			}
		});
	
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		dealWithPragment();
		return super.onKeyDown(keyCode, event);
	}

	private void dealWithPragment() {
		messageTitle.setText(R.string.msg);
	}
}
