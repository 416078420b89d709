/*
 * Unbound service that connects to MyApplication through two handlers: onCreate registers one that
 * stops the service, and every start command pings the pushBackHandler if one is set.
 */
package com.example.ezh.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.example.ezh.Application.MyApplication;

/**
 * 推送服务：把自己的 Handler 交给 MyApplication，收到 -100 时停止；每次启动让首页（pushBackHandler）刷新
 */
public class PushService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		((MyApplication) getApplication()).setPushHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The handler was created on the main thread in onCreate; -100 is the only message
				// it handles, and it stops the service.
				if (msg.what == -100) {
					stopSelf();
				}
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Handler pushBackHandler = ((MyApplication) getApplication()).getPushBackHandler();
		// While no pushBackHandler is registered, the start command sends nothing.
		if (pushBackHandler != null) {
			pushBackHandler.sendEmptyMessage(999);
		}
		// The start mode is left to the base Service implementation.
		return super.onStartCommand(intent, flags, startId);
	}
}
