/*
 * Runs the settings About page, offers a details page and an update check. The fragment's own
 * layout is inflated, then init() looks up views and builds the update dialog and UpdateManager.
 * After that, onActivityCreated attaches the click handlers. For an update check, a version
 * listener is registered on UpdateManager before the server request goes out. The reply compares
 * the server version with the installed one and either posts message 0 to mHandler to open the
 * dialog or shows a toast. onDestroy clears that listener, because it is held on the UpdateManager
 * class rather than on this page.
 */
package com.synotor.app.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.task.UpdateManager;
import com.synotor.app.task.UpdateManager.onVersionListener;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;

public class About extends Fragment{

	private ImageButton mBack;
	private TextView mTxtTitle;
	private TextView mTxtAbout;
	/**
	 * Built by init() for this page; mHandler shows it.
	 */
	private Dialog updateDialog;
	private Button btn_update_ensure,btn_update_cancel;
	private UpdateManager manager;
	private TextView tv_update,tv_update_content;
	/**
	 * Only message code 0 does anything; it shows the dialog, so init() must have built
	 * updateDialog before any message is sent. Other codes are ignored.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				updateDialog.show();
			} 
		};
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_about, container, false);
	}

	LinearLayout ll_about_doormaster;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every listener below uses fields that init() assigns, so it has to run first or these
		// calls hit null fields.
		init();
		
		ll_about_doormaster.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new details fragment is created on each tap.
				AboutDoormaster aboutDoormaster = new AboutDoormaster();
				
				mTxtTitle.setText(ContentUtils.getIdAboutText());
				mBack.setVisibility(View.VISIBLE);
				// The bottom bar belongs to the activity and is hidden while the details page is
				// shown.
				getActivity().findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// This page is hidden rather than replaced, so its views and dialog survive. The
				// "about" back stack entry lets Back remove the details page and show this one
				// again.
				transaction.hide(About.this)
						 	.add(R.id.main_content, aboutDoormaster);
				transaction.addToBackStack("about");
				transaction.commit();
				
			}
		});
		btn_update_ensure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is closed before the download starts, so it is off screen during the
				// download.
				updateDialog.dismiss();
				manager.downloadApp();
			}
		});
		btn_update_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
			}
		});
		tv_update.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is set on the class before the request is sent, so the reply from
				// getVerOnServer() has a receiver.
				UpdateManager.setVerionListener(new onVersionListener() {
					
					@Override
					public void setgetVersion(int VerOnServer) {
						MyLog.debug("VerOnServer: " + VerOnServer);
						// Example: a server version of 12 against an installed 11 opens the
						// dialog. A server version of 11 or 10 gives the toast.
						int currentVer = manager.getVersionCode(getActivity().getApplicationContext());
						// Only a strictly newer server version prompts. An equal or older one
						// shows the "up to date" toast.
						if(VerOnServer>currentVer) {
							String nameOnServer = manager.getNameOnServer();
							// When the server gives no version name, the prompt is built from the
							// two fixed strings alone.
							if(nameOnServer!=null) {
								tv_update_content.setText(getResources().getString(R.string.test_the_latest_version)+nameOnServer+getResources().getString(R.string.please_updtate));
								// The dialog is opened by posting to mHandler rather than by
								// calling show() here.
								mHandler.sendEmptyMessage(0);
							} else {
								tv_update_content.setText(getResources().getString(R.string.test_the_latest_version)+getResources().getString(R.string.please_updtate));
								mHandler.sendEmptyMessage(0);
							}
						} else {
							Toast.makeText(MyApplication.getInstance(), R.string.update_is_new, Toast.LENGTH_SHORT).show();
						}
						
					}
				});
				manager.getVerOnServer();
			}
		});
	}
	
	public void init() {
		// The title, about text, back button and update entry are looked up in the activity's
		// views. Only ll_about_doormaster comes from this fragment's own view.
		mTxtTitle = (TextView) getActivity().findViewById(R.id.ib_frag_title);
		mTxtAbout = (TextView) getActivity().findViewById(R.id.tv_about_doormaster);
		mBack = (ImageButton) getActivity().findViewById(R.id.ib_frag_back_img);
		
		ll_about_doormaster = (LinearLayout) getView().findViewById(R.id.about_doormaster);
		
		tv_update = (TextView) getActivity().findViewById(R.id.about_update);
		// The update entry is removed from the layout when isTagApp(0) is true or the hideUpgrade
		// flag is set.
		if(ContentUtils.isTagApp(0) || ContentUtils.hideUpgrade) {
			tv_update.setVisibility(View.GONE);
		}
		
		if(!ContentUtils.isKTZApp()){
			mTxtAbout.setText(ContentUtils.getIdAboutText());
		}else{
			mTxtAbout.setText(ContentUtils.getIdAboutText());
		}
		
		// Update dialog sized relative to the screen
		updateDialog = new Dialog(getActivity(),R.style.MyDialog);
		updateDialog.setContentView(R.layout.dialog_update);
		Window dialogWindow = updateDialog.getWindow();
	    WindowManager m = getActivity().getWindowManager();
	    Display  d = m.getDefaultDisplay();
	    LayoutParams p = dialogWindow.getAttributes();
	    // Example: on a 1080 by 1920 display the dialog is 864 wide and 576 high.
	    p.height = (int) (d.getHeight() * 0.3); 
	    p.width = (int) (d.getWidth() * 0.8);
	    dialogWindow.setAttributes(p);
		btn_update_ensure = (Button) updateDialog.findViewById(R.id.btn_update_ensure);
		btn_update_cancel = (Button) updateDialog.findViewById(R.id.btn_update_cancel);
		tv_update_content = (TextView) updateDialog.findViewById(R.id.update_content);
		// The manager is bound to the activity, and its version check and download are started by
		// the click handlers.
		manager = new UpdateManager(getActivity());
	}
	
	@Override
	public void onDestroy() {
		// A version reply that arrives after the page is gone finds no listener and is dropped.
		UpdateManager.setVerionListener(null);
		super.onDestroy();
	}

}
