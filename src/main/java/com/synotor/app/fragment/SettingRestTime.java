/*
 * Both pickers show 24-hour time and their change listeners do nothing, so the chosen times are
 * read only when the save button is clicked. That click formats the start and end times and writes
 * them to MyPreferences together with the on flag.
 */
package com.synotor.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.view.UISettingRestTime;
import com.synotor.utils.MyPreferences;

import java.util.Locale;

/**
 * Rest period screen with 24-hour start and end time pickers; its button saves the two times
 * ("HH:mm") and turns the rest time on.
 */
public class SettingRestTime extends Fragment {
	protected int hourOfDay;
	protected int minute;
	
	protected int year;
	protected int monthOfYear;
	protected int dayOfMonth;
	TimePicker startTimePicker;
	TimePicker endTimePicker;
	private Button bt_setting_time;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_rest_time, container, false);
	}
	@Override
	public void  onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		startTimePicker = (TimePicker) getView().findViewById(R.id.start_timepicker);
		UISettingRestTime.resizePicker(startTimePicker);
		UISettingRestTime.resizePickerDivide(startTimePicker);
		  endTimePicker = (TimePicker) getView().findViewById(R.id.end_timepicker);
		bt_setting_time = (Button) getView().findViewById(R.id.bt_setting_rest_time);
		
		
		startTimePicker.setIs24HourView(true);
		startTimePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
			
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				
				//TimePicker 中回调方法为 onTimeChanged(TimePicker view, int hourOfDay, int minute) 。
				//其中 TimePicker 对象为当中的控件对象，后面的两个 int 型参数，分别为当前改变的小时数 +0~23 ）与分钟数（ +0~59 ）。
			}
		});
		endTimePicker.setIs24HourView(true);
		endTimePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
			
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				
				//TimePicker 中回调方法为 onTimeChanged(TimePicker view, int hourOfDay, int minute) 。
				//其中 TimePicker 对象为当中的控件对象，后面的两个 int 型参数，分别为当前改变的小时数 +0~23 ）与分钟数（ +0~59 ）。
			}
		});
		bt_setting_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyPreferences preferences = MyPreferences.getPreferences(getActivity());
				// Zero-padded, so 7:05 becomes "07:05"; Locale.US keeps ASCII digits whatever the
				// device language. The order is not checked, so a start of 22:00 with an end of
				// 06:00 is stored as it is.
				preferences.setRestTimeStart(String.format(Locale.US, "%02d:%02d",
						startTimePicker.getCurrentHour(), startTimePicker.getCurrentMinute()));
				preferences.setRestTimeEnd(String.format(Locale.US, "%02d:%02d",
						endTimePicker.getCurrentHour(), endTimePicker.getCurrentMinute()));
				// The on flag is set on every save, even when both times are equal.
				preferences.setRestTime(true);
				Toast.makeText(getActivity(), R.string.operation_success, Toast.LENGTH_SHORT).show();
			}
		});
	}

	
}
