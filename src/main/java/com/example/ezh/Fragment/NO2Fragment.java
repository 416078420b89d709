/*
 * Contacts page: on view creation it starts two background POSTs, one for friends and one for
 * groups. Each POST is signed with the stored account and a re-encrypted password. Each worker
 * fills its own list field and posts message 1 or 2 to a main-thread handler, which binds that
 * list to its ListView. The requests run independently, so either list may appear first. A
 * failure, including no logged-in user, is only printed, and that list stays empty.
 */
package com.example.ezh.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.ezh.MyFragment;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgGroupTemp;
import com.example.ezh.entity.CgUserFriend;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

/**
 * 通讯录：好友和群组，点击由 android:onClick 接到 MyActivity.gotoShowfriends / gotoShowgroup
 */
public class NO2Fragment extends MyFragment {
	private View view;
	private Handler handler;
	private List<CgUserFriend> friends;
	private List<CgGroupTemp> groups;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_no2, container, false);
		// The handler must exist before getData starts workers, because they call
		// handler.sendEmptyMessage.
		initHandler();
		getData("/user/getFriend.app", 1);
		getData("/group/getMyGroupTemp.app", 2);
		return view;
	}

	private void initHandler() {
		// A Handler built without a looper binds to the current thread's looper; onCreateView runs
		// on the main thread, so list binding happens there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 1:
						ListView friendList = (ListView) view.findViewById(R.id.no2_friend_list);
						friendList.setAdapter(new SimpleAdapterUtil().bind(self, friends, friendList, R.layout.item_no2_friend,
								new int[] { R.id.no2_user_account, R.id.no2_user_logo, R.id.no2_user_name },
								new String[] { "targetUser.account", "targetUser.headImageUrlLOGO", "targetUser.name" }));
						break;
					case 2:
						ListView groupList = (ListView) view.findViewById(R.id.no2_group_list);
						groupList.setAdapter(new SimpleAdapterUtil().bind(self, groups, groupList, R.layout.item_no2_group,
								new int[] { R.id.no2_group_id, R.id.no2_group_name }, new String[] { "id", "name" }));
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	private void getData(final String path, final int what) {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("account", myApplication.getUser("cg_user").getAccount());
					// The stored password was encrypted with the storage key at login; it is
					// decrypted and re-encrypted with the request key, getting a fresh random IV
					// each call.
					params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
					// The signature covers account and password only, because "sign" is added
					// after them.
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(self).sendPOSTRequestAutoSession(URLUtil.getDomainName() + path, params, "utf-8");
					// The what value picks both the target field and the Gson list type.
					if (what == 1) {
						friends = gson.fromJson(str, new TypeToken<List<CgUserFriend>>() {
						}.getType());
					} else {
						groups = gson.fromJson(str, new TypeToken<List<CgGroupTemp>>() {
						}.getType());
					}
					// The message number equals what, so the handler's switch binds the list that
					// was just filled.
					handler.sendEmptyMessage(what);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}
}
