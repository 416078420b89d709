/*
 * Placeholder screen that inflates the shared plain layout and shows the activity's own title in
 * its title text view.
 */
package com.example.ezh.curriculum;

import android.os.Bundle;
import android.widget.TextView;

import com.example.ezh.MyActivity;
import com.example.ezh.R;

/**
 * 我的课表
 */
public class MyCurriculumActivity extends MyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plain);
		((TextView) findViewById(R.id.plain_title)).setText(getTitle());
	}
}
