/*
 * Stands in for the news API the plugin talks to: a small in-memory working replacement (tabs, news,
 * comments, votes, comment posting, pictures and avatars) that computes every answer from its seeded data
 * and the request.
 * It routes by path only, so the app's hosts (api.newsplugin.example, api.newsportal.example) reach it
 * through the JVM proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<its port>).
 * Run alone:  java -cp <gson jar> stubs/newsapi/com/mellatra/stub/newsapi/NewsApiServer.java <port>
 * In tests:   NewsApiServer s = NewsApiServer.start(0); ... s.getPort(); s.requests(); s.stop();
 */
package com.mellatra.stub.newsapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds the seeded news and comment lists once, in the constructor, then answers each request in
 * handle: query values are read first, and for a POST the form-body values overwrite any key of
 * the same name. Logging the request, answering it and serialising the answer all hold the
 * server's lock, so votes and posted comments change the shared lists one request at a time.
 * answer gives a Map sent as JSON, a String sent as HTML, PNG bytes, or null for HTTP 404. On most
 * routes an unknown id instead gets HTTP 200, with the error code inside the JSON envelope that
 * env builds and paged fills with one page.
 */
public class NewsApiServer {
	static final String HOST = "http://api.newsplugin.example";
	static final String[] CATS = { "要闻", "法治", "民生" };
	static final long[] LAWYER_IDS = { 120860L, 120861L, 120862L };
	static final String[] LAWYER_NAMES = { "王", "李", "张" };
	static final long[] USER_IDS = { 120860L, 2001L, 2002L, 2003L };
	static final String[] USER_NAMES = { "周", "陈", "刘", "赵" };
	static final String[] TOPICS = { "交通新规解读", "房屋租赁纠纷", "劳动合同续签", "网购退货维权", "物业费争议" };

	static class News {
		Long id;
		String title, description, picurl, detailUrl;
		int comments, goodpost, badpost;
		String lawyerName;
		Long lawyerId;
		transient int cat;
		transient String shareUrl;
	}

	static class Comment {
		Long id, itemId, userid;
		String userName, subject, title, body, detailUrl;
		Long created;
		int good, bad, state;
	}

	private final HttpServer server;
	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final List<News> news = new ArrayList<News>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<String> requests = new ArrayList<String>();

