/*
 * Downloads the bytes at path with an optional session cookie; a non-200 status or any exception
 * returns null instead of throwing.
 */
package com.example.ezh.Utils;

import java.net.HttpURLConnection;

/**
 * 下载图片
 */
public class ImageUtil {
	/**
	 * 带会话下载，失败时返回 null
	 */
	public static byte[] getImage(String path, String sessionId) {
		try {
			HttpURLConnection conn = HTTPUtil.open(path, sessionId);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			return HTTPUtil.read(conn);
		} catch (Exception e) {
			return null;
		}
	}
}
