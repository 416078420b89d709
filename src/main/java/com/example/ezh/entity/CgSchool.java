/*
 * Serializable school with a read-only id and a name that can be set after creation.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 学校
 */
public class CgSchool implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String schoolName;

	public String getId() {
		return id;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}
}
