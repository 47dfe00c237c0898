/*
 * Builds the main screen's add popup and keeps the most recent one so its menu items can be
 * switched on or off later.
 */
package com.synotor.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dorvolin.doormaster.R;

/**
 * The main screen's "+" popup (layout menu_popup). Its items call the activity's click(View)
 * through android:onClick, so the layout is inflated with the activity as context.
 */
public class PopupUtil {
	/**
	 * Only the latest popup from getPopup is kept, and setEnable acts on that one.
	 */
	private static PopupWindow popup = null;

	public static PopupWindow getPopup(Activity activity) {
		View view = activity.getLayoutInflater().inflate(R.layout.menu_popup, null);
		// The true flag makes the popup focusable, so it takes input while open.
		popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a touch outside closes it
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		return popup;
	}

	/**
	 * Enables or disables the popup's items (add, scan, video).
	 */
	public static void setEnable(boolean enable) {
		// Before getPopup has been called there is no popup, and the call does nothing.
		if (popup == null) {
			return;
		}
		View view = popup.getContentView();
		// These ids must exist in the menu_popup layout, or findViewById returns null.
		view.findViewById(R.id.add_dev).setEnabled(enable);
		view.findViewById(R.id.scan_dev).setEnabled(enable);
		view.findViewById(R.id.video_dev).setEnabled(enable);
	}
}
