/*
 * Tests the settings screen and the dialogs that can appear between submitting the login form and
 * reaching MainContent: the one-time announcement, the review prompt after enough recorded plays,
 * and required or suggested upgrades set through MusicServer's static version fields.
 * submitForDialog is the shared path, submitting the form and waiting for a new dialog while Login
 * is still open.
 */
package com.velvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvelix.server.MusicServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The settings screen and the prompts shown after signing in (upgrades, announcement, review).
 */
@Config(qualifiers = "h2000dp")
public class SettingsTest extends AppTestCase {

	/**
	 * The version thresholds are static fields, so they keep their values across tests unless they
	 * are reset here after each one.
	 */
	@After
	public void resetServerVersions() {
		MusicServer.androidMinVersion = 0;
		MusicServer.androidMinSuggestedVersion = 0;
	}

	@Test
	public void settingsTakeEffectAndThemeRelaunches() {
		MainContent main = signIn();
		ListView list = AccountTest.openSettings(main);
		// getChildAt only returns rows that are laid out, and the class runs on a 2000dp tall
		// screen so that index 12 is reached.
		assertEquals(EMAIL, ((TextView) list.getChildAt(0).findViewById(R.id.settingDesc)).getText().toString());
		assertEquals("Version 4.7", ((TextView) list.getChildAt(12).findViewById(R.id.settingName)).getText().toString());

		// High-quality audio raises the quality the stream fetcher asks for.
		int quality = AG.getConfig().getQuality();
		list.getChildAt(1).findViewById(R.id.checkBox).performClick();
		assertTrue(AG.getConfig().getUseHQAudio());
		assertEquals(quality + 1, AG.getConfig().getQuality());

		Spinner theme = (Spinner) list.getChildAt(8).findViewById(R.id.spinner);
		assertEquals(0, theme.getSelectedItemPosition());
		// Choosing another theme restarts the main screen: a new MainContent starts and the old
		// one finishes.
		theme.setSelection(1);
		MainContent themed = waitForStarted(MainContent.class);
		assertTrue(main.isFinishing());
		assertEquals(R.style.Theme_AGDark, (int) shadowOf(themed).callGetThemeResId());
	}

	@Test
	public void announcementOnceThenReviewPromptAfterPlays() {
		// One play is recorded before the first sign-in; after the 14 more below, 15 in all, the
		// next dialog is the review prompt.
		AG.getConfig().recordSongPlayed();
		AlertDialog announcement = signInForDialog();
		assertEquals(app.getString(R.string.announcement_47), shadowOf(announcement).getMessage().toString());
		announcement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForStarted(MainContent.class);

		// Shown once: the next sign-in goes straight on.
		signIn();
		// No alert dialog newer than the announcement means this sign-in showed none.
		assertSame(announcement, ShadowAlertDialog.getLatestAlertDialog());

		for (int i = 0; i < 14; i++)
			AG.getConfig().recordSongPlayed();
		AlertDialog review = signInForDialog();
		assertEquals(app.getString(R.string.rate_app), shadowOf(review).getMessage().toString());
		assertEquals("Remind me later", review.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		review.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitForStarted(MainContent.class);
	}

	@Test
	public void reviewPromptDeclinedIsNotShownAgain() {
		for (int i = 0; i < 15; i++)
			AG.getConfig().recordSongPlayed();
		signInForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the announcement
		waitForStarted(MainContent.class);

		AlertDialog review = signInForDialog();
		review.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForStarted(MainContent.class);

		signIn();
		// The declined prompt stays away: the next sign-in raises no new dialog.
		assertSame(review, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void requiredUpgradeStopsAndSuggestedUpgradeCanWait() {
		MusicServer.androidMinVersion = 48;
		Login login = start(Login.class);
		AlertDialog required = submitForDialog(login);
		assertEquals(app.getString(R.string.require_upgrade), shadowOf(required).getMessage().toString());
		required.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining the required upgrade finishes Login once the main looper has run, and no other
		// screen is started.
		assertTrue(login.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		MusicServer.androidMinVersion = 0;
		MusicServer.androidMinSuggestedVersion = 48;
		// With no required version but a suggested one, declining only puts off the upgrade:
		// sign-in carries on and the user stays logged in.
		AlertDialog suggested = signInForDialog();
		assertEquals(app.getString(R.string.suggest_upgrade), shadowOf(suggested).getMessage().toString());
		suggested.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForStarted(MainContent.class);
		assertTrue(AccountInfo.IsUserLoggedIn());
	}

	AlertDialog signInForDialog() {
		return submitForDialog(start(Login.class));
	}

	static AlertDialog submitForDialog(Login login) {
		// The dialog already on screen is kept so AccountTest.waitForDialog can wait for a
		// different one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AccountTest.submitLogin(login, EMAIL, PASSWORD);
		AlertDialog dialog = AccountTest.waitForDialog(before);
		// The dialog must appear while Login is still open, before it hands over to the main
		// screen.
		assertFalse(login.isFinishing());
		return dialog;
	}

	@Test
	public void deletingRingtonesLeavesARecycledButtonEnabled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainContent main = AddonTest.signInNewUser(this);
		AddonTest.buyAddon(this, main, 1).finish();
		ListView list = AccountTest.openSettings(main);
		View row = list.getAdapter().getView(7, null, list);
		row.findViewById(R.id.button).performClick();
		assertFalse(row.findViewById(R.id.button).isEnabled());
		// the row scrolled away comes back as the logout row
		assertTrue(list.getAdapter().getView(0, row, list).findViewById(R.id.button).isEnabled());
		// Called here because this class has no @After that does it.
		AddonTest.forget(app);
	}

	/** AG makes its configuration at start and cleans it up at termination (run after the test). */
	@Test
	public void configCleanupStopsLocationUpdates() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		int listening = shadowOf(locations).getLocationUpdateListeners().size();
		// A fresh ConfigInfo is built and cleaned up at once, and a listener count equal to the
		// earlier one shows that cleanup removed any location listener it added.
		new ConfigInfo(app).cleanup();
		assertEquals(listening, shadowOf(locations).getLocationUpdateListeners().size());
	}
}
