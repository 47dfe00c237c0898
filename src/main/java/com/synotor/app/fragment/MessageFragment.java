/*
 * Shows the message list for one sender. onCreateView only inflates the layout, and
 * onActivityCreated reads the "sender" argument and attaches a MessageAdapter built from the
 * current user name and that sender. Without a sender, the list gets no adapter and only a debug
 * line is logged.
 */
package com.synotor.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.adapter.MessageAdapter;
import com.synotor.utils.MyLog;

/**
 * @Description 消息面板
 * 
 */
public class MessageFragment extends Fragment {
	MessageAdapter adapter;
	ListView msgList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_msglist, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment must be created with an arguments bundle, since getArguments() is
		// dereferenced directly and a missing bundle throws NullPointerException.
		String sender = getArguments().getString("sender");
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        msgList = (ListView)getView().findViewById(R.id.frag_msg_list);
		
		if(sender == null){
			MyLog.debug("no msg");
		}else{
			adapter = new MessageAdapter(getActivity(),MyApplication.getInstance().getUserName(), sender);
			msgList.setAdapter(adapter);
		}
	}

}
