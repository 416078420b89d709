/*
 * Plain holder with a settable loaded count; data has a getter but no setter here.
 */
package com.example.ezh.Utils;

/**
 * 分页：page 为已加载的条数，data 为本页数据（JSON 数组字符串）
 */
public class Page {
	private int page;

	private String data;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getData() {
		return data;
	}
}
