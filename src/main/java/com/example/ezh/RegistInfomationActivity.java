/*
 * Drives a two-step student information form: the user fills in the fields, next() has the server
 * check them, and register() then submits them with an SMS verification code. onCreate builds the
 * main-thread handler first, then binds the views, loads the school list and attaches the spinner
 * and radio listeners. Every network call runs on ThreadExecutorUtil's pool and reports back only
 * through handler messages, so all widget changes happen on the main thread. Message 400 moves the
 * form into its second step by disabling the inputs in views and showing the code row, and back()
 * reverses that.
 */
package com.example.ezh;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.Utils.CheckUtil;
import com.example.ezh.Utils.DateTimePickDialogUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.ImageUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgSchool;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistInfomationActivity extends MyActivity {

	/**
	 * Main-thread handler that all background tasks post to. It must exist before initview() and
	 * getSchoolData() start their threads, which is why onCreate calls inithandler() first.
	 */
	private Handler handler;
	
	private EditText name; //姓名
	private EditText idcard;//身份证
	private EditText graduateshcool;//毕业学校
	private RadioGroup sex;//性别单选组
	/**
	 * Set by the sex radio listener: "0" for man, "1" for women. It stays null until the user
	 * picks one, and validation rejects null.
	 */
	private String textsex;//选中的性别
	private RadioGroup isliveinshcool;//是否住校单选组
	/**
	 * Set by the live-in-school radio listener: "1" for yes, "0" for no. It is null until the user
	 * chooses.
	 */
	private String textislive;//是否住校
	private Spinner school;//就读学校
	/**
	 * Row chosen in the school spinner. Position 0 is the placeholder CgSchool whose name
	 * validation compares against "请选择就读学校".
	 */
	private CgSchool selectSchool;//选中的就读学校
	private TextView brithday;//生日
	private RadioButton man;
	private RadioButton women;
	private RadioButton yes;
	private RadioButton no;
	private EditText multiracial; //民族
	private EditText nativeprace;//籍贯
	private Spinner residenceType;//户口性质
	/**
	 * Row view of the residence spinner, captured from getSelectedView() when next() or register()
	 * runs. Its text is what gets validated and sent.
	 */
	private TextView residenceTypeTV;
	private EditText residenceAddress;//户口所在地
	private EditText contactsphone;//手机号码
	private EditText contactsaddress;//通信地址
	private EditText contactspostcode;//邮政编码
	private EditText registinfo_code;//验证码
	private Spinner politicalInfo;//政治面貌
	/**
	 * Row view of the political spinner, captured the same way as residenceTypeTV.
	 */
	private TextView politicalInfoTV;
	private EditText parentphone;//家长电话
	private EditText remarkInfo;//备注信息
	private EditText registinfo_schoolMajor;//学校专业
	private EditText registinfo_schoolTime;//入学年份
	private List<CgSchool> schools;
	private LinearLayout codeLayout;
	private Button codeView;
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Today's date formatted as year年month月day日, used as the starting value of the birthday
	 * picker.
	 */
	private String now_time ;	
	private Bitmap registinfo_Bitmap;
	/**
	 * Inputs that message 400 disables for the second step and back() re-enables. registinfo_code
	 * is not added, so the code field stays editable while the others are locked.
	 */
	private List<View> views; 
	/**
	 * Button passed to the last next() call. Message 400 walks up from it to find the enclosing
	 * ScrollView.
	 */
	private View view;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setSelfThis(this);
	        // The layout must be set before initview() calls findViewById.
	        setContentView(R.layout.activity_registinformation);
	        inithandler();
	        
	         Calendar c = Calendar.getInstance();
		 	 mYear = c.get(Calendar.YEAR);
		 	 mMonth = c.get(Calendar.MONTH);
		 	 mDay = c.get(Calendar.DAY_OF_MONTH);
		 	 // Calendar.MONTH is zero-based, so month index 2 is shown as 3月.
		 	 now_time = mYear + "年" + (mMonth+1) + "月" + mDay + "日";
		 	 views=new ArrayList<View>(); 
	        initview();
	        getSchoolData();
	        lister();  
	    }
	 
	 /**
	  * Looks up each form widget, stores it in its field and adds every one except registinfo_code
	  * to views. It also starts a background fetch of a fresh session id and an image code.
	  */
	 private void initview() {
		 	name = (EditText)findViewById(R.id.registinfo_name);//姓名
		 	views.add(name);
		 	idcard = (EditText)findViewById(R.id.registinfo_idcard);//身份证
		 	views.add(idcard);
		 	graduateshcool = (EditText)findViewById(R.id.registinfo_graduateshcool);//毕业学校
		 	views.add(graduateshcool);
		 	multiracial = (EditText)findViewById(R.id.registinfo_multiracial);//民族
		 	views.add(multiracial);
		 	nativeprace = (EditText)findViewById(R.id.registinfo_nativeprace);//籍贯
		 	views.add(nativeprace);
		 	residenceType = (Spinner)findViewById(R.id.registinfo_residenceType);//户口性质
		 	views.add(residenceType);
		 	residenceAddress = (EditText)findViewById(R.id.registinfo_residenceAddress);//户口所在地
		 	views.add(residenceAddress);
		 	contactsphone = (EditText)findViewById(R.id.registinfo_contactsphone);//手机号码
		 	views.add(contactsphone);
		 	contactsaddress = (EditText)findViewById(R.id.registinfo_contactsaddress);//通信地址
		 	views.add(contactsaddress);
		 	contactspostcode = (EditText)findViewById(R.id.registinfo_contactspostcode);//邮政编码
		 	views.add(contactspostcode);
		 	politicalInfo=(Spinner)findViewById(R.id.registinfo_politicalInfo);//政治面貌
		 	views.add(politicalInfo);
		 	school =(Spinner)findViewById(R.id.registinfo_schoolinfo);//就读信息
		 	views.add(school);
		 	brithday=(TextView)findViewById(R.id.registinfo_brithday);//出生年月
		 	views.add(brithday);
		 	sex=(RadioGroup)findViewById(R.id.registinfo_sex);//性别
		 	views.add(sex);
		 	isliveinshcool=(RadioGroup)findViewById(R.id.registinfo_liveinshcool);//是否住校
		 	views.add(isliveinshcool);
		 	man=(RadioButton)findViewById(R.id.registinfo_man);
		 	views.add(man);
		 	women=(RadioButton)findViewById(R.id.registinfo_women);
		 	views.add(women);
		 	yes=(RadioButton)findViewById(R.id.registinfo_liveinshcool_yes);
		 	views.add(yes);
		 	no=(RadioButton)findViewById(R.id.registinfo_liveinshcool_no);
		 	views.add(no);
		 	parentphone=(EditText)findViewById(R.id.registinfo_parentphone);
		 	views.add(parentphone);
		 	remarkInfo = (EditText)findViewById(R.id.registinfo_remark_info);
		 	views.add(remarkInfo);
		 	registinfo_code=(EditText)findViewById(R.id.registinfo_code);
		 	ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
		 			
		 		@Override
		 		public void run() {
		 			try {
		 				// A new session id is fetched and stored on myApplication before the image
		 				// request, so the image is requested with that session.
		 				String sessionId = HTTPUtil.getSessionID(URLUtil.getDomainName());
		 				myApplication.setSessionId(sessionId);
		 				byte[] b = ImageUtil.getImage(URLUtil.getDomainName()+"/main/registrarImageCode.app", myApplication.getSessionId());
		 				// decodeByteArray returns null if the bytes are not an image. An exception
		 				// here, such as from a null byte array, is only printed.
		 				registinfo_Bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		 				handler.sendEmptyMessage(99);
		 			} catch (Exception e) {
		 				e.printStackTrace();
		 			}
		 		}
		 		}));
		 	registinfo_schoolMajor=(EditText)findViewById(R.id.registinfo_schoolMajor);//入学专业
		 	registinfo_schoolTime=(EditText)findViewById(R.id.registinfo_schoolTime);//入学年份
		 	views.add(registinfo_schoolMajor);
		 	views.add(registinfo_schoolTime);
	 }
	
	 /**
	  * Loads the list of schools in the background. On success the parsed list goes into schools
	  * and message 111 fills the spinner; on any exception message 0 shows a "server did not
	  * respond" toast.
	  */
	 private void getSchoolData(){
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							HashMap<String,Object> params=new HashMap<String,Object>();
							// The request sends a fixed id of 1 along with a signature computed
							// from that map.
							params.put("id",1);
							try {
								params.put("sign",Signature.getSignatureByDES(params));
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							HTTPUtil util=new HTTPUtil(RegistInfomationActivity.this);
							String result=util.sendPOSTRequestAutoSession("http://203.0.113.10:80/ezhServer/user/getSchool.app", params, "utf-8");
							// Gson parses the response as a JSON array of CgSchool. The handler
							// for 111 then reads this field on the main thread.
							schools=gson.fromJson(result, new TypeToken<List<CgSchool>>() {}.getType());
							handler.sendEmptyMessage(111);
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.getData().putString("value", "服务器无响应");
							msg.what = 0;
							handler.sendMessage(msg);
						}
					}
				}));
				
	}
	 
	 /**
	  * Fills the two fixed-choice spinners and attaches the radio-group listeners that turn a
	  * checked button into the string codes kept in textsex and textislive.
	  */
	 private void lister(){
	 		String[] residenceItems = { "非农户口", "农业户口"};  
			ArrayAdapter<String>residenceAdapter = new ArrayAdapter<String>(this,R.layout.item_my_spinner, residenceItems);  
			residenceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
			// Both spinners use item_my_spinner rows. next() and register() cast the selected row
			// to TextView, so that layout's root has to stay a TextView.
			residenceType.setAdapter(residenceAdapter);  
			
	 		// These display strings are sent unchanged as politicalInfo, including the trailing
	 		// space in the third item.
	 		String[] politicalItems = { "群众", "团员", "党员 "};  
			ArrayAdapter<String>politicalAdapter = new ArrayAdapter<String>(this, R.layout.item_my_spinner,politicalItems);  
			politicalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
			politicalInfo.setAdapter(politicalAdapter);  
			 sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Compares against the button ids. A checked id that matches neither
						// button leaves textsex unchanged.
						if(checkedId==man.getId())
							textsex="0";
					else if(checkedId==women.getId())
						textsex="1";
				}
			});
			isliveinshcool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(checkedId==yes.getId())
							textislive="1";
					else if(checkedId==no.getId())
						textislive="0";
				}
			});
	 }
	 
	 /**
	  * Opens the date picker seeded with today's formatted date and hands it the birthday
	  * TextView.
	  */
	 public void dateChoice(View view) {
	    	DateTimePickDialogUtil dateTimePicKDialog=new DateTimePickDialogUtil(RegistInfomationActivity.this,now_time);
	    	dateTimePicKDialog.dateTimePicKDialog(brithday);
	    }
	 
	 /**
	  * Requests an SMS code for the entered phone number. The button is disabled and greyed at
	  * once so repeated taps do nothing while the request runs. It is re-enabled by message -120
	  * on failure or by 613 when the 60-second countdown ends.
	  */
	 public void getCode(View view) {
		 codeView=(Button)view;
		 codeView.setEnabled(false);
		 codeView.setBackgroundResource(R.drawable.shape_btn_bg_gray);
		 ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The session is renewed before the code request, so the code is tied to
						// the session id later used by register().
						String sessionId = HTTPUtil.getSessionID(URLUtil.getDomainName());
						myApplication.setSessionId(sessionId);
						
						// An empty phone field skips the request and reports "手机号码不能为空" through
						// -120, which also re-enables the button.
						if(contactsphone.getText()!=null&&contactsphone.getText().length()>=1) {
							HashMap<String,Object> params=new HashMap<String,Object>();
							params.put("phone", contactsphone.getText().toString());
							try {
								params.put("sign",Signature.getSignatureByDES(params));
								} catch (IOException e1) {
								e1.printStackTrace();
							}
							HTTPUtil util=new HTTPUtil(RegistInfomationActivity.this);
							String result = util.sendPOSTRequestAutoSession("http://203.0.113.10:80/ezhServer/main/getCode.app", params, "utf-8");
							// The server answers "1" on success, which starts the countdown
							// through 612. Any other text is shown as the toast message.
							if(!result.equals("1")){
								Message msg = new Message();
								Bundle bundle = msg.getData();
								bundle.putString("value", result);
								msg.what = -120;
								handler.sendMessage(msg);
								// Sent after -120, so the button is restored before the session is
								// reset; both messages run in the order they were queued.
								handler.sendEmptyMessage(-100);
							}else
								handler.sendEmptyMessage(612);
						}else {
							Message msg = new Message();
							Bundle bundle = msg.getData();
							bundle.putString("value", "手机号码不能为空");
							msg.what = -120;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.getData().putString("value", "服务器无响应");
						msg.what = -120;
						handler.sendMessage(msg);
					}
				}
				}));
	    }
		
	    /**
	     * Current countdown thread. It is only read or replaced inside handleMessage, so it is
	     * touched on the main thread.
	     */
	    private Thread timeCodeT;
		private void inithandler(){
			// The no-argument Handler constructor binds to the looper of the calling thread, here
			// the main thread from onCreate.
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg){
					// getData() returns an empty Bundle when nothing was set, so cases without a
					// "value" entry get null from getString.
					Bundle data=msg.getData();
					switch (msg.what) {
					case 0:
						Toast.makeText(RegistInfomationActivity.this, "错误："+data.getString("value"), Toast.LENGTH_SHORT).show();
						break;
					// Sent by register() when the server answers "1". The activity closes after
					// the toast.
					case 1:
						Toast.makeText(RegistInfomationActivity.this, "信息已经提交，请等待审核", Toast.LENGTH_SHORT).show();
						finish();
						break;
					case 111:
						try {
							CgSchool sc=new CgSchool();
							sc.setSchoolName("请选择就读学校");
							// Inserts a placeholder at index 0 so spinner positions match list
							// indexes. If the parsed list is null, add throws, the exception is
							// printed, and the spinner gets no adapter.
							schools.add(0, sc);
							// Binds each CgSchool's schoolName and id to the two TextViews of
							// item_school_spinner.
							school.setAdapter(new SimpleAdapterUtil().bind(RegistInfomationActivity.this,
									schools,
									null,
									R.layout.item_school_spinner,
									new int[]{R.id.school_name,R.id.school_id},
									new String[]{"schoolName","id"}));
							school.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> parent,
										View view, int position, long id) {
									// The spinner was built from this same list, so position
									// indexes it directly. Selecting row 0 stores the placeholder.
									selectSchool = schools.get(position);
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {
								
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case -100:
						resetSessionId();
						break;
					// End of the countdown: restores the button's label, colour and enabled state
					// and drops the thread reference.
					case 613:
						codeView.setEnabled(true);
						codeView.setText("获取验证码");
						codeView.setBackgroundResource(R.drawable.shape_btn_bg_blue);
						if(timeCodeT!=null){
							timeCodeT.interrupt();
							timeCodeT=null;
						}
						break;
					// Any running countdown is interrupted before a new one starts, so only one
					// thread updates the button text.
					case 612:
						if(timeCodeT!=null)
							timeCodeT.interrupt();
						timeCodeT=new Thread(timeCodeR);
						timeCodeT.start();
						break;
					// Countdown tick: the button label becomes the text built in timeCodeR.
					case 614:
						codeView.setText(data.getString("value"));
						break;
					// Failure path of getCode(): restores the button and shows the error or server
					// text as a toast.
					case -120:
						codeView.setEnabled(true);
						codeView.setText("获取验证码");
						codeView.setBackgroundResource(R.drawable.shape_btn_bg_blue);
						Toast.makeText(RegistInfomationActivity.this, data.getString("value"),Toast.LENGTH_SHORT).show();
						break;
					// Sent when next() passes the server check. It swaps the next button for
					// register and back, shows the code row and disables every view in views.
					case 400:
						findViewById(R.id.next_button).setVisibility(View.GONE);
						findViewById(R.id.register_button).setVisibility(View.VISIBLE);
						findViewById(R.id.back_button).setVisibility(View.VISIBLE);
						findViewById(R.id.code_layout).setVisibility(View.VISIBLE);
						for(View value:views){
							value.setEnabled(false);
						}
						// view is the button from next(). Its parent's parent must be the
						// ScrollView, or this cast throws on the main thread.
						View vp  = (View)view.getParent();
						final ScrollView scrollView = (ScrollView)vp.getParent();
						// Posting defers the scroll until after the newly visible rows are laid
						// out, so fullScroll reaches the real bottom.
						scrollView.post(new Runnable() {
								@Override
								public void run() {
								// 将 ScrollView 滚到底
								scrollView.fullScroll(ScrollView.FOCUS_DOWN);					
								}
						});
						break;
					default:
						break;
					}
				}
			};
		}
		
		// 验证码按钮倒计时，每秒更新一次，共 60 秒
		private final Runnable timeCodeR=new Runnable() {
				// Runs on its own thread and only posts messages, so it never touches views
				// directly.
				@Override
				public void run() {
					try {
						// i runs from 0 to 59, so the label counts 60, 59 … 1 at one-second
						// intervals before 613 is sent.
						for(int i=0;i<60;i++){
							Message msg=handler.obtainMessage(614);
							Bundle b=msg.getData();
							b.putString("value", "请稍后 "+(60-i)+" 秒");
							msg.what=614;
							handler.sendMessage(msg);
							// An interrupt during sleep throws InterruptedException, which ends
							// the loop silently without sending 613. That is how 612 stops an
							// older countdown.
							Thread.sleep(1000);
						}
						handler.sendEmptyMessage(613);
					} catch (Exception e) {
					}
				}
				};
				
		/**
		 * Final submission: runs the same checks as next() plus a non-empty code, then posts all
		 * fields and the code. A "1" reply sends message 1, which toasts and finishes; any other
		 * reply is shown through message 0.
		 */
		public void register(View view){
			try {
				// getSelectedView() can be null before the spinner has drawn, and the cast fails
				// if the row is not a TextView. Either way the field keeps its earlier value or
				// stays null and the check below catches it.
				residenceTypeTV=(TextView)residenceType.getSelectedView();
			} catch (Exception e) {}
			try {
				politicalInfoTV=(TextView)politicalInfo.getSelectedView();
			} catch (Exception e) {}
	 		// The checks run in order and only the first failing one shows its toast. Nothing is
	 		// sent unless every check passes.
	 		if(name==null||name.getText()==null||name.getText().length()<1){
	 					Toast.makeText(RegistInfomationActivity.this, "请输入名字", Toast.LENGTH_SHORT).show();
	 		}else if(textsex==null||name.getText().length()<1){
	 				Toast.makeText(RegistInfomationActivity.this, "请输入性别", Toast.LENGTH_SHORT).show();
	 		}else if(brithday==null||brithday.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this,"请选择生日",Toast.LENGTH_SHORT).show();
	 		}else if(idcard==null||idcard.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入身份证号", Toast.LENGTH_SHORT).show();
	 		}else if(graduateshcool==null||graduateshcool.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入毕业学校", Toast.LENGTH_SHORT).show();
	 		}else if(registinfo_schoolMajor==null||registinfo_schoolMajor.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入入学专业", Toast.LENGTH_SHORT).show();
	 		}else if(registinfo_schoolTime==null||registinfo_schoolTime.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入入学年份", Toast.LENGTH_SHORT).show();
	 		}else if(textislive==null||textislive.length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请选择是否住校", Toast.LENGTH_SHORT).show();
	 		}else if(multiracial==null||multiracial.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入民族", Toast.LENGTH_SHORT).show();
	 		}else if(nativeprace==null||nativeprace.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入籍贯", Toast.LENGTH_SHORT).show();
	 		}else if(residenceAddress==null||residenceAddress.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入户口所在地", Toast.LENGTH_SHORT).show();
	 		}else if(parentphone==null||parentphone.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入家长联系电话", Toast.LENGTH_SHORT).show();
	 		}else if(contactsaddress==null||contactsaddress.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入通信地址", Toast.LENGTH_SHORT).show();
	 		}else if(contactspostcode==null||contactspostcode.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入邮政编码", Toast.LENGTH_SHORT).show();
	 		}else if(selectSchool==null||selectSchool.getSchoolName().equals("请选择就读学校")){
	 			Toast.makeText(RegistInfomationActivity.this, "请选择就读学校", Toast.LENGTH_SHORT).show();
	 		}else if(residenceTypeTV==null||residenceTypeTV.getText()==null||residenceTypeTV.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请选择户口性质", Toast.LENGTH_SHORT).show();
	 		}else if(politicalInfoTV==null||politicalInfoTV.getText()==null||politicalInfoTV.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请选择政治面貌", Toast.LENGTH_SHORT).show();
	 		}else if(!CheckUtil.isMobile(contactsphone.getText().toString())&&!CheckUtil.isPhone(contactsphone.getText().toString())){
	 			Toast.makeText(RegistInfomationActivity.this,"手机号码格式不合法",Toast.LENGTH_SHORT).show();
	 		}else if(registinfo_code.getText()==null||registinfo_code.getText().toString().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
	 		}else {
				 ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
				 		
				 		@Override
				 		public void run() {
				 			try {
				 			// Text fields are added only when non-empty. schoolId is always added
				 			// because validation has already ensured selectSchool is not null.
				 			HashMap<String,Object> params=new HashMap<String,Object>();
				 			if(name.getText()!=null&&name.getText().toString().length()>0)
				 				params.put("name",name.getText().toString());
				 			if(textsex!=null&&textsex.length()>0)
				 				params.put("sex",textsex);
				 			if(brithday.getText()!=null&&brithday.getText().toString().length()>0)
				 				params.put("birthdays",brithday.getText().toString());
				 				if(idcard.getText()!=null&&idcard.getText().toString().length()>0)
				 					params.put("idcard",idcard.getText().toString());
				 				if(graduateshcool.getText()!=null&&graduateshcool.getText().toString().length()>0)
				 					params.put("graduateSchool",graduateshcool.getText().toString());
				 				if(textislive!=null&&textislive.length()>0)
				 					params.put("isLiveInSchool",textislive);
				 				params.put("schoolId",selectSchool.getId());
				 				if(politicalInfoTV!=null&&politicalInfoTV.getText().toString().length()>0)
				 					params.put("politicalInfo",politicalInfoTV.getText().toString());
				 				if(multiracial.getText()!=null&&multiracial.getText().toString().length()>0)
				 					params.put("multiracial",multiracial.getText().toString());
				 				if(nativeprace.getText()!=null&&nativeprace.getText().toString().length()>0)
				 					params.put("placeOfOrigin",nativeprace.getText().toString());
				 				if(residenceTypeTV!=null&&residenceTypeTV.getText().toString().length()>0)
				 					params.put("residenceType",residenceTypeTV.getText().toString());
				 				if(residenceAddress.getText()!=null&&residenceAddress.getText().toString().length()>0)
				 					params.put("residenceAddress",residenceAddress.getText().toString());
				 				if(contactsphone.getText()!=null&&contactsphone.getText().toString().length()>0)
				 					params.put("phone",contactsphone.getText().toString());
				 				if(contactsaddress.getText()!=null&&contactsaddress.getText().toString().length()>0)
				 					params.put("address",contactsaddress.getText().toString());
				 				if(contactspostcode.getText()!=null&&contactspostcode.getText().toString().length()>0)
				 					params.put("postcode",contactspostcode.getText().toString());
				 				if(parentphone.getText()!=null&&parentphone.getText().toString().length()>0)
				 					params.put("parentPhone",parentphone.getText().toString());
				 				if(remarkInfo.getText()!=null&&remarkInfo.getText().toString().length()>0)
				 					params.put("remarkInfo",remarkInfo.getText().toString());
				 				if(registinfo_schoolMajor.getText()!=null&&registinfo_schoolMajor.getText().toString().length()>0)
				 					params.put("schoolMajor",registinfo_schoolMajor.getText().toString());
				 				if(registinfo_schoolTime.getText()!=null&&registinfo_schoolTime.getText().toString().length()>0)
				 					params.put("schoolTime",registinfo_schoolTime.getText().toString());
				 				// Validation already requires a code, so this block normally runs.
				 				// Signing and posting both happen inside it.
				 				if(registinfo_code.getText()!=null&&registinfo_code.getText().toString().length()>0){
				 					params.put("code",registinfo_code.getText().toString());
				 			try {
				 				// The signature is computed from the map as filled so far, so any
				 				// new parameter must be put before this line.
				 				params.put("sign",Signature.getSignatureByDES(params));
							} catch (IOException e1) {
								e1.printStackTrace();
							}
				 			HTTPUtil util=new HTTPUtil(RegistInfomationActivity.this);
				 			String result=util.sendPOSTRequestAutoSession("http://203.0.113.10:80/ezhServer/user/supplementary_information.app", params, "utf-8");
				 			// Only the exact string "1" counts as success. Any other body is shown
				 			// to the user as the error text.
				 			if(result.equals("1")){
				 				handler.sendEmptyMessage(1);
				 			}else {
				 				Message msg=new Message();
				 				Bundle data=msg.getData();
				 				data.putString("value",result);
				 				msg.setData(data);
				 				msg.what=0;
				 				handler.sendMessage(msg);
				 			}
				 				}
				 			}catch (Exception e) {
				 				e.printStackTrace();
				 				Message msg = new Message();
				 				msg.getData().putString("value", "服务器无响应");
				 				msg.what = 0;
				 				handler.sendMessage(msg);
				 			}
				 		}
				 		}));
			}
		}
	
		private boolean checkPwd(String pwd){
			String regex = "[\\w]{6,}"; 
			return pwd.matches(regex);
		}
		
		private boolean isContainChinese(String str){
			Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
			Matcher m = p.matcher(str);
			return m.find();
		}
		
		/**
		 * First step: keeps the clicked button for message 400, runs the same field checks as
		 * register() without the code, and asks the server to check the fields. Success sends 400;
		 * any other reply or an exception is shown through message 0.
		 */
		public void next(View view){
			this.view=view;
			try {
				// Same capture as in register(). Both methods read the spinner rows at click time,
				// not when the selection changes.
				residenceTypeTV=(TextView)residenceType.getSelectedView();
			} catch (Exception e) {}
			try {
				politicalInfoTV=(TextView)politicalInfo.getSelectedView();
			} catch (Exception e) {}
	 		if(name==null||name.getText()==null||name.getText().length()<1){
	 					Toast.makeText(RegistInfomationActivity.this, "请输入名字", Toast.LENGTH_SHORT).show();
	 		}else if(textsex==null||name.getText().length()<1){
	 				Toast.makeText(RegistInfomationActivity.this, "请输入性别", Toast.LENGTH_SHORT).show();
	 		}else if(brithday==null||brithday.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this,"请选择生日",Toast.LENGTH_SHORT).show();
	 		}else if(idcard==null||idcard.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入身份证号", Toast.LENGTH_SHORT).show();
	 		}else if(graduateshcool==null||graduateshcool.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入毕业学校", Toast.LENGTH_SHORT).show();
	 		}else if(registinfo_schoolMajor==null||registinfo_schoolMajor.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入入学专业", Toast.LENGTH_SHORT).show();
	 		}else if(registinfo_schoolTime==null||registinfo_schoolTime.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入入学年份", Toast.LENGTH_SHORT).show();
	 		}else if(textislive==null||textislive.length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请选择是否住校", Toast.LENGTH_SHORT).show();
	 		}else if(multiracial==null||multiracial.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入民族", Toast.LENGTH_SHORT).show();
	 		}else if(nativeprace==null||nativeprace.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入籍贯", Toast.LENGTH_SHORT).show();
	 		}else if(residenceAddress==null||residenceAddress.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入户口所在地", Toast.LENGTH_SHORT).show();
	 		}else if(parentphone==null||parentphone.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入家长联系电话", Toast.LENGTH_SHORT).show();
	 		}else if(contactsaddress==null||contactsaddress.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入通信地址", Toast.LENGTH_SHORT).show();
	 		}else if(contactspostcode==null||contactspostcode.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请输入邮政编码", Toast.LENGTH_SHORT).show();
	 		}else if(selectSchool==null||selectSchool.getSchoolName().equals("请选择就读学校")){
	 			Toast.makeText(RegistInfomationActivity.this, "请选择就读学校", Toast.LENGTH_SHORT).show();
	 		}else if(residenceTypeTV==null||residenceTypeTV.getText()==null||residenceTypeTV.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请选择户口性质", Toast.LENGTH_SHORT).show();
	 		}else if(politicalInfoTV==null||politicalInfoTV.getText()==null||politicalInfoTV.getText().length()<1){
	 			Toast.makeText(RegistInfomationActivity.this, "请选择政治面貌", Toast.LENGTH_SHORT).show();
	 		}else if(!CheckUtil.isMobile(contactsphone.getText().toString())&&!CheckUtil.isPhone(contactsphone.getText().toString())){
	 			Toast.makeText(RegistInfomationActivity.this,"手机号码格式不合法",Toast.LENGTH_SHORT).show();
	 		}else {
				 ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
				 		
				 		@Override
				 		public void run() {
				 			try {
				 			HashMap<String,Object> params=new HashMap<String,Object>();
				 			if(name.getText()!=null&&name.getText().toString().length()>0)
				 				params.put("name",name.getText().toString());
				 			if(textsex!=null&&textsex.length()>0)
				 				params.put("sex",textsex);
				 			if(brithday.getText()!=null&&brithday.getText().toString().length()>0)
				 				params.put("birthdays",brithday.getText().toString());
				 				if(idcard.getText()!=null&&idcard.getText().toString().length()>0)
				 					params.put("idcard",idcard.getText().toString());
				 				if(graduateshcool.getText()!=null&&graduateshcool.getText().toString().length()>0)
				 					params.put("graduateSchool",graduateshcool.getText().toString());
				 				if(textislive!=null&&textislive.length()>0)
				 					params.put("isLiveInSchool",textislive);
				 				// selectSchool is non-null here because the validation chain above
				 				// stops on null.
				 				params.put("schoolId",selectSchool.getId());
				 				if(politicalInfoTV!=null&&politicalInfoTV.getText().toString().length()>0)
				 					params.put("politicalInfo",politicalInfoTV.getText().toString());
				 				if(multiracial.getText()!=null&&multiracial.getText().toString().length()>0)
				 					params.put("multiracial",multiracial.getText().toString());
				 				if(nativeprace.getText()!=null&&nativeprace.getText().toString().length()>0)
				 					params.put("placeOfOrigin",nativeprace.getText().toString());
				 				if(residenceTypeTV!=null&&residenceTypeTV.getText().toString().length()>0)
				 					params.put("residenceType",residenceTypeTV.getText().toString());
				 				if(residenceAddress.getText()!=null&&residenceAddress.getText().toString().length()>0)
				 					params.put("residenceAddress",residenceAddress.getText().toString());
				 				if(contactsphone.getText()!=null&&contactsphone.getText().toString().length()>0)
				 					params.put("phone",contactsphone.getText().toString());
				 				if(contactsaddress.getText()!=null&&contactsaddress.getText().toString().length()>0)
				 					params.put("address",contactsaddress.getText().toString());
				 				if(contactspostcode.getText()!=null&&contactspostcode.getText().toString().length()>0)
				 					params.put("postcode",contactspostcode.getText().toString());
				 				if(parentphone.getText()!=null&&parentphone.getText().toString().length()>0)
				 					params.put("parentPhone",parentphone.getText().toString());
				 				if(remarkInfo.getText()!=null&&remarkInfo.getText().toString().length()>0)
				 					params.put("remarkInfo",remarkInfo.getText().toString());
				 				if(registinfo_schoolMajor.getText()!=null&&registinfo_schoolMajor.getText().toString().length()>0)
				 					params.put("schoolMajor",registinfo_schoolMajor.getText().toString());
				 				if(registinfo_schoolTime.getText()!=null&&registinfo_schoolTime.getText().toString().length()>0)
				 					params.put("schoolTime",registinfo_schoolTime.getText().toString());
				 			try {
				 				// sign is added last so the signature covers every field put into
				 				// the map above.
				 				params.put("sign",Signature.getSignatureByDES(params));
							} catch (IOException e1) {
								e1.printStackTrace();
							}
				 			HTTPUtil util=new HTTPUtil(RegistInfomationActivity.this);
				 			// Unlike getCode(), this request uses the current session without
				 			// fetching a new one first.
				 			String result=util.sendPOSTRequestAutoSession("http://203.0.113.10:80/ezhServer/user/check_supplementary_information.app", params, "utf-8");
				 			if(result.equals("1")){
				 				handler.sendEmptyMessage(400);
				 			}else {
				 				Message msg=new Message();
				 				Bundle data=msg.getData();
				 				data.putString("value",result);
				 				msg.setData(data);
				 				msg.what=0;
				 				handler.sendMessage(msg);
				 			}
				 			}catch (Exception e) {
				 				e.printStackTrace();
				 				Message msg = new Message();
				 				msg.getData().putString("value", "服务器无响应");
				 				msg.what = 0;
				 				handler.sendMessage(msg);
				 			}
				 		}
				 		}));
			}
		}
		
		/**
		 * Undoes message 400: hides the code row and register/back buttons, shows next again and
		 * re-enables every view in views. Any code already typed stays in registinfo_code.
		 */
		@Override
		public void back(View view) {
			findViewById(R.id.code_layout).setVisibility(View.GONE);
			findViewById(R.id.next_button).setVisibility(View.VISIBLE);
			findViewById(R.id.register_button).setVisibility(View.GONE);
			findViewById(R.id.back_button).setVisibility(View.GONE);
			for(View value:views){
				value.setEnabled(true);
			}
		}
}
