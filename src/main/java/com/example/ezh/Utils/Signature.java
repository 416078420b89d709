/*
 * Builds the sign value sent with a request. A TreeMap copy sorts the keys, any entry named sign
 * is left out, and the hex MD5 of the joined string is DES-encrypted. Any failure is rethrown as
 * IOException.
 */
package com.example.ezh.Utils;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名：参数按名称排序拼成 "k=v&k=v"，取 MD5 后以 DES 固定加密
 */
public class Signature {
	private static final String SIGN_KEY = "321cvcxa";

	public static String getSignatureByDES(Map<String, Object> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Example: {b=2, a=1, sign=x} joins to a=1&b=2; values go through append, so a null value
		// becomes the text null.
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(params).entrySet()) {
			if ("sign".equals(e.getKey())) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		try {
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
				// Each byte becomes two lowercase hex digits, giving a 32-character digest string.
				md5.append(String.format("%02x", b));
			}
			return DesUtil.encryptFixed(md5.toString(), SIGN_KEY);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
