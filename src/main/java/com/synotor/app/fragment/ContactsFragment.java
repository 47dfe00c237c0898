package com.synotor.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.database.MessageData;
import com.synotor.app.domain.MessageDom;
import com.synotor.app.view.BadgeView;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment {

	private ContactAdapter adapter;
	private ListView msgList;


	/**
	 * Rebuilds the list from the database whenever the message broadcast arrives. It is registered
	 * only between onStart and onStop, when getView() is available.
	 */
	private BroadcastReceiver contactRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			MyLog.debug("contacts: " + action);
			// Case-insensitive match, though the filter below admits only this exact action.
			if(action.equalsIgnoreCase("com.synotor.activity.TimerMsgReceiver.MSG_REC_Extra")) {
				msgList = (ListView) getView().findViewById(R.id.frag_contacts_list);
				adapter = new ContactAdapter(getActivity());
				msgList.setAdapter(adapter);
			}
		}
	};

	private IntentFilter filter = new IntentFilter("com.synotor.activity.TimerMsgReceiver.MSG_REC_Extra");


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contacts, container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		msgList = (ListView) getView().findViewById(R.id.frag_contacts_list);
		adapter = new ContactAdapter(getActivity());
		msgList.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		// Paired with unregisterReceiver in onStop. Unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the two calls must stay matched.
		getActivity().registerReceiver(contactRec, filter);
		super.onStart();
	}

	@Override
	public void onStop() {
		getActivity().unregisterReceiver(contactRec);
		super.onStop();
	}

	/**
	 * Shows one row per sender for the current user, read once from the database when the adapter
	 * is constructed.
	 */
	static class ContactAdapter extends BaseAdapter {
		/**
		 * Static, so each new adapter replaces the list that earlier adapters and their row
		 * listeners read.
		 */
		static ArrayList<String> senderList;
		Activity context;
		MessageData messageData;
		private LayoutInflater mInflator;

		public ContactAdapter(Activity context) {
			this.context = context;
			senderList = new ArrayList<String>();
			messageData = new MessageData(context.getApplicationContext());
			List<String> list =  messageData.getSenderList(MyApplication.getInstance().getUserName());
			// getSenderList must return a non-null list, since isEmpty is called on it directly.
			if(!list.isEmpty()) senderList.addAll(list);
			mInflator = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return senderList.size();
		}

		@Override
		public Object getItem(int position) {
			return senderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.item_frag_contactslist, null);
				viewHolder = new ViewHolder();
				viewHolder.contact = (LinearLayout)convertView.findViewById(R.id.item_contact_badgeview);
				viewHolder.sender = (TextView) convertView.findViewById(R.id.frag_msg_name);
				viewHolder.sendTime = (TextView) convertView.findViewById(R.id.frag_msg_time);
				viewHolder.content = (TextView) convertView.findViewById(R.id.frag_msg_info);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if(senderList!=null){
				String sender = senderList.get(position);
				if(sender!=null){
					viewHolder.sender.setText(sender);
					// A badge is drawn only for senders with unread messages; each bind replaces
					// the row's badge, and a row with none hides it.
					if(messageData.getNotReadCount(sender)!=0){
						int notRead = messageData.getNotReadCount(sender);
						View target = viewHolder.contact.findViewById(R.id.item_contact_badgeview);
						viewHolder.badgeView = new BadgeView(context, target);
						viewHolder.badgeView.setText(Integer.toString(notRead));
						viewHolder.badgeView.setBadgeMargin(30);
						viewHolder.badgeView.show();
						viewHolder.badgeView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
						}});
					} else if(viewHolder.badgeView!=null){
						viewHolder.badgeView.hide();
					}
					List<MessageDom> messageList = messageData.getMsgContent(MyApplication.getInstance().getUserName(), sender);
					// Only the first entry returned by getMsgContent is shown as the preview.
					if(messageList.size() > 0) {
						MessageDom message = messageList.get(0);
						viewHolder.content.setText(message.getContent());
						viewHolder.sendTime.setText(message.getSendTime());
					}  
				}
			}
			
			final ViewHolder holder = viewHolder;
			//单击进入聊天界面
			viewHolder.contact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// position is captured at bind time. notifyDataSetChanged after a delete
					// rebinds the rows, so later clicks use current positions.
					String sender = senderList.get(position);
					Fragment msgFragment = new MessageFragment();
					//将该联系人的消息标记为已读
					messageData.setMsgHasRead(sender);
					if(holder.badgeView!=null){
						holder.badgeView.hide();
					}
					Bundle bundle = new Bundle();
					bundle.putString("sender", sender);
					msgFragment.setArguments(bundle);
					((TextView) context.findViewById(R.id.ib_frag_title)).setText(sender);
					context.findViewById(R.id.ib_frag_back_img)
							.setVisibility(View.VISIBLE);
					context.findViewById(R.id.ib_activity_scan_add)
							.setVisibility(View.INVISIBLE);
					FragmentTransaction transaction = context.getFragmentManager().beginTransaction();
					// Added on top of the list rather than replacing it. The "contacts" back-stack
					// entry lets Back remove the message view.
					transaction.add(context.findViewById(R.id.message_content) != null ? R.id.message_content : R.id.main_content, msgFragment);
					transaction.addToBackStack("contacts");
					transaction.commit();
				}});
			
			//长按某一个条目，弹出对话框，是否删除
			viewHolder.contact.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Messages are marked read as soon as the long press fires, even if the
					// deletion is then cancelled.
					messageData.setMsgHasRead(senderList.get(position));
					if(holder.badgeView!=null)
						holder.badgeView.hide();
					
					AlertDialog.Builder deletMsgDialog =
							new AlertDialog.Builder(context);
					deletMsgDialog.setTitle(R.string.remind);
					deletMsgDialog.setMessage(R.string.remind_of_delete_the_contact);
					deletMsgDialog.setPositiveButton(ContentUtils.getEnSureString(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//用于刷新列表
									try{
										// The row is removed only when the database reports a
										// nonzero count for the deletion. Exceptions are printed
										// and the list is left as it is.
										if(messageData.delMessageByReceiver(senderList.get(position))!=0){
											senderList.remove(position);
											
											ContactAdapter.this.notifyDataSetChanged();
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							});
					deletMsgDialog.setNegativeButton(R.string.lock_info_input_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					deletMsgDialog.create().show();
					// Returning true consumes the long press, so the click listener does not also
					// open the conversation.
					return true;
				}
			});

			return convertView;
		}

		class ViewHolder {
			LinearLayout contact;
			TextView sender;
			TextView sendTime;
			TextView content;
			BadgeView badgeView;
		}
	}
}
