/*
 * Shows one attendance entry for a roll call, either as an absence or as a sign-in. onCreate reads
 * "id" and "userId" from the intent, finds the views and calls getData. getData posts a signed
 * request on a pool thread and picks the entity type to parse into from the text of the reply.
 * When a record parses, the handler receives 4 and initBindData fills the views from whichever
 * record is set. If neither type parses, the raw reply is toasted through -1.
 */
package com.example.ezh.attendance;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgAbsenceFromDuty;
import com.example.ezh.entity.CgBeOutOnDuty;

import java.util.HashMap;

public class ShowAttendanceActivity extends MyActivity {
	private TextView show_attendance_curriculumname;
	private TextView show_attendance_teacher_name;
	private TextView show_attendance_text;
	private TextView show_attendance_starttime;
	private TextView show_attendance_endtime;
	private TextView show_attendance_username;
	private TextView show_attendance_signtime;
	private TextView show_attendance_address;
	private ImageView show_attendance_tag;
	private Handler handler;

	/**
	 * Sent as "id" on every request; userId is sent only when the current user's type is not 0.
	 */
	private String id;
	private String userId;

	/**
	 * At most one of these two records is expected to be set by getData; initBindData checks each
	 * for null.
	 */
	private CgAbsenceFromDuty absenceFromDuty;
	private CgBeOutOnDuty beOutOnDuty;

	private void initView() {
		show_attendance_tag = (ImageView) findViewById(R.id.show_attendance_tag);
		show_attendance_text = (TextView) findViewById(R.id.show_attendance_text);
		show_attendance_curriculumname = (TextView) findViewById(R.id.show_attendance_curriculumname);
		show_attendance_teacher_name = (TextView) findViewById(R.id.show_attendance_teacher_name);
		show_attendance_starttime = (TextView) findViewById(R.id.show_attendance_starttime);
		show_attendance_endtime = (TextView) findViewById(R.id.show_attendance_endtime);
		show_attendance_username = (TextView) findViewById(R.id.show_attendance_username);
		show_attendance_signtime = (TextView) findViewById(R.id.show_attendance_signtime);
		show_attendance_address = (TextView) findViewById(R.id.show_attendance_address);
	}

	/**
	 * The absence branch hides the tag image and shows fixed placeholders for sign time and
	 * address. The sign-in branch shows the tag and fills both from the record. If both records
	 * were set, the sign-in values would win because that branch runs second. Any exception, such
	 * as a null nested roll call or curriculum, is caught with nothing logged, so the views
	 * already filled keep their values.
	 */
	private void initBindData() {
		try {
			if (absenceFromDuty != null) {
				show_attendance_tag.setVisibility(View.GONE);
				show_attendance_text.setText("未签到");
				show_attendance_curriculumname.setText(absenceFromDuty
						.getRollCall().getCurriculum().getCurriculumName());
				// The teacher's name is shown with a leading "@".
				show_attendance_teacher_name.setText("@"
						+ absenceFromDuty.getRollCall().getCurriculum()
								.getTeacherUser().getName());
				show_attendance_starttime.setText("点名时间："
						+ absenceFromDuty.getRollCall().getAddtime());
				show_attendance_endtime.setText("结束时间："
						+ absenceFromDuty.getRollCall().getEndtime());
				// The user shown is the one on the record, which for a type-0 viewer is the
				// account holder.
				show_attendance_username.setText(absenceFromDuty.getUser()
						.getName());
				show_attendance_signtime.setText("无");
				show_attendance_address.setText("无");
			}
			if (beOutOnDuty != null) {
				show_attendance_tag.setVisibility(View.VISIBLE);
				show_attendance_text.setText("已签到");
				show_attendance_curriculumname.setText(beOutOnDuty
						.getRollCall().getCurriculum().getCurriculumName());
				show_attendance_teacher_name.setText("@"
						+ beOutOnDuty.getRollCall().getCurriculum()
								.getTeacherUser().getName());
				show_attendance_starttime.setText("点名时间："
						+ beOutOnDuty.getRollCall().getAddtime());
				show_attendance_endtime.setText("结束时间："
						+ beOutOnDuty.getRollCall().getEndtime());
				show_attendance_username
						.setText(beOutOnDuty.getUser().getName());
				show_attendance_signtime.setText(beOutOnDuty.getAddtime());
				show_attendance_address.setText(beOutOnDuty.getAddress());
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 4:
					// Runs on the main thread, so the views can be set here and not on the worker.
					initBindData();
					break;
				case -1:
					Toast.makeText(ShowAttendanceActivity.this, msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}

		};

	}

	private void getData() {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// A type-0 user sends their own account and re-encrypted password. Any other
					// type sends only the userId from the intent, so for example a type-1 user
					// sends userId, id and sign.
					if (myApplication.getUser("cg_user").getType() == 0) {
						params.put("account", myApplication
								.getUser("cg_user").getAccount());
						params.put("password", DesUtil
								.encryptRandom(
										DesUtil.decryptRandom(myApplication
												.getUser("cg_user").getPassword(),
												"00001111"), "321cvcxa"));
					} else {
						params.put("userId", userId);
					}
					params.put("id", id);
					// The signature is computed last, over whichever keys the branch above put.
					params.put("sign", Signature.getSignatureByDES(params));
					String result = new HTTPUtil(ShowAttendanceActivity.this)
							.sendPOSTRequestAutoSession(URLUtil.getDomainname()
									+ "/attendance/getAttendanceByRollCallId.app",
									params, "utf-8");
					// A null or empty reply sends nothing to the handler, so the screen stays
					// empty and no toast appears.
					if (result!=null&&result.length()>0) {
						
					
					// An absence record carries "addUserId", otherwise it is a sign-in record
					if (result.indexOf("addUserId") > 0) {
						// A parse failure leaves the field null, and the check below turns that
						// into a toast of the reply text.
						try {
							absenceFromDuty = gson.fromJson(result,
									CgAbsenceFromDuty.class);
						} catch (Exception e) {
						}
					} else {
						try {
							beOutOnDuty = gson.fromJson(result,
									CgBeOutOnDuty.class);
						} catch (Exception e) {
						}
					}
					// A reply that fails to parse reaches the user through the -1 toast as the raw
					// text.
					if (absenceFromDuty == null && beOutOnDuty == null) {
						Message message = new Message();
						message.getData().putString("value", result);
						message.what = -1;
						handler.sendMessage(message);
					} else {
						handler.sendEmptyMessage(4);
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_show_attendance);
		// The handler is created before getData starts, because the worker thread posts to it as
		// soon as the reply arrives.
		initHandler();
		// The extras are read before getData runs so that the worker thread sees both values.
		id = getIntent().getStringExtra("id");
		userId = getIntent().getStringExtra("userId");
		initView();
		getData();
	}
}
