/*
 * Serializable membership row that ties a user to a group through both ids and both objects, all
 * read-only, plus a select flag that callers may change.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 班级成员
 */
public class CgUserGroupMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String userId;

	private String groupId;

	private CgUser user;

	private CgGroup group;

	/**
	 * The only field with a setter; it starts false until setSelect changes it.
	 */
	private boolean select;// 是否选中

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getGroupId() {
		return groupId;
	}

	public CgUser getUser() {
		return user;
	}

	public CgGroup getGroup() {
		return group;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
