/*
 * Serializable sign-in record tying a user to a roll call. Time, address and the nested objects
 * are readable, while the ids and coordinates have no getters.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 签到记录（时间、地点）
 */
public class CgBeOutOnDuty implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String rollCallId;

	private CgRollCall rollCall;

	private String userId;

	private CgUser user;

	private String addtime;

	private String address;

	private String latitude;

	private String longitude;

	public CgRollCall getRollCall() {
		return rollCall;
	}

	public CgUser getUser() {
		return user;
	}

	public String getAddtime() {
		return addtime;
	}

	public String getAddress() {
		return address;
	}
}
