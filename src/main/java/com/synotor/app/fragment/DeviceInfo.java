/*
 * Fragment showing a lock's info menu, whose send entry asks for a password in a dialog before
 * opening LockVisitorPassword. The views and the dialog are built in init, which onActivityCreated
 * calls once the fragment's view and host activity exist. The fragment itself handles the dialog's
 * two buttons in onClick.
 */
package com.synotor.app.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;

public class DeviceInfo extends Fragment implements View.OnClickListener{
	 LinearLayout bt_lock_info_send,bt_lock_info_about_lock;
	 private TextView title;
	 private Dialog pwdDialog;
	 private EditText et_visitor_login;
	 private Button bt_visitor_login_ensure,bt_visitor_login_cancel;
	 
	 private void init(){
		 // getView() is only non-null after onCreateView, which is why init runs from
		 // onActivityCreated; title is found in the activity's layout, not the fragment's.
		 bt_lock_info_send = (LinearLayout) getView().findViewById(R.id.lock_info_send);
		 bt_lock_info_about_lock=(LinearLayout) getView().findViewById(R.id.lock_info_about_lock);
		 title=(TextView) getActivity().findViewById(R.id.ib_frag_title);
		 pwdDialog=new Dialog(getActivity(),R.style.MyDialog);
		 pwdDialog.setContentView(R.layout.dialog_input_pwd); 
		 Window dialogWindow=pwdDialog.getWindow();
		 WindowManager m =getActivity().getWindowManager();
		 Display d=m.getDefaultDisplay();
		 WindowManager.LayoutParams p=dialogWindow.getAttributes();
		 // 设置宽度
		 p.height= (int) (d.getHeight()*0.3);
		 // Size is a fraction of the default display: on a 1080x1920 screen this gives width 864
		 // and height 576.
		 p.width=(int) (d.getWidth()*0.8);
		 et_visitor_login=(EditText) pwdDialog.findViewById(R.id.et_visitor_login);
		 bt_visitor_login_ensure=(Button) pwdDialog.findViewById(R.id.bt_visitor_login_ensure);
		 bt_visitor_login_cancel=(Button)pwdDialog.findViewById(R.id.bt_visitor_login_cancel);
		 bt_visitor_login_ensure.setOnClickListener(this);
		 bt_visitor_login_cancel.setOnClickListener(this);
	 }
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 }
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 return inflater.inflate(R.layout.fragment_lock_info, container, false);
	 }
	 @Override
	public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			init();
			bt_lock_info_send.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pwdDialog.show();
				}
			});
			bt_lock_info_about_lock.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			
	 }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_visitor_login_ensure:
			LockVisitorPassword visitorPwd=new LockVisitorPassword();
			// The new fragment receives this fragment's own arguments unchanged.
			visitorPwd.setArguments(getArguments());
			String password=et_visitor_login.getText().toString().trim();
			// The dialog closes before validation; the entered text is only checked for being
			// non-empty after trimming and is not passed on.
			pwdDialog.dismiss();
			if (!password.equals("")) {
				FragmentTransaction transaction=getFragmentManager().beginTransaction();
				title.setText(R.string.mn_tv_lock_visitor_pwd);
				// This fragment is hidden rather than replaced, and the step goes on the back
				// stack as dev_info, so Back removes the added fragment and shows this one again.
				transaction.hide(this).add(R.id.main_content,visitorPwd);
				transaction.addToBackStack("dev_info");
				transaction.commit();
			}else{
				Toast.makeText(MyApplication.getInstance(), R.string.password_wrong, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_visitor_login_cancel:
			pwdDialog.dismiss();
			break;
		}
	}

}
