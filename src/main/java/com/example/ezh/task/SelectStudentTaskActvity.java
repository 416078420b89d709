/*
 * Lets the user pick students for a new task, grouped either by class group or by practice
 * station, and then sends the task with the picked user ids to the server. onCreate reads the
 * preselected ids and the task from the Intent, then starts a background fetch chosen by the
 * "type" extra. The worker thread parses the JSON reply and posts message 100 or 101 to the
 * handler, which builds the grouped list data and the adapter on the UI thread. The click handlers
 * keep three things in step: the shared `select` id list, each mapping's select flag and the
 * adapter's row maps. next submits the task, and message 4 hands `select` back to the caller.
 */
package com.example.ezh.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.MySimpleExpandableListAdapterVariableTemplate;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.entity.CgTask;
import com.example.ezh.entity.CgUserGroupMapping;
import com.example.ezh.entity.CgUserPracticeStationMapping;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectStudentTaskActvity extends MyActivity {
    private ExpandableListView listView;
    private MySimpleExpandableListAdapterVariableTemplate adapter;
    /**
     * One map per group or station, with keys "name", "id" and "userCount". Its index is the group
     * position that parentMap stores for that id.
     */
    private List<Map<String, ?>> parentData ;
    /**
     * Row maps for each group, at the same index as parentData. The select handlers flip each
     * map's "select" value.
     */
    private List<List<Map<String, ?>>> childData;
    private List<CgUserGroupMapping> userGroupMappings;
    private List<CgUserPracticeStationMapping> userPracticeStationMapping;
    private Handler handler;
    /**
     * Links a child row's "type" value to the layout used for it. Only type 1 is registered.
     */
    private Map<Object,Integer> itemf;
    /**
     * Group or station id to group position. Positions are handed out as 0, 1, 2 in the order each
     * id is first seen.
     */
    private Map<String,Integer> parentMap;
    /**
     * Mapping objects for class mode, parallel to childData. Position j in child.get(n) is the
     * same person as row j of childData.get(n).
     */
    private List<List<CgUserGroupMapping>> child;
    /**
     * Same as child, but for practice station mode.
     */
    private List<List<CgUserPracticeStationMapping>> child2;
    /**
     * User ids currently chosen. It starts from the "select" extra and is sent back in the result
     * and in the addTask request. The add paths check contains first, so they add no duplicates.
     */
    private ArrayList<String> select;
    private CgTask task;
    private int selectType;//0学生，1实训室

    /**
     * The Handler is built with no Looper argument inside onCreate, so its messages run on the
     * main thread. The worker threads pass results here because only that thread may touch the
     * list view.
     */
    private void initHandler() {
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Map<String,Object> g;
                int i=0;
                int index=0;
                switch (msg.what){
                    // Shows the text stored under "value", either an error reply from the server
                    // or the fallback no-response text.
                    case -2:
                        Toast.makeText(SelectStudentTaskActvity.this,msg.getData().getString("value"),Toast.LENGTH_SHORT).show();
                        break;
                    // Turns the flat class-group mappings into groups. For example, mappings in
                    // groups A, B, A give parentMap {A:0, B:1}, two parentData entries, two rows
                    // in childData[0] and one row in childData[1].
                    case 100:
                        itemf = new HashMap<>();
                        itemf.put(1,R.layout.item_add_user_practice_station_user);
                        parentMap= new HashMap<>();
                        int s=0;
                        for(CgUserGroupMapping userGroupMapping:userGroupMappings){
                            // Marks people already picked by the caller, so their rows start
                            // checked.
                            if(select.contains(userGroupMapping.getUserId())){
                                userGroupMapping.setSelect(true);
                            }
                            // The first time a group id is seen, it gets a parent entry and empty
                            // lists in childData and child. This keeps every index lined up with
                            // the position stored in parentMap.
                            if(!parentMap.containsKey(userGroupMapping.getGroupId())){
                                parentMap.put(userGroupMapping.getGroupId(),s++);
                                g = new HashMap<String,Object>();
                                g.put("name",userGroupMapping.getGroup().getName());
                                g.put("id",userGroupMapping.getGroup().getId());
                                g.put("userCount",userGroupMapping.getGroup().getUserCount());
                                parentData.add(g);
                                childData.add(new ArrayList<Map<String, ?>>());
                                child.add(new ArrayList<CgUserGroupMapping>());
                            }
                            i=parentMap.get(userGroupMapping.getGroupId());
                            g= new HashMap<String,Object>();
                            g.put("id",userGroupMapping.getId());
                            g.put("name",userGroupMapping.getUser().getName());
                            g.put("user",userGroupMapping.getUser().getId());
                            g.put("image",userGroupMapping.getUser().getHeadImageUrlLOGO());
                            g.put("select",userGroupMapping.isSelect());
                            // Type 1 selects the item_add_user_practice_station_user layout
                            // through itemf.
                            g.put("type",1);
                            childData.get(i).add(g);
                            child.get(i).add(userGroupMapping);
                        }
                        // The key arrays map row-map values onto view ids in order. "type" is the
                        // key the adapter uses to choose a child layout from itemf.
                        adapter = new MySimpleExpandableListAdapterVariableTemplate(
                                SelectStudentTaskActvity.this,
                                parentData,
                                R.layout.item_add_user_practice_station_group,
                                new String[]{"id","name","userCount"},
                                new int[]{R.id.add_user_practice_station_group_id,R.id.add_user_practice_station_group_name,R.id.add_user_practice_station_group_usercount},
                                childData,
                                new String[]{"name","id","user","image","type","select"},
                                new int[]{R.id.add_user_practice_station_user_name,
                                        R.id.add_user_practice_station_id,
                                        R.id.add_user_practice_station_user_id,
                                        R.id.add_user_practice_station_user_image,
                                        R.id.add_user_practice_station_user_type,
                                        R.id.add_user_practice_station_user_checkbox},
                                "type",
                                itemf);
                        listView.setAdapter(adapter);
                        listView.setGroupIndicator(null);
                        // The loop variable is not read. Each pass expands the next position, so
                        // groups 0 to parentMap.size() - 1 all open.
                        for(String it:parentMap.keySet()){
                            listView.expandGroup(index++);
                        }
                        break;
                    // Same grouping as case 100, but keyed by practice station id. It fills child2
                    // and uses the group_2 header layout.
                    case 101:
                        itemf = new HashMap<>();
                        itemf.put(1,R.layout.item_add_user_practice_station_user);
                        parentMap= new HashMap<>();
                        int j=0;
                        for(CgUserPracticeStationMapping practiceMapping:userPracticeStationMapping){
                            if(select.contains(practiceMapping.getUserId())){
                                practiceMapping.setSelect(true);
                            }
                            if(!parentMap.containsKey(practiceMapping.getPracticeStationId())){
                                parentMap.put(practiceMapping.getPracticeStationId(),j++);
                                g = new HashMap<String,Object>();
                                g.put("name",practiceMapping.getPracticeStation().getPracticeStationName());
                                g.put("id",practiceMapping.getPracticeStationId());
                                g.put("userCount",practiceMapping.getPracticeStation().getUserCount());
                                parentData.add(g);
                                childData.add(new ArrayList<Map<String, ?>>());
                                child2.add(new ArrayList<CgUserPracticeStationMapping>());
                            }
                            i=parentMap.get(practiceMapping.getPracticeStationId());
                            g= new HashMap<String,Object>();
                            g.put("id",practiceMapping.getId());
                            g.put("name",practiceMapping.getUser().getName());
                            g.put("user",practiceMapping.getUser().getId());
                            g.put("image",practiceMapping.getUser().getHeadImageUrlLOGO());
                            g.put("select",practiceMapping.isSelect());
                            g.put("type",1);
                            childData.get(i).add(g);
                            child2.get(i).add(practiceMapping);
                        }
                        adapter = new MySimpleExpandableListAdapterVariableTemplate(
                                SelectStudentTaskActvity.this,
                                parentData,
                                R.layout.item_add_user_practice_station_group_2,
                                new String[]{"id","name","userCount"},
                                new int[]{R.id.add_user_practice_station_group_id,R.id.add_user_practice_station_group_name,R.id.add_user_practice_station_group_usercount},
                                childData,
                                new String[]{"name","id","user","image","type","select"},
                                new int[]{R.id.add_user_practice_station_user_name,
                                        R.id.add_user_practice_station_id,
                                        R.id.add_user_practice_station_user_id,
                                        R.id.add_user_practice_station_user_image,
                                        R.id.add_user_practice_station_user_type,
                                        R.id.add_user_practice_station_user_checkbox},
                                "type",
                                itemf);
                        listView.setAdapter(adapter);
                        listView.setGroupIndicator(null);
                        for(String it:parentMap.keySet()){
                            listView.expandGroup(index++);
                        }
                        break;
                    // The addTask request succeeded. The chosen ids go back to the caller with
                    // result code 1 before the screen closes.
                    case 4:
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("select",select);
                        setResult(1,intent);
                        finish();
                        break;
                }
            }
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes this activity to setSelfThis, defined in MyActivity.
        setSelfThis(this);
        setContentView(R.layout.activity_select_student_notice);
        userGroupMappings = new ArrayList<>();
        userPracticeStationMapping = new ArrayList<>();
        childData = new ArrayList<>();
        parentData = new ArrayList<>();
        child = new ArrayList<>();
        child2 = new ArrayList<>();
        try {
            // getStringArrayListExtra returns null when the extra is absent, which the next line
            // turns into an empty list.
            select = getIntent().getStringArrayListExtra("select");
        }catch (Exception e){}
        if(select==null){select=new ArrayList<>();}
        // next reads this task's name, content and end time when it builds the request.
        task = (CgTask) getIntent().getSerializableExtra("task");
        // The handler has to exist before either fetch starts, because the worker thread posts to
        // it. initView also has to run first so listView is set when message 100 or 101 arrives.
        initHandler();
        initView();
        // Any value above 0 loads practice stations; 0 or a missing extra loads class groups.
        selectType = getIntent().getIntExtra("type",0);
        if(selectType>0){
            getMyPracticeStation();
        }else{
            getMyClass();
        }
    }

    /**
     * Fetches the user's class groups with their students on the shared thread pool, then reports
     * back through the handler.
     */
    private void getMyClass(){
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "http://203.0.113.10:80/ezhServer/group/getStudent.app";
                    HashMap<String,Object> params = new HashMap<>();
                    params.put("account",myApplication.getUser("cg_user").getAccount());
                    // The stored password is decrypted with one key and encrypted again with
                    // another before it is sent.
                    params.put("password",DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(),"00001111"),"321cvcxa"));

                    // The signature is computed over the parameters already in the map, so it has
                    // to be added after all of them.
                    params.put("sign",Signature.getSignatureByDES(params));

                    String response = new HTTPUtil(SelectStudentTaskActvity.this).sendPOSTRequestAutoSession(path,params,"utf-8");
                    try {
                        // This replaces the list built in onCreate. The handler reads it only
                        // after message 100, which is sent after this assignment.
                        userGroupMappings = gson.fromJson(response, new TypeToken<List<CgUserGroupMapping>>() {
                        }.getType());
                        // An empty list posts nothing, so the screen stays blank with no message.
                        if(userGroupMappings.size()>0){
                            handler.sendEmptyMessage(100);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Message msg = new Message();
                        // When the reply is not a mapping list, the raw reply is shown. An empty
                        // reply shows the fallback text instead.
                        msg.getData().putString("value", response.length() > 0 ? response : "服务器无响应");
                        msg.what = -2;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Failures before or during the request are only printed, and the user sees
                    // nothing.
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Mirrors getMyClass for practice stations. It loads userPracticeStationMapping and posts
     * message 101.
     */
    private  void getMyPracticeStation(){
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "http://203.0.113.10:80/ezhServer/practiceStation/getPracticeStationStudent.app";
                    HashMap<String,Object> params = new HashMap<>();
                    params.put("account",myApplication.getUser("cg_user").getAccount());
                    params.put("password",DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(),"00001111"),"321cvcxa"));

                    params.put("sign",Signature.getSignatureByDES(params));

                    String response = new HTTPUtil(SelectStudentTaskActvity.this).sendPOSTRequestAutoSession(path,params,"utf-8");
                    try {
                        userPracticeStationMapping = gson.fromJson(response, new TypeToken<List<CgUserPracticeStationMapping>>() {
                        }.getType());
                        if(userPracticeStationMapping.size()>0){
                            handler.sendEmptyMessage(101);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.getData().putString("value", response.length() > 0 ? response : "服务器无响应");
                        msg.what = -2;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Selects or clears every person in one practice station. The clicked view's parent is the
     * station header row. The header's select icon keeps the on/off state in its content
     * description.
     */
    public void selectPracticeStationAllUser(View view){
        View parent = (View) view.getParent();
        // These are the row views the adapter has cached for each group and child position. Rows
        // that were never drawn are null.
        View[][] ac = adapter.getConvertViews();
        int j=0,i;
        ImageView all = (ImageView) parent.findViewById(R.id.add_user_practice_station_group_select);
        if(all.getContentDescription().equals("off")){
            all.setContentDescription("on");
            all.setImageResource(R.drawable.icon_selected);
            TextView id = (TextView) parent.findViewById(R.id.add_user_practice_station_group_id);
            // The hidden id text on the header gives the station id, and parentMap turns it into
            // the group position.
            int num = parentMap.get(id.getText().toString());
            for(CgUserPracticeStationMapping practiceMapping:child2.get(num)){
                if(!select.contains(practiceMapping.getUserId())){
                    select.add(practiceMapping.getUserId());
                }
                // j walks the rows in step with child2.get(num). Both lists were filled in the
                // same order by case 101.
                Map<String,Object> g = (Map<String, Object>) adapter.getChild(num,j);
                g.put("select",true);
                j++;
            }
            // Hands the changed row maps back to the adapter for this group.
            adapter.updateChildData(childData,num);
            int m = child2.get(num).size();
            // Also ticks the visible checkboxes directly, because the cached views still show
            // their old state.
            for (i = 0;i<m;i++){
                View a = ac[num][i];
                if (a != null) {
                    CheckBox c = (CheckBox) a.findViewById(R.id.add_user_practice_station_user_checkbox);
                    if(c!=null){
                        c.setChecked(true);
                    }
                }
            }
        }else {
            all.setContentDescription("off");
            all.setImageResource(R.drawable.icon_choose);
            TextView id = (TextView) parent.findViewById(R.id.add_user_practice_station_group_id);
            int num = parentMap.get(id.getText().toString());
            for(CgUserPracticeStationMapping practiceMapping:child2.get(num)){
                // Clearing removes each member's id. It does this even when the id was first added
                // through a different station.
                select.remove(practiceMapping.getUserId());
                Map<String,Object> g = (Map<String, Object>) adapter.getChild(num,j);
                g.put("select",false);
                j++;
            }
            adapter.updateChildData(childData,num);
            int m = child2.get(num).size();
            for (i = 0;i<m;i++){
                View a = ac[num][i];
                if (a != null) {
                    CheckBox c = (CheckBox) a.findViewById(R.id.add_user_practice_station_user_checkbox);
                    if(c!=null){
                        c.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * The same select or clear all as selectPracticeStationAllUser, but for class groups. It uses
     * child, which case 100 fills.
     */
    public void selectAll(View view){

        View parent = (View) view.getParent();
        View[][] ac = adapter.getConvertViews();
        int j=0,i;
        ImageView all = (ImageView) parent.findViewById(R.id.add_user_practice_station_group_select);
        if(all.getContentDescription().equals("off")){
            all.setContentDescription("on");
            all.setImageResource(R.drawable.icon_selected);
            TextView id = (TextView) parent.findViewById(R.id.add_user_practice_station_group_id);
            int num = parentMap.get(id.getText().toString());
            for(CgUserGroupMapping userGroupMapping:child.get(num)){

                if(!select.contains(userGroupMapping.getUserId())){
                    select.add(userGroupMapping.getUserId());
                }
                Map<String,Object> g = (Map<String, Object>) adapter.getChild(num,j);
                g.put("select",true);
                j++;
            }
            adapter.updateChildData(childData,num);
            int m = child.get(num).size();
            for (i = 0;i<m;i++){
                View a = ac[num][i];
                if (a != null) {
                    CheckBox c = (CheckBox) a.findViewById(R.id.add_user_practice_station_user_checkbox);
                    if(c!=null){
                        c.setChecked(true);
                    }
                }
            }
        }else {
            all.setContentDescription("off");
            all.setImageResource(R.drawable.icon_choose);
            TextView id = (TextView) parent.findViewById(R.id.add_user_practice_station_group_id);
            int num = parentMap.get(id.getText().toString());
            for(CgUserGroupMapping userGroupMapping:child.get(num)){

                select.remove(userGroupMapping.getUserId());
                Map<String,Object> g = (Map<String, Object>) adapter.getChild(num,j);
                g.put("select",false);
                j++;
            }
            adapter.updateChildData(childData,num);
            int m = child.get(num).size();
            for (i = 0;i<m;i++){
                View a = ac[num][i];
                if (a != null) {
                    CheckBox c = (CheckBox) a.findViewById(R.id.add_user_practice_station_user_checkbox);
                    if(c!=null){
                        c.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Toggles one person. The clicked view's parent is the child row, whose hidden id text holds
     * the mapping id.
     */
    public void selectself(View view){
        View parent = (View) view.getParent();
        TextView vt = (TextView) parent.findViewById(R.id.add_user_practice_station_id);
        int i=0;
        CheckBox checkBox;
        // The parent may be the checkbox itself. Otherwise the checkbox is looked up inside the
        // row.
        if(parent instanceof CheckBox){
            checkBox = (CheckBox)parent;
        }else {
            checkBox = (CheckBox) parent.findViewById(R.id.add_user_practice_station_user_checkbox);
        }
        // 0 uses the class-group mappings. Any other value uses practice station mappings, which
        // matches the fetch chosen in onCreate.
        switch (selectType){
            case 0:
                // The checkbox's state before the click decides the direction: unchecked means
                // select, checked means deselect.
                if(!checkBox.isChecked()){
                    for(CgUserGroupMapping userGroupMapping:userGroupMappings){
                        // Each mapping whose id matches is updated, and the scan does not stop at
                        // the first match.
                        if(userGroupMapping.getId().equals(vt.getText().toString())){

                            if(!select.contains(userGroupMapping.getUserId())){
                                select.add(userGroupMapping.getUserId());
                            }
                            checkBox.setChecked(true);
                            // i is the match's position in the flat mapping list, counted over
                            // every entry across all groups. That flat index is what is passed to
                            // the adapter.
                            adapter.upDateAttribute("select",true,i);
                            userGroupMapping.setSelect(true);
                        }
                        i++;
                    }
                }else{
                    for(CgUserGroupMapping userGroupMapping:userGroupMappings){
                        if(userGroupMapping.getId().equals(vt.getText().toString())){
                            select.remove(userGroupMapping.getUserId());
                            checkBox.setChecked(false);
                            adapter.upDateAttribute("select",false,i);
                            userGroupMapping.setSelect(false);
                        }
                        i++;
                    }
                }
                break;
            default:
                if(!checkBox.isChecked()){
                    for(CgUserPracticeStationMapping cgUserPracticeStationMapping:userPracticeStationMapping){
                        if(cgUserPracticeStationMapping.getId().equals(vt.getText().toString())){
                            if(!select.contains(cgUserPracticeStationMapping.getUserId())){
                                select.add(cgUserPracticeStationMapping.getUserId());
                            }
                            checkBox.setChecked(true);
                            adapter.upDateAttribute("select",true,i);
                            cgUserPracticeStationMapping.setSelect(true);
                        }
                        i++;
                    }
                }else{
                    for(CgUserPracticeStationMapping cgUserPracticeStationMapping:userPracticeStationMapping){
                        if(cgUserPracticeStationMapping.getId().equals(vt.getText().toString())){
                            select.remove(cgUserPracticeStationMapping.getUserId());
                            checkBox.setChecked(false);
                            adapter.upDateAttribute("select",false,i);
                            cgUserPracticeStationMapping.setSelect(false);
                        }
                        i++;
                    }
                }
                break;
        }
    }
    /**
     * Submits the task with the current selection on the pool thread. A reply of exactly "1"
     * counts as success.
     */
    public void next(View view){
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String path = "http://203.0.113.10:80/ezhServer/task/addTask.app";
                    HashMap<String,Object> params = new HashMap<>();
                    params.put("account",myApplication.getUser("cg_user").getAccount());
                    params.put("password",DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(),"00001111"),"321cvcxa"));
                    params.put("name",task.getName());
                    params.put("content",task.getContent());
                    params.put("endTimeSTR",task.getEndTime());
                    // The chosen ids go as a JSON array made by gson.
                    params.put("userIds",gson.toJson(select));

                    // Signed last, for the same reason as in getMyClass.
                    params.put("sign",Signature.getSignatureByDES(params));

                    String response = new HTTPUtil(SelectStudentTaskActvity.this).sendPOSTRequestAutoSession(path,params,"utf-8");
                    if(response.equals("1")){
                        handler.sendEmptyMessage(4);
                    }else{
                        Message msg = new Message();
                        msg.getData().putString("value",response);
                        msg.what = -2;
                        handler.sendMessage(msg);
                    }
                }catch (Exception e){
                    // A network or other failure shows the fallback no-response text.
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.getData().putString("value", "服务器无响应");
                    msg.what = -2;
                    handler.sendMessage(msg);
                }
            }
        }));
    }



    @Override
    public void close(View view) {
        // Closes without setting a result, so the caller gets no selection back.
        finish();
    }

    private void initView() {
        listView = (ExpandableListView) findViewById(R.id.expandableListView);
    }
}
