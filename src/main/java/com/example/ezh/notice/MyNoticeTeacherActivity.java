/*
 * Lists the notices the current teacher has published, with their read counts. onCreate registers
 * the row click, creates the handler and then calls initData. initData posts credentials to
 * /notice/getMyNotice.app on a pool thread, stores the parsed CgNotice list in notices and sends
 * message 4. The main-thread handler then binds title, addtime and readCount. The screen has no
 * onActivityResult, so the list loads once per onCreate.
 */
package com.example.ezh.notice;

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
import com.example.ezh.entity.CgNotice;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

/**
 * 教师发布的通知及已读人数
 */
public class MyNoticeTeacherActivity extends MyActivity {
	private ListView listview;
	private Handler handler;
	private List<CgNotice> notices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_notice_teacher);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CgNotice notice = notices.get(position);
				// The read count is passed as text through String.valueOf, alongside the whole
				// notice object, to ReadStudentActivity.
				startActivity(new Intent(MyNoticeTeacherActivity.this, ReadStudentActivity.class).putExtra("notice", notice)
						.putExtra("count", String.valueOf(notice.getReadCount())));
			}
		});
		initHandler();
		// initHandler must come first, since the worker thread posts message 4 to handler when the
		// data arrives.
		initData();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 4) {
					// readCount is bound like the text fields, through the same parallel arrays of
					// view ids and property paths.
					listview.setAdapter(new SimpleAdapterUtil().bind(MyNoticeTeacherActivity.this, notices, listview,
							R.layout.item_notice_teacher,
							new int[] { R.id.notice_teacher_title, R.id.notice_teacher_time, R.id.notice_teacher_count },
							new String[] { "title", "addtime", "readCount" }));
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
					params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
					// Computed after account and password are in the map, so the signature call
					// sees both; sign itself is added afterwards.
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(MyNoticeTeacherActivity.this).sendPOSTRequestAutoSession(
							URLUtil.getDomainName() + "/notice/getMyNotice.app", params, "utf-8");
					// A TypeToken gives Gson the element type CgNotice for the list.
					notices = gson.fromJson(str, new TypeToken<List<CgNotice>>() {
					}.getType());
					handler.sendEmptyMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}
}
