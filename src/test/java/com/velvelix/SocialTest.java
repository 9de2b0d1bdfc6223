/*
 * Drives the community pages in the main screen's pager against the test server: the friends feed,
 * the global feed and its geo mode, profiles with follow and unfollow, likes, sharing from the
 * player, and the failed and signed-out cases. asNightowl signs in a second client as another
 * seeded user and logs a play, so the app has a fresh event to find. community and get read the
 * server's current state through the app's own HTTP client. page, list, position, count, choose
 * and chooseInMenu find pages, rows and menu items, waiting wherever the UI loads asynchronously.
 */
package com.velvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvelix.utils.TwitterDialog;
import com.jakewharton.android.viewpagerindicator.TitleProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The community pages: friends feed, profiles, the global feed, refresh and the signed-out case. */
public class SocialTest extends AppTestCase {

	@Test
	public void feedProfileGlobalFeedAndRefresh() throws Exception {
		MainContent main = signIn();
		ListView fl = list(page(main, R.string.fragment_title_userfeed), R.id.itemList);
		// By the rule that a play's event id is 8 × playID, event 32 is the feed entry for play 4.
		JSONObject play = (JSONObject) fl.getAdapter().getItem(position(fl, "eventID", 4 * 8));
		assertEquals("nightowl play Glass Orchard", play.getString("actorName") + " " + play.getString("event") + " " + play.getString("song"));
		Fragment global = page(main, R.string.fragment_title_global);
		list(global, R.id.itemList);

		// nightowl plays a song: pulling the friends feed (a tap on its header) and the global
		// feed's Refresh menu each add that one event, once (the stand-in's play event is 8 × playID)
		long playID = new JSONObject(asNightowl("m", "logPlaySongs=6&t=android")).getLong("playID");
		list(page(main, R.string.fragment_title_userfeed), R.id.itemList).getChildAt(0).performClick();
		// Exactly one match is required, so a pull that added the event twice fails just as one
		// that added nothing.
		waitFor("the new event", () -> count(fl, "eventID", playID * 8) == 1);
		page(main, R.string.fragment_title_global);
		assertTrue(selectOption(main, AGMenu.MENU_REFRESH_GLOBAL_FEED));
		ListView gl = list(global, R.id.itemList);
		waitFor("the new play", () -> count(gl, "playID", playID) == 1);

		// like it from the row's menu: the heart turns red and the stand-in holds the like
		choose(gl, position(gl, "playID", playID), "Like this song");
		// The test expects the first item of the global feed queried from playID − 1 to be the new
		// play, and polls until the server reports it liked.
		waitFor("the like on the stand-in", () -> community("getGlobalFeed=" + (playID - 1) + "&mode=simple")
				.optJSONArray("items").optJSONObject(0).optBoolean("isLiked"));
		assertEquals(1, ((JSONObject) gl.getAdapter().getItem(position(gl, "playID", playID))).getInt("numLikes"));
		// the geo mode lists the plays from the viewer's country (demo's, in Berlin) only
		global.getView().findViewById(R.id.geo).performClick();
		ListView geo = list(global, R.id.itemList);
		// Play 3 must appear once, and no row may belong to user 2, the id that getProfile=2 later
		// shows to be nightowl.
		waitFor("the geo feed", () -> count(geo, "playID", 3) == 1 && count(geo, "userID", 2) == 0);

		// nightowl's profile from the friends feed: the header shows the stand-in's counts, and
		// Unfollow / Follow change what the stand-in holds
		ListView fl2 = list(page(main, R.string.fragment_title_userfeed), R.id.itemList);
		choose(fl2, position(fl2, "eventID", playID * 8), "View nightowl's Profile");
		Fragment[] profile = new Fragment[1];
		// A one-element array lets the lambda keep the fragment it found for use after the wait.
		waitFor("the profile", () -> (profile[0] = main.getSupportFragmentManager().findFragmentById(R.id.contentHolder)) != null
				&& profile[0].getView() != null && profile[0].getView().findViewById(R.id.profileList) != null);
		// The expected values are read from the server now, so the header is checked against its
		// current counts rather than fixed numbers.
		JSONObject expected = community("getProfile=2");
		View header = profile[0].getView();
		assertEquals("nightowl", text(header, R.id.nickname));
		assertEquals(main.getString(R.string.num_songs, expected.getString("numSongs")), text(header, R.id.numSongs));
		assertEquals(main.getString(R.string.num_followers, expected.getInt("numFollowers")), text(header, R.id.numFollowers));
		assertEquals(main.getString(R.string.fave_genre, expected.getString("faveGenre")), text(header, R.id.faveGenre));
		assertEquals(expected.getJSONArray("hotSong").getString(0), text(header, R.id.songName));
		header.findViewById(R.id.youtubeBlock).performClick();
		// The video link is built from element 3 of the hotSong array, whose element 0 is the song
		// name shown.
		assertEquals("http://www.youtube.com/watch?v=" + expected.getJSONArray("hotSong").getString(3),
				shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(count((ListView) header.findViewById(R.id.profileList), "eventID", playID * 8) == 1);
		header.findViewById(R.id.unfollowButton).performClick();
		waitFor("the unfollow", () -> !community("getProfile=2").optBoolean("isFollowed"));
		// After the unfollow, the follow button becomes visible, so the same header can undo it.
		assertEquals(View.VISIBLE, header.findViewById(R.id.followButton).getVisibility());
		header.findViewById(R.id.followButton).performClick();
		waitFor("the follow", () -> community("getProfile=2").optBoolean("isFollowed"));
	}

	@Test
	public void feedOfSomeoneFollowingNobodyShowsTheNoFriendsPage() {
		// Signs in with the account that asNightowl uses, which this test expects to follow
		// nobody.
		Login login = start(Login.class);
		((EditText) login.findViewById(R.id.email)).setText("owl@velvelix.example");
		((EditText) login.findViewById(R.id.password)).setText("moonlit");
		login.findViewById(R.id.login).performClick();
		MainContent main = waitForStarted(MainContent.class);
		Fragment feed = page(main, R.string.fragment_title_userfeed);
		waitFor("the no-friends page", () -> feed.getView().findViewById(R.id.fbConnectButton) != null);
		// The no-friends page takes the feed's place: the connect button is there and the item
		// list is not.
		assertNull(feed.getView().findViewById(R.id.itemList));
		// Facebook's sign-in stand-in ends cancelled: the page stays as it is
		feed.getView().findViewById(R.id.fbConnectButton).performClick();
		assertNotNull(feed.getView().findViewById(R.id.fbConnectButton));
	}

	@Test
	public void failedFeedRequestShowsTheConnectionProblem() {
		MainContent main = signIn();
		// Throwing IOException from a request interceptor makes every request on the app's shared
		// client fail before it is sent.
		HttpRequestInterceptor down = (request, context) -> {
			throw new IOException("network down");
		};
		AG.getInstance().getHttpClient().addRequestInterceptor(down);
		try {
			Fragment feed = page(main, R.string.fragment_title_userfeed);
			waitFor("the connection problem", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals(main.getString(R.string.bad_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull(feed.getView().findViewById(R.id.itemList));
		} finally {
			// Removes every request interceptor of the lambda's class, and the finally block keeps
			// a failed assertion from leaving requests failing for later tests.
			AG.getInstance().getHttpClient().removeRequestInterceptorByClass(down.getClass());
		}
	}

	@Test
	public void signedOutLikeAsksForAnAccount() throws Exception {
		start(Splash.class);
		MainContent main = waitForStarted(MainContent.class);
		Fragment global = page(main, R.string.fragment_title_global);
		ListView gl = list(global, R.id.itemList);
		// The row's JSON is kept so the test can check afterwards that the refused like did not
		// mark it liked.
		JSONObject row = (JSONObject) gl.getAdapter().getItem(1);
		choose(gl, 1, "Like this song");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.menu_need_account), shadowOf(d).getMessage().toString());
		assertFalse(row.getBoolean("isLiked"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForStarted(Login.class);
	}

	@Test
	public void sharingAndLookupsFromThePlayer() throws Exception {
		MainContent main = signIn();
		// Builds a one-song queue from the first song of playlist 1 as the server lists it.
		JSONArray songs = get(AccountInfo.getMediaQueryUrl() + "getPlaylistSongs=1").getJSONArray("songs");
		ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
		items.add(Utilities.createPlaylistItem(songs.getJSONObject(0)));
		IPlayer player = AG.getInstance().getPlayerConn().player;
		player.setTracks("Road Trip", "1", items, false);
		player.setAutoMode(0);
		player.start(0);
		View decor = main.getWindow().getDecorView();
		waitFor("the player to show the song", () -> items.get(0).getSongName().equals(text(decor, R.id.curSong)));
		player.pause();
		String song = text(decor, R.id.curSong), artist = text(decor, R.id.curArtist);
		while (shadowOf(app).getNextStartedActivity() != null);

		main.findViewById(R.id.wikiLookup).performClick();
		Intent wiki = shadowOf(app).getNextStartedActivity();
		assertEquals("en.wikipedia.org", wiki.getData().getHost());
		// The encyclopedia search is for the artist, while the lyrics search below pairs the song
		// title with " lyrics".
		assertEquals(artist, wiki.getData().getQueryParameter("search"));
		main.findViewById(R.id.lyricsLookup).performClick();
		assertTrue(shadowOf(app).getNextStartedActivity().getData().getQueryParameter("q").contains(song + " lyrics"));

		// Facebook: the sign-in stand-in ends cancelled, nothing is started
		main.findViewById(R.id.fbPublish).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());

		// Twitter: the web dialog without a Twitter app, the app's share screen with one
		main.findViewById(R.id.twitterPublish).performClick();
		// No activity handles a plain-text ACTION_SEND yet, so the tweet is written in the app's
		// own TwitterDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof TwitterDialog);
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.PostActivity";
		// Registering a resolver for a plain-text ACTION_SEND makes the package manager report the
		// Twitter app, so the second click hands the text to it instead.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
		main.findViewById(R.id.twitterPublish).performClick();
		Intent tweet = shadowOf(app).getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("#nowPlaying " + song + " by " + artist));
		player.stop();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A GET on the community endpoint with the app's session, as the stand-in answers it now. */
	static JSONObject community(String query) {
		return get(AccountInfo.getCommunityQueryUrl(false) + query);
	}

	static JSONObject get(String url) {
		try {
			HttpGet get = new HttpGet(url);
			// Any failure, whether in the request, reading the body or parsing JSON, becomes an
			// AssertionError, so lambdas passed to waitFor can call this without checked
			// exceptions.
			return new JSONObject(EntityUtils.toString(AG.getInstance().getHttpClient().execute(get).getEntity()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Builds the options menu as the system does and selects the item with that id. */
	static boolean selectOption(AGFragmentActivity a, int id) {
		RoboMenu menu = new RoboMenu(a);
		// Creating and then preparing the panel menu follows the system's order, so items the
		// activity changes in its prepare step are final before one is picked.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertNotNull("menu item " + id, menu.findItem(id));
		return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	static int position(ListView lv, String key, long value) {
		// Non-JSON rows such as headers are skipped, and the first match wins; because optLong
		// gives 0 for a missing key, a search for 0 would match any JSON row without that key.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof JSONObject && ((JSONObject) lv.getAdapter().getItem(i)).optLong(key) == value)
				return i;
		throw new AssertionError("no row with " + key + "=" + value);
	}

	/** Taps the row (which opens its menu) and chooses the menu item starting with that text. */
	static void choose(ListView lv, int pos, String item) {
		// getChildAt indexes only the rows on screen, so the row must be visible first; with first
		// visible position 2, position 5 is child 3.
		waitFor("row " + pos, () -> pos >= lv.getFirstVisiblePosition() && pos <= lv.getLastVisiblePosition());
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		lv.performItemClick(row, pos, lv.getAdapter().getItemId(pos));
		chooseInMenu(item);
	}

	/** Chooses the item starting with that text in the context menu on screen. */
	static void chooseInMenu(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("menu", d);
		ListView items = d.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().startsWith(item)) {
				// No view is passed, so the menu's item click listener gets only the position and
				// an id of 0.
				items.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Posts a form to the stand-in as the second seeded user, nightowl, from another client. */
	static String asNightowl(String path, String form) throws Exception {
		// A separate client keeps nightowl's cookies apart from the app's signed-in session.
		DefaultHttpClient c = new DefaultHttpClient();
		String base = AccountInfo.getUrlBase();
		// The login reply is consumed so that the client's connection is released before the post
		// reuses it.
		c.execute(new HttpGet(base + "mobileLogin?mob_email=owl@velvelix.example&mob_password=moonlit")).getEntity().consumeContent();
		HttpPost post = new HttpPost(base + path);
		post.setEntity(new StringEntity(form, "application/x-www-form-urlencoded", "UTF-8"));
		return EntityUtils.toString(c.execute(post).getEntity());
	}

	/** Shows the home page with that title and returns its fragment once it has a view. */
	static Fragment page(MainContent main, int titleRes) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		String title = main.getString(titleRes);
		int index = -1;
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			if (title.equals(((TitleProvider) pager.getAdapter()).getTitle(i)))
				index = i;
		assertTrue(title + " page", index >= 0);
		pager.setCurrentItem(index);
		// FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<index>", so the
		// page's fragment can be found by that tag.
		String tag = "android:switcher:" + R.id.pager + ":" + index;
		Fragment[] f = new Fragment[1];
		// The fragment can exist before its view, so the wait covers both.
		waitFor(title + " page", () -> (f[0] = main.getSupportFragmentManager().findFragmentByTag(tag)) != null && f[0].getView() != null);
		return f[0];
	}

	/** Waits for the fragment's list to show rows below its header and returns it. */
	static ListView list(Fragment f, int id) {
		ListView[] lv = new ListView[1];
		waitFor("list rows", () -> (lv[0] = (ListView) f.getView().findViewById(id)) != null && lv[0].getAdapter() != null
				&& lv[0].getAdapter().getCount() >= 2);
		return lv[0];
	}

	static int count(ListView lv, String key, long value) {
		int n = 0;
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof JSONObject && ((JSONObject) a.getItem(i)).optLong(key) == value)
				n++;
		return n;
	}

	@Test
	public void replyForTheEarlierModeIsDroppedAfterAModeSwitch() throws Exception {
		MainContent main = signIn();
		Fragment global = page(main, R.string.fragment_title_global);
		list(global, R.id.itemList);
		long playID = new JSONObject(asNightowl("m", "logPlaySongs=6&t=android")).getLong("playID");
		// the rec mode's refresh is slow: its reply (nightowl's new play) comes after the geo mode has loaded
		CountDownLatch geoShown = new CountDownLatch(1);
		AtomicLong answered = new AtomicLong();
		// Runs on the thread that receives the response; rec-mode replies are held until the geo
		// list is shown, and the time each is let through is recorded.
		HttpResponseInterceptor slow = (response, context) -> {
			if (((HttpRequest) context.getAttribute("http.request")).getRequestLine().getUri().contains("mode=rec")) {
				try {
					geoShown.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				answered.set(System.currentTimeMillis());
			}
		};
		AG.getInstance().getHttpClient().addResponseInterceptor(slow);
		try {
			// The refresh's reply is held in the interceptor, so the switch to geo mode loads
			// while that reply is still outstanding.
			assertTrue(selectOption(main, AGMenu.MENU_REFRESH_GLOBAL_FEED));
			global.getView().findViewById(R.id.geo).performClick();
			ListView geo = list(global, R.id.itemList);
			geoShown.countDown();
			// Waits a full second past the rec reply so that anything it posts to the main thread
			// has had time to change the list.
			waitFor("the rec reply", () -> answered.get() > 0 && System.currentTimeMillis() > answered.get() + 1000);
			// The geo list must not show nightowl's play, meaning the late rec reply was not
			// applied to it.
			assertEquals(0, count(geo, "playID", playID));
		} finally {
			// Opening the latch again does nothing if it is already open, and releases a held
			// reply if the test failed before the geo list appeared.
			geoShown.countDown();
			// Removes the response interceptor by the lambda's class, so later tests get their
			// replies without delay.
			AG.getInstance().getHttpClient().removeResponseInterceptorByClass(slow.getClass());
		}
	}
}
