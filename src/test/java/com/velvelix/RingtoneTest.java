/*
 * Tests the ringtone maker from opening it to cutting, saving, registering and deleting a clip,
 * plus the check that turns away users without the addon. Tests that need the addon sign in a new
 * user and buy it through AddonTest first. The download tests point the maker at a local
 * HttpServer from halfThenRest, which holds back half the clip until a latch opens, so the screen
 * can be cancelled or destroyed mid-download. MediaStandIn is registered under the media store
 * authority so that inserted rows and the default ringtone URI can be read back.
 */
package com.velvelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import com.velvelix.fragments.RingtoneMakerFragment;
import com.velvelix.server.MusicServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The ringtone maker, opened from a song's menu.
 */
public class RingtoneTest extends AppTestCase {
	/**
	 * Runs after every test in the class, passed or failed, so AddonTest.forget gets the app
	 * before the next test starts.
	 */
	@After
	public void forgetTheAccount() {
		AddonTest.forget(app);
	}

	@Test
	public void withoutTheAddonTheAddonsAreOffered() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainContent main = AddonTest.signInNewUser(this);
		Fragment maker = openMaker(main);
		maker.getView().findViewById(R.id.createRingtone).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.premium_addon_required_text), shadowOf(dialog).getMessage().toString());
		// File.list returns null when the directory does not exist, so this shows that no ringtone
		// folder was even created.
		assertNull(new File(Environment.getExternalStorageDirectory(), Utilities.getRingtoneDir()).list());
	}

	@Test
	public void ringtoneIsMadeFromTheChosenStartAndDeleted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under MediaStore.AUTHORITY, this provider receives the app's media inserts
		// and deletes, so they can be read back from media.rows.
		MediaStandIn media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		MainContent main = AddonTest.signInNewUser(this);
		AddonTest.buyAddon(this, main, 1).finish();
		Fragment maker = openMaker(main);
		SeekBar seek = (SeekBar) maker.getView().findViewById(R.id.seekBar);
		seek.setProgress(25);
		// setProgress alone does not call onStopTrackingTouch, so the test calls the registered
		// listener itself, as releasing the thumb would.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		maker.getView().findViewById(R.id.createRingtone).performClick();
		OfflineTest.waitLong("the ringtone", () -> app.getString(R.string.ringtone_success).equals(ShadowToast.getTextOfLatestToast()));

		File dir = new File(Environment.getExternalStorageDirectory(), Utilities.getRingtoneDir());
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		byte[] clip = Files.readAllBytes(files[0].toPath());
		// Ogg pages begin with the capture pattern "OggS", and ISO-8859-1 maps each byte to one
		// char, so this check works on the raw bytes.
		assertTrue(new String(clip, StandardCharsets.ISO_8859_1).startsWith("OggS"));
		// The clip the service cuts from the chosen start (25%), with the song's tags.
		String fsID = files[0].getName().replace(".ogg", "");
		// Fetches the same clip straight from the server with the app's session cookies and a 25
		// percent seek, so the saved file can be compared byte for byte with what the server cuts.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.musicservice.example:18080/stream?fsID=" + fsID
				+ "&os=ogg&q=1&pure=1&addmetadata=1&ringtone=1").openConnection();
		c.setRequestProperty("Seek-Percent", "25");
		c.setRequestProperty("Cookie", "cookieUsername=" + AccountInfo.GetCookieUser() + "; cookiePassword="
				+ AccountInfo.GetCookiePassword());
		assertArrayEquals(c.getInputStream().readAllBytes(), clip);
		assertTrue(new String(clip, StandardCharsets.ISO_8859_1).contains("TITLE="));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
		// The ringtone URI ends with the id that MediaStandIn.insert appended, so its last segment
		// is the key of the stored row; the first insert gives id 1.
		ContentValues row = media.rows.get(Long.parseLong(ringtone.getLastPathSegment()));
		assertEquals(files[0].getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		// the clip's length: the last three quarters of the 3 s song, by whole seconds
		assertEquals(2000, (int) row.getAsInteger(MediaStore.Audio.Media.DURATION));

		// Settings' "delete all ringtones" runs this.
		assertTrue(Utilities.deleteAllAGRingtones(main));
		// After deletion the folder is empty and the provider holds no rows, and that provider
		// only deletes rows whose DATA path matches.
		assertEquals(0, dir.listFiles().length);
		assertTrue(media.rows.isEmpty());
		assertEquals(app.getString(R.string.ringtone_delete_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheDownloadDeletesThePartAndShowsNoError() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainContent main = AddonTest.signInNewUser(this);
		AddonTest.buyAddon(this, main, 1).finish();
		// a clip that stops halfway until the download is cancelled
		CountDownLatch cancelled = new CountDownLatch(1);
		HttpServer slow = halfThenRest(cancelled);
		try {
			// The server was bound to port 0, so the system chose a free port, which is read back
			// here.
			String url = "http://www.musicservice.example:" + slow.getAddress().getPort() + "/stream?fsID=1";
			Utilities.showRingtoneMaker(main, Utilities.createPlaylistItem(PlaybackTest.song("Harbor Lights", url)));
			waitFor("the ringtone maker", () -> main.getSupportFragmentManager().findFragmentById(R.id.contentHolder) instanceof RingtoneMakerFragment);
			main.getSupportFragmentManager().findFragmentById(R.id.contentHolder).getView().findViewById(R.id.createRingtone).performClick();
			// A non-empty byte count in the progress dialog means the first half of the clip has
			// arrived and the download is waiting for the rest.
			waitFor("the progress", () -> ShadowDialog.getLatestDialog() != null
					&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.downloadedBytes)).getText().length() > 0);
			// Kept so the later assertSame can show that cancelling raised no new alert dialog,
			// such as an error.
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
			// Opening the latch lets the server handler send the rest and return instead of
			// waiting out its 15 second limit.
			cancelled.countDown();
			// The download runs on a thread of class RingtoneMakerFragment$DownloadThread, and
			// finding none alive shows it has ended, not just been told to stop.
			waitFor("the download to end", () -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getName().endsWith("RingtoneMakerFragment$DownloadThread")));
			// Runs anything the ending thread posted to the main thread, so a late dialog would
			// show up before the checks.
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
			// Unlike the no-addon case, list returns an empty array here, so the folder exists but
			// the partial file was removed.
			assertEquals(0, new File(Environment.getExternalStorageDirectory(), Utilities.getRingtoneDir()).list().length);
		} finally {
			slow.stop(0);
		}
	}

	/** The system's media store, as far as the app uses it: rows inserted, deleted by path. */
	public static class MediaStandIn extends ContentProvider {
		final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();
		long nextId = 1;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Stores the values under the current id, then returns the URI with that id appended
			// and advances the counter: the first insert gets 1, the next 2.
			rows.put(nextId, values);
			return ContentUris.withAppendedId(uri, nextId++);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int before = rows.size();
			// Ignores the URI and the selection text and removes every row whose DATA column
			// equals the first argument, so duplicate paths all go at once; the count removed is
			// returned.
			rows.values().removeIf(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
			return before - rows.size();
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/ogg";
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** "Set as ringtone" from the first song's menu in a playlist. */
	static Fragment openMaker(MainContent main) {
		Fragment songs = OfflineTest.openPlaylist(main, OfflineTest.PLAYLIST);
		OfflineTest.contextItem(main, songs, OfflineTest.songList(songs), 0, 21);
		// The maker replaces the fragment in the content holder, so finding it there shows the
		// menu choice took effect.
		waitFor("the ringtone maker", () -> main.getSupportFragmentManager()
				.findFragmentById(R.id.contentHolder) instanceof RingtoneMakerFragment);
		return main.getSupportFragmentManager().findFragmentById(R.id.contentHolder);
	}

	@Test
	public void aRingtoneStillDownloadingWhenItsScreenIsDestroyedIsSet() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaStandIn media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		MainContent signedIn = AddonTest.signInNewUser(this);
		AddonTest.buyAddon(this, signedIn, 1).finish();
		// the screen run as the system runs it, so that the system can destroy it while the user is away
		ActivityController<MainContent> screen = Robolectric.buildActivity(MainContent.class, signedIn.getIntent()).setup();
		MainContent main = screen.get();
		CountDownLatch away = new CountDownLatch(1);
		HttpServer slow = halfThenRest(away);
		try {
			String url = "http://www.musicservice.example:" + slow.getAddress().getPort() + "/stream?fsID=1";
			Utilities.showRingtoneMaker(main, Utilities.createPlaylistItem(PlaybackTest.song("Harbor Lights", url)));
			waitFor("the ringtone maker", () -> OfflineTest.content(main) instanceof RingtoneMakerFragment);
			OfflineTest.content(main).getView().findViewById(R.id.createRingtone).performClick();
			waitFor("the progress", () -> ShadowDialog.getLatestDialog() != null
					&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.downloadedBytes)).getText().length() > 0);
			// Destroys the screen while the download is stalled halfway; the latch opens only
			// afterwards, so the rest of the clip arrives after the screen is gone.
			screen.pause().stop().destroy();
			away.countDown();
			waitFor("the download to end", () -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getName().endsWith("RingtoneMakerFragment$DownloadThread")));
			// One inserted row and a default ringtone read through the application context show
			// that the clip was still saved and set after its screen was destroyed.
			assertEquals(1, media.rows.size());
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		} finally {
			slow.stop(0);
		}
	}

	/** A server that sends the first half of a clip, and the rest once the latch opens. */
	static HttpServer halfThenRest(CountDownLatch go) throws Exception {
		byte[] ogg = Files.readAllBytes(Paths.get("stubs/server/data/audio/tone-a.ogg"));
		// Port 0 lets the system pick a free port and backlog 0 takes the system default; the
		// socket binds to the address MusicServer.HOST resolves to.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(MusicServer.HOST), 0), 0);
		server.createContext("/", ex -> {
			// Announces the full length up front, so the client sees a normal response that stalls
			// halfway.
			ex.sendResponseHeaders(200, ogg.length);
			try (OutputStream out = ex.getResponseBody()) {
				// With an odd length such as 1001 bytes, the first write sends 500 and the second
				// 501, so no byte is lost.
				out.write(ogg, 0, ogg.length / 2);
				// Flushes so the first half reaches the client now instead of sitting in a buffer
				// while the handler waits.
				out.flush();
				// If the latch never opens, the rest is sent after 15 seconds anyway, because the
				// await result is not checked.
				go.await(15, TimeUnit.SECONDS);
				out.write(ogg, ogg.length / 2, ogg.length - ogg.length / 2);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again; the rest of the clip is then not sent, and
				// try-with-resources still closes the body.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		return server;
	}
}
