/*
 * Drives the notice screens end to end under Robolectric against the stub server: a student reads
 * and replies to a notice, a teacher sees who read it, a reply form is built from a model and
 * checked, and pulling the list fetches newer notices. Each test logs in through Stub.login, then
 * moves screen to screen by building whatever activity the last one started (Stub.next), with
 * Stub.settle after each step so pool work and main-looper posts finish before any assertion. Rows
 * added to or changed in Stub.server().data() count only if the change comes before the call that
 * fetches them, since the server answers from that live store.
 */
package com.example.ezh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.example.ezh.contactsbook.ContactsPersonalHomeActivity;
import com.example.ezh.notice.MyNoticeStudentActivity;
import com.example.ezh.notice.MyNoticeTeacherActivity;
import com.example.ezh.notice.ReadStudentActivity;
import com.example.ezh.notice.ReplyNoticeActivity;
import com.example.ezh.notice.ShowNoticeActivity;
import com.example.ezh.ui.RefreshableView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	@Before
	public void setUp() throws Exception {
		// Restores the server's store to its seed and the device id, so n3, nm5 and the edited
		// keyInfo of one test never reach the next.
		Stub.reset();
	}

	@Test
	public void aStudentRepliesAndTheTeacherSeesWhoRead() throws Exception {
		Activity main = Stub.login("s001", false);
		StartTest.tab(main, 2);
		// Tab 2 hosts the fragment showing "通知"; tap climbs from the text to its first clickable
		// ancestor.
		Stub.tap(main.findViewById(R.id.content), "通知");
		MyNoticeStudentActivity notices = Stub.next(main, MyNoticeStudentActivity.class);
		ListView rows = (ListView) notices.findViewById(R.id.listview);
		assertEquals(2, rows.getCount());
		// Position 1, not 0: the expected order puts "期末考试安排" second, as the pull test's three
		// titles also show.
		View first = Stub.row(rows, 1);
		assertEquals("期末考试安排", Stub.text(first, R.id.notice_title));
		first.performClick();
		ShowNoticeActivity show = Stub.next(notices, ShowNoticeActivity.class);
		assertEquals("期末考试安排", Stub.text(show.getWindow().getDecorView(), R.id.show_notice_title));

		// Calls the click handler directly with a null View, so the handler must not use its
		// argument.
		show.reply(null);
		Intent toReply = shadowOf(show).getNextStartedActivity();
		// Built by hand rather than through Stub.next because the same Intent is needed again for
		// receiveResult below.
		ReplyNoticeActivity reply = Robolectric.buildActivity(ReplyNoticeActivity.class, toReply).setup().get();
		((EditText) reply.findViewById(R.id.reply_notice_context)).setText("已收到，谢谢");
		// The counter counts characters: "已收到，谢谢" is six, the full-width comma included, against a
		// limit of 250.
		assertEquals("6/250", Stub.text(reply.getWindow().getDecorView(), R.id.reply_notice_context_length));
		reply.next(null);
		Stub.settle();
		assertTrue(reply.isFinishing());
		// Hands ShowNoticeActivity result code 1 for its reply request; the notice screen is
		// expected to close on it.
		shadowOf(show).receiveResult(toReply, 1, null);
		assertTrue(show.isFinishing());

		Activity teacher = Stub.login("t001", false);
		StartTest.tab(teacher, 2);
		Stub.tap(teacher.findViewById(R.id.content), "通知");
		MyNoticeTeacherActivity mine = Stub.next(teacher, MyNoticeTeacherActivity.class);
		ListView published = (ListView) mine.findViewById(R.id.listview);
		assertEquals("期末考试安排", Stub.text(Stub.row(published, 1), R.id.notice_teacher_title));
		published.performItemClick(Stub.row(published, 1), 1, 1);
		ReadStudentActivity read = Stub.next(mine, ReadStudentActivity.class);
		// The read count includes s001, whose reply was just sent.
		assertEquals("2人", Stub.text(read.getWindow().getDecorView(), R.id.submit_student_name));
		ListView readers = (ListView) read.findViewById(R.id.listview);
		// The reply sent above makes 李明 the first reader row, with its text shown under the name.
		View liming = Stub.row(readers, 0);
		assertEquals("李明", Stub.text(liming, R.id.reply_notice_user_name));
		assertEquals("已收到，谢谢", Stub.text(liming, R.id.reply_notice_context));
		liming.performClick();
		// Tapping a reader starts a screen carrying that reader's account as the "account" extra.
		assertEquals("s001", shadowOf(read).getNextStartedActivity().getStringExtra("account"));
	}

	@Test
	public void aModelFormIsFilledFromTheUserAndRefusedWhenEmptied() throws Exception {
		// The first object model is edited in place, so the next reply screen builds its form from
		// these comma-separated keys.
		JsonObject model = Stub.server().data().getAsJsonArray("objectModels").get(0).getAsJsonObject();
		model.addProperty("keyInfo", "name,phone,idcard,note");
		model.addProperty("keyName", "姓名,联系电话,身份证号,备注");
		Activity main = Stub.login("s001", false);
		ReplyNoticeActivity reply = replyTo(main, "n2");
		LinearLayout form = (LinearLayout) reply.findViewById(R.id.notice_reply_list_view);
		// Four keys in keyInfo give four form rows.
		assertEquals(4, form.getChildCount());
		// Row 1 (phone) comes filled from the logged-in user's data.
		assertEquals("13800000002", Stub.text(form.getChildAt(1), R.id.notice_reply_model_value));
		for (int i = 0; i < form.getChildCount(); i++) {
			((EditText) form.getChildAt(i).findViewById(R.id.notice_reply_model_value)).setText("");
		}
		reply.next(null);
		Stub.settle();
		// With every row blank the reply is refused with a toast and the screen stays open.
		assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
		assertFalse(reply.isFinishing());

		// One free-text key, so a single filled row is enough for the reply to go through.
		model.addProperty("keyInfo", "note");
		model.addProperty("keyName", "备注");
		reply = replyTo(main, "n2");
		form = (LinearLayout) reply.findViewById(R.id.notice_reply_list_view);
		((EditText) form.getChildAt(0).findViewById(R.id.notice_reply_model_value)).setText("是");
		reply.next(null);
		Stub.settle();
		assertTrue(reply.isFinishing());
	}

	/**
	 * Opens a notice straight from its id, skipping the list; settling before reply lets the
	 * notice load first.
	 */
	private static ReplyNoticeActivity replyTo(Activity main, String id) throws Exception {
		Intent intent = new Intent(main, ShowNoticeActivity.class).putExtra("id", id);
		ShowNoticeActivity show = Robolectric.buildActivity(ShowNoticeActivity.class, intent).setup().get();
		Stub.settle();
		show.reply(null);
		return Stub.next(show, ReplyNoticeActivity.class);
	}

	@Test
	public void aPullShowsTheNewerNoticeOnTopAndEveryNoticeOnce() throws Exception {
		Activity main = Stub.login("s001", false);
		// Opens the notice list from the home tab's entry rather than the tab bar.
		main.findViewById(R.id.no1_lineyout_0a).performClick();
		MyNoticeStudentActivity notices = Stub.next(main, MyNoticeStudentActivity.class);
		ListView rows = (ListView) notices.findViewById(R.id.listview);
		JsonObject db = Stub.server().data();
		db.getAsJsonArray("notices").add(JsonParser.parseString("{'id':'n3','title':'新通知','userId':'u1'}"));
		// The mapping's userId must be the logged-in student's for n3 to reach this list.
		db.getAsJsonArray("noticeMappings").add(JsonParser.parseString("{'id':'nm5','uid':5,'noticeId':'n3','userId':'u2','status':0}"));
		RefreshableView refresh = (RefreshableView) notices.findViewById(R.id.refreshable_view);
		pull(refresh);
		// Child 0 is the pull header: shown while the refresh runs, gone once background work
		// settles.
		assertEquals(View.VISIBLE, refresh.getChildAt(0).getVisibility());
		Stub.settle();
		assertEquals(View.GONE, refresh.getChildAt(0).getVisibility());
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			titles.add(Stub.text(Stub.row(rows, i), R.id.notice_title));
		}
		// Newest first, and each earlier notice only once: the refresh must not repeat rows
		// already listed.
		assertEquals(Arrays.asList("新通知", "学生信息采集", "期末考试安排"), titles);
	}

	@Test
	public void aPullOnAnEmptyListShowsTheFirstNotice() throws Exception {
		// s003 is expected to start with no notices.
		Activity main = Stub.login("s003", false);
		main.findViewById(R.id.no1_lineyout_0a).performClick();
		MyNoticeStudentActivity notices = Stub.next(main, MyNoticeStudentActivity.class);
		ListView rows = (ListView) notices.findViewById(R.id.listview);
		assertEquals(0, rows.getCount());
		JsonObject db = Stub.server().data();
		db.getAsJsonArray("notices").add(JsonParser.parseString("{'id':'n3','title':'新通知','userId':'u1'}"));
		db.getAsJsonArray("noticeMappings").add(JsonParser.parseString("{'id':'nm5','uid':5,'noticeId':'n3','userId':'u4','status':0}"));
		pull((RefreshableView) notices.findViewById(R.id.refreshable_view));
		Stub.settle();
		assertEquals(1, rows.getCount());
		assertEquals("新通知", Stub.text(Stub.row(rows, 0), R.id.notice_title));
	}

	/** Pulls the list down from its top and lets go, as a user asks for newer items. */
	static void pull(RefreshableView refresh) {
		// All three events share down time t, making one gesture: press near the top at y=10, drag
		// to 400, release.
		long t = SystemClock.uptimeMillis();
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
	}
}
