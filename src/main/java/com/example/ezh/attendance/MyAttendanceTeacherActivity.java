/*
 * Lists the signed-in teacher's roll calls and lets them start a new one. initData posts
 * credentials and a signature from a pool thread, parses the JSON into rollCalls and sends message
 * 4, whose handler binds the list on the main thread. Row buttons look up their roll call by the
 * id shown in that row and open the absence or sign-in lists. Choosing a group in the started
 * activity posts addRollCall; a reply of 1 sends message 3, which reloads the list, and any other
 * reply is toasted.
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
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.attendance.studentslist.AbsenceFromDutyStudentActivity;
import com.example.ezh.attendance.studentslist.BeOutOnDutyStudentActivity;
import com.example.ezh.entity.CgGroup;
import com.example.ezh.entity.CgRollCall;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

/**
 * 教师的点名记录，可发起新的点名
 */
public class MyAttendanceTeacherActivity extends MyActivity {
	private ListView listview;
	private Handler handler;
	/**
	 * Written on the worker thread before message 4 is sent and read on the main thread by the
	 * adapter and row lookups; null until the first load succeeds.
	 */
	private List<CgRollCall> rollCalls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_attendance_teacher);
		listview = (ListView) findViewById(R.id.listview);
		// The handler must exist before initData, since the worker thread sends messages to it.
		initHandler();
		initData();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 4:
					// Each layout id is paired with a bean path read by SimpleAdapterUtil; the id
					// column is what rollCallOf reads back from a row.
					listview.setAdapter(new SimpleAdapterUtil().bind(MyAttendanceTeacherActivity.this, rollCalls, listview,
							R.layout.item_roll_call,
							new int[] { R.id.roll_call_id, R.id.roll_call_name, R.id.roll_call_group, R.id.roll_call_time,
									R.id.roll_call_absent, R.id.roll_call_sign },
							new String[] { "id", "curriculum.curriculumName", "group.name", "addtime", "absentCount", "signCount" }));
					break;
				// Sent after a roll call is added, so the list is fetched again.
				case 3:
					initData();
					break;
				// Shows the server's reply text when adding a roll call fails.
				case -1:
					Toast.makeText(MyAttendanceTeacherActivity.this, msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	private HashMap<String, Object> params() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("account", myApplication.getUser("cg_user").getAccount());
		// The stored password is decrypted with the local storage key and re-encrypted with the
		// key that Signature also uses.
		params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
		return params;
	}

	private void initData() {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = params();
					// The sign is computed after every other parameter is in place, since it
					// covers all entries.
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(MyAttendanceTeacherActivity.this).sendPOSTRequestAutoSession(
							URLUtil.getDomainName() + "/attendance/getRollCall.app", params, "utf-8");
					// Gson needs a TypeToken here because the list's element type is erased at
					// runtime.
					rollCalls = gson.fromJson(str, new TypeToken<List<CgRollCall>>() {
					}.getType());
					handler.sendEmptyMessage(4);
				} catch (Exception e) {
					// Any failure, including a parse error, is only logged, so the list keeps its
					// previous content.
					e.printStackTrace();
				}
			}
		}));
	}

	/**
	 * 行内按钮所在行的点名
	 */
	private CgRollCall rollCallOf(View view) {
		// The button's parent is the row view, so its id text identifies the roll call; the search
		// returns null when no id matches.
		String id = ((TextView) ((View) view.getParent()).findViewById(R.id.roll_call_id)).getText().toString();
		for (CgRollCall rollCall : rollCalls) {
			if (rollCall.getId().equals(id)) {
				return rollCall;
			}
		}
		return null;
	}

	public void gotoAbsence(View view) {
		// The roll call goes as a Serializable extra; a null lookup result is passed along as
		// null.
		startActivity(new Intent(this, AbsenceFromDutyStudentActivity.class).putExtra("rollCall", rollCallOf(view)));
	}

	public void gotoBeOut(View view) {
		startActivity(new Intent(this, BeOutOnDutyStudentActivity.class).putExtra("rollCall", rollCallOf(view)));
	}

	public void addRollCall(View view) {
		// Request code 1; onActivityResult ignores the code and reacts only to result code 2.
		startActivityForResult(new Intent(this, SelectGroupAddttendanceActivity.class), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 carries a group extra to act on; any other result does nothing.
		if (resultCode != 2) {
			return;
		}
		final CgGroup group = (CgGroup) data.getSerializableExtra("group");
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = params();
					params.put("groupId", group.getId());
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(MyAttendanceTeacherActivity.this).sendPOSTRequestAutoSession(
							URLUtil.getDomainName() + "/attendance/addRollCall.app", params, "utf-8");
					// A reply of exactly 1 counts as success; any other body is shown as the error
					// text.
					if (str.equals("1")) {
						handler.sendEmptyMessage(3);
					} else {
						Message msg = new Message();
						msg.what = -1;
						// The reply travels in the message bundle under value, which the -1 case
						// reads.
						msg.getData().putString("value", str);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}
}
