/*
 * Stand-in for the app's music service (test support, not app code): the service's data and what it
 * computes from it. Songs, users, playlists, plays, likes and follows are read from the TSV files
 * in stubs/server/data; everything the app changes (sign-ups, plays, likes, follows, playlists,
 * mixes, purchases) is kept in memory. Replies are built as maps for Json.write.
 */
package com.velvelix.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

final class Store {
	static final String BASE = "http://www.musicservice.example:18080/";
	static final int PAGE = 25;
	static final int PLS_MAX = 1000;
	static final String[] RESERVED = { "Recently Added Songs", "Most Played Songs", "Recently Played Songs", "Liked Songs" };
	static final String[][] AUTO = { { "recentauto", "Recently Added Songs" }, { "mostplayedauto", "Most Played Songs" },
			{ "recentplayedauto", "Recently Played Songs" }, { "likedauto", "Liked Songs" } };

	static final class Song {
		int id, track, secs, artistId, albumId, genreId;
		String title, artist, album, genre, file, video;
		long added;
	}

	static final class User {
		int id;
		String email, nick, pwHash, nonce = "";
		boolean allowBrowse;
		long lastSeen;
		final Set<String> addons = new TreeSet<String>();
		final Set<Integer> rejected = new HashSet<Integer>();
	}

	static final class Playlist {
		int id, user;
		String name;
		final List<Integer> songs = new ArrayList<Integer>();
	}

	static final class Play {
		int id, user, song, secs;
		long time;
		String cc, place, type, finish;
	}

	/** A song like, a follow or a like of someone's play: who, what, when. */
	static final class Rel {
		int id, from, to;
		long time;
	}

	static final class Mix {
		int id, user, depth;
		String type;
		List<String> sources;
		boolean useNew;
		final List<Integer> liked = new ArrayList<Integer>();
	}

	/** A feed event. kind: 0 play, 1 like, 2 follow, 3 followedBy, 4 likedBy. */
	static final class Event {
		long id, time;
		int kind, actor, other, song, play;
	}

	static final String[] EVENT_NAMES = { "play", "like", "follow", "followedBy", "likedBy" };

	final Path dir;
	final long startTime = now();
	final List<Song> songs = new ArrayList<Song>();
	final List<String> artists = new ArrayList<String>();
	final List<String[]> albums = new ArrayList<String[]>();
	final List<String> genres = new ArrayList<String>();
	final List<User> users = new ArrayList<User>();
	final List<Playlist> playlists = new ArrayList<Playlist>();
	final List<Play> plays = new ArrayList<Play>();
	final List<Rel> likes = new ArrayList<Rel>();
	final List<Rel> follows = new ArrayList<Rel>();
	final List<Rel> playLikes = new ArrayList<Rel>();
	final List<Mix> mixes = new ArrayList<Mix>();
	final Map<String, Ogg> audio = new HashMap<String, Ogg>();
	final byte[] art;
	final String libraryHash;
	int nextId = 1000;
	private final Random random = new Random();

