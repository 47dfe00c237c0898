/*
 * Finds every NumberPicker inside a TimePicker by walking its view tree, then gives each one a
 * fixed width or side margins. The two public methods are independent and can be called in either
 * order once the picker is built.
 */
package com.synotor.app.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Sizes the hour and minute wheels of a spinner-style TimePicker so both fit side by side on the
 * rest time screen. A picker shown as a clock has no wheels and is left as it is.
 */
public class UISettingRestTime {

	/** 每个滚轮的宽度 (dp) */
	private static final int PICKER_WIDTH_DP = 60;
	/** 滚轮之间的间距 (dp) */
	private static final int PICKER_DIVIDE_DP = 4;

	/** Gives each wheel of the picker the same narrow width. */
	public static void resizePicker(TimePicker picker) {
		int width = dp(picker, PICKER_WIDTH_DP);
		// A clock-style picker yields an empty list, so nothing changes.
		for (NumberPicker np : findNumberPickers(picker, new ArrayList<NumberPicker>())) {
			ViewGroup.LayoutParams params = np.getLayoutParams();
			params.width = width;
			np.setLayoutParams(params);
		}
	}

	/** Sets the gap between the picker's wheels. */
	public static void resizePickerDivide(TimePicker picker) {
		int gap = dp(picker, PICKER_DIVIDE_DP);
		for (NumberPicker np : findNumberPickers(picker, new ArrayList<NumberPicker>())) {
			// Margins are set only where the wheel has margin layout params; the other wheels keep
			// theirs.
			if (np.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) np.getLayoutParams();
				params.setMargins(gap, 0, gap, 0);
				np.setLayoutParams(params);
			}
		}
	}

	private static List<NumberPicker> findNumberPickers(View view, List<NumberPicker> found) {
		// The search does not descend into a NumberPicker, so its inner views are never collected.
		if (view instanceof NumberPicker) {
			found.add((NumberPicker) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				findNumberPickers(group.getChildAt(i), found);
			}
		}
		return found;
	}

	private static int dp(View view, int dp) {
		// This rounds to the nearest pixel: 60dp at density 2.625 is 157.5, which gives 158.
		return (int) (dp * view.getResources().getDisplayMetrics().density + 0.5f);
	}
}
