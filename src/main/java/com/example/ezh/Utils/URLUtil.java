/*
 * Resolves the server base URL, preferring a system property, and rebases URLs onto it;
 * getDomainname just delegates.
 */
package com.example.ezh.Utils;

/**
 * 服务器地址：系统属性 ezh.server，未设置时为默认地址
 */
public class URLUtil {
	private static final String DEFAULT_DOMAIN = "http://203.0.113.10:80/ezhServer";

	public static String getDomainName() {
		return System.getProperty("ezh.server", DEFAULT_DOMAIN);
	}

	public static String getDomainname() {
		return getDomainName();
	}

	/**
	 * 代码中写死的服务器地址换成设置的地址
	 */
	public static String toServer(String url) {
		// Only a leading match is rewritten; other URLs come back unchanged.
		return url.replaceFirst("^http://203\\.0\\.113\\.\\d+:80/ezhServer", getDomainName());
	}
}
