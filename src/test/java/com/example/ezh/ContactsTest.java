/*
 * Robolectric tests that drive the contacts screens the way a user would, against the data served
 * by Stub's server. Each test logs in with Stub.login, switches tabs with StartTest.tab, and taps
 * rows or labels with Stub.tap. It picks up each activity the app starts with Stub.next and
 * asserts list counts and the texts shown. Two tests act for a second account or edit
 * Stub.server().data() before or during the run, so they depend on the reset done before each
 * test. The paging test also drives the list's scroll listener by hand to trigger loading more
 * rows.
 */
package com.example.ezh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.example.ezh.PersonalCenter.MyFriendRequestActivity;
import com.example.ezh.contactsbook.ContactsGroupHomepageActivity;
import com.example.ezh.contactsbook.ContactsPersonalHomeActivity;
import com.example.ezh.contactsbook.GroupApplyRecordActivity;
import com.example.ezh.contactsbook.GroupTempMemberActivity;
import com.example.ezh.ui.RefreshableView;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Stub.reset runs before every test, so a test that edits server data or logs in as another
	 * account starts from that reset state rather than from what an earlier test left behind.
	 */
	@Before
	public void setUp() throws Exception {
		Stub.reset();
	}

	/**
	 * Walks from the contacts tab to a friend's page and to a group's member list, then to a
	 * member's page, checking the details each screen shows.
	 */
	@Test
	public void theContactsTabOpensFriendsAndAGroupsMembers() throws Exception {
		Activity main = Stub.login("s001", false);
		StartTest.tab(main, 1);
		ListView friends = (ListView) main.findViewById(R.id.no2_friend_list);
		assertEquals(2, friends.getCount());
		Stub.tap(friends, "张华");
		ContactsPersonalHomeActivity friend = Stub.next(main, ContactsPersonalHomeActivity.class);
		assertEquals("13800000003", Stub.text(friend.getWindow().getDecorView(), R.id.contacts_user_phone));
		// The avatar click starts another activity; only its "url" extra is checked, and it
		// carries the server-relative path of the head image, not a full address.
		friend.findViewById(R.id.contacts_user_image).performClick();
		assertEquals("/upload/head_u3.png", shadowOf(friend).getNextStartedActivity().getStringExtra("url"));

		Stub.tap(main.findViewById(R.id.no2_group_list), "篮球兴趣小组");
		ContactsGroupHomepageActivity group = Stub.next(main, ContactsGroupHomepageActivity.class);
		Stub.tap(group.getWindow().getDecorView(), "群组成员");
		GroupTempMemberActivity members = Stub.next(group, GroupTempMemberActivity.class);
		ListView rows = (ListView) members.findViewById(R.id.listview);
		assertEquals(2, rows.getCount());
		Stub.tap(rows, "王老师");
		ContactsPersonalHomeActivity teacher = Stub.next(members, ContactsPersonalHomeActivity.class);
		// The member's page is the same activity class as the friend's page, so one screen serves
		// both entry points.
		assertEquals("王老师", Stub.text(teacher.getWindow().getDecorView(), R.id.contacts_user_name));
	}

	/**
	 * The personal-center tile lists only requests addressed to this account, here exactly one
	 * row.
	 */
	@Test
	public void friendRequestsShowTheOnesSentToTheUserAndOpenTheSender() throws Exception {
		Activity main = Stub.login("s001", false);
		main.findViewById(R.id.no1_lineyout_3a).performClick();
		MyFriendRequestActivity requests = Stub.next(main, MyFriendRequestActivity.class);
		ListView rows = (ListView) requests.findViewById(R.id.listview);
		assertEquals(1, rows.getCount());
		// Stub.texts returns the row's texts in layout order: sender, short date, then the request
		// message.
		assertEquals(Arrays.asList("赵敏", "12-13", "请求添加你为好友"), Stub.texts(Stub.row(rows, 0)));
		Stub.row(rows, 0).performClick();
		ContactsPersonalHomeActivity sender = Stub.next(requests, ContactsPersonalHomeActivity.class);
		assertEquals("13800000004", Stub.text(sender.getWindow().getDecorView(), R.id.contacts_user_phone));
	}

	/**
	 * Approving an application must report success, mark the row as approved, keep the same toast
	 * on a second tap, and add one member to the group.
	 */
	@Test
	public void anApprovedApplicationGrowsTheGroupAndItsAnswerStaysOnTheButton() throws Exception {
		Activity main = Stub.login("t001", false);
		StartTest.tab(main, 1);
		Stub.tap(main.findViewById(R.id.no2_group_list), "篮球兴趣小组");
		ContactsGroupHomepageActivity group = Stub.next(main, ContactsGroupHomepageActivity.class);
		Stub.tap(group.getWindow().getDecorView(), "入群申请");
		GroupApplyRecordActivity applies = Stub.next(group, GroupApplyRecordActivity.class);
		ListView rows = (ListView) applies.findViewById(R.id.msg_listview);
		assertEquals(2, rows.getCount());
		// This row view is kept from before the approval; the later second tap goes to this same
		// view even after the list has been refreshed.
		View pending = Stub.row(rows, 0);
		assertEquals("赵敏", Stub.text(pending, R.id.group_apply_user_name));
		Stub.tap(pending, "通过");
		Stub.settle();
		assertEquals("审核完毕", ShadowToast.getTextOfLatestToast());
		// Row 0 is fetched again here, so the check reads the list's current view for the first
		// row rather than the one held in pending.
		assertTrue(Stub.texts(Stub.row(rows, 0)).contains("已通过"));
		// A repeated approval of the same application is answered with the same success toast
		// rather than an error.
		Stub.tap(pending, "通过");
		Stub.settle();
		assertEquals("审核完毕", ShadowToast.getTextOfLatestToast());

		Stub.tap(group.getWindow().getDecorView(), "群组成员");
		GroupTempMemberActivity members = Stub.next(group, GroupTempMemberActivity.class);
		// The member list held 2 rows in the first test's group view; one approved application
		// brings it to 3.
		assertEquals(3, ((ListView) members.findViewById(R.id.listview)).getCount());
	}

	@Test
	public void aPullLoadsTheFirstApplicationAndStoppingTwiceLoadsTheNextPageOnce() throws Exception {
		// Removing index 1 before index 0 keeps both removals on the original entries; removing 0
		// first would shift the old second entry down to index 0.
		JsonArray applies = Stub.server().data().getAsJsonArray("groupApplies");
		applies.remove(1);
		applies.remove(0);
		Activity main = Stub.login("t001", false);
		StartTest.tab(main, 1);
		Stub.tap(main.findViewById(R.id.no2_group_list), "篮球兴趣小组");
		ContactsGroupHomepageActivity group = Stub.next(main, ContactsGroupHomepageActivity.class);
		Stub.tap(group.getWindow().getDecorView(), "入群申请");
		GroupApplyRecordActivity records = Stub.next(group, GroupApplyRecordActivity.class);
		ListView rows = (ListView) records.findViewById(R.id.msg_listview);
		// With both seeded applications gone, the screen opens with an empty list.
		assertEquals(0, rows.getCount());
		// The eight pending applications are added only after the screen is open, so they can
		// reach the list only through the pull and the paging below.
		for (int i = 1; i <= 8; i++) {
			applies.add(JsonParser.parseString("{'id':'ga" + i + "','uid':" + i + ",'userId':'u3','groupTempId':'gt1','status':0,'addtime':'2026-12-1" + i + " 12:00:00'}"));
		}
		NoticeTest.pull((RefreshableView) records.findViewById(R.id.refreshable_view));
		Stub.settle();
		int firstPage = rows.getCount();
		// The pull must load only part of the data: at least one row and fewer than all eight.
		assertTrue(firstPage > 0 && firstPage < 8);

		// Selecting the last loaded row and idling the main looper lays the list out with its end
		// in view, which the scroll listener needs before it loads more.
		rows.setSelection(firstPage - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The list's private scroll listener is read by reflection so idle events can be delivered
		// directly. Two idle events in a row must load the next page only once. For example, with
		// a first page of 5 rows, one more load brings the count to 8, and loading the same page
		// twice would push it past 8.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(rows, "mOnScrollListener");
		scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Stub.settle();
		assertEquals(8, rows.getCount());
	}

	/**
	 * The messages tab's chat-record screen lists two records, newest text first, and a click
	 * opens a chat with the other person.
	 */
	@Test
	public void aChatRecordOpensThePerson() throws Exception {
		Activity main = Stub.login("s001", false);
		StartTest.tab(main, 2);
		Stub.tap(main.findViewById(R.id.content), "聊天记录");
		MyReceiveMessages messages = Stub.next(main, MyReceiveMessages.class);
		ListView rows = (ListView) messages.findViewById(R.id.my_receive_messages_listview);
		assertEquals(2, rows.getCount());
		assertEquals("明天一起去图书馆吗？", Stub.text(Stub.row(rows, 0), R.id.chat_record_context));
		rows.performItemClick(Stub.row(rows, 0), 0, 0);
		// The started activity's "account" extra is the other party's account, not the logged-in
		// one.
		assertEquals("s002", shadowOf(messages).getNextStartedActivity().getStringExtra("account"));
	}
}
