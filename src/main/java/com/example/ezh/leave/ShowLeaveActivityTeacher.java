/*
 * Shows a leave record from the "Leave" extra to a reviewer and lets them refuse or approve it
 * with a remark. In onResume, the "Status" extra decides whether the buttons and the remark box
 * are live; "1" or "-1" locks them. Each button sets examineStatus and calls sendAjax, which posts
 * the decision from a pool thread. A reply that parses as a leave closes the screen with result
 * code 1, and a reply that does not is shown as a toast.
 */
package com.example.ezh.leave;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.MySimpleAdapter;
import com.example.ezh.Utils.MySimpleAdapterObject;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgLeave;
import com.example.ezh.ui.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowLeaveActivityTeacher extends MyActivity {
	private static final long serialVersionUID = 1L;
	private EditText edittext;
	private RoundImageView headimg;
	private Handler handler;
	private TextView teacher_Leave_count1;
	private TextView teacher_Leave_count2;
	private MySimpleAdapter adapter;
	private ArrayList<View> views;
	private CgLeave leave;
	private String[] strs;
	private String examineStatus;
	private Button refuse;
	private Button agreement;
	String status;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		this.setContentView(R.layout.activity_showleave_teacher);
		leave = (CgLeave) getIntent().getSerializableExtra("Leave");
		// Read as a String because onResume compares it with "1" and "-1".
		status = (String) getIntent().getSerializableExtra("Status");
		initView();
		initHandler();
		// The record is bound directly in onCreate, unlike the student screen, which posts message
		// 0. Handler case 0 repeats the same steps.
		try {
			if (leave != null && leave.getUser() != null && leave.getUser().getHeadImageUrlLOGO() != null && leave.getUser().getHeadImageUrlLOGO().length()>0) {
				MySimpleAdapterObject ms = new MySimpleAdapterObject();
				ms.bindImageView(ShowLeaveActivityTeacher.this, leave.getUser().getHeadImageUrlLOGO(), headimg);
			}
			new SimpleAdapterUtil().bindViewByTag(ShowLeaveActivityTeacher.this, leave, views, "data.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					try {
						if (leave != null && leave.getUser() != null && leave.getUser().getHeadImageUrlLOGO() != null && leave.getUser().getHeadImageUrlLOGO().length()>0) {
							MySimpleAdapterObject ms = new MySimpleAdapterObject();
							ms.bindImageView(ShowLeaveActivityTeacher.this, leave.getUser().getHeadImageUrlLOGO(), headimg);
						}
						new SimpleAdapterUtil().bindViewByTag(ShowLeaveActivityTeacher.this, leave, views, "data.");
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Posted after a reply parses as a leave. Result code 1 tells the calling screen
				// that the review was accepted.
				case 1:
					setResult(1);
					finish();
					break;
					case -1:
						Toast.makeText(ShowLeaveActivityTeacher.this, msg.getData().getString("value"), Toast.LENGTH_LONG).show();
						break;
				}
			};
			
		};
	}
	private void initView() {
		headimg = (RoundImageView) findViewById(R.id.leave_image);
		views = new ArrayList<View>();
		views.add(findViewById(R.id.student_leave_tname));
		views.add(findViewById(R.id.student_leave_id));
		views.add(findViewById(R.id.student_leave_addtime));
		views.add(findViewById(R.id.student_leave_pz));
		views.add(findViewById(R.id.leave_type));
		views.add(findViewById(R.id.leave_start_time));
		views.add(findViewById(R.id.leave_end_time));
		views.add(findViewById(R.id.leave_reason));
		// The remark box is bound with the other fields, and sendAjax also reads it back as the
		// remark parameter.
		views.add(findViewById(R.id.leave_beizhu));
		edittext = (EditText) findViewById(R.id.leave_beizhu);
		refuse = (Button) findViewById(R.id.student_leave_refuse);
		refuse.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// "-1" refuses and "1" approves. The value is kept in a field because sendAjax
				// reads it on its worker thread.
				examineStatus = "-1";
				sendAjax();
			}});
		agreement = (Button) findViewById(R.id.student_leave_agreement);
		agreement.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				examineStatus = "1";
				sendAjax();
			}});			
	}
	private void sendAjax() {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<>();
					params.put("account", myApplication.getUser("cg_user").getAccount());
					// The password is handled as on the apply screen: decrypted with one key, then
					// re-encrypted with another.
					params.put("password",DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
					params.put("id", leave.getId());
					params.put("status", examineStatus);
					String remark = edittext.getText().toString();
					params.put("remark", remark);
					// sign is computed before it is added, so it covers every other parameter and
					// must stay the last entry put.
					params.put("sign", Signature.getSignatureByDES(params));
					HTTPUtil httpUtil = new HTTPUtil(ShowLeaveActivityTeacher.this);
					String res = httpUtil.sendPOSTRequestAutoSession(URLUtil.getDomainname() + "/leave/examineLeave.app", params, "utf-8");
					
					// Success means gson can parse the reply as a CgLeave, and the parsed record
					// replaces leave. If parsing throws, the raw reply is shown as a toast
					// instead.
					try {
						leave = gson.fromJson(res, CgLeave.class);
						handler.sendEmptyMessage(1);
					} catch (Exception e) {
						Message msg = new Message();
						msg.what = -1;
						msg.getData().putString("value", res);
						handler.sendMessage(msg);
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
		// Posted right after the task is queued rather than after the reply, so it rebinds the
		// views from whatever leave holds at that moment.
		handler.sendEmptyMessage(0);
	}
	@Override
	protected void onResume() {
		// Statuses "1" and "-1" mark a leave that is already decided: the buttons are hidden and
		// the remark box cannot be edited. Any other value leaves them active.
		if (status.equals("1") || status.equals("-1")) {
			refuse.setVisibility(View.GONE);
			agreement.setVisibility(View.GONE);
			edittext.setFocusable(false);
			edittext.setEnabled(false);
		} else { 
			refuse.setVisibility(View.VISIBLE);
			agreement.setVisibility(View.VISIBLE);
			edittext.setFocusable(true);
			edittext.setEnabled(true);
		}
		super.onResume();
	}
}
