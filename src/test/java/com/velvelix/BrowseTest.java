package com.velvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.velvelix.fragments.AlbumFragment;
import com.velvelix.fragments.AlbumsFragment;
import com.velvelix.fragments.ArtistAlbumFragment;
import com.velvelix.fragments.ArtistFragment;
import com.velvelix.fragments.ArtistSongsFragment;
import com.velvelix.fragments.ArtistsFragment;
import com.velvelix.fragments.GenreFragment;
import com.velvelix.fragments.GenresFragment;
import com.velvelix.fragments.PlaylistFragment;
import com.velvelix.fragments.PlaylistsFragment;
import com.velvelix.fragments.SearchFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Browsing and searching the collection: the home pages, their drill-downs, search, and the
 * error replies the screens handle.
 */
public class BrowseTest extends AppTestCase {
	/**
	 * The signed-in MainContent of the current test; pageFragment, content, title and contextMenu
	 * read from it, so each test sets it before using them.
	 */
	MainContent main;

	@After
	public void pageSize() {
		// System properties are JVM-wide, so a page size set by one test would otherwise carry
		// into every later test.
		System.clearProperty("musicserver.pageSize");
	}

	@Test
	public void pagesListTheServersCollection() {
		main = signIn();
		List<String> pls = rows(pageList(PlaylistsFragment.class));
		// The first two playlist rows are fixed entries that come before the server's playlists.
		assertEquals("Shuffle collection", pls.get(0));
		assertEquals("Create new playlist", pls.get(1));
		assertTrue(pls.toString(), pls.contains("Road Trip / 3 songs"));
		assertTrue(pls.toString(), pls.contains("Recently Added Songs / Automatic playlist"));

		ListView artists = pageList(ArtistsFragment.class);
		// Artists come sorted with a leading "The" moved behind a comma, so "Velvet Lanterns, The"
		// sorts under V.
		assertEquals(Arrays.asList("Kito Banks / 2 songs", "Mira Sol / 2 songs", "Velvet Lanterns, The / 4 songs"), rows(artists));
		SectionIndexer sections = (SectionIndexer) artists.getAdapter();
		// A letter's index in getSections is mapped to the first row for it: M gives row 1, V
		// gives row 2.
		assertEquals(1, sections.getPositionForSection(Arrays.asList(sections.getSections()).indexOf("M")));
		assertEquals(2, sections.getPositionForSection(Arrays.asList(sections.getSections()).indexOf("V")));

		ListView albums = pageList(AlbumsFragment.class);
		assertEquals(Arrays.asList("Copper Sky / The Velvet Lanterns", "Glass Orchard / Kito Banks", "Night Harbor / The Velvet Lanterns",
				"Static Bloom / Kito Banks", "Sunday Atlas / Mira Sol"), rows(albums));
		final ImageView art = (ImageView) albums.getAdapter().getView(0, null, albums).findViewById(R.id.simple_item_art);
		// Robolectric's getCreatedFromResId gives -1 for a drawable not made from a resource, so
		// the wait ends once the image holds art set from loaded data.
		waitFor("album art", () -> shadowOf(art.getDrawable()).getCreatedFromResId() == -1);

		assertEquals(Arrays.asList("Electronic / 1 song", "Indie / 2 songs", "Jazz / 2 songs", "Rock / 3 songs"),
				rows(pageList(GenresFragment.class)));
	}

	@Test
	public void listsAndGenreSongsLoadPageByPage() {
		// With two rows per request, 3 artists, 5 albums, 4 genres and 3 Rock songs need 2, 3, 2
		// and 2 requests; the full counts show every page was fetched.
		System.setProperty("musicserver.pageSize", "2");
		main = signIn();
		assertEquals(3, rows(pageList(ArtistsFragment.class)).size());
		assertEquals(5, rows(pageList(AlbumsFragment.class)).size());
		ListView genres = pageList(GenresFragment.class);
		assertEquals(4, rows(genres).size());
		click(genres, "Rock");
		assertEquals(Arrays.asList("Harbor Lights", "Slow Tide", "Paper Moon Parade"), titles(contentList(GenreFragment.class)));
	}

