/*
 * Robolectric tests that drive the attendance screens through the UI. Each logs in as a student or
 * a teacher, switches to tab 2, taps the 考勤 entry and follows the activities that start. Started
 * intents are built into activities by hand, and results are delivered back with receiveResult.
 * Stub.settle is called after each result or action before lists are checked again.
 */
package com.example.ezh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import com.example.ezh.attendance.MyAttendanceTeacherActivity;
import com.example.ezh.attendance.SelectGroupAddttendanceActivity;
import com.example.ezh.attendance.ShowAttendanceActivity;
import com.example.ezh.attendance.StudentAttendanceRecordActivity;
import com.example.ezh.attendance.studentslist.AbsenceFromDutyStudentActivity;
import com.example.ezh.attendance.studentslist.BeOutOnDutyStudentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts from Stub.reset's state instead of whatever
		// an earlier test left behind.
		Stub.reset();
	}

	@Test
	public void aStudentFiltersTheRecordByDayAndDeletesARow() throws Exception {
		Activity main = Stub.login("s001", false);
		StartTest.tab(main, 2);
		Stub.tap(main.findViewById(R.id.content), "考勤");
		StudentAttendanceRecordActivity record = Stub.next(main, StudentAttendanceRecordActivity.class);
		ListView rows = (ListView) record.findViewById(R.id.listview);
		assertEquals(2, rows.getCount());
		assertEquals("外出", Stub.texts(Stub.row(rows, 0)).get(0));
		assertEquals("已签到", Stub.texts(Stub.row(rows, 1)).get(0));

		// gotoCalendar is called directly with a null view, and the intent it starts is captured,
		// because Robolectric records started activities rather than launching them.
		record.gotoCalendar(null);
		Intent toCalendar = shadowOf(record).getNextStartedActivity();
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, toCalendar).setup().get();
		((DatePicker) calendar.findViewById(R.id.calendar_view)).updateDate(2026, 11, 14);
		// The DatePicker set just above counts months from zero, so 11 is the twelfth month;
		// confirm sets the calendar's result, which is then handed back to the record screen.
		calendar.confirm(null);
		// Delivers the calendar's result code and intent to the record screen, the way the system
		// would call onActivityResult.
		shadowOf(record).receiveResult(toCalendar, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
		Stub.settle();
		assertEquals(1, rows.getCount());
		assertEquals("教学楼A座201", Stub.text(Stub.row(rows, 0), R.id.student_attendance_address));

		Stub.tap(Stub.row(rows, 0), "删除");
		// Deleting asks for confirmation; clicking the latest dialog's positive button confirms
		// it, and after settling, the filtered list is empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Stub.settle();
		assertEquals(0, rows.getCount());
	}

	@Test
	public void aTeacherOpensARollCallsAbsentAndSignedInStudents() throws Exception {
		Activity main = Stub.login("t001", false);
		StartTest.tab(main, 2);
		Stub.tap(main.findViewById(R.id.content), "考勤");
		MyAttendanceTeacherActivity rollCalls = Stub.next(main, MyAttendanceTeacherActivity.class);
		View r1 = Stub.row((ListView) rollCalls.findViewById(R.id.listview), 0);
		assertEquals("Java程序设计", Stub.text(r1, R.id.roll_call_name));
		// roll_call_absent holds the absent count as text, and the absence list opened next
		// reports the same single student.
		assertEquals("1", Stub.text(r1, R.id.roll_call_absent));

		Stub.tap(r1, "缺勤名单");
		AbsenceFromDutyStudentActivity absent = Stub.next(rollCalls, AbsenceFromDutyStudentActivity.class);
		assertEquals("1人", Stub.text(absent.getWindow().getDecorView(), R.id.submit_student_name));
		Stub.row((ListView) absent.findViewById(R.id.listview), 0).performClick();
		ShowAttendanceActivity show = Stub.next(absent, ShowAttendanceActivity.class);
		View screen = show.getWindow().getDecorView();
		assertEquals("未签到", Stub.text(screen, R.id.show_attendance_text));
		assertEquals("张华", Stub.text(screen, R.id.show_attendance_username));
		// For an absent record the tag view is hidden, while the signed-in record below shows an
		// address and the teacher name.
		assertEquals(View.GONE, show.findViewById(R.id.show_attendance_tag).getVisibility());

		// The same row r1 on the roll-call screen is tapped again, so Stub.next is given rollCalls
		// a second time.
		Stub.tap(r1, "签到名单");
		BeOutOnDutyStudentActivity signed = Stub.next(rollCalls, BeOutOnDutyStudentActivity.class);
		Stub.row((ListView) signed.findViewById(R.id.listview), 0).performClick();
		show = Stub.next(signed, ShowAttendanceActivity.class);
		screen = show.getWindow().getDecorView();
		assertEquals("已签到", Stub.text(screen, R.id.show_attendance_text));
		assertEquals("教学楼A座201", Stub.text(screen, R.id.show_attendance_address));
		assertEquals("@王老师", Stub.text(screen, R.id.show_attendance_teacher_name));
	}

	@Test
	public void aNewRollCallMarksTheChosenGroupAbsent() throws Exception {
		Activity main = Stub.login("t001", false);
		StartTest.tab(main, 2);
		Stub.tap(main.findViewById(R.id.content), "考勤");
		MyAttendanceTeacherActivity rollCalls = Stub.next(main, MyAttendanceTeacherActivity.class);
		// addRollCall starts the group picker; as with the calendar, its intent is captured and
		// built into an activity by hand.
		rollCalls.addRollCall(null);
		Intent toSelect = shadowOf(rollCalls).getNextStartedActivity();
		SelectGroupAddttendanceActivity select = Robolectric.buildActivity(SelectGroupAddttendanceActivity.class, toSelect).setup().get();
		Stub.settle();
		ListView groups = (ListView) select.findViewById(R.id.listview);
		assertEquals(2, groups.getCount());
		View g2 = Stub.row(groups, 1);
		assertEquals("计算机2班", Stub.text(g2, R.id.select_group_name));
		// Tapping the row for the second group sets the picker's result, whose code and intent are
		// then handed to rollCalls.
		Stub.tap(g2, "计算机2班");
		shadowOf(rollCalls).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		Stub.settle();
		ListView list = (ListView) rollCalls.findViewById(R.id.listview);
		// The new roll call is listed first, bringing the count to 2, with the chosen group shown
		// and one student absent.
		assertEquals(2, list.getCount());
		assertEquals("计算机2班", Stub.text(Stub.row(list, 0), R.id.roll_call_group));
		assertEquals("1", Stub.text(Stub.row(list, 0), R.id.roll_call_absent));
	}
}
