/*
 * Serializable mapping holding only an id, which has no getter.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 实习生-实习点-电子围栏关系
 */
public class CgUserElectronicFenceMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
}
