/*
 * Talks to the server over HttpURLConnection. open sets the URL via URLUtil.toServer, the timeouts
 * and the JSESSIONID cookie. read returns the body and disconnects. sessionOf pulls a new session
 * id out of Set-Cookie. sendPOSTRequestAutoSession takes the session from MyApplication, posts
 * form data and stores any new session. toUploadFile adds a signature if missing and streams a
 * multipart body.
 */
package com.example.ezh.Utils;

import android.content.Context;

import com.example.ezh.Application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * HTTP 请求，会话（JSESSIONID）保存在 MyApplication 中
 */
public class HTTPUtil {
	private Context context;

	public HTTPUtil(Context context) {
		this.context = context;
	}

	/**
	 * 表单 POST，带上并更新会话
	 */
	public String sendPOSTRequestAutoSession(String path, Map<String, Object> params, String encode) throws Exception {
		// The context's application must be MyApplication, or this cast throws ClassCastException.
		MyApplication application = (MyApplication) context.getApplicationContext();
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Keys are written as is and values are URL-encoded, e.g. account "a b" becomes
			// "account=a+b"; a null value becomes "null".
			body.append(e.getKey()).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), encode));
		}
		HttpURLConnection conn = open(path, application.getSessionId());
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encode);
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes(encode));
		out.close();
		// Reading headers completes the request, so this must come after the body is written and
		// closed.
		String sessionId = sessionOf(conn);
		// A reply without JSESSIONID keeps the previous session id.
		if (sessionId != null) {
			application.setSessionId(sessionId);
		}
		return new String(read(conn), encode);
	}

	/**
	 * GET 一次服务器，返回新的会话id
	 */
	public static String getSessionID(String path) throws Exception {
		HttpURLConnection conn = open(path, null);
		// The body is read and discarded so that the response is consumed before the cookie is
		// looked up.
		read(conn);
		return sessionOf(conn);
	}

	/**
	 * 上传文件（multipart/form-data），返回服务器的应答
	 */
	public String toUploadFile(File[] files, String[] names, String path, Map<String, Object> params, String sessionId) throws Exception {
		// The signature covers only the text params, and it is put into the caller's map.
		if (!params.containsKey("sign")) {
			params.put("sign", Signature.getSignatureByDES(params));
		}
		String boundary = "----ezh" + System.currentTimeMillis();
		HttpURLConnection conn = open(path, sessionId);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
					+ e.getValue() + "\r\n").getBytes("UTF-8"));
		}
		// names and files are parallel arrays; a shorter names array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i++) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names[i] + "\"; filename=\""
					+ files[i].getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(files[i]);
			// Each file is read fully into memory before it is written out.
			out.write(readAll(in));
			in.close();
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary with a trailing "--" ends the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		return new String(read(conn), "UTF-8");
	}

	/**
	 * Package-private so ImageUtil can share it; connect waits up to 10 s, reads up to 20 s.
	 */
	static HttpURLConnection open(String path, String sessionId) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(URLUtil.toServer(path)).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		if (sessionId != null) {
			conn.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
		}
		return conn;
	}

	static byte[] read(HttpURLConnection conn) throws Exception {
		// Codes of 400 and above read the error stream, so their body is returned instead of an
		// exception being thrown; a null stream gives an empty array.
		InputStream in = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
		try {
			return in == null ? new byte[0] : readAll(in);
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bos.write(buffer, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}

	private static String sessionOf(HttpURLConnection conn) {
		List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
		if (cookies != null) {
			for (String cookie : cookies) {
				if (cookie.startsWith("JSESSIONID=")) {
					// substring(11) skips "JSESSIONID=" and split drops the attributes, e.g.
					// "JSESSIONID=abc; Path=/" gives "abc"; only the first match is used.
					return cookie.substring(11).split(";")[0];
				}
			}
		}
		return null;
	}
}
