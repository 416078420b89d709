/*
 * Serializable practice site with a name and member count; its id is kept but has no getter.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 实习点
 */
public class CgPracticeStation implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String practiceStationName;

	private Integer userCount;

	public String getPracticeStationName() {
		return practiceStationName;
	}

	public Integer getUserCount() {
		return userCount;
	}
}
