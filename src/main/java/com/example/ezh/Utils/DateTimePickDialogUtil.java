/*
 * Opens a DatePickerDialog seeded from the TextView's text, or from initDateTime when the text is
 * empty, both read in "yyyy年M月d日" form. The chosen date is written back in the same form.
 */
package com.example.ezh.Utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期选择对话框，选中的日期按 "yyyy年M月d日" 写入 TextView
 */
public class DateTimePickDialogUtil {
	private Activity activity;
	private String initDateTime;

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	public DatePickerDialog dateTimePicKDialog(final TextView inputDate) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日");
		Calendar calendar = Calendar.getInstance();
		try {
			String text = inputDate.getText().length() > 0 ? inputDate.getText().toString() : initDateTime;
			// Text that does not parse is ignored by the empty catch, and the dialog starts on
			// today.
			calendar.setTime(format.parse(text));
		} catch (Exception e) {
		}
		DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				// monthOfYear is zero-based like Calendar's month, so it is passed straight
				// through.
				c.set(year, monthOfYear, dayOfMonth);
				inputDate.setText(format.format(c.getTime()));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		// Already shown here; it is returned only so the caller can keep or dismiss it.
		dialog.show();
		return dialog;
	}
}
