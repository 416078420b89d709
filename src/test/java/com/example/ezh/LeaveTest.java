/*
 * Robolectric tests for leave requests, covering a student applying, a teacher approving and the
 * checks on the application form. The tests move between accounts with Stub.login, and between a
 * list and its detail or form screen through the intents the list starts. They hand results back
 * with receiveResult so the list reloads. The pick helper fills a time field through the date
 * dialog and then the time dialog it opens, so each field is set in two steps.
 */
package com.example.ezh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.example.ezh.leave.ApplyLeaveActivity;
import com.example.ezh.leave.ShowLeaveActivityStudent;
import com.example.ezh.leave.ShowLeaveActivityTeacher;
import com.example.ezh.leave.StudentLeaveActivity;
import com.example.ezh.leave.leaveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeaveTest {
	@Before
	public void setUp() throws Exception {
		// Each test starts from Stub.reset, so the approval made by one test is not the starting
		// state of another.
		Stub.reset();
	}

	@Test
	public void aStudentAppliesAndSeesTheRequestInTheList() throws Exception {
		Activity main = Stub.login("s001", false);
		StartTest.tab(main, 2);
		Stub.tap(main.findViewById(R.id.content), "请假");
		StudentLeaveActivity list = Stub.next(main, StudentLeaveActivity.class);
		assertEquals(2, ((ListView) list.findViewById(R.id.listview)).getCount());

		// applyLeave is called as a click handler with a null view; the form is built from the
		// intent it started, so the result can later be matched to that intent.
		list.applyLeave(null);
		Intent toApply = shadowOf(list).getNextStartedActivity();
		ApplyLeaveActivity apply = Robolectric.buildActivity(ApplyLeaveActivity.class, toApply).setup().get();
		((RadioButton) apply.findViewById(R.id.rb_leave1)).setChecked(true);
		pick(apply, R.id.leave_start_time, 2026, 12, 21, 8, 0);
		pick(apply, R.id.leave_end_time, 2026, 12, 21, 17, 30);
		// The end field shows the date and time as picked, with the month back in 1-based form.
		assertEquals("2026-12-21 17:30", Stub.text(apply.getWindow().getDecorView(), R.id.leave_end_time));
		((EditText) apply.findViewById(R.id.et_reason)).setText("参加竞赛");
		apply.findViewById(R.id.student_leave_agreement).performClick();
		Stub.settle();
		assertTrue(apply.isFinishing());

		// Returning result code 1 with no data makes the list reload. It grows from 2 rows to 3,
		// with the new request on top showing the chosen type and the unprocessed status.
		shadowOf(list).receiveResult(toApply, 1, null);
		Stub.settle();
		ListView rows = (ListView) list.findViewById(R.id.listview);
		assertEquals(3, rows.getCount());
		assertEquals("事假", Stub.text(Stub.row(rows, 0), R.id.leave_item_type));
		assertEquals("未处理", Stub.text(Stub.row(rows, 0), R.id.leave_item_status));
		assertEquals("王老师", Stub.text(Stub.row(rows, 0), R.id.leave_item_name));
	}

	@Test
	public void aTeacherApprovesAndTheStudentSeesItApproved() throws Exception {
		Activity main = Stub.login("t001", false);
		main.findViewById(R.id.no1_lineyout_1b).performClick();
		leaveActivity list = Stub.next(main, leaveActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.listview);
		assertEquals("李明", Stub.text(Stub.row(rows, 0), R.id.leave_item_name));
		// The teacher's detail screen is built from the intent the row click started, so its
		// reason and remark fields belong to the first request.
		rows.performItemClick(Stub.row(rows, 0), 0, 0);
		Intent toShow = shadowOf(list).getNextStartedActivity();
		ShowLeaveActivityTeacher show = Robolectric.buildActivity(ShowLeaveActivityTeacher.class, toShow).setup().get();
		assertEquals("感冒发烧，需要去医院", Stub.text(show.getWindow().getDecorView(), R.id.leave_reason));
		((EditText) show.findViewById(R.id.leave_beizhu)).setText("注意休息");
		show.findViewById(R.id.student_leave_agreement).performClick();
		Stub.settle();
		assertTrue(show.isFinishing());
		shadowOf(list).receiveResult(toShow, 1, null);
		Stub.settle();
		// After the approval result, the same first row shows the reviewed status.
		assertEquals("已审核", Stub.text(Stub.row(rows, 0), R.id.leave_item_status));

		// Opened again, an approved request hides the approve button and locks the remark field,
		// so it cannot be approved twice.
		rows.performItemClick(Stub.row(rows, 0), 0, 0);
		show = Stub.next(list, ShowLeaveActivityTeacher.class);
		assertEquals(View.GONE, show.findViewById(R.id.student_leave_agreement).getVisibility());
		assertFalse(show.findViewById(R.id.leave_beizhu).isEnabled());

		Activity student = Stub.login("s001", false);
		StartTest.tab(student, 2);
		Stub.tap(student.findViewById(R.id.content), "请假");
		StudentLeaveActivity mine = Stub.next(student, StudentLeaveActivity.class);
		ListView myRows = (ListView) mine.findViewById(R.id.listview);
		assertEquals("已审核", Stub.text(Stub.row(myRows, 0), R.id.leave_item_status));
		myRows.performItemClick(Stub.row(myRows, 0), 0, 0);
		ShowLeaveActivityStudent detail = Stub.next(mine, ShowLeaveActivityStudent.class);
		// On the student side, the teacher's remark appears in the detail view and the refuse
		// control is hidden.
		assertEquals("注意休息", Stub.text(detail.getWindow().getDecorView(), R.id.tv_leave_reason));
		assertEquals(View.GONE, detail.findViewById(R.id.student_leave_refuse).getVisibility());
	}

	/**
	 * The checks run in a fixed order: start time before end time, end not before start, then
	 * type, then reason. Each failure only shows a toast and leaves the form open.
	 */
	@Test
	public void anApplicationNeedsATypeAReasonAndAnEndAfterTheStart() throws Exception {
		Stub.login("s001", false);
		ApplyLeaveActivity apply = Robolectric.buildActivity(ApplyLeaveActivity.class).setup().get();
		// gotoSelectTime1, called before any start time is set, is refused with a toast.
		apply.gotoSelectTime1(null);
		assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast());
		pick(apply, R.id.leave_start_time, 2026, 12, 21, 8, 0);
		// An end one day before the start is rejected and the end field is left empty rather than
		// keeping the bad value.
		pick(apply, R.id.leave_end_time, 2026, 12, 20, 8, 0);
		assertEquals("开始时间不能大于结束时间", ShadowToast.getTextOfLatestToast());
		assertEquals("", Stub.text(apply.getWindow().getDecorView(), R.id.leave_end_time));
		pick(apply, R.id.leave_end_time, 2026, 12, 22, 8, 0);
		apply.findViewById(R.id.student_leave_agreement).performClick();
		assertEquals("请选择请假类型", ShadowToast.getTextOfLatestToast());
		((RadioButton) apply.findViewById(R.id.rb_leave2)).setChecked(true);
		apply.findViewById(R.id.student_leave_agreement).performClick();
		assertEquals("请输入请假理由", ShadowToast.getTextOfLatestToast());
		assertFalse(apply.isFinishing());
	}

	/** Taps a time field and picks the day, then the time, in the two dialogs it opens. */
	private static void pick(Activity apply, int field, int year, int month, int day, int hour, int minute) throws Exception {
		// The date dialog comes first, and its positive button opens the time dialog, which then
		// becomes the latest dialog.
		apply.findViewById(field).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so a 12 passed in is set as 11.
		date.updateDate(year, month - 1, day);
		date.onClick(date, DatePickerDialog.BUTTON_POSITIVE);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.onClick(time, TimePickerDialog.BUTTON_POSITIVE);
		// Settles queued work so the field text and any toast are in place before the caller
		// checks them.
		Stub.settle();
	}
}
