/*
 * Loads the members of one temporary group, chosen by the "id" intent extra, and lists each
 * member's picture, name and phone; tapping a row opens that member's profile. initData fetches
 * the list on a pool thread. On success it posts message 4 so the main-thread handler binds the
 * list; on any exception it posts -1, which shows a no-response toast. gotoShowInfo then looks up
 * the tapped member in that same list.
 */
package com.example.ezh.contactsbook;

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
import com.example.ezh.entity.CgUserGrouptempMapping;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

public class GroupTempMemberActivity extends MyActivity {
    /**
     * Group id sent as "id" in the member request.
     */
    private String id;
    private ListView listView;
    private MySimpleAdapter adapter;
    private Handler handler;
    /**
     * Filled by initData from the response and searched by gotoShowInfo.
     */
    private List<CgUserGrouptempMapping> userGrouptempMappings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelfThis(this);
        setContentView(R.layout.activity_group_temp_member);
        id= getIntent().getStringExtra("id");
        listView= (ListView) findViewById(R.id.listview);
        // The handler must exist before initData's thread posts to it.
        initHandler();
        initData();
    }

    private void initHandler() {
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 4:
                        try {
                            // The dotted names read each mapping's user and are bound in order to
                            // the four view ids; the user id view is what gotoShowInfo matches on.
                            adapter=new SimpleAdapterUtil().bind(GroupTempMemberActivity.this,
                                    userGrouptempMappings,
                                    listView,
                                    R.layout.item_simple_user_phone,
                                    new int[]{R.id.simple_user_id,
                                            R.id.simple_user_image,
                                            R.id.simple_user_name,R.id.simple_user_phone},
                                    new String[]{"user.id",
                                            "user.headImageUrlLOGO",
                                            "user.name","user.phone"});
                            listView.setAdapter(adapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case -1:
                        // Reached for any exception in initData, including network errors and
                        // unparseable JSON.
                        Toast.makeText(GroupTempMemberActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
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
                    HashMap<String,Object> params=new HashMap<String, Object>();
                    params.put("account",myApplication.getUser("cg_user").getAccount());
                    // The stored password is decrypted with one key and re-encrypted with another
                    // before sending.
                    params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(),"00001111"),"321cvcxa"));
                    params.put("id",id);
                    // Signed after all other parameters are in place, since the signature covers
                    // them.
                    params.put("sign",Signature.getSignatureByDES(params));
                    String response=new HTTPUtil(GroupTempMemberActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainname()+"/group/getGroupTempMember.app",params,"utf-8");
                    // The response body is the JSON array of mappings itself, with no Page
                    // wrapper.
                    userGrouptempMappings=gson.fromJson(response, new TypeToken<List<CgUserGrouptempMapping>>() {}.getType());
                    handler.sendEmptyMessage(4);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }
            }
        }));
    }

    /**
     * 跳转到查看资料
     */
    public void gotoShowInfo(View v) {
        // v must be a row containing the user id view. The first mapping whose userId equals that
        // text supplies the user passed as "tuser".
        TextView id= (TextView) v.findViewById(R.id.simple_user_id);
        for(CgUserGrouptempMapping item:userGrouptempMappings){
            if(item.getUserId().equals(id.getText().toString())){
                startActivity(new Intent(this,ContactsPersonalHomeActivity.class).putExtra("tuser",item.getUser()));
                break;
            }
        }
    }
}
