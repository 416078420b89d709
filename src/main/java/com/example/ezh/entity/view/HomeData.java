/*
 * Serializable, read-only view of one home-screen entry: a CgChatRecord plus title, time, text and
 * logo URL strings, exposed through getters only, so the class never sets its own fields.
 */
package com.example.ezh.entity.view;

import com.example.ezh.entity.CgChatRecord;

import java.io.Serializable;

/**
 * 首页的一条消息，contentContainer 的 type 为消息类型
 */
public class HomeData implements Serializable {
	private static final long serialVersionUID = 1L;

	private CgChatRecord contentContainer;

	private String title;

	private String time;

	private String text;

	private String logoUrl;

	public CgChatRecord getContentContainer() {
		return contentContainer;
	}

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public String getText() {
		return text;
	}

	public String getLogoUrl() {
		return logoUrl;
	}
}
