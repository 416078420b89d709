/*
 * Lists the current user's tasks and also serves as the base of the teacher task screen. That
 * subclass changes layout and show in its instance initializer, before onCreate reads them.
 * initData posts credentials to /task/getTask.app on a pool thread, stores the parsed CgTask list
 * and sends message 4. The main-thread handler then binds name, user.name, content and addtime. A
 * tap opens the show class with the tapped task.
 */
package com.example.ezh.task;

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
import com.example.ezh.entity.CgTask;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

/**
 * 我的任务：学生收到的任务（教师为布置的任务），点击查看详情
 */
public class MyTaskActivityStudent extends MyActivity {
	/**
	 * Protected so a subclass can replace it before onCreate; any layout used must contain
	 * R.id.listview, since that view is looked up straight after setContentView.
	 */
	protected int layout = R.layout.activity_task_student;
	/**
	 * The detail screen started on a row tap; the teacher subclass points it at
	 * ShowTaskActivityTeacher.
	 */
	protected Class<?> show = ShowTaskActivityStudent.class;
	private ListView listview;
	private Handler handler;
	private List<CgTask> tasks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(layout);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(MyTaskActivityStudent.this, show).putExtra("task", tasks.get(position)));
			}
		});
		initHandler();
		// Runs after initHandler, because the load ends by posting message 4 to handler.
		initData();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 4) {
					listview.setAdapter(new SimpleAdapterUtil().bind(MyTaskActivityStudent.this, tasks, listview,
							R.layout.item_task,
							new int[] { R.id.student_manage_task_name, R.id.student_manage_task_tname, R.id.manage_task_contont, R.id.student_manage_task_addtime },
							new String[] { "name", "user.name", "content", "addtime" }));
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
					// sign is computed from the map after account and password are in it, so it is
					// added last.
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(MyTaskActivityStudent.this).sendPOSTRequestAutoSession(
							URLUtil.getDomainName() + "/task/getTask.app", params, "utf-8");
					tasks = gson.fromJson(str, new TypeToken<List<CgTask>>() {
					}.getType());
					handler.sendEmptyMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}
}
