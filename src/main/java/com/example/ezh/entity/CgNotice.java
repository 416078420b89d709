/*
 * Serializable notice whose brief is recomputed from content on each read instead of being
 * returned as stored.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 通知（教师发布），objectModelId 不为空时按模板填报
 */
public class CgNotice implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;// 通知id

	private String title;// 标题

	private String content;// 内容

	private String noticeContentBrief;// 内容摘要

	private String addtime;// 发布时间

	private String userId;// 发布人id

	private CgUser user;// 发布人

	private String objectModelId;// 填报模板id

	private CgObjectModel objectModel;// 填报模板

	private Integer readCount;// 已读人数

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/**
	 * 内容的前 30 个字
	 */
	public String getNoticeContentBrief() {
		if (content != null) {
			// Example: a 45-character content gives its first 30 characters plus an ellipsis; 30
			// or fewer come back whole. With null content the stored brief is returned unchanged.
			noticeContentBrief = content.length() > 30 ? content.substring(0, 30) + "…" : content;
		}
		return noticeContentBrief;
	}

	public String getAddtime() {
		return addtime;
	}

	public String getObjectModelId() {
		return objectModelId;
	}

	public CgObjectModel getObjectModel() {
		return objectModel;
	}

	public Integer getReadCount() {
		return readCount;
	}
}
