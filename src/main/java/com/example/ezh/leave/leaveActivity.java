/*
 * Lists leave requests for a teacher to review, using the same load cycle as the student screen. A
 * pool thread posts credentials to /leave/getLeave.app, fills leaves from the JSON and sends
 * message 4, which the main-thread handler binds with user.name in the name slot. A tap opens
 * ShowLeaveActivityTeacher for a result. When that screen returns result code 1, the list reloads,
 * so a changed status shows.
 */
package com.example.ezh.leave;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgLeave;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

/**
 * 教师审批的请假
 */
public class leaveActivity extends MyActivity {
	private ListView listview;
	private Handler handler;
	private List<CgLeave> leaves;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_leave);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The status travels as a separate text extra made with String.valueOf, and
				// requestCode 1 marks this launch, although onActivityResult looks only at the
				// result code.
				startActivityForResult(new Intent(leaveActivity.this, ShowLeaveActivityTeacher.class)
						.putExtra("Leave", leaves.get(position))
						.putExtra("Status", String.valueOf(leaves.get(position).getStatus())), 1);
			}
		});
		// Handler before data: the background load sends message 4 to handler and needs it to be
		// set by then.
		initHandler();
		initData();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what == 4 is acted on; it replaces the adapter with one built from the
				// freshly parsed leaves.
				if (msg.what == 4) {
					listview.setAdapter(new SimpleAdapterUtil().bind(leaveActivity.this, leaves, listview,
							R.layout.item_leave,
							new int[] { R.id.leave_item_name, R.id.leave_item_type, R.id.leave_item_time, R.id.leave_item_status },
							new String[] { "user.name", "typeSTR", "startTime", "statusSTR" }));
				}
			}
		};
	}

	private void initData() {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("account", myApplication.getUser("cg_user").getAccount());
					// The password sent is the cached one run through DesUtil.decryptRandom and
					// then DesUtil.encryptRandom with another key string.
					params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
					// sign goes in last because the signature is computed from the map's current
					// entries.
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(leaveActivity.this).sendPOSTRequestAutoSession(
							URLUtil.getDomainName() + "/leave/getLeave.app", params, "utf-8");
					leaves = gson.fromJson(str, new TypeToken<List<CgLeave>>() {
					}.getType());
					handler.sendEmptyMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			initData();
		}
	}
}
