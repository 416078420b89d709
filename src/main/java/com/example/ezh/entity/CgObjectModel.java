/*
 * Serializable template whose id has no getter; keyInfo and keyName are returned unsplit.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 通知的填报模板：keyInfo 为用户属性名，keyName 为显示名，均以逗号分隔
 */
public class CgObjectModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String keyInfo;

	private String keyName;

	public String getKeyInfo() {
		return keyInfo;
	}

	public String getKeyName() {
		return keyName;
	}
}