	@Test
	public void listsAreCachedUntilTheETagChangesAndReloadRefetches() {
		main = signIn();
		pageList(ArtistsFragment.class);
		// A row written straight into the local Artists table appears after restartQueries, so the
		// list is read from the local database while the stored ETag is kept.
		AG.getInstance().getDB().execSQL("insert into Artists (id, name, subtitle, link) values ('77', 'Zed Cached', '', '')");
		AG.getInstance().getMediaDB().restartQueries(false);
		waitFor("the cached list", () -> rows(pageList(ArtistsFragment.class)).contains("Zed Cached"));

		Fragment artists = pageFragment(ArtistsFragment.class);
		RoboMenu menu = new RoboMenu(main);
		artists.onPrepareOptionsMenu(menu);
		// Selecting the fragment's item with id 6 refetches from the server, which drops the
		// inserted row and leaves the 3 real artists.
		assertTrue(artists.onOptionsItemSelected(menu.findItem(6)));
		waitFor("the reloaded list", () -> rows(pageList(ArtistsFragment.class)).size() == 3);

		AG.getInstance().getDB().execSQL("insert into Artists (id, name, subtitle, link) values ('77', 'Zed Cached', '', '')");
		// The row is inserted again, but the local "ArtETagV3" value now differs from the
		// server's, so the next query reloads and the stray row is gone.
		AG.getConfig().updateLocalETag("ArtETagV3", "an older collection");
		final ListAdapter shown = pageList(ArtistsFragment.class).getAdapter();
		AG.getInstance().getMediaDB().restartQueries(false);
		// The adapter shown before the restart is captured, so the wait ends only once a new
		// adapter replaces it.
		waitFor("the list shown again", () -> pageList(ArtistsFragment.class).getAdapter() != shown);
		assertEquals(3, rows(pageList(ArtistsFragment.class)).size());
	}

	@Test
	public void artistShowsItsAlbumsThenTheirSongs() {
		main = signIn();
		click(pageList(ArtistsFragment.class), "Velvet Lanterns, The");
		ListView albums = contentList(ArtistFragment.class);
		assertEquals("ARTIST", title());
		// Each album row ends with its song count and total length, and "All Songs" sums them: 1
		// song of 0:03 plus 3 of 0:10 gives 4 songs, 0:13.
		assertEquals(Arrays.asList("All Songs / 4 Songs, 0:13", "Copper Sky / 1 Song, 0:03", "Night Harbor / 3 Songs, 0:10"), rows(albums));

		click(albums, "All Songs");
		assertEquals(Arrays.asList("Copper Sky", "Harbor Lights", "Slow Tide", "Paper Moon Parade"), titles(contentList(ArtistSongsFragment.class)));
		assertEquals("SONGS", title());
		// Back from the songs screen returns to the artist screen, not to the pages.
		main.onBackPressed();
		ListView back = contentList(ArtistFragment.class);
		assertEquals("ARTIST", title());
		click(back, "Night Harbor");
		assertEquals(Arrays.asList("Harbor Lights", "Slow Tide", "Paper Moon Parade"), titles(contentList(ArtistAlbumFragment.class)));
		assertEquals("ALBUM", title());
		assertEquals("Night Harbor / Velvet Lanterns, The / 3 Songs, 0:10", texts(content().getView().findViewById(R.id.albumInfoGroup)));

		main.onBackPressed();
		contentList(ArtistFragment.class);
		main.onBackPressed();
		// The third back press empties the content area and shows the pages holder again.
		waitFor("the pages", () -> main.findViewById(R.id.pagesHolder).getVisibility() == View.VISIBLE && content() == null);
	}

