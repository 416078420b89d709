/*
 * Shows one leave record, passed in the "Leave" intent extra, in read-only form. It reuses the
 * teacher layout, hides the refuse and approve buttons and the remark block, and shows the reason
 * section. onCreate builds the view list, creates the handler and posts message 0. Loading the
 * image and binding the fields therefore run on the main thread after onCreate returns.
 */
package com.example.ezh.leave;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.MySimpleAdapter;
import com.example.ezh.Utils.MySimpleAdapterObject;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.entity.CgLeave;
import com.example.ezh.ui.RoundImageView;

import java.util.ArrayList;

public class ShowLeaveActivityStudent extends MyActivity {
	private static final long serialVersionUID = 1L;
	private EditText edittext;
	private RoundImageView headimg;
	private Handler handler;
	private CgLeave data;
	private TextView teacher_Leave_count1;
	private TextView teacher_Leave_count2;
	private int type;
	private MySimpleAdapter adapter;
	private ArrayList<View> views;
	private CgLeave leave;
	private String[] strs;
	private int Status;
	private String status;
	private TextView leave_type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		this.setContentView(R.layout.activity_showleave_teacher);
		// leave may be null if the extra is missing. Case 0 checks for null before loading the
		// image but passes leave to the binding call unchanged.
		leave = (CgLeave) getIntent().getSerializableExtra("Leave");
		type = myApplication.getUser("cg_user").getType();
		initView();
		initHandler();
		handler.sendEmptyMessage(0);
	}

	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					try {
						// The head image is loaded only when the leave, its user and a non-empty
						// image URL all exist. The record is bound either way.
						if (leave != null && leave.getUser() != null && leave.getUser().getHeadImageUrlLOGO() != null && leave.getUser().getHeadImageUrlLOGO().length() > 0) {
							MySimpleAdapterObject ms = new MySimpleAdapterObject();
							ms.bindImageView(ShowLeaveActivityStudent.this, leave.getUser().getHeadImageUrlLOGO(), headimg);
						}
						// Fills the views in the list from leave, using the "data." prefix. Any
						// exception from either step is printed and swallowed.
						new SimpleAdapterUtil().bindViewByTag(ShowLeaveActivityStudent.this, leave, views, "data.");
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			};
		};
	}
	private void initView() {
		edittext = (EditText) findViewById(R.id.leave_beizhu);
		headimg = (RoundImageView) findViewById(R.id.leave_image);
		// This list decides which views bindViewByTag receives. On this screen it includes the
		// reason label and the remark box.
		views = new ArrayList<View>();
		views.add(findViewById(R.id.student_leave_tname));
		views.add(findViewById(R.id.student_leave_id));
		views.add(findViewById(R.id.student_leave_addtime));
		views.add(findViewById(R.id.student_leave_pz));
		views.add(findViewById(R.id.leave_type));
		views.add(findViewById(R.id.leave_start_time));
		views.add(findViewById(R.id.leave_end_time));
		views.add(findViewById(R.id.leave_reason));
		views.add(findViewById(R.id.tv_leave_reason));
		views.add(edittext);
		leave_type = (TextView) findViewById(R.id.leave_type);
		leave_type.setText(leave_type.getText().toString());
		Button refuse = (Button) findViewById(R.id.student_leave_refuse);	
		Button agreement = (Button) findViewById(R.id.student_leave_agreement);
		RelativeLayout rl_beizhu = (RelativeLayout) findViewById(R.id.rl_beizhu);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_leave_reason);
		// Makes the screen view-only: the reason section is shown and the decision controls are
		// hidden.
		ll.setVisibility(View.VISIBLE);
		refuse.setVisibility(View.GONE);
		agreement.setVisibility(View.GONE);
		rl_beizhu.setVisibility(View.GONE);
	}
}
