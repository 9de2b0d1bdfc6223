/*
 * Stand-in for the app's music service, which can't be reached (test support, not app code).
 * A plain-JDK HTTP server on 127.0.0.2:18080, reached by the app as
 * http://www.musicservice.example:18080 (the test JVM's hosts file maps the name). It routes the
 * requests listed in shared/ref/api.md to Store (data and logic) and Ogg (audio framing).
 * Start: MusicServer.ensureStarted() from tests, or main() from the command line.
 */
package com.velvelix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class MusicServer {
	/** The address the app's host name resolves to (the test JVM's hosts file), else 127.0.0.2. */
	public static final String HOST = resolveHost();
	public static final int PORT = 18080;
	private static final String COOKIE_ATTRS = "; Domain=.musicservice.example; Path=/";
	private static final int MAX_CLIP = 512 * 1024;

	/** The app versions the serviceDoc asks for (androidMinVersion, androidMinSuggestedVersion); tests raise them. */
	public static volatile int androidMinVersion = 0;
	public static volatile int androidMinSuggestedVersion = 0;
	private static boolean purchaseAllowed;

	private static HttpServer server;
	private static Store store;

	private MusicServer() {
	}

	private static String resolveHost() {
		try {
			return java.net.InetAddress.getByName("www.musicservice.example").getHostAddress();
		} catch (IOException e) {
			return "127.0.0.2";
		}
	}

	/** For tests only: the next purchase verification records its orders; all others are refused. */
	public static synchronized void allowNextPurchase() {
		purchaseAllowed = true;
	}

	static synchronized boolean takePurchaseAllowance() {
		boolean allowed = purchaseAllowed;
		purchaseAllowed = false;
		return allowed;
	}

	/** Starts the server once per JVM; does nothing if the port is already bound (e.g. by another classloader). */
	public static synchronized void ensureStarted() {
		if (server != null) return;
		try {
			start(dataDir());
		} catch (BindException e) {
			// already serving in this JVM or another process
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		Path dir = args.length > 0 ? Paths.get(args[0]) : dataDir();
		start(dir);
		System.out.println("Music service stand-in on http://" + HOST + ":" + PORT + "/ (as " + Store.BASE + "), data " + dir.toAbsolutePath());
	}

	private static synchronized void start(Path dir) throws IOException {
		Store loaded = new Store(dir);
		HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
		store = loaded;
		s.createContext("/", MusicServer::handle);
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "music-service");
			t.setDaemon(true);
			return t;
		}));
		s.start();
		server = s;
	}

	/** -Dmusicserver.data, else stubs/server/data under the working directory or a parent of it. */
	private static Path dataDir() {
		String prop = System.getProperty("musicserver.data");
		if (prop != null) return Paths.get(prop);
		Path d = Paths.get("").toAbsolutePath();
		while (d != null) {
			Path c = d.resolve("stubs/server/data");
			if (Files.isDirectory(c)) return c;
			d = d.getParent();
		}
		return Paths.get("stubs/server/data");
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			route(ex);
		} catch (IOException e) {
			// the client closed the connection (e.g. a stream stopped early)
		} catch (RuntimeException | Error t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain", ("server error: " + t).getBytes(StandardCharsets.UTF_8));
			} catch (IOException | RuntimeException ignored) {
				// the response was already under way
			}
		} finally {
			ex.close();
		}
	}

	private static void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> p = params(ex);
		Map<String, List<String>> cookies = cookies(ex);
		Store.User u = store.authenticate(cookies.getOrDefault("cookieUsername", List.of()), cookies.getOrDefault("cookiePassword", List.of()));
		switch (path) {
		case "/mobileLogin":
			login(ex, p, u);
			return;
		case "/mobileSignup": {
			Store.User[] created = new Store.User[1];
			Map<String, Object> r = store.signup(p, created);
			if (created[0] != null) setCookies(ex, created[0]);
			json(ex, r);
			return;
		}
		case "/mobileReminder":
			json(ex, store.reminder(p));
			return;
		case "/m":
			if (p.containsKey("downloadFSID")) {
				audio(ex, u, Store.num(p, "downloadFSID", 0), p, true);
			} else {
				json(ex, u == null ? Store.perms() : store.media(p, u));
			}
			return;
		case "/c":
			json(ex, store.community(p, u));
			return;
		case "/mix":
			json(ex, u == null ? Store.perms() : store.createMix(p, u));
			return;
		case "/pls":
			json(ex, u == null ? Store.perms() : store.savePlaylist(p, u));
			return;
		case "/verify":
			json(ex, u == null ? Store.perms() : store.verify(p, u));
			return;
		case "/stream":
			audio(ex, u, Store.num(p, "fsID", 0), p, false);
			return;
		default:
			break;
		}
		if (path.startsWith("/art/")) {
			String id = path.substring(5);
			int cut = id.indexOf('_');
			if (cut >= 0) id = id.substring(0, cut);
			if (id.endsWith(".png")) id = id.substring(0, id.length() - 4);
			if (store.hasAlbum(Store.num(Map.of("x", id), "x", 0))) {
				ex.getResponseHeaders().add("Cache-Control", "max-age=86400");
				send(ex, 200, "image/png", store.art);
				return;
			}
		} else if (path.startsWith("/u/")) {
			String page = store.profilePage(Store.num(Map.of("x", path.substring(3)), "x", 0));
			if (page != null) {
				send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** Email (or nickname) and password log in; otherwise valid cookies; otherwise an anonymous serviceDoc. */
	private static void login(HttpExchange ex, Map<String, String> p, Store.User cookieUser) throws IOException {
		String email = p.get("mob_email");
		Store.User u = cookieUser;
		if (email != null && !email.trim().isEmpty()) {
			u = store.checkPassword(email, p.get("mob_password"));
			if (u == null) {
				json(ex, Json.obj("statusCode", 200, "success", false, "err", "badLogin"));
				return;
			}
		} else if (p.get("mob_access_token") != null && !p.get("mob_access_token").isEmpty()) {
			json(ex, Json.obj("statusCode", 200, "success", false, "err", "facebookUnavailable"));
			return;
		}
		if (u != null) setCookies(ex, u);
		json(ex, Json.obj("statusCode", 200, "success", true, "userID", u == null ? -1 : u.id, "serviceDoc", store.serviceDoc(u)));
	}

	private static void setCookies(HttpExchange ex, Store.User u) {
		ex.getResponseHeaders().add("Set-Cookie", "cookieUsername=" + u.id + COOKIE_ATTRS);
		ex.getResponseHeaders().add("Set-Cookie", "cookiePassword=" + store.token(u) + COOKIE_ATTRS);
		ex.getResponseHeaders().add("Set-Cookie", "cookieNonce=" + store.newNonce(u) + COOKIE_ATTRS);
	}

	/** A framed stream (or unframed clip with pure=1), or the framed whole file for downloads. */
	private static void audio(HttpExchange ex, Store.User u, int fsID, Map<String, String> p, boolean download) throws IOException {
		if (u == null) {
			send(ex, 401, "text/plain", "login required".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Ogg ogg = store.audioFor(fsID);
		if (ogg == null) {
			send(ex, 403, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int seek = 0;
		String sp = ex.getRequestHeaders().getFirst("Seek-Percent");
		if (sp != null) seek = Math.max(0, Math.min(99, Store.num(Map.of("x", sp), "x", 0)));
		long range = 0;
		String rg = ex.getRequestHeaders().getFirst("Range");
		if (rg != null && rg.startsWith("bytes=")) {
			try {
				range = Long.parseLong(rg.substring(6, rg.indexOf('-') < 0 ? rg.length() : rg.indexOf('-')).trim());
			} catch (NumberFormatException e) {
				range = 0;
			}
		}
		byte[] body;
		String type = "application/octet-stream";
		if (download) {
			body = ogg.framedWhole();
		} else if ("1".equals(p.get("pure"))) {
			Map<String, String> tags = null;
			if ("1".equals(p.get("addmetadata"))) {
				Store.Song s = store.song(fsID);
				tags = new LinkedHashMap<String, String>();
				tags.put("TITLE", s.title);
				tags.put("ARTIST", s.artist);
				tags.put("ALBUM", s.album);
			}
			body = ogg.standalone(seek, tags, MAX_CLIP);
			type = "audio/ogg";
		} else {
			body = ogg.framedStream(seek, range);
		}
		ex.getResponseHeaders().add("Source-Content-Length", String.valueOf(ogg.size()));
		send(ex, 200, type, body);
	}

	private static void json(HttpExchange ex, Map<String, Object> m) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	/** Query parameters (UTF-8) merged with a form body (its charset, ISO-8859-1 by default); the form wins. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		decode(p, ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			Charset cs = StandardCharsets.ISO_8859_1;
			if (ct != null && ct.toLowerCase().contains("charset=")) {
				try {
					cs = Charset.forName(ct.substring(ct.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim());
				} catch (RuntimeException e) {
					cs = StandardCharsets.ISO_8859_1;
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				in.transferTo(body);
			}
			decode(p, new String(body.toByteArray(), StandardCharsets.ISO_8859_1), cs);
		}
		return p;
	}

	private static void decode(Map<String, String> p, String s, Charset cs) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
		}
	}

	/** Every value of every cookie; duplicates (host-only and domain copies) are all kept. */
	private static Map<String, List<String>> cookies(HttpExchange ex) {
		Map<String, List<String>> c = new HashMap<String, List<String>>();
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers == null) return c;
		for (String h : headers) {
			for (String part : h.split(";")) {
				int eq = part.indexOf('=');
				if (eq <= 0) continue;
				String v = part.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
				c.computeIfAbsent(part.substring(0, eq).trim(), k -> new ArrayList<String>()).add(v);
			}
		}
		return c;
	}
}
