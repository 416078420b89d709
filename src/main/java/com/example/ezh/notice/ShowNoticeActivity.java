/*
 * Shows one notice fetched by the id extra and lets the user reply. onCreate builds the handler
 * before initData posts credentials and noticeId to /notice/getNoticeById.app on a pool thread.
 * The parsed CgNotice is stored, and message 4 fills the title, content and time on the main
 * thread. reply opens ReplyNoticeActivity for a result, and a result code of 1 is passed back with
 * setResult(1) before this screen closes.
 */
package com.example.ezh.notice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgNotice;

import java.util.HashMap;

/**
 * 通知详情："id" 为通知id，可回复
 */
public class ShowNoticeActivity extends MyActivity {
	private CgNotice notice;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_show_notice);
		initHandler();
		// getStringExtra returns null when the extra is absent, and that null is still put into
		// the request as noticeId.
		initData(getIntent().getStringExtra("id"));
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// notice has been assigned on the worker thread just before message 4 is sent, so
				// it is set by the time this branch reads it.
				if (msg.what == 4) {
					((TextView) findViewById(R.id.show_notice_title)).setText(notice.getTitle());
					((TextView) findViewById(R.id.show_notice_content)).setText(notice.getContent());
					((TextView) findViewById(R.id.show_notice_time)).setText(notice.getAddtime());
				}
			}
		};
	}

	private void initData(final String id) {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("account", myApplication.getUser("cg_user").getAccount());
					params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
					// noticeId is added before sign so that the signature call sees it.
					params.put("noticeId", id);
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(ShowNoticeActivity.this).sendPOSTRequestAutoSession(
							URLUtil.getDomainName() + "/notice/getNoticeById.app", params, "utf-8");
					// The response is parsed as a single object, not as a list.
					notice = gson.fromJson(str, CgNotice.class);
					handler.sendEmptyMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}

	public void reply(View view) {
		// notice stays null until a fetch succeeds, so taps before the load finishes, or after a
		// failed load, do nothing.
		if (notice != null) {
			startActivityForResult(new Intent(this, ReplyNoticeActivity.class).putExtra("notice", notice), 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			// Passes the reply result on to whichever screen started this one for a result, then
			// closes this one.
			setResult(1);
			finish();
		}
	}
}
