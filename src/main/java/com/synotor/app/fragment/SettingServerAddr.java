package com.synotor.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvolin.doormaster.R;

/**
 * Inflates the server address layout only; backImg and backTxt are never assigned here.
 */
public class SettingServerAddr extends Fragment {
	ImageButton backImg;
	TextView backTxt;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_server_addr, container, false);
	}
}
