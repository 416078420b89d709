/*
 * Binds a phone number to the logged-in user in two steps: getCode asks the server to send a
 * verification code, and next submits the phone number, the code and the user's credentials.
 * Network calls run on background threads and never touch views directly. Instead they post
 * integer message codes to the handler, which updates the button, shows toasts or closes the
 * screen. A successful code request starts a 60-second countdown thread that relabels the button
 * each second until it is re-enabled. The session id is fetched on creation and fetched again
 * after failures.
 */
package com.example.ezh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.ezh.Utils.CheckUtil;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;

import java.io.IOException;
import java.util.HashMap;

public class BindPhoneActivity extends MyActivity {
	private EditText phone;
	private EditText code;
	private Button codeView;

	/**
	 * 线程
	 */
	private Thread timeCodeT;
	/**
	 * 线程
	 */
	private final Runnable timeCodeR = new Runnable() {
		@Override
		public void run() {
			try {
				// Runs 60 ticks, one per second, labelling the button "请稍后 60 秒" down to "请稍后 1 秒"
				// (i=0 gives 60, i=59 gives 1), then posts 613 to restore it.
				for (int i = 0; i < 60; i++) {
					Message msg = handler.obtainMessage(614);
					Bundle bundle = msg.getData();
					bundle.putString("value", "请稍后 " + (60 - i) + " 秒");
					msg.what = 614;
					handler.sendMessage(msg);
					// An interrupt during the sleep throws into the empty catch, which ends the
					// countdown without posting 613.
					Thread.sleep(1000);
				}
				handler.sendEmptyMessage(613);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * 处理线程
	 */
	private Handler handler;

	private void inithandler() {
		// A Handler built without a Looper binds to the creating thread; onCreate calls this, so
		// every case below runs on the main thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 614: {
					codeView.setText(msg.getData().getString("value"));
				}
					break;
				case 613: {
					codeView.setEnabled(true);
					codeView.setText("获取验证码");
					codeView.setBackgroundResource(R.drawable.shape_btn_bg_blue);
					if (timeCodeT != null) {
						timeCodeT.interrupt();
						timeCodeT = null;
					}
				}
					break;
				case 612: {
					codeView.setEnabled(false);
					// Stops any earlier countdown so that only one thread writes the button label.
					if (timeCodeT != null) {
						timeCodeT.interrupt();
					}
					timeCodeT = new Thread(timeCodeR);
					timeCodeT.start();
				}
					break;
				case -100: {
					resetSessionId();
				}
					break;
				// Returns result code 1 to the caller before closing.
				case 1: {
					setResult(1);
					finish();
				}
					break;
				// Bind failure: restores the button, refreshes the session and shows the server
				// text after the "错误：" prefix.
				case 0: {
					codeView.setEnabled(true);
					codeView.setText("获取验证码");
					codeView.setBackgroundResource(R.drawable.shape_btn_bg_blue);
					resetSessionId();
					String value = msg.getData().getString("value");
					Toast.makeText(BindPhoneActivity.this, "错误：" + value, Toast.LENGTH_SHORT).show();
				}
					break;
				// Shows the text as given and restores the button; getCode posts -100 separately
				// when it wants the session refreshed.
				case -120: {
					codeView.setEnabled(true);
					codeView.setText("获取验证码");
					codeView.setBackgroundResource(R.drawable.shape_btn_bg_blue);
					String value = msg.getData().getString("value");
					Toast.makeText(BindPhoneActivity.this, value, Toast.LENGTH_SHORT).show();
				}
					break;
				}
			}
		};
	}

	/**
	 * 相应控件处理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_bindphone);

		phone = (EditText) findViewById(R.id.bindphone_phone);
		code = (EditText) findViewById(R.id.bindphone_code);
		codeView = (Button) findViewById(R.id.bindphone_codebutton);
		// The handler must exist before getCode or next can post to it.
		inithandler();

		resetSessionId();

	}

	@Override
	public void resetSessionId() {
		// Runs on a plain thread because Android forbids network calls on the main thread; a
		// failure only prints a stack trace and leaves the stored session unchanged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String sessionId = HTTPUtil.getSessionID(URLUtil.getDomainName());
					myApplication.setSessionId(sessionId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void getCode(View v) {

		codeView = (Button) v;
		// Disabling and greying the button blocks repeat taps while the request runs; cases 613, 0
		// and -120 re-enable it.
		codeView.setEnabled(false);
		codeView.setBackgroundResource(R.drawable.shape_btn_bg_gray);

		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A fresh session is fetched before every code request.
					String sessionId = HTTPUtil.getSessionID(URLUtil.getDomainName());
					myApplication.setSessionId(sessionId);
					// Only emptiness is checked here; the number's format is checked in next.
					if (phone.getText() != null && phone.getText().length() >= 1) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("phone", phone.getText().toString());
						try {
							// Signs a map that holds only the phone number; if signing throws
							// IOException, the request is sent without a sign entry.
							params.put("sign", Signature.getSignatureByDES(params));
						} catch (IOException e) {
							e.printStackTrace();
						}
						HTTPUtil httpUtil = new HTTPUtil(BindPhoneActivity.this);
						String url = "http://203.0.113.10:80/ezhServer/main/getCode.app";
						String result = httpUtil.sendPOSTRequestAutoSession(url, params, "utf-8");
						// Any reply other than "1" is shown as a toast, followed by a session
						// refresh; "1" starts the countdown.
						if (!result.equals("1")) {
							Message message = new Message();
							message.getData().putString("value", result);
							message.what = -120;
							handler.sendMessage(message);
							handler.sendEmptyMessage(-100);
						} else {
							handler.sendEmptyMessage(612);
						}
					} else {
						Message message = new Message();
						message.getData().putString("value", "手机号码不能为空");
						message.what = -120;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.getData().putString("value", "服务器无响应");
					message.what = -120;
					handler.sendMessage(message);
				}
			}
		}));
	}

	public void next(View v) {
		// Checks run in order: phone not empty, code not empty, then the phone must pass isMobile
		// or isPhone. Each failure shows its own toast and returns before any network work.
		if (phone.getText() != null && phone.getText().length() >= 1) {
			if (code.getText() != null && code.getText().length() >= 1) {
				if (!CheckUtil.isMobile(phone.getText().toString()) && !CheckUtil.isPhone(phone.getText().toString())) {
					Toast.makeText(BindPhoneActivity.this, "手机号码不合法", Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				Toast.makeText(BindPhoneActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			Toast.makeText(BindPhoneActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("phone", phone.getText());
					params.put("code", code.getText());
					params.put("account", myApplication.getUser("cg_user").getAccount());
					// The stored password is decrypted with one key and re-encrypted with another
					// before it is sent.
					params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));
					try {
						// Signing comes after all four fields are added, so the signature covers
						// each of them.
						params.put("sign", Signature.getSignatureByDES(params));
					} catch (IOException e) {
						e.printStackTrace();
					}
					HTTPUtil httpUtil = new HTTPUtil(BindPhoneActivity.this);
					String url = "http://203.0.113.10:80/ezhServer/user/modifyPhone.app";
					String result = httpUtil.sendPOSTRequestAutoSession(url, params, "utf-8");
					// The reply "1" means the bind succeeded and closes the screen; any other text
					// goes to case 0.
					if (result.equals("1")) {
						handler.sendEmptyMessage(1);
					} else {
						Message message = new Message();
						message.getData().putString("value", result);
						message.what = 0;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Exceptions become a "服务器无响应" toast through case 0, which also refreshes the
					// session.
					Message message = new Message();
					message.getData().putString("value", "服务器无响应");
					message.what = 0;
					handler.sendMessage(message);
				}
			}
		}));
	}

}
