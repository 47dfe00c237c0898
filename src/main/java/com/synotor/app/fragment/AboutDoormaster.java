package com.synotor.app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.utils.ContentUtils;

public class AboutDoormaster extends Fragment {

	TextView tv_doormaster_version;
	TextView tv_about_doormaster_link;
	TextView tv_about_doormaster_company;
	TextView tv_about_doormaster_copyright;
	ImageView img_logon_about;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about_doormaster, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tv_doormaster_version = (TextView) getView().findViewById(
				R.id.tv_about_doormaster_version);
		tv_about_doormaster_link = (TextView) getView().findViewById(
				R.id.tv_about_doormaster_link);
		tv_about_doormaster_company = (TextView) getView().findViewById(
				R.id.tv_about_doormaster_company);
		tv_about_doormaster_copyright = (TextView) getView().findViewById(
				R.id.tv_about_doormaster_copyright);
		img_logon_about = (ImageView) getView().findViewById(
				R.id.img_logon_about);
		
		/**
		 * app版本号
		 * 
		 */
		String version = ContentUtils.getAppNameEN() + " " + getVersionName(getActivity());

		img_logon_about.setImageResource(ContentUtils.getAboutImage());
		tv_about_doormaster_company.setText(ContentUtils.getIdCompanyName());
		tv_about_doormaster_copyright.setText(ContentUtils.getCompanyResver());
		
		if(ContentUtils.hideCompany) {
			tv_about_doormaster_company.setVisibility(View.GONE);
			tv_about_doormaster_copyright.setVisibility(View.GONE);
		}
		tv_about_doormaster_link.setText(ContentUtils.getCompanyWebLink());
		// Example: for an English app name N and a version name of 2.1, this shows "N 2.1".
		tv_doormaster_version.setText(version);

	}

	/**
	 * Reads versionName for the package named by ContentUtils.getAppPackageName(), not necessarily
	 * ctx's own package. If that package is not found, the stack trace is printed and an empty
	 * string is returned.
	 */
	public String getVersionName(Context ctx) {
		String verName = new String();
		try {
			verName = ctx.getPackageManager().getPackageInfo(
					ContentUtils.getAppPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return verName;
	}

}
