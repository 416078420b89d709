/*
 * Lets a signed-in user submit a leave request: a radio group picks the type, two date-then-time
 * dialog chains fill the start and end fields, and a button checks the form and posts it from a
 * pool thread. The picker callbacks write the shared year, month, day, hour and minute fields and
 * then post a message, and the main-thread handler turns those fields into text and Dates. The
 * start chain must set time1 before the end chain will open. A server reply of "1" closes the
 * screen with result code 1; any other reply is shown as a toast.
 */
package com.example.ezh.leave;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgLeave;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ApplyLeaveActivity extends MyActivity {
	private TextView et_start_time;
	private TextView et_end_time;
	private EditText et_cause;
	private Button bt_apply;
	private RadioGroup rg_leave;
	private String leave_type;
	private CgLeave leave;
	private String selectDate;
	private String selectDate1;
	/**
	 * Scratch fields shared by the pickers and the handler. Each chain resets them to the current
	 * clock, its callbacks overwrite them, and the handler reads them, so month already holds the
	 * 1-based month when it is formatted.
	 */
	private int year,month,day,hour,minute;
	/**
	 * time1 and time2 are the parsed start and end times. time1 being non-null is what unlocks the
	 * end picker.
	 */
	private Date time1;
	private Date time2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		if (myApplication.getUser("cg_user") == null) this.gotoLogin();
		this.setContentView(R.layout.activity_apply_leave);
		initView();
		// The handler is created after the views exist but before any dialog or request can post
		// to it.
		initHandler();
	}
	private Handler handler;
	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// The text is built without zero padding, so hour 9 and minute 5 give "9:5".
					// The parse below still accepts it because SimpleDateFormat numeric fields
					// take fewer digits when parsing.
					et_start_time.setText(year+"-"+month+"-"+day+" "+hour+":"+minute);
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					try {
						time1 = df.parse((String) et_start_time.getText());
						Log.i("time1", "time1"+"---------------"+String.valueOf(time1));
						// If an end time is already shown and it now falls before the new start,
						// it is cleared and a toast says the start may not be later than the end,
						// so the pair never stays reversed.
						if (et_end_time.length() > 0 && df.parse(et_end_time.getText().toString()).before(time1)) {
							et_end_time.setText("");
							Toast.makeText(ApplyLeaveActivity.this, "开始时间不能大于结束时间", Toast.LENGTH_LONG).show();
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					break;
				case 1:
					selectDate1 = year+"-"+month+"-"+day+" "+hour+":"+minute;
					DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
					try {
						time2 = df1.parse(selectDate1);
						Log.i("time2", "time2"+"---------------"+String.valueOf(time2));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// The end text is written only when the end is equal to or after time1.
					// Otherwise the field keeps its old value and a toast is shown. For example, a
					// start of 10:30 and an end of 10:00 on the same day give a negative
					// difference and are rejected.
					if (time1!=null) {
						if ((time2.getTime()-time1.getTime())>=0) {
							et_end_time.setText(year+"-"+month+"-"+day+" "+hour+":"+minute);
						} else {
							Toast.makeText(ApplyLeaveActivity.this, "开始时间不能大于结束时间", Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Sent by initData when the server answers "1". Result code 1 tells the calling
				// screen that a leave was added.
				case 2:
					setResult(1);
					finish();
					break;
					// Shows the text the worker stored under "value": either the server's reply or
					// the no-response message.
					case -1:
						Toast.makeText(ApplyLeaveActivity.this, msg.getData().getString("value"), Toast.LENGTH_LONG).show();
						break;
				}
			};
		};
	}
	public void gotoSelectTime(View v) {
		synchronized (v) {
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			// Calendar.MONTH is 0-based, which is what DatePickerDialog expects for its initial
			// month. onDateSet then stores monthOfYear+1, so picker month 2 becomes 3.
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
			new DatePickerDialog(ApplyLeaveActivity.this, new DatePickerDialog.OnDateSetListener() {
				// k lets only the first onDateSet of this dialog act, so a repeated callback
				// cannot open a second time picker.
				boolean k = true;
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if (k) {
						k = false;
						ApplyLeaveActivity.this.year = year; 
						month = monthOfYear+1;
						day = dayOfMonth;
						selectDate = year+"-"+month+"-"+day+" "+hour+":"+minute;
						// The time picker opens only after the date is stored, and it starts from
						// the hour and minute read when the chain began.
						showTimePickerDialog();
					}
				}
			}, year, month, day).show();
		}
	}
	private void showTimePickerDialog() {
		new TimePickerDialog(ApplyLeaveActivity.this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				hour = hourOfDay;
				ApplyLeaveActivity.this.minute = minute;
				// Hands off to handler case 0, which formats and parses the start time on the main
				// thread.
				handler.sendEmptyMessage(0);
			}
		}, hour, minute, true).show();
	}
	public void gotoSelectTime1(View v) {
		// The end chain is refused until a start time has been parsed, because case 1 compares the
		// end against time1.
		if (time1 != null) {
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
			new DatePickerDialog(ApplyLeaveActivity.this, new DatePickerDialog.OnDateSetListener() {
				boolean k = true;
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if (k) {
						k = false;
						ApplyLeaveActivity.this.year = year; 
						month = monthOfYear+1;
						day = dayOfMonth;
						selectDate = year+"-"+month+"-"+day+" "+hour+":"+minute;
						showTimePickerDialog1();
					}
				}
			}, year, month, day).show();
		} else {
			Toast.makeText(ApplyLeaveActivity.this, "请选择开始时间", Toast.LENGTH_LONG).show();	
		}
	}
	private void showTimePickerDialog1() {
		new TimePickerDialog(ApplyLeaveActivity.this,  new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				hour = hourOfDay;
				ApplyLeaveActivity.this.minute = minute;
				// Hands off to case 1, which accepts the end only if it is not before time1.
				handler.sendEmptyMessage(1);
			}
		}, hour, minute, true).show();
	}
	private void initView() {
		rg_leave = (RadioGroup) findViewById(R.id.rg_leave);
		rg_leave.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The three radio buttons map to the type codes "0", "1" and "2", which are sent
				// as the type parameter.
				if (checkedId == R.id.rb_leave1) {
					leave_type = "0";
				} else if (checkedId == R.id.rb_leave2) {
					leave_type = "1";
				} else if (checkedId == R.id.rb_leave3) {
					leave_type = "2";
				}
				// clearCheck reports -1. The resulting empty type then fails the first check on
				// submit.
				if (checkedId == -1) {
					leave_type = "";	
				}
				
			}
		});
		et_start_time = (TextView) findViewById(R.id.leave_start_time);
		et_end_time = (TextView) findViewById(R.id.leave_end_time);
		et_cause = (EditText) findViewById(R.id.et_reason);
		bt_apply = (Button) findViewById(R.id.student_leave_agreement);
		bt_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order and stop at the first empty field, so a tap shows at
				// most one toast.
				if (TextUtils.isEmpty(leave_type)){
					Toast.makeText(ApplyLeaveActivity.this, "请选择请假类型", Toast.LENGTH_LONG).show();	
				} else if (TextUtils.isEmpty(et_start_time.getText().toString())) {
					Toast.makeText(ApplyLeaveActivity.this, "请选择开始时间", Toast.LENGTH_LONG).show();	
				} else if (TextUtils.isEmpty(et_end_time.getText().toString())) {
					Toast.makeText(ApplyLeaveActivity.this, "请选择结束时间", Toast.LENGTH_LONG).show();		
				} else if (TextUtils.isEmpty(et_cause.getText().toString())) {
					Toast.makeText(ApplyLeaveActivity.this, "请输入请假理由", Toast.LENGTH_LONG).show();	
				} else {
					initData();
				}
			}
		});
	}
	private void initData() {
		// The request runs on a pool thread. Results come back only as handler messages, so the
		// toasts and finish() run on the main thread.
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<>();
					params.put("account", myApplication.getUser("cg_user").getAccount());
					// The stored password is decrypted with one key and re-encrypted with another
					// before it is sent.
					params.put("password",DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
					params.put("type", leave_type);
					params.put("startTimestr",et_start_time.getText().toString());
					params.put("endTimestr",et_end_time.getText().toString());
					params.put("reason",et_cause.getText().toString());
					// sign is computed from the map before it is added, so it covers every other
					// parameter and must stay the last entry put.
					params.put("sign", Signature.getSignatureByDES(params));
					HTTPUtil httpUtil = new HTTPUtil(ApplyLeaveActivity.this);
					String res = httpUtil.sendPOSTRequestAutoSession(URLUtil.getDomainname() + "/leave/addLeave.app", params, "utf-8");
					// Only the exact reply "1" counts as success. Any other body is shown as-is.
					if (res.equals("1")) {
						handler.sendEmptyMessage(2);
					} else {
						Message msg = new Message();
						msg.what = -1;
						msg.getData().putString("value", res);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = -1;
					msg.getData().putString("value", "服务器无响应");
					handler.sendMessage(msg);
				}
			}
		}));
	}
	
}
