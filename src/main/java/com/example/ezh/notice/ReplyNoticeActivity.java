/*
 * Lets the user reply to a notice in one of two forms, chosen by whether the notice has an object
 * model id. Without one, a free-text box with a live length counter is shown. With one, initList
 * builds a row for each model key, pre-filled from the current CgUser when the key names a CgUser
 * field other than password. next posts the signed credentials, notice id and message (the text,
 * or the row values joined by commas) on a worker thread. The handler then finishes with result 1
 * when the server answers "1" (message 0), or toasts the error text (message -1).
 */
package com.example.ezh.notice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.MySimpleAdapter;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgNotice;
import com.example.ezh.entity.CgObjectModel;
import com.example.ezh.entity.CgUser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ReplyNoticeActivity extends MyActivity {
    private TextView reply_notice_context_length;
    private EditText reply_notice_context;
    private Handler handler;
    private LinearLayout notice_reply_list_view;
    private TextView show_notice_title;
    private CgNotice notice;
    /**
     * Names of CgUser's own declared fields minus password; used by initList and bindChildDate to
     * decide which keys can be read through a getter.
     */
    private List<String> attributeName = new ArrayList<>();
    private MySimpleAdapter adapter;
    /**
     * One map per model row, in the same order as the child views of notice_reply_list_view; next
     * uses its size to visit those rows.
     */
    private List<HashMap<String, Object>> data;


    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 0:
                            // Result 1 tells the caller the reply was stored;
                            // MyNoticeStudentActivity reloads its list on that code.
                            setResult(1);
                            finish();


                            break;

                        case -1:
                            Toast.makeText(ReplyNoticeActivity.this, msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelfThis(this);
        notice = (CgNotice) getIntent().getSerializableExtra("notice");
        initHandler();
        attributeName = new ArrayList<String>();
        // getDeclaredFields covers this class's own fields, private ones included, but not
        // inherited ones, and the language sets no order for them.
        Field[] df = CgUser.class.getDeclaredFields();
        for (Field field : df) {
            if (field.getName().equals("password")) continue;
            attributeName.add(field.getName());
        }
        //填报
        if (notice.getObjectModelId() == null || notice.getObjectModelId().length() < 1) {
            // A null or empty model id chooses the free-text layout; next applies the same test,
            // so the two must stay in step.
            setContentView(R.layout.activity_reply_notice);
            initView();
        } else {
            setContentView(R.layout.activity_reply_notice_model);
            show_notice_title = (TextView) findViewById(R.id.show_notice_title);
            show_notice_title.setText(notice.getTitle());
            notice_reply_list_view = (LinearLayout) findViewById(R.id.notice_reply_list_view);
            initList();
        }


    }

    private void initList() {


        LayoutInflater mInflater = getLayoutInflater();
        data = new ArrayList<HashMap<String, Object>>();
        CgObjectModel objmodel = notice.getObjectModel();
        // Removes doubled commas before splitting, e.g. "name,phone,," becomes "name,phone",
        // giving two keys. Keys and display names pair by index, so keyName must split into at
        // least as many entries as keyInfo.
        String[] keys = objmodel.getKeyInfo().replaceAll(",,", "").split(",");
        String[] values = objmodel.getKeyName().replaceAll(",,", "").split(",");

        for (int i = 0; i < keys.length; i++) {
            // 创建一个Item的列表项
            LinkedHashMap<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("key", keys[i]);
            item.put("value", values[i]);
            // A key that names a CgUser field is read through its getter: for example "name"
            // becomes "getName"; only a lowercase a to z first letter is shifted to uppercase.
            if (attributeName.contains(keys[i])) {
                String attrName = keys[i];
                char[] chars = attrName.toCharArray();
                if (chars[0] >= 'a' && chars[0] <= 'z') chars[0] -= 32;
                attrName = "get" + new String(chars, 0, chars.length);
                try {
                    Method method = CgUser.class.getMethod(attrName);
                    // A null argument array means a call with no arguments; a null result is shown
                    // as an empty string.
                    Object value = method.invoke(myApplication.getUser("cg_user"), null);
                    if (value != null) item.put("v", value.toString());
                    else item.put("v", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else item.put("v", "");
            // Each row is inflated without a parent and appended in key order. The view with id
            // notice_reply_model shows the key and notice_reply_model_key shows the display name;
            // next reads notice_reply_model_value back as an EditText.
            final LinearLayout linearLayout = (LinearLayout) mInflater.inflate(R.layout.item_layout_notice_reply_model, null);
            TextView value = (TextView) linearLayout.findViewById(R.id.notice_reply_model);
            value.setText(keys[i]);
            TextView key = (TextView) linearLayout.findViewById(R.id.notice_reply_model_key);
            key.setText(values[i]);
            TextView v = (TextView) linearLayout.findViewById(R.id.notice_reply_model_value);
            v.setText(item.get("v").toString());
            notice_reply_list_view.addView(linearLayout);
            data.add(item);
        }


    }

    /**
     * Walks the view tree depth first. For each tagged TextView whose tag names a CgUser field, it
     * reads that getter and posts message 99 carrying the view and the value. A failed lookup or a
     * null result throws inside the try and nothing is posted.
     */
    private void bindChildDate(View v) {

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                bindChildDate(vg.getChildAt(i));
            }

        } else {


            if (v instanceof TextView && v.getTag() != null) {
                if (!attributeName.contains(v.getTag().toString())) return;
                Log.i("控制台", v.getTag().toString());
                String attrName = v.getTag().toString();
                char[] chars = attrName.toCharArray();
                if (chars[0] >= 'a' && chars[0] <= 'z') chars[0] -= 32;
                attrName = "get" + new String(chars, 0, chars.length);
                try {
                    Method method = CgUser.class.getMethod(attrName);
                    String value = method.invoke(myApplication.getUser("cg_user"), null).toString();
                    Message message = new Message();
                    message.what = 99;
                    message.obj = v;
                    message.getData().putString("value", value);
                    handler.sendMessage(message);
                } catch (Exception e) {

                }

            }
        }
    }


    private void initView() {
        reply_notice_context_length = (TextView) findViewById(R.id.reply_notice_context_length);
        reply_notice_context = (EditText) findViewById(R.id.reply_notice_context);
        reply_notice_context.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = reply_notice_context.getText().toString();
                // Shows the current length over 250, e.g. 12 typed characters show "12/250".
                reply_notice_context_length.setText(content.length() + "/250");
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 1:
                // A result of 1 from a child activity is passed up, and this screen closes too.
                setResult(1);
                finish();
                break;
        }
    }


    public void next(View view) {
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("account", myApplication.getUser("cg_user").getAccount());
                    params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
                    params.put("noticeId", notice.getId());
                    if (notice.getObjectModelId() == null || notice.getObjectModelId().length() < 1) {
                        params.put("message", reply_notice_context.getText().toString());
                    } else {
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < data.size(); i++) {
                            // Child i pairs with data entry i because initList adds views and maps
                            // in the same order.
                            EditText eText = (EditText) notice_reply_list_view.getChildAt(i).findViewById(R.id.notice_reply_model_value);
                            sb.append(eText.getText().toString());
                            sb.append(",");
                        }
                        // Each row adds exactly one comma, so the buffer length equals data.size()
                        // only when every field is empty. For example, 3 empty rows give ",,," of
                        // length 3, which shows the prompt and returns without sending.
                        if (sb.length() <= data.size()) {
                            Message message = new Message();
                            message.what = -1;
                            message.getData().putString("value", "请输入回复内容");
                            handler.sendMessage(message);
                            return;
                        }
                        // Drops the trailing comma: "Tom,,12," becomes "Tom,,12", and an empty
                        // field stays as an empty slot between commas.
                        sb.deleteCharAt(sb.length() - 1);
                        params.put("message", sb.toString());
                    }
                    params.put("sign", Signature.getSignatureByDES(params));
                    String str = new HTTPUtil(ReplyNoticeActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainname() + "/notice/replyNotice.app", params, "utf-8");
                    // Only the exact body "1" counts as success; any other body is shown to the
                    // user as the toast text.
                    if (str.equals("1")) {
                        handler.sendEmptyMessage(0);
                    } else {
                        Message message = new Message();
                        message.what = -1;
                        message.getData().putString("value", str);
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = -1;
                    message.getData().putString("value", "服务器无响应");
                    handler.sendMessage(message);
                }

            }
        }));


    }
}
