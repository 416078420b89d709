/*
 * Lists the users who have read one notice. onCreate takes the notice and a count string from the
 * intent and shows the count. A worker thread then posts the signed credentials and the notice id
 * to the read-student endpoint and parses the reply as a list of user-notice mappings. The handler
 * binds that list to the rows (4) or shows a fixed toast (-1). gotoShowInfo receives a row view,
 * reads its hidden user id and opens the matching user's personal page.
 */
package com.example.ezh.notice;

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
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.contactsbook.ContactsPersonalHomeActivity;
import com.example.ezh.entity.CgNotice;
import com.example.ezh.entity.CgUserNoticeMapping;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

public class ReadStudentActivity extends MyActivity {
    private TextView submit_student_name;
    private ListView listView;
    private CgNotice notice;
    /**
     * Passed as a string extra and shown as-is with a suffix; a missing extra is shown as the text
     * "null".
     */
    private String count;
    private MySimpleAdapter adapter;
    private List<CgUserNoticeMapping> userNoticeMappings;
    private Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelfThis(this);
        setContentView(R.layout.activity_read_student);
        // initData reads notice.getId() on the worker thread. Without this extra, that call throws
        // inside the try, and the user sees the -1 toast instead of a list.
        notice = (CgNotice) getIntent().getSerializableExtra("notice");
        count = getIntent().getStringExtra("count");
        submit_student_name = (TextView) findViewById(R.id.submit_student_name);
        submit_student_name.setText(count + "人");
        listView = (ListView) findViewById(R.id.listview);
        // The handler must exist before initData's worker can post to it.
        initHandler();
        initData();
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 4:
                        try {
                            // Views and property paths pair up by index; the hidden
                            // reply_notice_user_id view holds user.id, which gotoShowInfo reads
                            // back.
                            adapter = new SimpleAdapterUtil().bind(ReadStudentActivity.this, userNoticeMappings, listView,
                                    R.layout.item_reply_notice_student, new int[]{R.id.reply_notice_user_id,
                                            R.id.reply_notice_user_logo, R.id.reply_notice_user_name, R.id.reply_notice_context}
                                    , new String[]{"user.id", "user.headImageUrlLOGO", "user.name", "message"});
                            listView.setAdapter(adapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case -1:
                        Toast.makeText(ReadStudentActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
                        break;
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
                    params.put("noticeId", notice.getId());
                    params.put("sign", Signature.getSignatureByDES(params));
                    String str = new HTTPUtil(ReadStudentActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainname() + "/notice/getReadStudent.app", params, "utf-8");
                    // The reply body is parsed directly as a JSON array, not as a Page wrapper
                    // like the notice list.
                    userNoticeMappings = gson.fromJson(str, new TypeToken<List<CgUserNoticeMapping>>() {
                    }.getType());
                    handler.sendEmptyMessage(4);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure (network, parsing or a missing notice) ends in the fixed toast
                    // through message -1.
                    handler.sendEmptyMessage(-1);
                }
            }
        }));
    }

    public void gotoShowInfo(View view) {
        // findViewById searches the view itself and its descendants, so the passed view must be
        // the row or contain it.
        TextView id = (TextView) view.findViewById(R.id.reply_notice_user_id);
        // Scans the loaded list in order and opens the first user whose id equals the row text; if
        // nothing matches, nothing happens.
        for (CgUserNoticeMapping d : userNoticeMappings) {
            if (id.getText().toString().equals(d.getUser().getId())) {
                startActivity(new Intent(this, ContactsPersonalHomeActivity.class).putExtra("account", d.getUser().getAccount()));
                break;
            }

        }
    }
}
