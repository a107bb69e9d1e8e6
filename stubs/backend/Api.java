// The backend replacement's endpoints and in-memory state: users and sessions, verification
// codes, chat tokens, subscriptions, listeners, comments, private letters, system messages,
// votes and their results, wallets, addresses, labels, feedback, complaints and uploaded head
// pictures. Every answer is {"code":"1","content":...,"data":...}; a refusal has another code
// and the reason under "content" (the key the app reads). All calls run one at a time.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import backend.BackendServer.Req;
import backend.Content.Interaction;
import backend.Content.Programme;
import backend.Content.Room;

final class Api {
	interface Route {
		Object handle(Req r) throws Refusal;
	}

	static final class Refusal extends Exception {
		final String code;

		Refusal(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final class User {
		String id, kind, openId, nickName, sign = "", sex = "", age = "", constellation = "", location = "";
		String mobileNo = "", password, deviceNo = "", head, alipayNo, alipayName;
		boolean signedIn;
		List<String> labels = new ArrayList<String>();
		List<Map<String, Object>> addresses = new ArrayList<Map<String, Object>>();
		long balance;
		List<Map<String, Object>> incomes = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> withdrawals = new ArrayList<Map<String, Object>>();
	}

	static final class Comment {
		String id, roomId, fromId, toId, assocId, content;
		long time;
		boolean read;
	}

	static final class Letter {
		String id, fromId, toId, content;
		long time;
		boolean read;
		Set<String> hiddenFor = new HashSet<String>();
	}

	static final class SysMsg {
		String id, toId, content;
		long time;
		boolean read;
	}

	static final class Vote {
		LinkedHashMap<String, Integer> records = new LinkedHashMap<String, Integer>();
		boolean settled;
		Map<String, Long> won = new HashMap<String, Long>();
		Set<String> lucky = new HashSet<String>();
	}

	static final class Chat {
		String userId, nickName, content;
		long sendTime;
	}

	final Content content;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final SecureRandom random = new SecureRandom();
	private long seq = 100000;

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Set<String> wechatCodes = new HashSet<String>();
	private final Map<String, String> wechatTokens = new HashMap<String, String>();
	private final Map<String, Set<String>> rss = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> listeners = new HashMap<String, Set<String>>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<Letter> letters = new ArrayList<Letter>();
	private final List<SysMsg> sysMsgs = new ArrayList<SysMsg>();
	private final Map<String, Vote> votes = new HashMap<String, Vote>();
	private final Map<String, List<Chat>> chats = new HashMap<String, List<Chat>>();
	private final Map<String, Integer> speakCounts = new HashMap<String, Integer>();
	private final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> complaints = new ArrayList<Map<String, Object>>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

	Api(Content content) {
		this.content = content;
		List<Content.Host> seeded = new ArrayList<Content.Host>(content.hosts);
		seeded.addAll(content.listeners);
		for (Content.Host h : seeded) {
			User u = new User();
			u.id = h.id;
			u.kind = content.hosts.contains(h) ? "host" : "mobile";
			u.mobileNo = nz(h.mobileNo);
			// stored as the app sends a password (Utils.encryptStr: Base64 of its bytes)
			u.password = h.password == null ? null
					: java.util.Base64.getEncoder().encodeToString(h.password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			for (Content.Income i : h.incomes) {
				credit(u, content.room(i.liveRoomId), Math.round(i.amount * 100), System.currentTimeMillis() + i.minutes * 60000L);
			}
			u.nickName = h.nickName;
			u.sign = nz(h.sign);
			u.sex = nz(h.sex);
			u.age = nz(h.age);
			u.constellation = nz(h.constellation);
			u.location = nz(h.location);
			u.signedIn = true;
			users.put(u.id, u);
		}
		on("GET", "/common/systemTime", r -> m("systemTime", System.currentTimeMillis()));
		on("GET", "/common/findBlockWords", r -> {
			List<Object> out = new ArrayList<Object>();
			for (String w : content.blockWords) {
				out.add(m("word", w));
			}
			return out;
		});
		accounts();
		rooms();
		liveRoom();
		people();
		wallet();
	}

	// ------------------------------------------------------------------ plumbing

	private void on(String method, String path, Route r) {
		routes.put(method + " " + path, r);
	}

	Route route(String method, String path) {
		return routes.get(method + " " + path);
	}

	boolean known(String path) {
		for (String k : routes.keySet()) {
			if (k.endsWith(" " + path)) {
				return true;
			}
		}
		return false;
	}

	synchronized JsonElement call(Route route, Req r) {
		tick(System.currentTimeMillis());
		JsonObject out = new JsonObject();
		try {
			Object data = route.handle(r);
			out.addProperty("code", "1");
			out.addProperty("content", "成功");
			out.add("data", BackendServer.GSON.toJsonTree(data));
		} catch (Refusal f) {
			out.addProperty("code", f.code);
			out.addProperty("content", f.getMessage());
			out.add("data", com.google.gson.JsonNull.INSTANCE);
		}
		return out;
	}

	static Map<String, Object> m(Object... kv) {
		return BackendServer.map(kv);
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty() || "null".equals(s);
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private String newId() {
		return String.valueOf(++seq);
	}

	private String secret(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	/** The signed-in user of account_id; a missing or unknown session is refused with an empty code. */
	private User me(Req r) throws Refusal {
		User u = viewer(r);
		if (u == null) {
			throw new Refusal("", "请先登录");
		}
		return u;
	}

	/** The user of account_id, or null when none is given; an unknown session is refused. */
	private User viewer(Req r) throws Refusal {
		String acc = r.p("account_id");
		if (blank(acc)) {
			return null;
		}
		String id = sessions.get(acc);
		if (id == null) {
			throw new Refusal("", "登录已失效");
		}
		return users.get(id);
	}

	private User user(String id) throws Refusal {
		User u = users.get(id);
		if (u == null) {
			throw new Refusal("0", "用户不存在");
		}
		return u;
	}

	private Room room(String id) throws Refusal {
		Room room = content.room(id);
		if (room == null) {
			throw new Refusal("0", "直播间不存在");
		}
		return room;
	}

	static Map<String, Object> page(List<?> all, int page, int size) {
		size = size <= 0 ? 10 : size;
		int from = Math.min(Math.max(page, 0) * size, all.size()), to = Math.min(from + size, all.size());
		return m("content", new ArrayList<Object>(all.subList(from, to)), "totalElements", all.size(),
				"totalPages", (all.size() + size - 1) / size, "number", page, "size", size,
				"numberOfElements", to - from, "first", page == 0, "last", to >= all.size());
	}

	static String money(long cents) {
		return cents == 0 ? "0" : String.format("%d.%02d", cents / 100, cents % 100);
	}

	private String head(Req r, User u) {
		if (u.head != null) {
			return r.base + "/upload/" + u.head;
		}
		return "host".equals(u.kind) ? r.base + "/img/host" + u.id + ".png" : "";
	}

	private Map<String, Object> simpleUser(Req r, User u) {
		return m("id", u.id, "nickName", u.nickName, "headPath", head(r, u), "sign", u.sign);
	}

	byte[] upload(String name) {
		synchronized (this) {
			return uploads.get(name);
		}
	}

	private void message(String toId, String text, long now) {
		SysMsg s = new SysMsg();
		s.id = newId();
		s.toId = toId;
		s.content = text;
		s.time = now;
		sysMsgs.add(s);
	}

	// ------------------------------------------------------------------ accounts

	private Map<String, Object> signIn(Req r, User u) {
		String acc = secret(16);
		sessions.put(acc, u.id);
		boolean isNew = !u.signedIn;
		u.signedIn = true;
		return m("account_id", acc, "user_id", u.id, "user_nickname", u.nickName, "user_headPath", head(r, u),
				"isNewUser", isNew, "rong_token", token(u));
	}

	private String token(User u) {
		for (Map.Entry<String, String> e : tokens.entrySet()) {
			if (e.getValue().equals(u.id)) {
				return e.getKey();
			}
		}
		String t = "tk" + secret(12);
		tokens.put(t, u.id);
		return t;
	}

	private User byMobile(String mobile) {
		for (User u : users.values()) {
			if (!blank(mobile) && mobile.equals(u.mobileNo)) {
				return u;
			}
		}
		return null;
	}

	private void useCode(String mobile, String code) throws Refusal {
		String sent = codes.get(mobile);
		if (sent == null || !sent.equals(code)) {
			throw new Refusal("0", "验证码错误");
		}
		codes.remove(mobile);
	}

	private User create(String kind, String nickPrefix) {
		User u = new User();
		u.id = newId();
		u.kind = kind;
		u.nickName = nickPrefix + u.id;
		users.put(u.id, u);
		return u;
	}

	private Route thirdParty(String kind, String nickPrefix) {
		return r -> {
			String openId = r.p("nameLicense"), token = r.p("passwordLicense");
			if (blank(openId) || blank(token)) {
				throw new Refusal("0", "授权信息不完整");
			}
			if ("wechat".equals(kind) && !openId.equals(wechatTokens.get(token))) {
				throw new Refusal("0", "微信授权无效");
			}
			User found = null;
			for (User u : users.values()) {
				if (kind.equals(u.kind) && openId.equals(u.openId)) {
					found = u;
				}
			}
			if (found == null) {
				found = create(kind, nickPrefix);
				found.openId = openId;
				found.deviceNo = r.p("deviceNo");
			}
			return signIn(r, found);
		};
	}

	private void accounts() {
		on("POST", "/login/anon", r -> {
			String device = r.p("deviceNo");
			User found = null;
			for (User u : users.values()) {
				if ("anon".equals(u.kind) && !blank(device) && device.equals(u.deviceNo)) {
					found = u;
				}
			}
			if (found == null) {
				found = create("anon", "");
				found.deviceNo = device;
			}
			return signIn(r, found);
		});
		on("GET", "/login/checkMobileNo", r -> byMobile(r.p("mobileNo")) != null);
		on("POST", "/checkcode/get", r -> {
			String mobile = r.p("mobileNo");
			if (!mobile.matches("1\\d{10}")) {
				throw new Refusal("0", "手机号格式错误");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile, code);
			System.out.println("[backend] verification code for " + mobile + ": " + code);
			return null;
		});
		on("POST", "/login/registerWithMobileNo", r -> {
			String mobile = r.p("mobileNo");
			if (byMobile(mobile) != null) {
				throw new Refusal("0", "该手机号已注册");
			}
			if (blank(r.p("password"))) {
				throw new Refusal("0", "密码不能为空");
			}
			useCode(mobile, r.p("checkcode"));
			User u = create("mobile", "");
			u.mobileNo = mobile;
			u.nickName = blank(r.p("nickName")) ? mobile : r.p("nickName");
			u.password = r.p("password");
			u.deviceNo = r.p("deviceNo");
			return null;
		});
		on("POST", "/login/mobileNumSignin", r -> {
			User u = byMobile(r.p("nameLicense"));
			if (u == null || u.password == null || !u.password.equals(r.p("passwordLicense"))) {
				throw new Refusal("0", "手机号或密码错误");
			}
			return signIn(r, u);
		});
		on("POST", "/login/resetPassword", r -> {
			User u = byMobile(r.p("mobileNo"));
			if (u == null) {
				throw new Refusal("0", "该手机号未注册");
			}
			if (blank(r.p("password"))) {
				throw new Refusal("0", "密码不能为空");
			}
			useCode(u.mobileNo, r.p("checkcode"));
			u.password = r.p("password");
			return null;
		});
		on("POST", "/login/bindToMoblie", r -> {
			User u = me(r);
			String mobile = r.p("mobileNo");
			User other = byMobile(mobile);
			if (other != null && other != u) {
				throw new Refusal("0", "该手机号已被其他账号绑定");
			}
			if (blank(r.p("password"))) {
				throw new Refusal("0", "密码不能为空");
			}
			useCode(mobile, r.p("checkcode"));
			u.mobileNo = mobile;
			u.password = r.p("password");
			return null;
		});
		on("POST", "/login/qq", thirdParty("qq", "QQ用户"));
		on("POST", "/login/sina", thirdParty("sina", "微博用户"));
		on("POST", "/login/wechat", thirdParty("wechat", "微信用户"));
		on("POST", "/login/signout", r -> {
			me(r);
			sessions.remove(r.p("account_id"));
			return null;
		});
		on("POST", "/rongCloud/getToken", r -> token(user(r.p("userId"))));
		on("GET", "/rongCloud/checkToken", r -> {
			String id = tokens.get(r.p("token"));
			if (id == null) {
				throw new Refusal("0", "token无效");
			}
			return m("userId", id);
		});
	}

	/** WeChat's code-for-token exchange, answered as WeChat does (no code/data wrapper). */
	synchronized JsonElement wechatToken(Req r) {
		// Only the code and appid are checked in this stub; WeChat's real exchange also requires
		// the app secret and grant_type and refuses a call without them.
		String code = r.p("code");
		Map<String, Object> out;
		if (blank(code) || blank(r.p("appid"))) {
			out = m("errcode", 40029, "errmsg", "invalid code");
		} else if (!wechatCodes.add(code)) {
			out = m("errcode", 40163, "errmsg", "code been used");
		} else {
			String openId;
			try {
				// The openid is derived from appid and code, so every new code gives a different
				// openid and a new account at login; WeChat instead gives the same openid each
				// time for one user of one app.
				byte[] d = MessageDigest.getInstance("SHA-1").digest((r.p("appid") + ":" + code).getBytes("UTF-8"));
				StringBuilder s = new StringBuilder("o");
				for (byte x : d) {
					s.append(String.format("%02x", x));
				}
				openId = s.substring(0, 28);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			String token = secret(16);
			// Tokens are kept for the life of the process in this stub, unlike WeChat, whose
			// access token stops working once expires_in seconds have passed.
			wechatTokens.put(token, openId);
			out = m("access_token", token, "expires_in", 7200, "refresh_token", secret(16), "openid", openId,
					"scope", "snsapi_userinfo");
		}
		return BackendServer.GSON.toJsonTree(out);
	}

	// ------------------------------------------------------------------ rooms

	private int fans(Room room) {
		int n = room.fans;
		for (Set<String> s : rss.values()) {
			if (s.contains(room.id)) {
				n++;
			}
		}
		return n;
	}

	private int listenerCount(Room room) {
		Set<String> s = listeners.get(room.id);
		return room.listeners + (s == null ? 0 : s.size());
	}

	private int remarks(Room room) {
		int n = 0;
		for (Comment c : comments) {
			if (c.roomId.equals(room.id)) {
				n++;
			}
		}
		return n;
	}

	private boolean subscribed(User u, Room room) {
		return u != null && rss.containsKey(u.id) && rss.get(u.id).contains(room.id);
	}

	private String roomPic(Req r, Room room) {
		return r.base + "/img/room" + room.id + ".png";
	}

	private User host(Room room) {
		User h = users.get(room.hostId);
		if (h == null) {
			h = new User();
			h.id = nz(room.hostId);
			h.nickName = "";
		}
		return h;
	}

	private Room hostedRoom(User u) {
		for (Room room : content.rooms) {
			if (u.id.equals(room.hostId)) {
				return room;
			}
		}
		return null;
	}

	/** The card shape of /liveRoom/list and /liveRoom/query. */
	private Map<String, Object> card(Req r, Room room, User v, long now, Programme p, boolean withId, String lastTime,
			String cardLiveTime) {
		User h = host(room);
		String st = p == null ? "" : Content.status(p, now);
		return m("lirmId", room.id, "lirmName", room.name, "lirmPicPath", roomPic(r, room), "lirmIntro", nz(room.intro),
				"programPicPath", p == null ? "" : r.base + "/img/prog" + p.id + ".png", "fansNum", fans(room),
				"onlineNum", listenerCount(room), "remarkNum", remarks(room), "isRss", subscribed(v, room),
				"liveFlag", Content.live(room, now) != null, "lastTime", lastTime, "cardLiveTime", cardLiveTime,
				"cardStatus", room.paused ? "20" : "10", "programId", withId && p != null ? p.id : "",
				"programName", p == null ? "" : p.name, "programGuest", p == null ? "" : nz(p.guest),
				"programPresenter", p == null ? "" : nz(p.presenter), "programIntro", p == null ? "" : nz(p.intro),
				"liveStartTime", p == null || "10".equals(st) ? "" : String.valueOf(p.startMs),
				"liveEndTime", p == null || "10".equals(st) ? "" : String.valueOf(p.endMs),
				"programNo", p == null ? 0 : p.no, "status", st, "userId", h.id, "userName", h.nickName,
				"headPath", head(r, h));
	}

	private Map<String, Object> programDto(Programme p, long now) {
		String st = Content.status(p, now);
		return m("id", p.id, "name", p.name, "programNo", p.no, "presenter", nz(p.presenter), "guest", nz(p.guest),
				"intro", nz(p.intro), "status", st, "premiereTime", String.valueOf(p.startMs),
				"liveStartTime", "10".equals(st) ? "" : String.valueOf(p.startMs),
				"liveEndTime", "10".equals(st) ? "" : String.valueOf(p.endMs));
	}

	/** The live programme, else the next one, else the last aired one. */
	private static Programme current(Room room, long now) {
		Programme p = Content.live(room, now);
		if (p == null) {
			p = Content.next(room, now);
		}
		if (p == null) {
			List<Programme> e = Content.ended(room, now);
			p = e.isEmpty() ? null : e.get(0);
		}
		return p;
	}

	/** The room shape of search and subscription lists. */
	private Map<String, Object> fullRoom(Req r, Room room, User v, long now) {
		Programme p = current(room, now);
		User h = host(room);
		List<Object> dtos = new ArrayList<Object>();
		if (p != null) {
			dtos.add(programDto(p, now));
		}
		return m("id", room.id, "livingRoomName", room.name, "picPath", roomPic(r, room), "intro", nz(room.intro),
				"programPicPath", p == null ? "" : r.base + "/img/prog" + p.id + ".png",
				"liveFlag", Content.live(room, now) != null, "fansCounter", fans(room),
				"lisenterCounter", listenerCount(room), "remarkCounter", remarks(room),
				"isRssForMe", subscribed(v, room), "programDtos", dtos,
				"realUserSimpleDto", m("id", h.id, "nickName", h.nickName, "headPath", head(r, h)));
	}

	private static LocalDate day(long ms) {
		return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private void rooms() {
		on("GET", "/liveRoom/list", r -> {
			User v = viewer(r);
			long now = System.currentTimeMillis();
			List<Object> out = new ArrayList<Object>();
			if (!blank(r.p("currTime"))) {
				LocalDate d = day(Long.parseLong(r.p("currTime").trim()));
				for (Room room : content.rooms) {
					Programme first = null;
					for (Programme p : room.programmes) {
						if (p.startMs > now && day(p.startMs).equals(d) && (first == null || p.startMs < first.startMs)) {
							first = p;
						}
					}
					if (first != null) {
						out.add(card(r, room, v, now, first, true, "", String.valueOf(first.startMs)));
					}
				}
				return out;
			}
			LocalDate today = day(now);
			for (Room room : content.rooms) {
				Programme live = Content.live(room, now), next = Content.next(room, now);
				List<Programme> ended = Content.ended(room, now);
				String last = ended.isEmpty() ? "" : String.valueOf(ended.get(0).endMs);
				if (live != null) {
					out.add(card(r, room, v, now, live, true, last, next == null ? "" : String.valueOf(next.startMs)));
				} else if (next != null && day(next.startMs).equals(today)) {
					out.add(card(r, room, v, now, next, false, "", String.valueOf(next.startMs)));
				} else if (!ended.isEmpty() && day(ended.get(0).endMs).equals(today)) {
					out.add(card(r, room, v, now, ended.get(0), false, last,
							next == null ? "" : String.valueOf(next.startMs)));
				}
			}
			return out;
		});
		on("GET", "/liveRoom/query", r -> {
			User v = viewer(r);
			long now = System.currentTimeMillis();
			String label = r.p("labelId");
			int cycle = num(r.p("cycleNo"), -1);
			List<Room> live = new ArrayList<Room>(), rest = new ArrayList<Room>();
			for (Room room : content.rooms) {
				if (!blank(label) && !room.labels.contains(label)) {
					continue;
				}
				if (cycle != -1) {
					boolean airs = false;
					for (Programme p : room.programmes) {
						airs |= day(p.startMs).getDayOfWeek().getValue() == cycle;
					}
					if (!airs) {
						continue;
					}
				}
				(Content.live(room, now) != null ? live : rest).add(room);
			}
			live.addAll(rest);
			List<Object> cards = new ArrayList<Object>();
			for (Room room : live) {
				Programme p = current(room, now), next = Content.next(room, now);
				List<Programme> ended = Content.ended(room, now);
				cards.add(card(r, room, v, now, p, true, ended.isEmpty() ? "" : String.valueOf(ended.get(0).endMs),
						next == null ? "" : String.valueOf(next.startMs)));
			}
			return page(cards, num(r.p("page"), 0), num(r.p("size"), 10)).get("content");
		});
		on("GET", "/liveRoom/findLiveRoomFuzzyQuery", r -> {
			User v = viewer(r);
			long now = System.currentTimeMillis();
			String key = r.p("keyword").trim().toLowerCase();
			List<Object> found = new ArrayList<Object>();
			for (Room room : content.rooms) {
				StringBuilder text = new StringBuilder(room.name + " " + nz(room.intro) + " " + host(room).nickName);
				for (Programme p : room.programmes) {
					text.append(' ').append(p.name);
				}
				if (!key.isEmpty() && text.toString().toLowerCase().contains(key)) {
					found.add(fullRoom(r, room, v, now));
				}
			}
			return page(found, num(r.p("page"), 0), num(r.p("size"), 10));
		});
		on("GET", "/liveRoom/getMyRssLivingRoom", r -> {
			User u = me(r);
			return page(rssRooms(r, u, u), num(r.p("page"), 0), num(r.p("size"), 10));
		});
		on("GET", "/liveRoom/getRssOfSomebody", r -> {
			User v = viewer(r);
			return page(rssRooms(r, user(r.p("somebodyId")), v), num(r.p("page"), 0), num(r.p("size"), 10));
		});
		on("POST", "/liveRoom/doOneRss", r -> {
			User u = me(r);
			Room room = room(r.p("liveRoomId"));
			rss.computeIfAbsent(u.id, k -> new LinkedHashSet<String>()).add(room.id);
			return fans(room);
		});
		on("POST", "/liveRoom/unRss", r -> {
			User u = me(r);
			Room room = room(r.p("liveRoomId"));
			if (rss.containsKey(u.id)) {
				rss.get(u.id).remove(room.id);
			}
			return fans(room);
		});
		on("POST", "/complainServer/complain", r -> {
			User u = me(r);
			Room room = room(r.p("liveRoomId"));
			if (blank(r.p("content"))) {
				throw new Refusal("0", "举报内容不能为空");
			}
			complaints.add(m("userId", u.id, "liveRoomId", room.id, "content", r.p("content"), "time",
					System.currentTimeMillis()));
			return null;
		});
		on("GET", "/label/findAll", r -> {
			List<Object> out = new ArrayList<Object>();
			for (Content.Label l : content.labels) {
				out.add(m("id", l.id, "classify", l.name, "name", l.name));
			}
			return out;
		});
		on("GET", "/label/findHotLabels", r -> {
			List<Content.Label> sorted = new ArrayList<Content.Label>(content.labels);
			sorted.sort((a, b) -> heat(b) - heat(a));
			List<Object> out = new ArrayList<Object>();
			for (Content.Label l : sorted) {
				out.add(m("id", l.id, "name", l.name, "classify", l.name));
			}
			return page(out, num(r.p("page"), 0), num(r.p("size"), 50));
		});
		on("POST", "/label/saveLabels", r -> {
			User u = me(r);
			List<String> ids = new ArrayList<String>();
			for (String id : r.p("ids").split(",")) {
				if (content.label(id.trim()) != null && !ids.contains(id.trim())) {
					ids.add(id.trim());
				}
			}
			if (ids.isEmpty()) {
				throw new Refusal("0", "请选择标签");
			}
			u.labels = ids;
			return null;
		});
	}

	private int heat(Content.Label l) {
		int n = 0;
		for (Room room : content.rooms) {
			n += room.labels.contains(l.id) ? 1 : 0;
		}
		for (User u : users.values()) {
			n += u.labels.contains(l.id) ? 1 : 0;
		}
		return n;
	}

	private List<Object> rssRooms(Req r, User of, User viewer) {
		long now = System.currentTimeMillis();
		List<String> ids = new ArrayList<String>(rss.getOrDefault(of.id, Collections.<String>emptySet()));
		Collections.reverse(ids);
		List<Object> out = new ArrayList<Object>();
		for (String id : ids) {
			Room room = content.room(id);
			if (room != null) {
				out.add(fullRoom(r, room, viewer, now));
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ live room

	private Vote vote(Interaction i) {
		return votes.computeIfAbsent(i.id, k -> new Vote());
	}

	private boolean open(Interaction i, long now) {
		return now >= i.openMs && now < i.closeMs && !vote(i).settled;
	}

	/** "10" not yet open, "20" open, "30" closed vote, "40" lottery drawn, "50" bonus paid. */
	private String voteStatus(Interaction i, long now) {
		if (now < i.openMs) {
			return "10";
		}
		if (!vote(i).settled) {
			return "20";
		}
		return "20".equals(i.type) ? "40" : "30".equals(i.type) ? "50" : "30";
	}

	private int[] counters(Interaction i) {
		int[] c = new int[i.options.length + 1];
		for (int o : vote(i).records.values()) {
			c[o]++;
		}
		return c;
	}

	/** The option with the most votes (the lowest number on a tie), 0 with no votes. */
	private int maxOption(Interaction i) {
		int[] c = counters(i);
		int best = 0;
		for (int k = 1; k < c.length; k++) {
			if (c[k] > 0 && (best == 0 || c[k] > c[best])) {
				best = k;
			}
		}
		return best;
	}

	/** Settles every interaction whose closing time has passed. */
	private void tick(long now) {
		for (Room room : content.rooms) {
			for (Programme p : room.programmes) {
				for (Interaction i : p.interactions) {
					if (!vote(i).settled && now >= i.closeMs) {
						settle(i, now);
					}
				}
			}
		}
	}

	/**
	 * Closes an interaction. A bonus ("30") splits its amount among those who chose the most voted
	 * option; a lottery ("20") draws its winners among all participants. Money goes to wallets.
	 */
	private void settle(Interaction i, long now) {
		Vote v = vote(i);
		v.settled = true;
		Room room = i.programme.room;
		long cents = Math.round(i.amount * 100);
		if ("30".equals(i.type)) {
			int best = maxOption(i);
			List<String> winners = new ArrayList<String>();
			for (Map.Entry<String, Integer> e : v.records.entrySet()) {
				if (e.getValue() == best) {
					winners.add(e.getKey());
				}
			}
			for (String id : winners) {
				long share = cents / winners.size();
				v.won.put(id, share);
				credit(users.get(id), room, share, now);
				message(id, "你在【" + room.name + "】的互动「" + i.name + "」中获得" + money(share) + "元，已存入钱包", now);
			}
		} else if ("20".equals(i.type)) {
			List<String> all = new ArrayList<String>(v.records.keySet());
			Collections.shuffle(all, new Random(i.id.hashCode()));
			for (String id : all.subList(0, Math.min(Math.max(i.winners, 0), all.size()))) {
				v.lucky.add(id);
				if (cents > 0) {
					v.won.put(id, cents);
					credit(users.get(id), room, cents, now);
				}
				message(id, "恭喜你在【" + room.name + "】的抽奖「" + i.name + "」中奖" + (blank(i.prize) ? "" : "：" + i.prize)
						+ "，请填写收货地址", now);
			}
		}
	}

	private void credit(User u, Room room, long cents, long now) {
		if (u == null || cents <= 0) {
			return;
		}
		u.balance += cents;
		u.incomes.add(0, m("liveRoomName", room.name, "bizAmount", money(cents), "createdTime", String.valueOf(now)));
	}

	private Map<String, Object> voteDto(Interaction i, User u, long now) {
		Vote v = vote(i);
		int[] c = counters(i);
		int total = v.records.size();
		List<Object> options = new ArrayList<Object>();
		for (int k = 1; k <= i.options.length; k++) {
			options.add(m("optionNo", k, "optionContent", i.options[k - 1], "counter", c[k], "percent",
					total == 0 ? 0 : c[k] * 100 / total));
		}
		Integer mine = u == null ? null : v.records.get(u.id);
		Long won = u == null ? null : v.won.get(u.id);
		return m("interactDto", m("id", i.id, "name", i.name, "type", i.type, "status", voteStatus(i, now)),
				"interactOptionDtos", options, "maxOptionNo", maxOption(i),
				"programStatus", Content.status(i.programme, now), "interactRecord", mine == null ? "" : mine.toString(),
				"amount", money(won == null ? 0 : won),
				"hasLotteryed", String.valueOf(u != null && v.lucky.contains(u.id)));
	}

	private Programme programme(String id) throws Refusal {
		Programme p = content.programme(id);
		if (p == null) {
			throw new Refusal("0", "节目不存在");
		}
		return p;
	}

	private void liveRoom() {
		on("GET", "/liveRoom/getLiveRoomInfo", r -> {
			User v = viewer(r);
			long now = System.currentTimeMillis();
			Room room = room(r.p("liveRoomId"));
			Programme p = blank(r.p("programId")) ? current(room, now) : programme(r.p("programId"));
			if (v != null) {
				listeners.computeIfAbsent(room.id, k -> new HashSet<String>()).add(v.id);
			}
			Map<String, Object> dto = null;
			if (p != null) {
				dto = programDto(p, now);
				dto.put("livePath", "20".equals(Content.status(p, now)) ? r.base + "/audio/" + p.id + ".wav" : "");
			}
			return m("id", room.id, "name", room.name, "picPath", roomPic(r, room), "intro", nz(room.intro),
					"chatPic", blank(room.chatPic) ? "" : r.base + "/img/" + room.chatPic,
					"liveFlag", Content.live(room, now) != null, "programDto", dto);
		});
		on("POST", "/program/getPlayed", r -> {
			long now = System.currentTimeMillis();
			List<Object> out = new ArrayList<Object>();
			for (Programme p : Content.ended(room(r.p("liveRoomId")), now)) {
				Map<String, Object> dto = programDto(p, now);
				dto.put("audioDuration", Content.AUDIO_SECONDS * 1000L);
				dto.put("audioFilePath", r.base + "/audio/" + p.id + ".wav");
				out.add(dto);
			}
			return page(out, num(r.p("page"), 0), num(r.p("size"), 10));
		});
		on("GET", "/chat/getLastAnnouncement", r -> {
			Programme p = programme(r.p("programId"));
			if (blank(p.announcement) || System.currentTimeMillis() < p.startMs) {
				return null;
			}
			return m("programId", p.id, "content", p.announcement);
		});
		on("GET", "/chat/set/speackCount", r -> {
			me(r);
			Programme p = programme(r.p("programId"));
			return speakCounts.merge(p.id, 1, Integer::sum);
		});
		on("POST", "/chat/saveChat", r -> {
			User u = me(r);
			Programme p = programme(r.p("programId"));
			String text = r.p("content");
			if (blank(text)) {
				throw new Refusal("0", "内容不能为空");
			}
			for (String w : content.blockWords) {
				if (text.contains(w)) {
					throw new Refusal("0", "内容包含敏感词");
				}
			}
			Chat c = new Chat();
			c.userId = u.id;
			c.nickName = blank(r.p("userNickName")) ? u.nickName : r.p("userNickName");
			c.content = text;
			c.sendTime = Long.parseLong(blank(r.p("sendTime")) ? String.valueOf(System.currentTimeMillis()) : r.p("sendTime"));
			chats.computeIfAbsent(p.id, k -> new ArrayList<Chat>()).add(c);
			return null;
		});
		on("POST", "/chat/getRelativeChat", r -> {
			Programme p = programme(r.p("programId"));
			long from = Long.parseLong(r.p("relativeStartTime")), to = Long.parseLong(r.p("relativeEndTime"));
			int limit = num(r.p("randomNumber"), 20);
			List<Chat> in = new ArrayList<Chat>();
			for (Chat c : chats.getOrDefault(p.id, Collections.<Chat>emptyList())) {
				if (c.sendTime >= from && c.sendTime < to) {
					in.add(c);
				}
			}
			in.sort((a, b) -> Long.compare(a.sendTime, b.sendTime));
			List<String> out = new ArrayList<String>();
			for (Chat c : in.subList(0, Math.min(limit, in.size()))) {
				out.add(c.content);
			}
			return out;
		});
		on("GET", "/vote/getVoting", r -> {
			User v = viewer(r);
			long now = System.currentTimeMillis();
			Programme live = Content.live(room(r.p("liveRoomId")), now);
			Interaction best = null;
			if (live != null) {
				for (Interaction i : live.interactions) {
					if (open(i, now) && (best == null || i.openMs >= best.openMs)) {
						best = i;
					}
				}
			}
			return best == null ? null : voteDto(best, v, now);
		});
		on("POST", "/vote/voting", r -> {
			User u = me(r);
			long now = System.currentTimeMillis();
			Interaction i = content.interaction(r.p("voteId"));
			if (i == null) {
				throw new Refusal("0", "互动不存在");
			}
			if (!open(i, now)) {
				throw new Refusal("0", "投票已结束");
			}
			if (vote(i).records.containsKey(u.id)) {
				throw new Refusal("0", "不能重复投票");
			}
			int option = num(r.p("optionNo"), 0);
			if (option < 1 || option > i.options.length) {
				throw new Refusal("0", "选项无效");
			}
			vote(i).records.put(u.id, option);
			return voteDto(i, u, now);
		});
		on("POST", "/vote/getVoted", r -> {
			User v = viewer(r);
			if (v == null && users.containsKey(r.p("userId"))) {
				v = users.get(r.p("userId"));
			}
			long now = System.currentTimeMillis();
			List<Interaction> done = new ArrayList<Interaction>();
			for (Interaction i : programme(r.p("programId")).interactions) {
				if (now >= i.openMs && !open(i, now)) {
					done.add(i);
				}
			}
			done.sort((a, b) -> Long.compare(a.openMs, b.openMs));
			List<Object> out = new ArrayList<Object>();
			for (Interaction i : done) {
				out.add(voteDto(i, v, now));
			}
			return out;
		});
		on("GET", "/vote/getMyVotedResult", r -> {
			User u = me(r);
			long now = System.currentTimeMillis();
			Interaction i = content.interaction(r.p("InteractId"));
			if (i == null) {
				throw new Refusal("0", "互动不存在");
			}
			if (!vote(i).settled && now >= i.openMs) {
				settle(i, now);
			}
			Long won = vote(i).won.get(u.id);
			Integer mine = vote(i).records.get(u.id);
			return m("interactId", i.id, "type", i.type, "status", voteStatus(i, now), "amount",
					money(won == null ? 0 : won), "hasLotteryed", String.valueOf(vote(i).lucky.contains(u.id)),
					"userOption", mine == null ? -1 : mine);
		});
	}

	// ------------------------------------------------------------------ people

	private Map<String, Object> commentDto(Req r, Comment c, User viewer) {
		Room room = content.room(c.roomId);
		Room mine = viewer == null ? null : hostedRoom(viewer);
		Comment assoc = null;
		int replies = 0;
		for (Comment o : comments) {
			if (o.id.equals(c.assocId)) {
				assoc = o;
			}
			if (c.id.equals(o.assocId)) {
				replies++;
			}
		}
		User from = users.get(c.fromId), to = c.toId == null ? null : users.get(c.toId);
		return m("id", c.id, "liveRoomId", c.roomId, "liveRoomUserId", room == null ? "" : nz(room.hostId),
				"liveRoomName", room == null ? "" : room.name, "myLiveRoomId", mine == null ? "" : mine.id,
				"associateCommentId", nz(c.assocId), "associateContent", assoc == null ? "" : assoc.content,
				"content", c.content, "time", String.valueOf(c.time), "commentCount", replies,
				"fromUser", from == null ? null : simpleUser(r, from), "toUser", to == null ? null : simpleUser(r, to));
	}

	private int unreadLetters(User me, String fromId) {
		int n = 0;
		for (Letter l : letters) {
			if (l.toId.equals(me.id) && !l.read && !l.hiddenFor.contains(me.id) && (fromId == null || l.fromId.equals(fromId))) {
				n++;
			}
		}
		return n;
	}

	private void people() {
		on("GET", "/realUser/personInfoPage", r -> {
			User v = viewer(r);
			User u = user(r.p("userId"));
			boolean self = v != null && v.id.equals(u.id);
			int remarks = 0, system = 0;
			for (Comment c : comments) {
				remarks += self && u.id.equals(c.toId) && !u.id.equals(c.fromId) && !c.read ? 1 : 0;
			}
			for (SysMsg s : sysMsgs) {
				system += self && s.toId.equals(u.id) && !s.read ? 1 : 0;
			}
			Room room = hostedRoom(u);
			long now = System.currentTimeMillis();
			Programme live = room == null ? null : Content.live(room, now);
			List<Object> counters = new ArrayList<Object>();
			if (v != null && !self) {
				counters.add(m("userId", u.id, "letterCounter", unreadLetters(v, u.id)));
			}
			return m("id", u.id, "nickName", u.nickName, "headPath", head(r, u), "sign", u.sign, "sex", u.sex,
					"age", u.age, "constellation", u.constellation, "location", u.location,
					"liveRoomNo", rss.getOrDefault(u.id, Collections.<String>emptySet()).size(),
					"privateLetterCounter", self ? unreadLetters(u, null) : 0, "remarkTipsCounter", remarks,
					"systemTipsCounter", system, "privateLetterCounters", counters,
					"liveRoomSimpleDto", room == null ? null : m("id", room.id, "name", room.name, "picPath", roomPic(r, room),
							"currProgramId", live == null ? "" : live.id, "currLiveStatus", String.valueOf(live != null)));
		});
		on("GET", "/realUser/getUserInfo", r -> {
			User u = me(r);
			List<Object> labels = new ArrayList<Object>();
			for (String id : u.labels) {
				Content.Label l = content.label(id);
				labels.add(m("id", l.id, "classify", l.name, "name", l.name));
			}
			return m("id", u.id, "nickName", u.nickName, "headPath", head(r, u), "sign", u.sign, "sex", u.sex, "age", u.age,
					"constellation", u.constellation, "location", u.location, "mobileNo", u.mobileNo,
					"liveRoomNo", rss.getOrDefault(u.id, Collections.<String>emptySet()).size(), "deviceNo", u.deviceNo,
					"status", "10", "labelDtos", labels, "userAddressDtos", u.addresses);
		});
		on("POST", "/realUser/updateUserInfo", r -> {
			User u = me(r);
			if (!blank(r.p("nickName"))) {
				u.nickName = r.p("nickName");
			}
			if (r.fields.containsKey("sex")) {
				u.sex = r.p("sex");
			}
			if (r.fields.containsKey("age")) {
				u.age = r.p("age");
			}
			if (r.fields.containsKey("constellation")) {
				u.constellation = r.p("constellation");
			}
			if (r.fields.containsKey("location")) {
				u.location = r.p("location");
			}
			byte[] img = r.files.get("headImg");
			if (img != null && img.length > 0) {
				u.head = u.id + "-" + newId() + ".jpg";
				uploads.put(u.head, img);
			}
			return m("id", u.id, "nickName", u.nickName, "headPath", head(r, u));
		});
		on("POST", "/realUser/updateSign", r -> {
			User u = me(r);
			u.sign = r.p("sign");
			return null;
		});
		on("GET", "/realUser/getAllAddress", r -> me(r).addresses);
		on("POST", "/realUser/addAddress", r -> {
			User u = me(r);
			Map<String, Object> a = address(r);
			a.put("id", newId());
			u.addresses.add(0, a);
			return a;
		});
		on("POST", "/realUser/updateAddress", r -> {
			User u = me(r);
			for (int k = 0; k < u.addresses.size(); k++) {
				if (u.addresses.get(k).get("id").equals(r.p("addressId"))) {
					Map<String, Object> a = address(r);
					a.put("id", r.p("addressId"));
					u.addresses.set(k, a);
					return a;
				}
			}
			throw new Refusal("0", "地址不存在");
		});
		on("GET", "/realUser/getMySysMsgTips", r -> {
			User u = me(r);
			List<SysMsg> mine = new ArrayList<SysMsg>();
			for (SysMsg s : sysMsgs) {
				if (s.toId.equals(u.id)) {
					mine.add(0, s);
				}
			}
			List<Object> out = new ArrayList<Object>();
			for (Object o : (List<?>) page(mine, num(r.p("page"), 0), num(r.p("size"), 10)).get("content")) {
				SysMsg s = (SysMsg) o;
				s.read = true;
				out.add(m("id", s.id, "fromId", "0", "toId", s.toId, "content", s.content, "createdTime", String.valueOf(s.time)));
			}
			return out;
		});
		on("POST", "/feedbackMsg/add", r -> {
			User u = me(r);
			if (blank(r.p("content"))) {
				throw new Refusal("0", "反馈内容不能为空");
			}
			feedback.add(m("userId", u.id, "content", r.p("content"), "time", System.currentTimeMillis()));
			return null;
		});
		on("GET", "/liveRoom/getLiveRoomComment", r -> {
			User v = viewer(r);
			Room room = room(r.p("liveRoomId"));
			List<Object> out = new ArrayList<Object>();
			for (int k = comments.size() - 1; k >= 0; k--) {
				if (comments.get(k).roomId.equals(room.id)) {
					out.add(commentDto(r, comments.get(k), v));
				}
			}
			return page(out, num(r.p("page"), 0), num(r.p("size"), 10));
		});
		on("GET", "/liveRoom/getCommentsOfMine", r -> {
			User u = me(r);
			List<Object> out = new ArrayList<Object>();
			for (int k = comments.size() - 1; k >= 0; k--) {
				Comment c = comments.get(k);
				if (u.id.equals(c.fromId) || u.id.equals(c.toId)) {
					out.add(commentDto(r, c, u));
					if (u.id.equals(c.toId)) {
						c.read = true;
					}
				}
			}
			return page(out, num(r.p("page"), 0), num(r.p("size"), 10));
		});
		on("POST", "/liveRoom/doOneComment", r -> {
			User u = me(r);
			Room room = room(r.p("liveRoomId"));
			if (blank(r.p("content"))) {
				throw new Refusal("0", "评论内容不能为空");
			}
			Comment c = new Comment();
			c.id = newId();
			c.roomId = room.id;
			c.fromId = u.id;
			c.toId = blank(r.p("toUserId")) ? room.hostId : user(r.p("toUserId")).id;
			c.assocId = blank(r.p("associateCommentId")) ? null : r.p("associateCommentId");
			c.content = r.p("content");
			c.time = System.currentTimeMillis();
			c.read = u.id.equals(c.toId);
			comments.add(c);
			return commentDto(r, c, u);
		});
		on("POST", "/liveRoom/deleteMyComment", r -> {
			User u = me(r);
			for (Comment c : comments) {
				if (c.id.equals(r.p("commentId"))) {
					Room room = content.room(c.roomId);
					if (!u.id.equals(c.fromId) && (room == null || !u.id.equals(room.hostId))) {
						throw new Refusal("0", "无权删除该评论");
					}
					comments.remove(c);
					return null;
				}
			}
			throw new Refusal("0", "评论不存在");
		});
		on("GET", "/privateLetter/getPrivateLetterUsers", r -> {
			User u = me(r);
			Map<String, Letter> last = new LinkedHashMap<String, Letter>();
			for (Letter l : letters) {
				if (!l.hiddenFor.contains(u.id) && (l.fromId.equals(u.id) || l.toId.equals(u.id))) {
					String other = l.fromId.equals(u.id) ? l.toId : l.fromId;
					last.remove(other);
					last.put(other, l);
				}
			}
			List<String> order = new ArrayList<String>(last.keySet());
			Collections.reverse(order);
			List<Object> out = new ArrayList<Object>();
			for (String other : order) {
				User o = users.get(other);
				Letter l = last.get(other);
				out.add(m("id", o.id, "nickName", o.nickName, "headPath", head(r, o),
						"privateLetterTipCounter", unreadLetters(u, o.id), "lastPriveteContent", l.content,
						"lastPrivateLetterTime", String.valueOf(l.time)));
			}
			return page(out, num(r.p("page"), 0), num(r.p("size"), 10));
		});
		on("GET", "/privateLetter/findPrivateLetters", r -> {
			User u = me(r);
			String other = r.p("fromId");
			List<Letter> between = new ArrayList<Letter>();
			for (Letter l : letters) {
				if (!l.hiddenFor.contains(u.id) && (l.fromId.equals(u.id) && l.toId.equals(other)
						|| l.fromId.equals(other) && l.toId.equals(u.id))) {
					between.add(0, l);
				}
			}
			List<Object> out = new ArrayList<Object>();
			for (Object o : (List<?>) page(between, num(r.p("page"), 0), num(r.p("size"), 10)).get("content")) {
				Letter l = (Letter) o;
				boolean sent = l.fromId.equals(u.id);
				if (!sent) {
					l.read = true;
				}
				out.add(m("id", l.id, "content", l.content, "createdTime", String.valueOf(l.time), "userId", u.id,
						"assUserId", other, "flowType", sent ? "20" : "10"));
			}
			return m("content", out, "number", num(r.p("page"), 0), "totalElements", between.size(),
					"last", (num(r.p("page"), 0) + 1) * Math.max(1, num(r.p("size"), 10)) >= between.size());
		});
		on("POST", "/privateLetter/sendPrivateLetter", r -> {
			User u = me(r);
			User to = user(r.p("toId"));
			if (to == u) {
				throw new Refusal("0", "不能给自己发私信");
			}
			if (blank(r.p("content"))) {
				throw new Refusal("0", "私信内容不能为空");
			}
			Letter l = new Letter();
			l.id = newId();
			l.fromId = u.id;
			l.toId = to.id;
			l.content = r.p("content");
			l.time = System.currentTimeMillis();
			letters.add(l);
			return m("id", l.id, "createdTime", String.valueOf(l.time));
		});
		on("POST", "/privateLetter/deletePrivateLetterUser", r -> {
			User u = me(r);
			String other = r.p("letterUserId");
			for (Letter l : letters) {
				if (l.fromId.equals(u.id) && l.toId.equals(other) || l.fromId.equals(other) && l.toId.equals(u.id)) {
					l.hiddenFor.add(u.id);
				}
			}
			return null;
		});
	}

	private static Map<String, Object> address(Req r) throws Refusal {
		for (String k : new String[] { "name", "phoneNo", "province", "detail", "postcode" }) {
			if (blank(r.p(k))) {
				throw new Refusal("0", "地址信息不完整");
			}
		}
		return m("id", "", "name", r.p("name"), "phoneNo", r.p("phoneNo"), "postcode", r.p("postcode"),
				"province", r.p("province"), "detail", r.p("detail"));
	}

	// ------------------------------------------------------------------ wallet

	private void wallet() {
		on("POST", "/ewallet/getMyEwalletInDetail", r -> {
			User u = me(r);
			return m("amount", money(u.balance), "ewalletDetails", page(u.incomes, num(r.p("page"), 0), num(r.p("size"), 10)));
		});
		on("POST", "/ewallet/getMyEwalletOutDetail", r -> {
			User u = me(r);
			return m("amount", money(u.balance),
					"ewalletDetails", page(u.withdrawals, num(r.p("page"), 0), num(r.p("size"), 10)));
		});
		on("GET", "/ewallet/getMyAlipayAccount", r -> {
			User u = me(r);
			return u.alipayNo == null ? null : m("alipayAccNo", u.alipayNo, "alipayAccName", u.alipayName);
		});
		on("POST", "/ewallet/doWithdrawals", r -> {
			User u = me(r);
			long cents;
			try {
				cents = Math.round(Double.parseDouble(r.p("amount")) * 100);
			} catch (NumberFormatException e) {
				cents = 0;
			}
			if (cents <= 0) {
				throw new Refusal("0", "提现金额有误");
			}
			if (cents > u.balance) {
				throw new Refusal("0", "可提现金额不足");
			}
			if (blank(r.p("payeeAccountNo")) || blank(r.p("payeeUserName"))) {
				throw new Refusal("0", "请填写支付宝账号和实名");
			}
			u.balance -= cents;
			u.alipayNo = r.p("payeeAccountNo");
			u.alipayName = r.p("payeeUserName");
			Map<String, Object> w = m("alipaySeriaNo", u.alipayNo, "bizStatus", "10", "bizAmount", money(cents),
					"createdTime", String.valueOf(System.currentTimeMillis()));
			u.withdrawals.add(0, w);
			return w;
		});
	}

	// ------------------------------------------------------------------ web pages

	synchronized String page(Req r) {
		switch (r.path) {
		case "/web/item.html":
			return html("呼吸live用户协议", "<h1>呼吸live用户协议</h1><p>欢迎使用呼吸live。注册即表示你同意遵守本协议。</p>"
					+ "<ol><li>请使用真实的手机号注册，并妥善保管密码。</li><li>在直播间发言、评论和私信时请遵守法律法规，不得发布违法或侵权内容。</li>"
					+ "<li>互动奖励以直播间公布的规则为准，提现需绑定本人支付宝账户。</li><li>我们会保护你的个人信息，不会向无关第三方提供。</li></ol>");
		case "/web/download.html":
			return html("下载呼吸live", "<h1>呼吸live</h1><p>随时随地收听直播电台，参与互动赢取奖励。</p><p>在应用商店搜索“呼吸live”即可下载。</p>");
		case "/web/liveRoom":
			Room room = content.room(r.query.getOrDefault("liveRoomId", ""));
			if (room == null) {
				return null;
			}
			long now = System.currentTimeMillis();
			Programme p = current(room, now);
			String body = "<h1>" + esc(room.name) + "</h1><img src=\"" + roomPic(r, room) + "\" width=\"160\"><p>"
					+ esc(nz(room.intro)) + "</p><p>主播：" + esc(host(room).nickName) + "</p>";
			if (p != null) {
				String st = Content.status(p, now);
				body += "<h2>" + ("20".equals(st) ? "正在直播" : "10".equals(st) ? "下期预告" : "往期节目") + "：第" + p.no + "期 "
						+ esc(p.name) + "</h2>";
				if (!"10".equals(st)) {
					body += "<audio controls src=\"" + r.base + "/audio/" + p.id + ".wav\"></audio>";
				}
			}
			return html(room.name, body);
		default:
			return null;
		}
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body
				+ "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
