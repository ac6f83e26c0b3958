/*
 * Stands in for the remote servers the app calls: the mobile API (mobile.rentals.example, "?m=&c=&a="),
 * the search indexes ("/solr/<index>/select" on any host) and the image host (img.rental.example),
 * taking parameters from the query and from a form body (POST),
 * all on port 80 of 127.0.0.1 (stubs/hosts maps the names) and over TLS on its port 443 (the key and
 * certificate in the keystore -Djavax.net.ssl.keyStore names), answering from stubs/server-data.json.
 * A plain socket server: com.sun.net.httpserver writes "Set-cookie", and the client keeps the
 * session header only under the exact name "Set-Cookie".
 */
package com.zalsavex.stubserver;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
	private static final Pattern TERM = Pattern.compile("([\\w*]+):(\\[[^\\]]*\\]|\\S+)");
	private final JSONObject data, solr, accounts;
	private final List<JSONObject> follows = new ArrayList<JSONObject>(), feedback = new ArrayList<JSONObject>();
	private final Map<String, String> sessions = new HashMap<String, String>(), codes = new HashMap<String, String>();
	private final Random random = new Random();
	private int followSeq;
	private String setCookie;

	/**
	 * Binds port 80, and 443 for TLS, of the address the hosts file gives the app's hosts (127.0.0.1 in
	 * stubs/hosts; a run beside another may pass -Dhosts.file with another loopback address), once per JVM
	 * (the flag is a system property, as test sandboxes load this class anew).
	 */
	public static synchronized void start() {
		if (System.getProperty("stubserver.started") != null)
			return;
		try {
			final StubServer server = new StubServer(new String(Files.readAllBytes(Paths.get("stubs/server-data.json")), "UTF-8"));
			for (final ServerSocket socket : new ServerSocket[] { new ServerSocket(), SSLServerSocketFactory.getDefault().createServerSocket() }) {
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(InetAddress.getByName("mobile.rentals.example"), socket instanceof SSLServerSocket ? 443 : 80));
				Thread t = new Thread("StubServer") {
					public void run() {
						for (;;)
							try {
								server.serve(socket.accept());
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				};
				t.setDaemon(true);
				t.start();
			}
			System.setProperty("stubserver.started", "1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The last SMS code issued to the phone, or null. */
	public static String smsCode(String phone) {
		return System.getProperty("stubserver.sms." + phone);
	}

	/** The request targets (path and query) served so far, one a line, "https:" before those over TLS; form bodies are not in them. */
	public static String requests() {
		return System.getProperty("stubserver.targets", "");
	}

	/** The phone the device code was last bound to ("" when bound logged out), or null. */
	public static String device(String code) {
		return System.getProperty("stubserver.device." + code);
	}

	private StubServer(String json) throws Exception {
		data = new JSONObject(json);
		solr = data.getJSONObject("solr");
		accounts = data.getJSONObject("accounts");
	}

	private synchronized void serve(Socket c) throws Exception {
		try {
			c.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
			String line = in.readLine(), cookie = null, h;
			char[] form = new char[0];
			while ((h = in.readLine()) != null && h.length() != 0)
				if (h.regionMatches(true, 0, "Cookie:", 0, 7))
					cookie = h.substring(7).trim();
				else if (h.regionMatches(true, 0, "Content-Length:", 0, 15))
					form = new char[Integer.parseInt(h.substring(15).trim())];
			for (int n = 0, r; n < form.length && (r = in.read(form, n, form.length - n)) > 0; n += r)
				;
			if (line == null || line.split(" ").length < 2)
				return;
			String target = line.split(" ")[1], path = target.replaceAll("\\?.*", "");
			System.setProperty("stubserver.targets", requests() + (c instanceof SSLSocket ? "https:" : "") + target + "\n");
			Map<String, String> p = new HashMap<String, String>();
			for (String kv : (target.substring(path.length()).replaceFirst("^\\?", "") + "&" + new String(form)).split("&"))
				if (kv.indexOf('=') > 0)
					p.put(kv.substring(0, kv.indexOf('=')), decode(kv.substring(kv.indexOf('=') + 1)));
			String type = "application/json;charset=UTF-8";
			int status = 200;
			byte[] body;
			setCookie = null;
			// Any path ending in an image extension, on any host, gets a generated 120 by 90 PNG
			// filled with one colour taken from the path's hash, rather than a stored picture. It
			// is labelled image/png even for .jpg or .gif.
			if (path.matches("(?i).*\\.(png|jpg|jpeg|gif)")) {
				type = "image/png";
				body = png(path);
			} else {
				JSONObject reply;
				try {
					reply = path.startsWith("/solr/") ? select(path.split("/")[2], p) : p.containsKey("m") ? mobile(p, cookie) : null;
				} catch (Exception e) {
					// A malformed parameter, such as a non-numeric start or rows, gets HTTP 200
					// with status 1 in the body. Solr instead answers a bad select request with
					// HTTP 400.
					reply = header(1, "请求参数错误");
				}
				if (reply == null) {
					status = 404;
					reply = header(1, "not found: " + path);
				}
				body = reply.toString().getBytes("UTF-8");
			}
			OutputStream out = c.getOutputStream();
			out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ (setCookie == null ? "" : "\r\nSet-Cookie: " + setCookie) + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			out.write(body);
			out.flush();
		} finally {
			c.close();
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s.replace('+', ' ');
		}
	}

	private static byte[] png(String path) throws Exception {
		BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[120 * 90];
		Arrays.fill(px, path.hashCode() | 0x808080);
		img.setRGB(0, 0, 120, 90, px, 0, 120);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static JSONObject header(int status, String reason) throws Exception {
		return new JSONObject().put("responseHeader", new JSONObject().put("status", status).put("reason", reason));
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/** Evaluates a query: field:value and field:[a TO b] terms ("*" open, a value 不限 no limit), AND, and bare words found in a name or address field. */
	static boolean match(JSONObject d, String q) {
		if (q == null)
			return true;
		Matcher m = TERM.matcher(q);
		StringBuffer rest = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(rest, " ");
			// A term on the field * or with the value 不限 is skipped, so it matches every doc. Solr
			// also takes *:* as match-all, but it would search 不限 as a literal value.
			if (!"*".equals(m.group(1)) && !"不限".equals(m.group(2)) && !matchTerm(d.opt(m.group(1)), m.group(2)))
				return false;
		}
		m.appendTail(rest);
		// Whatever is left once the field terms are cut out is split into words, skipping only AND
		// and *. Each word must occur, as a substring, in some field whose name ends in name or
		// address (any case). So OR, NOT or a quoted phrase is looked for as a plain word here,
		// unlike Solr's query parser, which treats these as operators.
		for (String w : rest.toString().split("\\s+"))
			if (w.length() != 0 && !w.equals("AND") && !w.equals("*") && !hasWord(d, w))
				return false;
		return true;
	}

	private static boolean matchTerm(Object v, String t) {
		if (v instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) v).length(); i++)
				if (matchTerm(((JSONArray) v).opt(i), t))
					return true;
			return false;
		}
		if (v == null)
			return false;
		String s = v.toString();
		if (t.startsWith("[")) {
			String[] r = t.substring(1, t.length() - 1).split(" TO ");
			double x = num(s);
			return r.length == 2 && (r[0].trim().equals("*") || x >= num(r[0])) && (r[1].trim().equals("*") || x <= num(r[1]));
		}
		return s.equals(t) || num(s) == num(t);
	}

	private static boolean hasWord(JSONObject d, String w) {
		for (Iterator<String> k = d.keys(); k.hasNext();) {
			String key = k.next();
			if (key.matches("(?i).*(name|address)") && d.optString(key).contains(w))
				return true;
		}
		return false;
	}

	private List<JSONObject> docs(String... indexes) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String index : indexes)
			for (int i = 0; i < solr.getJSONArray(index).length(); i++)
				list.add(solr.getJSONArray(index).getJSONObject(i));
		return list;
	}

	/** A page of docs by start and rows, cut to the fl fields, as {responseHeader, response:{numFound, start, docs}}. */
	private static JSONObject page(List<JSONObject> docs, Map<String, String> p, String fl) throws Exception {
		int start = p.containsKey("start") ? Integer.parseInt(p.get("start")) : 0, rows = p.containsKey("rows") ? Integer.parseInt(p.get("rows")) : 10;
		JSONArray out = new JSONArray();
		for (int i = start; i < docs.size() && i - start < rows; i++)
			out.put(fl == null ? docs.get(i) : new JSONObject(docs.get(i), fl.split(",")));
		return header(0, "").put("response", new JSONObject().put("numFound", docs.size()).put("start", start).put("docs", out));
	}

	private JSONObject select(String index, Map<String, String> p) throws Exception {
		if (!solr.has(index))
			return null;
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject d : docs(index))
			if (match(d, p.get("q")) && match(d, p.get("fq")))
				list.add(d);
		// A sort given without a direction sorts ascending here, unlike Solr, which rejects a sort
		// field given without asc or desc.
		if (p.get("sort") != null) {
			final String[] s = p.get("sort").trim().split("\\s+");
			final int dir = s.length > 1 && s[1].equals("desc") ? -1 : 1;
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					String x = a.optString(s[0]), y = b.optString(s[0]);
					return dir * (Double.isNaN(num(x)) || Double.isNaN(num(y)) ? x.compareTo(y) : Double.compare(num(x), num(y)));
				}
			});
		}
		return page(list, p, p.get("fl"));
	}

	private JSONObject mobile(Map<String, String> p, String cookie) throws Exception {
		String a = String.valueOf(p.get("a")), step = p.get("step"), phone = p.get("mobile");
		String user = cookie == null ? null : sessions.get(cookie.replaceAll(".*sid=([^;]*).*", "$1"));
		boolean register = a.startsWith("register");
		if (a.equals("login")) {
			if (phone == null || !accounts.optString(phone, "\n").equals(p.get("password")))
				return header(1, "手机号或密码错误");
			String sid = Long.toHexString(random.nextLong());
			sessions.put(sid, phone);
			setCookie = "sid=" + sid + "; path=/";
			return header(0, "登录成功");
		} else if (a.equals("registerSendPassword") || "sendsms".equals(step)) {
			if (phone == null || !phone.matches("1\\d{10}"))
				return header(1, "手机号码格式不正确");
			if (accounts.has(phone) == register)
				return header(1, register ? "该手机号已注册" : "该手机号未注册");
			String code = String.valueOf(100000 + random.nextInt(900000));
			codes.put(phone, code);
			System.setProperty("stubserver.sms." + phone, code);
			System.out.println("SMS to " + phone + ": " + code);
			return header(0, "验证码已发送");
		} else if (register || "resetpass".equals(step)) {
			String code = p.get(register ? "password" : "code"), pass = register ? code : p.get("newpass");
			if (code == null || !code.equals(codes.get(phone)))
				return header(1, "验证码错误");
			if (pass == null || pass.length() == 0 || register && accounts.has(phone))
				return header(1, register ? "该手机号已注册" : "请输入新密码");
			codes.remove(phone);
			accounts.put(phone, pass);
			return header(0, register ? "注册成功" : "密码修改成功");
		} else if (a.equals("checkVersion")) {
			JSONObject v = data.getJSONObject("version");
			if (Integer.parseInt(p.get("myVersion").substring(1)) >= v.getInt("versionCode"))
				return header(0, "已是最新版本");
			JSONObject r = header(1, "发现新版本" + v.getString("versionName"));
			r.getJSONObject("responseHeader").put("downloadlink", v.getString("downloadlink"));
			return r;
		} else if (a.equals("addCommentFreeBack")) {
			if (p.get("suggestion") == null || p.get("suggestion").trim().length() == 0)
				return header(1, "请输入意见");
			feedback.add(new JSONObject().put("suggestion", p.get("suggestion")).put("contactInfo", p.get("contactInfo")).put("user", user));
			return header(0, "感谢您的反馈");
		} else if (a.equals("bindDevice")) {
			if (p.get("devicecode") == null)
				return header(1, "缺少设备号");
			System.setProperty("stubserver.device." + p.get("devicecode"), user == null ? "" : user);
			return header(0, "绑定成功");
		} else if (a.equals("getBbdForQ")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject d : docs("EraBBD"))
				if (d.getString("bbdName").contains(p.get("q")))
					list.add(new JSONObject().put("id", d.get("id")).put("name", d.getString("bbdName")));
			return page(list, p, null);
		} else if (a.equals("commuityDealHistoryList")) {
			String code = p.get("community_code");
			for (JSONObject h : docs("EraHouseRent", "houseRent"))
				if (code.equals(h.optString("communityCode", h.optString("communityId")))) {
					JSONArray list = new JSONArray();
					for (int i = 0; i < data.getJSONArray("deals").length(); i++)
						if (code.equals(data.getJSONArray("deals").getJSONObject(i).getString("communityCode")))
							list.put(data.getJSONArray("deals").getJSONObject(i));
					return header(0, "").put("communityName", h.getString("communityName")).put("numFound", list.length()).put("docs", list);
				}
			return header(1, "小区不存在");
		} else if (a.equals("findLocationByMapRate")) {
			return map(p);
		} else if (!"rentFollow".equals(p.get("c"))) {
			return header(1, "未知接口");
		} else if (user == null || !user.equals(p.get("uc_id"))) {
			return header(1, "请先登录");
		} else if (a.equals("addFollow")) {
			if (p.get("solrCondition") == null || p.get("solrCondition").length() == 0)
				return header(1, "关注条件为空");
			follows.add(new JSONObject().put("uc_id", user).put("followid", String.valueOf(++followSeq)).put("followCondition", p.get("followCondition")).put("solrCondition", p.get("solrCondition")));
			return header(0, "添加关注成功");
		}
		String id = p.get("followid");
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (Iterator<JSONObject> i = follows.iterator(); i.hasNext();) {
			JSONObject f = i.next();
			if (f.getString("uc_id").equals(user) && (id == null || id.equals(f.getString("followid")))) {
				mine.add(f);
				if (a.equals("deleteFollow"))
					i.remove();
			}
		}
		if (a.equals("findFollow"))
			return page(mine, p, "followid,followCondition,solrCondition");
		if (id != null && mine.isEmpty() || id == null && a.equals("deleteFollow"))
			return header(1, "关注不存在");
		if (a.equals("deleteFollow"))
			return header(0, "删除成功");
		if (!a.equals("findHouseByfollowId"))
			return header(1, "未知接口");
		List<JSONObject> houses = new ArrayList<JSONObject>();
		for (JSONObject h : docs("EraHouseRent", "houseRent"))
			for (JSONObject f : mine)
				if (match(h, f.getString("solrCondition").replace('+', ' '))) {
					houses.add(new JSONObject(h.toString()).put("solrCondition", f.getString("solrCondition")));
					break;
				}
		return page(houses, p, null);
	}

	/** Groups the city's houses inside the rectangle that pass filterQuery by district (mapRate 1) or community (2). */
	private JSONObject map(Map<String, String> p) throws Exception {
		String city = p.get("cityName"), cityId = data.getJSONObject("cities").optString(city, null);
		if (cityId == null)
			return header(1, "暂不支持该城市");
		boolean bj = city.equals("北京"), district = "1".equals(p.get("mapRate"));
		String[] lb = p.get("coordinateLB").split(","), rt = p.get("coordinateRT").split(",");
		String key = district ? "bdId" : bj ? "communityCode" : "communityId";
		Map<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
		Map<String, double[]> sums = new HashMap<String, double[]>();
		for (JSONObject h : docs(bj ? "EraHouseRent" : "houseRent")) {
			double lon = h.getDouble("longitude"), lat = h.getDouble("latitude");
			if (!cityId.equals(h.getString("cityId")) || lon < num(lb[0]) || lon > num(rt[0]) || lat < num(lb[1]) || lat > num(rt[1]) || !match(h, p.get("filterQuery")))
				continue;
			String k = h.getString(key);
			if (!groups.containsKey(k)) {
				groups.put(k, new JSONObject().put(key, k).put(district ? "dbName" : "communityName", h.getString(district ? "bdName" : "communityName")));
				sums.put(k, new double[3]);
			}
			double[] s = sums.get(k);
			s[0]++;
			s[1] += lat;
			s[2] += lon;
		}
		for (String k : groups.keySet()) {
			double[] s = sums.get(k);
			groups.get(k).put("houseCount", (int) s[0]);
			if (district)
				groups.get(k).put("coordinate", s[2] / s[0] + "," + s[1] / s[0]);
			else
				groups.get(k).put(bj ? "googleLatitude" : "latitude", s[1] / s[0]).put(bj ? "googleLongitude" : "longitude", s[2] / s[0]);
		}
		return page(new ArrayList<JSONObject>(groups.values()), p, null);
	}
}
