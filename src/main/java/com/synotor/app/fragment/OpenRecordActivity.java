/*
 * Shows the current user's stored open records in a list. onCreate sets the layout, lets initView
 * configure the title bar, loads the records for the user name and binds them through
 * RecordAdapter; the back button finishes the activity.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.adapter.RecordAdapter;
import com.synotor.app.database.OpenRecordData;
import com.synotor.app.domain.RecordDom;

import java.util.ArrayList;

public class OpenRecordActivity extends Activity {
	
	private ImageButton mBack;
	private TextView mTitle;
	private ImageButton mScan;
	private ListView listview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_recordlist);
		initView();
		String username = MyApplication.getInstance().getUserName();
		OpenRecordData recordData = new OpenRecordData(MyApplication.getInstance());
		ArrayList<RecordDom> recordList = recordData.getRecordList(username);
		RecordAdapter adapter = new RecordAdapter(OpenRecordActivity.this, recordList);
		listview.setAdapter(adapter);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initView(){
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		mTitle = (TextView) findViewById(R.id.ib_frag_title);
		mScan = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		listview=(ListView) findViewById(R.id.record_list);
		
		// The shared title bar shows only back and title here; the scan button is INVISIBLE, so it
		// keeps its space in the layout.
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.frag_setting_open_record);
		mScan.setVisibility(View.INVISIBLE);
	}
	
}
