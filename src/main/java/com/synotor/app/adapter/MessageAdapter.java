/*
 * Loads one contact's messages from MessageData by user and sender, once, in the constructor, and
 * serves them to a list through a view holder that caches each row's two text views. The list is
 * not reloaded afterwards, so messages stored later appear only in a new adapter.
 */
package com.synotor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.MessageData;
import com.synotor.app.domain.MessageDom;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 一个联系人的消息列表：每行显示发送时间和内容
 */
public class MessageAdapter extends BaseAdapter {

	/**
	 * Starts empty, so the adapter shows no rows, instead of failing, when getMsgContent returns
	 * null.
	 */
	private List<MessageDom> msgList = new ArrayList<MessageDom>();
	private LayoutInflater mInflator;

	public MessageAdapter(Context context, String username, String sender) {
		mInflator = LayoutInflater.from(context);
		MessageData messageData = new MessageData(context.getApplicationContext());
		List<MessageDom> list = messageData.getMsgContent(username, sender);
		if (list != null) {
			msgList = list;
		}
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// New rows are inflated once and tagged with their holder; recycled rows reuse the holder,
		// which avoids findViewById on every draw.
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.item_frag_msglist, null);
			viewHolder = new ViewHolder();
			viewHolder.sendTime = (TextView) convertView.findViewById(R.id.frag_contact_msg_time);
			viewHolder.content = (TextView) convertView.findViewById(R.id.frag_contact_msg_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		MessageDom message = msgList.get(position);
		viewHolder.sendTime.setText(message.getSendTime());
		viewHolder.content.setText(message.getContent());
		return convertView;
	}

	/**
	 * Caches a row's time and content views; stored as the row view's tag.
	 */
	class ViewHolder {
		TextView sendTime;
		TextView content;
	}
}
