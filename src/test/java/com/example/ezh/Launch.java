package com.example.ezh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): starts the stub server and the manifest's launcher activity,
 * doing the host's part (a device id, starting the activities the app starts), and prints the
 * screen the user sees. With -Dezh.account and -Dezh.password it logs in on the login screen, and
 * with -Dezh.tab=N it then taps tab N (0-3) of the main window's bottom menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		System.out.println("ezh.server = " + Stub.server().getBaseUrl());
		Stub.device();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.ezh");
		Activity screen = show(launch);
		String account = System.getProperty("ezh.account");
		if (account != null && screen instanceof LoginActivity) {
			((EditText) screen.findViewById(R.id.login_account)).setText(account);
			((EditText) screen.findViewById(R.id.login_password)).setText(System.getProperty("ezh.password", ""));
			screen.findViewById(R.id.login_button).performClick();
			Stub.settle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null) {
				print(screen);
				return;
			}
			screen = show(next);
			String tab = System.getProperty("ezh.tab");
			if (tab != null) {
				((ViewGroup) screen.findViewById(R.id.menu_container)).getChildAt(Integer.parseInt(tab)).performClick();
				Stub.settle();
				print(screen);
			}
		}
	}

	/** Starts the activity, follows the activities it starts, prints the last screen. */
	private Activity show(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		Stub.settle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null && activity.isFinishing()) {
			return show(next);
		}
		print(activity);
		return activity;
	}

	private void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		for (String text : Stub.texts(activity.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			System.out.println("  [Toast] " + toast);
		}
	}
}
