package com.example.ezh.Utils;

/**
 * 号码格式校验
 */
public class CheckUtil {
	/**
	 * 手机号码：1 开头的 11 位数字
	 */
	public static boolean isMobile(String str) {
		return str != null && str.matches("1[3-9]\\d{9}");
	}

	/**
	 * 固定电话：区号 0 开头 3-4 位，可带 "-"，号码 7-8 位
	 */
	public static boolean isPhone(String str) {
		return str != null && str.matches("0\\d{2,3}-?\\d{7,8}");
	}
}