	private NewsApiServer(int port) throws IOException {
		seed();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static NewsApiServer start(int port) throws IOException {
		NewsApiServer s = new NewsApiServer(port);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** "METHOD path?k=v&..." (decoded query and form values) of every request, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public static void main(String[] args) throws IOException {
		NewsApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("news API stand-in listening on port " + s.getPort());
	}

	private void seed() {
		// 25 news in tab 1 (3 pages of 10), 4 in tab 2, 3 in tab 3
		for (int i = 1; i <= 32; i++) {
			News n = new News();
			n.id = (long) i;
			n.cat = i <= 25 ? 1 : i <= 29 ? 2 : 3;
			n.title = CATS[n.cat - 1] + "：" + TOPICS[i % TOPICS.length] + "（第" + i + "期）";
			n.description = "律师解读" + TOPICS[i % TOPICS.length] + "中的常见问题与应对办法。";
			n.picurl = i % 4 == 0 ? HOST + "/pic/" + i + ".jpg" : "";
			n.detailUrl = HOST + "/news/detail.php?id=" + i;
			n.shareUrl = i % 5 == 0 ? "" : HOST + "/share/" + i + ".html";
			n.goodpost = i % 7;
			n.badpost = i % 3;
			n.lawyerId = LAWYER_IDS[i % 3];
			n.lawyerName = LAWYER_NAMES[i % 3];
			news.add(n);
		}
		// comments on news 1..12 (12 on news 1: two pages), several users, some on lawyer 120860's news
		for (int i = 1; i <= 12; i++) {
			int count = i == 1 ? 12 : 1 + i % 4;
			for (int j = 0; j < count; j++) {
				int u = (i + j) % USER_IDS.length;
				addComment(news.get(i - 1), USER_IDS[u], USER_NAMES[u], "我觉得这条" + TOPICS[j % TOPICS.length] + "很有用（" + i + "-" + j + "）",
						1700000000L + i * 1000 + j * 10);
			}
		}
	}

	private Comment addComment(News n, long userid, String userName, String body, long created) {
		Comment c = new Comment();
		c.id = (long) comments.size() + 1;
		c.itemId = n.id;
		c.userid = userid;
		c.userName = userName;
		c.title = n.title;
		c.subject = "评论《" + n.title + "》";
		c.body = body;
		c.detailUrl = n.detailUrl;
		c.created = created;
		comments.add(c);
		n.comments++;
		return c;
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		String path = ex.getRequestURI().getPath();
		StringBuilder line = new StringBuilder(ex.getRequestMethod()).append(' ').append(path);
		String sep = "?";
		for (Map.Entry<String, String> e : p.entrySet()) {
			line.append(sep).append(e.getKey()).append('=').append(e.getValue());
			sep = "&";
		}
		Object answer;
		byte[] body;
		synchronized (this) {
			requests.add(line.toString());
			answer = answer(path, p);
			body = answer instanceof byte[] ? (byte[]) answer
					: (answer == null ? "not found" : answer instanceof String ? (String) answer : gson.toJson(answer))
							.getBytes(StandardCharsets.UTF_8);
		}
		int status = answer == null ? 404 : 200;
		String type = answer == null ? "text/plain; charset=utf-8" : answer instanceof byte[] ? "image/png"
				: answer instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parse(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	/** A Map (JSON), a String (HTML), PNG bytes (a picture or avatar) or null (HTTP 404). */
	private Object answer(String path, Map<String, String> p) throws IOException {
		if (path.startsWith("/pic/") || path.startsWith("/avatar/")) {
			return image(path);
		}
		switch (path) {
		case "/entry.php": {
			List<Object> tabs = new ArrayList<Object>();
			for (int i = 0; i < CATS.length; i++) {
				tabs.add(tab(i + 1, CATS[i], HOST + "/news/list.php?cat=" + (i + 1)));
			}
			return tabFile(tabs);
		}
		case "/reviews_entry.php":
			return tabFile(Arrays.<Object>asList(tab(1, "热点", HOST + "/news/list.php?cat=1"),
					tab(2, "我的评论", HOST + "/reviews/from.php"), tab(3, "评论我的", HOST + "/reviews/to.php")));
		case "/news/list.php": {
			List<News> list = new ArrayList<News>();
			for (News n : news) {
				if (n.cat == num(p, "cat", 1)) {
					list.add(n);
				}
			}
			Map<String, Object> env = paged(list, p);
			apis(env, "entry", "/news/details_entry.php", "commentEntry", "/comments/entry.php",
					"goodapi", "/news/good.php", "badapi", "/news/bad.php");
			return env;
		}
		case "/news/good.php":
		case "/news/bad.php": {
			News n = findNews(p.get("aid"));
			if (n == null) {
				return env(404, "新闻不存在");
			}
			boolean good = path.endsWith("good.php");
			if (good) {
				n.goodpost++;
			} else {
				n.badpost++;
			}
			return votes(good, n.goodpost, n.badpost);
		}
		case "/news/details_entry.php":
		case "/comments/entry.php": {
			boolean details = path.startsWith("/news");
			News n = findNews(p.get(details ? "primarykey" : "id"));
			if (n == null) {
				return env(404, "新闻不存在");
			}
			Map<String, Object> env = env(200, "");
			env.put("result", n);
			if (details) {
				apis(env, "commentEntryLawyer", "/comments/entry.php", "commentEntryUser", "/comments/entry.php",
						"commentPost", "/comments/post.php");
			} else {
				apis(env, "commentPost", "/comments/post.php", "itemsapi", "/comments/list.php",
						"goodapi", "/comments/good.php", "badapi", "/comments/bad.php");
			}
			custom(env).put("shareUrl", n.shareUrl);
			return env;
		}
		case "/news/detail.php": {
			News n = findNews(p.get("id"));
			if (n == null) {
				return null;
			}
			News other = news.get((int) (n.id % news.size())); // the next news, wrapping round
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + n.title + "</title></head><body>"
					+ "<h1>" + n.title + "</h1><p>" + n.description + "</p>"
					+ "<a href=\"#\" id=\"lawyerComments\" onclick=\"window.lbnews.doOpenLawyerComments('" + n.id + "')\">"
					+ n.lawyerName + "律师的点评</a><br>"
					+ "<a href=\"#\" id=\"lawyerUser\" onclick=\"window.lbnews.doOpenLawyerUser('" + n.id + "')\">"
					+ "关于" + n.lawyerName + "律师</a><br>"
					+ "<a href=\"#\" id=\"related\" onclick=\"window.lbnews.doOpenDetails('" + other.id + "','" + other.title
					+ "','" + other.detailUrl + "')\">相关：" + other.title + "</a></body></html>";
		}
		case "/comments/list.php": {
			News n = findNews(p.get("id"));
			if (n == null) {
				return env(404, "新闻不存在");
			}
			List<Comment> list = new ArrayList<Comment>();
			for (Comment c : comments) {
				if (c.itemId.equals(n.id)) {
					list.add(c);
				}
			}
			return paged(newestFirst(list), p);
		}
		case "/comments/good.php":
		case "/comments/bad.php": {
			Comment c = null;
			for (Comment x : comments) {
				if (String.valueOf(x.id).equals(p.get("id"))) {
					c = x;
				}
			}
			if (c == null) {
				return env(404, "评论不存在");
			}
			boolean good = path.endsWith("good.php");
			if (good) {
				c.good++;
			} else {
				c.bad++;
			}
			return votes(good, c.good, c.bad);
		}
		case "/comments/post.php": {
			News n = findNews(p.get("id"));
			if (n == null) {
				return env(404, "新闻不存在");
			}
			String text = p.containsKey("comment") ? p.get("comment").trim() : "";
			if (text.isEmpty()) {
				return env(400, "评论内容不能为空");
			}
			long userid = num(p, "userid", 0);
			String name = p.containsKey("realName") && !p.get("realName").isEmpty() ? p.get("realName") : "用户" + userid;
			Map<String, Object> env = env(200, "评论成功");
			env.put("result", addComment(n, userid, name, text, System.currentTimeMillis() / 1000));
			return env;
		}
		case "/reviews/from.php":
		case "/reviews/to.php": {
			long userid = num(p, "userid", 0);
			boolean from = path.endsWith("from.php");
			List<Comment> list = new ArrayList<Comment>();
			for (Comment c : comments) {
				if (from ? c.userid == userid : findNews(String.valueOf(c.itemId)).lawyerId == userid) {
					list.add(c);
				}
			}
			Map<String, Object> env = paged(newestFirst(list), p);
			apis(env, "entry", "/news/details_entry.php", "goodapi", "/comments/good.php", "badapi", "/comments/bad.php");
			return env;
		}
		default:
			return null;
		}
	}

	/** A small PNG in a colour picked from the id, for a picture URL a news item has or a known user's avatar. */
	private byte[] image(String path) throws IOException {
		boolean known = false;
		for (News n : news) {
			known |= (HOST + path).equals(n.picurl) || path.equals("/avatar/" + n.lawyerId + ".png");
		}
		for (Comment c : comments) {
			known |= path.equals("/avatar/" + c.userid + ".png");
		}
		if (!known) {
			return null;
		}
		String id = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Color colour = Color.getHSBColor(Math.floorMod(id.hashCode() * 37, 360) / 360f, 0.6f, 0.8f);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, colour.getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private News findNews(String id) {
		for (News n : news) {
			if (String.valueOf(n.id).equals(id)) {
				return n;
			}
		}
		return null;
	}

	private static long num(Map<String, String> p, String key, long def) {
		try {
			return Long.parseLong(p.get(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static List<Comment> newestFirst(List<Comment> list) {
		list.sort(Comparator.comparing((Comment c) -> c.created).thenComparing(c -> c.id).reversed());
		return list;
	}

	private static Map<String, Object> env(int code, String message) {
		Map<String, Object> env = new LinkedHashMap<String, Object>();
		env.put("code", code);
		env.put("message", message);
		env.put("page", 1);
		env.put("pagecount", 1);
		env.put("result", null);
		env.put("apis", new LinkedHashMap<String, String>());
		env.put("custom", new LinkedHashMap<String, String>());
		return env;
	}

	private static Map<String, Object> paged(List<?> all, Map<String, String> p) {
		int size = (int) Math.max(1, num(p, "pagesize", 10));
		int page = (int) Math.max(1, num(p, "page", 1));
		int from = Math.min(all.size(), (page - 1) * size);
		Map<String, Object> env = env(200, "");
		env.put("page", page);
		env.put("pagecount", Math.max(1, (all.size() + size - 1) / size));
		env.put("result", new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + size))));
		return env;
	}

	@SuppressWarnings("unchecked")
	private static void apis(Map<String, Object> env, String... namePaths) {
		Map<String, String> apis = (Map<String, String>) env.get("apis");
		for (int i = 0; i < namePaths.length; i += 2) {
			apis.put(namePaths[i], HOST + namePaths[i + 1]);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> custom(Map<String, Object> env) {
		return (Map<String, String>) env.get("custom");
	}

	private static Map<String, Object> votes(boolean good, int goods, int bads) {
		Map<String, Object> env = env(200, good ? "点赞成功" : "已踩");
		custom(env).put("good", String.valueOf(goods));
		custom(env).put("bad", String.valueOf(bads));
		return env;
	}

	private static Map<String, Object> tab(int id, String title, String entry) {
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("id", id);
		t.put("title", title);
		t.put("entry", entry);
		return t;
	}

	private static Map<String, Object> tabFile(List<Object> tabs) {
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("version", 2);
		f.put("code", 200);
		f.put("result", tabs);
		return f;
	}
}
