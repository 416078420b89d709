/*
 * Shows a task's name, teacher, end time and content. It gathers the four views in that order and
 * hands them, together with the task extra and the string data., to
 * SimpleAdapterUtil.bindViewByTag. ShowTaskActivityTeacher reuses it unchanged.
 */
package com.example.ezh.task;

import android.os.Bundle;
import android.view.View;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.SimpleAdapterUtil;

import java.util.ArrayList;

/**
 * 任务详情："task"
 */
public class ShowTaskActivityStudent extends MyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_show_task);
		ArrayList<View> views = new ArrayList<View>();
		views.add(findViewById(R.id.show_task_name));
		views.add(findViewById(R.id.show_task_teacher));
		views.add(findViewById(R.id.show_task_end_time));
		views.add(findViewById(R.id.show_task_content));
		// getSerializableExtra returns null when no task extra was passed.
		new SimpleAdapterUtil().bindViewByTag(this, getIntent().getSerializableExtra("task"), views, "data.");
	}
}
