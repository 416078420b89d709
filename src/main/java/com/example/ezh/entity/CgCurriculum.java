/*
 * Serializable course; the roll call list reads its name through the path
 * curriculum.curriculumName.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 课程
 */
public class CgCurriculum implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String curriculumName;

	private CgUser teacherUser;// 任课教师

	public String getCurriculumName() {
		return curriculumName;
	}

	public CgUser getTeacherUser() {
		return teacherUser;
	}
}
