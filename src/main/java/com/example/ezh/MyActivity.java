/*
 * Serves as the base for screens such as MyReceiveMessages. onCreate sets up the application
 * object, a main-thread Handler, paging and JSON helpers and the display metrics. getSettingInfo
 * reads a stored properties file and either starts an automatic login or opens the login screen.
 * Login requests run on the shared thread pool and post a result code to the Handler; codes 100
 * and 110 start MyService and then run successRunnable, which by default finishes the activity.
 * Subclasses must call super.onCreate before getSettingInfo or againLogin, because those use
 * myApplication, gson and the Handler set up there.
 */
package com.example.ezh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.Application.MyApplication;
import com.example.ezh.PersonalCenter.MyFriendRequestActivity;
import com.example.ezh.PersonalCenter.PracticeStation.ManagePracticeStation;
import com.example.ezh.PersonalCenter.SettingActivity;
import com.example.ezh.StudyTools.StudyToolsActivity;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.Page;
import com.example.ezh.Utils.PropertiesUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.achievement.AchievementStudentActivity;
import com.example.ezh.achievement.AchievementTeacherActivity;
import com.example.ezh.attendance.StudentAttendanceRecordActivity;
import com.example.ezh.attendance.MyAttendanceTeacherActivity;
import com.example.ezh.contactsbook.ContactsGroupHomepageActivity;
import com.example.ezh.contactsbook.ContactsPersonalHomeActivity;
import com.example.ezh.curriculum.MyCurriculumActivity;
import com.example.ezh.electronicFence.ElectronicFenceActivity;
import com.example.ezh.entity.CgUser;
import com.example.ezh.leave.StudentLeaveActivity;
import com.example.ezh.leave.leaveActivity;
import com.example.ezh.notice.MyNoticeStudentActivity;
import com.example.ezh.notice.MyNoticeTeacherActivity;
import com.example.ezh.notice.ShowNoticeActivity;
import com.example.ezh.recreationalCentre.RecreationalCentreActivity;
import com.example.ezh.service.MyService;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * 主程序基类 App 所有的Activity继承此类
 *
 */
public class MyActivity extends Activity implements Serializable {
	public static final int GO_HOME = 1000;

	private static final long serialVersionUID = 1L;

	/**
	 * Context used for dialogs and Intents. getSelfThis falls back to the activity itself while
	 * this is null, so a subclass only calls setSelfThis when a different context is wanted.
	 */
	private Context selfThis;
	public MyApplication myApplication;

	/**
	 * Created in initHandler during onCreate, so it runs on the main thread. Background login work
	 * posts codes here so toasts and navigation happen on the UI thread: 0 finishes, 1 and 2 show
	 * error toasts, and 100 and 110 call success.
	 */
	private Handler h;
	public DisplayMetrics mDisplayMetrics;
	public int currentapiVersion = 0;
	public int lastItem;
	public Page page;
	public Gson gson;
	public int startItem;
	/**
	 * getSettingInfo fills this from the settings file, and alRunnable reads it and then replaces
	 * it with the server's reply, so getSettingInfo must set it before al runs.
	 */
	private CgUser u;

	/**
	 * 程序调用成功之后的方法(开启个程序的工具)
	 */
	private Runnable successRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Log.i("控制台", "成功 FINSH ~~~");
				// Default action after a successful login is to close this screen; a subclass can
				// swap it through setSuccessRunnable to do something else.
				finish();
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Automatic login run on the pool by al. A non-empty reply is parsed as the user, stored in
	 * the application and followed by code 100. An empty reply posts code 2 and goes to login. Any
	 * exception clears the user info and posts code 1 without navigating.
	 */
	private Runnable alRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				String path = "http://203.0.113.1:80/ezhServer/main/login.app";
				HashMap<String, Object> params = new HashMap<>();
				params.put("account", u.getAccount());
				String pw = u.getPassword();
				// 本地保存的密码是加密的，先尝试解密
				try{
					// If decryption throws, pw keeps the raw stored value, and that value is what
					// gets re-encrypted for the request.
					pw= DesUtil.decryptRandom(
							u.getPassword(),
							"00001111");
				}catch (Exception e){}
				params.put("password", DesUtil
						.encryptRandom(pw, "321cvcxa"));
				// The sign entry is computed from the map after account and password are already
				// in it; a parameter added after this line would not be part of that input.
				params.put("sign", Signature.getSignatureByDES(params));
				HTTPUtil util = new HTTPUtil(
						MyActivity.this);

