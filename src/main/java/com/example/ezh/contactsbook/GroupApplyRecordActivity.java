/*
 * Shows the join requests recorded for one group and lets the user approve or reject them.
 * initList loads a first screenful on a pool thread. On pull-to-refresh, update puts newer records
 * at the top. When the list is scrolled to its end, toPage adds the next batch. Each load posts
 * message 4 to the handler, which runs on the main thread and rebuilds the adapter; the shared
 * data list, the inherited page object and the isPaging flag link these paths. The approve and
 * reject buttons call examine, whose reply is stored on the clicked button and triggers a full
 * reload.
 */
package com.example.ezh.contactsbook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.DipUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.MySimpleAdapterVariableTemplate;
import com.example.ezh.Utils.Page;
import com.example.ezh.Utils.ScreenResolutionUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgGroupTemp;
import com.example.ezh.entity.CgUserGroupApply;
import com.example.ezh.ui.RefreshableView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupApplyRecordActivity extends MyActivity {
    /**
     * Endpoint for the initial load, refresh and paging; the three requests differ only in the
     * parameters they send.
     */
    private static final String PATH = "http://203.0.113.1:80/ezhServer/group/getGroupApplyRecord.app";
    /**
     * Created on the main thread with no explicit looper, so handleMessage runs there and may
     * touch views.
     */
    private Handler handler;
    /**
     * Taken from the "groupTemp" intent extra; its id is sent as groupId in every list request.
     */
    private CgGroupTemp groupTemp;
    /**
     * Records in display order. initList replaces the list, update inserts at the front and toPage
     * appends, all from worker threads.
     */
    private List<CgUserGroupApply> data;
    private RefreshableView refreshableView;
    private ListView listview;
    private MySimpleAdapterVariableTemplate adapter;
    /**
     * True while a next-page request is in flight. toPage sets it and only message -22 clears it,
     * so scroll events during a load start no second request.
     */
    private boolean isPaging;

    private void inithandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 4:
                        try {
                            // Chooses each row's layout from its "status" value: 0, 1 and -1 each
                            // have their own layout, and examine sends 1 and -1.
                            Map<Object, Integer> items = new HashMap<>();
                            items.put(0, R.layout.item_group_apply_record);
                            items.put(1, R.layout.item_group_apply_record_1);
                            items.put(-1, R.layout.item_group_apply_record_2);
                            // The dotted field paths are bound in order to the view ids, so
                            // "user.name" fills group_apply_user_name; the id view is what
                            // examineSuccess and examineFail read.
                            adapter = new SimpleAdapterUtil().getbindAdapter(GroupApplyRecordActivity.this, data, listview, R.layout.
                                            item_group_apply_record,
                                    new int[]{R.id.group_apply_user_name, R.id.group_apply_time, R.id.group_apply_id, R.id.group_apply_status},
                                    new String[]{"user.name", "addtime", "id", "status"},
                                    "status",
                                    items);
                            listview.setAdapter(adapter);
                            // Stores the count of loaded items on the page object.
                            page.setPage(data.size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Result of an approve or reject call, with the clicked view in obj and the
                    // server text under "value".
                    case -99:
                        {
                            View view = (View) msg.obj;
                            // With the text as its tag, later clicks on the same button only show
                            // it again instead of resending (see examine).
                            view.setTag(msg.getData().getString("value"));
                            Toast.makeText(GroupApplyRecordActivity.this, msg.getData().getString("value"), Toast.LENGTH_LONG).show();
                            // Reloads from scratch so the row picks up the layout for its new
                            // status.
                            initList();
                        }

                        break;
                    // Paging has finished, whether or not it succeeded, so new page loads are
                    // allowed again.
                    case -22:
                        isPaging = false;
                        //加载更多后停留到指定的位置
                        listview.setSelection(startItem);
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_application_record);
        /**
         * 下拉刷新部分
         */
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                update();
            }
        }, R.id.refreshable_view);

        // Drives toPage when scrolling stops at the bottom.
        listview = (ListView) findViewById(R.id.msg_listview);
        listview.setOnScrollListener(new myOnScrollListener());
        // Must run before initList, whose thread posts to the handler.
        inithandler();
        groupTemp = (CgGroupTemp) getIntent().getSerializableExtra("groupTemp");
        initList();

    }

    /**
     * Appends the next batch. The synchronized check of isPaging lets one call through until
     * message -22 resets the flag on the main thread.
     */
    private synchronized void toPage() {
        if (isPaging) return;
        isPaging = true;
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("groupId", groupTemp.getId());
                    params.put("account", myApplication.getUser("cg_user").getAccount());
                    // The stored password is decrypted with one key and re-encrypted with another
                    // before sending; every request here does the same.
                    params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
                    // The offset is the number of records already held, for example 9 after a
                    // first screen of 9 rows.
                    params.put("page", data.size());
                    // The signature covers the parameters put so far, so it must be added last.
                    params.put("sign", Signature.getSignatureByDES(params));
                    String response = new HTTPUtil(GroupApplyRecordActivity.this).sendPOSTRequestAutoSession(PATH, params, "utf-8");
                    // Replaces the shared page object, whose data field carries the JSON list of
                    // records.
                    page = gson.fromJson(response, Page.class);
                    List<CgUserGroupApply> temp_data = gson.fromJson(page.getData(), new TypeToken<List<CgUserGroupApply>>() {
                    }.getType());
                    // An empty or missing batch leaves data unchanged, but message 4 still
                    // rebuilds the adapter.
                    if (temp_data != null && temp_data.size() > 0) {
                        data.addAll(temp_data);
                    }
                    Message msg = new Message();
                    msg.what = 4;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                }
                // Sent even after an exception, so isPaging is always cleared.
                handler.sendEmptyMessage(-22);

            }
        }));
    }
    /**
     * 更新
     */
    private void update() {
        // Fetches records newer than the current first one. The first record's uid is sent only
        // when the list is non-empty.
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("groupId", groupTemp.getId());
                    if (data.size() > 0) params.put("uid", data.get(0).getUid());
                    params.put("account", myApplication.getUser("cg_user").getAccount());
                    params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
                    // One more than the number of 80-dip rows that fit the screen height; for
                    // example 1920 pixels over 240-pixel rows gives 8 + 1 = 9, using integer
                    // division.
                    params.put("pageSize", (ScreenResolutionUtil.get(GroupApplyRecordActivity.this).heightPixels / DipUtil.dip2px(GroupApplyRecordActivity.this, 80)) + 1);
                    params.put("sign", Signature.getSignatureByDES(params));
                    String response = new HTTPUtil(GroupApplyRecordActivity.this).sendPOSTRequestAutoSession(PATH, params, "utf-8");
                    // A local Page, so a refresh does not replace the shared page object that
                    // paging uses.
                    Page page = gson.fromJson(response, Page.class);
                    List<CgUserGroupApply> temp_data = gson.fromJson(page.getData(), new TypeToken<List<CgUserGroupApply>>() {
                    }.getType());
                    if (temp_data != null && temp_data.size() > 0) {
                        // Inserting at index 0 keeps the older records below the new ones.
                        data.addAll(0, temp_data);
                    }
                    Message msg = new Message();
                    msg.what = 4;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally so the pull-to-refresh header is released even when the request
                    // throws.
                    refreshableView.finishRefreshing();
                    handler.sendEmptyMessage(-1);
                }
            }
        }));
    }

    /**
     * Replaces the whole list with a fresh first screenful; used at startup and after each approve
     * or reject.
     */
    private void initList() {
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reset before the request, so a failure before parsing leaves an empty list
                    // for toPage and update to read.
                    data = new ArrayList<>();
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("groupId", groupTemp.getId());
                    params.put("account", myApplication.getUser("cg_user").getAccount());
                    params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
                    params.put("pageSize", (ScreenResolutionUtil.get(GroupApplyRecordActivity.this).heightPixels / DipUtil.dip2px(GroupApplyRecordActivity.this, 80)) + 1);
                    params.put("sign", Signature.getSignatureByDES(params));
                    String response = new HTTPUtil(GroupApplyRecordActivity.this).sendPOSTRequestAutoSession(PATH, params, "utf-8");
                    page = gson.fromJson(response, Page.class);
                    data = gson.fromJson(page.getData(), new TypeToken<List<CgUserGroupApply>>() {
                    }.getType());
                    Message msg = new Message();
                    msg.what = 4;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                }
                handler.sendEmptyMessage(-1);
            }
        }));
    }

    /**
     * Sends an approve (1) or reject (-1) decision for one request. If the button already holds a
     * result in its tag, that text is only shown again.
     */
    private void examine(int status, String groupApplyId, View view) {
        if (view.getTag() == null || view.getTag().toString().length() <= 0) {
            ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("groupApplyId", groupApplyId);
                        params.put("status", status);
                        params.put("account", myApplication.getUser("cg_user").getAccount());
                        params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
                        params.put("sign", Signature.getSignatureByDES(params));
                        String response = new HTTPUtil(GroupApplyRecordActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainname() + "/group/examineGroupApply.app", params, "utf-8");
                        // A reply of "1" becomes a completion message; any other reply text is
                        // shown as is.
                        if (response.equals("1")) response = "审核完毕";
                        Message msg = new Message();
                        msg.getData().putString("value", response);
                        msg.what = -99;
                        // The view travels in obj so the handler can tag it on the main thread.
                        msg.obj = view;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                    }
                    handler.sendEmptyMessage(-1);
                }
            }));
        } else {
            Toast.makeText(this, view.getTag().toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 通过
     */
    public void examineSuccess(View view) {
        // The button's parent is the row, which holds the id view with the request id.
        View itemRoot = (View) view.getParent();
        TextView idtv = (TextView) itemRoot.findViewById(R.id.group_apply_id);
        examine(1, idtv.getText().toString(), view);
    }

    /**
     * 拒绝
     */
    public void examineFail(View view) {
        // Same lookup as examineSuccess, but sends -1.
        View itemRoot = (View) view.getParent();
        TextView idtv = (TextView) itemRoot.findViewById(R.id.group_apply_id);
        examine(-1, idtv.getText().toString(), view);
    }

    //短列表滚动监听器
    private class myOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // lastItem is the last visible position; startItem is where message -22 scrolls back
            // to.
            lastItem = firstVisibleItem + visibleItemCount - 1;
            startItem = firstVisibleItem + 1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Checked only when scrolling stops, so a fling does not fire requests on the way.
            if (scrollState == SCROLL_STATE_IDLE) {
                //计算最后一项是否接近完全显示出来，是则加载下一页
                View lastVisibleItemView = view.getChildAt(view.getCount() - 1 - view.getFirstVisiblePosition());
                if (lastVisibleItemView != null) {
                    int bottom = lastVisibleItemView.getBottom();
                    int abs = bottom - view.getHeight();
                    // Loads more when the last item's bottom is under 40 pixels below the list's
                    // bottom; with a 1000-pixel list and a bottom at 1030 the gap is 30, so the
                    // next page is requested.
                    if (abs < 40) {
                        toPage();
                    }
                }
            }
        }


    }
}
