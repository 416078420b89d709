/*
 * Serializable absence record linking a roll call and a user, held both as ids and as nested
 * objects; only the nested objects have getters.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 缺勤记录（点名时未签到），addUserId 为记录人
 */
public class CgAbsenceFromDuty implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String rollCallId;

	private CgRollCall rollCall;

	private String userId;

	private CgUser user;

	private String addUserId;

	private String addtime;

	public CgRollCall getRollCall() {
		return rollCall;
	}

	public CgUser getUser() {
		return user;
	}
}
