/*
 * Serializable record of a request to join a group: a user id and user object, a groupTempId, a
 * status and a time string, with a getter only for uid.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 入群申请，status 0 待审核 1 通过 -1 拒绝
 */
public class CgUserGroupApply implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private Integer uid;// 自增id

	private String userId;

	private CgUser user;

	private String groupTempId;

	private Integer status;

	private String addtime;

	public Integer getUid() {
		return uid;
	}
}
