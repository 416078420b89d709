/*
 * Serializable category name; CgResourceTypeMapping parcels it by serialization, so it must stay
 * Serializable.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 资源分类
 */
public class CgResourceType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	public String getName() {
		return name;
	}
}
