/*
 * Holds one attendance row as six untyped Object values that the constructor sets once; the class
 * has no getters or setters.
 */
package com.example.ezh.entity.view;

/**
 * 学生考勤记录的一行：[id, type(-1 缺勤 1 签到 2 外出), addtime, latitude, longitude, address]
 */
public class AttendanceView {
	private Object id;

	private Object type;

	private Object addtime;

	private Object latitude;

	private Object longitude;

	private Object address;

	public AttendanceView(Object id, Object type, Object addtime, Object latitude, Object longitude, Object address) {
		this.id = id;
		this.type = type;
		this.addtime = addtime;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
	}
}
