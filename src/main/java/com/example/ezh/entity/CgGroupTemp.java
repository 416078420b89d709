/*
 * Serializable user-made group; the id-only constructor builds a lightweight reference for an
 * intent extra, leaving the other fields null.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 群组（用户自建）
 */
public class CgGroupTemp implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String userId;// 群主id

	private Integer userCount;// 人数

	public CgGroupTemp() {
	}

	public CgGroupTemp(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
