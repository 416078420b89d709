/*
 * Robolectric tests for the user's own data: the info screen, binding a phone with a verification
 * code, changing the head image, and the registration form with its code countdown.
 * BindPhoneActivity asks for a session on its own thread, so the binding test records the session
 * id and waits in newSession until it changes before acting. Codes are read back with
 * Stub.server().lastCode, and failure cases are run inside Stub.unreachable. Results of started
 * screens are handed back with receiveResult so the info screen reloads.
 */
package com.example.ezh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.example.ezh.Utils.ImageUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.user.ShowUserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {
	@Before
	public void setUp() throws Exception {
		// Stub.reset before each test keeps a bound phone, new head image or stored application
		// from carrying into other tests.
		Stub.reset();
	}

	/**
	 * Opens the info screen for an account through the messages tab and returns the activity it
	 * started.
	 */
	private ShowUserInfoActivity myInfo(String account) throws Exception {
		Activity main = Stub.login(account, false);
		StartTest.tab(main, 2);
		Stub.tap(main.findViewById(R.id.content), "个人信息");
		return Stub.next(main, ShowUserInfoActivity.class);
	}

	@Test
	public void myInfoShowsTheFilledFieldsAndDials() throws Exception {
		ShowUserInfoActivity info = myInfo("s003");
		View screen = info.getWindow().getDecorView();
		assertEquals("赵敏", Stub.text(screen, R.id.show_user_info_name));
		assertEquals("计算机2班", Stub.text(screen, R.id.show_user_info_class_name));
		// The whole row around the id-card field is hidden for this user, not just the text view.
		assertEquals(View.GONE, ((View) info.findViewById(R.id.show_user_info_idcard).getParent()).getVisibility());
		Stub.tap(screen, "拨打");
		Intent dial = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000004", dial.getDataString());
	}

	@Test
	public void aPhoneIsBoundWithTheCodeSentToIt() throws Exception {
		ShowUserInfoActivity info = myInfo("s001");
		Stub.tap(info.getWindow().getDecorView(), "绑定手机");
		Intent toBind = shadowOf(info).getNextStartedActivity();
		// The session id is recorded before BindPhoneActivity is built, so newSession can tell
		// when the activity's own session request has finished.
		String session = Stub.app().getSessionId();
		BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, toBind).setup().get();
		newSession(session);
		((EditText) bind.findViewById(R.id.bindphone_phone)).setText("13912345678");
		bind.findViewById(R.id.bindphone_codebutton).performClick();
		Stub.settle();
		// After a code is requested, the button is disabled, which starts the wait before another
		// request.
		assertFalse(bind.findViewById(R.id.bindphone_codebutton).isEnabled());
		EditText code = (EditText) bind.findViewById(R.id.bindphone_code);
		// The entered code is chosen to differ from whatever the server last sent to this number,
		// so the mismatch path is hit for any generated code.
		code.setText("000000".equals(Stub.server().lastCode("13912345678")) ? "111111" : "000000");
		bind.next(null);
		Stub.settle();
		assertEquals("错误：验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(bind.isFinishing());
		newSession(session);

		// A second request is made, and the code the server last sent for the number is the one
		// entered. Binding then finishes, and result code 1 makes the info screen reload with the
		// new number.
		bind.findViewById(R.id.bindphone_codebutton).performClick();
		Stub.settle();
		code.setText(Stub.server().lastCode("13912345678"));
		bind.next(null);
		Stub.settle();
		assertTrue(bind.isFinishing());
		shadowOf(info).receiveResult(toBind, 1, null);
		Stub.settle();
		assertEquals("13912345678", Stub.text(info.getWindow().getDecorView(), R.id.show_user_info_phone));
	}

	/** Waits for the session that BindPhoneActivity asks for on its own thread. */
	private static void newSession(String before) throws Exception {
		// Polls at most 100 times, 20 ms apart (about two seconds), and stops as soon as the id
		// changes. If it never changes, it returns without failing and the later assertions fail
		// instead.
		for (int i = 0; i < 100 && before.equals(Stub.app().getSessionId()); i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void bindingChecksTheNumberAndTheCode() throws Exception {
		Stub.login("s001", false);
		BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
		bind.next(null);
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.bindphone_phone)).setText("12345");
		bind.next(null);
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.bindphone_code)).setText("123456");
		bind.next(null);
		assertEquals("手机号码不合法", ShadowToast.getTextOfLatestToast());

		final View codeButton = bind.findViewById(R.id.bindphone_codebutton);
		// The code request is made inside Stub.unreachable. The expected outcome is the
		// no-response toast with the button enabled again, so the user can retry.
		Stub.unreachable(new Runnable() {
			public void run() {
				codeButton.performClick();
			}
		});
		assertEquals("服务器无响应", ShadowToast.getTextOfLatestToast());
		assertTrue(codeButton.isEnabled());
	}

	@Test
	public void aNewHeadImageIsUploadedAndShown() throws Exception {
		ShowUserInfoActivity info = myInfo("s001");
		info.findViewById(R.id.show_user_info_image).performClick();
		Intent toSelect = shadowOf(info).getNextStartedActivity();
		SelectImage select = Robolectric.buildActivity(SelectImage.class, toSelect).setup().get();
		Stub.tap(select.getWindow().getDecorView(), "从相册选择");
		Intent toGallery = shadowOf(select).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, toGallery.getAction());
		File picture = new File(select.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A 300x300 PNG is written to the cache directory as the picked file, which gives the
		// upload real image data.
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(select).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertTrue(select.isFinishing());
		// SelectImage's own result code and intent are forwarded to the info screen, as the
		// framework would do when SelectImage finishes.
		shadowOf(info).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		Stub.settle();
		String url = Stub.app().getUser("cg_user").getHeadImageUrl();
		// The stored head URL is the assertion message, so a failure shows the actual value.
		assertTrue(url, url.startsWith("/upload/logo_u2_"));
		assertNotNull(ImageUtil.getImage(URLUtil.getDomainName() + url, null));

		info.findViewById(R.id.show_user_info_image).performClick();
		toSelect = shadowOf(info).getNextStartedActivity();
		select = Robolectric.buildActivity(SelectImage.class, toSelect).setup().get();
		Stub.tap(select.getWindow().getDecorView(), "从相册选择");
		// The second pick points at a file that was never written; the stored head URL must stay
		// as it was after the first upload.
		File gone = new File(select.getCacheDir(), "gone.png");
		shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
		shadowOf(info).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		Stub.settle();
		assertEquals(url, Stub.app().getUser("cg_user").getHeadImageUrl());
	}

	@Test
	public void aRegistrationIsCheckedThenSubmittedWithTheCode() throws Exception {
		Stub.device();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Stub.tap(login.getWindow().getDecorView(), "注册");
		RegistInfomationActivity form = Stub.next(login, RegistInfomationActivity.class);
		View screen = form.getWindow().getDecorView();
		form.next(screen.findViewById(R.id.next_button));
		assertEquals("请输入名字", ShadowToast.getTextOfLatestToast());

		type(form, R.id.registinfo_name, "陈晨");
		((RadioButton) form.findViewById(R.id.registinfo_women)).setChecked(true);
		form.dateChoice(null);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 4 here is shown as 5月 in the birthday field.
		date.updateDate(2006, 4, 1);
		date.onClick(date, DatePickerDialog.BUTTON_POSITIVE);
		assertEquals("2006年5月1日", Stub.text(screen, R.id.registinfo_brithday));
		type(form, R.id.registinfo_idcard, "110101200605010021");
		type(form, R.id.registinfo_graduateshcool, "第一中学");
		type(form, R.id.registinfo_schoolMajor, "软件技术");
		type(form, R.id.registinfo_schoolTime, "2026");
		((RadioButton) form.findViewById(R.id.registinfo_liveinshcool_yes)).setChecked(true);
		type(form, R.id.registinfo_multiracial, "汉族");
		type(form, R.id.registinfo_nativeprace, "江苏苏州");
		type(form, R.id.registinfo_residenceAddress, "苏州市");
		type(form, R.id.registinfo_parentphone, "13700000000");
		type(form, R.id.registinfo_contactsaddress, "苏州市某路1号");
		type(form, R.id.registinfo_contactspostcode, "215000");
		((Spinner) form.findViewById(R.id.registinfo_schoolinfo)).setSelection(1);
		// A seven-digit phone fails the format check; the eleven-digit number typed next passes
		// it.
		type(form, R.id.registinfo_contactsphone, "1391234");
		Stub.settle();
		form.next(screen.findViewById(R.id.next_button));
		assertEquals("手机号码格式不合法", ShadowToast.getTextOfLatestToast());
		type(form, R.id.registinfo_contactsphone, "13912340000");
		form.next(screen.findViewById(R.id.next_button));
		Stub.settle();
		assertEquals(View.VISIBLE, form.findViewById(R.id.code_layout).getVisibility());
		assertFalse(form.findViewById(R.id.registinfo_name).isEnabled());

		final View codeLayout = form.findViewById(R.id.code_layout);
		Stub.unreachable(new Runnable() {
			public void run() {
				Stub.tap(codeLayout, "获取验证码");
			}
		});
		assertEquals("服务器无响应", ShadowToast.getTextOfLatestToast());
		ArrayList<View> codeButton = new ArrayList<View>();
		codeLayout.findViewsWithText(codeButton, "获取验证码", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(codeButton.get(0).isEnabled());
		// After the failed request the button stays enabled, so a second tap sends the code that
		// is then entered. Registering shows the pending-review toast, finishes the form, and
		// leaves one stored application under the typed name.
		Stub.tap(codeLayout, "获取验证码");
		Stub.settle();
		type(form, R.id.registinfo_code, Stub.server().lastCode("13912340000"));
		form.register(null);
		Stub.settle();
		assertEquals("信息已经提交，请等待审核", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		assertEquals("陈晨", Stub.server().applications().get(0).get("name"));
	}

	@Test
	public void reopeningTheRegistrationDuringTheCodeCountdownDoesNotCrash() throws Exception {
		Stub.device();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Stub.tap(login.getWindow().getDecorView(), "注册");
		RegistInfomationActivity form = Stub.next(login, RegistInfomationActivity.class);
		type(form, R.id.registinfo_contactsphone, "13912340000");
		form.findViewById(R.id.code_layout).setVisibility(View.VISIBLE);
		Stub.tap(form.findViewById(R.id.code_layout), "获取验证码");
		Stub.settle();
		Stub.tap(form.getWindow().getDecorView(), "返回");
		assertTrue(form.isFinishing());
		Stub.tap(login.getWindow().getDecorView(), "注册");
		Stub.next(login, RegistInfomationActivity.class);
		// Waits just over a second so the countdown can tick after the first form has finished and
		// a second one has opened. The finished form's code_layout must show the waiting text as
		// its second text, and no exception may be thrown.
		Thread.sleep(1100);
		Stub.settle();
		assertTrue(Stub.texts(form.findViewById(R.id.code_layout)).get(1).startsWith("请稍后"));
	}

	/**
	 * Only sets the text; callers settle or submit afterwards themselves.
	 */
	private static void type(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}
}
