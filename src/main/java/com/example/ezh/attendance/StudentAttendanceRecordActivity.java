/*
 * Lists one student's attendance records a page at a time, with deletion and a date filter.
 * onCreate reads the "user" extra, and initData fetches the first page into objs and page. Message
 * 4 then rebuilds the AttendanceView list and the adapter, picking a row layout by each record's
 * type. Scrolling to the bottom calls toPage, which fetches the next page, puts the older rows in
 * front of it and rebuilds the list; -22 then re-enables paging and restores the scroll position.
 * deleteSelf confirms and posts a delete, and a reply of "1" reloads through message 3. Picking a
 * date in CalendarActivity stores selectDate and reloads.
 */
package com.example.ezh.attendance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.CalendarActivity;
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
import com.example.ezh.entity.CgUser;
import com.example.ezh.entity.view.AttendanceView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentAttendanceRecordActivity extends MyActivity {
	private MySimpleAdapterVariableTemplate adapter;
	private ListView listview;
	private Handler handler;
	/**
	 * Raw rows from the server; each row needs at least six entries, because message 4 reads
	 * obj[0] through obj[5].
	 */
	private List<Object[]> objs;
	private List<AttendanceView> attendances;
	private CgUser user;
	private String selectDate;
	/**
	 * Maps a record's "type" value to the layout used for its row.
	 */
	private Map<Object, Integer> itemf;
	/**
	 * Set by toPage and cleared only by message -22, so at most one page request is in flight at a
	 * time.
	 */
	private boolean isPaging;

	/**
	 * The row's id is found in the clicked view's grandparent, and the view's tag is sent as
	 * "type". The request runs only after the user confirms.
	 */
	public void deleteSelf(View view) {
		
		View vp = ((View) view.getParent());
		final TextView idview = (TextView) ((View) vp.getParent())
				.findViewById(R.id.student_attendance_id);
		final String id = idview.getText().toString();
		// The tag must hold an integer string; otherwise the parse throws before the dialog opens.
		final int tag = Integer.valueOf(view.getTag().toString());
		new AlertDialog.Builder(this)
				.setTitle("确认要删除该记录吗？")
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ThreadExecutorUtil.getPool().execute(
										new Thread(new Runnable() {

											@Override
											public void run() {
												try {
													HashMap<String, Object> params = new HashMap<String, Object>();
													params.put(
															"account",
															myApplication
																	.getUser(
																			"cg_user")
																	.getAccount());
													params.put(
															"password",
															DesUtil.encryptRandom(
																	DesUtil.decryptRandom(
																			myApplication
																					.getUser(
																							"cg_user")
																					.getPassword(),
																			"00001111"),
																	"321cvcxa"));
													params.put("id", id);
													params.put("type", tag);
													params.put("sign", Signature.getSignatureByDES(params));
													String result = new HTTPUtil(
															StudentAttendanceRecordActivity.this)
															.sendPOSTRequestAutoSession(
																	URLUtil.getDomainname()
																			+ "/attendance/deleteAttendance.app",
																	params,
																	"utf-8");
													// Only the exact reply "1" counts as success and
													// reloads the list through message 3; any other
													// reply is toasted.
													if (result.equals("1")) {
														handler.sendEmptyMessage(3);
													} else {
														Message message = new Message();
														message.getData()
																.putString(
																		"value",
																		result);
														message.what = -2;
														handler.sendMessage(message);
													}
												} catch (Exception e) {
													e.printStackTrace();
												} finally {
													// -1 is sent in every case; this handler has no case
													// for it.
													handler.sendEmptyMessage(-1);
												}
											}
										}));
							}
						})
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -2:
					Toast.makeText(StudentAttendanceRecordActivity.this,
							msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// After a delete the list is reloaded from the first page, which replaces objs
					// with fresh data.
					initData();
					break;
				case 4:
					try {
						// Item layout chosen by the record's "type" value
						itemf = new HashMap<Object, Integer>();
						// Types -1, 1 and 2 each get their own layout; layout 0 is also passed
						// below as the default template.
						itemf.put(-1, R.layout.item_student_attendance_record_0);
						itemf.put(1, R.layout.item_student_attendance_record_1);
						itemf.put(2, R.layout.item_student_attendance_record_2);

						attendances = new ArrayList<AttendanceView>();
						// The list is rebuilt from all of objs each time, so after paging the
						// adapter holds every page loaded so far.
						for (Object[] obj : objs) {
							AttendanceView av = new AttendanceView(obj[0],
									obj[1], obj[2], obj[3], obj[4], obj[5]);
							attendances.add(av);
						}
						adapter = new SimpleAdapterUtil()
								.getbindAdapter(
										StudentAttendanceRecordActivity.this,
										attendances,
										listview,
										R.layout.item_student_attendance_record_0,
										new int[] {
												R.id.student_attendance_id,
												R.id.student_attendance_type,
												R.id.student_attendance_time,
												R.id.student_attendance_latitude,
												R.id.student_attendance_longitude,
												R.id.student_attendance_address },
										new String[] { "id", "type", "addtime",
												"latitude", "longitude",
												"address" }, "type", itemf);
						listview.setAdapter(adapter);
						// The page value becomes the number of rows loaded, and toPage sends it as
						// "page"; for example, after 12 rows the next request sends page=12.
						page.setPage(attendances.size());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case -22:
					// Paging is re-enabled only here, and the list jumps to startItem, the first
					// visible position plus one, so the view returns near where it was after the
					// adapter is replaced.
					isPaging = false;
					listview.setSelection(startItem);
					break;
				default:
					break;
				}
			}

		};

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_student_attendance_record);
		// The extra must be a CgUser; its id is sent as "userId" on every load and page request.
		this.user = (CgUser) getIntent().getSerializableExtra("user");
		initHandler();
		initView();
		initData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		// Result code 1 from the calendar is expected to carry a "date" extra; the new date
		// becomes the filter for this load and for later pages.
		case 1: {
			selectDate = data.getStringExtra("date");
			initData();
			break;
		}
		default:
			break;
		}
	}

	public void gotoCalendar(View view) {
		// When a date has already been picked, it is passed to the calendar as the "date" extra.
		if (selectDate != null) {
			Intent in = new Intent(this, CalendarActivity.class).putExtra(
					"date", selectDate);
			startActivityForResult(in, 1);
		} else {
			Intent in = new Intent(this, CalendarActivity.class);
			startActivityForResult(in, 1);
		}
	}

	private void initData() {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (objs != null) {
						objs = new ArrayList<Object[]>();
					}
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("account", myApplication.getUser("cg_user")
							.getAccount());
					params.put("password", DesUtil.encryptRandom(DesUtil
							.decryptRandom(myApplication.getUser("cg_user")
									.getPassword(), "00001111"), "321cvcxa"));
					// The date filter is left out of the request until the user picks a date.
					if (selectDate != null) {
						params.put("date", selectDate);
					}
					params.put("userId", user.getId());
					// Enough items to fill one screen of 200dp rows
					params.put(
							"pageSize",
							ScreenResolutionUtil.get(
									StudentAttendanceRecordActivity.this).heightPixels
									/ DipUtil
											.dip2px(
													StudentAttendanceRecordActivity.this,
													200.0F) + 1);
					params.put("sign", Signature.getSignatureByDES(params));
					String result = new HTTPUtil(
							StudentAttendanceRecordActivity.this)
							.sendPOSTRequestAutoSession(URLUtil.getDomainname()
									+ "/attendance/getStudentAttendance.app",
									params, "utf-8");
					// The reply is parsed as a Page, whose data is then parsed as a list of row
					// arrays; this load replaces objs with the first page only.
					page = gson.fromJson(result, Page.class);
					objs = gson.fromJson(page.getData(),
							new TypeToken<List<Object[]>>() {
							}.getType());
					handler.sendEmptyMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// -1 is sent whether or not the load worked; the handler ignores it.
					handler.sendEmptyMessage(-1);
				}
			}
		}));
	}

	private void initView() {
		listview = (ListView) this.findViewById(R.id.listview);
		listview.setOnScrollListener(new myOnScrollListener());
	}

	private class myOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// These are updated on every scroll event; startItem is what message -22 scrolls back
			// to.
			lastItem = firstVisibleItem + visibleItemCount - 1;
			startItem = firstVisibleItem + 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Load the next page once the last item is near the bottom
				View c = view.getChildAt(view.getCount() - 1
						- view.getFirstVisiblePosition());
				if (c != null) {
					int bottom = c.getBottom();
					// A page is requested when the last row's bottom edge is less than 40 pixels
					// below the list's bottom, including when it sits above it.
					if ((bottom - view.getHeight()) < 40) {
						toPage();
					}
				}
				break;
			}
		}

	}

	/**
	 * The method is synchronized and returns at once while isPaging is true, so repeated idle
	 * events near the bottom start only one request.
	 */
	private synchronized void toPage() {
		if (isPaging) return;
		isPaging = true;
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("account", myApplication.getUser("cg_user")
							.getAccount());
					params.put("password", DesUtil.encryptRandom(DesUtil
							.decryptRandom(myApplication.getUser("cg_user")
									.getPassword(), "00001111"), "321cvcxa"));
					// "page" is the row count that message 4 stored, so the server receives how
					// many rows the list already holds.
					params.put("page", page.getPage());
					if (selectDate != null) {
						params.put("date", selectDate);
					}
					params.put("userId", user.getId());
					// Integer division gives one more item than fully fits on a screen of 200dp
					// rows; for example, if 200dp is 600px, a 1920px screen gives 1920 / 600 = 3,
					// plus 1 = 4.
					params.put(
							"pageSize",
							ScreenResolutionUtil.get(
									StudentAttendanceRecordActivity.this).heightPixels
									/ DipUtil
											.dip2px(
													StudentAttendanceRecordActivity.this,
													200.0F) + 1);
					params.put("sign", Signature.getSignatureByDES(params));
					String result = new HTTPUtil(
							StudentAttendanceRecordActivity.this)
							.sendPOSTRequestAutoSession(URLUtil.getDomainName()
									+ "/attendance/getStudentAttendance.app",
									params, "utf-8");
					page = gson.fromJson(result, Page.class);
					List<Object[]> pageObjs = gson.fromJson(page.getData(),
							new TypeToken<List<Object[]>>() {
							}.getType());
					// New rows go after the rows already loaded. An empty or missing page leaves
					// objs as it was, and message 4 still rebuilds the same list.
					if (pageObjs != null && pageObjs.size() > 0) {
						pageObjs.addAll(0, objs);
						objs = pageObjs;
					}
					Message msg = new Message();
					msg.what = 4;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// A failure shows a fixed no-response toast, and paging is still re-enabled by
					// the -22 below.
					Message message = new Message();
					message.getData().putString("value", "服务器无响应");
					message.what = -2;
					handler.sendMessage(message);
				}

				// This is sent after both success and failure, so isPaging is always cleared once
				// the request ends.
				handler.sendEmptyMessage(-22);
			}
		}));
	}
}
