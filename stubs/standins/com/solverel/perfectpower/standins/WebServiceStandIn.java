// Stands in for the maker's web service (http://203.0.113.10/PerfectPowerPulse/<call>) and the
// weather service (http://api.openweathermap.org/data/2.5/weather): one local HTTP server that the
// app reaches through the JVM's http.proxyHost/http.proxyPort, routed by the request's path.
package com.solverel.perfectpower.standins;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Keeps users, messages and unit records in memory and answers the app's calls from them; the
 * weather comes from the place in weather-places.csv nearest to the asked position.
 */
public class WebServiceStandIn {

	/** The address the app posts to; avatars are served under it too. */
	public static final String BASE = "http://203.0.113.10/PerfectPowerPulse/";

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** QppBLEOrder.toTestTime's format. */
	private static final DateTimeFormatter TEST_TIME = DateTimeFormatter.ofPattern("KK:mm a MM/dd/yyyy",
			Locale.ENGLISH);
	private static final int PAGE = 10;

	/** Its non-transient fields are the keys of LoginModel that the calls answer in data. */
	public static class User {
		public String userId, userName, name, firstName, lastName, sex = "", url = "", address = "";
		public transient String password, pushToken;
		/** Facebook id of a user from userotherLogin. */
		public transient String token;
		public transient byte[] avatar;
	}

	/** Its non-transient fields are the keys of MsgModel; isRead "0" unread, "1" read. */
	public static class Msg {
		public String messageId, title, info, type, isRead = "0", createDate;
		public transient String userId;
	}

	/** One history record of a unit, as QppBLEOrder.tohistory writes it. */
	public static class Record {
		public final String userId, deviceId, serial;
		public final LocalDateTime time;
		public final double temp, watts, volts;
		/** The 16 flags in QppBLEOrder.isShow's order. */
		public final boolean[] flags = new boolean[16];

		Record(String userId, String line) {
			String[] f = line.split(",", -1);
			if (f.length != 24) {
				throw new IllegalArgumentException("record with " + f.length + " fields: " + line);
			}
			this.userId = userId;
			temp = Double.parseDouble(f[0]);
			watts = Double.parseDouble(f[1]);
			time = LocalDateTime.parse(f[2], TIME);
			volts = Double.parseDouble(f[3]);
			for (int i = 0; i < 16; i++) {
				flags[i] = "1".equals(f[4 + i]);
			}
			deviceId = f[22];
			serial = f[23];
		}
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final HttpServer server;
	private final List<String[]> places = new ArrayList<>();
	private final List<User> users = new ArrayList<>();
	private final List<Msg> messages = new ArrayList<>();
	private final List<Record> records = new ArrayList<>();
	private final List<String> mails = new ArrayList<>();
	private int lastUserId, lastMessageId, avatarVersion;

