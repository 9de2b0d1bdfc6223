package com.velvelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.velvelix.fragments.PlaylistsFragment;
import com.velvelix.offline.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** Pinning songs for offline use, their download, and offline mode. */
public class OfflineTest extends AppTestCase {
	/**
	 * The name is looked up in column 2 of the online Playlists page's cursor and in column 1 of
	 * the offline Playlists page's cursor.
	 */
	static final String PLAYLIST = "Recently Added Songs";

	/** A queue left playing would go on counting plays into the next test's sign-in. */
	@After
	public void forgetTheAccount() throws Exception {
		player.stop();
		AddonTest.forget(app);
	}

	@Test
	public void pinningWithoutTheAddonOffersTheAddons() throws Exception {
		// Storage is mounted, so the dialog can only come from the missing add-on and not from the
		// SD-card refusal tested further down.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainContent main = AddonTest.signInNewUser(this);
		Fragment songs = openPlaylist(main, PLAYLIST);
		contextItem(main, songs, songList(songs), 0, 23);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.premium_addon_required_text), shadowOf(dialog).getMessage().toString());
		// The refusal queues nothing, so the song is still in DL_STATE_NONE.
		assertEquals(DownloadManager.DL_STATE_NONE, manager().getDownloadStateBlocking(fsID(songs, 0)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(waitForStarted(AddonExplorer.class));
	}

	@Test
	public void pinnedSongDownloadsOnWifiAndUnpins() throws Exception {
		// The test starts on the mobile network so that the pinned song is held back until wifi
		// comes.
		MainContent main = signInWithOfflineAddon(Environment.MEDIA_MOUNTED, ConnectivityManager.TYPE_MOBILE);
		Fragment songs = openPlaylist(main, PLAYLIST);
		ListView lv = songList(songs);
		long fsID = fsID(songs, 0);
		contextItem(main, songs, lv, 0, 23);
		// Wifi-only downloads (the default setting): on the mobile network the song waits.
		waitLong("the need-wifi notice", () -> R.string.dlmgr_need_wifi == notice());
		assertEquals(DownloadManager.DL_STATE_PENDING, manager().getDownloadStateBlocking(fsID));
		assertEquals(R.drawable.more_pending, rowIcon(lv, 0));
		// Setting the shadow's network only changes what ConnectivityManager reports. The
		// broadcast on the next line is what the app hears.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitLong("the download", () -> manager().getDownloadStateBlocking(fsID) == DownloadManager.DL_STATE_DOWNLOADED);
		waitLong("the finished notice", () -> R.string.dlmgr_finished == notice());
		assertEquals(R.drawable.more_pinned, rowIcon(lv, 0));
		// The downloaded file is compared byte for byte with the server's audio, so the download
		// must store it unchanged.
		File file = manager().getFileForPlayback(fsID);
		assertTrue(file.getName().endsWith(".ogg"));
		assertArrayEquals(serverAudio(fsID), Files.readAllBytes(file.toPath()));
		// dl_stats_downloaded is a format taking the count. It is 1 here because only row 0 was
		// pinned.
		assertTrue(stats(main).contains(String.format(app.getString(R.string.dl_stats_downloaded), 1)));
		// Unpin from the same menu: the row and the file go.
		contextItem(main, songs, lv, 0, 25);
		waitFor("the unpin", () -> manager().getDownloadStateBlocking(fsID) == DownloadManager.DL_STATE_NONE && !file.exists());
		assertEquals(R.drawable.more, rowIcon(lv, 0));
	}

	@Test
	public void downloadAnswered403IsMarkedFailed() throws Exception {
		MainContent main = signInWithOfflineAddon(Environment.MEDIA_MOUNTED, ConnectivityManager.TYPE_WIFI);
		// A song the service has no file for (fsID unknown to it): the download is answered 403.
		ArrayList<PlaylistItem> gone = new ArrayList<PlaylistItem>();
		// The last argument is the fsID that the state is read back by. The other fields are not
		// checked.
		gone.add(new PlaylistItem(0, "a", "Gone", "al", "g", "", "", true, false, false, "", 3, 0, "", 987654321L));
		manager().queueItems(main, gone, null);
		// The 403 must end in DL_STATE_DECODE_ERROR, which is the state the stats count as failed.
		waitLong("the failed state", () -> manager().getDownloadStateBlocking(987654321L) == DownloadManager.DL_STATE_DECODE_ERROR);
		assertTrue(stats(main).contains(String.format(app.getString(R.string.dl_stats_failed), 1)));
		// A failed download leaves nothing to play, so no file is returned for it.
		assertNull(manager().getFileForPlayback(987654321L));
	}

	@Test
	public void pinningWithoutAnSdCardIsRefused() throws Exception {
		// The add-on is bought, so the refusal can only come from the removed storage.
		MainContent main = signInWithOfflineAddon(Environment.MEDIA_REMOVED, ConnectivityManager.TYPE_WIFI);
		Fragment songs = openPlaylist(main, PLAYLIST);
		contextItem(main, songs, songList(songs), 0, 23);
		assertEquals(app.getString(R.string.need_sd_card), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(DownloadManager.DL_STATE_NONE, manager().getDownloadStateBlocking(fsID(songs, 0)));
	}

	@Test
	public void pinnedPlaylistPlaysInOfflineMode() throws Exception {
		// The host's media framework: any local file the app hands MediaPlayer is 3 s long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		MainContent main = signInWithOfflineAddon(Environment.MEDIA_MOUNTED, ConnectivityManager.TYPE_WIFI);
		// Pin the whole playlist from the Playlists page.
		ListView lists = list(page(main, 0));
		// The adapter is set after the page appears, so the test waits for both the adapter and
		// the named row.
		waitFor("the playlists", () -> lists.getAdapter() != null && row(lists, PLAYLIST, 2) >= 0);
		contextItem(main, page(main, 0), lists, row(lists, PLAYLIST, 2), 23);
		// Pinning queues songs one after another. A count alone could pass mid-queue, so this also
		// waits for nothing downloading and 0 pending.
		waitLong("the downloads", () -> manager().getNumTotalDownloads() > 1 && manager().getCurrentlyDownloadingFSID() == 0
				&& stats(main).contains(String.format(app.getString(R.string.dl_stats_pending), 0)));
		// This count is compared later with the offline list's rows and with the stats dialog.
		int pinned = manager().getNumTotalDownloads();

		// Go offline from the player's menu: Splash's GO_OFFLINE path opens the offline pages.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(28));
		// Splash comes first and then MainContent. Both are waited for, in that order.
		waitForStarted(Splash.class);
		MainContent offline = waitForStarted(MainContent.class);
		assertTrue(AccountInfo.isOfflineMode());
		// The Artists page lists the pinned songs' artists; one opens its songs.
		ListView artists = list(page(offline, 1));
		// The artist's name is column 1 of the artists cursor; the song cursor below holds the
		// artist in column 3.
		String artist = ((Cursor) artists.getItemAtPosition(0)).getString(1);
		artists.performItemClick(null, 0, 0);
		waitFor("the artist's songs", () -> content(offline) instanceof OfflineArtistFragment);
		assertEquals(artist, ((Cursor) songList(content(offline)).getItemAtPosition(0)).getString(3));
		offline.onBackPressed();

		Fragment playlists = page(offline, 0);
		assertTrue(playlists instanceof OfflinePlaylistsFragment);
		ListView lv = list(playlists);
		// Offline playlist rows hold the name in column 1, unlike the online page's column 2.
		lv.performItemClick(null, row(lv, PLAYLIST, 1), 0);
		waitFor("the offline playlist", () -> content(offline) instanceof OfflinePlaylistFragment);
		Fragment songs = content(offline);
		ListView songList = songList(songs);
		// Every pinned song came from this playlist, so its offline list shows all of them.
		assertEquals(pinned, songList.getCount());
		assertEquals(R.drawable.more_pinned, rowIcon(songList, 0));

		// Tap a song: the player plays the downloaded file (AndroidPlayer marks it playing).
		long first = ((Cursor) songList.getItemAtPosition(0)).getLong(1);
		songList.performItemClick(null, 0, 0);
		waitFor("the offline song to play", () -> manager().getDownloadStateBlocking(first) == DownloadManager.DL_STATE_PLAYING);

		// Offline stats from the player's menu.
		offline.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(29));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains(String.format(app.getString(R.string.dl_stats_downloaded), pinned)));

		// Unpin a song from the offline list, then the whole playlist from the Playlists page.
		long second = ((Cursor) songList.getItemAtPosition(1)).getLong(1);
		contextItem(offline, songs, songList, 1, 25);
		// The row count must drop by one as well, so the offline list has been requeried and not
		// just the state changed.
		waitFor("the song unpinned", () -> manager().getDownloadStateBlocking(second) == DownloadManager.DL_STATE_NONE
				&& songList.getCount() == pinned - 1);
		contextItem(offline, playlists, lv, row(lv, PLAYLIST, 1), 26);
		// The playlist row must be gone and no downloads left: unpinning the playlist removes its
		// remaining pinned songs.
		waitFor("the playlist unpinned", () -> row(list(playlists), PLAYLIST, 1) < 0 && manager().getNumTotalDownloads() == 0);

		// Online again: Splash signs in and the library pages come back.
		offline.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(27));
		waitForStarted(Splash.class);
		MainContent online = waitForStarted(MainContent.class);
		assertFalse(AccountInfo.isOfflineMode());
		assertTrue(page(online, 0) instanceof PlaylistsFragment);
	}

	@Test
	public void unpinAllOnAnAlbumRowUnpinsItsSongsNotYetDownloaded() throws Exception {
		// Wifi-only downloads on the mobile network: the pinned songs stay pending.
		MainContent main = signInWithOfflineAddon(Environment.MEDIA_MOUNTED, ConnectivityManager.TYPE_MOBILE);
		openPlaylist(main, PLAYLIST);
		ListView lists = list(page(main, 0));
		contextItem(main, page(main, 0), lists, row(lists, PLAYLIST, 2), 23);
		// The test waits on fsID 3, one of the songs the album check below expects to be pending.
		waitLong("the pinned songs", () -> manager().getDownloadStateBlocking(3) == DownloadManager.DL_STATE_PENDING);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(28));
		waitForStarted(Splash.class);
		MainContent offline = waitForStarted(MainContent.class);
		((android.support.v4.view.ViewPager) offline.findViewById(R.id.pager)).setCurrentItem(2, false);
		// The albums are page 2 of the pager. Their fragment and its view exist only after the
		// pager has moved there.
		waitFor("the albums", () -> page(offline, 2) != null && page(offline, 2).getView() != null);
		ListView albums = list(page(offline, 2));
		// The album name is in column 1 of the offline albums cursor.
		contextItem(offline, page(offline, 2), albums, row(albums, "Night Harbor", 1), 26);
		waitFor("the album unpinned", () -> row(list(page(offline, 2)), "Night Harbor", 1) < 0);
		// fsIDs 1 to 3 must be unpinned while 4 stays pending, so the unpin reached only that
		// album's songs.
		for (long fsID = 1; fsID <= 3; fsID++)
			assertEquals(DownloadManager.DL_STATE_NONE, manager().getDownloadStateBlocking(fsID));
		assertEquals(DownloadManager.DL_STATE_PENDING, manager().getDownloadStateBlocking(4));
	}

	@Test
	public void aSongUnpinnedWhileItPlaysIsRemovedAfterPlayback() throws Exception {
		MainContent main = signInWithOfflineAddon(Environment.MEDIA_MOUNTED, ConnectivityManager.TYPE_WIFI);
		// the playlist's last song, so nothing plays after it
		Fragment pinned = pinned(main, 7);
		ListView songs = songList(pinned);
		long fsID = fsID(pinned, 7);
		// The file is taken while the song is still pinned, so the test can watch it go.
		File file = manager().getFileForPlayback(fsID);
		songs.performItemClick(null, 7, 0);
		waitFor("the song to play", () -> manager().getDownloadStateBlocking(fsID) == DownloadManager.DL_STATE_PLAYING);
		contextItem(main, pinned, songs, 7, 25);
		// Both conditions must hold: the file goes only once playback has ended.
		waitFor("the playback to end and the file to go", () -> !MixTest.call(player::isPlaying) && !file.exists());
	}

	@Test
	public void aPrefetchedSongNeverPlayedIsNoLongerMarkedPlaying() throws Exception {
		MainContent main = signInWithOfflineAddon(Environment.MEDIA_MOUNTED, ConnectivityManager.TYPE_WIFI);
		// Only rows 0 and 1 are pinned. The tap on row 2 below replaces the queue.
		Fragment pinned = pinned(main, 0, 1);
		ListView songs = songList(pinned);
		long second = fsID(pinned, 1);
		// Play All: the first song plays and the second is prefetched; then a tap on the third
		pinned.getView().findViewById(R.id.songListInfoGroup).performClick();
		// A prefetched song is marked DL_STATE_PLAYING before it actually plays.
		waitFor("the next song prefetched", () -> manager().getDownloadStateBlocking(second) == DownloadManager.DL_STATE_PLAYING);
		songs.performItemClick(null, 2, 0);
		// The prefetched song must return to DL_STATE_DOWNLOADED once the new queue no longer
		// holds it.
		waitFor("the prefetched song released", () -> manager().getDownloadStateBlocking(second) == DownloadManager.DL_STATE_DOWNLOADED);
	}

	@Test
	public void splashWithoutNetworkLaunchesOffline() {
		// With no active network info, Splash sees no network at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Splash splash = start(Splash.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_network_error), shadowOf(dialog).getMessage().toString());
		// The neutral button is the one that goes on in offline mode.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitForStarted(Splash.class);
		assertTrue(splash.isFinishing());
		MainContent main = waitForStarted(MainContent.class);
		assertTrue(AccountInfo.isOfflineMode());
		assertTrue(page(main, 0) instanceof OfflinePlaylistsFragment);
	}

	/* Helpers */

	/** The playlist's songs with those rows pinned and downloaded; any local file plays for 3 s. */
	static Fragment pinned(MainContent main, int... rows) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Fragment songs = openPlaylist(main, PLAYLIST);
		for (int row : rows)
			contextItem(main, songs, songList(songs), row, 23);
		// The test waits until the count equals the number of rows pinned, one download each.
		waitLong("the downloads", () -> manager().getNumTotalDownloads() == rows.length);
		return songs;
	}

	/** A new account that bought the offline add-on, with the given storage state and network. */
	MainContent signInWithOfflineAddon(String storage, int network) throws Exception {
		ShadowEnvironment.setExternalStorageState(storage);
		setNetwork(network);
		MainContent main = AddonTest.signInNewUser(this);
		AddonTest.buyAddon(this, main, 0).finish();
		return main;
	}

	/** Downloads run on the app's own threads: on a loaded machine they may need longer than waitFor gives. */
	static void waitLong(String what, java.util.function.BooleanSupplier condition) {
		// This gives up to three waitFor rounds. The loop stops as soon as the condition holds.
		for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) {
			try {
				waitFor(what, condition);
			} catch (AssertionError e) {
				// The first two timeouts are swallowed; only the third is rethrown.
				if (i == 2)
					throw e;
			}
		}
	}

	static DownloadManager manager() {
		return AG.getInstance().getDownloadManager();
	}

	static java.util.List<String> stats(FragmentActivity a) {
		return manager().getDownloadStatsBlocking(a);
	}

	static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) AG.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** The title of the download manager's notification, as a string resource id. */
	int notice() {
		// Returns -1 when there is no such notification or when its title is neither of the two
		// notices.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
		for (int id : new int[] { R.string.dlmgr_need_wifi, R.string.dlmgr_finished })
			if (n != null && app.getString(id).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				return id;
		return -1;
	}

	static Fragment page(FragmentActivity a, int i) {
		// This is the tag FragmentPagerAdapter gives each page: "android:switcher:<pager
		// id>:<position>".
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
	}

	static Fragment content(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.contentHolder);
	}

	static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(R.id.simple_list);
	}

	/** Taps the playlist on the Playlists page; its songs open in MainContent's content area. */
	static Fragment openPlaylist(MainContent main, String name) {
		// A one-element array lets the lambda keep the list it found.
		ListView[] lv = new ListView[1];
		// The && chain short-circuits. Each lookup runs only once the one before it is non-null.
		waitFor("the playlists", () -> page(main, 0) != null && page(main, 0).getView() != null
				&& (lv[0] = list(page(main, 0))) != null && lv[0].getAdapter() != null && row(lv[0], name, 2) >= 0);
		lv[0].performItemClick(null, row(lv[0], name, 2), 0);
		waitFor("the songs", () -> content(main) != null && content(main).getView() != null
				&& content(main).getView().findViewById(R.id.songListSongs) != null);
		return content(main);
	}

	/** The list position of the row whose cursor holds the name in the given column. */
	static int row(ListView lv, String name, int column) {
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = lv.getItemAtPosition(i);
			if (o instanceof Cursor && name.equals(((Cursor) o).getString(column)))
				return i;
		}
		return -1;
	}

	static ListView songList(Fragment f) {
		return (ListView) f.getView().findViewById(R.id.songListSongs);
	}

	static long fsID(Fragment songs, int pos) throws Exception {
		return ((org.json.JSONObject) songList(songs).getAdapter().getItem(pos)).getLong("fsID");
	}

	static int rowIcon(ListView lv, int pos) {
		// A fresh row view is built, so the icon shows the current pin state and not that of a
		// recycled view.
		View row = lv.getAdapter().getView(pos, null, lv);
		// The resource id of the drawable set on the button, compared against R.drawable ids.
		return shadowOf(((ImageButton) row.findViewById(R.id.addButton)).getDrawable()).getCreatedFromResId();
	}

	/** What the system does on a long press and a pick from the context menu. */
	static void contextItem(FragmentActivity a, Fragment f, ListView lv, int pos, int itemId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv, pos, lv.getItemIdAtPosition(pos));
		menu.setCurrentMenuInfo(info);
		f.onCreateContextMenu(menu, lv, info);
		// Fails with the item id when the fragment did not offer that item for the row.
		assertNotNull("menu item " + itemId, menu.findItem(itemId));
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(itemId));
	}

	/** The song's audio file in the stand-in's data. */
	static byte[] serverAudio(long fsID) throws Exception {
		Path dir = Paths.get("stubs/server/data");
		// The file is tab-separated, with the fsID in column 0 and the audio file name in column
		// 7.
		for (String line : Files.readAllLines(dir.resolve("songs.tsv")))
			if (line.startsWith(fsID + "\t"))
				return Files.readAllBytes(dir.resolve("audio").resolve(line.split("\t")[7]));
		throw new AssertionError("no song " + fsID);
	}

	@Test
	public void pinningAChangedPlaylistAgainUnpinsTheSongItDropped() throws Exception {
		MainContent main = signInWithOfflineAddon(Environment.MEDIA_MOUNTED, ConnectivityManager.TYPE_WIFI);
		// The playlist is first saved with songs 1 and 2, then saved again with song 1 only before
		// the second pin.
		String pls = savePlaylist(main, null, 1, 2);
		pinPlaylist(main, pls);
		waitLong("the downloads", () -> manager().getNumTotalDownloads() == 2);
		savePlaylist(main, pls, 1);
		pinPlaylist(main, pls);
		// No wait is needed: pinPlaylist returns only after the queue callback has run.
		assertEquals(DownloadManager.DL_STATE_NONE, manager().getDownloadStateBlocking(2));
		assertEquals(DownloadManager.DL_STATE_DOWNLOADED, manager().getDownloadStateBlocking(1));
	}

	@Test
	public void offlineListsFilteredOrLongPressedOnTheAllSongsRow() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(Splash.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitForStarted(Splash.class);
		MainContent main = waitForStarted(MainContent.class);
		waitFor("the pages", () -> page(main, 1) != null && page(main, 1).getView() != null && page(main, 0).getView() != null);
		// A long press on the playlists' "all offline songs" row opens no menu.
		ListView playlists = list(page(main, 0));
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		// Row 0 is the "all offline songs" row.
		page(main, 0).onCreateContextMenu(menu, playlists, new AdapterView.AdapterContextMenuInfo(playlists, 0, playlists.getItemIdAtPosition(0)));
		assertEquals(0, menu.size());
		// Typing in the artists' filter: the activity manages the new cursor (released with the
		// screen, requeried when it comes back) in place of the old one, which the swap closed.
		ListView artists = list(page(main, 1));
		android.widget.CursorAdapter adapter = (android.widget.CursorAdapter) artists.getAdapter();
		Cursor all = adapter.getCursor();
		// The filter runs off the main thread, so the new cursor is waited for rather than read at
		// once.
		artists.setFilterText("x");
		waitFor("the filtered artists", () -> adapter.getCursor() != all);
		// The old cursor is closed by the swap and is no longer managed, so it is not requeried
		// later.
		assertTrue(all.isClosed());
		assertTrue(shadowOf(main).getManagedCursors().contains(adapter.getCursor()));
		assertFalse(shadowOf(main).getManagedCursors().contains(all));
	}

	/** Saves the account's playlist "Two" (a new one when plsID is null) with the songs; returns its id. */
	static String savePlaylist(MainContent main, String plsID, Integer... songs) {
		org.json.JSONObject[] reply = new org.json.JSONObject[1];
		// The reply reaches the test through a Handler on the main looper, which waitFor runs.
		Utilities.doSavePlaylist(main, "Two", new ArrayList<Integer>(java.util.Arrays.asList(songs)), new ArrayList<Integer>(), 6,
				plsID, new android.os.Handler(android.os.Looper.getMainLooper(), m -> (reply[0] = (org.json.JSONObject) m.obj) != null));
		waitFor("the playlist saved", () -> reply[0] != null);
		// Returns "" when the reply has no playlistID.
		return reply[0].optString("playlistID");
	}

	/** Pins the playlist as the Playlists page's "pin all" does, and waits until it is queued. */
	static void pinPlaylist(MainContent main, String plsID) {
		boolean[] done = new boolean[1];
		// The callback marks the queueing done. waitLong allows for the playlist fetch from the
		// server.
		manager().fetchAndQueuePlaylist(main, plsID, "Two", "getPlaylistSongs=" + plsID, false, () -> done[0] = true);
		waitLong("the playlist queued", () -> done[0]);
	}
}
