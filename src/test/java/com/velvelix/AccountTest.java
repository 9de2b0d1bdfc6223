package com.velvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jakewharton.android.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Signing in, signing up, the password reminder and signing out, against the music service stand-in.
 */
public class AccountTest extends AppTestCase {
	/**
	 * The eight pager titles a signed-in user sees, in order; a signed-out start shows only
	 * "Everyone", as signOutFromSettings checks.
	 */
	static final List<String> SIGNED_IN_PAGES = Arrays.asList("Playlists", "Artists", "Albums", "Genres", "Mixes", "Friends",
			"Profile", "Everyone");

	@Test
	public void signInWithEmailAndPassword() {
		Login login = start(Login.class);
		// The Facebook sign-in stand-in ends cancelled: the form stays, nothing is sent.
		login.findViewById(R.id.fbConnectButton).performClick();
		// The form wrapper is still visible and nothing sits in the started-activity queue, so the
		// cancelled attempt left the screen as it was.
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginWrapper).getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());

		submitLogin(login, EMAIL, PASSWORD);
		// waitForStarted returns only once the sign-in reply has been handled and MainContent was
		// queued, so the checks below see the finished sign-in.
		MainContent main = waitForStarted(MainContent.class);
		assertTrue(login.isFinishing());
		assertTrue(AccountInfo.IsUserLoggedIn());
		assertEquals("demo", AccountInfo.GetNickname());
		assertEquals(EMAIL, AccountInfo.GetStoredEmail(app));
		assertEquals(SIGNED_IN_PAGES, pageTitles(main));
	}

	@Test
	public void emptyFieldsAreNotSent() {
		Login login = start(Login.class);
		EditText email = (EditText) login.findViewById(R.id.email);
		EditText password = (EditText) login.findViewById(R.id.password);
		// Both fields are blank here; only the email field's error is checked after this click.
		login.findViewById(R.id.login).performClick();
		assertEquals(app.getString(R.string.need_email), email.getError().toString());

		email.setText(EMAIL);
		login.findViewById(R.id.login).performClick();
		assertEquals(app.getString(R.string.need_password), password.getError().toString());
		// The waiting view stays hidden and no email was stored, so neither blank-field click sent
		// a request.
		assertEquals(View.GONE, login.findViewById(R.id.loginWaiting).getVisibility());
		assertNull(AccountInfo.GetStoredEmail(app));
	}

	@Test
	public void wrongPasswordShowsLoginProblemAndStaysOnLogin() {
		Login login = start(Login.class);
		AlertDialog dialog = submitLoginForDialog(login, EMAIL, "not-the-password");
		assertEquals(app.getString(R.string.bad_login), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Accepting the dialog finishes this Login and opens a fresh one with the email kept, so
		// only the password has to be typed again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Login again = waitForStarted(Login.class);
		assertTrue(login.isFinishing());
		assertEquals(EMAIL, ((EditText) again.findViewById(R.id.email)).getText().toString());
	}

	@Test
	public void reminderLinkSendsTheEmail() {
		Login login = start(Login.class);
		((EditText) login.findViewById(R.id.email)).setText(EMAIL);
		// The reminder link takes the address from the email field; the message that comes back
		// names that address.
		login.findViewById(R.id.pwLabel).performClick();
		// A null argument accepts any showing dialog, since none was shown earlier in this test.
		AlertDialog dialog = waitForDialog(null);
		assertEquals("A password reminder has been sent to " + EMAIL, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void signUpFromLoginOpensSignedInMainContent() {
		Login login = start(Login.class);
		login.findViewById(R.id.jumpToSignup).performClick();
		Signup signup = waitForStarted(Signup.class);
		// The nanoTime remainder gives up to nine digits after "new", e.g. 123456789012345 gives
		// "new789012345", so runs against the same server rarely reuse an account.
		String nick = "new" + (System.nanoTime() % 1000000000L);
		fillSignup(signup, nick + "@velvelix.example", nick);

		// Signup queues a Splash start; the test creates it from that intent, and the signed-in
		// MainContent follows.
		start(Splash.class, nextStarted(Splash.class));
		MainContent main = waitForStarted(MainContent.class);
		assertTrue(signup.isFinishing());
		assertTrue(AccountInfo.IsUserLoggedIn());
		assertEquals(nick, AccountInfo.GetNickname());
		assertEquals(nick + "@velvelix.example", AccountInfo.GetStoredEmail(app));
		assertEquals(SIGNED_IN_PAGES, pageTitles(main));
	}

	@Test
	public void takenNicknameShowsOnNicknameField() {
		Signup signup = start(Signup.class);
		String nick = "new" + (System.nanoTime() % 1000000000L);
		// "demo" is the seeded account's nickname, so the sign-up is refused although the email is
		// new.
		fillSignup(signup, nick + "@velvelix.example", "demo");
		AlertDialog dialog = waitForDialog(null);
		assertEquals("That username is taken", shadowOf(dialog).getMessage().toString());
		assertEquals("That username is taken", ((EditText) signup.findViewById(R.id.nickname)).getError().toString());
		assertNull(((EditText) signup.findViewById(R.id.email)).getError());
		assertEquals(View.VISIBLE, signup.findViewById(R.id.signupWrapper).getVisibility());
		assertFalse(AccountInfo.IsUserLoggedIn());
	}

	@Test
	public void signOutFromSettings() throws Exception {
		MainContent main = signIn();
		ArrayList<PlaylistItem> queue = new ArrayList<PlaylistItem>();
		// One queued track lets the test check that signing out empties the player's queue.
		queue.add(new PlaylistItem(1, "Mira Sol", "Song", "Album", "Pop", "", "", true, false, false, "", 60, 1, "", 1));
		player.setTracks("Queue", null, queue, false);
		assertEquals(1, player.getNumTracks());

		ListView settings = openSettings(main);
		// Row 0 of the settings adapter is built fresh and its button clicked; the checks below
		// show that this signs out.
		View user = settings.getAdapter().getView(0, null, settings);
		user.findViewById(R.id.button).performClick();

		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> AGActions.ACTION_USER_LOGGED_OUT.equals(i.getAction())));
		assertNull(AccountInfo.GetStoredPW(app));
		assertNull(AccountInfo.GetCookieUser());
		assertEquals(0, player.getNumTracks());
		assertTrue(main.isFinishing());

		// Sign-out queues a Splash start; creating it gives a signed-out MainContent with the
		// single "Everyone" page.
		start(Splash.class, nextStarted(Splash.class));
		MainContent signedOut = waitForStarted(MainContent.class);
		assertFalse(AccountInfo.IsUserLoggedIn());
		assertEquals(Arrays.asList("Everyone"), pageTitles(signedOut));

		// The next start is signed out too.
		start(Splash.class);
		// A Splash started from a plain intent must not bring the account back, so nothing kept
		// from the sign-in survives to the next launch.
		waitForStarted(MainContent.class);
		assertFalse(AccountInfo.IsUserLoggedIn());
	}

	// ---- helpers ----

	/**
	 * AG binds PlayerConn while the application is created, before AppTestCase maps the player
	 * service, so that binding gets no binder; this hands PlayerConn the player as the system would.
	 */
	static void submitLogin(Login login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// Returns right after the click, so callers choose what to wait for next: MainContent, or
		// a dialog.
		login.findViewById(R.id.login).performClick();
	}

	AlertDialog submitLoginForDialog(Login login, String email, String password) {
		// The dialog already showing is noted so the wait ends only on a newer one, never on a
		// leftover from an earlier step.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		submitLogin(login, email, password);
		return waitForDialog(before);
	}

	/**
	 * Polls until the latest AlertDialog is a different object from before and is showing, then
	 * returns it; with before null, any showing dialog counts.
	 */
	static AlertDialog waitForDialog(AlertDialog before) {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Each poll drains the whole started-activity queue, keeping the last intent for cls and
	 * dropping the others; the intent is returned so the caller can create the activity itself, as
	 * the Splash starts do.
	 */
	Intent nextStarted(Class<?> cls) {
		final Intent[] found = new Intent[1];
		waitFor(cls.getSimpleName() + " to be started", () -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null)
				if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()))
					found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}

	static void fillSignup(Signup signup, String email, String nick) {
		((EditText) signup.findViewById(R.id.email)).setText(email);
		((EditText) signup.findViewById(R.id.password)).setText("secret1");
		((EditText) signup.findViewById(R.id.password2)).setText("secret1");
		((EditText) signup.findViewById(R.id.nickname)).setText(nick);
		signup.findViewById(R.id.signupButton).performClick();
	}

	/**
	 * The menu must be filled by onCreateOptionsMenu before MENU_SETTINGS can be found, and
	 * onOptionsItemSelected must return true, meaning the activity handled it.
	 */
	static ListView openSettings(MainContent main) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertTrue(main.onOptionsItemSelected(menu.findItem(AGMenu.MENU_SETTINGS)));
		waitFor("the settings list", () -> main.findViewById(R.id.settingsList) != null);
		return (ListView) main.findViewById(R.id.settingsList);
	}

	/**
	 * Titles come from the pager adapter, which must implement TitleProvider, so every page
	 * counts, even those whose fragments were never created.
	 */
	static List<String> pageTitles(MainContent main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			titles.add(((TitleProvider) pager.getAdapter()).getTitle(i));
		return titles;
	}

	@Test
	public void passwordIsNotStoredAndTheNextStartSignsInWithTheCookies() {
		signIn();
		// Every value in the "AG_Prefs" preferences is checked for the plain password; mode 0 is
		// Context.MODE_PRIVATE.
		assertFalse(app.getSharedPreferences("AG_Prefs", 0).getAll().containsValue(PASSWORD));
		AG.getInstance().resetApp(); // a fresh http client, as at the next start
		start(Splash.class);
		waitForStarted(MainContent.class);
		// With no password stored, this sign-in after the reset must come from the session kept by
		// the earlier one.
		assertTrue(AccountInfo.IsUserLoggedIn());
	}
}
