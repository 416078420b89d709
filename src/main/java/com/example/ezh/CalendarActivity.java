package com.example.ezh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日历：选一天，结果 1，"date" 为 yyyy-MM-dd
 */
public class CalendarActivity extends MyActivity {
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private String date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_calendar);
		CalendarView calendarView = (CalendarView) findViewById(R.id.calendar_view);
		date = getIntent().getStringExtra("date");
		try {
			calendarView.setDate(format.parse(date).getTime());
		} catch (Exception e) {
			date = format.format(new Date());
		}
		calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				c.set(year, month, dayOfMonth);
				date = format.format(c.getTime());
			}
		});
	}

	public void confirm(View view) {
		setResult(1, new Intent().putExtra("date", date));
		finish();
	}
}
