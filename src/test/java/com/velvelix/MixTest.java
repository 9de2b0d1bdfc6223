/*
 * Drives the app's mix screens through Robolectric for a signed-in account. Each test opens a page
 * from MainContent, moves into FragmentContainerActivity screens for search and preview, and
 * checks what the player and the lists show. Replies arrive asynchronously, so checks go through
 * waitFor, and the helpers content and list wait for a fragment's view before a test touches it.
 * Failures are forced by adding an interceptor to the app's shared HttpClient and removing it in a
 * finally block, so later tests see normal replies. The player is reached through its IPlayer
 * interface, and stopPlayer stops it after each test.
 */
package com.velvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Mixes: find a source, preview and create a mix, play it in mix mode, my mixes, liked songs. */
public class MixTest extends AppTestCase {

	/** A mix keeps playing (and fetching) after its test; it would slow the next one down. */
	@After
	public void stopPlayer() throws Exception {
		// Binds with an Intent named after IPlayer and stops the player, including a mix that is
		// still fetching tracks.
		IPlayer.Stub.asInterface(playerService.onBind(new Intent(IPlayer.class.getName()))).stop();
	}

	@Test
	public void findPreviewCreatePlayListAndSeeLikedSongs() throws Exception {
		MainContent main = signIn();
		Fragment mixes = SocialTest.page(main, R.string.fragment_title_mixes);
		ListView mixList = list(mixes);
		// The row count before the new mix, so the test can later expect exactly one more row, and
		// this count again after Delete.
		int before = mixList.getAdapter().getCount();

		// New mix → type part of an artist's name → choose the match
		selectOption(main, main.getString(R.string.new_mix));
		FragmentContainerActivity search = waitForStarted(FragmentContainerActivity.class);
		View sv = content(search);
		((EditText) sv.findViewById(R.id.searchStr)).setText("kito");
		ListView results = (ListView) sv.findViewById(R.id.searchResults);
		// The adapter may still be null before the first reply, so both the adapter and its single
		// entry are awaited.
		waitFor("the search results", () -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
		assertEquals("Kito Banks", results.getAdapter().getItem(0));
		// The item click starts the preview in a second FragmentContainerActivity, which the next
		// waitForStarted picks up.
		results.performItemClick(null, 0, 0);

		// the preview: the artists the mix draws on and the hours of music (19 s, rounded up)
		FragmentContainerActivity create = waitForStarted(FragmentContainerActivity.class);
		View cv = content(create);
		// OK becomes visible only once the preview reply is in, so every check below reads a
		// filled preview.
		waitFor("the preview", () -> cv.findViewById(R.id.create_mix_ok).getVisibility() == View.VISIBLE);
		assertEquals("Kito Banks\nThe Velvet Lanterns", text(cv, R.id.create_mix_artists));
		// mix_preview_text formatted with 1 is the expected text, so 19 seconds of music show as 1
		// hour, not 0.
		assertEquals(create.getString(R.string.mix_preview_text, 1), text(cv, R.id.mixDepthText));
		SeekBar depth = (SeekBar) cv.findViewById(R.id.create_mix_length_seek);
		depth.setProgress(0);
		// The test calls the registered listener itself with fromUser true, so the app reacts as
		// it would to a user's drag, first at 0 and then at 99.
		shadowOf(depth).getOnSeekBarChangeListener().onProgressChanged(depth, 0, true);
		depth.setProgress(99);
		shadowOf(depth).getOnSeekBarChangeListener().onProgressChanged(depth, 99, true);

		// OK creates the mix, which plays in mix mode; more tracks come from getMixTracks
		cv.findViewById(R.id.create_mix_ok).performClick();
		// The player connection the app itself holds, so the checks see the same player state as
		// the screens do.
		IPlayer player = AG.getInstance().getPlayerConn().player;
		waitFor("the mix to play", () -> "Kito Banks Mix".equals(call(player::getPlaylistTitle)));
		// 3 is the auto mode the player reports while the mix plays.
		assertEquals(3, player.getAutoMode());
		// the mix's 6 songs came with the reply; the queue grows past them as it runs low
		waitFor("more mix tracks", () -> call(player::getNumTracks) > 6);
		// Index 6 is the first track beyond the mix's own 6 songs, so it is one fetched later, and
		// it must be flagged as a mix track.
		assertTrue(player.getTracks().get(6).isMix());
		// Creating the mix closes the preview screen.
		assertTrue(create.isFinishing());

		// skips in a mix: the serviceDoc's mixSkipsPerHour (6) an hour, then they are refused
		String refused = main.getString(R.string.mix_exceeded_skips);
		// Uses up the whole hourly allowance: with 6 skips allowed, six calls to next leave no
		// refusal toast, and the seventh call is refused.
		for (int i = 0; i < AccountInfo.getMixSkipsPerHour(); i++)
			player.next();
		assertFalse(refused.equals(ShadowToast.getTextOfLatestToast()));
		player.next();
		assertEquals(refused, ShadowToast.getTextOfLatestToast());

		// My mixes lists it (MIX_CREATED); its liked songs: none yet, then the one liked
		waitFor("the new mix in my mixes", () -> mixList(mixes).getAdapter().getCount() == before + 1);
		ListView ml = mixList(mixes);
		// The new mix is taken to be the last row of my mixes.
		int pos = ml.getAdapter().getCount() - 1;
		// Rows of my mixes are JSONObjects whose source field holds what the mix was made from.
		assertEquals("Kito Banks", ((JSONObject) ml.getAdapter().getItem(pos)).getString("source"));
		SocialTest.choose(ml, pos, main.getString(R.string.menu_see_liked));
		// With no liked songs, the app shows this toast and pops the empty list off the back
		// stack, which the next wait checks.
		waitFor("the no-liked-songs message", () -> main.getString(R.string.mix_no_liked_songs).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the empty list to close", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);

		// Keeps the track that is liked next, so its name can be matched in the liked list.
		PlaylistItem liked = player.getCurrentTrack();
		player.setCurrentTrackLike(true);
		SocialTest.choose(ml, pos, main.getString(R.string.menu_see_liked));
		// A one-element array lets the lambda hand the found fragment back out, because a lambda
		// can capture only effectively final locals.
		Fragment[] likedPage = new Fragment[1];
		waitFor("the liked songs", () -> (likedPage[0] = main.getSupportFragmentManager().findFragmentById(R.id.contentHolder)) != null
				&& likedPage[0].getView() != null && likedPage[0].getView().findViewById(R.id.songListSongs) != null);
		ListView songs = (ListView) likedPage[0].getView().findViewById(R.id.songListSongs);
		assertEquals(1, songs.getAdapter().getCount());
		// Rows of the liked list are JSON objects whose s field holds the song name.
		assertEquals(liked.getSongName(), ((JSONObject) songs.getAdapter().getItem(0)).getString("s"));

		// Edit opens the mix's preview again; Delete removes it from my mixes
		main.onBackPressed();
		waitFor("my mixes again", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
		SocialTest.choose(mixList(mixes), pos, main.getString(R.string.menu_edit_mix));
		FragmentContainerActivity edit = waitForStarted(FragmentContainerActivity.class);
		assertEquals("Kito Banks", text(content(edit), R.id.create_mix_heading_text));
		// Finishes the edit screen without pressing OK, so the mix is unchanged before Delete.
		edit.finish();
		SocialTest.choose(mixList(mixes), pos, main.getString(R.string.menu_delete_mix));
		// Deletion brings the count back to the value taken at the start.
		waitFor("the mix to be deleted", () -> mixList(mixes).getAdapter().getCount() == before);
	}

	@Test
	public void editingAMixKeepsOneMixWithItsSavedSettings() throws Exception {
		// A new user, so the only mix on the page is the one the next request creates.
		MainContent main = AddonTest.signInNewUser(this);
		// Creates the mix directly through the service URL with depth 60 and new music off, the
		// values the edit screen must load back.
		SocialTest.get(AccountInfo.getCreateMixUrl() + "source=Mira+Sol&type=artist&depth=60&useNewMusic=0");
		Fragment mixes = SocialTest.page(main, R.string.fragment_title_mixes);
		ListView before = list(mixes);
		SocialTest.choose(before, 0, main.getString(R.string.menu_edit_mix));
		View cv = content(waitForStarted(FragmentContainerActivity.class));
		waitFor("the preview", () -> cv.findViewById(R.id.create_mix_ok).getVisibility() == View.VISIBLE);
		// The seek bar's progress is the saved depth of 60, and the unchecked box matches
		// useNewMusic=0.
		assertEquals(60, ((SeekBar) cv.findViewById(R.id.create_mix_length_seek)).getProgress());
		assertFalse(((CheckBox) cv.findViewById(R.id.create_mix_use_new_check)).isChecked());
		cv.findViewById(R.id.create_mix_ok).performClick();
		// Waits for a list view other than the old one, since the page rebuilds its list after the
		// edit, and also for that new list's adapter.
		waitFor("my mixes again", () -> mixList(mixes) != before && mixList(mixes).getAdapter() != null);
		// Saving an edit replaces the mix rather than adding one: there is still one row, not two.
		assertEquals(1, mixList(mixes).getAdapter().getCount());
	}

	@Test
	public void spokenNameTheServiceDoesNotKnowGivesNoPreview() {
		// Registers a speech recognizer with the package manager so that ACTION_RECOGNIZE_SPEECH
		// resolves and the voice button can start it.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.speech";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		MainContent main = signIn();
		list(SocialTest.page(main, R.string.fragment_title_mixes));
		selectOption(main, main.getString(R.string.new_mix));
		FragmentContainerActivity search = waitForStarted(FragmentContainerActivity.class);
		content(search).findViewById(R.id.voiceButton).performClick();
		// The intent the voice button started for a result; the test answers it itself, in place
		// of the recognizer.
		Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
		ArrayList<String> heard = new ArrayList<String>(Arrays.asList("Polka Thunder"));
		// Delivers RESULT_OK with an EXTRA_RESULTS list holding one phrase, which the search
		// screen takes as what was said.
		shadowOf(search).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));

		FragmentContainerActivity create = waitForStarted(FragmentContainerActivity.class);
		// Waits for the preview fragment's view before waiting for the error.
		content(create);
		waitFor("the error", () -> create.getString(R.string.mix_create_error).equals(ShadowToast.getTextOfLatestToast()));
		// After the service's error, the preview screen closes itself.
		waitFor("the screen to close", create::isFinishing);
	}

	@Test
	public void startMixFromGenreMenuAndFailedCreate() throws Exception {
		MainContent main = signIn();
		Fragment genres = SocialTest.page(main, R.string.fragment_title_genres);
		View[] row = new View[1];
		// The Jazz row is looked for among laid-out child views, so the test waits until the genre
		// list has drawn it.
		waitFor("the Jazz row", () -> (row[0] = findRow(genres.getView(), "Jazz")) != null);
		// The long click opens the row's context menu, from which chooseInMenu picks the start-mix
		// item.
		row[0].performLongClick();
		SocialTest.chooseInMenu(main.getString(R.string.menu_start_mix));

		FragmentContainerActivity create = waitForStarted(FragmentContainerActivity.class);
		View cv = content(create);
		waitFor("the preview", () -> cv.findViewById(R.id.create_mix_ok).getVisibility() == View.VISIBLE);
		assertEquals("Jazz", text(cv, R.id.create_mix_heading_text));
		assertEquals("Mira Sol", text(cv, R.id.create_mix_artists));

		// the network fails while creating: a message, and the screen stays for another try
		HttpRequestInterceptor down = (request, context) -> {
			throw new IOException("network down");
		};
		AG.getInstance().getHttpClient().addRequestInterceptor(down);
		try {
			cv.findViewById(R.id.create_mix_ok).performClick();
			waitFor("the error", () -> create.getString(R.string.mix_create_temp_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Removal by class matches this lambda's own class, and the finally block runs even if
			// the wait fails, so later tests use a working client.
			AG.getInstance().getHttpClient().removeRequestInterceptorByClass(down.getClass());
		}
		// A temporary error keeps the screen open, and the player has not switched to the Jazz
		// mix.
		assertFalse(create.isFinishing());
		assertFalse("Jazz Mix".equals(AG.getInstance().getPlayerConn().player.getPlaylistTitle()));
	}

	/** The visible row whose title is that text, in the first list under v. */
	static View findRow(View v, String title) {
		// Only the list's current children are checked, so rows scrolled out of view are not
		// found.
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			for (int i = 0; i < lv.getChildCount(); i++) {
				// Rows without a simple_item_title view are skipped.
				TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.simple_item_title);
				if (t != null && title.equals(t.getText().toString()))
					return lv.getChildAt(i);
			}
		} else if (v instanceof ViewGroup) {
			// The search goes depth-first. A ListView is searched only by its rows, and a miss
			// there lets the search go on to the next sibling.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = findRow(((ViewGroup) v).getChildAt(i), title);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/**
	 * A getter that may throw, such as the IPlayer calls with their checked RemoteException.
	 */
	interface Remote<T> {
		T get() throws Exception;
	}

	static <T> T call(Remote<T> r) {
		try {
			return r.get();
		} catch (Exception e) {
			// Wraps any exception in an AssertionError, so remote calls can be used inside lambdas
			// that declare no exceptions.
			throw new AssertionError(e);
		}
	}

	static ListView mixList(Fragment mixes) {
		// Returns null while the page's view holds no list with android.R.id.list.
		return (ListView) mixes.getView().findViewById(android.R.id.list);
	}

	static ListView list(Fragment mixes) {
		waitFor("my mixes", () -> mixList(mixes) != null);
		return mixList(mixes);
	}

	static View content(FragmentContainerActivity a) {
		Fragment[] f = new Fragment[1];
		// Both the fragment in contentHolder and its view are needed, because a fragment can be
		// attached before its view exists.
		waitFor("the screen", () -> (f[0] = a.getSupportFragmentManager().findFragmentById(R.id.contentHolder)) != null && f[0].getView() != null);
		return f[0].getView();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Builds the options menu as the system does and selects the item with that title. */
	static void selectOption(AGFragmentActivity a, String title) {
		// Creates and then prepares the panel, in the order the system uses, so items shown or
		// hidden during preparation appear as a user would see them.
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				// onMenuItemSelected must report the item as handled; a title that matches no item
				// fails the test below.
				assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void searchReplyWithoutMatchesShowsNoResults() {
		MainContent main = signIn();
		list(SocialTest.page(main, R.string.fragment_title_mixes));
		selectOption(main, main.getString(R.string.new_mix));
		View sv = content(waitForStarted(FragmentContainerActivity.class));
		// the service answers the search with an error that has no matches
		HttpResponseInterceptor busy = (response, context) -> {
			// Only replies to requests whose URI contains qtype= are replaced, so sign-in and
			// other calls keep their real answers. The request is read from the HTTP context's
			// http.request attribute.
			if (((HttpRequest) context.getAttribute("http.request")).getRequestLine().getUri().contains("qtype="))
				response.setEntity(new StringEntity("{\"success\":false}", "UTF-8"));
		};
		AG.getInstance().getHttpClient().addResponseInterceptor(busy);
		try {
			((EditText) sv.findViewById(R.id.searchStr)).setText("kito");
			// When the search reply is a failure with no matches, the info line shows the
			// no-results text.
			waitFor("the no-results note", () -> main.getString(R.string.search_no_results).equals(text(sv, R.id.searchInfo)));
		} finally {
			AG.getInstance().getHttpClient().removeResponseInterceptorByClass(busy.getClass());
		}
	}
}