	private WebServiceStandIn() throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				WebServiceStandIn.class.getResourceAsStream("weather-places.csv"), UTF_8))) {
			in.readLine();
			for (String line; (line = in.readLine()) != null;) {
				if (!line.isEmpty()) {
					places.add(line.split(","));
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	private static WebServiceStandIn running;

	/** The one server of this class loader, started on a free port of 127.0.0.1 on first use; the JVM's HTTP proxy setting points at it on every call. */
	public static synchronized WebServiceStandIn started() {
		try {
			if (running == null) {
				running = new WebServiceStandIn();
				running.server.start();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The default http.nonProxyHosts (localhost|127.*|[::1]) does not cover the app's hosts.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(running.port()));
		return running;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** A user who can log in with email and password; returns the user id. */
	public synchronized String addUser(String email, String password, String firstName, String lastName) {
		User u = new User();
		u.userId = String.valueOf(++lastUserId);
		u.name = email;
		u.password = password;
		u.firstName = firstName;
		u.lastName = lastName;
		u.userName = firstName + " " + lastName;
		users.add(u);
		return u.userId;
	}

	/** Files an unread message dated now in this JVM's time zone; returns the message id. */
	public synchronized String addMessage(String userId, String title, String info, String type) {
		return fileMessage(userId, title, info, type, null).messageId;
	}

	/** Stores a record as usersaveData does; line is "<QppBLEOrder.tohistory record>,<unit address>,<serial>". */
	public synchronized void addRecord(String userId, String line) {
		records.add(new Record(userId, line));
	}

	public synchronized List<User> users() {
		return new ArrayList<>(users);
	}

	/** Messages in filing order, deleted ones gone. */
	public synchronized List<Msg> messages() {
		return new ArrayList<>(messages);
	}

	public synchronized List<Record> records() {
		return new ArrayList<>(records);
	}

	/** The password mails usersendEmailFindPass would have sent, "to <email>: ...". */
	public synchronized List<String> mails() {
		return new ArrayList<>(mails);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		byte[] out;
		int status = 200;
		String type = "application/json; charset=utf-8";
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
			if (contentType.startsWith("multipart/form-data") && b.find()) {
				multipart(body, b.group(1), p, files);
			} else {
				form(new String(body, UTF_8), p);
			}
			JsonObject answer = null;
			out = null;
			if (path.equals("/data/2.5/weather")) {
				answer = weather(p);
			} else if (path.startsWith("/PerfectPowerPulse/avatar/")) {
				User u = user(path.substring(26).replace(".png", ""));
				out = u == null ? null : u.avatar;
				type = "image/png";
			} else if (path.startsWith("/PerfectPowerPulse/")) {
				answer = call(path.substring(19), p, files);
			}
			if (answer != null) {
				out = gson.toJson(answer).getBytes(UTF_8);
			} else if (out == null) {
				status = 404;
				type = "text/plain";
				out = ("no " + path).getBytes(UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			type = "text/plain";
			out = String.valueOf(e).getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** The web service's calls; null for an unknown one. */
	private JsonObject call(String call, Map<String, String> p, Map<String, byte[]> files) {
		User u = user(p.get("userId"));
		if (u == null && call.matches("usergetUserInfoById|userexitLogin|userpushMsgByUserId|useraddFeedback"
				+ "|usergetMsgByUserId|userbatchReadMsgById")) {
			return result("1");
		}
		switch (call) {
		case "userregister":
			if (userByName(p.get("name")) != null) {
				return result("1");
			}
			u = user(addUser(p.get("name"), p.get("password"), p.get("firstName"), p.get("lastName")));
			u.pushToken = p.get("pushToken");
			return data(u);
		case "useruserlogin":
			u = userByName(p.get("name"));
			if (u == null) {
				return result("3");
			}
			if (!u.password.equals(p.get("password"))) {
				return result("1");
			}
			u.pushToken = p.get("pushToken");
			return data(u);
		case "userotherLogin":
			u = null;
			for (User x : users) {
				if (x.token != null && x.token.equals(p.get("token"))) {
					u = x;
				}
			}
			if (u == null) {
				String first = p.getOrDefault("firstname", ""), last = p.getOrDefault("lastname", "");
				if (first.isEmpty() && last.isEmpty()) {
					return result("3");
				}
				u = user(addUser("", null, first, last));
				u.token = p.get("token");
			}
			if (u.avatar == null && p.get("url") != null) {
				u.url = p.get("url");
			}
			u.pushToken = p.get("pushToken");
			return data(u);
		case "usersendEmailFindPass":
			u = userByName(p.get("name"));
			if (u == null) {
				return result("1");
			}
			mails.add("to " + u.name + ": your password is " + u.password);
			return result("0");
		case "usergetUserInfoById":
			return data(u);
		case "userupdateUserInfo":
			u = user(p.get("user.id"));
			if (u == null) {
				return result("1");
			}
			u.address = p.getOrDefault("user.address", u.address);
			u.firstName = p.getOrDefault("user.firstName", u.firstName);
			u.userName = p.getOrDefault("user.userName", u.userName);
			if (files.get("doc") != null) {
				u.avatar = files.get("doc");
				// A new address each time, so image caches fetch the new picture.
				u.url = BASE + "avatar/" + u.userId + ".png?v=" + (++avatarVersion);
			}
			return result("0");
		case "userexitLogin":
			u.pushToken = "";
			return result("0");
		case "userpushMsgByUserId":
			fileMessage(u.userId, p.get("title"), p.get("info"), p.get("type"), p.get("TimeId"));
			return result("0");
		case "useraddFeedback":
			fileMessage(u.userId, "Feedback Submitted", p.get("info"), "2", p.get("TimeId"));
			return result("0");
		case "usergetMsgByUserId":
			return messagePage(u, Integer.parseInt(p.getOrDefault("pageModel.pageIndex", "1")));
		case "userreadMsgById":
		case "userdeleteMsgById":
			Msg m = null;
			for (Msg x : messages) {
				if (x.messageId.equals(p.get("messageId")) && x.userId.equals(p.get("userId"))) {
					m = x;
				}
			}
			if (m == null) {
				return result("1");
			}
			if (call.equals("userreadMsgById")) {
				m.isRead = "1";
			} else {
				messages.remove(m);
			}
			return result("0");
		case "userbatchReadMsgById":
			for (Msg x : messages) {
				if (x.userId.equals(u.userId)) {
					x.isRead = "1";
				}
			}
			return result("0");
		case "usersaveData":
			return result(saveData(p.get("str")) ? "0" : "1");
		case "usergetDeviceStatusTime":
			JsonObject o = result("0");
			o.addProperty("oneTime", lastTime(p.get("deviceId"), 13));
			o.addProperty("twoTime", lastTime(p.get("deviceId"), 14));
			o.addProperty("threeTime", lastTime(p.get("deviceId"), 11));
			return o;
		case "usergetDeviceDataByDeviceId":
			return chart(p);
		default:
			return null;
		}
	}

	private User user(String userId) {
		for (User u : users) {
			if (u.userId.equals(userId)) {
				return u;
			}
		}
		return null;
	}

	private User userByName(String name) {
		for (User u : users) {
			if (name != null && !name.isEmpty() && name.equals(u.name)) {
				return u;
			}
		}
		return null;
	}

	private static JsonObject result(String result) {
		JsonObject o = new JsonObject();
		o.addProperty("result", result);
		return o;
	}

	/** "0" with the user under the keys of LoginModel. */
	private JsonObject data(User u) {
		JsonObject o = result("0");
		o.add("data", gson.toJsonTree(u));
		return o;
	}

	private Msg fileMessage(String userId, String title, String info, String type, String timeId) {
		TimeZone zone = timeId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeId);
		Msg m = new Msg();
		m.messageId = String.valueOf(++lastMessageId);
		m.userId = userId;
		m.title = title;
		m.info = info;
		m.type = type;
		m.createDate = ZonedDateTime.now(zone.toZoneId()).format(TIME);
		messages.add(m);
		return m;
	}

	/** Page index (from 1) of the user's messages, newest first, and the count of unread ones. */
	private JsonObject messagePage(User u, int index) {
		List<Msg> mine = new ArrayList<>();
		int unread = 0;
		for (int i = messages.size() - 1; i >= 0; i--) {
			Msg m = messages.get(i);
			if (m.userId.equals(u.userId)) {
				mine.add(m);
				unread += m.isRead.equals("0") ? 1 : 0;
			}
		}
		JsonArray list = new JsonArray();
		for (int i = (index - 1) * PAGE; i < Math.min(mine.size(), index * PAGE); i++) {
			list.add(gson.toJsonTree(mine.get(i)));
		}
		JsonObject o = result("0");
		o.addProperty("count", String.valueOf(unread));
		o.add("list", list);
		return o;
	}

	/**
	 * Stores every record of str, a lenient JSON array of {str, userId}, or none when one is
	 * unreadable; an empty str (the app's upload of an empty history) stores nothing.
	 */
	private boolean saveData(String str) {
		List<Record> got = new ArrayList<>();
		if ("".equals(str)) {
			return true;
		}
		try {
			for (JsonElement e : JsonParser.parseString(str).getAsJsonArray()) {
				JsonObject o = e.getAsJsonObject();
				got.add(new Record(o.get("userId").getAsString(), o.get("str").getAsString()));
			}
		} catch (RuntimeException e) {
			return false;
		}
		records.addAll(got);
		return true;
	}

	/** The latest time the unit had the flag set, in QppBLEOrder.toTestTime's format; "" for never. */
	private String lastTime(String deviceId, int flag) {
		LocalDateTime t = null;
		for (Record r : records) {
			if (r.deviceId.equals(deviceId) && r.flags[flag] && (t == null || r.time.isAfter(t))) {
				t = r.time;
			}
		}
		String s = t == null ? "" : t.format(TEST_TIME);
		return s.startsWith("00") ? "12" + s.substring(2) : s;
	}

	/**
	 * The user's records in the period (type 1 the day, 2 the 7 days ending on it, 3 its month, 4
	 * its year) as {x, y}: means per minute for a day, per hour for a week or a month, per day for a
	 * year (every day from 1 January to the last with records); dataType 4 is one item, the Wh.
	 */
	private JsonObject chart(Map<String, String> p) {
		LocalDate day = LocalDate.parse(p.get("createDate").substring(0, 10));
		String type = p.get("type");
		int dataType = Integer.parseInt(p.get("dataType"));
		LocalDate from = day, to = day.plusDays(1);
		String bucket = "yyyy-MM-dd HH:mm:00";
		if (type.equals("2")) {
			from = day.minusDays(6);
			bucket = "yyyy-MM-dd HH:00:00";
		} else if (type.equals("3")) {
			from = day.withDayOfMonth(1);
			to = from.plusMonths(1);
			bucket = "yyyy-MM-dd HH:00:00";
		} else if (type.equals("4")) {
			from = day.withDayOfYear(1);
			to = from.plusYears(1);
			bucket = "yyyy-MM-dd 00:00:00";
		}
		List<Record> in = new ArrayList<>();
		for (Record r : records) {
			LocalDate d = r.time.toLocalDate();
			if (r.userId.equals(p.get("userId")) && !d.isBefore(from) && d.isBefore(to)) {
				in.add(r);
			}
		}
		in.sort(Comparator.comparing(r -> r.time));
		JsonArray list = new JsonArray();
		if (dataType == 4) {
			// Each record's watts last until the unit's next record.
			double wh = 0;
			Map<String, Record> last = new HashMap<>();
			for (Record r : in) {
				Record q = last.put(r.deviceId, r);
				if (q != null) {
					wh += q.watts * Duration.between(q.time, r.time).getSeconds() / 3600.0;
				}
			}
			if (!in.isEmpty()) {
				list.add(point(day.atStartOfDay().format(TIME), wh));
			}
		} else {
			DateTimeFormatter f = DateTimeFormatter.ofPattern(bucket);
			TreeMap<String, double[]> sums = new TreeMap<>();
			for (Record r : in) {
				double[] s = sums.computeIfAbsent(r.time.format(f), k -> new double[2]);
				s[0] += value(r, dataType);
				s[1]++;
			}
			if (type.equals("4") && !in.isEmpty()) {
				for (LocalDate d = from; !d.isAfter(in.get(in.size() - 1).time.toLocalDate()); d = d.plusDays(1)) {
					sums.putIfAbsent(d.atStartOfDay().format(f), new double[2]);
				}
			}
			for (Map.Entry<String, double[]> e : sums.entrySet()) {
				double[] s = e.getValue();
				list.add(point(e.getKey(), s[1] == 0 ? 0 : s[0] / s[1]));
			}
		}
		JsonObject o = result("0");
		o.add("list", list);
		return o;
	}

	private static double value(Record r, int dataType) {
		switch (dataType) {
		case 1:
			return r.watts;
		case 2:
			return r.volts;
		case 3:
			return r.temp;
		case 5:
			return r.flags[14] ? 1 : 0;
		case 6:
			return r.flags[13] ? 1 : 0;
		case 7:
			return r.flags[15] ? 1 : 0;
		default:
			throw new IllegalArgumentException("dataType " + dataType);
		}
	}

	private static JsonObject point(String x, double y) {
		JsonObject o = new JsonObject();
		o.addProperty("x", x);
		o.addProperty("y", String.valueOf(Math.round(y * 100) / 100.0));
		return o;
	}

	/** The place nearest to lat/lon, temperatures in kelvin. */
	private JsonObject weather(Map<String, String> p) {
		// Answers only by lat and lon and ignores appid and units, so temperatures stay in kelvin
		// and no key is checked; OpenWeatherMap also takes q, id or zip, answers units=metric in
		// Celsius and rejects a missing or wrong appid with 401.
		double lat = Math.toRadians(Double.parseDouble(p.get("lat")));
		double lon = Math.toRadians(Double.parseDouble(p.get("lon")));
		String[] best = null;
		double bestD = Double.MAX_VALUE;
		for (String[] pl : places) {
			double la = Math.toRadians(Double.parseDouble(pl[1]));
			double dLon = Math.toRadians(Double.parseDouble(pl[2])) - lon;
			// Haversine term: grows with the great-circle distance.
			double d = Math.pow(Math.sin((la - lat) / 2), 2)
					+ Math.cos(lat) * Math.cos(la) * Math.pow(Math.sin(dLon / 2), 2);
			if (d < bestD) {
				bestD = d;
				best = pl;
			}
		}
		// The answer holds only name, weather[0].id and main, and main.temp, temp_min and
		// temp_max; OpenWeatherMap's also carries coord, wind, clouds, sys, main.humidity and
		// pressure, and each weather entry's description and icon.
		JsonObject w = new JsonObject();
		w.addProperty("id", Integer.parseInt(best[6]));
		w.addProperty("main", best[7]);
		JsonArray weather = new JsonArray();
		weather.add(w);
		JsonObject main = new JsonObject();
		main.addProperty("temp", Double.parseDouble(best[3]));
		main.addProperty("temp_min", Double.parseDouble(best[4]));
		main.addProperty("temp_max", Double.parseDouble(best[5]));
		JsonObject o = new JsonObject();
		o.addProperty("name", best[0]);
		o.add("weather", weather);
		o.add("main", main);
		return o;
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}
	}

	/** Text parts go to p, file parts (with a filename) to files. */
	private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		// ISO-8859-1 keeps each byte as one char, so file bytes survive the split.
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
			if (n.find()) {
				byte[] value = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
				if (part.substring(0, h).contains("filename=")) {
					files.put(n.group(1), value);
				} else {
					p.put(n.group(1), new String(value, UTF_8));
				}
			}
		}
	}
}
