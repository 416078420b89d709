/*
 * Returns both strings raw; no splitting or bracket removal happens here.
 */
package com.example.ezh.entity;

/**
 * 首页轮播图：图片地址和链接地址，以逗号分隔，可带方括号
 */
public class CgBanner {
	private String homeBannerImageUrls;

	private String homeBannerUrls;

	public String getHomeBannerImageUrls() {
		return homeBannerImageUrls;
	}

	public String getHomeBannerUrls() {
		return homeBannerUrls;
	}
}
