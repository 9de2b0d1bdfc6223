/*
 * Drives the now-playing queue and the player's auto modes through Robolectric. play builds a
 * queue from the collection's recently added songs, openNowPlaying opens the queue screen, and
 * helpers read back the rows, the marked current row and texts. Server state is checked by
 * querying the media service directly with sids. The static held flag and the HOLD listener make
 * ShadowAudioTrack writes wait, so a song keeps playing while a test inspects the queue. hold and
 * release install and remove this around each test, and release also turns auto modes off and
 * stops the player.
 */
package com.velvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The now-playing list, playlists made from it and from song menus, genie and shuffle modes, likes. */
public class NowPlayingTest extends AppTestCase {
	/**
	 * volatile because audio writes read it on the player's thread while tests set it on the test
	 * thread.
	 */
	static volatile boolean held;
	/** Like a device's full audio buffer: while held, writes wait, so the current song keeps playing. */
	static final ShadowAudioTrack.OnAudioDataWrittenListener HOLD = (track, data, format) -> {
		// Polls every 20 ms. A stopped track also ends the wait, so stopping the player does not
		// hang on a held write.
		while (held && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait at once and lets the write complete.
				return;
			}
		}
	};
	MainContent main;

	@Before
	public void hold() {
		held = true;
		// Paired with removeAudioDataListener in release.
		ShadowAudioTrack.addAudioDataListener(HOLD);
	}

	@After
	public void release() throws Exception {
		// One setAutoMode(0) need not leave the mode at 0, since turning shuffle off hands over to
		// Genie, so the call repeats. From 2 the first call gives 1 and the second gives 0.
		while (player.getAutoMode() != 0)
			player.setAutoMode(0);
		player.stop();
		// held is cleared after stop, so any write still waiting is released either by the stopped
		// state or by the flag.
		held = false;
		ShadowAudioTrack.removeAudioDataListener(HOLD);
	}

	@Test
	public void queueMarksTheCurrentSongJumpsMovesRemovesAndClears() throws Exception {
		main = signIn();
		// Auto mode 0 first, so no suggestion rows join the four queued songs.
		player.setAutoMode(0);
		play(1, 2, 3, 4);
		FragmentContainerActivity screen = openNowPlaying();
		ListView lv = list(screen);
		assertEquals(Arrays.asList("Harbor Lights", "Slow Tide", "Paper Moon Parade", "Copper Sky"), titles(lv));
		assertEquals(Arrays.asList(0), marked(lv));
		assertEquals("4 Songs", text(screen, R.id.numSongsNowPlaying));

		// Clicking row 2 jumps to that song, and the mark moves with it.
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		assertEquals(Arrays.asList(2), marked(lv));
		assertEquals("Paper Moon Parade", player.getCurrentTrack().getSongName());
		// the move drops the next song's prefetch, so the removal below can't lean on it
		waitFor("the next song's prefetch", () -> playerService.prefetchInfo != null);
		// Dragging row 0 to row 3 moves Harbor Lights to the end. The playing song shifts to index
		// 1 and keeps its mark.
		drag(lv, 0, 3);
		assertEquals(Arrays.asList("Slow Tide", "Paper Moon Parade", "Copper Sky", "Harbor Lights"), titles(lv));
		assertEquals(Arrays.asList(1), marked(lv));

		// removing the playing song plays the one right after it
		OfflineTest.contextItem(screen, OfflineTest.content(screen), lv, 1, 10);
		// After row 1 is removed, the song that followed it sits at index 1 and is playing.
		assertEquals(Arrays.asList("Slow Tide", "Copper Sky", "Harbor Lights"), titles(lv));
		assertEquals("Copper Sky", player.getCurrentTrack().getSongName());
		assertTrue(player.isPlaying());
		assertEquals(Arrays.asList(1), marked(lv));
		assertEquals("3 Songs", text(screen, R.id.numSongsNowPlaying));

		// Clear empties the queue, stops playback and closes the screen.
		screen.findViewById(R.id.clearNowPlaying).performClick();
		assertEquals(0, player.getNumTracks());
		assertFalse(player.isPlaying());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void queueSavedAsAPlaylistThenRenamed() throws Exception {
		main = signIn();
		play(1, 2);
		FragmentContainerActivity screen = openNowPlaying();
		list(screen);
		Dialog create = saveDialog(screen);
		// A queue without a playlist id gets the create dialog; the rename below gets the update
		// title instead.
		assertEquals(app.getString(R.string.create_new_pls), shadowOf(create).getTitle().toString());
		// A name of only blanks is refused with an alert, and the dialog stays open.
		save(create, "  ");
		AlertDialog noName = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.need_pls_name), shadowOf(noName).getMessage().toString());
		assertTrue(create.isShowing());
		// a name the account already has: the server's message is shown and nothing is saved
		save(create, "Road Trip");
		// Waits for any alert newer than the no-name one, because the server's answer arrives
		// later.
		waitFor("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != noName);
		assertEquals("You already have a playlist named \"Road Trip\"",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No playlist id, so the queue is still unsaved.
		assertNull(player.getPlaylistId());

		save(saveDialog(screen), "Evening Drive");
		waitFor("the saved playlist", () -> "Evening Drive".equals(MixTest.call(player::getPlaylistTitle)));
		String id = player.getPlaylistId();
		// The title bar shows the playlist name in upper case.
		assertEquals("EVENING DRIVE", text(screen, R.id.contentTitle));
		// The server holds songs 1 and 2 in queue order.
		assertEquals(Arrays.asList(1, 2), sids("getPlaylistSongs=" + id));
		waitFor("the Playlists page to show it", () -> playlistRows().contains("Evening Drive / 2 songs"));

		Dialog rename = saveDialog(screen);
		// Once the queue has a playlist, the same button opens the update dialog, prefilled with
		// the current name.
		assertEquals(app.getString(R.string.update_pls), shadowOf(rename).getTitle().toString());
		assertEquals("Evening Drive", ((EditText) rename.findViewById(R.id.newPlaylistName)).getText().toString());
		save(rename, "Night Drive");
		waitFor("the renamed playlist", () -> "Night Drive".equals(MixTest.call(player::getPlaylistTitle)));
		// The id is unchanged, so this was a rename, not a new playlist.
		assertEquals(id, player.getPlaylistId());
		waitFor("the Playlists page to show the new name",
				() -> playlistRows().contains("Night Drive / 2 songs") && !playlistRows().contains("Evening Drive / 2 songs"));
	}

	@Test
	public void emptyPlaylistCreatedFromThePlaylistsPageThenASongAddedFromItsMenu() throws Exception {
		main = signIn();
		// Header button 1 opens the create dialog from the Playlists page.
		header(playlists(), 1).performClick();
		save(ShadowDialog.getLatestDialog(), "Fresh Finds");
		waitFor("the empty playlist", () -> playlistRows().contains("Fresh Finds / 0 songs"));
		ListView pls = playlists();
		// The row's Cursor holds the playlist id in column 1, which is used below to query the
		// playlist's songs on the server.
		String id = ((Cursor) pls.getItemAtPosition(OfflineTest.row(pls, "Fresh Finds", 2))).getString(1);

		Fragment songs = OfflineTest.openPlaylist(main, "Recently Added Songs");
		int song = ((JSONObject) OfflineTest.songList(songs).getAdapter().getItem(0)).getInt("sid");
		// contextItem with 17 on the first song leads to an alert listing playlists, whose list is
		// read next.
		OfflineTest.contextItem(main, songs, OfflineTest.songList(songs), 0, 17);
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Clicks the position of Fresh Finds within the alert's rows.
		choices.performItemClick(null, BrowseTest.rows(choices).indexOf("Fresh Finds"), 0);
		waitFor("the song in the playlist", () -> playlistRows().contains("Fresh Finds / 1 song"));
		assertEquals(app.getString(R.string.save_pls_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(song), sids("getPlaylistSongs=" + id));
	}

	@Test
	public void genieFillsNextUpLearnsFromFeedbackAndSaysWhenItHasNothing() throws Exception {
		main = signIn();
		// Synchronized, because requests may be sent from threads other than the test's.
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		AG.getInstance().getHttpClient().addRequestInterceptor((request, context) -> asked.add(request.getRequestLine().getUri()));
		// nothing in the collection is like Mira Sol's two songs: once they have played, the player says so
		held = false;
		play(5, 6);
		waitFor("the no-suggestions message", () -> app.getString(R.string.no_suggestions).equals(ShadowToast.getTextOfLatestToast()));
		// Waits for the fetch to finish, so the next play does not overlap a pending suggestion
		// reply.
		waitFor("the suggestions reply", () -> !playerService.fetchingSuggestions);

		held = true;
		play(1, 4);
		// 1 is the Genie mode, which the suggestion rows below come from.
		assertEquals(1, player.getAutoMode());
		FragmentContainerActivity screen = openNowPlaying();
		ListView lv = list(screen);
		String genie = app.getString(R.string.genie_mode_text);
		// The two queued songs, then the Genie header row, then three suggestions.
		List<String> rows = Arrays.asList("Harbor Lights", "Copper Sky", genie, "Slow Tide", "Paper Moon Parade", "Glass Orchard");
		waitFor("the suggestions", () -> titles(lv).equals(rows));
		// a queue song dropped on a suggestion row stays in place
		drag(lv, 0, 3);
		assertEquals(rows, titles(lv));

		// Item 18 on suggestion row 3 moves Slow Tide into the queue, above the Genie header.
		OfflineTest.contextItem(screen, OfflineTest.content(screen), lv, 3, 18);
		assertEquals(Arrays.asList("Harbor Lights", "Copper Sky", "Slow Tide", genie, "Paper Moon Parade", "Glass Orchard"), titles(lv));
		waitFor("the new suggestions", () -> !playerService.fetchingSuggestions);
		// The next suggest request carries the queued sids and an add feedback for song 2; on
		// failure, the message lists every URI sent.
		assertTrue(asked.toString(), asked.toString().contains("suggest=1&queued=1,4,2&feedback=s2-add"));
		// Item 19 on row 4 removes Paper Moon Parade from the suggestions.
		OfflineTest.contextItem(screen, OfflineTest.content(screen), lv, 4, 19);
		assertEquals(Arrays.asList("Harbor Lights", "Copper Sky", "Slow Tide", genie, "Glass Orchard"), titles(lv));
		// the server no longer suggests the removed song
		waitFor("the delete feedback on the server", () -> sids("suggest=1&feedback=&queued=1,4,2").equals(Arrays.asList(8)));
	}

	@Test
	public void shuffleCollectionFillsTheQueueFromRandomsUntilStopped() throws Exception {
		main = signIn();
		// Sign-in fetches 8 random tracks, and shuffle fills the queue from them, so the test
		// waits for them first.
		waitFor("the randoms fetched at sign-in", () -> playerService.randomTracks.size() == 8);
		Button shuffle = (Button) header(playlists(), 0);
		shuffle.performClick();
		assertEquals(2, player.getAutoMode());
		assertEquals(app.getString(R.string.stop_shuffle_collection), shuffle.getText().toString());

		FragmentContainerActivity screen = openNowPlaying();
		ListView lv = list(screen);
		List<String> songs = new ArrayList<String>(titles(lv));
		// remove drops the single random-mode header row, leaving only song titles.
		assertTrue(songs.remove(app.getString(R.string.random_mode_text)));
		// all 8 songs of the collection, each once: the randoms the server sent
		assertEquals(8, new HashSet<String>(songs).size());
		assertEquals(Arrays.asList(0), marked(lv));

		// The player's Next button advances to the second random row.
		main.findViewById(R.id.next).performClick();
		waitFor("the next random song", () -> marked(lv).equals(Arrays.asList(1)));
		assertEquals(songs.get(1), player.getCurrentTrack().getSongName());

		// stopping hands over to Genie: the player turns "off" into Genie unless the user turned Genie off
		shuffle.performClick();
		assertEquals(app.getString(R.string.shuffle_collection), shuffle.getText().toString());
		assertEquals(1, player.getAutoMode());
		waitFor("the random rows to go", () -> !titles(lv).contains(app.getString(R.string.random_mode_text)));
	}

	@Test
	public void likeAndUnlikeTheCurrentSongFromThePlayer() throws Exception {
		main = signIn();
		play(1);
		View dislike = main.findViewById(R.id.dislikeSong), like = main.findViewById(R.id.likeSong);
		// Waits for the title and for the dislike button, which is shown while the song is liked.
		waitFor("the player to show the liked song", () -> "Harbor Lights".equals(SocialTest.text(main.getWindow().getDecorView(), R.id.curSong))
				&& dislike.getVisibility() == View.VISIBLE);
		dislike.performClick();
		// likedauto is queried on the server, and the unlike shows as song 1 missing from it.
		waitFor("the unlike on the server", () -> !sids("getPlaylistSongs=likedauto").contains(1));
		assertEquals(View.VISIBLE, like.getVisibility());
		like.performClick();
		waitFor("the like on the server", () -> sids("getPlaylistSongs=likedauto").contains(1));
		assertTrue(player.getCurrentTrack().isLiked());
	}

	// ---- helpers ----

	/** Plays these songs of the collection as a new queue, as Play on a list does. */
	static void play(int... ids) throws Exception {
		// Each call fetches the whole recently added list. Songs are kept in the order of ids; ids
		// not found are skipped, and a repeated id is added again.
		JSONArray all = SocialTest.get(AccountInfo.getMediaQueryUrl() + "getPlaylistSongs=recentauto").getJSONArray("songs");
		ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
		for (int id : ids)
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).getInt("sid") == id)
					items.add(Utilities.createPlaylistItem(all.getJSONObject(i)));
		AG.getInstance().play(null, null, items, false);
	}

	static List<Integer> sids(String query) {
		JSONArray songs = SocialTest.get(AccountInfo.getMediaQueryUrl() + query).optJSONArray("songs");
		List<Integer> out = new ArrayList<Integer>();
		for (int i = 0; i < songs.length(); i++)
			out.add(songs.optJSONObject(i).optInt("sid"));
		return out;
	}

	FragmentContainerActivity openNowPlaying() {
		// The songlist button in the main player opens the queue screen, which waitForStarted
		// returns.
		main.findViewById(R.id.songlist).performClick();
		return waitForStarted(FragmentContainerActivity.class);
	}

	static ListView list(FragmentContainerActivity a) {
		ListView[] lv = new ListView[1];
		// Waits for the list and for more than one laid-out child.
		waitFor("the now-playing list", () -> (lv[0] = (ListView) a.findViewById(R.id.nowPlayingSongs)) != null && lv[0].getChildCount() > 1);
		return lv[0];
	}

	/** The row texts (title, or a header's text), without the list's blank footer. */
	static List<String> titles(ListView lv) {
		List<String> out = new ArrayList<String>(BrowseTest.titles(lv));
		// removeAll drops every empty text, not just the first.
		out.removeAll(Collections.singleton(""));
		return out;
	}

	/** The rows marked as the current song: only those get a background. */
	static List<Integer> marked(ListView lv) {
		List<Integer> out = new ArrayList<Integer>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getView(i, null, lv).getBackground() != null)
				out.add(i);
		return out;
	}

	/** Drags a row by its grabber until it sits over another row, then lets go, as a finger does. */
	static void drag(ListView lv, int from, int to) {
		// Both rows must be on screen, because a child index is the position minus the first
		// visible position.
		waitFor("the rows laid out", () -> lv.getChildAt(to - lv.getFirstVisiblePosition()) != null);
		View row = lv.getChildAt(from - lv.getFirstVisiblePosition()), grabber = row.findViewById(R.id.grabber);
		// The touch starts at the grabber's centre in list coordinates: the row's offset plus the
		// grabber's offset within the row.
		float x = row.getLeft() + grabber.getLeft() + grabber.getWidth() / 2f;
		float y = row.getTop() + grabber.getTop() + grabber.getHeight() / 2f;
		// dy is the gap between the two rows' tops. With rows 100 px tall, dragging from 0 to 3
		// gives dy = 300; the move goes half of that and the up the full 300.
		float dy = lv.getChildAt(to - lv.getFirstVisiblePosition()).getTop() - row.getTop();
		long t = SystemClock.uptimeMillis();
		// Down, move and up, 50 ms apart, form one gesture sharing down time t.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	static Dialog saveDialog(FragmentContainerActivity screen) {
		screen.findViewById(R.id.createPlaylist).performClick();
		// Robolectric's latest dialog, which is the one the button just opened.
		return ShadowDialog.getLatestDialog();
	}

	static void save(Dialog d, String name) {
		((EditText) d.findViewById(R.id.newPlaylistName)).setText(name);
		d.findViewById(R.id.createPlaylistSave).performClick();
	}

	ListView playlists() {
		ListView lv = OfflineTest.list(SocialTest.page(main, R.string.fragment_title_playlists));
		// The adapter's count includes header rows, and the wait requires more than 2 entries.
		waitFor("the playlists", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 2);
		return lv;
	}

	List<String> playlistRows() {
		ListView lv = OfflineTest.list(SocialTest.page(main, R.string.fragment_title_playlists));
		// Returns an empty list while no adapter is set, so waitFor conditions can call this
		// before the page loads.
		return lv.getAdapter() == null ? Collections.<String>emptyList() : BrowseTest.rows(lv);
	}

	/** The button of the Playlists page's header row (0 Shuffle collection, 1 Create new playlist). */
	static View header(ListView lv, int i) {
		// The list has header views, so its adapter is a HeaderViewListAdapter, and i is a header
		// position.
		return ((HeaderViewListAdapter) lv.getAdapter()).getView(i, null, lv).findViewById(R.id.listHeaderCell);
	}

	static String text(FragmentContainerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
