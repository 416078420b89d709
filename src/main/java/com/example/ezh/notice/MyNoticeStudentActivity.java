/*
 * Shows the signed-in user's notices in a pull-to-refresh list that loads more rows when scrolled
 * near the bottom. Three background tasks each post a signed request to the notice endpoint and
 * parse the Page JSON into the shared list userNoticeMappings: initData loads the first page,
 * update inserts fresh rows at the front, and toPage appends the next page. The request carries
 * the stored account, a re-encrypted password and a page size derived from screen height. Each
 * task then posts messages to the main-thread handler, which rebinds the adapter (4), ends the
 * refresh animation (-1), shows a toast (-2) or clears the paging flag and restores the scroll
 * position (-22).
 */
package com.example.ezh.notice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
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
import com.example.ezh.entity.CgUserNoticeMapping;
import com.example.ezh.ui.RefreshableView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyNoticeStudentActivity extends MyActivity {

    private RefreshableView refreshableView;
    private ListView listview;
    private Handler handler;
    /**
     * Maps a row's "status" value to its layout (1 to item_notice_0, 0 to item_notice_1); rebuilt
     * every time message 4 is handled.
     */
    private Map<Object, Integer> itemf;
    private MySimpleAdapterVariableTemplate adapter;
    /**
     * Written on worker threads and read on the main thread; null until a load succeeds or update
     * creates it. Refresh results go to the front, page results to the end.
     */
    private List<CgUserNoticeMapping> userNoticeMappings;
    /**
     * Set by toPage and cleared only when message -22 is handled, so at most one page request is
     * in flight; initData also sends -22.
     */
    private boolean isPaging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelfThis(this);
        setContentView(R.layout.activity_notice_student);
        // The handler must exist before initData starts, because the worker posts to it as soon as
        // the request finishes.
        initHandler();
        initView();
        initData();
    }

    private void initHandler() {
        // Created on the main thread, so handleMessage runs on the UI thread where the list views
        // may be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -22:
                        isPaging = false;
                        // setAdapter in case 4 resets the list to the top; this moves it back to
                        // startItem, which onScroll sets to first visible row plus one. That works
                        // because each task sends 4 before -22.
                        listview.setSelection(startItem);
                        break;
                    case -1:
                        refreshableView.finishRefreshing();
                        break;
                    case -2:
                        Toast.makeText(MyNoticeStudentActivity.this, msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        try {
                            itemf = new HashMap<Object, Integer>();
                            itemf.put(1, R.layout.item_notice_0);
                            itemf.put(0, R.layout.item_notice_1);
                            // The id array and the property-path array pair up by index (notice_id
                            // with notice.id, notice_title with notice.title, and so on); "status"
                            // and itemf are passed alongside so rows can take different layouts.
                            adapter = new SimpleAdapterUtil().getbindAdapter(MyNoticeStudentActivity.this, userNoticeMappings,
                                    listview, R.layout.item_notice_0, new int[]{R.id.notice_id, R.id.notice_read_tag,
                                            R.id.notice_title, R.id.notice_content, R.id.notice_time_short},
                                    new String[]{"notice.id", "status", "notice.title", "notice.noticeContentBrief", "addtimeShort"}, "status", itemf);
                            listview.setAdapter(adapter);
                            // Stores the current row count in page after each rebind.
                            page.setPage(userNoticeMappings.size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                }
            }


        };
    }

    private void initData() {
        // The HTTP call blocks, so it runs on the shared pool rather than the UI thread.
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("account", myApplication.getUser("cg_user").getAccount());
                    // The stored password is decrypted with one fixed key and re-encrypted with
                    // another before it is sent.
                    params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
                    // Number of 50dp rows that fit in the screen height, plus one. For example, a
                    // 1920 px screen where 50dp is 150 px gives 1920 / 150 = 12, plus 1 = 13, so
                    // the first page overfills the screen and the list can scroll.
                    params.put("pageSize", (ScreenResolutionUtil.get(MyNoticeStudentActivity.this).heightPixels / DipUtil.dip2px(MyNoticeStudentActivity.this, 50.0F)) + 1);
                    // The signature is computed over the map as it stands here, so every signed
                    // parameter must be put before this line.
                    params.put("sign", Signature.getSignatureByDES(params));
                    String str = new HTTPUtil(MyNoticeStudentActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainname() + "/notice/getNotice.app", params, "utf-8");
                    page = gson.fromJson(str, Page.class);
                    // The Page's data field is parsed a second time into the notice list. This
                    // replaces any list already held, which is how the reload from
                    // onActivityResult starts over.
                    userNoticeMappings = gson.fromJson(page.getData(), new TypeToken<List<CgUserNoticeMapping>>() {
                    }.getType());
                    handler.sendEmptyMessage(4);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally, so the paging flag and the refresh animation are reset even when
                    // the request or the parsing throws.
                    handler.sendEmptyMessage(-22);
                    handler.sendEmptyMessage(-1);
                }
            }
        }));
    }


    private void initView() {
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        // A pull-down calls update; the second argument is the refreshable view's own id.
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                update();
            }
        }, R.id.refreshable_view);
        listview = (ListView) findViewById(R.id.listview);
        listview.setOnScrollListener(new myOnScrollListener());
    }

    private void update() {
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // Creates the list here so a refresh before the first load, or after it
                    // failed, still has a list to insert into.
                    if (userNoticeMappings == null) userNoticeMappings = new ArrayList<CgUserNoticeMapping>();
                    // When rows exist, the first row's uid is sent; with an empty list no uid
                    // parameter is sent at all.
                    if (userNoticeMappings.size() > 0) params.put("uid", userNoticeMappings.get(0).getUid());
                    params.put("account", myApplication.getUser("cg_user").getAccount());
                    params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
                    params.put("pageSize", (ScreenResolutionUtil.get(MyNoticeStudentActivity.this).heightPixels / DipUtil.dip2px(MyNoticeStudentActivity.this, 50.0F)) + 1);
                    params.put("sign", Signature.getSignatureByDES(params));
                    String str = new HTTPUtil(MyNoticeStudentActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainname() + "/notice/getNotice.app", params, "utf-8");
                    Page p = gson.fromJson(str, Page.class);
                    List<CgUserNoticeMapping> pageMappings = gson.fromJson(p.getData(), new TypeToken<List<CgUserNoticeMapping>>() {
                    }.getType());
                    if (pageMappings != null && pageMappings.size() > 0) {
                        // Inserting at index 0 keeps the new results above the existing rows;
                        // message 4 then rebinds the whole list.
                        userNoticeMappings.addAll(0, pageMappings);
                    }
                    Message message = new Message();
                    message.what = 4;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Outside the try, so the refresh animation ends on success and failure alike;
                // this task sends no -22.
                handler.sendEmptyMessage(-1);
            }
        }));

    }

    /**
     * Called from the scroll listener. Several idle-at-bottom events in a row start one request,
     * because isPaging stays true until the worker's -22 message is handled.
     */
    private synchronized void toPage() {
        if (isPaging) return;
        isPaging = true;
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("account", myApplication.getUser("cg_user").getAccount());
                    params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
                    // The offset is the number of rows already held; for example, 13 loaded rows
                    // send page=13 and the result is appended after them.
                    params.put("page", userNoticeMappings.size());
                    params.put("pageSize", (ScreenResolutionUtil.get(MyNoticeStudentActivity.this).heightPixels / DipUtil.dip2px(MyNoticeStudentActivity.this, 50.0F)) + 1);
                    params.put("sign", Signature.getSignatureByDES(params));
                    String str = new HTTPUtil(MyNoticeStudentActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName() + "/notice/getNotice.app", params, "utf-8");
                    page = gson.fromJson(str, Page.class);
                    List<CgUserNoticeMapping> pageMappings = gson.fromJson(page.getData(), new TypeToken<List<CgUserNoticeMapping>>() {
                    }.getType());
                    // An empty or missing page leaves the list unchanged, but message 4 is still
                    // sent and rebinds it.
                    if (pageMappings != null && pageMappings.size() > 0) userNoticeMappings.addAll(pageMappings);

                    Message message = new Message();
                    message.what = 4;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, network or parsing, shows a fixed toast text through message
                    // -2.
                    Message message = new Message();
                    message.what = -2;
                    message.getData().putString("value", "服务器无响应");
                    handler.sendMessage(message);
                }
                handler.sendEmptyMessage(-1);

                // Sent after message 4, so the scroll position is restored only after the new
                // adapter is in place.
                handler.sendEmptyMessage(-22);
            }
        }));


    }

    private class myOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, with first visible 5 and 8 rows visible, lastItem is 12 and startItem
            // is 6.
            lastItem = firstVisibleItem + visibleItemCount - 1;
            startItem = firstVisibleItem + 1;

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {


            switch (scrollState) {

                // 当不滚动时
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                    // Child index of the last adapter row; getChildAt returns null unless that row
                    // is on screen. For example, with 20 rows and first visible 12, it asks for
                    // child 7, which exists only when at least 8 rows are shown.
                    View c = view.getChildAt(view.getCount() - 1 - view.getFirstVisiblePosition());
                    if (c != null) {
                        int bottom = c.getBottom();
                        // 判断是否滚动到底部
                        if (bottom - view.getHeight() < 40) {
                            toPage();

                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1, which ReplyNoticeActivity sets after a successful reply, reloads the list
        // from the first page.
        switch (resultCode) {
            case 1:
                initData();
                break;
        }

    }
}