	@Test
	public void drillDownInAContainerActivityOpensTheNextScreenInAnother() {
		openMiraSolInItsOwnScreen();
		// From a container activity the next screen opens in another FragmentContainerActivity, so
		// each one is picked up with waitForStarted.
		FragmentContainerActivity artist = waitForStarted(FragmentContainerActivity.class);
		assertEquals("ARTIST", ((TextView) artist.findViewById(R.id.contentTitle)).getText().toString());
		ListView albums = containerList(artist);
		click(albums, "Sunday Atlas");
		FragmentContainerActivity album = waitForStarted(FragmentContainerActivity.class);
		assertEquals("ALBUM", ((TextView) album.findViewById(R.id.contentTitle)).getText().toString());
		assertEquals(Arrays.asList("Blue Compass", "Atlas Waltz"), titles(containerList(album)));
	}

	@Test
	public void aScreenInItsOwnWindowHoldsOneFragmentHoweverOftenItIsShown() {
		openMiraSolInItsOwnScreen();
		// The intent queued by openMiraSolInItsOwnScreen is taken directly, so the controller
		// stays in hand and the test can drive its lifecycle.
		ActivityController<FragmentContainerActivity> artist = Robolectric.buildActivity(FragmentContainerActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		// left for another app and come back to, twice
		for (int i = 0; i < 2; i++) {
			// The looper runs before each pause, so pending fragment work finishes before the
			// activity is stopped.
			shadowOf(Looper.getMainLooper()).idle();
			artist.pause().stop().restart().start().resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// After two stop and restart cycles the holder must still have one child: showing the
		// screen again does not add the fragment again.
		assertEquals(1, ((ViewGroup) artist.get().findViewById(R.id.contentHolder)).getChildCount());
	}

	/** Signs in and opens the artist Mira Sol in a FragmentContainerActivity of its own. */
	void openMiraSolInItsOwnScreen() {
		main = signIn();
		Bundle args = new Bundle();
		// The artist's id and name go in a Bundle as the fragment's arguments; the resulting
		// activity start is picked up by the callers.
		args.putString("id", "2");
		args.putString("name", "Mira Sol");
		Utilities.launchFragment(main, ArtistFragment.class, R.string.title_artist, null, args, true, true);
	}

	/**
	 * Finds the fragment in the container's contentHolder and the first ListView in its view tree,
	 * waiting until the adapter has at least one row.
	 */
	ListView containerList(final FragmentContainerActivity a) {
		final ListView[] lv = new ListView[1];
		waitFor("the container's list", () -> {
			Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.contentHolder);
			lv[0] = f != null && f.getView() != null ? findList(f.getView()) : null;
			return lv[0] != null && lv[0].getAdapter() != null && lv[0].getAdapter().getCount() > 0;
		});
		return lv[0];
	}

	@Test
	public void albumShowsItsTracks() {
		main = signIn();
		click(pageList(AlbumsFragment.class), "Night Harbor");
		assertEquals(Arrays.asList("Night Harbor", "Harbor Lights", "Slow Tide", "Paper Moon Parade"), titles(contentList(AlbumFragment.class)));
		assertEquals("ALBUM", title());
	}

	@Test
	public void playlistShowsItsSongsInOrder() {
		main = signIn();
		click(pageList(PlaylistsFragment.class), "Road Trip");
		ListView songs = contentList(PlaylistFragment.class);
		// Only the first three rows are compared.
		assertEquals(Arrays.asList("Harbor Lights", "Blue Compass", "Neon Fern"), titles(songs).subList(0, 3));
		assertEquals("PLAYLIST", title());
		// The like entry depends on the row's liked flag, so it is worked out with likeItem; here
		// it sits before "Queue", while a search result's menu puts it last.
		assertEquals(Arrays.asList("Play", "Start a mix", "Pin", "Set as ringtone", likeItem(songs, 1), "Queue", "Add to playlist"),
				contextMenu(content(), songs, 1).titles);
	}

	@Test
	public void searchFindsByTitleAndArtist() {
		main = signIn();
		RoboMenu options = new RoboMenu(main);
		main.onCreateOptionsMenu(options);
		main.onPrepareOptionsMenu(options);
		// Creates and then prepares the menu, in the order the system uses, before the search
		// item's visibility is read.
		assertTrue(options.findItem(AGMenu.MENU_SEARCH).isVisible());
		main.onOptionsItemSelected(options.findItem(AGMenu.MENU_SEARCH));
		ListView results = search("Glass");
		assertEquals(Arrays.asList("Glass Orchard"), titles(results));

		final Fragment typed = content();
		// A search from the system search box arrives in onNewIntent as ACTION_SEARCH with the
		// query under SearchManager.QUERY; the wait needs a new fragment, not the one typed into.
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "mira"));
		waitFor("the search from the search box", () -> content() != typed && content().getView() != null
				&& ((ListView) content().getView().findViewById(R.id.searchSongs)).getAdapter() != null);
		assertEquals(Arrays.asList("Blue Compass", "Atlas Waltz"), titles((ListView) content().getView().findViewById(R.id.searchSongs)));
		assertEquals("SEARCH", title());
	}

	@Test
	public void searchIgnoresShortQueriesAndSaysWhenNothingIsFound() {
		main = signIn();
		main.onOptionsItemSelected(new RoboMenuItem(AGMenu.MENU_SEARCH));
		// A one-letter query sends nothing: the list stays empty and the note hidden; "qqzz" is
		// long enough to send, matches nothing, and shows the note.
		ListView results = search("q");
		assertEquals(0, results.getAdapter().getCount());
		TextView note = (TextView) content().getView().findViewById(R.id.searchInfo);
		assertEquals(View.GONE, note.getVisibility());
		search("qqzz");
		assertEquals(0, results.getAdapter().getCount());
		assertEquals("No results.", note.getText().toString());
		assertEquals(View.VISIBLE, note.getVisibility());
	}

	@Test
	public void contextMenusOfferTheirItemsAndActOnTheRow() {
		main = signIn();
		ListView artists = pageList(ArtistsFragment.class);
		assertEquals(Arrays.asList("Pin all", "Start a mix"), contextMenu(pageFragment(ArtistsFragment.class), artists, 0).titles);
		assertEquals(Arrays.asList("Pin all"), contextMenu(pageFragment(AlbumsFragment.class), pageList(AlbumsFragment.class), 0).titles);
		ListView playlists = pageList(PlaylistsFragment.class);
		// Row 2 is the first server playlist after the two fixed rows; the menu header carries its
		// title.
		Menu first = contextMenu(pageFragment(PlaylistsFragment.class), playlists, 2);
		assertEquals(titles(playlists).get(2), first.menu.getHeaderTitle().toString());
		assertEquals(Arrays.asList("Pin all"), first.titles);

		main.onOptionsItemSelected(new RoboMenuItem(AGMenu.MENU_SEARCH));
		ListView results = search("Neon");
		Menu menu = contextMenu(content(), results, 0);
		assertEquals(Arrays.asList("Play", "Start a mix", "Pin", "Set as ringtone", "Queue", "Add to playlist", likeItem(results, 0)), menu.titles);
		// The item with id 17 goes through the activity's context-menu handler, which opens the
		// add-to-playlist dialog listing the server's playlists.
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.menu.findItem(17));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add to playlist", shadowOf(dialog).getTitle().toString());
		assertTrue(rows(dialog.getListView()).contains("Road Trip"));
	}

	@Test
	public void failedRequestOffersRetry() {
		main = signIn();
		Bundle args = new Bundle();
		args.putString("id", "999");
		args.putString("name", "No such genre");
		// The server has no genre with id 999, so the request fails with the http_problem dialog.
		Utilities.launchFragment(main, GenreFragment.class, R.string.title_genre, null, args, true, false);
		final AlertDialog first = waitForDialog(null);
		assertEquals(main.getString(R.string.http_problem), shadowOf(first).getMessage().toString());
		// The positive button retries; the retry fails again, and passing first makes the wait
		// skip the dialog already shown.
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog again = waitForDialog(first);
		assertEquals(main.getString(R.string.http_problem), shadowOf(again).getMessage().toString());
	}

	@Test
	public void unauthorisedReplyAsksToSignInAgain() {
		main = signIn();
		ListView artists = pageList(ArtistsFragment.class);
		// Clearing the http client's cookies makes the next request unauthorised.
		AG.getInstance().getHttpClient().getCookieStore().clear();
		click(artists, "Mira Sol");
		AlertDialog dialog = waitForDialog(null);
		assertEquals("Please sign in again.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the dialog starts Splash and finishes MainContent; this wait pops one started
		// intent per poll.
		waitFor("Splash to start again", () -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(Splash.class.getName());
		});
		assertTrue(main.isFinishing());
	}

	// ---- helpers ----

	static class Menu {
		/**
		 * The ContextMenuBuilder the fragment filled, and below it the titles of its items in menu
		 * order.
		 */
		ContextMenuBuilder menu;
		List<String> titles = new ArrayList<String>();
	}

	/** Builds the context menu the fragment makes for that row, as a long press does. */
	Menu contextMenu(Fragment f, ListView lv, int pos) {
		Menu m = new Menu();
		m.menu = new ContextMenuBuilder(main);
		// The info holds the row view, position and adapter item id, as a long press gives; it is
		// also set on the menu so that a later item selection can read the row.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv.getAdapter().getView(pos, null, lv), pos,
				lv.getAdapter().getItemId(pos));
		m.menu.setCurrentMenuInfo(info);
		f.onCreateContextMenu(m.menu, lv, info);
		for (int i = 0; i < m.menu.size(); i++)
			m.titles.add(m.menu.getItem(i).getTitle().toString());
		return m;
	}

	/** The like item a song row's menu offers: Unlike for a song the server says is liked. */
	static String likeItem(ListView lv, int pos) {
		// The adapter's items must be JSONObjects; optBoolean gives false when "liked" is absent,
		// so such rows expect "Like".
		return ((JSONObject) lv.getAdapter().getItem(pos)).optBoolean("liked") ? "Unlike" : "Like";
	}

	/**
	 * Polls until the latest AlertDialog differs from after and is showing; null accepts any
	 * showing dialog.
	 */
	AlertDialog waitForDialog(final AlertDialog after) {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != after
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types the text into the search box key by key and returns the result list once it is shown. */
	ListView search(String text) {
		final SearchFragment f = (SearchFragment) waitForContent(SearchFragment.class);
		TextView box = (TextView) f.getView().findViewById(R.id.searchStr);
		// Setting one longer prefix at a time makes the box's text watcher fire per keystroke, as
		// typing does: "Glass" sets G, Gl, Gla, Glas, Glass.
		for (int i = 1; i <= text.length(); i++)
			box.setText(text.substring(0, i));
		final ListView lv = (ListView) f.getView().findViewById(R.id.searchSongs);
		// The adapter from before the pause is kept so the wait below ends only when results
		// replace it.
		final ListAdapter typed = lv.getAdapter();
		// Queries shorter than two characters are not waited on; the list comes back as it is.
		if (text.length() >= 2) {
			// 500 ms of looper time passes after the last key, and the progress view is checked
			// before waiting for new results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals("nothing is sent before typing pauses", View.INVISIBLE, f.getView().findViewById(R.id.searchProgress).getVisibility());
			waitFor("search results", () -> lv.getAdapter() != typed);
		}
		return lv;
	}

	/**
	 * Index of the page for cls in the current state's page list; cls must be among the pages, or
	 * the loop runs past the end and throws.
	 */
	int pagePosition(Class<?> cls) {
		int pos = 0;
		List<FragmentPagesManager.PageInfo> pages = FragmentPagesManager.getPagesForCurrentState();
		while (pages.get(pos).fragmentClass != cls)
			pos++;
		return pos;
	}

	Fragment pageFragment(Class<?> cls) {
		// FragmentPagerAdapter tags its page fragments "android:switcher:<pager id>:<position>",
		// so this finds the page's fragment, or null if it was not created.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pagePosition(cls));
	}

	/** Shows the pager page of that class and returns its list once it holds rows. */
	ListView pageList(final Class<?> cls) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(pagePosition(cls), false);
		// The page is made current without smooth scrolling so its fragment is created; its
		// simple_list is awaited until it has rows.
		final ListView[] lv = new ListView[1];
		waitFor(cls.getSimpleName() + " list", () -> {
			Fragment f = pageFragment(cls);
			lv[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.simple_list);
			return lv[0] != null && lv[0].getAdapter() != null && lv[0].getAdapter().getCount() > 0;
		});
		return lv[0];
	}

	Fragment content() {
		// The fragment in contentHolder, or null while the pages are shown, as the end of
		// artistShowsItsAlbumsThenTheirSongs checks.
		return main.getSupportFragmentManager().findFragmentById(R.id.contentHolder);
	}

	Fragment waitForContent(final Class<?> cls) {
		// Waits for a created view as well as the class, so callers can read the screen's views at
		// once.
		waitFor(cls.getSimpleName(), () -> cls.isInstance(content()) && content().getView() != null);
		return content();
	}

	/** The list of the screen shown in the content area, once it holds rows. */
	ListView contentList(final Class<?> cls) {
		final ListView[] lv = new ListView[1];
		waitFor(cls.getSimpleName() + " list", () -> {
			Fragment f = content();
			// Unlike pageList, this takes the first ListView anywhere in the screen's views, depth
			// first.
			lv[0] = cls.isInstance(f) && f.getView() != null ? findList(f.getView()) : null;
			return lv[0] != null && lv[0].getAdapter() != null && lv[0].getAdapter().getCount() > 0;
		});
		return lv[0];
	}

	static ListView findList(View v) {
		// Depth-first search in child order; null when the tree holds no ListView.
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView lv = findList(((ViewGroup) v).getChildAt(i));
				if (lv != null)
					return lv;
			}
		return null;
	}

	String title() {
		return ((TextView) main.findViewById(R.id.contentTitle)).getText().toString();
	}

	static void click(ListView lv, String text) {
		List<String> r = rows(lv);
		int i = 0;
		// Takes the first row whose text starts with text, e.g. "Rock" matches "Rock / 3 songs";
		// with no match the index runs past the list and get throws.
		while (!r.get(i).startsWith(text))
			i++;
		// The click gets a freshly made row view, its position and its item id, the values the
		// list's item listener reads.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
	}

	static List<String> titles(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (String row : rows(lv))
			out.add(row.split(" / ")[0]);
		return out;
	}

	static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			out.add(texts(a.getView(i, null, lv)));
		return out;
	}

	static String texts(View v) {
		// Views that are not VISIBLE give nothing, so hidden labels drop out of the row text.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0)
					sb.append(sb.length() > 0 ? " / " : "").append(t);
			}
		return sb.toString();
	}

	@Test
	public void aPagedListShowsEveryPageWhenShownAgain() {
		System.setProperty("musicserver.pageSize", "2");
		main = signIn();
		click(pageList(GenresFragment.class), "Rock");
		// With two rows per request, the 3 Rock songs take two loads; after search and back, the
		// list must hold all three again, not only the first page.
		assertEquals(3, rows(contentList(GenreFragment.class)).size());
		main.onOptionsItemSelected(new RoboMenuItem(AGMenu.MENU_SEARCH));
		waitForContent(SearchFragment.class);
		main.onBackPressed();
		assertEquals(Arrays.asList("Harbor Lights", "Slow Tide", "Paper Moon Parade"), titles(contentList(GenreFragment.class)));
	}
}
