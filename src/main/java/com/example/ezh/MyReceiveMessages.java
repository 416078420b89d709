/*
 * Shows the current user's recent chat records in a list. onCreate starts getChatRecord on the
 * thread pool, which sends a signed request with the user's account and password. A reply that
 * parses as a list of CgChatRecord is stored and followed by code 501, and the Handler binds the
 * list on the UI thread. A reply that cannot be parsed is shown as a toast through code -1.
 * Tapping a row opens the personal page of that record's user.
 */
package com.example.ezh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.MySimpleAdapter;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.contactsbook.ContactsPersonalHomeActivity;
import com.example.ezh.entity.CgChatRecord;
import com.example.ezh.entity.CgNotice;
import com.example.ezh.entity.CgTask;
import com.example.ezh.notice.ShowNoticeActivity;
import com.example.ezh.task.ShowTaskActivityStudent;
import com.example.ezh.task.ShowTaskActivityTeacher;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

public class MyReceiveMessages extends MyActivity {

	/**
	 * Record fields read for each row, matched by position with the view IDs in case 501: logoUrl
	 * to the logo, name to the name, content to the text, then id and time.
	 */
	private static final String attributes[] = { "logoUrl", "name", "content",
			"id", "time" };
	private Handler handler;
	private List<CgChatRecord> chatRecords;
	private ListView listview;
	private TextView titleview;
	private String title;
	private MySimpleAdapter adapter;

	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Intent intent = null;
				switch (msg.what) {
				case 0:
					CgNotice notice = (CgNotice) msg.obj;
					intent = new Intent(MyReceiveMessages.this,
							ShowNoticeActivity.class);
					intent.putExtra("id", notice.getId());
					startActivity(intent);
					break;
				case 10:
					CgTask task = (CgTask) msg.obj;
					// Type 0 opens the student task view and type 1 opens the teacher view.
					if (myApplication.getUser("cg_user").getType() == 0) {
						intent = new Intent(MyReceiveMessages.this,
								ShowTaskActivityStudent.class);
					} else if (myApplication.getUser("cg_user").getType() == 1) {
						intent = new Intent(MyReceiveMessages.this,
								ShowTaskActivityTeacher.class);
					}
					intent.putExtra("task", task);
					startActivity(intent);
					break;
				case 501:
					try {
						// chatRecords is assigned on the worker thread before 501 is posted, so it
						// is set by the time this runs.
						adapter = new SimpleAdapterUtil().bind(
								MyReceiveMessages.this, chatRecords, listview,
								R.layout.item_chat_record, new int[] {
										R.id.chat_record_user_logo,
										R.id.chat_record_user_name,
										R.id.chat_record_context,
										R.id.chat_record_id,
										R.id.chat_record_time }, attributes);
						listview.setAdapter(adapter);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(MyReceiveMessages.this, "服务器无响应", Toast.LENGTH_SHORT).show();
					}
					break;
				case -1:
					Toast.makeText(MyReceiveMessages.this, msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	private void getChatRecord() {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String path = "http://203.0.113.1:80/ezhServer/chat/getChatAllRecord.app";
					HashMap<String, Object> params = new HashMap<>();
					params.put("account", myApplication.getUser("cg_user")
							.getAccount());
					params.put(
							"password",
							DesUtil.encryptRandom(
									DesUtil.decryptRandom(myApplication
											.getUser("cg_user").getPassword(),
											"00001111"), "321cvcxa"));
					params.put("sign", Signature.getSignatureByDES(params));

					HTTPUtil util = new HTTPUtil(MyReceiveMessages.this);
					String str = util.sendPOSTRequestAutoSession(path, params,
							"utf-8");
					try {
						// If the body is not a JSON list, the raw body itself becomes the toast
						// text through code -1.
						chatRecords = gson.fromJson(
								str,
								new TypeToken<List<CgChatRecord>>() {
								}.getType());
						handler.sendEmptyMessage(501);
					} catch (Exception e) {
						Message message = new Message();
						message.what = -1;
						message.getData().putString("value", str);
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					// Network or signing failures show a fixed no-response message instead of the
					// body.
					e.printStackTrace();
					Message message = new Message();
					message.what = -1;
					message.getData().putString("value", "服务器无响应");
					handler.sendMessage(message);
				}
			}
		}));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		initHandler();
		// Starting the request before the views are looked up is still fine: 501 is handled on the
		// main thread only after onCreate returns, so listview is assigned by then.
		getChatRecord();
		title = "最近聊天信息";
		setContentView(R.layout.activity_my_receive_messages);
		listview = (ListView) findViewById(R.id.my_receive_messages_listview);
		titleview = (TextView) findViewById(R.id.my_receive_messages_title);
		if (title != null && title.length() > 0) {
			titleview.setText(title);
		}

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MyReceiveMessages.this,
						ContactsPersonalHomeActivity.class);
				// position indexes chatRecords directly; this matches the rows because the same
				// list was passed to the adapter.
				intent.putExtra("account", chatRecords.get(position).getUser()
						.getAccount());
				startActivity(intent);
			}
		});
	}

}
