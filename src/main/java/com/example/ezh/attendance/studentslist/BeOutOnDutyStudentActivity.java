/*
 * Lists the students marked as out on duty for one roll call, which is passed in as the "rollCall"
 * extra. A pool thread posts the signed request and parses the reply into data, then signals the
 * UI-thread handler with message 4. The handler fills in the count and the row adapter. The row
 * views later supply the ids that gotoShowInfo forwards.
 */
package com.example.ezh.attendance.studentslist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.MySimpleAdapter;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.attendance.ShowAttendanceActivity;
import com.example.ezh.entity.CgBeOutOnDuty;
import com.example.ezh.entity.CgRollCall;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

/**
 * 公务外出学生列表
 */
public class BeOutOnDutyStudentActivity extends MyActivity {

    /**
     * Fixed at class load from the configured domain plus this endpoint path.
     */
    private static final String PATH =URLUtil.getDomainname()+ "/attendance/getBeOutOnDutyByCollCall.app";
    private TextView submit_student_name;
    private ListView listView;
    private Handler handler;
    private CgRollCall rollCall;
    private MySimpleAdapter adapter;
    /**
     * Assigned by the pool thread and read by the handler only after message 4 arrives.
     */
    private List<CgBeOutOnDuty> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setSelfThis(this);
        setContentView(R.layout.activity_be_out_on_duty_student);
        rollCall = (CgRollCall) getIntent().getSerializableExtra("rollCall");
        submit_student_name = (TextView) findViewById(R.id.submit_student_name);
        listView = (ListView) findViewById(R.id.listview);
        // The handler is created first, so it exists when the worker sends message 4.
        initHandler();
        initData();
    }

    private void initHandler(){
        // Made on the UI thread, so handleMessage runs on the main looper and may change views.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch(msg.what){
                    //student list
                    case 4:
                        try {
                            // Shows the record count followed by "人", so five records read "5人".
                            submit_student_name.setText(data.size() + "人");

                            // The i-th key fills the i-th view id, so each row carries its roll
                            // call id and user id for gotoShowInfo.
                            adapter = new SimpleAdapterUtil()
                                    .bind(BeOutOnDutyStudentActivity.this, data, listView,
                                            R.layout.item_attendance_teacher_user,
                                            new int[]{R.id.attendance_student_user_id,R.id.attendance_student_user_logo, R.id.attendance_student_user_name,R.id.attendance_student_user_time,R.id.attendance_student_userid},
                                            new String[]{"rollCallId","user.headImageUrlLOGO", "user.name", "addtime","user.id"});
                            listView.setAdapter(adapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }

            }
        };
    }

    private void initData(){
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String,Object> params = new HashMap<String,Object>();
                    params.put("account", myApplication.getUser("cg_user").getAccount());
                    // The saved password is decrypted with one fixed key and re-encrypted with
                    // another.
                    params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
                    params.put("id", rollCall.getId());
                    // This is computed after account, password and id are present and before it is
                    // added itself.
                    params.put("sign", Signature.getSignatureByDES(params));
                    String result = new HTTPUtil(BeOutOnDutyStudentActivity.this).sendPOSTRequestAutoSession(PATH, params, "utf-8");
                    data = gson.fromJson(result,new TypeToken<List<CgBeOutOnDuty>>() {}.getType());
                    // This is reached only if the request and parsing succeed; otherwise the
                    // exception is printed and the list stays unbound.
                    handler.sendEmptyMessage(4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    public void gotoShowInfo(View view){
        try {
            // Reads the ids the adapter wrote into this row's views.
            TextView tv = (TextView) view.findViewById(R.id.attendance_student_user_id);
            TextView tv2 = (TextView) view.findViewById(R.id.attendance_student_userid);
            // Opens the detail screen with the extras "id" and "userId"; any exception is caught
            // and nothing opens.
            startActivity(new Intent(BeOutOnDutyStudentActivity.this, ShowAttendanceActivity.class)
                    .putExtra("id",tv.getText().toString()).putExtra("userId",tv2.getText().toString()));
        }catch (Exception e){}
    }
}
