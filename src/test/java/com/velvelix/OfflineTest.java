package com.velvelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import com.velvelix.offline.DownloadManager;
import com.velvelix.offline.OfflineArtistFragment;
import com.velvelix.offline.OfflinePlaylistFragment;
import com.velvelix.offline.OfflinePlaylistsFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Pinning songs for offline use, their download, and offline mode.
 */
public class OfflineTest extends AppTestCase {
	static final String PLAYLIST = "Recently Added Songs";

	/**
	 * The system's part: AG binds the player service while the application is created, before
	 * AppTestCase registers its binding, so Robolectric would connect PlayerConn to nothing. Here
	 * Robolectric binds the manifest's service for real, as the system does.
	 */
	@BeforeClass
	public static void bindRealServices() {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@After
	public void forgetTheAccount() {
		AddonTest.forget(app);
	}

	@AfterClass
	public static void stopBindingRealServices() {
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void pinningWithoutTheAddonOffersTheAddons() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainContent main = AddonTest.signInNewUser(this);
		Fragment songs = openPlaylist(main, PLAYLIST);
		contextItem(main, songs, songList(songs), 0, 23);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.premium_addon_required_text), shadowOf(dialog).getMessage().toString());
		assertEquals(DownloadManager.DL_STATE_NONE, manager().getDownloadStateBlocking(fsID(songs, 0)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(waitForStarted(AddonExplorer.class));
	}

	@Test
	public void pinnedSongDownloadsOnWifiAndUnpins() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		MainContent main = AddonTest.signInNewUser(this);
		AddonTest.buyAddon(this, main, 0).finish();
		Fragment songs = openPlaylist(main, PLAYLIST);
		ListView lv = songList(songs);
		long fsID = fsID(songs, 0);
		contextItem(main, songs, lv, 0, 23);
		// Wifi-only downloads (the default setting): on the mobile network the song waits.
		waitFor("the need-wifi notice", () -> R.string.dlmgr_need_wifi == notice());
		assertEquals(DownloadManager.DL_STATE_PENDING, manager().getDownloadStateBlocking(fsID));
		assertEquals(R.drawable.more_pending, rowIcon(lv, 0));
		setNetwork(ConnectivityManager.TYPE_WIFI);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the download", () -> manager().getDownloadStateBlocking(fsID) == DownloadManager.DL_STATE_DOWNLOADED);
		waitFor("the finished notice", () -> R.string.dlmgr_finished == notice());
		assertEquals(R.drawable.more_pinned, rowIcon(lv, 0));
		File file = manager().getFileForPlayback(fsID);
		assertTrue(file.getName().endsWith(".ogg"));
		assertArrayEquals(serverAudio(fsID), Files.readAllBytes(file.toPath()));
		assertTrue(manager().getDownloadStatsBlocking(main).contains(
				String.format(app.getString(R.string.dl_stats_downloaded), 1)));
		// Unpin from the same menu: the row and the file go.
		contextItem(main, songs, lv, 0, 25);
		waitFor("the unpin", () -> manager().getDownloadStateBlocking(fsID) == DownloadManager.DL_STATE_NONE);
		waitFor("the file to go", () -> !file.exists());
		assertEquals(R.drawable.more, rowIcon(lv, 0));
	}

