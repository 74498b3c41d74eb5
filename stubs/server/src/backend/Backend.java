// Stand-in for the app's backend web servers (site, live web, version, star-candy and image hosts):
// one HTTP server on 127.0.0.1:80 that answers every call the app makes from stubs/server/data.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;

public final class Backend {
	private Backend() {}

	/** The image host the data's expert pictures live on (mapped to 127.0.0.1 in stubs/hosts). */
	static final String IMG = "http://img.stockcast.example";
	static final Charset EUC_KR = Charset.forName("EUC-KR");

	record Expert(String site, String id, String code, String corp, String nick, String type, int seq, String accnt) {}

	record Room(Expert e, String bdate, String stime, String etime, String status, String cost, String title) {
		String tail() { return bdate + stime; }
		String roomNum() { return e.code + e.id + tail(); }
		boolean vod() { return "4".equals(status); }
		boolean onAir() { return "1".equals(status); }
	}

	record Member(String accnt, String userId, String pw, String nick, String userType, String status,
			String route, String type, String naver, String sms) {}

	// Data, read from the files (per class loader: each Robolectric sandbox loads this class anew).
	private static final List<Expert> experts = new ArrayList<>();
	private static final List<Room> rooms = new ArrayList<>();
	private static final List<Member> members = new ArrayList<>();
	private static final Map<String, List<String[]>> tables = new HashMap<>();
	private static final Map<Integer, LiveServer> live = new LinkedHashMap<>();
	private static final Map<String, byte[]> images = new HashMap<>();
	private static KeyPair keys;

	// Stored state, one per JVM: JDK objects kept in a map held as the (non-String) value of the
	// system property "backend.stand-in" (getProperty() gives null for it), so every Robolectric
	// sandbox's copy of this class sees the one server on port 80 and its state.
	@SuppressWarnings("unchecked")
	private static final Map<String, Object> S = (Map<String, Object>) System.getProperties()
			.computeIfAbsent("backend.stand-in", k -> new java.util.concurrent.ConcurrentHashMap<String, Object>());
	private static final Object LOCK = S.computeIfAbsent("lock", k -> new Object());
	private static final List<String> requests = shared("requests", ArrayList::new);
	private static final Map<String, Map<String, String>> devices = shared("devices", LinkedHashMap::new);
	private static final List<Map<String, String>> questions = shared("questions", ArrayList::new);
	private static final Map<String, String> freeSms = shared("freeSms", HashMap::new);       // accnt|site -> Y/N
	private static final Map<String, String> freeSmsDay = shared("freeSmsDay", HashMap::new); // accnt|site -> day of last change
	private static final Set<String> paid = shared("paid", HashSet::new);                     // accnt|site
	private static final Map<String, Integer> candy = shared("candy", HashMap::new);
	private static final Map<String, Integer> clicks = shared("clicks", TreeMap::new);
	private static final Map<String, Set<String>> viewers = shared("viewers", HashMap::new);  // room_num -> user ids
	private static final List<String> ownNums = shared("ownNums", ArrayList::new);
	private static final String[] version = shared("version", () -> new String[] {"1.0.0", "N"});

	@SuppressWarnings("unchecked")
	private static <T> T shared(String key, java.util.function.Supplier<T> make) {
		return (T) S.computeIfAbsent(key, k -> make.get());
	}

	// ---------------------------------------------------------------- API

