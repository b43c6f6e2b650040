/*
 * Stand-in for the news reader's back end, which can't be had: a small plain-JDK HTTP server that
 * answers every URL the app calls (res/values URL strings, on http://127.0.0.1) and also plays the
 * outside hosts that the code names, told apart by the Host header (reached through stubs/hosts):
 * update.example (update info and APK), pic.newsstats.example (visit beacon), api.t.sohu.com,
 * api.t.sina.com.cn and api.t.163.com (OAuth 1.0a login and status update) and api.weibo.com
 * (OAuth 2 login and status update). Own code, written from the app's parsers and callers.
 *
 * Every answer is computed from the data folder and from what clients sent before, which is kept
 * in memory (see records()). The data folder (default stubs/data) holds: subscriptions.txt (one
 * publication a line: subscription id, its pub ids, type 1 paper or 2 RSS, category, default and
 * push flags, name, description), papers.txt (one paper a line: termId, subId, pubId, term type,
 * term name, date, title) with a folder papers/<termId>/ per paper (its page <termId>_0.html that
 * links news://<termId>_<newsId>.xml articles and photo:// picture sets, those XML files and
 * images; served as plain files and zipped on request), rss/<subId>.txt (RSS items a line),
 * photos/<gid>.xml (picture sets), comments.txt (seed comments), server.properties (update and
 * check settings), images/ and icons/ (placeholder pictures) and apk/ (the update package). In
 * the text files "{host}" stands for this server's address as the client reached it. A paper zip
 * or the APK asked for whole with "stream=1" in the query comes chunked, with no Content-Length,
 * as from a server that streams it; plain files come whole, whatever Range asks.
 *
 * Run: java stubs/server/newsserver/NewsServer.java [port, default 80] [data dir, default stubs/data]
 * In tests: NewsServer server = NewsServer.start(80, new File("stubs/data")); ... server.stop();
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NewsServer {

	/** subType "1" is a paper subscription, "2" an RSS one. */
	record Sub(String id, String pubIds, String type, String category, boolean def, boolean defPush, String name, String info) {}

	record Paper(String termId, String subId, String pubId, String termType, String termName, String date, String title) {}

	/** An OAuth token: kind "request" or "access"; verifier is set when the user authorizes. */
	static final class Token {
		final String host, secret, kind, callback, user;
		String verifier;

		Token(String host, String kind, String callback, String user) {
			this.host = host;
			this.secret = UUID.randomUUID().toString().replace("-", "");
			this.kind = kind;
			this.callback = callback;
			this.user = user;
		}
	}

	private static final String XML = "text/xml; charset=utf-8", HTML = "text/html; charset=utf-8", JSON = "application/json; charset=utf-8";
	private static final long ZIP_TIME = 315532800000L; // fixed entry time, so a zip is the same bytes on every request

	private final File data;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final boolean verbose;
	private final Properties props = new Properties();
	private final List<Sub> subs = new ArrayList<>();
	private final List<Paper> papers = new ArrayList<>();
	private final Map<String, List<String[]>> rss = new HashMap<>();
	private final List<Map<String, String>> seedComments = new ArrayList<>();
	private final Map<String, List<Map<String, String>>> records = new HashMap<>();
	private final Map<String, Set<String>> subscribed = new HashMap<>(), pushed = new HashMap<>(), rssSeen = new HashMap<>();
	private final Map<String, Token> tokens = new HashMap<>();
	private final Map<String, byte[]> zips = new HashMap<>();
	private long nextClient = 100001, nextStatus = 1;

	public static NewsServer start(int port, File dataDir) throws IOException {
		return new NewsServer(port, dataDir, false);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new NewsServer(port, new File(args.length > 1 ? args[1] : "stubs/data"), true);
		System.out.println("News server stand-in on http://127.0.0.1:" + port);
	}

	private NewsServer(int port, File dataDir, boolean verbose) throws IOException {
		this.data = dataDir;
		this.verbose = verbose;
		load();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/**
	 * What clients sent, oldest first, by kind: "client" (ids issued), "comment", "feedback",
	 * "subscribe", "push", "statistics", "beacon", "download", "oauth" (access tokens granted: host,
	 * request token or client_id, verifier, token, user) and "status" (microblog posts: host, token,
	 * user, status, id). The others hold the request's fields and "client" (the id carried by p1,
	 * or "").
	 */
	public synchronized List<Map<String, String>> records(String kind) {
		return new ArrayList<>(records.getOrDefault(kind, Collections.emptyList()));
	}

	private synchronized void record(String kind, Map<String, String> fields) {
		records.computeIfAbsent(kind, k -> new ArrayList<>()).add(fields);
		if (verbose) {
			System.out.println("  recorded " + kind + " " + fields);
		}
	}

	// ---- data ----

	private void load() throws IOException {
		try (FileReader r = new FileReader(new File(data, "server.properties"), UTF_8)) {
			props.load(r);
		}
		for (String[] f : rows(new File(data, "subscriptions.txt"))) {
			subs.add(new Sub(f[0], f[1], f[2], f[3], "1".equals(f[4]), "1".equals(f[5]), f[6], f[7]));
		}
		for (String[] f : rows(new File(data, "papers.txt"))) {
			papers.add(new Paper(f[0], f[1], f[2], f[3], f[4], f[5], f[6]));
		}
		papers.sort(Comparator.comparing(Paper::date).reversed());
		for (Sub s : subs) {
			File f = new File(data, "rss/" + s.id() + ".txt");
			if (f.isFile()) {
				rss.put(s.id(), rows(f));
			}
		}
		for (String[] f : rows(new File(data, "comments.txt"))) {
			seedComments.add(Map.of("key", f[0], "author", f[1], "ctime", f[2], "content", f[3]));
		}
	}

	/** The lines of a '|'-separated table, '#' lines left out. */
	private static List<String[]> rows(File f) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split("\\|", -1));
			}
		}
		return rows;
	}

	private Sub sub(String id) {
		return subs.stream().filter(s -> s.id().equals(id)).findFirst().orElse(null);
	}

	private Paper paper(String termId) {
		return papers.stream().filter(p -> p.termId().equals(termId)).findFirst().orElse(null);
	}

	/** The newest paper of a subscription, of one pub when pubId is not null. */
	private Paper newest(String subId, String pubId) {
		return papers.stream().filter(p -> p.subId().equals(subId) && (pubId == null || p.pubId().equals(pubId)))
				.findFirst().orElse(null);
	}

	/** A text file of the data folder with {host} filled in, or null when there is none. */
	private String text(File f, String host) throws IOException {
		return f.isFile() ? Files.readString(f.toPath(), UTF_8).replace("{host}", host) : null;
	}

	private static String pageUrl(String host, Paper p) {
		return host + "/papers/" + p.termId() + "/" + p.termId() + "_0.html";
	}

	/** The link that opens a paper online; its termId lets the app find a stored copy first. */
	private static String termLink(String host, Paper p) {
		return pageUrl(host, p) + "?termId=" + p.termId() + "&subId=" + p.subId();
	}

	/** Titles of a paper's articles, in file order. */
	private List<String> headlines(Paper p) throws IOException {
		List<String> titles = new ArrayList<>();
		File[] files = new File(data, "papers/" + p.termId()).listFiles((d, n) -> n.endsWith(".xml"));
		Arrays.sort(files);
		for (File f : files) {
			titles.add(tag(Files.readString(f.toPath(), UTF_8), "title"));
		}
		return titles;
	}

	/** The text of the first element of that name. */
	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	// ---- per-client state ----

	private synchronized Set<String> state(Map<String, Set<String>> map, String client) {
		return map.computeIfAbsent(client, c -> {
			Set<String> set = new LinkedHashSet<>();
			for (Sub s : subs) {
				if (map == subscribed ? s.def() : map == pushed && s.defPush()) {
					set.add(s.id());
				}
			}
			return set;
		});
	}

	private synchronized String issueClient(String via, String m101) {
		String id = String.valueOf(nextClient++);
		record("client", Map.of("client", id, "via", via, "m101", m101));
		return id;
	}

	/** The client id that p1 carries (URL-decoded Base64), or "". */
	private static String client(Map<String, String> q) {
		String p1 = q.getOrDefault("p1", "");
		try {
			return new String(Base64.getMimeDecoder().decode(p1), UTF_8);
		} catch (IllegalArgumentException e) {
			return p1;
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String hostHeader = ex.getRequestHeaders().getFirst("Host");
			String host = hostHeader == null ? "127.0.0.1" : hostHeader;
			String name = host.replaceFirst(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = params(ex);
			if (verbose) {
				System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI());
			}
			switch (name) {
				case "update.example" -> update(ex, host, path);
				case "pic.newsstats.example" -> beacon(ex, q);
				case "api.t.sohu.com", "api.t.sina.com.cn", "api.t.163.com" -> oauth1(ex, name, path, q);
				case "api.weibo.com" -> weibo(ex, path, q);
				default -> news(ex, "http://" + host, path, q);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
			} catch (IOException ignored) {
				// the answer had already begun
			}
		} finally {
			ex.close();
		}
	}

	/** Query, form body and OAuth Authorization header fields, URL-decoded. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		form(ex.getRequestURI().getRawQuery(), m);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(ex.getRequestMethod()) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
			form(new String(ex.getRequestBody().readAllBytes(), UTF_8), m);
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth2 ")) {
			m.put("access_token", auth.substring(7).trim());
		} else if (auth != null && auth.startsWith("OAuth ")) {
			for (String kv : auth.substring(6).split(",")) {
				String[] p = kv.trim().split("=", 2);
				if (p.length == 2) {
					m.put(p[0], URLDecoder.decode(p[1].replace("\"", ""), UTF_8));
				}
			}
		}
		return m;
	}

	private static void form(String s, Map<String, String> m) {
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				String[] p = kv.split("=", 2);
				m.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			ex.getResponseBody().write(body);
		}
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, XML, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>" + body + "</root>").getBytes(UTF_8));
	}

	private static void html(HttpExchange ex, int code, String title, String body) throws IOException {
		send(ex, code, HTML, ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(UTF_8));
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, HTML, new byte[0]);
	}

	private static void notFound(HttpExchange ex) throws IOException {
		html(ex, 404, "404 未找到", "<p>" + esc(ex.getRequestURI().toString()) + "</p>");
	}

	/** Serves the bytes, or the part that a "Range: bytes=n-[m]" header asks for; "stream=1" without Range: chunked, no length. */
	private static void sendRange(HttpExchange ex, String type, byte[] b) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null && ("&" + ex.getRequestURI().getRawQuery() + "&").contains("&stream=1&")) {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(b);
			return;
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
		if (!m.matches()) {
			send(ex, 200, type, b);
			return;
		}
		long from = Long.parseLong(m.group(1));
		long to = m.group(2).isEmpty() ? b.length - 1 : Math.min(Long.parseLong(m.group(2)), b.length - 1);
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			send(ex, 416, type, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		send(ex, 206, type, Arrays.copyOfRange(b, (int) from, (int) to + 1));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	/** An element whose value is already XML. */
	private static String raw(String name, Object xml) {
		return "<" + name + ">" + xml + "</" + name + ">";
	}

	private static String status(int code, String msg) {
		return el("returnStatus", code) + el("returnMsg", msg);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static List<String> ids(String list) {
		List<String> ids = new ArrayList<>();
		for (String id : (list == null ? "" : list).split(",")) {
			if (!id.isBlank()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	// ---- the news server ----

	private void news(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
		String client = client(q);
		switch (path) {
			case "/api/home.go" -> xml(ex, home(host, client.isEmpty() ? issueClient("home", "") : client));
			case "/api/subscribe/all.go" -> xml(ex, allSubs(host, client, q.getOrDefault("key", "")));
			case "/api/subscribe/sync.go" -> xml(ex, change(client, q, subscribed, "subscribe", "订阅已同步"));
			case "/api/push/change.go" -> xml(ex, change(client, q, pushed, "push", "推送设置已保存"));
			case "/api/news/article.go" -> article(ex, host, q);
			case "/api/news/count.go" -> xml(ex, el("commentNum", comments(q.getOrDefault("newsId", "")).size()) + el("digNum", 0));
			case "/api/rss/list.go" -> xml(ex, rssList(host, client, q));
			case "/api/photos.go" -> photos(ex, host, q);
			case "/api/comment/list.go" -> xml(ex, commentList(q));
			case "/api/comment/post.go" -> xml(ex, commentPost(client, q));
			case "/api/client/register.go" -> xml(ex, q.containsKey("m101")
					? raw("user", el("uid", issueClient("capture", q.get("m101")))) : raw("error", el("value", 1)));
			case "/api/feedback.go" -> xml(ex, feedback(client, q));
			case "/api/statistics.go" -> {
				Map<String, String> r = new LinkedHashMap<>(q);
				r.put("client", client);
				record("statistics", r);
				xml(ex, status(200, "ok"));
			}
			case "/api/paper/check.go" -> xml(ex, check(host, client.isEmpty() ? issueClient("check", "") : client, q.get("subIds")));
			case "/api/paper/history.go" -> history(ex, host, q.getOrDefault("pubIds", ""));
			case "/api/paper/zip.go" -> {
				Paper p = paper(q.getOrDefault("termId", ""));
				if (p == null) {
					notFound(ex);
				} else {
					sendRange(ex, "application/zip", zip(p, host));
				}
			}
			case "/api/paper/lastTermLink.go" -> {
				String subId = q.getOrDefault("subId", "");
				Paper p = newest(subId, q.get("pubId"));
				p = p != null ? p : newest(subId, null);
				if (p == null) {
					notFound(ex);
				} else {
					redirect(ex, termLink(host, p));
				}
			}
			case "/api/paper/term.go" -> {
				Paper p = paper(q.getOrDefault("termId", ""));
				if (p == null) {
					notFound(ex);
				} else {
					redirect(ex, termLink(host, p));
				}
			}
			case "/api/download.go" -> {
				record("download", Map.of("picName", q.getOrDefault("picName", ""), "client", client));
				xml(ex, status(200, "ok"));
			}
			default -> file(ex, host, path);
		}
	}

	/** A subscription as the home, default and all-subscriptions lists give it, for this client. */
	private String subXml(String host, String client, Sub s) {
		Paper p = "1".equals(s.type()) ? newest(s.id(), null) : null;
		return raw("paper", el("subId", s.id()) + el("pubId", s.pubIds()) + el("pubName", s.name()) + el("pubInfo", s.info())
				+ el("pubIcon", host + "/icons/" + s.id() + ".png") + el("subType", s.type()) + el("defaultSub", s.def() ? 1 : 0)
				+ el("myPush", state(pushed, client).contains(s.id()) ? 1 : 0) + el("defaultPush", s.defPush() ? 1 : 0)
				+ el("lastTermLink", p == null ? "" : termLink(host, p))
				+ el("pubSubscribe", state(subscribed, client).contains(s.id()) ? 1 : 0));
	}

	private synchronized String home(String host, String client) throws IOException {
		StringBuilder images = new StringBuilder(), mine = new StringBuilder(), defs = new StringBuilder(), counts = new StringBuilder();
		Set<String> my = state(subscribed, client);
		for (Sub s : subs) {
			if (s.def()) {
				defs.append(subXml(host, client, s));
			}
			if (!my.contains(s.id())) {
				continue;
			}
			mine.append(subXml(host, client, s));
			if ("2".equals(s.type())) {
				List<String> unread = new ArrayList<>();
				for (String[] item : rss.getOrDefault(s.id(), List.of())) {
					if (!state(rssSeen, client).contains(s.id() + ":" + item[0])) {
						unread.add(item[0]);
					}
				}
				counts.append(raw("paper", el("subId", s.id()) + el("noReadCount", unread.size())
						+ el("noReadTermIds", String.join(",", unread)) + el("lastTermLink", "")));
				continue;
			}
			for (String pubId : s.pubIds().split(",")) {
				Paper p = newest(s.id(), pubId);
				if (p != null) {
					images.append(raw("image", el("subId", s.id()) + el("src", host + "/images/home_" + p.termType() + ".png")
							+ el("link", termLink(host, p)) + el("date", p.date().substring(0, 10)) + el("pubName", s.name())
							+ el("termName", p.termName()) + el("termType", p.termType())
							+ el("title", String.join("$$$", headlines(p)))));
				}
			}
		}
		boolean more = subs.stream().anyMatch(s -> !my.contains(s.id()));
		return el("uid", client) + el("addSubscribe", more ? 1 : 0) + raw("images", images) + raw("mySub", mine)
				+ raw("default", defs) + raw("papers", counts);
	}

	/** All subscriptions by category; the key lets the client skip an unchanged list. */
	private synchronized String allSubs(String host, String client, String key) {
		Map<String, StringBuilder> byType = new LinkedHashMap<>();
		for (Sub s : subs) {
			byType.computeIfAbsent(s.category(), k -> new StringBuilder()).append(subXml(host, client, s));
		}
		StringBuilder body = new StringBuilder();
		byType.forEach((type, list) -> body.append(raw("pubType", el("name", type) + list)));
		String newKey = Integer.toHexString(body.toString().hashCode());
		boolean same = newKey.equals(key);
		return el("update", same ? 0 : 1) + el("key", newKey) + (same ? "" : body);
	}

	/** Applies "yes=a,b,&no=c," to the client's subscriptions or pushes. */
	private synchronized String change(String client, Map<String, String> q, Map<String, Set<String>> map, String kind, String okMsg) {
		List<String> yes = ids(q.get("yes")), no = ids(q.get("no")), unknown = new ArrayList<>();
		for (String id : yes) {
			if (sub(id) == null) {
				unknown.add(id);
			}
		}
		for (String id : no) {
			if (sub(id) == null) {
				unknown.add(id);
			}
		}
		if (!unknown.isEmpty()) {
			return status(400, "没有这个订阅：" + String.join(",", unknown));
		}
		Set<String> set = state(map, client);
		set.addAll(yes);
		set.removeAll(no);
		record(kind, Map.of("client", client, "yes", String.join(",", yes), "no", String.join(",", no)));
		return status(200, okMsg);
	}

	private void article(HttpExchange ex, String host, Map<String, String> q) throws IOException {
		String newsId = q.getOrDefault("newsId", ""), termId = q.getOrDefault("termId", "");
		String xml = !termId.isEmpty() ? text(new File(data, "papers/" + termId + "/" + termId + "_" + newsId + ".xml"), host)
				: rssArticle(host, q.getOrDefault("subId", ""), newsId);
		if (xml == null) {
			notFound(ex);
		} else {
			send(ex, 200, XML, xml.replace("</root>", el("commentNum", comments(newsId).size()) + el("digNum", 0) + "</root>")
					.getBytes(UTF_8));
		}
	}

	/** An RSS item as an article; previous and next are the neighbouring articles of the list. */
	private String rssArticle(String host, String subId, String newsId) {
		List<String[]> items = new ArrayList<>();
		for (String[] item : rss.getOrDefault(subId, List.of())) {
			if ("1".equals(item[1])) {
				items.add(item);
			}
		}
		for (int i = 0; i < items.size(); i++) {
			String[] a = items.get(i);
			if (a[0].equals(newsId)) {
				String[] none = {"", "", "", ""};
				String[] pre = i > 0 ? items.get(i - 1) : none, next = i + 1 < items.size() ? items.get(i + 1) : none;
				String link = host + "/api/news/article.go?newsId=" + a[0] + "&subId=" + subId;
				return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>" + el("type", 1) + el("newsId", a[0]) + el("title", a[3])
						+ el("time", a[2]) + el("from", sub(subId).name()) + "<content><![CDATA[<p>" + esc(a[4]) + "</p>]]></content>"
						+ el("link", link) + el("nextName", next[3]) + el("nextId", next[0]) + el("preName", pre[3]) + el("preId", pre[0])
						+ el("shareContent", a[3] + " " + link) + "</root>";
			}
		}
		return null;
	}

	private synchronized String rssList(String host, String client, Map<String, String> q) {
		String subId = q.getOrDefault("subId", "");
		int num = Integer.parseInt(q.getOrDefault("num", "20")), page = Integer.parseInt(q.getOrDefault("page", "1"));
		List<String[]> items = rss.getOrDefault(subId, List.of());
		StringBuilder out = new StringBuilder();
		for (int i = (page - 1) * num; i >= 0 && i < Math.min(items.size(), page * num); i++) {
			String[] a = items.get(i);
			state(rssSeen, client).add(subId + ":" + a[0]);
			out.append(raw("article", el("newsId", a[0]) + el("type", a[1]) + el("title", a[3]) + el("description", a[4])
					+ el("time", a[2]) + el("commentNum", comments(a[0]).size()) + el("digNum", 0)
					+ el("listPic", a[6].replace("{host}", host)) + el("link", a[5].replace("{host}", host))));
		}
		return out.toString();
	}

	/** A picture set by gid, or a paper's (newsId and termId) or an RSS item's (newsId) one. */
	private void photos(HttpExchange ex, String host, Map<String, String> q) throws IOException {
		String gid = q.getOrDefault("gid", ""), newsId = q.getOrDefault("newsId", ""), termId = q.getOrDefault("termId", "");
		File f = !gid.isEmpty() ? new File(data, "photos/" + gid + ".xml") : !termId.isEmpty()
				? new File(data, "papers/" + termId + "/" + termId + "_" + newsId + ".xml") : new File(data, "photos/" + newsId + ".xml");
		String xml = text(f, host);
		if (xml == null || !xml.contains("<gallery>")) {
			notFound(ex);
			return;
		}
		StringBuilder more = new StringBuilder();
		File[] sets = new File(data, "photos").listFiles((d, n) -> n.endsWith(".xml"));
		Arrays.sort(sets);
		for (File set : sets) {
			if (!set.equals(f)) {
				String other = text(set, host);
				more.append(raw("grouppic", el("id", set.getName().replace(".xml", "")) + el("title", tag(other, "title"))
						+ el("pic", tag(other, "pic"))));
			}
		}
		String count = el("commentNum", comments(gid.isEmpty() ? newsId : "gid:" + gid).size()) + el("digNum", 0);
		send(ex, 200, XML, xml.replace("</root>", count + raw("more", more) + "</root>").getBytes(UTF_8));
	}

	/** Comments on a news id (or "gid:<gid>"), newest first: those posted here, then the seeds. */
	private synchronized List<Map<String, String>> comments(String key) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> c : records.getOrDefault("comment", List.of())) {
			if (c.get("key").equals(key)) {
				list.add(0, c);
			}
		}
		for (Map<String, String> c : seedComments) {
			if (c.get("key").equals(key)) {
				list.add(c);
			}
		}
		return list;
	}

	private static String commentKey(Map<String, String> q) {
		String gid = q.getOrDefault("gid", "");
		return gid.isEmpty() ? q.getOrDefault("newsId", "") : "gid:" + gid;
	}

	private String commentList(Map<String, String> q) {
		List<Map<String, String>> list = comments(commentKey(q));
		int num = Integer.parseInt(q.getOrDefault("num", "20")), page = Integer.parseInt(q.getOrDefault("page", "1"));
		StringBuilder out = new StringBuilder();
		for (int i = (page - 1) * num; i >= 0 && i < Math.min(list.size(), page * num); i++) {
			Map<String, String> c = list.get(i);
			out.append(raw("comment", el("author", c.get("author")) + el("content", c.get("content")) + el("ctime", c.get("ctime"))));
		}
		return out.toString();
	}

	private String commentPost(String client, Map<String, String> q) {
		String key = commentKey(q), content = q.getOrDefault("content", "").trim();
		if (key.isEmpty() || content.isEmpty()) {
			return status(400, key.isEmpty() ? "没有指定要评论的新闻" : "评论内容不能为空");
		}
		record("comment", Map.of("key", key, "content", content, "client", client, "ctime", now(),
				"author", client.isEmpty() ? "网友" : "网友" + client));
		return status(200, "评论发表成功");
	}

	private String feedback(String client, Map<String, String> q) {
		if (q.getOrDefault("content", "").isBlank()) {
			return status(400, "反馈内容不能为空");
		}
		Map<String, String> r = new LinkedHashMap<>(q);
		r.put("client", client);
		r.put("time", now());
		record("feedback", r);
		return status(200, "感谢您的反馈，我们会尽快处理");
	}

	/** newMessageParse's answer: the newest paper of each pub of the paper subscriptions asked for. */
	private String check(String host, String client, String subIds) throws IOException {
		StringBuilder items = new StringBuilder();
		for (String id : ids(subIds)) {
			Sub s = sub(id);
			if (s == null || !"1".equals(s.type())) {
				continue;
			}
			for (String pubId : s.pubIds().split(",")) {
				Paper p = newest(s.id(), pubId);
				if (p != null) {
					List<String> heads = headlines(p);
					items.append(raw("a", el("a1", s.name() + " " + p.termName() + "已送达") + el("a2", p.title())
							+ el("a3", host + "/api/paper/zip.go?termId=" + p.termId()) + el("a4", pageUrl(host, p))
							+ el("a6", p.termId()) + el("a10", p.termType()) + el("a11", zip(p, host).length)
							+ el("a12", heads.isEmpty() ? "" : heads.get(0)) + el("a13", p.pubId()) + el("a14", p.subId())));
				}
			}
		}
		File apk = new File(data, "apk/" + props.getProperty("update.apk"));
		String update = raw("update", el("status", 1) + el("upgrade", 1) + el("upgradetype", props.getProperty("update.type"))
				+ el("content", props.getProperty("update.text")) + el("size", apk.length())
				+ el("upgradeurl", apkUrl(host.replaceFirst("^http://[^:/]*", "http://update.example"))) + el("version", props.getProperty("update.version")));
		return el("d1", client) + el("e1", props.getProperty("check.interval")) + el("e2", props.getProperty("check.intervalSeed"))
				+ items + update;
	}

	private void history(HttpExchange ex, String host, String pubIds) throws IOException {
		List<String> pubs = ids(pubIds);
		StringBuilder list = new StringBuilder();
		for (Paper p : papers) {
			if (pubs.contains(p.pubId())) {
				list.append("<li><a href=\"").append(esc(host + "/api/paper/term.go?termId=" + p.termId() + "&redirect="
						+ URLEncoder.encode(pageUrl(host, p), UTF_8))).append("\">").append(esc(p.title())).append("</a> ")
						.append(esc(p.date())).append("</li>\n");
			}
		}
		html(ex, 200, "往期报纸", list.length() == 0 ? "<p>暂无往期报纸</p>" : "<ul>\n" + list + "</ul>");
	}

	/** The paper's folder as a zip with one top folder named after the termId, its own entry first as archive tools write it. */
	private synchronized byte[] zip(Paper p, String host) throws IOException {
		byte[] zip = zips.get(p.termId() + " " + host);
		if (zip == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(out)) {
				ZipEntry dir = new ZipEntry(p.termId() + "/");
				dir.setTime(ZIP_TIME);
				z.putNextEntry(dir);
				z.closeEntry();
				File[] files = new File(data, "papers/" + p.termId()).listFiles();
				Arrays.sort(files);
				for (File f : files) {
					ZipEntry e = new ZipEntry(p.termId() + "/" + f.getName());
					e.setTime(ZIP_TIME);
					z.putNextEntry(e);
					z.write(content(f, host));
					z.closeEntry();
				}
			}
			zip = out.toByteArray();
			zips.put(p.termId() + " " + host, zip);
		}
		return zip;
	}

	private byte[] content(File f, String host) throws IOException {
		return f.getName().matches(".*\\.(xml|html)") ? text(f, host).getBytes(UTF_8) : Files.readAllBytes(f.toPath());
	}

	/** Plain files: paper folders, images, icons and the update package. */
	private void file(HttpExchange ex, String host, String path) throws IOException {
		File f = new File(data, path.substring(1));
		if (path.contains("..") || !path.matches("/(papers|images|icons|apk)/.+") || !f.isFile()) {
			notFound(ex);
			return;
		}
		String n = f.getName();
		send(ex, 200, n.endsWith(".html") ? HTML : n.endsWith(".xml") ? XML : n.endsWith(".png") ? "image/png"
				: n.endsWith(".apk") ? "application/vnd.android.package-archive" : n.endsWith(".gif") ? "image/gif" : "image/jpeg", content(f, host));
	}

	// ---- outside hosts ----

	private String apkUrl(String updateHost) {
		return updateHost + "/apk/" + props.getProperty("update.apk");
	}

	/** update.example: the update info that upgradeInfoParse reads, and the APK. */
	private void update(HttpExchange ex, String host, String path) throws IOException {
		File apk = new File(data, "apk/" + props.getProperty("update.apk"));
		if (path.equals("/api/update.do")) {
			xml(ex, el("f", props.getProperty("update.version")) + el("c", props.getProperty("update.text"))
					+ el("b", props.getProperty("update.type")) + el("e", apkUrl("http://" + host)) + el("d", apk.length()));
		} else if (path.equals("/apk/" + apk.getName()) && apk.isFile()) {
			sendRange(ex, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
		} else {
			notFound(ex);
		}
	}

	/** pic.newsstats.example: the visit beacon, recorded and answered with a 1x1 GIF. */
	private void beacon(HttpExchange ex, Map<String, String> q) throws IOException {
		Map<String, String> r = new LinkedHashMap<>(q);
		r.put("client", client(q));
		r.put("method", ex.getRequestMethod());
		record("beacon", r);
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "gif", gif);
		send(ex, 200, "image/gif", gif.toByteArray());
	}

	/** The microblog hosts' OAuth 1.0a: request token, authorize page, access token, update. */
	private synchronized void oauth1(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
		Token request = tokens.get(q.getOrDefault("oauth_token", ""));
		switch (path) {
			case "/oauth/request_token" -> {
				String token = UUID.randomUUID().toString().replace("-", "");
				Token t = new Token(host, "request", q.getOrDefault("oauth_callback", "oob"), null);
				tokens.put(token, t);
				send(ex, 200, "text/plain", ("oauth_token=" + token + "&oauth_token_secret=" + t.secret
						+ "&oauth_callback_confirmed=true").getBytes(UTF_8));
			}
			case "/oauth/authorize" -> {
				if (request == null || !"request".equals(request.kind) || !request.host.equals(host)) {
					html(ex, 400, "授权失败", "<p>无效的授权请求</p>");
					return;
				}
				request.verifier = String.valueOf(100000 + (int) (Math.random() * 900000));
				String callback = q.getOrDefault("oauth_callback", request.callback);
				String link = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + q.get("oauth_token")
						+ "&oauth_verifier=" + request.verifier;
				html(ex, 200, "授权", "oob".equals(callback) ? "<p>授权码：" + request.verifier + "</p>"
						: "<p>应用请求使用您的微博帐号分享内容。</p><p><a id=\"authorize\" href=\"" + esc(link) + "\">授权</a></p>");
			}
			case "/oauth/access_token" -> {
				if (request == null || request.verifier == null || !request.verifier.equals(q.get("oauth_verifier"))) {
					send(ex, 401, "text/plain", "oauth_problem=verifier_invalid".getBytes(UTF_8));
					return;
				}
				tokens.remove(q.get("oauth_token"));
				String token = grant(host, q.get("oauth_token"), request.verifier);
				Token t = tokens.get(token);
				send(ex, 200, "text/plain", ("oauth_token=" + token + "&oauth_token_secret=" + t.secret + "&user_id=" + t.user)
						.getBytes(UTF_8));
			}
			case "/statuses/update.json" -> post(ex, host, q.getOrDefault("oauth_token", ""), q.get("status"));
			default -> notFound(ex);
		}
	}

	/** Issues an access token for a new user id of that host and records it with what it was granted for. */
	private synchronized String grant(String host, String request, String verifier) {
		String token = UUID.randomUUID().toString().replace("-", "");
		String user = String.valueOf(2000 + records("oauth").size());
		tokens.put(token, new Token(host, "access", null, user));
		record("oauth", Map.of("host", host, "request", request == null ? "" : request, "verifier", verifier, "token", token, "user", user));
		return token;
	}

	/** api.weibo.com: OAuth 2 login (the token in the redirect's fragment) and status update. */
	private void weibo(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		if (path.equals("/oauth2/authorize") && q.containsKey("redirect_uri")) {
			String token = grant("api.weibo.com", q.get("client_id"), "");
			redirect(ex, q.get("redirect_uri") + "#access_token=" + token + "&expires_in=86400&remind_in=86400&uid="
					+ tokens.get(token).user);
		} else if (path.equals("/2/statuses/update.json")) {
			post(ex, "api.weibo.com", q.getOrDefault("access_token", ""), q.get("status"));
		} else {
			notFound(ex);
		}
	}

	/**
	 * A status update. ShareWeibo tells 200 (success), 400 (shown as "repeated") and anything else
	 * (failure) apart, so a repeated status gets 400 and an empty one or a bad token another code.
	 */
	private synchronized void post(HttpExchange ex, String host, String token, String status) throws IOException {
		Token t = tokens.get(token);
		String error = t == null || !"access".equals(t.kind) || !t.host.equals(host) ? "invalid token"
				: status == null || status.isBlank() ? "empty status" : null;
		for (Map<String, String> r : records("status")) {
			if (error == null && r.get("host").equals(host) && r.get("user").equals(t.user) && r.get("status").equals(status)) {
				error = "repeat";
			}
		}
		if (error != null) {
			send(ex, "repeat".equals(error) ? 400 : "empty status".equals(error) ? 403 : 401, JSON,
					("{\"error\":\"" + error + "\"}").getBytes(UTF_8));
			return;
		}
		long id = nextStatus++;
		record("status", Map.of("host", host, "token", token, "user", t.user, "status", status, "id", String.valueOf(id)));
		send(ex, 200, JSON, ("{\"id\":" + id + ",\"text\":\"" + jsonEsc(status) + "\",\"created_at\":\"" + now()
				+ "\",\"user\":{\"id\":" + t.user + "}}").getBytes(UTF_8));
	}

	private static String jsonEsc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
}
