/*
 * Serializable resource; it must stay Serializable because CgResourceTypeMapping writes it into a
 * parcel by Java serialization.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 资源（名称、图片、链接）
 */
public class CgResource implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String headImageUrl;

	private String url;

	public String getName() {
		return name;
	}

	public String getHeadImageUrl() {
		return headImageUrl;
	}

	public String getUrl() {
		return url;
	}
}
