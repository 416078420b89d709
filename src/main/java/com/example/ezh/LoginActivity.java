/*
 * Login screen: login requires both fields to be non-empty. On a pool thread it posts the account,
 * the password encrypted with the request key and a signature to /main/login.app. The JSON reply
 * becomes a CgUser whose password is replaced by the typed password encrypted with the storage
 * key. That user and the auto-login choice go into MyApplication and are persisted. Message 1 then
 * opens MainActivity with "isLogin" true, and any exception sends message -1 with a text to toast.
 */
package com.example.ezh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.PropertiesUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgUser;

import java.util.HashMap;
import java.util.Properties;

/**
 * 登录
 */
public class LoginActivity extends MyActivity {
	private EditText account;
	private EditText password;
	private CheckBox autoLogin;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_login);
		account = (EditText) findViewById(R.id.login_account);
		password = (EditText) findViewById(R.id.login_password);
		autoLogin = (CheckBox) findViewById(R.id.login_auto);
		initHandler();
	}

	private void initHandler() {
		// Created in onCreate, so the handler runs on the main thread, where starting activities
		// and toasts are allowed.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					startActivity(new Intent(LoginActivity.this, MainActivity.class).putExtra("isLogin", true));
					finish();
					break;
				case -1:
					Toast.makeText(LoginActivity.this, msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	public void login(View view) {
		if (account.getText().length() < 1) {
			Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (password.getText().length() < 1) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			return;
		}
		final String ac = account.getText().toString();
		final String pw = password.getText().toString();
		final boolean isAutoLogin = autoLogin.isChecked();
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				// If the request itself fails, this default text is toasted; if the request
				// succeeds but parsing fails, str already holds the server reply, and that raw
				// reply is toasted instead.
				String str = "服务器无响应";
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("account", ac);
					params.put("password", DesUtil.encryptRandom(pw, "321cvcxa"));
					params.put("sign", Signature.getSignatureByDES(params));
					str = new HTTPUtil(LoginActivity.this).sendPOSTRequestAutoSession(
							URLUtil.getDomainName() + "/main/login.app", params, "utf-8");
					CgUser u = gson.fromJson(str, CgUser.class);
					// The storage key is the one NO2Fragment and MyFriendRequestActivity decrypt
					// with before re-encrypting for their requests.
					u.setPassword(DesUtil.encryptRandom(pw, "00001111"));
					myApplication.setUser(u);
					myApplication.setAutoLogin(isAutoLogin);
					// saveSettingInfo catches its own exceptions, so a failed save still lets the
					// login finish.
					saveSettingInfo(u, isAutoLogin);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = -1;
					msg.getData().putString("value", str);
					handler.sendMessage(msg);
				}
			}
		}));
	}

	/**
	 * 保存登录信息，格式同 MyActivity.getSettingInfo 所读
	 */
	private void saveSettingInfo(CgUser u, boolean isAutoLogin) {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			Properties prop = new Properties();
			// Property names use fixed ECB encryption, so the same name always gives the same key
			// and can be found again when read. The user JSON is encrypted under characters 1 to 8
			// of the device id, which are exactly the 8 bytes DES uses. If getDeviceId returns
			// null, the exception is caught and nothing is saved.
			prop.put(DesUtil.encryptFixed("user", "USER_KEY_PLACEHOLDER"),
					DesUtil.encryptRandom(gson.toJson(u), tm.getDeviceId().substring(1, 9)));
			// The flag is stored as "1" or "0", with the name encrypted as a fixed value and the
			// value encrypted with a random IV under the same key string.
			prop.put(DesUtil.encryptFixed("isAutoLogin", "AUTO_KEY_PLACEHOLDER"),
					DesUtil.encryptRandom(isAutoLogin ? "1" : "0", "AUTO_KEY_PLACEHOLDER"));
			PropertiesUtil.saveNetConfigProperties(this, "userinfo.properties", prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void gotoRegist(View view) {
		startActivity(new Intent(this, RegistInfomationActivity.class));
	}
}