	@Test
	public void downloadAnswered403IsMarkedFailed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		MainContent main = AddonTest.signInNewUser(this);
		AddonTest.buyAddon(this, main, 0).finish();
		// A song the service has no file for (fsID unknown to it): the download is answered 403.
		ArrayList<PlaylistItem> gone = new ArrayList<PlaylistItem>();
		gone.add(new PlaylistItem(0, "a", "Gone", "al", "g", "", "", true, false, false, "", 3, 0, "", 987654321L));
		manager().queueItems(main, gone, null);
		waitFor("the failed state", () -> manager().getDownloadStateBlocking(987654321L) == DownloadManager.DL_STATE_DECODE_ERROR);
		assertTrue(manager().getDownloadStatsBlocking(main).contains(
				String.format(app.getString(R.string.dl_stats_failed), 1)));
		assertEquals(null, manager().getFileForPlayback(987654321L));
	}

	@Test
	public void pinningWithoutAnSdCardIsRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainContent main = AddonTest.signInNewUser(this);
		AddonTest.buyAddon(this, main, 0).finish();
		Fragment songs = openPlaylist(main, PLAYLIST);
		contextItem(main, songs, songList(songs), 0, 23);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.need_sd_card), shadowOf(dialog).getMessage().toString());
		assertEquals(DownloadManager.DL_STATE_NONE, manager().getDownloadStateBlocking(fsID(songs, 0)));
	}

	@Test
	public void pinnedPlaylistPlaysInOfflineMode() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// The host's media framework: any local file the app hands MediaPlayer is 3 s long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		MainContent main = AddonTest.signInNewUser(this);
		AddonTest.buyAddon(this, main, 0).finish();
		// Pin the whole playlist from the Playlists page.
		Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		ListView lists = (ListView) page.getView().findViewById(R.id.simple_list);
		waitFor("the playlists", () -> lists.getAdapter() != null && row(lists, PLAYLIST, 2) >= 0);
		contextItem(main, page, lists, row(lists, PLAYLIST, 2), 23);
		waitFor("the downloads", () -> manager().getNumTotalDownloads() > 1 && manager().getDownloadStatsBlocking(main)
				.contains(String.format(app.getString(R.string.dl_stats_pending), 0))
				&& manager().getCurrentlyDownloadingFSID() == 0);
		int pinned = manager().getNumTotalDownloads();

		// Go offline from the player's menu: Splash's GO_OFFLINE path opens the offline pages.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(28));
		waitForStarted(Splash.class);
		MainContent offline = waitForStarted(MainContent.class);
		assertTrue(AccountInfo.isOfflineMode());
		Fragment playlists = offline.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		assertTrue(playlists instanceof OfflinePlaylistsFragment);
		// The Artists page lists the pinned songs' artists; one opens its songs.
		Fragment artists = offline.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		ListView artistList = (ListView) artists.getView().findViewById(R.id.simple_list);
		assertTrue(artistList.getCount() > 0);
		String artist = ((Cursor) artistList.getItemAtPosition(0)).getString(1);
		artistList.performItemClick(null, 0, 0);
		waitFor("the artist's songs", () -> offline.getSupportFragmentManager()
				.findFragmentById(R.id.contentHolder) instanceof OfflineArtistFragment);
		ListView artistSongs = songList(offline.getSupportFragmentManager().findFragmentById(R.id.contentHolder));
		assertTrue(artistSongs.getCount() > 0);
		assertEquals(artist, ((Cursor) artistSongs.getItemAtPosition(0)).getString(3));
		offline.onBackPressed();

		ListView lv = (ListView) playlists.getView().findViewById(R.id.simple_list);
		assertTrue(row(lv, PLAYLIST, 1) > 0);
		lv.performItemClick(null, row(lv, PLAYLIST, 1), 0);
		waitFor("the offline playlist", () -> offline.getSupportFragmentManager()
				.findFragmentById(R.id.contentHolder) instanceof OfflinePlaylistFragment);
		Fragment songs = offline.getSupportFragmentManager().findFragmentById(R.id.contentHolder);
		ListView songList = songList(songs);
		assertEquals(pinned, songList.getCount());
		assertEquals(R.drawable.more_pinned, rowIcon(songList, 0));

		// Tap a song: the player plays the downloaded file (AndroidPlayer marks it playing).
		long first = ((Cursor) songList.getItemAtPosition(0)).getLong(1);
		songList.performItemClick(null, 0, 0);
		waitFor("the offline song to play", () -> manager().getDownloadStateBlocking(first) == DownloadManager.DL_STATE_PLAYING);

		// Offline stats from the player's menu.
		offline.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(29));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains(String.format(app.getString(R.string.dl_stats_downloaded), pinned)));

		// Unpin another song from the offline list.
		long second = ((Cursor) songList.getItemAtPosition(1)).getLong(1);
		contextItem(offline, songs, songList, 1, 25);
		waitFor("the unpin", () -> manager().getDownloadStateBlocking(second) == DownloadManager.DL_STATE_NONE
				&& songList.getCount() == pinned - 1);

		// Online again: Splash signs in and the library pages come back.
		offline.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(27));
		waitForStarted(Splash.class);
		MainContent online = waitForStarted(MainContent.class);
		assertTrue(!AccountInfo.isOfflineMode());
		assertTrue(online.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
				instanceof com.velvelix.fragments.PlaylistsFragment);
	}

	@Test
	public void splashWithoutNetworkLaunchesOffline() {
		AccountInfo.setOfflineMode(false);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Splash splash = start(Splash.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_network_error), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitForStarted(Splash.class);
		assertTrue(splash.isFinishing());
		MainContent main = waitForStarted(MainContent.class);
		assertTrue(AccountInfo.isOfflineMode());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
				instanceof OfflinePlaylistsFragment);
		AccountInfo.setOfflineMode(false);
	}

	@Test
	public void downloadWaitsWhileTheCardHasNoSpace() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A card whose free space reads 0 (File.getUsableSpace of a path that cannot exist).
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(File.createTempFile("card", null).getPath(), "card"));
		setNetwork(ConnectivityManager.TYPE_WIFI);
		MainContent main = AddonTest.signInNewUser(this);
		AddonTest.buyAddon(this, main, 0).finish();
		Fragment songs = openPlaylist(main, PLAYLIST);
		contextItem(main, songs, songList(songs), 0, 23);
		waitFor("the need-space notice", () -> R.string.dlmgr_need_space == notice());
		assertEquals(DownloadManager.DL_STATE_PENDING, manager().getDownloadStateBlocking(fsID(songs, 0)));
	}

	/* Helpers */

	static DownloadManager manager() {
		return AG.getInstance().getDownloadManager();
	}

	static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) AG.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** The title of the download manager's notification, as a string resource id. */
	int notice() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(101);
		if (n == null)
			return 0;
		String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
		for (int id : new int[] { R.string.dlmgr_need_wifi, R.string.dlmgr_finished, R.string.dlmgr_downloading,
				R.string.dlmgr_need_space, R.string.dlmgr_finished_err })
			if (app.getString(id).equals(title))
				return id;
		return -1;
	}

	/** Taps the playlist on the Playlists page; its songs open in MainContent's content area. */
	static Fragment openPlaylist(MainContent main, String name) {
		Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		ListView lv = (ListView) page.getView().findViewById(R.id.simple_list);
		waitFor("the playlists", () -> lv.getAdapter() != null && row(lv, name, 2) >= 0);
		lv.performItemClick(null, row(lv, name, 2), 0);
		waitFor("the songs", () -> {
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.contentHolder);
			return f != null && f.getView() != null && f.getView().findViewById(R.id.songListSongs) != null;
		});
		return main.getSupportFragmentManager().findFragmentById(R.id.contentHolder);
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
		View row = lv.getAdapter().getView(pos, null, lv);
		return shadowOf(((ImageButton) row.findViewById(R.id.addButton)).getDrawable()).getCreatedFromResId();
	}

	/** What the system does on a long press and a pick from the context menu. */
	static void contextItem(FragmentActivity a, Fragment f, ListView lv, int pos, int itemId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv, pos, lv.getItemIdAtPosition(pos));
		menu.setCurrentMenuInfo(info);
		f.onCreateContextMenu(menu, lv, info);
		assertNotNull("menu item " + itemId, menu.findItem(itemId));
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(itemId));
	}

	/** The song's audio file in the stand-in's data. */
	static byte[] serverAudio(long fsID) throws Exception {
		Path dir = Paths.get("stubs/server/data");
		for (String line : Files.readAllLines(dir.resolve("songs.tsv")))
			if (line.startsWith(fsID + "\t"))
				return Files.readAllBytes(dir.resolve("audio").resolve(line.split("\t")[7]));
		throw new AssertionError("no song " + fsID);
	}
}
