/*
 * Stand-in for a vBulletin 3 forum, for running and testing the reader on this machine.
 * It is not the forum software: a small JDK-only HTTP server that keeps users, forums, threads,
 * posts, sessions and private messages in memory, seeded from stubs/forum-seed.txt, and builds
 * each page from that state in the markup that the reader's prule_* selectors read.
 *
 * Run: java stubs/forumstub/StubForum.java [port] [seed file]   (default 18089, stubs/forum-seed.txt)
 */
package forumstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubForum {

	static final int THREADS_PER_PAGE = 5;
	static final int POSTS_PER_PAGE = 5;

	record User(int id, String name, String password) {}
	record Forum(int id, int parent, String title, String description) {}
	static class Topic { int id, forum; String title; long lastPost; List<Post> posts = new ArrayList<>(); }
	record Post(int id, User author, String date, String message) {}
	static class Pm { int id; User from, to; String title, message; boolean read; }
	record Session(User user, String token) {}

	private static StubForum running;

	private final Path seed;
	private final String base;
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private Map<Integer, User> users;
	private Map<Integer, Forum> forums;
	private Map<Integer, Topic> threads;
	private List<Pm> pms;
	private List<String> news;
	private Map<String, Session> sessions;
	private int nextPost;
	private long clock;

	public StubForum(int port, Path seed) throws IOException {
		this.seed = seed;
		this.base = "http://127.0.0.1:" + port + "/";
		load();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The one server of this process, started on first use; tests reset it to the seed. */
	public static synchronized StubForum start(int port, Path seed) throws IOException {
		if (running == null) {
			running = new StubForum(port, seed);
		}
		return running;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
		StubForum forum = new StubForum(port, Paths.get(args.length > 1 ? args[1] : "stubs/forum-seed.txt"));
		System.out.println("Stub forum at " + forum.base);
	}

	/** Drops all changes and sessions and reads the seed again. */
	public synchronized void reset() throws IOException {
		load();
	}

	private void load() throws IOException {
		users = new LinkedHashMap<>();
		forums = new LinkedHashMap<>();
		threads = new LinkedHashMap<>();
		pms = new ArrayList<>();
		news = new ArrayList<>();
		sessions = new HashMap<>();
		nextPost = 1;
		Topic thread = null;
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
				case "user" -> users.put(Integer.parseInt(f[1]), new User(Integer.parseInt(f[1]), f[2], f[3]));
				case "forum" -> forums.put(Integer.parseInt(f[1]), new Forum(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f[4]));
				case "thread" -> thread = newThread(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
				case "post" -> addPost(thread, users.get(Integer.parseInt(f[1])), f[2], f[3]);
				case "news" -> news.add(f[1]);
				default -> throw new IOException("bad seed line: " + line);
			}
		}
	}

	private Topic newThread(int id, int forum, String title) {
		Topic t = new Topic();
		t.id = id;
		t.forum = forum;
		t.title = title;
		threads.put(id, t);
		return t;
	}

	private void addPost(Topic thread, User author, String date, String message) {
		thread.posts.add(new Post(nextPost++, author, date, message));
		thread.lastPost = ++clock;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) {
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		Session session = sessions.get(cookie(ex, "bbsessionhash"));
		String path = ex.getRequestURI().getPath();
		try {
			switch (path) {
				case "/", "/index.php" -> page(ex, 200, session, "Forum", forumRows(0));
				case "/forumdisplay.php" -> forumDisplay(ex, session, p);
				case "/showthread.php" -> showThread(ex, session, p);
				case "/member.php" -> member(ex, session, p);
				case "/login.php" -> login(ex, p);
				case "/newthread.php" -> newThread(ex, session, p);
				case "/newreply.php" -> newReply(ex, session, p);
				case "/private.php" -> privateMessage(ex, session, p);
				case "/news.php" -> page(ex, 200, null, "News", newsBody());
				default -> page(ex, 404, session, "Not found", "<div class=\"panel\">No such page.</div>");
			}
		} catch (RuntimeException e) {
			page(ex, 400, session, "Error", "<div class=\"panel\">Bad request: " + esc(String.valueOf(e.getMessage())) + "</div>");
		}
	}

	private String forumRows(int parent) {
		StringBuilder b = new StringBuilder("<table class=\"tborder\">");
		for (Forum f : forums.values()) {
			if (f.parent() == parent) {
				b.append("<tr><td class=\"alt1Active\" id=\"f").append(f.id()).append("\"><div><a href=\"forumdisplay.php?f=")
						.append(f.id()).append("\"><strong>").append(esc(f.title())).append("</strong></a></div><div class=\"smallfont\">")
						.append(esc(f.description())).append("</div></td></tr>");
			}
		}
		return b.append("</table>").toString();
	}

	private void forumDisplay(HttpExchange ex, Session session, Map<String, String> p) throws IOException {
		Forum forum = forums.get(Integer.parseInt(p.get("f")));
		if (forum == null) {
			page(ex, 404, session, "Invalid Forum", "<div class=\"panel\">Invalid Forum specified.</div>");
			return;
		}
		List<Topic> list = new ArrayList<>();
		for (Topic t : threads.values()) {
			if (t.forum == forum.id()) {
				list.add(t);
			}
		}
		list.sort(Comparator.comparingLong((Topic t) -> t.lastPost).reversed());
		int pages = pages(list.size(), THREADS_PER_PAGE);
		int page = pageParam(p, pages);
		StringBuilder b = new StringBuilder(forumRows(forum.id()));
		b.append("<a href=\"newthread.php?do=newthread&amp;f=").append(forum.id()).append("\">New Thread</a>");
		b.append(pageNav(page, pages)).append("<table class=\"tborder\" id=\"threadslist\">");
		for (Topic t : list.subList((page - 1) * THREADS_PER_PAGE, Math.min(list.size(), page * THREADS_PER_PAGE))) {
			b.append("<tr><td class=\"alt1\" id=\"td_threadtitle_").append(t.id).append("\"><div><a href=\"showthread.php?t=").append(t.id)
					.append("\" id=\"thread_title_").append(t.id).append("\">").append(esc(t.title)).append("</a></div><div class=\"smallfont\">")
					.append(esc(t.posts.get(0).author().name())).append("</div></td><td class=\"alt2 threadposts\">").append(t.posts.size())
					.append("</td></tr>");
		}
		page(ex, 200, session, forum.title(), b.append("</table>").toString());
	}

	private void showThread(HttpExchange ex, Session session, Map<String, String> p) throws IOException {
		Topic t = threads.get(Integer.parseInt(p.get("t")));
		if (t == null) {
			page(ex, 404, session, "Invalid Thread", "<div class=\"panel\">Invalid Thread specified.</div>");
			return;
		}
		int pages = pages(t.posts.size(), POSTS_PER_PAGE);
		int page = pageParam(p, pages);
		StringBuilder b = new StringBuilder(pageNav(page, pages));
		for (int i = (page - 1) * POSTS_PER_PAGE; i < Math.min(t.posts.size(), page * POSTS_PER_PAGE); i++) {
			Post post = t.posts.get(i);
			b.append("<table class=\"tborder\" id=\"post").append(post.id()).append("\"><tr><td class=\"thead\">").append(esc(post.date()))
					.append("</td><td class=\"thead\" align=\"right\">#<a href=\"showpost.php?p=").append(post.id()).append(".html#post")
					.append(post.id()).append("\" id=\"postcount").append(post.id()).append("\">").append(i + 1)
					.append("</a></td></tr><tr><td class=\"alt2\"><a class=\"bigusername\" href=\"member.php?u=").append(post.author().id())
					.append("\">").append(esc(post.author().name())).append("</a></td><td class=\"alt1\"><div id=\"post_message_")
					.append(post.id()).append("\">").append(bbcode(post.message())).append("</div></td></tr></table>");
		}
		b.append("<form action=\"newreply.php?do=postreply&amp;t=").append(t.id).append("\" method=\"post\" name=\"vbform\">")
				.append("<textarea name=\"message\"></textarea><input type=\"submit\" value=\"Post Quick Reply\" /></form>");
		page(ex, 200, session, t.title, b.toString());
	}

	private void member(HttpExchange ex, Session session, Map<String, String> p) throws IOException {
		User u = users.get(Integer.parseInt(p.get("u")));
		if (u == null) {
			page(ex, 404, session, "Invalid User", "<div class=\"panel\">Invalid User specified.</div>");
			return;
		}
		int count = 0;
		for (Topic t : threads.values()) {
			for (Post post : t.posts) {
				count += post.author() == u ? 1 : 0;
			}
		}
		page(ex, 200, session, "View Profile: " + u.name(), "<div class=\"panel\"><h1 id=\"username_box\">" + esc(u.name())
				+ "</h1><div>Total Posts: " + count + "</div></div>");
	}

	private void login(HttpExchange ex, Map<String, String> p) throws IOException {
		for (User u : users.values()) {
			if (u.name().equalsIgnoreCase(p.getOrDefault("vb_login_username", ""))
					&& md5(u.password()).equals(p.get("vb_login_md5password"))) {
				String hash = hex(16);
				Session session = new Session(u, (System.currentTimeMillis() / 1000) + "-" + hex(20));
				sessions.put(hash, session);
				ex.getResponseHeaders().add("Set-Cookie", "bbsessionhash=" + hash + "; path=/");
				ex.getResponseHeaders().add("Set-Cookie", "bbuserid=" + u.id() + "; path=/");
				ex.getResponseHeaders().add("Set-Cookie", "bbpassword=" + md5(md5(u.password()) + hash) + "; path=/");
				page(ex, 200, session, "Logged in", "<div class=\"panel\">Thank you for logging in, " + esc(u.name()) + ".</div>");
				return;
			}
		}
		page(ex, 200, null, "Login failed", "<div class=\"panel\">You have entered an invalid username or password.</div>");
	}

	/** True, with the error page sent, when the poster may not post. */
	private boolean refused(HttpExchange ex, Session session, Map<String, String> p) throws IOException {
		if (session == null) {
			page(ex, 403, null, "No permission", "<div class=\"panel\">You are not logged in.</div>");
			return true;
		}
		if (!session.token().equals(p.get("securitytoken"))) {
			page(ex, 403, session, "Error", "<div class=\"panel\">Your submission could not be processed because a security token was invalid.</div>");
			return true;
		}
		return false;
	}

	private void newThread(HttpExchange ex, Session session, Map<String, String> p) throws IOException {
		Forum forum = forums.get(Integer.parseInt(p.get("f")));
		if (forum == null) {
			page(ex, 404, session, "Invalid Forum", "<div class=\"panel\">Invalid Forum specified.</div>");
			return;
		}
		if (refused(ex, session, p) || blank(ex, session, p.get("subject"), p.get("message"))) {
			return;
		}
		Topic t = newThread(threads.keySet().stream().max(Integer::compare).orElse(0) + 1, forum.id(), p.get("subject"));
		// New posts get the bare date "Today" with no time, whereas the forum software shows the
		// posting time after the day.
		addPost(t, session.user(), "Today", message(p));
		redirect(ex, "showthread.php?t=" + t.id);
	}

	private void newReply(HttpExchange ex, Session session, Map<String, String> p) throws IOException {
		Topic t = threads.get(Integer.parseInt(p.get("t")));
		if (t == null) {
			page(ex, 404, session, "Invalid Thread", "<div class=\"panel\">Invalid Thread specified.</div>");
			return;
		}
		if (refused(ex, session, p) || blank(ex, session, "-", p.get("message"))) {
			return;
		}
		// No flood check runs between replies here, while the forum software by default makes a
		// user wait a set interval between posts.
		addPost(t, session.user(), "Today", message(p));
		redirect(ex, "showthread.php?t=" + t.id + "&page=" + pages(t.posts.size(), POSTS_PER_PAGE));
	}

	private void privateMessage(HttpExchange ex, Session session, Map<String, String> p) throws IOException {
		if ("insertpm".equals(p.get("do"))) {
			if (refused(ex, session, p) || blank(ex, session, p.get("title"), p.get("message"))) {
				return;
			}
			for (User u : users.values()) {
				// Only one recipient name is matched here, whereas the forum software accepts
				// several names separated by semicolons.
				if (u.name().equalsIgnoreCase(p.getOrDefault("recipients", "").trim())) {
					Pm pm = new Pm();
					pm.id = pms.size() + 1;
					pm.from = session.user();
					pm.to = u;
					pm.title = p.get("title");
					pm.message = p.get("message");
					pms.add(pm);
					page(ex, 200, session, "Message sent", "<div class=\"panel\">Your message has been sent.</div>");
					return;
				}
			}
			page(ex, 200, session, "Error", "<div class=\"panel\">The following users were not found: " + esc(p.get("recipients")) + "</div>");
		} else if (session != null && "showpm".equals(p.get("do"))) {
			Pm pm = pms.get(Integer.parseInt(p.get("pmid")) - 1);
			if (pm.to != session.user()) {
				page(ex, 403, session, "No permission", "<div class=\"panel\">Not your message.</div>");
				return;
			}
			pm.read = true;
			page(ex, 200, session, pm.title, "<div class=\"panel\">From " + esc(pm.from.name()) + ": " + bbcode(pm.message) + "</div>");
		} else {
			page(ex, 403, session, "No permission", "<div class=\"panel\">You are not logged in.</div>");
		}
	}

	private boolean blank(HttpExchange ex, Session session, String title, String message) throws IOException {
		if (title == null || title.isBlank() || message == null || message.isBlank()) {
			page(ex, 403, session, "Error", "<div class=\"panel\">Please fill in the title and the message.</div>");
			return true;
		}
		return false;
	}

	/** With parseurl=1, bare addresses become [url] links, as the forum does on saving. */
	private static String message(Map<String, String> p) {
		String m = p.get("message");
		return "1".equals(p.get("parseurl")) ? m.replaceAll("(?<![=\\]])(https?://[^\\s\\[]+)", "[url]$1[/url]") : m;
	}

	private String newsBody() {
		StringBuilder b = new StringBuilder("<h2>News</h2>");
		for (String n : news) {
			b.append("<p>").append(esc(n)).append("</p>");
		}
		b.append("<h3>Newest threads</h3>");
		threads.values().stream().sorted(Comparator.comparingLong((Topic t) -> t.lastPost).reversed()).limit(3)
				.forEach(t -> b.append("<p>").append(esc(t.title)).append("</p>"));
		return b.toString();
	}

	private static String pageNav(int page, int pages) {
		return pages > 1 ? "<div class=\"pagenav\" align=\"right\"><span class=\"vbmenu_control\">Page " + page + " of " + pages + "</span></div>" : "";
	}

	/** Pages that count items fill, at least one. */
	private static int pages(int count, int perPage) {
		return Math.max(1, (count + perPage - 1) / perPage);
	}

	private static int pageParam(Map<String, String> p, int pages) {
		return Math.max(1, Math.min(pages, Integer.parseInt(p.getOrDefault("page", "1"))));
	}

	private void page(HttpExchange ex, int status, Session session, String title, String body) throws IOException {
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>").append(esc(title))
				.append("</title></head><body><table class=\"navbar\"><tr><td class=\"alt2\">Welcome, ")
				.append(session == null ? "guest. <a href=\"register.php\">Register</a>" : esc(session.user().name()) + ".").append("</td>");
		StringBuilder menu = new StringBuilder();
		int unread = 0;
		for (Pm pm : pms) {
			if (session != null && pm.to == session.user() && !pm.read) {
				unread++;
				menu.append("<tr><td class=\"vbmenu_option\"><a href=\"").append(base).append("private.php?do=showpm&amp;pmid=").append(pm.id)
						.append("\">").append(esc(pm.title)).append("</a> from ").append(esc(pm.from.name())).append("</td></tr>");
			}
		}
		if (unread > 0) {
			b.append("<td id=\"notifications\" class=\"vbmenu_control\"><a href=\"private.php\">Notifications</a>: <strong>").append(unread)
					.append("</strong></td></tr></table><div class=\"vbmenu_popup\" id=\"notifications_menu\"><table><tr><td class=\"thead\">")
					.append("Unread Private Messages</td></tr>").append(menu).append("</table></div>");
		} else {
			b.append("</tr></table>");
		}
		b.append(body).append("<input type=\"hidden\" name=\"securitytoken\" value=\"")
				.append(session == null ? "guest" : session.token()).append("\" /></body></html>");
		byte[] bytes = b.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	/** The forum's BBCode: quotes, images, links, thread links and the smile smilie. */
	String bbcode(String message) {
		String h = esc(message).replace("\n", "<br />").replace(":)", "<img class=\"inlineimg\" src=\"images/smilies/smile.gif\" alt=\"\" />");
		Pattern quote = Pattern.compile("\\[quote(?:=([^\\]]*))?\\]((?:(?!\\[quote).)*?)\\[/quote\\]", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		for (Matcher m = quote.matcher(h); m.find(); m = quote.matcher(h)) {
			String by = m.group(1) == null ? "" : "<div>Originally Posted by <strong>" + m.group(1) + "</strong></div>";
			h = h.substring(0, m.start()) + "<div style=\"margin:20px\"><div class=\"smallfont\">Quote:</div><table><tr><td class=\"alt2\">"
					+ by + "<div>" + m.group(2) + "</div></td></tr></table></div>" + h.substring(m.end());
		}
		// Tags outside this list, such as [b] or [i], stay as literal text here, whereas the forum
		// software renders them.
		return h.replaceAll("(?i)\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\" border=\"0\" alt=\"\" />")
				.replaceAll("(?i)\\[url=([^\\]]+)\\](.*?)\\[/url\\]", "<a href=\"$1\" target=\"_blank\">$2</a>")
				.replaceAll("(?i)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\" target=\"_blank\">$1</a>")
				.replaceAll("(?i)\\[thread=(\\d+)\\](.*?)\\[/thread\\]", "<a href=\"" + base + "showthread.php?t=$1\">$2</a>");
	}

	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
	}
}
