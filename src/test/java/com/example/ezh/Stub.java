package com.example.ezh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ezh.Application.MyApplication;
import com.example.ezh.Utils.ThreadExecutorUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import ezhserver.EzhServer;

/**
 * Test helpers: the stub server (one per JVM, ezh.server pointed at it), waiting for the app's
 * background work, the host's device id, and reading what a screen shows.
 */
public class Stub {
	private static EzhServer server;

	public static synchronized EzhServer server() throws Exception {
		if (server == null) {
			server = EzhServer.start(0);
			System.setProperty("ezh.server", server.getBaseUrl());
		}
		return server;
	}

	/** A fresh seed for each test, the stub started once. */
	public static void reset() throws Exception {
		server().reset();
		device();
	}

	/** The host's part: a device with an id, the phone-state permission granted. */
	public static void device() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	public static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the pool is idle and nothing more is posted. */
	public static void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadExecutorUtil.getPool();
		long end = System.currentTimeMillis() + 15000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
				quiet++;
			} else {
				quiet = 0;
			}
			Thread.sleep(30);
		}
	}

	/** Runs the action, then the app's background work, with the server out of reach (a closed port). */
	public static void unreachable(Runnable action) throws Exception {
		String server = System.getProperty("ezh.server");
		System.setProperty("ezh.server", "http://127.0.0.1:1/ezhServer");
		try {
			action.run();
			settle();
		} finally {
			System.setProperty("ezh.server", server);
		}
	}

	/** Logs in through LoginActivity as the user would and returns the MainActivity it starts. */
	public static Activity login(String account, boolean autoLogin) throws Exception {
		server();
		device();
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = c.get();
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		((android.widget.CheckBox) login.findViewById(R.id.login_auto)).setChecked(autoLogin);
		login.findViewById(R.id.login_button).performClick();
		settle();
		Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		settle();
		return main;
	}

	/** Starts the activity that the given one started last. */
	public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		T a = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
		settle();
		return a;
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The row a list shows at position (laid out, or made by its adapter). */
	public static View row(AdapterView<?> list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return row != null ? row : list.getAdapter().getView(position, null, list);
	}

	/** Taps the view that shows the given text (or its clickable parent), as the user would. */
	public static void tap(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View view = found.get(0);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** The visible texts of a view tree, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				out.add(text.getText().toString());
			} else if (text.getHint() != null) {
				out.add("(" + text.getHint() + ")");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
