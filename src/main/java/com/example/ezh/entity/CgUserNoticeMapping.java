/*
 * Serializable record of a notice delivered to one user, with its read status and reply text;
 * getAddtimeShort turns the full addtime string into a short label for display.
 */
package com.example.ezh.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 用户收到的通知，status 0 未读 1 已读，message 为回复内容
 */
public class CgUserNoticeMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private Integer uid;// 自增id

	private String noticeId;

	private String userId;

	private CgNotice notice;

	private CgUser user;

	private Integer status;// 0 未读 1 已读

	private String message;// 回复内容

	private String addtime;

	private String addtimeShort;

	public Integer getUid() {
		return uid;
	}

	public CgUser getUser() {
		return user;
	}

	/**
	 * 当天的显示 HH:mm，否则 MM-dd
	 */
	public String getAddtimeShort() {
		try {
			// addtime must have the form yyyy-MM-dd HH:mm:ss; a null or differently shaped value
			// throws, the catch below swallows it, and the method returns whatever addtimeShort
			// already held, which is null before the first success.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(addtime);
			Calendar now = Calendar.getInstance();
			Calendar day = Calendar.getInstance();
			day.setTime(date);
			// Both day-of-year and year must match, so a time on the same calendar day of an
			// earlier year fails the check and is shown as MM-dd.
			boolean today = now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR) && now.get(Calendar.YEAR) == day.get(Calendar.YEAR);
			addtimeShort = new SimpleDateFormat(today ? "HH:mm" : "MM-dd").format(date);
		} catch (Exception e) {
		}
		return addtimeShort;
	}
}
