/*
 * Drives the app's player end to end under Robolectric. Each test signs in, queues songs whose
 * URLs point at the music service, or at a local HttpServer that proxies it and misbehaves on
 * purpose, then checks the result through the shadow AudioTrack. The device listener records every
 * PCM write per track, with its format and peak level, and can block writes so a song stays
 * playing while the test inspects the player. listen() clears that shared static state before each
 * test. stopPlaying() releases any hold before it stops the player, so no write is left blocked
 * into the next test.
 */
package com.velvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velvelix.fragments.InlinePlayerFragment;
import com.velvelix.server.MusicServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Playback: songs streamed from the stand-in through the native decoder into the AudioTrack, the
 * inline player, the widget, media keys, and the stream errors the player handles.
 */
public class PlaybackTest extends AppTestCase {
	/** Songs of three and two and a half seconds as 16-bit stereo PCM at 44.1 kHz. */
	static final int THREE_SECONDS = 3 * 44100 * 4, TWO_AND_A_HALF_SECONDS = THREE_SECONDS * 5 / 6;

	/** PCM bytes each AudioTrack was given; while held, writes wait as on a device whose buffer is full. */
	static final Map<AudioTrack, Integer> written = new ConcurrentHashMap<AudioTrack, Integer>();
	/**
	 * One entry per write, in arrival order, giving the format as text; the tests check only the
	 * first entry.
	 */
	static final List<String> formats = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * While true, the listener spins inside each write, so the decoder thread is stuck in
	 * AudioTrack.write and the song neither moves on nor ends. It is volatile because the test
	 * thread sets it and the writing thread reads it.
	 */
	static volatile boolean held;
	/** When set, writes are held once a track has been given that many PCM bytes. */
	static volatile int holdAt;
	/**
	 * Largest absolute 16-bit sample value seen since listen() reset it to 0.
	 */
	static volatile int loudest;

	/**
	 * Runs on whichever thread writes to the track. merge adds this write's length to the track's
	 * running total. Once holdAt is positive and the total reaches it, held is set and this same
	 * write then waits. For example, with holdAt = 264600 (half of 529200), the first write that
	 * brings a track to 264600 bytes or more is the one held.
	 */
	final ShadowAudioTrack.OnAudioDataWrittenListener device = (track, data, format) -> {
		formats.add(format.getSampleRate() + " Hz, " + format.getChannelCount() + " channels, encoding " + format.getEncoding());
		if (written.merge(track, data.length, Integer::sum) >= holdAt && holdAt > 0)
			held = true;
		// Samples are little-endian byte pairs. The low byte is masked to 0..255, and the high
		// byte keeps its sign through the shift, so the cast to short gives the signed sample. The
		// i + 1 bound skips an odd trailing byte.
		for (int i = 0; i + 1 < data.length; i += 2)
			loudest = Math.max(loudest, Math.abs((short) ((data[i] & 255) | (data[i + 1] << 8))));
		// Blocking here instead of returning is what makes the write behave like one to a full
		// device buffer.
		while (held)
			sleep(5);
	};

	@Before
	public void listen() throws Exception {
		player.setAutoMode(BackgroundPlayer.AUTOMODE_OFF);
		// Counters are reset before the listener is added, so no write can land in totals left
		// over from an earlier test.
		written.clear();
		formats.clear();
		loudest = 0;
		ShadowAudioTrack.addAudioDataListener(device);
	}

	@After
	public void stopPlaying() throws Exception {
		// held is cleared before the listener is removed and the player stopped; a write still
		// spinning in the listener would otherwise never return.
		held = false;
		holdAt = 0;
		ShadowAudioTrack.removeAudioDataListener(device);
		player.stop();
	}

