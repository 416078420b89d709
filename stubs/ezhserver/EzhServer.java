// A small stand-in for the app's server ("ezhServer"), for runs and tests here. It is not the real
// server: it keeps an in-memory store seeded from seed.json, checks each request's sign and account
// the way the app's Utils make them, changes the store and answers from it, under /ezhServer.
package ezhserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The HTTP side: sessions (JSESSIONID cookie), the sign and password checks, form and multipart
 * bodies, images under /upload/. Plain sockets rather than com.sun.net.httpserver, which writes the
 * header as "Set-cookie" while the JDK client looks up "Set-Cookie" case-sensitively.
 */
public class EzhServer {
	private static final String KEY = "321cvcxa";
	private static final String CONTEXT = "/ezhServer";
	private static final String TEXT = "text/plain; charset=utf-8";

	private final Store store;
	private final String seed;
	private final Map<String, Store.Session> sessions = new HashMap<>();
	private final ServerSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ezhServer");
		t.setDaemon(true);
		return t;
	});

	private record Answer(int status, String type, byte[] body) {
		static Answer text(String s) {
			return new Answer(200, TEXT, s.getBytes(UTF_8));
		}
	}

	private EzhServer(int port, String seed) throws IOException {
		System.setProperty("java.awt.headless", "true");
		this.seed = seed;
		store = new Store(seed);
		socket = new ServerSocket();
		socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		pool.execute(this::acceptLoop);
	}

	/** Starts on port (0: a free one) on 127.0.0.1, seeded from /seed.json on the class path, else stubs/seed.json. */
	public static EzhServer start(int port) throws IOException {
		try (InputStream in = EzhServer.class.getResourceAsStream("/seed.json")) {
			return new EzhServer(port, in != null ? new String(in.readAllBytes(), UTF_8)
					: Files.readString(Path.of("stubs", "seed.json")));
		}
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + CONTEXT;
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		pool.shutdownNow();
	}

	/** Drops every change and session: the store is the seed again. */
	public void reset() {
		synchronized (store) {
			store.load(seed);
			sessions.clear();
		}
	}

	/** The store's data, for tests that change what the server answers. */
	public com.google.gson.JsonObject data() {
		return store.db;
	}

	/** The SMS stand-in: the last code sent to phone, or null. */
	public String lastCode(String phone) {
		synchronized (store) {
			return store.lastCodes.get(phone);
		}
	}

	/** The registration applications kept by user/supplementary_information (copies). */
	public List<Map<String, String>> applications() {
		synchronized (store) {
			List<Map<String, String>> list = new ArrayList<>();
			for (Map<String, String> a : store.applications) {
				list.add(new LinkedHashMap<>(a));
			}
			return list;
		}
	}

	/** Runs on the port args[0] (default 8080), seeded from the file args[1] when given, until killed. */
	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		EzhServer server = args.length > 1 ? new EzhServer(port, Files.readString(Path.of(args[1]))) : start(port);
		System.out.println(server.getBaseUrl());
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				pool.execute(() -> serve(client));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** One request per connection: request line, headers, body (Content-Length or chunked); the answer closes it. */
	private void serve(Socket client) {
		try (client) {
			client.setSoTimeout(20000);
			InputStream in = new BufferedInputStream(client.getInputStream());
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
					String value = line.substring(colon + 1).trim();
					headers.merge(name, value, (a, b) -> a + "; " + b);
				}
			}
			byte[] body;
			if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
					bytes.write(in.readNBytes(n));
				}
				body = bytes.toByteArray();
			} else {
				body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			}
			String[] cookie = new String[1];
			Answer answer;
			try {
				answer = answer(request[0], request.length > 1 ? request[1] : "/", headers, body, cookie);
			} catch (Exception e) {
				e.printStackTrace();
				answer = new Answer(500, TEXT, "服务器错误".getBytes(UTF_8));
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 " + answer.status() + (answer.status() == 200 ? " OK" : " Error"));
			head.append("\r\nContent-Type: ").append(answer.type());
			head.append("\r\nContent-Length: ").append(answer.body().length);
			if (cookie[0] != null) {
				head.append("\r\nSet-Cookie: JSESSIONID=").append(cookie[0]).append("; Path=/");
			}
			head.append("\r\nConnection: close\r\n\r\n");
			OutputStream out = client.getOutputStream();
			out.write(head.toString().getBytes(ISO_8859_1));
			if (!"HEAD".equals(request[0])) {
				out.write(answer.body());
			}
			out.flush();
		} catch (Exception e) {
			// a broken connection: nothing to answer
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				if (line.size() == 0) {
					throw new IOException("closed");
				}
				break;
			}
			line.write(b);
		}
		return line.toString(ISO_8859_1).replaceAll("\r$", "");
	}

	/** The answer to one request; cookie[0] is set to a new session's id. */
	private Answer answer(String method, String target, Map<String, String> headers, byte[] body, String[] cookie)
			throws GeneralSecurityException {
		String uri = target.split("\\?")[0];
		if (!uri.equals(CONTEXT) && !uri.startsWith(CONTEXT + "/")) {
			return new Answer(404, TEXT, "Not Found".getBytes(UTF_8));
		}
		String path = uri.substring(CONTEXT.length()).replaceAll("^/+", "");
		boolean post = method.equals("POST");
		synchronized (store) {
			if (!post && path.startsWith("upload/")) {
				String name = path.substring("upload/".length());
				byte[] image = store.image(name);
				return image == null ? new Answer(404, TEXT, "图片不存在".getBytes(UTF_8))
						: new Answer(200, name.endsWith(".png") ? "image/png" : "image/jpeg", image);
			}
			boolean imageCode = path.equals("main/registrarImageCode.app");
			Store.Session session = imageCode || post ? sessions.get(cookieSession(headers.get("cookie"))) : null;
			if (session == null) {
				cookie[0] = newSessionId();
				session = new Store.Session();
				sessions.put(cookie[0], session);
			}
			if (imageCode) {
				return new Answer(200, "image/png", store.imageCode(session));
			}
			if (!post) {
				return Answer.text("ok");
			}
			String call = path.replaceAll("\\.app$", "");
			if (!path.endsWith(".app") || !Store.PATHS.contains(call)) {
				return new Answer(404, TEXT, "接口不存在".getBytes(UTF_8));
			}
			Map<String, String> params = new HashMap<>();
			byte[] file = null;
			String type = headers.getOrDefault("content-type", "");
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && boundary.find()) {
				file = multipart(body, boundary.group(1), params);
			} else {
				form(new String(body, UTF_8), params);
			}
			if (params.get("sign") == null || !params.get("sign").equals(sign(params))) {
				return Answer.text("签名错误");
			}
			try {
				return Answer.text(store.call(call, params, session, file));
			} catch (Store.Fail e) {
				return Answer.text(e.getMessage());
			} catch (IllegalArgumentException | DateTimeParseException | IllegalStateException | NullPointerException e) {
				System.out.println("[ezhServer] " + call + ": " + e);
				return Answer.text("参数错误");
			}
		}
	}

	private static String cookieSession(String cookies) {
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				if (c.trim().startsWith("JSESSIONID=")) {
					return c.trim().substring("JSESSIONID=".length());
				}
			}
		}
		return null;
	}

	private static String newSessionId() {
		byte[] b = new byte[16];
		new SecureRandom().nextBytes(b);
		StringBuilder id = new StringBuilder();
		for (byte x : b) {
			id.append(String.format("%02X", x));
		}
		return id.toString();
	}

	private static void form(String body, Map<String, String> params) {
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
	}

	/** Puts the text parts of a multipart/form-data body into params; returns the bytes of the file part "file". */
	private static byte[] multipart(byte[] body, String boundary, Map<String, String> params) {
		byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1);
		byte[] file = null;
		for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, UTF_8);
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
			int dataStart = headEnd + 4, dataEnd = Math.max(dataStart, next - 2);
			if (name.find()) {
				if (head.contains("filename=")) {
					if (name.group(1).equals("file")) {
						file = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
					}
				} else {
					params.put(name.group(1), new String(body, dataStart, dataEnd - dataStart, UTF_8));
				}
			}
			at = next;
		}
		return file;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- sign and password, as the app's Signature and DesUtil make them ----

	/** All params but "sign", sorted by name, as "k=v&k=v"; its MD5 in lower-case hex; DES/ECB; Base64. */
	static String sign(Map<String, String> params) throws GeneralSecurityException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
			if (!e.getKey().equals("sign")) {
				sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(UTF_8))) {
			md5.append(String.format("%02x", b));
		}
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key());
		return Base64.getEncoder().encodeToString(cipher.doFinal(md5.toString().getBytes(UTF_8)));
	}

	/** Base64 of an 8-byte IV followed by the DES/CBC cipher text. */
	static String decryptPassword(String data) throws GeneralSecurityException {
		byte[] bytes = Base64.getDecoder().decode(data);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(bytes, 0, 8));
		return new String(cipher.doFinal(bytes, 8, bytes.length - 8), UTF_8);
	}

	private static SecretKey key() throws GeneralSecurityException {
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes(UTF_8)));
	}
}
