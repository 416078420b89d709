/*
 * Placeholder screen: shows the plain layout with the activity's title as its heading, nothing
 * more.
 */
package com.example.ezh.StudyTools;

import android.os.Bundle;
import android.widget.TextView;

import com.example.ezh.MyActivity;
import com.example.ezh.R;

/**
 * 学习工具
 */
public class StudyToolsActivity extends MyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plain);
		((TextView) findViewById(R.id.plain_title)).setText(getTitle());
	}
}
