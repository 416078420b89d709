/*
 * Holds app-wide state shared by activities, fragments and HTTPUtil. This state is the logged-in
 * user, the session id that HTTPUtil sends with each request and replaces from each reply, a
 * loading dialog, two push handlers and an auto-login flag. setUser always stores under the fixed
 * key "cg_user", so getUser finds the user only for that name.
 */
package com.example.ezh.Application;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.example.ezh.entity.CgUser;

import java.util.HashMap;
import java.util.Map;

/**
 * 全局：登录的用户、会话、加载框、推送的 Handler
 */
public class MyApplication extends Application {
	private Map<String, CgUser> users = new HashMap<String, CgUser>();
	private Context mContext;
	private AlertDialog loadingDialog;
	private Handler pushHandler;
	private Handler pushBackHandler;
	private boolean autoLogin;
	/**
	 * Null until a reply carries a JSESSIONID cookie; HTTPUtil only overwrites it, never clears
	 * it.
	 */
	private String sessionId;

	/**
	 * 登录的用户，name 为 "cg_user"
	 */
	public CgUser getUser(String name) {
		// Returns null for any other name, and for "cg_user" after clearUserInfo.
		return users.get(name);
	}

	public void setUser(CgUser user) {
		users.put("cg_user", user);
	}

	/**
	 * 清除登录的用户和保存的登录信息
	 */
	public void clearUserInfo() {
		users.clear();
		// Context.deleteFile just returns false when the file does not exist.
		deleteFile("userinfo.properties");
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public AlertDialog getLoadingDialog() {
		return loadingDialog;
	}

	public void setLoadingDialog(AlertDialog loadingDialog) {
		this.loadingDialog = loadingDialog;
	}

	public Handler getPushHandler() {
		return pushHandler;
	}

	public void setPushHandler(Handler pushHandler) {
		this.pushHandler = pushHandler;
	}

	public Handler getPushBackHandler() {
		return pushBackHandler;
	}

	public void setPushBackHandler(Handler pushBackHandler) {
		this.pushBackHandler = pushBackHandler;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
