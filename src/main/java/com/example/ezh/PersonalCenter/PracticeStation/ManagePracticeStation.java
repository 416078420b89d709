/*
 * Placeholder screen: shows the plain layout with the activity's title as its heading and does
 * nothing else.
 */
package com.example.ezh.PersonalCenter.PracticeStation;

import android.os.Bundle;
import android.widget.TextView;

import com.example.ezh.MyActivity;
import com.example.ezh.R;

/**
 * 实践基地
 */
public class ManagePracticeStation extends MyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plain);
		((TextView) findViewById(R.id.plain_title)).setText(getTitle());
	}
}