				String str = util.sendPOSTRequestAutoSession(path, params,
						"utf-8");
				// A null or zero-length body is treated as no server response.
				if (str != null && str.length() >= 1) {
					u = gson.fromJson(str,
							CgUser.class);
					// The reply's password is replaced with the locally encrypted form, using the
					// same key that againLogin later uses to decrypt the stored password.
					u.setPassword(DesUtil.encryptRandom(pw,
							"00001111"));
					myApplication.setUser(u);
					h.sendEmptyMessage(100);
				} else {
					h.sendEmptyMessage(2);
					gotoLogin();
				}
			} catch (Exception e) {
				e.printStackTrace();
				myApplication.clearUserInfo();
				h.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * 获取程序调用成功之后的方法(开启个程序的工具)
	 */
	public Runnable getSuccessRunnable() {
		return successRunnable;
	}

	/**
	 * 设置程序调用成功之后的方法(开启个程序的工具)
	 */
	public void setSuccessRunnable(Runnable successRunnable) {
		this.successRunnable = successRunnable;
	}

	/**
	 * 能进行操作界面的context
	 *
	 * @return
	 */
	public Context getSelfThis() {
		// Callers always get a non-null Context, either the one set or this activity.
		return selfThis != null ? selfThis : this;
	}

	/**
	 * 设置能进行操作界面的context
	 *
	 * @param selfThis
	 */
	public void setSelfThis(Context selfThis) {
		this.selfThis = selfThis;
	}

	private void initHandler() {
		h = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
					case 0:

						finish();

						break;
					case 1:
						Toast.makeText(MyActivity.this,
								"账号信息不匹配，请重新登录",
								Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(MyActivity.this,
								"服务器无响应", Toast.LENGTH_SHORT).show();
						break;
					// Code 100 comes from the automatic login and code 110 from the no-argument
					// againLogin; both end in success.
					case 100:
						success();
						break;
					case 110:
						success();
						break;
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This only warns the user; onCreate carries on without a network.
		if (!isNetworkConnected()) {
			Toast.makeText(MyActivity.this, "无网络!",
					Toast.LENGTH_SHORT).show();
		}
		myApplication = (MyApplication) getApplication();
		myApplication.setmContext(this);
		initHandler();
		page = new Page();
		gson = new Gson();
		// A window feature must be requested before any content is added, so this sits in the base
		// onCreate ahead of any subclass setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		// 获取当前系统的android版本号
		currentapiVersion = Build.VERSION.SDK_INT;
	};

	@Override
	protected void onStart() {
		super.onStart();
		// A new dialog is created on every onStart from getSelfThis, so the application's loading
		// dialog belongs to the screen that started most recently.
		myApplication.setLoadingDialog(new AlertDialog.Builder(getSelfThis()).create());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Errors during cleanup are swallowed so that onDestroy always completes.
		try {
			if (myApplication.getLoadingDialog() != null) {
				myApplication.getLoadingDialog().dismiss();
			}
			if (myApplication.getPushHandler() != null) {
				// Sends -100 to the registered push handler, then drops the reference so later
				// screens do not reach it.
				myApplication.getPushHandler().sendEmptyMessage(-100);
				myApplication.setPushHandler(null);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 获取设置属性，并从用户信息中判断是否登录
	 * （子类继承，并且在onCreate方法中实现） 此方法会判断用户是否登录，未登录则跳转登录界面
	 */
	public void getSettingInfo() {
		// The user JSON is stored under an encrypted key name and is decrypted with characters 1
		// to 8 of the device ID; for example, an ID of A12345678B gives the key 12345678. A
		// missing file entry, a null ID or an ID shorter than 9 characters throws, which leads to
		// gotoLogin.
		try {
			Properties prop = PropertiesUtil
					.getNetConfigProperties(getSelfThis(),
							"userinfo.properties");
			if (prop != null) {
				// If parsing below fails, the method returns right after gotoLogin, and this empty
				// user is left in u.
				u = new CgUser();
				try {
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					String DEVICE_ID = tm.getDeviceId();
					u = new Gson().fromJson(
							DesUtil.decryptRandom(
									prop.get(
											DesUtil.encryptFixed("user",
													"USER_KEY_PLACEHOLDER")).toString(),
									DEVICE_ID.substring(1, 9)), CgUser.class);
				} catch (Exception e) {
					gotoLogin();
					return;
				}
				// The flag is decrypted with a fixed key. Only the exact string "1" enables
				// auto-login; any other value sends the user to the login screen.
				boolean isAutoLogin = DesUtil.decryptRandom(
						prop.get(
								DesUtil.encryptFixed("isAutoLogin", "AUTO_KEY_PLACEHOLDER"))
								.toString(), "AUTO_KEY_PLACEHOLDER").equals("1");
				myApplication.setAutoLogin(isAutoLogin);
				if (isAutoLogin) {
					// This returns immediately. The outcome arrives later through the Handler, or
					// through gotoLogin called on the worker thread.
					al();
				} else {
					gotoLogin();
				}
			} else {
				gotoLogin();
			}
		} catch (Exception e) {
			e.printStackTrace();
			gotoLogin();
		}
	}

	/**
	 * 后台线程重新登陆
	 */
	public void againLogin() {
		// Repeats the login request using the application's current user. The stored password must
		// decrypt with the local key; otherwise the exception clears the user info and posts code
		// 1. The Thread object is only handed to the pool as a Runnable, so it is never started on
		// its own.
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String path = "http://203.0.113.1:80/ezhServer/main/login.app";
					HashMap<String, Object> params = new HashMap<>();
					params.put("account", myApplication.getUser("cg_user")
							.getAccount());
					params.put(
							"password",
							DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser(
									"cg_user").getPassword(), "00001111"), "321cvcxa"));
					params.put("sign", Signature.getSignatureByDES(params));
					HTTPUtil util = new HTTPUtil(MyActivity.this);

					String str = util.sendPOSTRequestAutoSession(path, params,
							"utf-8");
					if (str != null && str.length() >= 1) {
						CgUser user = gson.fromJson(str, CgUser.class);
						// The previous locally encrypted password is copied onto the new user, so
						// the next login can decrypt it in the same way.
						user.setPassword(myApplication.getUser("cg_user").getPassword());
						myApplication.setUser(user);
						h.sendEmptyMessage(110);
					} else {
						h.sendEmptyMessage(2);
						gotoLogin();
					}
				} catch (Exception e) {
					e.printStackTrace();
					myApplication.clearUserInfo();
					h.sendEmptyMessage(1);
				}
			}
		}));
	}

	/**
	 * 后台线程重新登陆,登陆成功后，执行相应的方法
	 *
	 * @param h
	 *            执行的具体方法
	 * @param code
	 *            Handler.sendEmptyMessage(code)
	 */
	public void againLogin(final Handler h, final int code) {
		// The parameter h shadows the field, so every result goes to the caller's Handler: code on
		// success, and 1 for both an empty reply and an exception. Unlike the no-argument form,
		// this never calls gotoLogin.
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String path = "http://203.0.113.1:80/ezhServer/main/login.app";
					HashMap<String, Object> params = new HashMap<>();
					params.put("account", myApplication.getUser("cg_user")
							.getAccount());
					params.put(
							"password",
							DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser(
									"cg_user").getPassword(), "00001111"), "321cvcxa"));
					params.put("sign", Signature.getSignatureByDES(params));
					HTTPUtil util = new HTTPUtil(MyActivity.this);

					String str = util.sendPOSTRequestAutoSession(path, params,
							"utf-8");
					if (str != null && str.length() >= 1) {
						CgUser user = gson.fromJson(str, CgUser.class);
						user.setPassword(myApplication.getUser("cg_user").getPassword());
						myApplication.setUser(user);
						h.sendEmptyMessage(code);
					} else {
						h.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					myApplication.clearUserInfo();
					h.sendEmptyMessage(1);
				}
			}
		}));
	}

	/**
	 * 获取认证Runnable工具
	 *
	 * @return
	 */
	public Runnable getAlRunnable() {
		return alRunnable;
	}

	/**
	 * 设置认证Runnable工具
	 *
	 * @param alRunnable
	 */
	public void setAlRunnable(Runnable alRunnable) {
		this.alRunnable = alRunnable;
	}

	/**
	 * Runs whatever alRunnable holds at call time, so a runnable set through setAlRunnable
	 * replaces the built-in login.
	 */
	private void al() {
		ThreadExecutorUtil.getPool().execute(new Thread(alRunnable));
	}

	/**
	 * 获取Session
	 */
	public void resetSessionId() {
		// 获取 SessionId;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Runs on its own thread, not the pool. On failure the error is only logged,
					// and setSessionId is not called.
					myApplication.setSessionId(HTTPUtil.getSessionID(URLUtil.getDomainName()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 未登录方法
	 */
	public void gotoLogin() {
		// Opens the login screen and closes this one. It is called from the UI thread and from
		// pool threads in this file.
		startActivity(new Intent(getSelfThis(), LoginActivity.class));
		finish();
	}

	/**
	 * 成功时的方法(有登录信息)
	 */
	private void success() {
		// The service is started before successRunnable runs, so it starts even when that runnable
		// finishes this screen.
		startService(new Intent(getSelfThis(), MyService.class));
		getSuccessRunnable().run();
	}

	/**
	 * 关闭当前Activity
	 *
	 * @param view
	 */
	public void close(View view) {
		finish();
	}

	/**
	 * 返回键
	 *
	 * @param view
	 */
	public void back(View view) {
		onBackPressed();
	}

	/**
	 * 根据当前View的描述显示图片
	 *
	 * @param view
	 */
	public void showImageByContentDescription(View view) {
		// Acts only on a non-empty description. Every "_logo" is removed before the text becomes
		// the url extra, so a/b_logo.png becomes a/b.png.
		if (view.getContentDescription() != null
				&& view.getContentDescription().length() > 0) {
			startActivity(new Intent(this, ShowImageActivity.class).putExtra(
					"url",
					view.getContentDescription().toString()
							.replaceAll("_logo", "")));
		}
	}

	public CgUser getU() {
		return u;
	}

	public void setU(CgUser u) {
		this.u = u;
	}

	/**
	 * 进入设置界面
	 *
	 * @param view
	 */
	public void gotoSetting(View view) {
		startActivity(new Intent(getSelfThis(), SettingActivity.class));
	}

	/**
	 * 进入实践基地
	 *
	 * @param view
	 */
	public void gotoManagePracticeStation(View view) {
		startActivity(new Intent(getSelfThis(), ManagePracticeStation.class));
	}

	/**
	 * 请假
	 */
	public void leaveActivity(View view) {
		// Type 1 opens leaveActivity; every other type value opens StudentLeaveActivity.
		if (myApplication.getUser("cg_user").getType() == 1) {
			startActivity(new Intent(getSelfThis(), leaveActivity.class));
		} else {
			startActivity(new Intent(getSelfThis(), StudentLeaveActivity.class));
		}
	}

	/**
	 * 进入通知
	 *
	 * @param view
	 */
	public void gotoNotoce(View view) {
		if (myApplication.getUser("cg_user").getType() == 1) {
			startActivity(new Intent(getSelfThis(),
					MyNoticeTeacherActivity.class));
		} else {
			startActivity(new Intent(getSelfThis(),
					MyNoticeStudentActivity.class));
		}
	}

	/**
	 * 考勤
	 */
	public void gotoAttendance(View view) {
		// For types other than 1, the student record screen also receives the current user as the
		// user extra.
		if (myApplication.getUser("cg_user").getType() == 1) {
			startActivity(new Intent(getSelfThis(),
					MyAttendanceTeacherActivity.class));
		} else {
			startActivity(new Intent(getSelfThis(),
					StudentAttendanceRecordActivity.class).putExtra("user", myApplication.getUser("cg_user")));
		}
	}

	/**
	 * 展示通知
	 */
	public void ShowNoticeActivity(View view) {
		// The notice_id TextView is looked up inside the clicked view, so this handler needs a row
		// layout that contains it.
		TextView id = (TextView) view.findViewById(R.id.notice_id);
		startActivity(new Intent(getSelfThis(), ShowNoticeActivity.class)
				.putExtra("id", id.getText().toString()));
	}

	/**
	 * 进入电子围墙
	 */
	public void gotoElectronicFence(View view) {
		// Only type 1 opens the fence screen; any other type does nothing.
		if (myApplication.getUser("cg_user").getType() == 1) {
			startActivity(new Intent(getSelfThis(),
					ElectronicFenceActivity.class));
		}
	}

	public void gotoStudyToolsActivity(View view) {
		if (myApplication.getUser("cg_user").getType() == 1) {
			startActivity(new Intent(getSelfThis(), StudyToolsActivity.class));
		} else {
			startActivity(new Intent(getSelfThis(), StudyToolsActivity.class));
		}
	}

	/**
	 * 进入打开个人课表界面
	 *
	 * @param view
	 */
	public void gotoMyCurriculum(View view) {
		startActivity(new Intent(getSelfThis(), MyCurriculumActivity.class));
	}

	/**
	 * 打开添加朋友
	 *
	 * @param view
	 */
	public void gotoFriendRequest(View view) {
		startActivity(new Intent(getSelfThis(), MyFriendRequestActivity.class));
	}

	public void gotoShowfriends(View view) {
		TextView account = (TextView) view.findViewById(R.id.no2_user_account);
		startActivity(new Intent(getSelfThis(),
				ContactsPersonalHomeActivity.class).putExtra("account",
						account.getText().toString()));
	}

	public void gotoShowgroup(View view) {
		TextView id = (TextView) view.findViewById(R.id.no2_group_id);
		startActivity(new Intent(getSelfThis(),
				ContactsGroupHomepageActivity.class).putExtra("id",
						id.getText().toString()));
	}

	/**
	 * 进入学生成就
	 */
	public void gotoAchievementStudent(View view) {
		startActivity(new Intent(getSelfThis(),
				AchievementStudentActivity.class));
	}

	/**
	 * 进入教师成就
	 */
	public void gotoAchievementTeacher(View view) {
		startActivity(new Intent(getSelfThis(),
				AchievementTeacherActivity.class));
	}

	/**
	 * 检测设备是否联网
	 *
	 * @return
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as offline; a
		// network that is still connecting counts as connected.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnectedOrConnecting();
	}

	public void gotorecreationalCentre(View view) {
		startActivity(new Intent(getSelfThis(), RecreationalCentreActivity.class));
	}
}
