/*
 * Teacher version of the task screen. It reuses the parent's task list and loading but swaps in
 * its own layout and detail class. It adds a form whose name, content and end time are packed into
 * a CgTask and sent to SelectStudentTaskActvity.
 */
package com.example.ezh.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.R;
import com.example.ezh.Utils.DateTimePickDialogUtil;
import com.example.ezh.entity.CgTask;

/**
 * 布置任务：填写后选择班级或实习点的学生发送；下方列出已布置的任务
 */
public class MyTaskActivityTeacher extends MyTaskActivityStudent {
	private EditText name;
	private EditText content;
	private TextView endTime;

	{
		// Instance initializers run during construction, before any onCreate, so the parent's
		// onCreate already sees the teacher layout and detail class.
		layout = R.layout.activity_task_teacher;
		show = ShowTaskActivityTeacher.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate sets the teacher layout, so the form fields can only be found after it.
		super.onCreate(savedInstanceState);
		name = (EditText) findViewById(R.id.task_name);
		content = (EditText) findViewById(R.id.task_content);
		endTime = (TextView) findViewById(R.id.task_end_time);
	}

	public void selectEndTime(View view) {
		new DateTimePickDialogUtil(this, "").dateTimePicKDialog(endTime);
	}

	public void selectClass(View view) {
		selectStudent(0);
	}

	public void selectPracticeStation(View view) {
		selectStudent(1);
	}

	private void selectStudent(int type) {
		// An empty name stops here with a toast; content and end time may still be empty.
		if (name.getText().length() < 1) {
			Toast.makeText(this, "请输入任务名称", Toast.LENGTH_SHORT).show();
			return;
		}
		CgTask task = new CgTask(name.getText().toString(), content.getText().toString(), endTime.getText().toString());
		// type is 0 from selectClass and 1 from selectPracticeStation.
		startActivityForResult(new Intent(this, SelectStudentTaskActvity.class).putExtra("task", task).putExtra("type", type), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 1 from the selection screen closes this screen rather than reloading the
		// task list.
		if (resultCode == 1) {
			finish();
		}
	}
}