	/** Binds 127.0.0.1:80 once per JVM, loads the data and starts a LiveServer per room on air. */
	public static void start() {
		synchronized (LOCK) {
			ensureData();
			if (S.containsKey("server")) return;
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(1024);
				keys = g.generateKeyPair();
				HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
				s.createContext("/", Backend::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "backend-http");
					t.setDaemon(true);
					return t;
				}));
				Thread daemon = new Thread(s::start);   // the dispatcher thread inherits daemon, so the JVM can exit
				daemon.setDaemon(true);
				daemon.start();
				daemon.join();
				java.net.ServerSocket front = new java.net.ServerSocket(80, 50, java.net.InetAddress.getByName("127.0.0.1"));
				daemon(() -> {
					try {
						for (;;) {
							java.net.Socket c = front.accept();
							daemon(() -> front(c, s.getAddress().getPort()));
						}
					} catch (IOException e) { /* closed */ }
				});
				S.put("server", s);
				Runnable restart = () -> {   // run by reset() from any class loader, on the serving one's data
					load();
					for (LiveServer l : live.values()) l.close();
					live.clear();
					startLive();
				};
				S.put("restart", restart);
				startLive();
			} catch (Exception e) {
				throw new IllegalStateException("backend stand-in failed to start", e);
			}
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "backend-front");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Port 80 in front of the HTTP server: passes a connection on, with the non-ASCII bytes of each
	 * request line percent-encoded, as Android's HTTP client sends them (the JDK client under
	 * Robolectric sends them raw, e.g. a Korean nickname, and the JDK server answers those 400).
	 */
	private static void front(java.net.Socket c, int port) {
		try (c; java.net.Socket b = new java.net.Socket("127.0.0.1", port)) {
			daemon(() -> {
				try { b.getInputStream().transferTo(c.getOutputStream()); c.shutdownOutput(); } catch (IOException e) { /* closed */ }
			});
			java.io.InputStream in = new java.io.BufferedInputStream(c.getInputStream());
			OutputStream out = new java.io.BufferedOutputStream(b.getOutputStream());
			boolean first = true;
			int len = 0;
			for (ByteArrayOutputStream line = new ByteArrayOutputStream(); ; line.reset()) {
				int ch;
				while ((ch = in.read()) != -1 && ch != '\n') line.write(ch);
				if (ch == -1) break;
				for (byte x : line.toByteArray())
					if (first && x < 0) out.write(String.format("%%%02X", x & 0xFF).getBytes(StandardCharsets.US_ASCII));
					else out.write(x);
				out.write('\n');
				String h = line.toString(StandardCharsets.ISO_8859_1).trim();
				first = h.isEmpty();
				if (h.regionMatches(true, 0, "content-length:", 0, 15)) len = Integer.parseInt(h.substring(15).trim());
				if (first) {
					out.write(in.readNBytes(len));
					len = 0;
				}
				out.flush();
			}
		} catch (Exception e) { /* closed */ }
	}

	/** Reloads the data and clears everything stored (and the live rooms' chat), so a test starts clean. */
	public static void reset() {
		synchronized (LOCK) {
			requests.clear(); devices.clear(); questions.clear(); freeSms.clear(); freeSmsDay.clear();
			paid.clear(); candy.clear(); clicks.clear(); viewers.clear(); ownNums.clear();
			load();
			Runnable restart = (Runnable) S.get("restart");
			if (restart != null) restart.run();
		}
	}

	/** Test-only: makes the member a paid member of the expert (site_anal_id or anal_id). */
	public static void setPaid(String accntId, String analId) {
		synchronized (LOCK) {
			ensureData();
			Expert e = expert(analId);
			if (e == null) throw new IllegalArgumentException("no expert " + analId);
			paid.add(accntId + "|" + e.site);
		}
	}

	/** Test-only: sets the member's star-candy balance. */
	public static void setStarCandy(String accntId, int amount) {
		synchronized (LOCK) { candy.put(accntId, amount); }
	}

	/** Test-only: the version the server announces and whether the update is required. */
	public static void setVersion(String v, boolean req) {
		synchronized (LOCK) { version[0] = v; version[1] = req ? "Y" : "N"; }
	}

	/** Every request so far: path, then "?" and its parameters (query, then form), decoded. */
	public static List<String> requests() {
		synchronized (LOCK) { return new ArrayList<>(requests); }
	}

	/** Devices by push token: os, corp, id (member), rcv_push (consent), type (last call). */
	public static Map<String, Map<String, String>> devices() {
		synchronized (LOCK) {
			Map<String, Map<String, String>> m = new LinkedHashMap<>();
			devices.forEach((k, v) -> m.put(k, new LinkedHashMap<>(v)));
			return m;
		}
	}

	/** The 1:1 questions stored (accnt_id, phone, question, corp). */
	public static List<Map<String, String>> questions() {
		synchronized (LOCK) {
			List<Map<String, String>> l = new ArrayList<>();
			for (Map<String, String> q : questions) l.add(new LinkedHashMap<>(q));
			return l;
		}
	}

	/** The member's free-SMS choices by site_anal_id (Y/N), data plus changes. */
	public static Map<String, String> freeSms(String accntId) {
		synchronized (LOCK) {
			ensureData();
			Map<String, String> m = new LinkedHashMap<>();
			for (Expert e : experts) m.put(e.site, isReg(accntId, e));
			return m;
		}
	}

	/** Clicks counted by countUp.do, by bname. */
	public static Map<String, Integer> clicks() {
		synchronized (LOCK) { return new TreeMap<>(clicks); }
	}

	/** The member's star-candy balance. */
	public static int starCandy(String accntId) {
		synchronized (LOCK) { return candy.getOrDefault(accntId, 0); }
	}

	/** Test-only: the live server of the expert's room on air (site_anal_id or anal_id), or null. */
	public static LiveServer liveServer(String analId) {
		synchronized (LOCK) {
			ensureData();
			Expert e = expert(analId);
			return e == null ? null : live.get(e.seq);
		}
	}

	/** The viewers in a room (user ids), by room_num. */
	public static Set<String> viewers(String roomNum) {
		synchronized (LOCK) { return new HashSet<>(viewers.getOrDefault(roomNum, Set.of())); }
	}

	// ---------------------------------------------------------------- data

	private static Path dataDir() {
		return Paths.get(System.getProperty("backend.data", "stubs/server/data"));
	}

	private static List<String[]> rows(String file) throws IOException {
		List<String[]> l = new ArrayList<>();
		for (String line : Files.readAllLines(dataDir().resolve(file), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			l.add(line.replace("${naver.id}", System.getProperty("naver.id", "12345678")).split("\\|", -1));
		}
		return l;
	}

	/** Reads the data files; also sets the announced version back to the data's. */
	private static void load() {
		try {
			experts.clear(); rooms.clear(); members.clear(); tables.clear();
			for (String[] r : rows("experts.txt"))
				experts.add(new Expert(r[0], r[1], r[2], r[3], r[4], r[5], Integer.parseInt(r[6]), r[7]));
			for (String[] r : rows("rooms.txt"))
				rooms.add(new Room(expert(r[0]), r[1], r[2], r[3], r[4], r[5], r[6]));
			for (String[] r : rows("members.txt"))
				members.add(new Member(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9]));
			for (String f : new String[] {"prices.txt", "sms.txt", "pushes.txt", "voice_tips.txt", "voice_answers.txt",
					"exit_popups.txt", "popup_ads.txt"})
				tables.put(f, rows(f));
			String[] v = rows("version.txt").get(0);
			version[0] = v[0];
			version[1] = v[1];
		} catch (IOException e) {
			throw new IllegalStateException("backend data: " + dataDir().toAbsolutePath(), e);
		}
	}

	/** Loads the data into this class loader's copy, first time only (keeping the shared version). */
	private static void ensureData() {
		if (!experts.isEmpty()) return;
		String v0 = version[0], v1 = version[1];
		boolean first = !S.containsKey("loaded");
		load();
		if (!first) { version[0] = v0; version[1] = v1; }
		S.put("loaded", Boolean.TRUE);
	}

	private static void startLive() {
		for (Room r : rooms) {
			if (!r.onAir() || live.containsKey(r.e.seq)) continue;
			for (int i = 0; ; i++) {
				try {
					live.put(r.e.seq, new LiveServer(r.e.seq));
					break;
				} catch (IOException ex) {
					if (i >= 30) throw new IllegalStateException("live server " + r.e.seq, ex);
					try { Thread.sleep(100); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
				}
			}
		}
	}

	/** The expert by site_anal_id or by live anal_id. */
	private static Expert expert(String id) {
		if (id == null) return null;
		for (Expert e : experts) if (e.site.equals(id) || e.id.equals(id)) return e;
		return null;
	}

	private static Member member(String accnt) {
		for (Member m : members) if (m.accnt.equals(accnt)) return m;
		return null;
	}

	private static String isReg(String accnt, Expert e) {
		String v = freeSms.get(accnt + "|" + e.site);
		if (v != null) return v;
		Member m = member(accnt);
		return m != null && List.of(m.sms.split(",")).contains(e.site) ? "Y" : "N";
	}

	private static boolean isPaid(String accnt, Expert e) {
		return accnt != null && e != null && paid.contains(accnt + "|" + e.site);
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new LinkedHashMap<>();
			String rawQuery = ex.getRequestURI().getRawQuery();
			parse(rawQuery, StandardCharsets.UTF_8, p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ct.contains("x-www-form-urlencoded") && body.length > 0) {
				Matcher cs = Pattern.compile("charset=([\\w-]+)").matcher(ct);
				Charset c = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8;
				parse(new String(body, StandardCharsets.ISO_8859_1), c, p);
			}
			String path = ex.getRequestURI().getPath();
			Object out;
			synchronized (LOCK) {
				StringBuilder log = new StringBuilder(path);
				String sep = "?";
				for (Map.Entry<String, String> e : p.entrySet()) {
					log.append(sep).append(e.getKey()).append('=').append(e.getValue());
					sep = "&";
				}
				requests.add(log.toString());
				out = route(path, p);
			}
			if (out == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
			} else if (out instanceof byte[] b) {
				send(ex, 200, path.endsWith("total_chat.txt") ? "text/plain;charset=EUC-KR" : "image/png", b);
			} else {
				String s = (String) out;
				boolean json = s.startsWith("{") || s.startsWith("[");
				send(ex, 200, json ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8",
						s.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void parse(String s, Charset c, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			into.put(dec(i < 0 ? kv : kv.substring(0, i), c), i < 0 ? "" : dec(kv.substring(i + 1), c));
		}
	}

	private static String dec(String s, Charset c) {
		try {
			return URLDecoder.decode(s, c);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);   // -1: Content-Length 0
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	private static final Pattern CHAT = Pattern.compile("/vod/[^/]+/([^/]+)/([^/]+)/total_chat\\.txt");

	/** The answer: a String (JSON or text), a byte[] (image or EUC-KR chat), or null for 404. */
	private static Object route(String path, Map<String, String> p) throws Exception {
		String pa = p.getOrDefault("anal_id", "");
		switch (path) {
			case "/jusikon_voice_tip_list.txt": {
				List<String> l = new ArrayList<>();
				for (String[] r : tables.get("voice_tips.txt")) l.add(r[0]);
				return String.join("|", l);
			}
			case "/getPublicKey.do": {
				RSAPublicKey k = (RSAPublicKey) keys.getPublic();
				return obj("publicKeyModulus", k.getModulus().toString(16), "publicKeyExponent",
						k.getPublicExponent().toString(16));
			}
			case "/jusikon/login.do": {
				Member m = null;
				for (Member x : members) if (x.userId.equals(p.get("nickname"))) m = x;
				String pw = decrypt(p.get("pw"));
				return m != null && pw != null && pw.equals(m.pw) ? "[" + login(m) + "]" : fail();
			}
			case "/jusikon/naverLogin.do": {
				String id = p.getOrDefault("id", "");
				for (Member m : members)
					if (!m.naver.isEmpty() && id.equals("N_" + m.naver)) return "[" + login(m) + "]";
				return fail();
			}
			case "/live/regPushInfo.do": return regPush(p);
			case "/jusikon/onAirList.do": return onAirList(p.getOrDefault("type", ""), expert(pa));
			case "/jusikon/sms.do": return sms(expert(pa), p.getOrDefault("next_page", "1"));
			case "/jusikon/product.do": {
				Expert e = expert(pa);
				List<String> l = new ArrayList<>();
				for (String[] r : tables.get("prices.txt"))
					if (e != null && r[0].equals(e.site))
						l.add(obj("anal_id", e.id, "anal_nick", e.nick, "period", r[1], "price", r[2], "discount_rate", r[3]));
				return arr(l);
			}
			case "/jusikon/freeSMS.do": return freeSmsCall(p.getOrDefault("accnt_id", ""), p.get("anal_id"), p.get("isReg"));
			case "/getChargedExpert.do": {
				List<String> l = new ArrayList<>();
				for (Expert e : experts)
					if (isPaid(p.get("accnt_id"), e))
						l.add(obj("expert_accnt_id", e.accnt, "anal_id", e.id, "anal_nick", e.nick));
				return arr(l);
			}
			case "/jusikon/chkChargedUser.do": {
				Expert e = expert(pa);
				String rn = p.getOrDefault("room_num", "");
				boolean roomOk = rn.isEmpty() || (e != null && rn.length() > 15 && rn.substring(1, rn.length() - 14).equals(e.id));
				return obj("auth", isPaid(p.get("accnt_id"), e) && roomOk ? 1 : 0);
			}
			case "/live/getPushList.do": return pushList(p);
			case "/jusikon/insertStarGiftHistory.do": {
				String a = p.getOrDefault("user_accnt_id", "");
				int cnt;
				try { cnt = Integer.parseInt(p.getOrDefault("cnt", "")); } catch (NumberFormatException e) { cnt = 0; }
				if (cnt < 1 || expert(p.get("expert_anal_id")) == null) return obj("result", 0);
				int bal = candy.getOrDefault(a, 0);
				if (bal < cnt) return obj("result", -1);
				candy.put(a, bal - cnt);
				return obj("result", 1);
			}
			case "/countUp.do": {
				String b = p.getOrDefault("bname", "");
				if (b.isEmpty()) return obj("result", 0);
				clicks.merge(b, 1, Integer::sum);
				return obj("result", 1);
			}
			case "/cs/insert.do": {
				String q = p.getOrDefault("question", "").trim();
				String ph = p.getOrDefault("phone", "").replaceAll("[-\\s]", "");
				if (q.isEmpty() || !ph.matches("0\\d{8,10}") || p.getOrDefault("accnt_id", "").isEmpty())
					return obj("result", 0);
				Map<String, String> m = new LinkedHashMap<>();
				for (String k : new String[] {"accnt_id", "phone", "question", "corp"}) m.put(k, p.getOrDefault(k, ""));
				questions.add(m);
				return obj("result", 1);
			}
			case "/x1/html/jusikonPopupList.html": {
				List<String> l = new ArrayList<>();
				for (String[] r : tables.get("exit_popups.txt")) l.add(obj("popup_url", r[0], "popup_link", r[1]));
				return obj("popup_list", raw(arr(l)));
			}
			case "/sc/html/jusikon_popup.html": {
				List<String> l = new ArrayList<>();
				for (String[] r : tables.get("popup_ads.txt"))
					l.add(obj("is_pop", r[0], "adImg_url", r[1], "ad_url", r[2], "ad_phone", r[3], "action_type", r[4]));
				return arr(l);
			}
			case "/jusikon/koanal.do": {
				String t = p.getOrDefault("text", "").replaceAll("\\s", "").toLowerCase();
				for (String[] r : tables.get("voice_answers.txt"))
					if (!t.isEmpty() && t.contains(r[0].replaceAll("\\s", "").toLowerCase()))
						return obj("type", r[1], "text", r[2], "rb_url", r[3]);
				return "{}";
			}
			case "/sc/api/live_total_api.do": return liveTotal(expert(pa), p.getOrDefault("live_id", ""));
			case "/sc/api/enterLive.do": {
				Room r = onAir(expert(pa));
				String u = p.getOrDefault("user_id", "");
				if (r == null || u.isEmpty() || !r.roomNum().equals(p.get("live_id"))) return obj("ret_val", "0");
				Set<String> v = viewers.computeIfAbsent(r.roomNum(), k -> new HashSet<>());
				v.add(u);
				return obj("ret_val", String.valueOf(v.size()));
			}
			case "/sc/api/exitLive.do": {
				Set<String> v = viewers.get(p.getOrDefault("live_id", ""));
				return obj("ret_val", v != null && v.remove(p.getOrDefault("user_id", "")) ? "1" : "0");
			}
			default:
		}
		if (path.endsWith("/reqOwnNum.do")) {
			String n = String.valueOf(100001 + ownNums.size());
			ownNums.add(n);
			return obj("own_num", n);
		}
		if (path.endsWith("/chk_AppVersion.do"))
			return obj("android_ys_version", version[0], "android_ys_need_update", version[1]);
		if (path.startsWith("/scstar/check/")) {
			String a = path.substring("/scstar/check/".length());
			if (member(a) == null && !candy.containsKey(a)) return obj("code", "1001", "msg", "회원 정보가 없습니다.");
			return obj("code", "0000", "data", raw(obj("user_account", a, "amount", String.valueOf(candy.getOrDefault(a, 0)))));
		}
		Matcher m = CHAT.matcher(path);
		if (m.matches()) {
			for (Room r : rooms) {
				LiveServer l = live.get(r.e.seq);
				if (r.onAir() && r.e.id.equals(m.group(1)) && r.tail().equals(m.group(2)) && l != null)
					return l.chatHistory().getBytes(EUC_KR);
			}
			return null;
		}
		if (path.matches(".*\\.(png|jpg|jpeg|gif)")) return image(path);
		return null;
	}

	private static String fail() {
		return "[" + obj("login_status", "LOGIN_FAIL") + "]";
	}

	private static String login(Member m) {
		return obj("login_status", "LOGIN_OK", "accnt_id", m.accnt, "nickname", m.nick, "user_type", m.userType,
				"user_status", m.status, "route", m.route, "type", m.type, "user_id", m.userId);
	}

	private static String decrypt(String hex) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			byte[] b = new BigInteger(hex, 16).toByteArray();
			int n = (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() + 7) / 8;
			byte[] fixed = new byte[n];   // exactly the modulus length: drop a sign byte or restore leading zeros
			int len = Math.min(b.length, n);
			System.arraycopy(b, b.length - len, fixed, n - len, len);
			return new String(c.doFinal(fixed), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static String regPush(Map<String, String> p) {
		String id = p.getOrDefault("reg_id", ""), type = p.getOrDefault("type", "");
		if (id.isEmpty() || "null".equals(id)) return obj("result", -1);
		Map<String, String> d = devices.get(id);
		boolean known = d != null;
		Map<String, String> n = known ? new LinkedHashMap<>(d) : new LinkedHashMap<>();
		switch (type) {
			case "DI": break;
			case "DMI": {
				String m = p.getOrDefault("id", "");
				if (m.isEmpty()) return obj("result", -1);
				n.put("id", m);
				break;
			}
			case "RCV_PUSH": {
				String r = p.getOrDefault("rcv_push", "");
				if (!r.equals("Y") && !r.equals("N")) return obj("result", -1);
				n.put("rcv_push", r);
				break;
			}
			default: return obj("result", -1);
		}
		n.put("type", type);
		n.put("os", p.getOrDefault("os", ""));
		n.put("corp", p.getOrDefault("corp", ""));
		devices.put(id, n);
		return obj("result", known ? 1 : 0);
	}

	private static String row(Room r) {
		Expert e = r.e;
		String s = IMG + "/anal/" + e.site + "_s.png", md = IMG + "/anal/" + e.site + "_m.png", l = IMG + "/anal/" + e.site + "_l.png";
		return obj("site_anal_id", e.site, "anal_id", e.id, "anal_nick", e.nick, "room_title", r.title,
				"bdate", r.bdate, "stime", r.stime, "etime", r.etime, "is_cost", r.cost,
				"anal_image_s", s, "anal_image_m", md, "anal_image_l", l, "ad_url", s + "^" + md + "^" + l,
				"room_num", r.roomNum(), "status", r.status,
				"cur_user", String.valueOf(viewers.getOrDefault(r.roomNum(), Set.of()).size()),
				"corp", e.corp, "player", "H263", "service_type", e.type);
	}

	private static Room onAir(Expert e) {
		for (Room r : rooms) if (r.e == e && r.onAir()) return r;
		return null;
	}

	/** VODs of an expert, newest first. */
	private static List<Room> vods(Expert e) {
		List<Room> l = new ArrayList<>();
		for (Room r : rooms) if (r.e == e && r.vod()) l.add(r);
		l.sort((a, b) -> b.tail().compareTo(a.tail()));
		return l;
	}

	private static String onAirList(String type, Expert one) {
		List<String> l = new ArrayList<>();
		switch (type) {
			case "FREE":
				for (Room r : rooms) if (r.onAir() && "N".equals(r.cost)) l.add(row(r));
				break;
			case "ALL":   // one row per expert (the app keys rooms by site_anal_id): its live-side room, else its latest VOD
				for (Expert e : experts) {
					Room pick = null;
					for (Room r : rooms) if (r.e == e && !r.vod()) pick = r;
					if (pick == null && !vods(e).isEmpty()) pick = vods(e).get(0);
					if (pick != null) l.add(row(pick));
				}
				break;
			case "SPCL":
				for (Room r : rooms) if (r.e == one && !r.vod()) l.add(row(r));
				break;
			case "SPCR":
				if (one != null) for (Room r : vods(one)) l.add(row(r));
				break;
			default:
		}
		return arr(l);
	}

	private static String sms(Expert e, String page) {
		int pg;
		try { pg = Math.max(1, Integer.parseInt(page)); } catch (NumberFormatException x) { pg = 1; }
		List<String[]> all = new ArrayList<>();
		for (String[] r : tables.get("sms.txt")) if (e != null && r[0].equals(e.site)) all.add(r);
		all.sort((a, b) -> b[1].compareTo(a[1]));
		List<String> l = new ArrayList<>();
		for (int i = (pg - 1) * 5; i < Math.min(all.size(), pg * 5); i++) {
			String[] r = all.get(i);
			l.add(obj("anal_id", e.id, "anal_nick", e.nick, "msg", r[3], "send_date", r[1], "page", String.valueOf(pg), "is_cost", r[2]));
		}
		return arr(l);
	}

	private static String freeSmsCall(String accnt, String analId, String reg) {
		if (member(accnt) == null) return analId == null ? "[]" : obj("msg", "0");
		if (analId == null) {
			List<String> l = new ArrayList<>();
			for (Expert e : experts) l.add(obj("anal_id", e.site, "anal_nick", e.nick, "isReg", isReg(accnt, e)));
			return arr(l);
		}
		Expert e = expert(analId);
		if (e == null || !("Y".equals(reg) || "N".equals(reg))) return obj("msg", "0");
		String key = accnt + "|" + e.site, today = LocalDate.now().toString();
		if (today.equals(freeSmsDay.get(key))) return obj("msg", "2");   // one change per expert a day
		freeSmsDay.put(key, today);
		freeSms.put(key, reg);
		return obj("msg", "1");
	}

	private static String pushList(Map<String, String> p) {
		int page, rows;
		try { page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))); } catch (NumberFormatException e) { page = 1; }
		try { rows = Math.min(100, Math.max(1, Integer.parseInt(p.getOrDefault("rowCnt", "30")))); } catch (NumberFormatException e) { rows = 30; }
		String corp = p.getOrDefault("corp", ""), accnt = p.get("accnt_id");
		List<String[]> all = new ArrayList<>();
		for (String[] r : tables.get("pushes.txt"))
			if (r[5].equals(corp) && ("N".equals(r[4]) || isPaid(accnt, expert(r[1])))) all.add(r);
		all.sort((a, b) -> Long.compare(Long.parseLong(b[0]), Long.parseLong(a[0])));
		List<String> l = new ArrayList<>();
		for (int i = (page - 1) * rows; i < Math.min(all.size(), page * rows); i++) {
			String[] r = all.get(i);
			l.add(obj("seq", r[0], "sender_nick", euc(r[2]), "send_time", euc(r[3]), "msg", euc(r[8]), "rich_url", euc(r[7]),
					"is_cost", r[4], "corp", r[5], "anal_id", r[1], "rich_type", r[6]));
		}
		return arr(l);
	}

	private static String euc(String s) {
		return URLEncoder.encode(s, EUC_KR);
	}

	private static String liveTotal(Expert e, String liveId) {
		if (e == null) return "[]";
		Room r = onAir(e);
		List<Object> kv = new ArrayList<>(List.of("live_block_kick", "N", "live_block_chat", "N", "live_block_wisper", "N",
				"sub_anal", "N", "anal_seq", String.valueOf(e.seq)));
		if (r != null && (liveId.isEmpty() || liveId.equals(r.roomNum()))) {
			String st = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
					new SimpleDateFormat("yyyyMMddHHmmss").parse(r.tail(), new java.text.ParsePosition(0)));
			kv.add("live_info");
			kv.add(raw(obj("live_server_ip", "127.0.0.1", "chat_freeze", "N", "anal_id", e.id, "live_server_gb", "L",
					"live_title", r.title, "cost_yn", r.cost, "live_status", "1", "live_st_dt", st,
					"live_server", "127.0.0.1", "live_id", r.roomNum())));
		}
		return "[" + obj(kv.toArray()) + "]";
	}

	// ---------------------------------------------------------------- JSON and PNG

	private record Raw(String json) {}

	private static Raw raw(String json) { return new Raw(json); }

	private static String arr(List<String> items) { return "[" + String.join(",", items) + "]"; }

	/** A JSON object from key, value pairs: a String value is quoted (non-ASCII as \\u escapes), a number or Raw is not. */
	private static String obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0) b.append(',');
			b.append(q((String) kv[i])).append(':');
			Object v = kv[i + 1];
			b.append(v instanceof Raw r ? r.json : v instanceof Number ? v.toString() : q(String.valueOf(v)));
		}
		return b.append('}').toString();
	}

	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	/** A placeholder picture (160x120 PNG), its colour taken from the path so pictures differ. */
	private static byte[] image(String path) throws IOException {
		byte[] cached = images.get(path);
		if (cached != null) return cached;
		int w = 160, h = 120, hash = path.hashCode();
		int r0 = 64 + (hash & 0x7f), g0 = 64 + ((hash >> 8) & 0x7f), b0 = 64 + ((hash >> 16) & 0x7f);
		ByteArrayOutputStream px = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			px.write(0);
			for (int x = 0; x < w; x++) {
				boolean frame = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
				int shade = frame ? 255 : 40 + y;
				px.write(frame ? 255 : r0 * shade / 160);
				px.write(frame ? 255 : g0 * shade / 160);
				px.write(frame ? 255 : b0 * shade / 160);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
			d.write(px.toByteArray());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		images.put(path, png.toByteArray());
		return images.get(path);
	}

	private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
		o.write(intBytes(data.length));
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		o.write(t);
		o.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.write(intBytes((int) crc.getValue()));
	}

	private static byte[] intBytes(int v) {
		return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}
}
