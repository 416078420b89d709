/*
 * Serializable roll call; the list screen reads id, curriculum.curriculumName, group.name,
 * addtime, absentCount and signCount by reflection, falling back to fields where no getter exists.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 点名（教师对一个班级发起），absentCount / signCount 为缺勤、签到人数
 */
public class CgRollCall implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String groupId;

	private CgGroup group;

	private CgCurriculum curriculum;

	private String addtime;// 点名时间

	private String endtime;// 结束时间

	private Integer absentCount;

	private Integer signCount;

	public String getId() {
		return id;
	}

	public CgCurriculum getCurriculum() {
		return curriculum;
	}

	public String getAddtime() {
		return addtime;
	}

	public String getEndtime() {
		return endtime;
	}
}
