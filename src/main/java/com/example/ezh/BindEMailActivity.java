/*
 * Shows the plain layout with the activity's own title as its heading and does nothing else.
 */
package com.example.ezh;

import android.os.Bundle;
import android.widget.TextView;

/**
 * 绑定邮箱
 */
public class BindEMailActivity extends MyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plain);
		((TextView) findViewById(R.id.plain_title)).setText(getTitle());
	}
}
