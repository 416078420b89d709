/*
 * Lists friend requests for the logged-in user. onCreate builds the handler, then initData posts
 * the account, the re-encrypted password and a signature to /user/getFriendRequest.app on a pool
 * thread. The worker parses the reply into requests and sends message 4. The main-thread handler
 * then binds each request's sender account, logo, name and short add time into the list. Failures
 * are only printed, so the list stays empty.
 */
package com.example.ezh.PersonalCenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgUserFriend;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

/**
 * 好友申请：发给我的好友申请，点击查看对方
 */
public class MyFriendRequestActivity extends MyActivity {
	private ListView listview;
	private Handler handler;
	private List<CgUserFriend> requests;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_friend_request);
		listview = (ListView) findViewById(R.id.listview);
		// The handler must exist before initData's worker calls handler.sendEmptyMessage.
		initHandler();
		initData();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only message 4 is acted on; any other message is ignored.
				if (msg.what == 4) {
					listview.setAdapter(new SimpleAdapterUtil().bind(MyFriendRequestActivity.this, requests, listview,
							R.layout.item_friend_request,
							new int[] { R.id.no2_user_account, R.id.group_apply_user_logo, R.id.group_apply_user_name, R.id.group_apply_time },
							new String[] { "selfUser.account", "selfUser.headImageUrlLOGO", "selfUser.name", "addtimeShort" }));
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
					// The password is decrypted with the storage key used at login and
					// re-encrypted with the request key, getting a new random IV each time.
					params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(MyFriendRequestActivity.this).sendPOSTRequestAutoSession(
							URLUtil.getDomainName() + "/user/getFriendRequest.app", params, "utf-8");
					// requests is written on the worker thread and read only when message 4 is
					// handled, which comes after this assignment.
					requests = gson.fromJson(str, new TypeToken<List<CgUserFriend>>() {
					}.getType());
					handler.sendEmptyMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}
}
