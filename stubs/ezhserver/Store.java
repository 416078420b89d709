// Part of the small stand-in for the app's server (see EzhServer): the in-memory store, seeded
// from seed.json, and the endpoints that read and change it.
package ezhserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The data and the endpoints. Each table of the seed is a JSON array of plain records, kept in the
 * order the records were made: "newest first" is the reverse order. Answers are built from the
 * records with only the fields the app reads, and nested objects filled in.
 */
final class Store {
	/** A refusal: its message is the answer (the app shows it in a Toast). */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Fail(String message) {
			super(message);
		}
	}

	static final class Session {
		String userId;
		String phone;
		String code;
		String imageCode;
	}

	static final Set<String> PATHS = Set.of("main/login", "user/getMyHomeDate", "main/getHomeData",
			"resource/getResource", "group/getStudent", "practiceStation/getPracticeStationStudent", "task/addTask", "task/getTask",
			"main/getCode", "user/modifyPhone", "user/getSchool", "user/check_supplementary_information",
			"user/supplementary_information", "leave/addLeave", "leave/examineLeave", "leave/getLeave",
			"notice/getNotice", "notice/getNoticeById", "notice/replyNotice", "notice/getReadStudent",
			"notice/getMyNotice", "attendance/getStudentAttendance", "attendance/deleteAttendance",
			"attendance/getAbsenceFromDutyByCollCall", "attendance/getBeOutOnDutyByCollCall",
			"attendance/getAttendanceByRollCallId", "attendance/getRollCall", "attendance/addRollCall",
			"group/getGroupTempMember", "group/getGroupApplyRecord", "group/examineGroupApply",
			"group/getMyGroupTemp", "user/getFriend", "user/getFriendRequest", "user/getUserByAccount", "chat/getChatAllRecord",
			"upload/uploadLogo");

	/** Endpoints that need no signed-in user. */
	private static final Set<String> OPEN = Set.of("main/getCode", "user/getSchool",
			"user/check_supplementary_information", "user/supplementary_information");

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter LEAVE_TIME = DateTimeFormatter.ofPattern("uuuu-M-d H:m");
	private static final SecureRandom RANDOM = new SecureRandom();

	final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	final Map<String, byte[]> images = new HashMap<>();
	final Map<String, String> lastCodes = new HashMap<>();
	final List<Map<String, String>> applications = new ArrayList<>();
	JsonObject db;
	private int seq = 1000;

	Store(String seed) {
		load(seed);
	}

	/** (Re)loads the seed: every change made since is dropped. */
	void load(String seed) {
		db = JsonParser.parseString(seed).getAsJsonObject();
		images.clear();
		lastCodes.clear();
		applications.clear();
		// one solid-colour PNG for each image the seed names, each a different colour
		Matcher m = Pattern.compile("/upload/([\\w.-]+\\.png)").matcher(seed);
		while (m.find()) {
			if (!images.containsKey(m.group(1))) {
				images.put(m.group(1), solidPng(Color.getHSBColor(images.size() * 0.618f % 1f, 0.55f, 0.9f)));
			}
		}
	}

	/**
	 * Answers one POST to path (without ".app"): p are the request's params (sign already checked),
	 * file the bytes of an uploaded "file" part or null.
	 */
	String call(String path, Map<String, String> p, Session s, byte[] file) {
		JsonObject me = signIn(path, p, s);
		String my = me == null ? null : str(me, "id");
		switch (path) {
			case "main/login":
				return json(user(my));
			case "user/getMyHomeDate":
				return homeData(me);
			case "main/getHomeData":
				return json(db.get("banner"));
			case "resource/getResource": {
				List<JsonObject> types = rows("resourceTypes");
				List<JsonObject> mappings = rows("resourceTypeMappings");
				mappings.sort((a, b) -> types.indexOf(byId("resourceTypes", str(a, "resourceTypeId")))
						- types.indexOf(byId("resourceTypes", str(b, "resourceTypeId"))));
				JsonArray out = new JsonArray();
				for (JsonObject m : mappings) {
					JsonObject o = pick(m, "id");
					o.add("resource", pick(byId("resources", str(m, "resourceId")), "id", "name", "headImageUrl", "url"));
					o.add("resourceType", pick(byId("resourceTypes", str(m, "resourceTypeId")), "id", "name"));
					out.add(o);
				}
				return json(out);
			}
			case "group/getStudent": {
				JsonArray out = new JsonArray();
				for (JsonObject g : where("groups", "teacherUserId", my)) {
					for (JsonObject m : where("groupMembers", "groupId", str(g, "id"))) {
						JsonObject o = pick(m, "id", "userId", "groupId");
						o.add("user", user(str(m, "userId")));
						o.add("group", group(str(g, "id")));
						out.add(o);
					}
				}
				return json(out);
			}
			case "practiceStation/getPracticeStationStudent": {
				JsonArray out = new JsonArray();
				for (JsonObject ps : where("practiceStations", "teacherUserId", my)) {
					String id = str(ps, "id");
					for (JsonObject m : where("practiceStationMembers", "practiceStationId", id)) {
						JsonObject o = pick(m, "id", "uid", "practiceStationId", "userId");
						o.add("user", user(str(m, "userId")));
						JsonObject station = pick(ps, "id", "practiceStationName");
						station.addProperty("userCount", where("practiceStationMembers", "practiceStationId", id).size());
						o.add("practiceStation", station);
						out.add(o);
					}
				}
				return json(out);
			}
			case "task/addTask":
				return addTask(me, p);
			case "task/getTask": {
				JsonArray out = new JsonArray();
				for (JsonObject t : myTasks(me)) {
					out.add(task(t));
				}
				return json(out);
			}
			case "main/getCode": {
				String phone = p.getOrDefault("phone", "");
				check(phone.matches("1[3-9]\\d{9}"), "手机号码格式不正确");
				String code = String.format("%06d", RANDOM.nextInt(1000000));
				s.phone = phone;
				s.code = code;
				lastCodes.put(phone, code);
				System.out.println("[ezhServer] 验证码 " + phone + ": " + code);
				return "1";
			}
			case "user/modifyPhone": {
				String phone = p.getOrDefault("phone", "");
				checkCode(s, phone, p.get("code"));
				for (JsonObject u : where("users", "phone", phone)) {
					check(str(u, "id").equals(my), "该手机号已注册");
				}
				me.addProperty("phone", phone);
				s.code = null;
				return "1";
			}
			case "user/getSchool": {
				JsonArray out = new JsonArray();
				for (JsonObject sc : rows("schools")) {
					out.add(pick(sc, "id", "schoolName"));
				}
				return json(out);
			}
			case "user/check_supplementary_information":
				checkApplication(p);
				return "1";
			case "user/supplementary_information": {
				check(!empty(p.get("code")), "请输入验证码");
				checkApplication(p);
				checkCode(s, p.get("phone"), p.get("code"));
				Map<String, String> application = new LinkedHashMap<>();
				application.putAll(p);
				application.put("id", newId("ap"));
				application.remove("sign");
				application.remove("code");
				application.put("addtime", now());
				applications.add(application);
				s.code = null;
				return "1";
			}
			case "leave/addLeave":
				return addLeave(me, p);
			case "leave/examineLeave": {
				JsonObject l = byId("leaves", p.get("id"));
				check(l != null, "请假记录不存在");
				check(my.equals(str(l, "teacherUserId")), "没有权限审核该请假");
				String status = p.getOrDefault("status", "");
				check(status.equals("1") || status.equals("-1"), "审核状态不正确");
				check(num(l, "status") == 0, "该请假已审核");
				l.addProperty("status", Integer.parseInt(status));
				l.addProperty("remark", p.getOrDefault("remark", ""));
				l.addProperty("examineTime", now());
				return json(leave(l));
			}
			case "leave/getLeave": {
				JsonArray out = new JsonArray();
				for (JsonObject l : newest(where("leaves", isTeacher(me) ? "teacherUserId" : "userId", my))) {
					out.add(leave(l));
				}
				return json(out);
			}
			case "notice/getNotice": {
				List<JsonObject> out = new ArrayList<>();
				for (JsonObject m : newest(where("noticeMappings", "userId", my))) {
					out.add(noticeMapping(m, false));
				}
				return paged(out, p);
			}
			case "notice/getNoticeById": {
				JsonObject n = byId("notices", p.get("noticeId"));
				check(n != null, "通知不存在");
				JsonObject m = myNoticeMapping(my, p.get("noticeId"));
				if (m != null) {
					m.addProperty("status", 1);
				}
				return json(notice(n));
			}
			case "notice/replyNotice": {
				check(!empty(p.get("message")), "请输入回复内容");
				JsonObject m = myNoticeMapping(my, p.get("noticeId"));
				check(m != null, "通知不存在");
				m.addProperty("message", p.get("message"));
				m.addProperty("status", 1);
				return "1";
			}
			case "notice/getReadStudent": {
				JsonArray out = new JsonArray();
				for (JsonObject m : where("noticeMappings", "noticeId", p.get("noticeId"))) {
					if (num(m, "status") == 1) {
						out.add(noticeMapping(m, true));
					}
				}
				return json(out);
			}
			case "notice/getMyNotice": {
				JsonArray out = new JsonArray();
				for (JsonObject n : newest(where("notices", "userId", my))) {
					JsonObject o = notice(n);
					o.addProperty("readCount", count("noticeMappings",
							m -> str(n, "id").equals(str(m, "noticeId")) && num(m, "status") == 1));
					out.add(o);
				}
				return json(out);
			}
			case "attendance/getStudentAttendance": {
				String userId = empty(p.get("userId")) ? my : p.get("userId");
				check(isTeacher(me) || userId.equals(my), "没有权限");
				String date = p.get("date");
				List<JsonArray> out = new ArrayList<>();
				for (JsonObject a : newest(where("attendances", "userId", userId))) {
					if (empty(date) || str(a, "addtime").startsWith(date)) {
						JsonArray row = new JsonArray();
						for (String f : new String[] {"id", "type", "addtime", "latitude", "longitude", "address"}) {
							row.add(a.get(f));
						}
						out.add(row);
					}
				}
				return paged(out, p);
			}
			case "attendance/deleteAttendance": {
				JsonObject a = byId("attendances", p.get("id"));
				check(a != null && str(a, "type").equals(p.get("type")), "记录不存在");
				check(isTeacher(me) || str(a, "userId").equals(my), "没有权限");
				db.getAsJsonArray("attendances").remove(a);
				return "1";
			}
			case "attendance/getAbsenceFromDutyByCollCall":
			case "attendance/getBeOutOnDutyByCollCall": {
				boolean absent = path.endsWith("getAbsenceFromDutyByCollCall");
				JsonArray out = new JsonArray();
				for (JsonObject a : where("attendances", "rollCallId", p.get("id"))) {
					if (num(a, "type") == (absent ? -1 : 1)) {
						out.add(attendance(a, false));
					}
				}
				return json(out);
			}
			case "attendance/getAttendanceByRollCallId": {
				String userId = p.containsKey("account") || empty(p.get("userId")) ? my : p.get("userId");
				check(isTeacher(me) || userId.equals(my), "没有权限");
				for (JsonObject a : where("attendances", "rollCallId", p.get("id"))) {
					if (str(a, "userId").equals(userId) && num(a, "type") != 2) {
						return json(attendance(a, true));
					}
				}
				throw new Fail("记录不存在");
			}
			case "attendance/getRollCall": {
				JsonArray out = new JsonArray();
				for (JsonObject r : newest(rows("rollCalls"))) {
					JsonObject c = byId("curriculums", str(r, "curriculumId"));
					if (c != null && my.equals(str(c, "teacherUserId"))) {
						out.add(rollCall(r, true));
					}
				}
				return json(out);
			}
			case "attendance/addRollCall":
				return addRollCall(me, p.get("groupId"));
			case "group/getGroupTempMember": {
				JsonArray out = new JsonArray();
				for (JsonObject m : where("groupTempMembers", "groupTempId", p.get("id"))) {
					JsonObject o = pick(m, "id", "userId", "groupTempId");
					o.add("user", user(str(m, "userId")));
					out.add(o);
				}
				return json(out);
			}
			case "group/getGroupApplyRecord": {
				List<JsonObject> out = new ArrayList<>();
				for (JsonObject a : newest(where("groupApplies", "groupTempId", p.get("groupId")))) {
					JsonObject o = pick(a, "id", "uid", "userId", "groupTempId", "status", "addtime");
					o.add("user", user(str(a, "userId")));
					out.add(o);
				}
				return paged(out, p);
			}
			case "group/examineGroupApply": {
				JsonObject a = byId("groupApplies", p.get("groupApplyId"));
				check(a != null, "申请不存在");
				JsonObject g = byId("groupTemps", str(a, "groupTempId"));
				check(g != null && my.equals(str(g, "userId")), "没有权限审核该申请");
				String status = p.getOrDefault("status", "");
				check(status.equals("1") || status.equals("-1"), "审核状态不正确");
				check(num(a, "status") == 0, "该申请已审核");
				a.addProperty("status", Integer.parseInt(status));
				String userId = str(a, "userId");
				if (status.equals("1") && count("groupTempMembers",
						m -> userId.equals(str(m, "userId")) && str(g, "id").equals(str(m, "groupTempId"))) == 0) {
					JsonObject m = new JsonObject();
					m.addProperty("id", newId("gtm"));
					m.addProperty("userId", userId);
					m.addProperty("groupTempId", str(g, "id"));
					db.getAsJsonArray("groupTempMembers").add(m);
				}
				return "1";
			}
			case "group/getMyGroupTemp": {
				JsonArray out = new JsonArray();
				for (JsonObject m : where("groupTempMembers", "userId", my)) {
					String id = str(m, "groupTempId");
					JsonObject o = pick(byId("groupTemps", id), "id", "name", "userId");
					o.addProperty("userCount", where("groupTempMembers", "groupTempId", id).size());
					out.add(o);
				}
				return json(out);
			}
			case "user/getFriend": {
				JsonArray out = new JsonArray();
				for (JsonObject f : rows("friends")) {
					boolean mine = my.equals(str(f, "selfUserId")), theirs = my.equals(str(f, "targetUserId"));
					if (num(f, "status") == 1 && (mine || theirs)) {
						String friend = mine ? str(f, "targetUserId") : str(f, "selfUserId");
						JsonObject o = pick(f, "id", "uid", "status", "addtime");
						o.addProperty("selfUserId", my);
						o.addProperty("targetUserId", friend);
						o.add("targetUser", user(friend));
						out.add(o);
					}
				}
				return json(out);
			}
			case "user/getFriendRequest": {
				JsonArray out = new JsonArray();
				friendRequests(my).forEach(out::add);
				return json(out);
			}
			case "user/getUserByAccount": {
				JsonObject u = first("users", "account", p.get("userAccount"));
				check(u != null, "用户不存在");
				return json(user(str(u, "id")));
			}
			case "chat/getChatAllRecord": {
				JsonArray out = new JsonArray();
				for (JsonObject c : newest(where("chatRecords", "targetUserId", my))) {
					out.add(chat(c));
				}
				return json(out);
			}
			case "upload/uploadLogo": {
				check(file != null && file.length > 0, "请选择图片");
				String name = "logo_" + my + "_" + (++seq) + ".jpg";
				images.put(name, file);
				me.addProperty("headImageUrl", "/upload/" + name);
				return "/upload/" + name;
			}
			default:
				throw new IllegalStateException(path);
		}
	}

	/** The image stored under name; "a_logo.png" falls back to "a.png". Null when unknown. */
	byte[] image(String name) {
		byte[] bytes = images.get(name);
		if (bytes == null && name.contains("_logo.")) {
			bytes = images.get(name.replace("_logo.", "."));
		}
		return bytes;
	}

	/** A PNG of four random digits, kept in the session. Drawn as line segments: no fonts needed. */
	byte[] imageCode(Session s) {
		String[] segments = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
		String code = String.format("%04d", RANDOM.nextInt(10000));
		s.imageCode = code;
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(235, 240, 245));
		g.fillRect(0, 0, 80, 30);
		for (int i = 0; i < 4; i++) {
			g.setColor(Color.getHSBColor(RANDOM.nextFloat(), 0.3f, 0.8f));
			g.drawLine(RANDOM.nextInt(80), RANDOM.nextInt(30), RANDOM.nextInt(80), RANDOM.nextInt(30));
		}
		g.setStroke(new BasicStroke(2.5f));
		for (int i = 0; i < 4; i++) {
			g.setColor(Color.getHSBColor(RANDOM.nextFloat(), 0.8f, 0.5f));
			int x = 8 + i * 18, y = 5, w = 10, h = 20;
			for (char c : segments[code.charAt(i) - '0'].toCharArray()) {
				switch (c) {
					case 'a': g.drawLine(x, y, x + w, y); break;
					case 'b': g.drawLine(x + w, y, x + w, y + h / 2); break;
					case 'c': g.drawLine(x + w, y + h / 2, x + w, y + h); break;
					case 'd': g.drawLine(x, y + h, x + w, y + h); break;
					case 'e': g.drawLine(x, y + h / 2, x, y + h); break;
					case 'f': g.drawLine(x, y, x, y + h / 2); break;
					default: g.drawLine(x, y + h / 2, x + w, y + h / 2); break;
				}
			}
		}
		g.dispose();
		return png(img);
	}

	// ---- signing in ----

	/** The user of this request: from account and password when given (which signs the session in), else the session's. */
	private JsonObject signIn(String path, Map<String, String> p, Session s) {
		if (p.containsKey("account") && p.containsKey("password")) {
			JsonObject u = first("users", "account", p.get("account"));
			String password = null;
			try {
				password = EzhServer.decryptPassword(p.get("password"));
			} catch (Exception e) {
				// not our cipher text: a wrong password
			}
			check(u != null && str(u, "password").equals(password), "账号或密码错误");
			s.userId = str(u, "id");
			return u;
		}
		check(!path.equals("main/login"), "账号或密码错误");
		JsonObject u = s.userId == null ? null : byId("users", s.userId);
		check(u != null || OPEN.contains(path), "请先登录");
		return u;
	}

	private void checkCode(Session s, String phone, String code) {
		check(s.code != null && s.code.equals(code) && s.phone.equals(phone), "验证码错误");
	}

	// ---- endpoints with more to do ----

	private String homeData(JsonObject me) {
		String my = str(me, "id");
		JsonArray out = new JsonArray();
		JsonObject m = latest(where("noticeMappings", "userId", my));
		out.add(m == null ? null : noticeMapping(m, false));
		JsonObject l = latest(where("leaves", isTeacher(me) ? "teacherUserId" : "userId", my));
		out.add(l == null ? null : leave(l));
		List<JsonObject> tasks = myTasks(me);
		out.add(tasks.isEmpty() ? null : task(tasks.get(0)));
		List<JsonObject> requests = friendRequests(my);
		out.add(requests.isEmpty() ? null : requests.get(0));
		JsonObject c = latest(where("chatRecords", "targetUserId", my));
		out.add(c == null ? null : chat(c));
		return json(out);
	}

	/** Newest first: the friend requests sent to the user and not yet answered, each with its sender. */
	private List<JsonObject> friendRequests(String my) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject f : newest(filter("friends", x -> my.equals(str(x, "targetUserId")) && num(x, "status") == 0))) {
			JsonObject o = pick(f, "id", "uid", "selfUserId", "targetUserId", "status", "addtime");
			o.add("selfUser", user(str(f, "selfUserId")));
			out.add(o);
		}
		return out;
	}

	/** Newest first: a teacher's sent tasks, or the tasks sent to a student. */
	private List<JsonObject> myTasks(JsonObject me) {
		String my = str(me, "id");
		return newest(filter("tasks", t -> isTeacher(me) ? my.equals(str(t, "userId"))
				: t.getAsJsonArray("userIds").contains(new JsonPrimitive(my))));
	}

	private String addTask(JsonObject me, Map<String, String> p) {
		check(isTeacher(me), "只有教师可以布置任务");
		check(!empty(p.get("name")), "请输入任务名称");
		JsonArray userIds = new JsonArray();
		if (!empty(p.get("userIds"))) {
			for (JsonElement e : JsonParser.parseString(p.get("userIds")).getAsJsonArray()) {
				JsonObject u = byId("users", e.getAsString());
				check(u != null && !isTeacher(u), "学生不存在");
				if (!userIds.contains(e)) {
					userIds.add(e);
				}
			}
		}
		check(userIds.size() > 0, "请选择学生");
		JsonObject t = new JsonObject();
		t.addProperty("id", newId("t"));
		t.addProperty("name", p.get("name"));
		t.addProperty("content", p.get("content"));
		String end = p.get("endTimeSTR");
		if (!empty(end) && !end.equals("null")) {
			t.addProperty("endTime", end);
		}
		t.addProperty("addtime", now());
		t.addProperty("userId", str(me, "id"));
		t.add("userIds", userIds);
		db.getAsJsonArray("tasks").add(t);
		return "1";
	}

	private String addLeave(JsonObject me, Map<String, String> p) {
		check(!isTeacher(me), "只有学生可以请假");
		check(!empty(p.get("type")), "请选择请假类型");
		check(!empty(p.get("startTimestr")), "请选择开始时间");
		check(!empty(p.get("endTimestr")), "请选择结束时间");
		LocalDateTime start = LocalDateTime.parse(p.get("startTimestr").trim(), LEAVE_TIME);
		LocalDateTime end = LocalDateTime.parse(p.get("endTimestr").trim(), LEAVE_TIME);
		check(!end.isBefore(start), "结束时间不能早于开始时间");
		check(!empty(p.get("reason")), "请输入请假理由");
		String teacher = null;
		for (JsonObject m : where("groupMembers", "userId", str(me, "id"))) {
			teacher = teacher != null ? teacher : str(byId("groups", str(m, "groupId")), "teacherUserId");
		}
		check(teacher != null, "没有找到班级的老师");
		JsonObject l = new JsonObject();
		l.addProperty("id", newId("l"));
		l.addProperty("uid", nextUid("leaves"));
		l.addProperty("userId", str(me, "id"));
		l.addProperty("teacherUserId", teacher);
		l.addProperty("status", 0);
		l.addProperty("addtime", now());
		l.addProperty("startTime", start.format(TIME));
		l.addProperty("endTime", end.format(TIME));
		l.addProperty("type", Integer.parseInt(p.get("type")));
		l.addProperty("reason", p.get("reason"));
		db.getAsJsonArray("leaves").add(l);
		return "1";
	}

	private String addRollCall(JsonObject me, String groupId) {
		check(isTeacher(me), "只有教师可以点名");
		JsonObject g = byId("groups", groupId);
		check(g != null && str(me, "id").equals(str(g, "teacherUserId")), "班级不存在");
		JsonObject c = first("curriculums", "teacherUserId", str(me, "id"));
		check(c != null, "没有任课课程");
		LocalDateTime now = LocalDateTime.now();
		JsonObject r = new JsonObject();
		r.addProperty("id", newId("r"));
		r.addProperty("groupId", groupId);
		r.addProperty("curriculumId", str(c, "id"));
		r.addProperty("addtime", now.format(TIME));
		r.addProperty("endtime", now.plusMinutes(45).format(TIME));
		db.getAsJsonArray("rollCalls").add(r);
		for (JsonObject m : where("groupMembers", "groupId", groupId)) {
			JsonObject a = new JsonObject();
			a.addProperty("id", newId("a"));
			a.addProperty("type", -1);
			a.addProperty("rollCallId", str(r, "id"));
			a.addProperty("userId", str(m, "userId"));
			a.addProperty("addUserId", str(me, "id"));
			a.addProperty("addtime", now.format(TIME));
			db.getAsJsonArray("attendances").add(a);
		}
		return "1";
	}

	private void checkApplication(Map<String, String> p) {
		check(!empty(p.get("name")), "请输入名字");
		check(!empty(p.get("idcard")), "请输入身份证号");
		check(!empty(p.get("phone")), "请输入手机号码");
		check(first("users", "idcard", p.get("idcard")) == null, "该身份证号已注册");
		check(first("users", "phone", p.get("phone")) == null, "该手机号已注册");
		for (Map<String, String> a : applications) {
			check(!p.get("idcard").equals(a.get("idcard")), "该身份证号已提交申请");
			check(!p.get("phone").equals(a.get("phone")), "该手机号已提交申请");
		}
	}

	/** A page of items (newest first): after the uid param only the newer ones, else pageSize items from the offset page. */
	private String paged(List<? extends JsonElement> items, Map<String, String> p) {
		JsonArray data = new JsonArray();
		int page;
		if (!empty(p.get("uid"))) {
			int uid = Integer.parseInt(p.get("uid"));
			for (JsonElement e : items) {
				if (num(e.getAsJsonObject(), "uid") > uid) {
					data.add(e);
				}
			}
			page = data.size();
		} else {
			int from = Math.min(empty(p.get("page")) ? 0 : Integer.parseInt(p.get("page")), items.size());
			int size = empty(p.get("pageSize")) ? 10 : Integer.parseInt(p.get("pageSize"));
			for (JsonElement e : items.subList(from, Math.min(items.size(), from + Math.max(size, 0)))) {
				data.add(e);
			}
			page = from + data.size();
		}
		JsonObject o = new JsonObject();
		o.addProperty("page", page);
		o.addProperty("data", json(data));
		return json(o);
	}

	// ---- answers built from records ----

	private JsonObject user(String id) {
		JsonObject u = byId("users", id);
		if (u == null) {
			return null;
		}
		JsonObject o = u.deepCopy();
		o.remove("password");
		return o;
	}

	private JsonObject group(String id) {
		JsonObject o = pick(byId("groups", id), "id", "name");
		o.addProperty("userCount", where("groupMembers", "groupId", id).size());
		return o;
	}

	private JsonObject notice(JsonObject n) {
		JsonObject o = pick(n, "id", "title", "content", "addtime", "userId", "objectModelId");
		o.add("user", user(str(n, "userId")));
		o.add("objectModel", pick(byId("objectModels", str(n, "objectModelId")), "id", "keyInfo", "keyName"));
		return o;
	}

	private JsonObject noticeMapping(JsonObject m, boolean withUser) {
		JsonObject o = pick(m, "id", "uid", "noticeId", "userId", "status", "message", "addtime");
		o.add("notice", notice(byId("notices", str(m, "noticeId"))));
		if (withUser) {
			o.add("user", user(str(m, "userId")));
		}
		return o;
	}

	private JsonObject myNoticeMapping(String my, String noticeId) {
		return latest(filter("noticeMappings", m -> my.equals(str(m, "userId")) && str(m, "noticeId").equals(noticeId)));
	}

	private JsonObject leave(JsonObject l) {
		JsonObject o = l.deepCopy();
		o.add("user", user(str(l, "userId")));
		o.add("teacherUser", user(str(l, "teacherUserId")));
		return o;
	}

	private JsonObject task(JsonObject t) {
		JsonObject o = pick(t, "id", "name", "content", "endTime", "addtime", "userId");
		o.add("user", user(str(t, "userId")));
		return o;
	}

	private JsonObject chat(JsonObject c) {
		JsonObject o = pick(c, "id", "userId", "targetUserId", "content", "addtime");
		JsonObject sender = user(str(c, "userId"));
		o.add("user", sender);
		o.add("name", sender == null ? null : sender.get("name"));
		o.add("logoUrl", sender == null ? null : sender.get("headImageUrl"));
		return o;
	}

	private JsonObject rollCall(JsonObject r, boolean counts) {
		JsonObject o = pick(r, "id", "groupId", "addtime", "endtime");
		o.add("group", group(str(r, "groupId")));
		JsonObject c = byId("curriculums", str(r, "curriculumId"));
		JsonObject curriculum = pick(c, "id", "curriculumName");
		if (curriculum != null) {
			curriculum.add("teacherUser", user(str(c, "teacherUserId")));
		}
		o.add("curriculum", curriculum);
		if (counts) {
			String id = str(r, "id");
			o.addProperty("absentCount", count("attendances", a -> id.equals(str(a, "rollCallId")) && num(a, "type") == -1));
			o.addProperty("signCount", count("attendances", a -> id.equals(str(a, "rollCallId")) && num(a, "type") == 1));
		}
		return o;
	}

	/** A CgAbsenceFromDuty (type -1, with addUserId) or a CgBeOutOnDuty (a sign-in, without it). */
	private JsonObject attendance(JsonObject a, boolean withRollCall) {
		JsonObject o = num(a, "type") == -1
				? pick(a, "id", "rollCallId", "userId", "addUserId", "addtime")
				: pick(a, "id", "rollCallId", "userId", "addtime", "address", "latitude", "longitude");
		o.add("user", user(str(a, "userId")));
		if (withRollCall) {
			o.add("rollCall", rollCall(byId("rollCalls", str(a, "rollCallId")), false));
		}
		return o;
	}

	// ---- tables ----

	private List<JsonObject> rows(String table) {
		return filter(table, o -> true);
	}

	private List<JsonObject> filter(String table, Predicate<JsonObject> test) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : db.getAsJsonArray(table)) {
			if (test.test(e.getAsJsonObject())) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	private List<JsonObject> where(String table, String field, String value) {
		return filter(table, o -> value != null && value.equals(str(o, field)));
	}

	private JsonObject first(String table, String field, String value) {
		List<JsonObject> list = where(table, field, value);
		return list.isEmpty() ? null : list.get(0);
	}

	private JsonObject byId(String table, String id) {
		return first(table, "id", id);
	}

	private int count(String table, Predicate<JsonObject> test) {
		return filter(table, test).size();
	}

	private static List<JsonObject> newest(List<JsonObject> list) {
		Collections.reverse(list);
		return list;
	}

	private static JsonObject latest(List<JsonObject> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	private int nextUid(String table) {
		int max = 0;
		for (JsonObject o : rows(table)) {
			max = Math.max(max, num(o, "uid"));
		}
		return max + 1;
	}

	private String newId(String prefix) {
		return prefix + (++seq);
	}

	// ---- small helpers ----

	private static JsonObject pick(JsonObject src, String... fields) {
		if (src == null) {
			return null;
		}
		JsonObject o = new JsonObject();
		for (String f : fields) {
			if (src.has(f)) {
				o.add(f, src.get(f).deepCopy());
			}
		}
		return o;
	}

	static String str(JsonObject o, String field) {
		JsonElement e = o == null ? null : o.get(field);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static int num(JsonObject o, String field) {
		JsonElement e = o.get(field);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	private static boolean isTeacher(JsonObject user) {
		return num(user, "type") == 1;
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static void check(boolean ok, String message) {
		if (!ok) {
			throw new Fail(message);
		}
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private String json(JsonElement e) {
		return gson.toJson(e);
	}

	private static byte[] solidPng(Color color) {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
