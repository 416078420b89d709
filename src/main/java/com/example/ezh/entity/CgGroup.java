/*
 * Serializable class group whose equality and hash code depend only on id.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 班级，id 相同即同一班级
 */
public class CgGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private Integer userCount;// 人数

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getUserCount() {
		return userCount;
	}

	@Override
	public boolean equals(Object o) {
		// A group with a null id equals nothing, not even itself, while still hashing to 0.
		return o instanceof CgGroup && id != null && id.equals(((CgGroup) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
