/*
 * Robolectric tests for the home tab, the banner, the resource tab, the teacher's task sending
 * flow and the swipe chat-row adapter. Each test resets Stub and logs in, and some first edit
 * Stub.server().data() so the screens show specific cases. Two helpers read what the views show:
 * bannerLinks clicks every banner page and collects the links they open, and itemNames reads the
 * four resource slots in a group row. Activities the app starts are either taken with Stub.next or
 * built from the captured intent with Robolectric.buildActivity, and their results are fed back
 * with receiveResult.
 */
package com.example.ezh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ezh.Utils.MySimpleAdapterSwipeChat;
import com.example.ezh.notice.MyNoticeStudentActivity;
import com.example.ezh.resourcecenter.ResourceCenterActivity;
import com.example.ezh.task.MyTaskActivityStudent;
import com.example.ezh.task.MyTaskActivityTeacher;
import com.example.ezh.task.SelectStudentTaskActvity;
import com.example.ezh.task.ShowTaskActivityStudent;
import com.example.ezh.task.ShowTaskActivityTeacher;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Stub.reset runs before each test, so the data edits made by the banner and resource tests
	 * are not seen by later tests.
	 */
	@Before
	public void setUp() throws Exception {
		Stub.reset();
	}

	/**
	 * The home tab shows the newest item of each kind at once: notice, leave, task, group
	 * application and chat message, plus the banner links.
	 */
	@Test
	public void homeTabShowsTheLatestOfEachKindAndTheBanner() throws Exception {
		Activity main = Stub.login("s001", false);
		// The home tab is the fragment placed in R.id.content; its view is searched directly
		// instead of the activity's window.
		View tab = main.getFragmentManager().findFragmentById(R.id.content).getView();
		assertEquals("学生信息采集", Stub.text(tab, R.id.notice_title));
		assertEquals("病假", Stub.text(tab, R.id.student_leave_name));
		// Of the two leave-status blocks, this user's latest leave shows ll_pz and hides ll_pz_0.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_pz).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.ll_pz_0).getVisibility());
		assertEquals("Java实验报告一", Stub.text(tab, R.id.student_manage_task_name));
		assertEquals("赵敏", Stub.text(tab, R.id.group_apply_user_name));
		assertEquals("明天一起去图书馆吗？", Stub.text(tab, R.id.chat_record_context));

		assertEquals(Arrays.asList("http://www.example.com/a", "http://www.example.com/b"), bannerLinks(main));

		// The notice tile starts the student notice list; only the target class name of the
		// started intent is compared.
		tab.findViewById(R.id.no1_lineyout_0b).performClick();
		assertEquals(MyNoticeStudentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aBannerListWithoutBracketsShowsToo() throws Exception {
		Stub.server().data().getAsJsonObject("banner").addProperty("homeBannerImageUrls", "/upload/banner_1.png");
		Stub.server().data().getAsJsonObject("banner").addProperty("homeBannerUrls", "www.example.com/a");
		Activity main = Stub.login("s001", false);
		assertEquals(Arrays.asList("http://www.example.com/a"), bannerLinks(main));
	}

	/** Taps each page of the banner: the links it opens. */
	private List<String> bannerLinks(Activity main) {
		ViewPager banner = (ViewPager) main.findViewById(R.id.viewpager);
		List<String> links = new ArrayList<String>();
		// Each page is reached with getChildAt(i) on the pager, which relies on every page counted
		// by the adapter being attached as a child.
		for (int i = 0; i < banner.getAdapter().getCount(); i++) {
			banner.getChildAt(i).performClick();
			// getNextStartedActivity removes the intent it returns, so each page's click is read
			// on its own and not confused with the previous page's.
			links.add(shadowOf(main).getNextStartedActivity().getDataString());
		}
		// Sorting makes the comparison independent of the order in which the pages are attached.
		Collections.sort(links);
		return links;
	}

	/**
	 * Resources are shown one row per type, with at most four names in each row; unused slots show
	 * an empty text.
	 */
	@Test
	public void resourcesAreGroupedByTypeAndAGroupOpensTheResourceCenter() throws Exception {
		Activity main = Stub.login("s001", false);
		StartTest.tab(main, 3);
		ListView groups = (ListView) main.findViewById(R.id.listview_no4);
		assertEquals(2, groups.getAdapter().getCount());
		View study = Stub.row(groups, 0);
		assertEquals("学习资料", Stub.text(study, R.id.no4_grouptitle));
		assertEquals(Arrays.asList("Java入门教程", "数据结构习题", "英语四级词汇", ""), itemNames(study));
		assertEquals(Arrays.asList("食堂菜单", "社团活动", "", ""), itemNames(Stub.row(groups, 1)));

		// An item click opens that resource's link directly, while the group title opens the
		// resource center listing every resource of that type, three here.
		study.findViewById(R.id.no4_item2).performClick();
		assertEquals("http://www.example.com/ds", shadowOf(main).getNextStartedActivity().getDataString());
		study.findViewById(R.id.no4_grouptitle).performClick();
		ResourceCenterActivity center = Stub.next(main, ResourceCenterActivity.class);
		ListView list = (ListView) center.findViewById(R.id.listview);
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(Stub.row(list, 2), 2, 2);
		assertEquals("http://www.example.com/cet4", shadowOf(center).getNextStartedActivity().getDataString());
	}

	/**
	 * Adds a second type with the same name as the first, plus a new type, and maps one resource
	 * to each. The test expects one merged group of that name with four items and a third group
	 * for the new type.
	 */
	@Test
	public void aTypeNameInTwoRunsIsOneGroupAndARecycledRowShowsOnlyItsOwnResources() throws Exception {
		JsonObject db = Stub.server().data();
		db.getAsJsonArray("resourceTypes").add(JsonParser.parseString("{'id':'rt3','name':'学习资料'}"));
		db.getAsJsonArray("resourceTypes").add(JsonParser.parseString("{'id':'rt4','name':'其他'}"));
		db.getAsJsonArray("resourceTypeMappings").add(JsonParser.parseString("{'id':'rm6','resourceId':'res5','resourceTypeId':'rt3'}"));
		db.getAsJsonArray("resourceTypeMappings").add(JsonParser.parseString("{'id':'rm7','resourceId':'res4','resourceTypeId':'rt4'}"));
		// The first resource gets a link that already has an https scheme, so the test can see
		// that it is opened unchanged from both the tab and the resource center.
		db.getAsJsonArray("resources").get(0).getAsJsonObject().addProperty("url", "https://www.example.com/java");
		Activity main = Stub.login("s001", false);
		StartTest.tab(main, 3);
		ListView groups = (ListView) main.findViewById(R.id.listview_no4);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			titles.add(Stub.text(Stub.row(groups, i), R.id.no4_grouptitle));
		}
		assertEquals(Arrays.asList("学习资料", "校园生活", "其他"), titles);
		View study = Stub.row(groups, 0);
		assertEquals(Arrays.asList("Java入门教程", "数据结构习题", "英语四级词汇", "社团活动"), itemNames(study));
		study.findViewById(R.id.no4_item1).performClick();
		assertEquals("https://www.example.com/java", shadowOf(main).getNextStartedActivity().getDataString());
		study.findViewById(R.id.no4_grouptitle).performClick();
		ListView center = (ListView) Stub.next(main, ResourceCenterActivity.class).findViewById(R.id.listview);
		center.performItemClick(Stub.row(center, 0), 0, 0);
		assertEquals("https://www.example.com/java", shadowOf((Activity) center.getContext()).getNextStartedActivity().getDataString());

		// Rebinding group 2 into the first group's row view (convertView) must leave one name and
		// three blanks, with none of the four names from the recycled row.
		assertEquals(Arrays.asList("食堂菜单", "", "", ""), itemNames(groups.getAdapter().getView(2, study, groups)));

		// Removing at 5, 4, 2, 0 in descending order keeps each index pointing at its original
		// mapping. In ascending order, after index 0 is removed, the original entry 2 would sit at
		// index 1.
		for (int i : new int[] { 5, 4, 2, 0 }) {
			db.getAsJsonArray("resourceTypeMappings").remove(i);
		}
		// Leaving the tab and returning rebuilds the resource list from the edited data. The first
		// type then no longer appears and the next type comes first, leaving two groups.
		StartTest.tab(main, 0);
		StartTest.tab(main, 3);
		groups = (ListView) main.findViewById(R.id.listview_no4);
		assertEquals(2, groups.getAdapter().getCount());
		assertEquals("校园生活", Stub.text(Stub.row(groups, 0), R.id.no4_grouptitle));
	}

	/**
	 * Reads all four slots of container_no4; in each slot the name is the second child, and an
	 * unused slot gives an empty string.
	 */
	private List<String> itemNames(View row) {
		List<String> names = new ArrayList<String>();
		LinearLayout container = (LinearLayout) row.findViewById(R.id.container_no4);
		for (int i = 0; i < 4; i++) {
			names.add(((TextView) ((ViewGroup) container.getChildAt(i)).getChildAt(1)).getText().toString());
		}
		return names;
	}

	/**
	 * A teacher fills in a task, chooses a class, is refused while no student is ticked, then
	 * ticks the whole class. The sent task must appear first for the teacher and for a student of
	 * that class.
	 */
	@Test
	public void aTeacherSendsATaskToAWholeClassAfterARefusedSend() throws Exception {
		Activity main = Stub.login("t001", false);
		main.findViewById(R.id.no1_lineyout_2a).performClick();
		MyTaskActivityTeacher form = Stub.next(main, MyTaskActivityTeacher.class);
		((EditText) form.findViewById(R.id.task_name)).setText("实验报告二");
		((EditText) form.findViewById(R.id.task_content)).setText("完成实验二");
		// The click handler is called directly with a null view; the selection screen is then
		// built from the intent it started.
		form.selectClass(null);
		Intent toSelect = shadowOf(form).getNextStartedActivity();
		SelectStudentTaskActvity select = Robolectric.buildActivity(SelectStudentTaskActvity.class, toSelect).setup().get();
		Stub.settle();
		ExpandableListView list = (ExpandableListView) select.findViewById(R.id.expandableListView);
		assertEquals("计算机1班", ((Map<?, ?>) list.getExpandableListAdapter().getGroup(0)).get("name"));
		// Next with nobody ticked only shows a toast; the selection screen stays open.
		select.next(null);
		Stub.settle();
		assertEquals("请选择学生", ShadowToast.getTextOfLatestToast());
		// The group view's select control ticks every student of the class, checked here through
		// child 1 of group 0.
		View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
		group.findViewById(R.id.add_user_practice_station_group_select).performClick();
		Stub.settle();
		View child = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
		assertTrue(((CheckBox) child.findViewById(R.id.add_user_practice_station_user_checkbox)).isChecked());
		select.next(null);
		Stub.settle();
		assertTrue(select.isFinishing());
		// Result code 1 returned to the form makes it finish. The same tile then lists two sent
		// tasks with the new one on top.
		shadowOf(form).receiveResult(toSelect, 1, new Intent());
		assertTrue(form.isFinishing());
		main.findViewById(R.id.no1_lineyout_2a).performClick();
		ListView sent = (ListView) Stub.next(main, MyTaskActivityTeacher.class).findViewById(R.id.listview);
		assertEquals(2, sent.getCount());
		sent.performItemClick(Stub.row(sent, 0), 0, 0);
		assertEquals("实验报告二", text(Stub.next((Activity) sent.getContext(), ShowTaskActivityTeacher.class), R.id.show_task_name));

		// Logging in as another student of the class shows the new task on the home tab and first
		// in that student's task list, with the teacher and content carried through.
		Activity s002 = Stub.login("s002", false);
		assertEquals("实验报告二", Stub.text(s002.findViewById(R.id.content), R.id.student_manage_task_name));
		s002.findViewById(R.id.no1_lineyout_2a).performClick();
		ListView mine = (ListView) Stub.next(s002, MyTaskActivityStudent.class).findViewById(R.id.listview);
		assertEquals(Arrays.asList("实验报告二", "王老师", "完成实验二"), Stub.texts(Stub.row(mine, 0)).subList(0, 3));
		assertEquals(2, mine.getCount());
		mine.performItemClick(Stub.row(mine, 0), 0, 0);
		ShowTaskActivityStudent show = Stub.next((Activity) mine.getContext(), ShowTaskActivityStudent.class);
		assertEquals("王老师", text(show, R.id.show_task_teacher));
		assertEquals("完成实验二", text(show, R.id.show_task_content));
	}

	private static String text(Activity activity, int id) {
		return Stub.text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void theSwipeChatAdapterBindsARow() throws Exception {
		Activity main = Stub.login("s001", false);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", "张华");
		// Content starting with "<img>" is shown as placeholder text instead of the path, and
		// clicking that text opens the image screen, which must end up with a drawable.
		row.put("content", "<img>/upload/banner_1.png");
		data.add(row);
		MySimpleAdapterSwipeChat adapter = new MySimpleAdapterSwipeChat(main, data, R.layout.item_chat_record,
				new String[] { "name", "content" }, new int[] { R.id.chat_record_user_name, R.id.chat_record_context }, 120);
		View view = adapter.getView(0, null, new ListView(main));
		assertEquals("张华", Stub.text(view, R.id.chat_record_user_name));
		assertEquals("[点击查看图片]", Stub.text(view, R.id.chat_record_context));
		assertEquals(120, view.findViewById(R.id.item_right).getLayoutParams().width);
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("name", "李明");
		reply.put("content", "好的");
		data.add(reply);
		// After a plain-text row is added and notifyDataSetChanged is called, row 1 shows its
		// content as given.
		adapter.notifyDataSetChanged();
		assertEquals("好的", Stub.text(adapter.getView(1, null, new ListView(main)), R.id.chat_record_context));
		view.findViewById(R.id.chat_record_context).performClick();
		ShowImageActivity image = Stub.next(main, ShowImageActivity.class);
		assertNotNull(((ImageView) image.findViewById(R.id.show_image)).getDrawable());
	}
}
