/*
 * Lets the user pick one group from the mappings the server returns for the current account, and
 * hands the chosen group back to the caller. onCreate builds the handler, finds the list view and
 * calls getData. getData posts the account, a re-encrypted password and a signature on a pool
 * thread, then parses the reply into userGroupMapping. The main-thread handler takes over from
 * there: message 1 builds the distinct group list and binds it, and -2 toasts a text. Tapping a
 * row's button calls selectself, which returns result code 2 with that row's group.
 */
package com.example.ezh.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.MySimpleAdapter;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.entity.CgGroup;
import com.example.ezh.entity.CgUserGroupMapping;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectGroupAddttendanceActivity extends MyActivity {
	private ListView listview;
	private Handler handler;

	private MySimpleAdapter adapter;
	/**
	 * Assigned on the worker thread before message 1 is sent, so the handler and selectself read
	 * it only after a successful parse.
	 */
	private List<CgUserGroupMapping> userGroupMapping;
	private List<CgGroup> groups;

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					try {
						// Collect the distinct groups of the loaded mappings
						groups = new ArrayList<CgGroup>();
						for (CgUserGroupMapping ugm : userGroupMapping) {
							// contains uses CgGroup.equals and keeps the order in which groups
							// first appear; for example, mappings for groups A, A, B give the list
							// [A, B].
							if (!groups.contains(ugm.getGroup())) {
								groups.add(ugm.getGroup());
							}
						}
						// Each group's id, name and userCount are bound by position into the three
						// row views; the id view is what selectself reads back later.
						adapter = new SimpleAdapterUtil().bind(
								SelectGroupAddttendanceActivity.this,
								groups,
								listview,
								R.layout.item_select_group_addrollcall,
								new int[] { R.id.select_group_id,
										R.id.select_group_name,
										R.id.select_group_name_usercount },
								new String[] { "id", "name", "userCount" });
						listview.setAdapter(adapter);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(SelectGroupAddttendanceActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
					}

					break;
				case -2:
					// The text comes from the message bundle under "value": either the raw server
					// reply or a fixed no-response text.
					Toast.makeText(SelectGroupAddttendanceActivity.this, msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
					break;
				case 4:
					setResult(1);
					finish();
					break;
				default:
					break;
				}
			}

		};

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 from a launched child screen triggers a reload; the request code is
		// not checked.
		switch (resultCode) {
		case 1:
			getData();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_select_group_rollcall);
		// The handler and the list view must exist before getData starts, because the worker
		// thread posts to the handler and message 1 binds into the list.
		initHandler();
		initView();
		getData();
	}

	private void getData() {
		// The Thread object is only passed to the pool as a Runnable; the pool calls its run
		// method.
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String path = "http://203.0.113.10:80/ezhServer/group/getStudent.app";
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("account", myApplication.getUser("cg_user")
							.getAccount());
					// Stored password is re-encrypted with the request key
					params.put("password", DesUtil.encryptRandom(DesUtil
							.decryptRandom(myApplication.getUser("cg_user")
									.getPassword(), "00001111"), "321cvcxa"));
					// The signature is computed after account and password are put, so it covers
					// both.
					params.put("sign", Signature.getSignatureByDES(params));
					String result = new HTTPUtil(
							SelectGroupAddttendanceActivity.this)
							.sendPOSTRequestAutoSession(path, params, "utf-8");
					// A reply that does not parse as a list of mappings is treated as a server
					// message and toasted unchanged through -2.
					try {
						userGroupMapping = gson
								.fromJson(
										result,
										new TypeToken<List<CgUserGroupMapping>>() {
										}.getType());
						handler.sendEmptyMessage(1);
					} catch (Exception e) {
						Message message = new Message();
						message.getData().putString("value", result);
						message.what = -2;
						handler.sendMessage(message);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.getData().putString("value", "服务器无响应");
					message.what = -2;
					handler.sendMessage(message);
				} finally {
					// -1 is sent on success and on failure; this handler has no case for it, so it
					// falls to default.
					handler.sendEmptyMessage(-1);
				}
			}
		}));
	}

	private void initView() {
		listview = (ListView) this.findViewById(R.id.listview);
	}

	/**
	 * Reads the row's id view through the clicked view's parent, then returns the first mapping
	 * whose groupId equals that text, with result code 2 and the group as the "group" extra; if
	 * nothing matches, the screen stays open.
	 */
	public void selectself(View view) {
		TextView id = (TextView) ((View) view.getParent())
				.findViewById(R.id.select_group_id);
		for (CgUserGroupMapping ugm : userGroupMapping) {
			if (ugm.getGroupId().equals(id.getText().toString())) {
				setResult(2, new Intent().putExtra("group", ugm.getGroup()));
				finish();
				break;
			}
		}

	}

}