	Store(Path dir) throws IOException {
		this.dir = dir;
		for (String[] r : tsv("songs.tsv")) {
			Song s = new Song();
			s.id = Integer.parseInt(r[0]);
			s.title = r[1];
			s.artist = r[2];
			s.album = r[3];
			s.genre = r[4];
			s.track = Integer.parseInt(r[5]);
			s.secs = Integer.parseInt(r[6]);
			s.file = r[7];
			s.added = startTime - Long.parseLong(r[8]) * 86400L;
			s.video = r[9];
			songs.add(s);
			if (!audio.containsKey(s.file)) audio.put(s.file, new Ogg(Files.readAllBytes(dir.resolve("audio").resolve(s.file))));
		}
		TreeSet<String> a = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER), g = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		TreeSet<String> al = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Song s : songs) {
			a.add(s.artist);
			g.add(s.genre);
			al.add(s.album + "\t" + s.artist);
		}
		artists.addAll(a);
		genres.addAll(g);
		for (String x : al) albums.add(x.split("\t"));
		StringBuilder lib = new StringBuilder();
		for (Song s : songs) {
			s.artistId = artists.indexOf(s.artist) + 1;
			s.genreId = genres.indexOf(s.genre) + 1;
			for (int i = 0; i < albums.size(); i++) {
				if (albums.get(i)[0].equals(s.album) && albums.get(i)[1].equals(s.artist)) s.albumId = i + 1;
			}
			lib.append(String.join("|", s.id + "", s.title, s.artist, s.album, s.genre, s.track + "", s.secs + "", s.file)).append('\n');
		}
		libraryHash = hash(lib.toString());
		art = Files.readAllBytes(dir.resolve("art.png"));
		for (String[] r : tsv("users.tsv")) {
			User u = new User();
			u.id = Integer.parseInt(r[0]);
			u.email = r[1];
			u.nick = r[2];
			u.pwHash = r[3];
			u.allowBrowse = "1".equals(r[4]);
			u.lastSeen = startTime - 86400L;
			users.add(u);
		}
		for (String[] r : tsv("playlists.tsv")) {
			Playlist p = new Playlist();
			p.id = Integer.parseInt(r[0]);
			p.user = Integer.parseInt(r[1]);
			p.name = r[2];
			p.songs.addAll(ids(r[3]));
			playlists.add(p);
		}
		for (String[] r : tsv("plays.tsv")) {
			Play p = new Play();
			p.id = Integer.parseInt(r[0]);
			p.user = Integer.parseInt(r[1]);
			p.song = Integer.parseInt(r[2]);
			p.time = startTime - Long.parseLong(r[3]);
			p.cc = r[4];
			p.place = r[5];
			p.type = r[6];
			p.finish = r[7];
			p.secs = Integer.parseInt(r[8]);
			plays.add(p);
			User u = user(p.user);
			u.lastSeen = Math.max(u.lastSeen, p.time);
		}
		for (String[] r : tsv("likes.tsv")) likes.add(rel(Integer.parseInt(r[0]), Integer.parseInt(r[1]), startTime - Long.parseLong(r[2])));
		for (String[] r : tsv("follows.tsv")) follows.add(rel(Integer.parseInt(r[0]), Integer.parseInt(r[1]), startTime - Long.parseLong(r[2])));
	}

	private List<String[]> tsv(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		List<String> lines = Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8);
		for (int i = 1; i < lines.size(); i++) {
			if (!lines.get(i).isBlank()) rows.add(lines.get(i).split("\t", -1));
		}
		return rows;
	}

	private Rel rel(int from, int to, long time) {
		Rel r = new Rel();
		r.id = nextId++;
		r.from = from;
		r.to = to;
		r.time = time;
		return r;
	}

	static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	static String hash(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static List<Integer> ids(String csv) {
		List<Integer> l = new ArrayList<Integer>();
		if (csv == null) return l;
		for (String x : csv.split(",")) {
			try {
				if (!x.trim().isEmpty()) l.add(Integer.valueOf(x.trim()));
			} catch (NumberFormatException e) {
				// a non-numeric id names nothing here
			}
		}
		return l;
	}

	static int num(Map<String, String> p, String k, int def) {
		try {
			return Integer.parseInt(p.get(k).trim());
		} catch (Exception e) {
			return def;
		}
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = Json.obj("statusCode", 200, "success", true, "isOnline", true);
		m.putAll(Json.obj(kv));
		return m;
	}

	static Map<String, Object> fail(String err, Object... kv) {
		Map<String, Object> m = Json.obj("statusCode", 200, "success", false, "isOnline", true, "err", err);
		m.putAll(Json.obj(kv));
		return m;
	}

	static Map<String, Object> perms() {
		return Json.obj("statusCode", 401, "success", false, "invalidPerms", true, "err", "notLoggedIn");
	}

	// ---- accounts ----

	User user(int id) {
		for (User u : users) if (u.id == id) return u;
		return null;
	}

	String token(User u) {
		return hash("velvelix-standin:" + u.id + ":" + u.pwHash).substring(0, 40);
	}

	synchronized User authenticate(List<String> ids, List<String> tokens) {
		for (String id : ids) {
			User u;
			try {
				u = user(Integer.parseInt(id));
			} catch (NumberFormatException e) {
				continue;
			}
			if (u != null && tokens.contains(token(u))) {
				u.lastSeen = now();
				return u;
			}
		}
		return null;
	}

	synchronized User checkPassword(String emailOrNick, String password) {
		String h = hash(password == null ? "" : password);
		for (User u : users) {
			if ((u.email.equalsIgnoreCase(emailOrNick.trim()) || u.nick.equalsIgnoreCase(emailOrNick.trim())) && u.pwHash.equals(h)) {
				u.lastSeen = now();
				return u;
			}
		}
		return null;
	}

	synchronized String newNonce(User u) {
		byte[] b = new byte[12];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		u.nonce = sb.toString();
		return u.nonce;
	}

	/** The collection version: the library plus this user's playlists. */
	String eTag(User u) {
		StringBuilder sb = new StringBuilder(libraryHash);
		if (u != null) {
			for (Playlist p : playlists) if (p.user == u.id) sb.append('|').append(p.id).append(':').append(p.name).append(':').append(p.songs);
		}
		return hash(sb.toString()).substring(0, 16);
	}

	synchronized Map<String, Object> serviceDoc(User u) {
		Map<String, Object> d = Json.obj("urlBase", BASE, "secureUrlBase", BASE, "androidMinVersion", MusicServer.androidMinVersion,
				"androidMinSuggestedVersion", MusicServer.androidMinSuggestedVersion,
				"imgCacheExpDays", 30, "plsMax", PLS_MAX, "query", "m?", "community", "c?", "androidVerify", "verify?",
				"online", u != null, "savePlaylist", "pls?", "eTag", eTag(u), "userID", u == null ? -1 : u.id, "scanning", false,
				"protoVer", 40, "nickname", u == null ? "" : u.nick, "isLicensed", false, "installedHelper", true, "hasLinkedFB", false,
				"profileLink", u == null ? "" : "u/" + u.id, "allowMixes", true, "createMix", "mix?", "showDebug", false,
				"mixSkipsPerHour", 6, "addons", u == null ? List.of() : new ArrayList<String>(u.addons), "promos", List.of());
		return d;
	}

	synchronized Map<String, Object> signup(Map<String, String> p, User[] created) {
		String type = p.getOrDefault("mob_type", "1");
		if (!"1".equals(type)) return signupError("", "Facebook sign-up is not available on this service");
		String email = p.getOrDefault("mob_email", "").trim();
		String pw = p.getOrDefault("mob_password", "");
		String nick = p.getOrDefault("mob_nick", "").trim();
		if (email.isEmpty()) return signupError("email", "Please enter your email address");
		if (!email.contains("@") || !email.contains(".")) return signupError("email", "Please enter a valid email address");
		for (User u : users) if (u.email.equalsIgnoreCase(email)) return signupError("email", "That email address already has an account");
		if (pw.isEmpty()) return signupError("password", "Please choose a password");
		if (pw.length() < 6 || pw.length() > 16) return signupError("password", "Passwords must be 6 to 16 characters long");
		if (nick.isEmpty()) return signupError("nick", "Please choose a username");
		if (nick.length() < 3 || nick.length() > 18) return signupError("nick", "Usernames must be 3 to 18 characters long");
		if (!nick.matches("[A-Za-z0-9_.-]+")) return signupError("nick", "Usernames may use only letters, digits, '.', '_' and '-'");
		for (User u : users) if (u.nick.equalsIgnoreCase(nick)) return signupError("nick", "That username is taken");
		User u = new User();
		u.id = 1;
		for (User x : users) u.id = Math.max(u.id, x.id + 1);
		u.email = email;
		u.nick = nick;
		u.pwHash = hash(pw);
		u.allowBrowse = true;
		u.lastSeen = now();
		users.add(u);
		created[0] = u;
		return Json.obj("statusCode", 200, "success", true, "userID", u.id);
	}

	private static Map<String, Object> signupError(String field, String msg) {
		return Json.obj("statusCode", 200, "success", false, "errField", field, "mobErrMessage", msg);
	}

	synchronized Map<String, Object> reminder(Map<String, String> p) {
		String email = p.getOrDefault("mob_email", "").trim();
		for (User u : users) {
			if (u.email.equalsIgnoreCase(email)) return Json.obj("statusCode", 200, "success", true, "mobErrMessage", "");
		}
		return Json.obj("statusCode", 200, "success", false, "mobErrMessage", "No account uses that email address");
	}

	// ---- library ----

	Song song(int id) {
		for (Song s : songs) if (s.id == id) return s;
		return null;
	}

	boolean liked(User u, int song) {
		for (Rel r : likes) if (r.from == u.id && r.to == song) return true;
		return false;
	}

	Map<String, Object> songJson(Song s, User u, Mix mix, String sugg) {
		return Json.obj("sid", s.id, "cfid", s.id, "fsID", (long) s.id, "s", s.title, "a", s.artist, "al", s.album, "g", s.genre,
				"tn", s.track, "pts", s.secs, "aurl", "art/" + s.albumId, "url", BASE + "stream?fsID=" + s.id,
				"liked", mix != null ? mix.liked.contains(s.id) : liked(u, s.id), "mix", mix != null,
				"sugg", mix != null ? "m" + mix.id + ":" + s.id : sugg, "br", "128", "online", true);
	}

	List<Object> songList(List<Song> l, User u) {
		List<Object> out = new ArrayList<Object>();
		for (Song s : l) out.add(songJson(s, u, null, ""));
		return out;
	}

	/** One page of a list: start (item index) and count choose the page; next names the following page's start. */
	Map<String, Object> page(String key, List<?> all, Map<String, String> p, User u) {
		int start = Math.max(0, num(p, "start", 0));
		int count = Math.max(1, num(p, "count", Integer.getInteger("musicserver.pageSize", PAGE)));
		int end = Math.min(all.size(), start + count);
		List<Object> items = new ArrayList<Object>(start < end ? all.subList(start, end) : List.of());
		Map<String, Object> m = ok(key, items, "haveMore", end < all.size(), "eTag", eTag(u), "total", all.size());
		if (end < all.size()) m.put("next", end);
		return m;
	}

	List<Song> where(Predicate<Song> f, Comparator<Song> order) {
		List<Song> l = new ArrayList<Song>();
		for (Song s : songs) if (f.test(s)) l.add(s);
		l.sort(order);
		return l;
	}

	static final Comparator<Song> BY_ALBUM = Comparator.comparing((Song s) -> s.album.toLowerCase(Locale.ROOT)).thenComparingInt(s -> s.track);
	static final Comparator<Song> BY_ARTIST = Comparator.comparing((Song s) -> s.artist.toLowerCase(Locale.ROOT)).thenComparing(BY_ALBUM);

	synchronized Map<String, Object> media(Map<String, String> p, User u) {
		if (p.containsKey("getArtists")) {
			List<Object> d = new ArrayList<Object>();
			for (int i = 0; i < artists.size(); i++) {
				final String a = artists.get(i);
				int n = where(s -> s.artist.equals(a), BY_ALBUM).size();
				d.add(Json.obj("id", String.valueOf(i + 1), "name", a, "subtitle", n + (n == 1 ? " song" : " songs")));
			}
			return page("details", d, p, u);
		}
		if (p.containsKey("getAlbumsGroup")) {
			List<Object> d = new ArrayList<Object>();
			for (int i = 0; i < albums.size(); i++) d.add(Json.obj("id", String.valueOf(i + 1), "name", albums.get(i)[0], "subtitle", albums.get(i)[1], "link", "art/" + (i + 1)));
			return page("details", d, p, u);
		}
		if (p.containsKey("getGenres")) {
			List<Object> d = new ArrayList<Object>();
			for (int i = 0; i < genres.size(); i++) {
				final String g = genres.get(i);
				List<Song> l = where(s -> s.genre.equals(g), BY_ARTIST);
				d.add(Json.obj("id", String.valueOf(i + 1), "name", g, "subtitle", l.size() + (l.size() == 1 ? " song" : " songs"), "link", "art/" + topAlbum(l)));
			}
			return page("details", d, p, u);
		}
		if (p.containsKey("getPlaylists")) {
			List<Object> d = new ArrayList<Object>();
			for (Playlist pl : playlists) {
				if (pl.user == u.id) d.add(Json.obj("id", String.valueOf(pl.id), "name", pl.name, "subtitle", pl.songs.size() + (pl.songs.size() == 1 ? " song" : " songs")));
			}
			for (String[] a : AUTO) d.add(Json.obj("id", a[0], "name", a[1], "subtitle", "Automatic playlist"));
			// the app asks for the playlists unpaged, so they come in one reply
			return page("details", d, Map.of("count", String.valueOf(d.size())), u);
		}
		if (p.containsKey("getArtistSongs")) {
			int id = num(p, "getArtistSongs", 0);
			if (id < 1 || id > artists.size()) return fail("notFound");
			return page("songs", songList(where(s -> s.artistId == id, BY_ALBUM), u), p, u);
		}
		if (p.containsKey("albumIDSongs")) {
			int id = num(p, "albumIDSongs", 0);
			if (id < 1 || id > albums.size()) return fail("notFound");
			return page("songs", songList(where(s -> s.albumId == id, BY_ALBUM), u), p, u);
		}
		if (p.containsKey("albumIDs")) {
			List<Object> l = new ArrayList<Object>();
			for (int id : ids(p.get("albumIDs"))) {
				if (id < 1 || id > albums.size()) continue;
				l.add(Json.obj("albumID", String.valueOf(id), "albumName", albums.get(id - 1)[0], "artistName", albums.get(id - 1)[1],
						"artLink", "art/" + id, "tracks", songList(where(s -> s.albumId == id, BY_ALBUM), u)));
			}
			if (l.isEmpty()) return fail("notFound", "albums", l);
			return ok("albums", l);
		}
		if (p.containsKey("getGenreSongs")) {
			int id = num(p, "getGenreSongs", 0);
			if (id < 1 || id > genres.size()) return fail("notFound");
			return page("songs", songList(where(s -> s.genreId == id, BY_ARTIST), u), p, u);
		}
		if (p.containsKey("getPlaylistSongs")) {
			List<Song> l = playlistSongs(p.get("getPlaylistSongs"), u);
			if (l == null) return fail("notFound");
			return page("songs", songList(l, u), p, u);
		}
		if (p.containsKey("getMixLikes")) {
			Mix m = mix(num(p, "getMixLikes", 0), u);
			if (m == null) return fail("notFound");
			List<Object> l = new ArrayList<Object>();
			for (int id : m.liked) l.add(songJson(song(id), u, m, ""));
			return page("songs", l, p, u);
		}
		if (p.containsKey("q")) {
			String q = p.get("q").trim().toLowerCase(Locale.ROOT);
			List<Object> l = new ArrayList<Object>();
			if (!q.isEmpty()) {
				for (Song s : where(s -> (s.title + "\n" + s.artist + "\n" + s.album).toLowerCase(Locale.ROOT).contains(q), BY_ARTIST)) {
					if (l.size() < 30) l.add(songJson(s, u, null, ""));
				}
			}
			return ok("songs", l, "haveMore", false);
		}
		if (p.containsKey("suggest")) return suggest(p, u);
		if (p.containsKey("getMixTracks")) {
			Mix m = mix(num(p, "getMixTracks", 0), u);
			if (m == null) return fail("notFound", "songs", List.of());
			List<Object> l = new ArrayList<Object>();
			for (Song s : mixTracks(m, ids(p.get("queued")), u)) l.add(songJson(s, u, m, ""));
			return ok("songs", l);
		}
		if (p.containsKey("randoms")) {
			List<Song> l = new ArrayList<Song>(songs);
			Collections.shuffle(l, random);
			int n = Math.max(0, Math.min(num(p, "randoms", 25), l.size()));
			return ok("songs", songList(l.subList(0, n), u));
		}
		if (p.containsKey("logPlaySongs")) return logPlay(p, u);
		if (p.containsKey("songAction")) {
			Song s = song(num(p, "actionCFID", 0));
			if (s == null) return fail("notFound");
			likes.removeIf(r -> r.from == u.id && r.to == s.id);
			if ("like".equals(p.get("songAction"))) likes.add(rel(u.id, s.id, now()));
			return ok("liked", liked(u, s.id));
		}
		if (p.containsKey("mixSongAction")) {
			String sugg = p.getOrDefault("actionMixSugg", "");
			int colon = sugg.indexOf(':');
			Mix m = sugg.startsWith("m") && colon > 0 ? mix(num(Map.of("x", sugg.substring(1, colon)), "x", 0), u) : null;
			Song s = colon > 0 ? song(num(Map.of("x", sugg.substring(colon + 1)), "x", 0)) : null;
			if (m == null || s == null) return fail("notFound");
			m.liked.remove(Integer.valueOf(s.id));
			if ("like".equals(p.get("mixSongAction"))) m.liked.add(s.id);
			return ok("liked", m.liked.contains(s.id));
		}
		if (p.containsKey("songIDs")) {
			List<Object> l = new ArrayList<Object>();
			for (int id : ids(p.get("songIDs"))) {
				Song s = song(id);
				if (s != null) l.add(songJson(s, u, null, ""));
			}
			return ok("songs", l);
		}
		return fail("unknownRequest");
	}

	private int topAlbum(List<Song> l) {
		Map<Integer, Integer> n = new HashMap<Integer, Integer>();
		int best = l.isEmpty() ? 0 : l.get(0).albumId;
		for (Song s : l) {
			n.merge(s.albumId, 1, Integer::sum);
			if (n.get(s.albumId) > n.get(best)) best = s.albumId;
		}
		return best;
	}

	private List<Song> playlistSongs(String id, User u) {
		List<Song> l = new ArrayList<Song>();
		if ("recentauto".equals(id)) {
			l.addAll(songs);
			l.sort(Comparator.comparingLong((Song s) -> -s.added).thenComparingInt(s -> s.id));
		} else if ("mostplayedauto".equals(id)) {
			Map<Integer, Integer> n = new HashMap<Integer, Integer>();
			for (Play p : plays) if (p.user == u.id) n.merge(p.song, 1, Integer::sum);
			for (int sid : n.keySet()) l.add(song(sid));
			l.sort(Comparator.comparingInt((Song s) -> -n.get(s.id)).thenComparingInt(s -> s.id));
		} else if ("recentplayedauto".equals(id)) {
			Set<Integer> seen = new LinkedHashSet<Integer>();
			for (int i = plays.size() - 1; i >= 0; i--) if (plays.get(i).user == u.id) seen.add(plays.get(i).song);
			for (int sid : seen) l.add(song(sid));
		} else if ("likedauto".equals(id)) {
			for (int i = likes.size() - 1; i >= 0; i--) if (likes.get(i).from == u.id) l.add(song(likes.get(i).to));
		} else {
			Playlist pl = playlist(num(Map.of("x", id == null ? "" : id), "x", 0), u);
			if (pl == null) return null;
			for (int sid : pl.songs) l.add(song(sid));
		}
		return l;
	}

	Playlist playlist(int id, User u) {
		for (Playlist p : playlists) if (p.id == id && p.user == u.id) return p;
		return null;
	}

	/** Songs sharing artist (weight 2) or genre (weight 1) with the queued ones, minus queued and rejected ones. */
	private Map<String, Object> suggest(Map<String, String> p, User u) {
		for (String f : p.getOrDefault("feedback", "").split(",")) {
			int dash = f.lastIndexOf('-');
			if (dash < 2 || !f.startsWith("s")) continue;
			int sid = num(Map.of("x", f.substring(1, dash)), "x", 0);
			if (f.endsWith("-delete")) u.rejected.add(sid);
			else if (f.endsWith("-add")) u.rejected.remove(sid);
		}
		List<Integer> queued = ids(p.get("queued"));
		Map<Integer, Integer> score = new HashMap<Integer, Integer>();
		for (int q : queued) {
			Song qs = song(q);
			if (qs == null) continue;
			for (Song s : songs) {
				int w = (s.artist.equals(qs.artist) ? 2 : 0) + (s.genre.equals(qs.genre) ? 1 : 0);
				if (w > 0) score.merge(s.id, w, Integer::sum);
			}
		}
		List<Song> l = new ArrayList<Song>();
		for (int sid : score.keySet()) if (!queued.contains(sid) && !u.rejected.contains(sid)) l.add(song(sid));
		l.sort(Comparator.comparingInt((Song s) -> -score.get(s.id)).thenComparingInt(s -> s.id));
		List<Object> out = new ArrayList<Object>();
		for (Song s : l.subList(0, Math.min(10, l.size()))) out.add(songJson(s, u, null, "s" + s.id));
		return ok("songs", out);
	}

	private Map<String, Object> logPlay(Map<String, String> p, User u) {
		Song s = song(num(p, "logPlaySongs", 0));
		if (s == null) return fail("notFound");
		if ("error".equals(p.get("finish"))) return ok("recorded", false);
		Play pl = new Play();
		pl.id = 1;
		for (Play x : plays) pl.id = Math.max(pl.id, x.id + 1);
		pl.user = u.id;
		pl.song = s.id;
		pl.time = now();
		String[] loc = p.getOrDefault("loc", "none").split("\t");
		pl.cc = loc.length > 4 ? loc[4] : "";
		pl.place = loc.length > 7 ? loc[7] + ", " + loc[6] : loc.length > 5 ? loc[5] : "";
		pl.type = p.getOrDefault("t", "android");
		pl.finish = p.getOrDefault("finish", "");
		pl.secs = num(p, "logPlayDurationSecs", 0);
		plays.add(pl);
		u.lastSeen = pl.time;
		return ok("recorded", true, "playID", pl.id);
	}

	// ---- mixes ----

	Mix mix(int id, User u) {
		for (Mix m : mixes) if (m.id == id && m.user == u.id) return m;
		return null;
	}

	/** Resolves tab-separated source names to artist or genre names; null if any is unknown. */
	private List<String> resolve(String type, String source) {
		List<String> names = "genre".equals(type) ? genres : artists;
		List<String> out = new ArrayList<String>();
		for (String part : source.split("\t")) {
			if (part.trim().isEmpty()) continue;
			String hit = find(names, part.trim());
			if (hit != null) {
				if (!out.contains(hit)) out.add(hit);
				continue;
			}
			for (String sub : part.split(", ")) {
				hit = find(names, sub.trim());
				if (hit == null) return null;
				if (!out.contains(hit)) out.add(hit);
			}
		}
		return out.isEmpty() ? null : out;
	}

	private static String find(List<String> names, String n) {
		for (String x : names) if (x.equalsIgnoreCase(n)) return x;
		return null;
	}

	/** Artists a mix draws on, in order: the sources, then artists sharing their genres by song count. */
	private List<String> mixArtists(String type, List<String> sources) {
		Set<String> genreSet = new HashSet<String>();
		if ("genre".equals(type)) genreSet.addAll(sources);
		else for (Song s : songs) if (sources.contains(s.artist)) genreSet.add(s.genre);
		Map<String, Integer> n = new HashMap<String, Integer>();
		for (Song s : songs) if (genreSet.contains(s.genre)) n.merge(s.artist, 1, Integer::sum);
		List<String> related = new ArrayList<String>(n.keySet());
		related.sort(Comparator.comparingInt((String a) -> -n.get(a)).thenComparing(a -> a));
		List<String> out = "genre".equals(type) ? new ArrayList<String>() : new ArrayList<String>(sources);
		for (String a : related) if (!out.contains(a)) out.add(a);
		return out;
	}

	private List<Song> mixCandidates(String type, List<String> sources, int depth) {
		List<String> all = mixArtists(type, sources);
		List<String> use = all.subList(0, Math.min(all.size(), (depth + 9) / 10 + 1));
		if ("genre".equals(type)) return where(s -> sources.contains(s.genre) && use.contains(s.artist), BY_ARTIST);
		return where(s -> use.contains(s.artist), BY_ARTIST);
	}

	private List<Song> mixTracks(Mix m, List<Integer> queued, User u) {
		List<Song> cand = mixCandidates(m.type, m.sources, m.depth);
		Collections.shuffle(cand, random);
		if (m.useNew) {
			Set<Integer> played = new HashSet<Integer>();
			for (Play p : plays) if (p.user == u.id) played.add(p.song);
			cand.sort(Comparator.comparingInt((Song s) -> played.contains(s.id) ? 1 : 0));
		}
		List<Song> fresh = new ArrayList<Song>();
		for (Song s : cand) if (!queued.contains(s.id)) fresh.add(s);
		if (fresh.isEmpty()) {
			// every candidate is queued already: repeat them, least recently queued first
			cand.sort(Comparator.comparingInt((Song s) -> queued.lastIndexOf(s.id)));
			int last = queued.isEmpty() ? -1 : queued.get(queued.size() - 1);
			for (Song s : cand) if (s.id != last) fresh.add(s);
		}
		return fresh.subList(0, Math.min(10, fresh.size()));
	}

	synchronized Map<String, Object> createMix(Map<String, String> p, User u) {
		if (p.containsKey("getMixes")) {
			List<Object> l = new ArrayList<Object>();
			for (Mix m : mixes) {
				if (m.user == u.id) l.add(Json.obj("mixID", String.valueOf(m.id), "source", String.join(", ", m.sources), "type", m.type, "numLiked", m.liked.size()));
			}
			return ok("mixes", l);
		}
		if (p.containsKey("deleteMix")) {
			Mix m = mix(num(p, "deleteMix", 0), u);
			if (m == null) return fail("notFound");
			mixes.remove(m);
			return ok();
		}
		if (p.containsKey("q")) {
			String q = p.get("q").trim().toLowerCase(Locale.ROOT);
			List<String> names = "genre".equalsIgnoreCase(p.get("qtype")) ? genres : artists;
			List<Object> l = new ArrayList<Object>();
			for (String n : names) if (!q.isEmpty() && n.toLowerCase(Locale.ROOT).contains(q) && l.size() < 20) l.add(n);
			return ok("matches", l);
		}
		String type = p.getOrDefault("type", "").toLowerCase(Locale.ROOT);
		if (!type.equals("artist") && !type.equals("genre")) return fail("badType");
		List<String> sources = resolve(type, p.getOrDefault("source", ""));
		if (sources == null) return fail("unknownSource");
		int depth = Math.max(0, Math.min(99, num(p, "depth", 99)));
		boolean useNew = "1".equals(p.get("useNewMusic"));
		String source = String.join(", ", sources);
		// The requests carry no mix id: a user's mix is known by its type and sources, so a
		// preview of it answers its saved settings and a create replaces them.
		Mix m = null;
		for (Mix x : mixes) if (x.user == u.id && x.type.equals(type) && x.sources.equals(sources)) m = x;
		if ("1".equals(p.get("preview"))) {
			if (m != null) {
				depth = m.depth;
				useNew = m.useNew;
			}
			List<Integer> lengths = new ArrayList<Integer>();
			for (int d = 0; d < 100; d++) {
				int secs = 0;
				for (Song s : mixCandidates(type, sources, d)) secs += s.secs;
				lengths.add((secs + 3599) / 3600);
			}
			List<String> all = mixArtists(type, sources);
			return ok("source", source, "type", type, "depth", depth, "useNewMusic", useNew,
					"artists", all.subList(0, Math.min(all.size(), (depth + 9) / 10 + 1)), "depthLengthHours", lengths);
		}
		if (m == null) {
			m = new Mix();
			m.id = nextId++;
			m.user = u.id;
			m.type = type;
			m.sources = sources;
			mixes.add(m);
		}
		m.depth = depth;
		m.useNew = useNew;
		List<Object> l = new ArrayList<Object>();
		for (Song s : mixTracks(m, List.of(), u)) l.add(songJson(s, u, m, ""));
		return ok("mixName", source + " Mix", "mixId", String.valueOf(m.id), "songs", l);
	}

	// ---- playlists ----

	synchronized Map<String, Object> savePlaylist(Map<String, String> p, User u) {
		String name = p.getOrDefault("plsName", "").trim();
		String plsID = p.get("plsID");
		boolean append = "1".equals(p.get("append"));
		if (plsID != null && plsID.trim().isEmpty()) plsID = null;
		if (plsID != null && plsID.endsWith("auto")) return fail("reserved", "errMessage", "Automatic playlists can't be changed");
		Playlist pl = null;
		if (plsID != null) {
			pl = playlist(num(p, "plsID", 0), u);
			if (pl == null) return fail("notFound", "errMessage", "That playlist no longer exists");
		}
		if (!append) {
			if (name.isEmpty()) return fail("noName", "errMessage", "Please enter a name for the playlist");
			for (String r : RESERVED) if (r.equalsIgnoreCase(name)) return fail("reserved", "errMessage", "\"" + name + "\" is a reserved playlist name");
			for (Playlist x : playlists) {
				if (x.user == u.id && x != pl && x.name.equalsIgnoreCase(name)) return fail("duplicate", "errMessage", "You already have a playlist named \"" + x.name + "\"");
			}
		} else if (pl == null) {
			return fail("notFound", "errMessage", "Choose a playlist to add to");
		}
		List<Integer> add = new ArrayList<Integer>();
		for (int id : ids(p.get("songIDs"))) if (song(id) != null) add.add(id);
		int size = (append ? pl.songs.size() : 0) + add.size();
		if (size > PLS_MAX) return fail("tooLong", "errMessage", "A playlist holds at most " + PLS_MAX + " songs");
		if (pl == null) {
			pl = new Playlist();
			pl.id = 1;
			for (Playlist x : playlists) pl.id = Math.max(pl.id, x.id + 1);
			pl.user = u.id;
			playlists.add(pl);
		}
		if (!append) {
			pl.name = name;
			pl.songs.clear();
		}
		pl.songs.addAll(add);
		return ok("playlistID", String.valueOf(pl.id), "title", pl.name, "numSongs", pl.songs.size());
	}

	// ---- purchases ----

	/**
	 * Reads the signed purchase data and records its orders. With no key to check a signature,
	 * every order is refused (none recorded or answered) unless a test allowed the next purchase.
	 */
	@SuppressWarnings("unchecked")
	synchronized Map<String, Object> verify(Map<String, String> p, User u) {
		Object data;
		try {
			data = Json.parse(p.getOrDefault("signedData", ""));
		} catch (RuntimeException e) {
			return fail("badSignedData", "nonce", 0, "orders", List.of());
		}
		if (!(data instanceof Map)) return fail("badSignedData", "nonce", 0, "orders", List.of());
		Map<String, Object> d = (Map<String, Object>) data;
		Object orders = d.get("orders");
		List<Object> out = new ArrayList<Object>();
		if (orders instanceof List && MusicServer.takePurchaseAllowance()) {
			for (Object o : (List<Object>) orders) {
				if (!(o instanceof Map)) continue;
				Map<String, Object> order = (Map<String, Object>) o;
				if (!(order.get("productId") instanceof String) || !(order.get("purchaseState") instanceof Number)) continue;
				String product = (String) order.get("productId");
				if (((Number) order.get("purchaseState")).intValue() == 0) u.addons.add(product);
				else u.addons.remove(product);
				out.add(order);
			}
		}
		return ok("nonce", d.get("nonce") instanceof Number ? d.get("nonce") : 0, "orders", out);
	}

	// ---- community ----

	private String nick(int id) {
		User u = user(id);
		return u == null ? "" : u.nick;
	}

	boolean follows(int a, int b) {
		for (Rel r : follows) if (r.from == a && r.to == b) return true;
		return false;
	}

	private Play play(int id) {
		for (Play p : plays) if (p.id == id) return p;
		return null;
	}

	private boolean playLiked(int user, int play) {
		for (Rel r : playLikes) if (r.from == user && r.to == play) return true;
		return false;
	}

	private List<Event> allEvents() {
		List<Event> l = new ArrayList<Event>();
		for (Play p : plays) l.add(event(p.id, 0, p.user, 0, p.song, p.id, p.time));
		for (Rel r : likes) l.add(event(r.id, 1, r.from, 0, r.to, 0, r.time));
		for (Rel r : follows) {
			l.add(event(r.id, 2, r.from, r.to, 0, 0, r.time));
			l.add(event(r.id, 3, r.to, r.from, 0, 0, r.time));
		}
		for (Rel r : playLikes) {
			Play p = play(r.to);
			if (p != null) l.add(event(r.id, 4, p.user, r.from, p.song, p.id, r.time));
		}
		l.sort(Comparator.comparingLong((Event e) -> -e.time).thenComparingLong(e -> -e.id));
		return l;
	}

	private static Event event(int rec, int kind, int actor, int other, int song, int play, long time) {
		Event e = new Event();
		e.id = rec * 8L + kind;
		e.kind = kind;
		e.actor = actor;
		e.other = other;
		e.song = song;
		e.play = play;
		e.time = time;
		return e;
	}

	private Map<String, Object> eventJson(Event e, User viewer) {
		Song s = e.song > 0 ? song(e.song) : null;
		Play p = e.play > 0 ? play(e.play) : null;
		boolean isLiked = viewer != null && (p != null ? playLiked(viewer.id, p.id) : s != null && liked(viewer, s.id));
		return Json.obj("eventID", e.id, "userID", e.actor, "actorID", e.actor, "otherID", e.other, "event", EVENT_NAMES[e.kind],
				"song", s == null ? "" : s.title, "artist", s == null ? "" : s.artist, "genre", s == null ? "" : s.genre,
				"artLink", s == null ? "" : "art/" + s.albumId, "time", e.time, "actorName", nick(e.actor), "otherName", nick(e.other),
				"type", p == null ? "" : p.type, "youtubeID", "", "isLiked", isLiked);
	}

	synchronized Map<String, Object> community(Map<String, String> p, User u) {
		if (p.containsKey("getGlobalFeed")) return globalFeed(p, u);
		if (u == null) return perms();
		if (p.containsKey("userFeed")) {
			long lastTime = num(p, "lastTime", 0);
			Set<Integer> friends = new HashSet<Integer>();
			for (Rel r : follows) if (r.from == u.id) friends.add(r.to);
			List<Object> items = new ArrayList<Object>();
			long newest = lastTime;
			for (Event e : allEvents()) {
				boolean mine = (friends.contains(e.actor) && e.kind <= 2) || (e.actor == u.id && e.kind >= 3);
				if (mine && e.time > lastTime && items.size() < 50) {
					items.add(eventJson(e, u));
					newest = Math.max(newest, e.time);
				}
			}
			return ok("numAGFollowed", friends.size(), "numFBFollowed", 0, "numItems", items.size(), "time", newest, "items", items);
		}
		if (p.containsKey("getProfile")) return profile(user(num(p, "getProfile", 0)), u);
		for (String a : new String[] { "follow", "unfollow", "allowBrowse" }) {
			if (!p.containsKey(a)) continue;
			User other = user(num(p, a, 0));
			if (other == null) return fail("noSuchUser");
			if (a.equals("allowBrowse")) {
				if (other != u) return fail("notYourself");
				u.allowBrowse = true;
			} else {
				setFollow(u, other, a.equals("follow"));
			}
			return ok();
		}
		if (p.containsKey("eventID")) {
			long eid;
			try {
				eid = Long.parseLong(p.get("eventID").trim());
			} catch (NumberFormatException ex) {
				return fail("noSuchEvent");
			}
			Event e = null;
			for (Event x : allEvents()) if (x.id == eid) e = x;
			String action = p.getOrDefault("action", "");
			if (action.endsWith("follow")) {
				User other = user(num(p, "feedUserID", e == null ? 0 : e.actor));
				if (other == null) return fail("noSuchUser");
				setFollow(u, other, action.equals("follow"));
				return ok();
			}
			if (e == null) return fail("noSuchEvent");
			if (e.play > 0) return likePlay(u, e.play, action.equals("like"));
			if (e.song > 0) {
				final int sid = e.song;
				likes.removeIf(r -> r.from == u.id && r.to == sid);
				if (action.equals("like")) likes.add(rel(u.id, sid, now()));
				return ok();
			}
			return fail("nothingToLike");
		}
		if (p.containsKey("globalPlayID")) {
			Play pl = play(num(p, "globalPlayID", 0));
			if (pl == null) return fail("noSuchPlay");
			String action = p.getOrDefault("action", "");
			if (action.endsWith("follow")) {
				setFollow(u, user(pl.user), action.equals("follow"));
				return ok();
			}
			return likePlay(u, pl.id, action.equals("like"));
		}
		if (p.containsKey("linkFB")) return fail("facebookUnavailable");
		return fail("unknownRequest");
	}

	private void setFollow(User u, User other, boolean on) {
		if (other == null || other == u) return;
		follows.removeIf(r -> r.from == u.id && r.to == other.id);
		if (on) follows.add(rel(u.id, other.id, now()));
	}

	private Map<String, Object> likePlay(User u, int play, boolean on) {
		playLikes.removeIf(r -> r.from == u.id && r.to == play);
		if (on) playLikes.add(rel(u.id, play, now()));
		return ok();
	}

	private Set<String> genresOf(int user) {
		Set<String> g = new HashSet<String>();
		for (Play p : plays) if (p.user == user) g.add(song(p.song).genre);
		for (Rel r : likes) if (r.from == user) g.add(song(r.to).genre);
		return g;
	}

	private Map<String, Object> profile(User who, User viewer) {
		if (who == null) return fail("noSuchUser", "nickname", "", "events", List.of());
		if (!who.allowBrowse && who != viewer) return ok("nickname", who.nick, "disallowed", true, "events", List.of());
		int numPlays = 0, numLikes = 0, followers = 0, followed = 0;
		Map<String, Integer> genreCount = new HashMap<String, Integer>();
		Map<Integer, Integer> recent = new HashMap<Integer, Integer>();
		for (Play p : plays) {
			if (p.user != who.id) continue;
			numPlays++;
			genreCount.merge(song(p.song).genre, 1, Integer::sum);
			if (p.time > now() - 7 * 86400L) recent.merge(p.song, 1, Integer::sum);
		}
		for (Rel r : likes) if (r.from == who.id) numLikes++;
		for (Rel r : follows) {
			if (r.to == who.id) followers++;
			if (r.from == who.id) followed++;
		}
		String fave = "";
		for (Map.Entry<String, Integer> e : genreCount.entrySet()) {
			if (fave.isEmpty() || e.getValue() > genreCount.get(fave) || (e.getValue().equals(genreCount.get(fave)) && e.getKey().compareTo(fave) < 0)) fave = e.getKey();
		}
		List<Object> hot = new ArrayList<Object>();
		int hotId = 0;
		for (Map.Entry<Integer, Integer> e : recent.entrySet()) {
			if (hotId == 0 || e.getValue() > recent.get(hotId) || (e.getValue().equals(recent.get(hotId)) && e.getKey() < hotId)) hotId = e.getKey();
		}
		if (hotId != 0) {
			Song s = song(hotId);
			hot.addAll(List.of(s.title, s.artist, "art/" + s.albumId, s.video));
		}
		Set<String> a = genresOf(who.id), b = genresOf(viewer.id);
		Set<String> union = new HashSet<String>(a);
		union.addAll(b);
		Set<String> both = new HashSet<String>(a);
		both.retainAll(b);
		int sim = union.isEmpty() ? 0 : both.size() * 100 / union.size();
		List<Object> events = new ArrayList<Object>();
		for (Event e : allEvents()) if (e.actor == who.id && events.size() < 50) events.add(eventJson(e, viewer));
		return ok("userID", who.id, "nickname", who.nick, "disallowed", !who.allowBrowse, "profilePic", "", "isFollowed", follows(viewer.id, who.id),
				"lastSeen", who.lastSeen, "sim", sim, "numSongs", String.valueOf(numPlays), "numLikes", numLikes, "numFollowers", followers,
				"numFollowed", followed, "faveGenre", fave, "hotSong", hot, "events", events);
	}

	private Map<String, Object> globalFeed(Map<String, String> p, User u) {
		long maxID = num(p, "getGlobalFeed", 0);
		String mode = u == null ? "simple" : p.getOrDefault("mode", "simple");
		String[] loc = p.getOrDefault("loc", "none").split("\t");
		String cc = loc.length > 4 ? loc[4] : "";
		if (cc.isEmpty() && u != null) {
			for (Play pl : plays) if (pl.user == u.id && !pl.cc.isEmpty()) cc = pl.cc;
		}
		Set<String> myGenres = u == null ? Set.of() : genresOf(u.id);
		List<Play> l = new ArrayList<Play>();
		for (Play pl : plays) {
			if (pl.id <= maxID) continue;
			if (mode.equals("geo") && !cc.isEmpty() && !cc.equals(pl.cc)) continue;
			if (mode.equals("rec") && !myGenres.contains(song(pl.song).genre) && !follows(u.id, pl.user)) continue;
			l.add(pl);
		}
		// the first page is the newest 30; a later one the 30 right after maxID, so nothing is skipped
		l.sort(Comparator.comparingInt((Play x) -> x.id));
		List<Play> pageList = maxID == 0 ? l.subList(Math.max(0, l.size() - 30), l.size()) : l.subList(0, Math.min(30, l.size()));
		List<Object> items = new ArrayList<Object>();
		long newest = maxID;
		for (int i = pageList.size() - 1; i >= 0; i--) {
			Play pl = pageList.get(i);
			Song s = song(pl.song);
			int n = 0;
			for (Rel r : playLikes) if (r.to == pl.id) n++;
			items.add(Json.obj("playID", (long) pl.id, "userID", pl.user, "username", nick(pl.user), "song", s.title, "artist", s.artist,
					"genre", s.genre, "artLink", "art/" + s.albumId, "numLikes", n, "time", pl.time, "type", pl.type, "location", pl.place,
					"isLiked", u != null && playLiked(u.id, pl.id), "isFollowed", u != null && follows(u.id, pl.user), "youtubeID", ""));
			newest = Math.max(newest, pl.id);
		}
		return ok("mode", mode, "numItems", items.size(), "maxID", newest, "items", items);
	}

	synchronized String profilePage(int id) {
		User u = user(id);
		if (u == null) return null;
		int n = 0;
		for (Play p : plays) if (p.user == id) n++;
		String nick = u.nick.replace("&", "&amp;").replace("<", "&lt;");
		return "<!DOCTYPE html><html><head><title>" + nick + "</title></head><body><h1>" + nick + "</h1>"
				+ (u.allowBrowse ? "<p>" + n + " songs played</p>" : "") + "</body></html>";
	}

	synchronized boolean hasAlbum(int id) {
		return id >= 1 && id <= albums.size();
	}

	synchronized Ogg audioFor(int fsID) {
		Song s = song(fsID);
		return s == null ? null : audio.get(s.file);
	}
}
