/*
 * Serializable task. The three-argument constructor sets only name, content and deadline, leaving
 * id, addtime, the teacher id and the teacher null; the no-arg constructor leaves every field
 * null.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 作业任务（教师布置）
 */
public class CgTask implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;// 任务名称

	private String content;// 任务内容

	private String endTime;// 截止时间

	private String addtime;// 布置时间

	private String userId;// 布置教师id

	private CgUser user;// 布置教师

	public CgTask() {
	}

	public CgTask(String name, String content, String endTime) {
		this.name = name;
		this.content = content;
		this.endTime = endTime;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public String getEndTime() {
		return endTime;
	}
}
