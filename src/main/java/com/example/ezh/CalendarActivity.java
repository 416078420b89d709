/*
 * Lets the user pick a day, starting from the "date" extra, and returns it to the caller with
 * result code 1 and the same yyyy-MM-dd format in "date".
 */
package com.example.ezh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日历：选一天，结果 1，"date" 为 yyyy-MM-dd
 */
public class CalendarActivity extends MyActivity {
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private DatePicker datePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_calendar);
		datePicker = (DatePicker) findViewById(R.id.calendar_view);
		try {
			Calendar c = Calendar.getInstance();
			// A missing or malformed "date" throws here, and the empty catch leaves the picker on
			// today.
			c.setTime(format.parse(getIntent().getStringExtra("date")));
			datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} catch (Exception e) {
		}
	}

	public void confirm(View view) {
		Calendar c = Calendar.getInstance();
		// DatePicker months are zero-based like Calendar's, so they pass straight through; the
		// time of day is dropped by the format.
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		setResult(1, new Intent().putExtra("date", format.format(c.getTime())));
		finish();
	}
}
