/*
 * Shows a full-screen date-and-time picker built from five wheels and returns the chosen minute to
 * the caller. onCreate sizes the wheels from the current time and selects it, a listener on the
 * year and month wheels resizes the day wheel, and the ensure button formats the selection through
 * getCalendar and getChosenTime.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.activity.SendTempPswdActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * 日期时间选择: year, month, day, hour and minute wheels, starting at now. The caller puts the
 * result code it wants (SendTempPswdActivity.ACTIVITY_RESULT_START or _END) under
 * SendTempPswdActivity.DATE; ensure returns that code with the chosen time under the same key as
 * "yyyy-MM-dd HH:mm:ss".
 */
public class MyDatePicker extends Activity {

	/**
	 * The year wheel covers the current year and the next ten, eleven entries in all.
	 */
	private static final int YEARS = 10;

	private WheelView mYear, mMonth, mDay, mHours, mMinutes;
	private int mStartYear;
	private int mResultCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_timer_picker);
		// Without the extra the result is treated as an end time and the title stays as in the
		// layout.
		mResultCode = getIntent().getIntExtra(SendTempPswdActivity.DATE, SendTempPswdActivity.ACTIVITY_RESULT_END);
		if (mResultCode == SendTempPswdActivity.ACTIVITY_RESULT_START) {
			((TextView) findViewById(R.id.top_dialog_timer_piker)).setText(R.string.tmp_pswd_limit_start);
		}

		Calendar now = Calendar.getInstance();
		mStartYear = now.get(Calendar.YEAR);
		mYear = initWheel(R.id.year, mStartYear, mStartYear + YEARS, null);
		mMonth = initWheel(R.id.month, 1, 12, "%02d");
		// Sized for the current month, which is also the month selected below, so the first
		// display is consistent before any wheel moves.
		mDay = initWheel(R.id.day, 1, now.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d");
		mHours = initWheel(R.id.hours, 0, 23, "%02d");
		mMinutes = initWheel(R.id.minutes, 0, 59, "%02d");
		// Wheel items count from zero while the month adapter starts at 1, so Calendar's
		// zero-based month fits directly: item 0 shows 01.
		mMonth.setCurrentItem(now.get(Calendar.MONTH));
		mDay.setCurrentItem(now.get(Calendar.DAY_OF_MONTH) - 1);
		mHours.setCurrentItem(now.get(Calendar.HOUR_OF_DAY));
		mMinutes.setCurrentItem(now.get(Calendar.MINUTE));

		// 年月变化时更新当月天数
		OnWheelChangedListener monthListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		mYear.addChangingListener(monthListener);
		mMonth.addChangingListener(monthListener);

		findViewById(R.id.bt_dialog_timer_picker_ensure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(SendTempPswdActivity.DATE, getChosenTime());
				setResult(mResultCode, data);
				finish();
			}
		});
		findViewById(R.id.bt_dialog_timer_picker_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});
	}

	private WheelView initWheel(int id, int min, int max, String format) {
		WheelView wheel = (WheelView) findViewById(id);
		wheel.setViewAdapter(new NumericWheelAdapter(this, min, max, format));
		// Every wheel except the year wraps around; the year stops at the start year plus YEARS.
		wheel.setCyclic(id != R.id.year);
		return wheel;
	}

	private Calendar getCalendar() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// The month item goes straight to Calendar because both count from zero; day 1 is used so
		// a long month's day never rolls into the next month.
		c.set(mStartYear + mYear.getCurrentItem(), mMonth.getCurrentItem(), 1);
		return c;
	}

	private void updateDays() {
		int maxDays = getCalendar().getActualMaximum(Calendar.DAY_OF_MONTH);
		// Keeps the chosen day if it still fits, otherwise the last day: 31 picked, then switching
		// to a 30-day month, leaves 30.
		int day = Math.min(mDay.getCurrentItem() + 1, maxDays);
		mDay.setViewAdapter(new NumericWheelAdapter(this, 1, maxDays, "%02d"));
		mDay.setCurrentItem(day - 1);
	}

	private String getChosenTime() {
		Calendar c = getCalendar();
		c.set(Calendar.DAY_OF_MONTH, mDay.getCurrentItem() + 1);
		c.set(Calendar.HOUR_OF_DAY, mHours.getCurrentItem());
		c.set(Calendar.MINUTE, mMinutes.getCurrentItem());
		// Seconds are always 00 because getCalendar cleared every field first.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(c.getTime());
	}
}