	@Test
	public void playAllStreamsThroughTheDecoderAndMovesThroughTheQueue() throws Exception {
		MainContent main = signIn();
		int plays = plays();
		// Holding writes keeps Harbor Lights playing while next and prev are tried, so the short
		// songs cannot end between the checks.
		held = true;
		Fragment songs = OfflineTest.openPlaylist(main, "Road Trip");
		songs.getView().findViewById(R.id.songListInfoGroup).performClick();
		waitFor("Harbor Lights in the player", () -> playing("Harbor Lights") && text(main, R.id.curSong).equals("Harbor Lights"));
		assertEquals("The Velvet Lanterns", text(main, R.id.curArtist));
		assertEquals("Harbor Lights", shadowOf(playerService).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
		waitFor("its PCM", () -> !written.isEmpty());
		// Encoding 2 is AudioFormat.ENCODING_PCM_16BIT.
		assertEquals("44100 Hz, 2 channels, encoding 2", formats.get(0));

		main.findViewById(R.id.next).performClick();
		waitFor("Blue Compass", () -> playing("Blue Compass") && text(main, R.id.curSong).equals("Blue Compass"));
		main.findViewById(R.id.prev).performClick();
		waitFor("Harbor Lights again", () -> playing("Harbor Lights") && text(main, R.id.curSong).equals("Harbor Lights"));

		// the rest of the queue plays out: each song's whole PCM, each play reported to the server
		held = false;
		// The queue counts as played out once the server's play count is five above the value read
		// before playback.
		waitFor("the queue to play out", () -> plays() == plays + 5);
		// Two tracks received exactly 529200 bytes (3 s of PCM) and at least one received 441000
		// (2.5 s), so whole songs were decoded.
		assertEquals(2, Collections.frequency(new ArrayList<Integer>(written.values()), THREE_SECONDS));
		assertTrue(written.containsValue(TWO_AND_A_HALF_SECONDS));
		// A peak above 8000, out of a 32767 full scale, rules out silent or near-silent output.
		assertTrue("the tones are audible", loudest > 8000);
	}

	@Test
	public void seekingRestartsTheStreamAtThePercentage() {
		MainContent main = signIn();
		held = true;
		Fragment songs = OfflineTest.openPlaylist(main, "Road Trip");
		OfflineTest.songList(songs).performItemClick(null, 0, 0);
		waitFor("Harbor Lights", () -> playing("Harbor Lights") && !written.isEmpty());
		// Cleared so the totals below count only PCM written after the seek.
		written.clear();
		SeekBar bar = (SeekBar) main.findViewById(R.id.seekBar);
		// The seek is triggered through the listener's stop-tracking callback with the bar at 50,
		// as when the user lifts a finger there.
		bar.setProgress(50);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		held = false;
		waitFor("the second half to play", () -> !MixTest.call(player::isPlaying) && !written.isEmpty());
		int pcm = Collections.max(written.values());
		// A restart at 50% should leave about half of 529200 bytes on the new track. The 40 to 60%
		// band, 211680 to 317520 bytes, allows for where decoding resumes.
		assertTrue(pcm + " bytes", pcm > THREE_SECONDS * 4 / 10 && pcm < THREE_SECONDS * 6 / 10);
	}

	@Test
	public void thePositionCountsTheMillisecondsPlayed() throws Exception {
		signIn();
		// Writes stop once a track has 264600 bytes (1.5 s), so the position is read while the
		// decoder is frozen.
		holdAt = THREE_SECONDS / 2;
		AG.getInstance().queue(queue(song("Harbor Lights", AccountInfo.getUrlBase() + "stream?fsID=1")), true, null);
		waitFor("half the song", () -> held);
		// Each stereo 16-bit frame is 4 bytes. For example, 264600 bytes make 66150 frames, and
		// 66150 * 1000 / 44100 = 1500 ms, which the player's position must equal exactly.
		long frames = Collections.max(written.values()) / 4;
		assertEquals(frames * 1000 / 44100, (long) MixTest.call(() -> playerService.sp.getCurrentPositionMS()));
	}

	/** The widget host's part: an update for the provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Routes a provider-wide update through the id-based overload, which updates every
			// widget created for that provider.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	@Config(shadows = WidgetHost.class)
	public void theWidgetMediaKeysHeadphonesCallsAndLockScreenDriveThePlayer() throws Exception {
		MainContent main = signIn();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int widget = shadowOf(widgets).createWidget(AGAppWidgetProvider.class, R.layout.ag_app_widget);
		held = true;
		OfflineTest.openPlaylist(main, "Road Trip").getView().findViewById(R.id.songListInfoGroup).performClick();
		waitFor("the playing widget", () -> "Harbor Lights - The Velvet Lanterns".equals(text(shadowOf(widgets).getViewFor(widget), R.id.widgetSongName)));

		shadowOf(widgets).getViewFor(widget).findViewById(R.id.nextButton).performClick();
		// The widget's button starts the player service with an intent. The shadow only records
		// that intent, so it is handed to onStartCommand here.
		runStartedCommands();
		waitFor("the next song", () -> playing("Blue Compass"));

		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
		runStartedCommands();
		waitFor("the previous song", () -> playing("Harbor Lights"));

		// a call pauses and its end resumes; headphones out pauses
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The call-state changes are asserted straight away, with no waiting, so the player's
		// phone listener must react synchronously.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(player.isPaused());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player.isPlaying());
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		runStartedCommands();
		waitFor("the pause", () -> MixTest.call(player::isPaused)
				&& shadowOf(widgets).getViewFor(widget).findViewById(R.id.playButton).getVisibility() == View.VISIBLE);

		// the widget's play; with the lock-screen setting on, the screen turning on shows the player
		shadowOf(widgets).getViewFor(widget).findViewById(R.id.playButton).performClick();
		runStartedCommands();
		waitFor("playing again", () -> MixTest.call(player::isPlaying));
		// The lock-screen setting is turned on before SCREEN_ON is sent; that broadcast is what
		// brings up LockScreenWidget.
		AG.getConfig().setEnableLockscreen(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		LockScreenWidget lock = waitForStarted(LockScreenWidget.class);
		waitFor("the song on the lock screen", () -> text(lock, R.id.curSong).equals("Harbor Lights"));
		lock.findViewById(R.id.unlock).performClick();
		assertTrue(lock.isFinishing());
	}

	@Test
	public void aBrokenStreamIsResumedWhereItBroke() throws Exception {
		signIn();
		List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
		// The proxy listens on the music server's address at a system-chosen port. The URL below
		// names the same host, so the app sends its session cookie there.
		HttpServer breaking = HttpServer.create(new InetSocketAddress(InetAddress.getByName(MusicServer.HOST), 0), 0);
		breaking.createContext("/", ex -> {
			// Forwards each request to the service, passing on the Cookie, Seek-Percent and Range
			// headers when they are present.
			HttpGet get = new HttpGet(AccountInfo.getUrlBase() + ex.getRequestURI().toString().substring(1));
			for (String h : new String[] { "Cookie", "Seek-Percent", "Range" })
				if (ex.getRequestHeaders().getFirst(h) != null)
					get.addHeader(h, ex.getRequestHeaders().getFirst(h));
			// Records each request's Range header, stored as "null" when it is absent, so the
			// first request can be told apart from the resume.
			ranges.add(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
			HttpResponse r = new DefaultHttpClient().execute(get);
			byte[] body = EntityUtils.toByteArray(r.getEntity());
			ex.getResponseHeaders().add("Source-Content-Length", r.getFirstHeader("Source-Content-Length").getValue());
			ex.sendResponseHeaders(200, body.length);
			// the first reply ends early; closing it short fails, and the server drops the connection
			try (OutputStream out = ex.getResponseBody()) {
				// Only the first reply sends half its body after declaring the full length, so the
				// stream breaks midway; later replies send everything.
				out.write(body, 0, ranges.size() == 1 ? body.length / 2 : body.length);
			}
		});
		breaking.start();
		try {
			String url = "http://www.musicservice.example:" + breaking.getAddress().getPort() + "/stream?fsID=1";
			AG.getInstance().queue(queue(song("Harbor Lights", url)), true, null);
			OfflineTest.waitLong("the resumed stream to play out", () -> ranges.size() == 2 && !MixTest.call(player::isPlaying));
			assertEquals("null", ranges.get(0));
			// The resume must ask for bytes from a positive offset to the end, such as
			// bytes=1234-, and never from 0.
			assertTrue(ranges.get(1), ranges.get(1).matches("bytes=[1-9][0-9]*-"));
			// Exactly 529200 bytes on the track shows the resumed half joined the first without
			// losing or repeating PCM.
			assertEquals(THREE_SECONDS, (int) Collections.max(written.values()));
		} finally {
			// stop(0) closes the proxy at once, whether or not the assertions passed.
			breaking.stop(0);
		}
	}

	@Test
	public void aRefusedTrackIsSkippedAndAnUnauthorisedOneAsksToSignInAgain() throws Exception {
		MainContent main = signIn();
		held = true;
		String base = AccountInfo.getUrlBase() + "stream?fsID=";
		// fsID 999 is unknown to the service, so that stream is refused and the player moves on to
		// Harbor Lights.
		AG.getInstance().play("Errors", "0", queue(song("No Such File", base + 999), song("Harbor Lights", base + 1),
				song("Blue Compass", base + 5)), false);
		waitFor("the song after the refused one", () -> playing("Harbor Lights"));
		// The refused song is dropped, so three queued songs become two tracks.
		assertEquals(2, player.getNumTracks());

		// a session the server no longer accepts
		DefaultHttpClient stale = new DefaultHttpClient();
		// A cookie the server will not accept replaces the saved session; the stream request made
		// by the seek then carries it.
		BasicClientCookie cookie = new BasicClientCookie("cookiePassword", "stale");
		cookie.setDomain(".musicservice.example");
		stale.getCookieStore().addCookie(cookie);
		AccountInfo.SaveCookies(app, stale);
		SeekBar bar = (SeekBar) main.findViewById(R.id.seekBar);
		bar.setProgress(50);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		waitFor("the sign-in-again dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& main.getString(R.string.login_again_music).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(!player.isPlaying());
	}

	/**
	 * Every song gets the same artist and album, and pts defaults to 3;
	 * aSongWithNoPlayTimeIsQueuedAndPaused overrides it with 0.
	 */
	static JSONObject song(String title, String url) throws Exception {
		return new JSONObject().put("s", title).put("a", "The Velvet Lanterns").put("al", "Night Harbor").put("url", url).put("pts", 3);
	}

	static ArrayList<PlaylistItem> queue(JSONObject... songs) {
		ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
		for (JSONObject s : songs)
			items.add(Utilities.createPlaylistItem(s));
		return items;
	}

	boolean playing(String title) {
		PlaylistItem cur = MixTest.call(player::getCurrentTrack);
		// False while no track is current, when a different track is current, or when the player
		// is paused or stopped.
		return cur != null && title.equals(cur.getSongName()) && MixTest.call(player::isPlaying);
	}

	/** What the system does with the commands the widget's and the receivers' intents start. */
	void runStartedCommands() {
		// waitFor retries until at least one intent for BackgroundPlayer has been drained and run,
		// with flags 0 and start id 1. Intents started for other services are taken from the queue
		// and dropped.
		waitFor("the commands", () -> {
			Intent next;
			boolean ran = false;
			while ((next = shadowOf(app).getNextStartedService()) != null)
				if (next.getComponent() != null && BackgroundPlayer.class.getName().equals(next.getComponent().getClassName())) {
					playerService.onStartCommand(next, 0, 1);
					ran = true;
				}
			return ran;
		});
	}

	static int plays() {
		// The account's play count as the community profile reports it; an empty numSongs value
		// would make parseInt throw NumberFormatException.
		return Integer.parseInt(SocialTest.community("getProfile=1").optString("numSongs"));
	}

	static String text(Object screen, int id) {
		// Accepts either a View, such as the widget's, or an Activity. A missing view reads as an
		// empty string rather than throwing.
		View v = screen instanceof View ? ((View) screen).findViewById(id) : ((android.app.Activity) screen).findViewById(id);
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt ends the sleep early and is set again on the thread instead of being
			// lost.
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void aSkippedStreamIsDroppedNotDownloadedToItsEnd() throws Exception {
		MainContent main = signIn();
		// half opens once the first half of the song has been sent, skipped once the test has
		// pressed next, and done once the handler has finished, either by sending everything or by
		// failing to write.
		CountDownLatch half = new CountDownLatch(1), skipped = new CountDownLatch(1), done = new CountDownLatch(1);
		boolean[] restSent = new boolean[1];
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getByName(MusicServer.HOST), 0), 0);
		slow.createContext("/", ex -> {
			HttpGet get = new HttpGet(AccountInfo.getUrlBase() + ex.getRequestURI().toString().substring(1));
			get.addHeader("Cookie", ex.getRequestHeaders().getFirst("Cookie"));
			HttpResponse r = new DefaultHttpClient().execute(get);
			byte[] body = EntityUtils.toByteArray(r.getEntity());
			ex.getResponseHeaders().add("Source-Content-Length", r.getFirstHeader("Source-Content-Length").getValue());
			ex.sendResponseHeaders(200, body.length);
			// a slow network: half the song, then the rest a piece at a time once the user has skipped it
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body, 0, body.length / 2);
				out.flush();
				half.countDown();
				// Waits up to 15 s for the skip, then sends the rest in 1000-byte pieces 20 ms
				// apart. A closed connection makes a write throw, which leaves restSent false.
				skipped.await(15, TimeUnit.SECONDS);
				for (int i = body.length / 2; i < body.length; i += 1000, sleep(20)) {
					out.write(body, i, Math.min(1000, body.length - i));
					out.flush();
				}
				restSent[0] = true;
			} catch (IOException | InterruptedException e) {
				// the player dropped the connection
			} finally {
				done.countDown();
			}
		});
		slow.start();
		try {
			String url = "http://www.musicservice.example:" + slow.getAddress().getPort() + "/stream?fsID=1";
			AG.getInstance().queue(queue(song("Harbor Lights", url), song("Blue Compass", AccountInfo.getUrlBase() + "stream?fsID=5")), true, null);
			waitFor("half of Harbor Lights", () -> half.getCount() == 0 && playing("Harbor Lights"));
			main.findViewById(R.id.next).performClick();
			skipped.countDown();
			assertTrue(done.await(15, TimeUnit.SECONDS));
			assertFalse("the rest of the skipped song was downloaded", restSent[0]);
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void aPlayIsSentToTheServiceOnceNotAgainOnEachReconnect() throws Exception {
		signIn();
		held = true;
		ServiceConnection conn = shadowOf(app).getBoundServiceConnections().get(0);
		ComponentName name = new ComponentName(app, BackgroundPlayer.class);
		String base = AccountInfo.getUrlBase() + "stream?fsID=";
		// a play asked for while the service is away is sent once it is back
		conn.onServiceDisconnected(name);
		AG.getInstance().play(null, null, queue(song("Harbor Lights", base + 1), song("Blue Compass", base + 5)), false);
		conn.onServiceConnected(name, player.asBinder());
		waitFor("Harbor Lights", () -> playing("Harbor Lights"));
		player.next();
		// A second reconnect must not replay that earlier play; if it did, the current track would
		// go back to Harbor Lights.
		conn.onServiceDisconnected(name);
		conn.onServiceConnected(name, player.asBinder());
		assertEquals("Blue Compass", player.getCurrentTrack().getSongName());
	}

	@Test
	public void aSongTakenFromTheRandomsIsStartedOnce() throws Exception {
		MainContent main = signIn();
		held = true;
		// The random tracks must be loaded before random mode can start one of them.
		waitFor("the randoms", () -> !playerService.randomTracks.isEmpty());
		main.findViewById(R.id.randomMode).performClick();
		assertTrue(player.isPlaying());
		// playedSongs holding only 0 shows the track was started once, not twice.
		assertEquals(Arrays.asList(0), playerService.playedSongs);
	}

	@Test
	public void aSongWithNoPlayTimeIsQueuedAndPaused() throws Exception {
		MainContent main = signIn();
		held = true;
		// With pts set to 0 the song must still queue and play, and the play/pause button must
		// then be able to pause it.
		AG.getInstance().queue(queue(song("Harbor Lights", AccountInfo.getUrlBase() + "stream?fsID=1").put("pts", 0)), true, null);
		waitFor("Harbor Lights", () -> playing("Harbor Lights"));
		main.findViewById(R.id.playPause).performClick();
		assertTrue(player.isPaused());
	}

	@Test
	public void thePlayersButtonsMenuAndOfflineModeWaitForThePlayerService() throws Exception {
		// as before the app's connection to the player service is made
		InlinePlayerFragment.Initialize(app, null);
		try {
			MainContent main = signIn();
			for (int id : new int[] { R.id.shuffleAll, R.id.loopAll, R.id.suggestMode, R.id.randomMode })
				main.findViewById(id).performClick();
			SeekBar bar = (SeekBar) main.findViewById(R.id.seekBar);
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
			RoboMenu menu = new RoboMenu(main);
			// The options menu is created and prepared as the system would do it before item 28,
			// the switch to offline mode, is picked.
			main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
			main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
			main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(28));
			waitForStarted(Splash.class);
			MainContent offline = waitForStarted(MainContent.class);
			// In offline mode the suggest-mode control is gone from the layout.
			assertEquals(View.GONE, offline.findViewById(R.id.suggestMode).getVisibility());
		} finally {
			// Restores the player and online mode for the tests that follow, even when an
			// assertion above failed.
			InlinePlayerFragment.Initialize(app, player);
			AccountInfo.setOfflineMode(false);
		}
	}
}
