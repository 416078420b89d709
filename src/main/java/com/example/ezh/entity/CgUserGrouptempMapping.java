/*
 * Serializable row that links a user to a groupTempId and exposes only the user id and the user
 * object through getters.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 群组成员
 */
public class CgUserGrouptempMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String userId;

	private String groupTempId;

	private CgUser user;

	public String getUserId() {
		return userId;
	}

	public CgUser getUser() {
		return user;
	}
}
