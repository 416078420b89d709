/*
 * Covers start-up and login: with nothing saved the launcher opens LoginActivity, a login saves
 * the user and starts PushService, a saved auto-login skips the login screen, a changed password
 * or unreadable device id leads back to login, and the login form rejects bad input. Tests reset
 * the stub server first, then build activities and settle background work before asserting. The
 * tab helper here is shared with NoticeTest.
 */
package com.example.ezh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ezh.Fragment.NO1Fragment;
import com.example.ezh.Fragment.NO3FragmentS;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.service.PushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		Stub.reset();
	}

	@Test
	public void launcherAsksForLoginThenShowsTheMainWindow() throws Exception {
		Intent launch = Stub.app().getPackageManager().getLaunchIntentForPackage("com.example.ezh");
		// After reset no user is saved, so the main window starts LoginActivity and finishes
		// itself.
		Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Stub.settle();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		Activity home = Stub.login("s001", false);
		assertEquals("李明", Stub.app().getUser("cg_user").getName());
		// The saved password is stored encrypted; decrypting it gives back what was typed.
		assertEquals("123456", DesUtil.decryptRandom(Stub.app().getUser("cg_user").getPassword(), "00001111"));
		assertTrue(home.getFragmentManager().findFragmentById(R.id.content) instanceof NO1Fragment);
		boolean push = false;
		// Drains every queued service start; the loop consumes them, so a later call sees only
		// newer ones.
		for (Intent s; (s = shadowOf(Stub.app()).getNextStartedService()) != null; ) {
			push |= s.getComponent().getClassName().equals(PushService.class.getName());
		}
		assertTrue(push);

		tab(home, 2);
		assertTrue(home.getFragmentManager().findFragmentById(R.id.content) instanceof NO3FragmentS);
		// The back key asks for confirmation in a dialog rather than closing at once.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void savedAutoLoginSkipsTheLoginScreenAndFillsTheHomeTab() throws Exception {
		Stub.login("s001", true);
		// Clears the in-memory user so the main window must rebuild it from what the auto-login
		// saved.
		Stub.app().setUser(null);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Stub.settle();
		// Nothing started means the login screen was skipped.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("s001", Stub.app().getUser("cg_user").getAccount());
		// Robolectric only records started services, so the push service is run by hand before the
		// home tab content is checked.
		startPushService();
		View home = main.getFragmentManager().findFragmentById(R.id.content).getView();
		assertEquals("学生信息采集", Stub.text(home, R.id.notice_title));
		assertEquals("Java实验报告一", Stub.text(home, R.id.student_manage_task_name));
		assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter().getCount());
		tab(main, 2);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content) instanceof NO3FragmentS);
	}

	@Test
	public void aSavedLoginWhosePasswordChangedEndsOnTheLoginScreen() throws Exception {
		Stub.login("s002", true);
		Stub.app().setUser(null);
		// The test treats users[2] as s002's record; changing its password makes the saved login
		// mismatch.
		Stub.server().data().getAsJsonArray("users").get(2).getAsJsonObject().addProperty("password", "654321");
		Robolectric.buildActivity(MainActivity.class).setup();
		Stub.settle();
		assertEquals("账号信息不匹配，请重新登录", ShadowToast.getTextOfLatestToast());
		// The mismatch drops the saved login, so a fresh start goes to the login screen.
		Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		Stub.settle();
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSavedLoginThatCannotBeReadNowOpensTheLoginScreenAndIsKept() throws Exception {
		Stub.login("s001", true);
		Stub.app().setUser(null);
		// Without a device id the saved login cannot be read.
		shadowOf((TelephonyManager) Stub.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Stub.settle();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Login is started only once.
		assertNull(shadowOf(main).getNextStartedActivity());
		// Restoring the id shows the saved login was kept: the next start logs in silently.
		Stub.device();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Stub.settle();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("s001", Stub.app().getUser("cg_user").getAccount());
	}

	/** The host's part: the service that the main window asked for, started as the system would. */
	private static void startPushService() throws Exception {
		for (Intent s; (s = shadowOf(Stub.app()).getNextStartedService()) != null; ) {
			if (s.getComponent().getClassName().equals(PushService.class.getName())) {
				// Flags 0 and start id 1, as for a first start.
				Robolectric.buildService(PushService.class, s).create().startCommand(0, 1);
			}
		}
		Stub.settle();
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The account is checked before the password, each with its own toast.
		login.findViewById(R.id.login_button).performClick();
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_account)).setText("s001");
		login.findViewById(R.id.login_button).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_password)).setText("654321");
		login.findViewById(R.id.login_button).performClick();
		Stub.settle();
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		// A refused login starts nothing and saves no user.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(Stub.app().getUser("cg_user"));
	}

	/** Taps a tab of the bottom menu; the tapped one is coloured. */
	static void tab(Activity main, int index) throws Exception {
		ViewGroup menu = (LinearLayout) main.findViewById(R.id.menu_container);
		menu.getChildAt(index).performClick();
		Stub.settle();
		// Each tab's label is the second child of its first child.
		TextView label = (TextView) ((ViewGroup) ((ViewGroup) menu.getChildAt(index)).getChildAt(0)).getChildAt(1);
		assertEquals(Color.parseColor("#459BE8"), label.getCurrentTextColor());
		// The tap must place a fragment whose view has been created.
		assertNotNull(main.getFragmentManager().findFragmentById(R.id.content).getView());
	}
}
