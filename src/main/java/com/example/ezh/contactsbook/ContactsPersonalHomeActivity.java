/*
 * Shows a user's profile by binding tagged views to a CgUser. A user passed in the intent is shown
 * at once through message 4; otherwise the account extra is fetched on a pool thread, parsed and
 * shown the same way. Failures send message -1 carrying the raw reply for a toast.
 */
package com.example.ezh.contactsbook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgUser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 个人主页：显示 "tuser"，或按 "account" 查询
 */
public class ContactsPersonalHomeActivity extends MyActivity {
	private CgUser user;
	private ArrayList<View> views;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_contacts_personal_home);
		// Only these three views are considered, and only those tagged with the data. prefix
		// receive a value.
		views = new ArrayList<View>();
		views.add(findViewById(R.id.contacts_user_image));
		views.add(findViewById(R.id.contacts_user_name));
		views.add(findViewById(R.id.contacts_user_phone));
		// Created before the branch below, which may send to it right away.
		initHandler();
		user = (CgUser) getIntent().getSerializableExtra("tuser");
		if (user != null) {
			handler.sendEmptyMessage(4);
		} else {
			getUser(getIntent().getStringExtra("account"));
		}
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 4:
					// The data. prefix is stripped from each view tag to get the property path
					// read from user.
					new SimpleAdapterUtil().bindViewByTag(ContactsPersonalHomeActivity.this, user, views, "data.");
					break;
				case -1:
					Toast.makeText(ContactsPersonalHomeActivity.this, msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	private void getUser(final String account) {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				// Declared outside the try so the catch can report whatever reply arrived; it
				// stays null when the request itself failed.
				String str = null;
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("account", myApplication.getUser("cg_user").getAccount());
					// The stored password is decrypted and re-encrypted for the request, as
					// MyAttendanceTeacherActivity does.
					params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
					params.put("userAccount", account);
					params.put("sign", Signature.getSignatureByDES(params));
					str = new HTTPUtil(ContactsPersonalHomeActivity.this).sendPOSTRequestAutoSession(
							URLUtil.getDomainName() + "/user/getUserByAccount.app", params, "utf-8");
					// A malformed reply makes Gson throw and reaches the catch with that reply
					// text; an empty reply parses to null, which leaves the views unchanged.
					user = gson.fromJson(str, CgUser.class);
					handler.sendEmptyMessage(4);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = -1;
					msg.getData().putString("value", str);
					handler.sendMessage(msg);
				}
			}
		}));
	}
}
