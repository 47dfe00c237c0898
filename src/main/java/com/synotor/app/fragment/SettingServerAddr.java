package com.synotor.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyPreferences;

/**
 * Server address page: shows the address in use and saves the typed one as the server address
 * setting (read at the next start). backImg and backTxt are never assigned here.
 */
public class SettingServerAddr extends Fragment {
	ImageButton backImg;
	TextView backTxt;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_server_addr, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final EditText serverAddr = (EditText) getView().findViewById(R.id.server_addr);
		serverAddr.setText(ContentUtils.getServerUrl());
		getView().findViewById(R.id.setting_btn_save_addr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyPreferences.getPreferences(getActivity()).setServerUrl(serverAddr.getText().toString().trim());
				Toast.makeText(getActivity(), R.string.operation_success, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
