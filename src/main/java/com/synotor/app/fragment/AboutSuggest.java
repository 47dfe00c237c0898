/*
 * A fragment with no logic of its own; it only inflates the about_suggest layout, without
 * attaching it to the container.
 */
package com.synotor.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvolin.doormaster.R;

public class AboutSuggest extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about_suggest, container, false);
	}
	
}
