package com.velvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.MarketBillingStandIn;
import com.velvelix.billing.BillingService;
import com.velvelix.server.MusicServer;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The add-on screen and its purchases through the billing stand-in. Purchases are made for a new
 * account each time, so no other test (or the seeded account) sees the add-on.
 */
public class AddonTest extends AppTestCase {
	/**
	 * Static so one BillingService lives across a test's commands. It is rebuilt when the
	 * Application changes, as it does for each test.
	 */
	private static ServiceController<BillingService> billing;
	private static android.app.Application billingApp;
	private static int startId;

	@After
	public void forgetTheAccount() {
		// AccountInfo is static, so add-ons bought here would otherwise reach later tests.
		forget(app);
	}

	@Test
	public void purchaseAnsweredUnpaidLeavesAddonLocked() throws Exception {
		MainContent main = signInNewUser(this);
		AddonExplorer explorer = openAddons(this, main);
		ListView list = (ListView) explorer.findViewById(R.id.addonsList);
		// Two add-ons: row 0 offline downloads, row 1 ringtone.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.buyButton).performClick();
		waitFor("the cancelled purchase message", () -> {
			// Service starts queued by the receiver run only when drained here, so they are
			// drained on every turn of the wait.
			runBillingCommands(app);
			return app.getString(R.string.billing_result_cancelled).equals(ShadowToast.getTextOfLatestToast());
		});
		assertFalse(AccountInfo.hasPurchasedAddon(AddonExplorer.ADDON_OFFLINE_DOWNLOADS_ID));
		// Views are fetched again because the explorer may rebuild its list after the result.
		list = (ListView) explorer.findViewById(R.id.addonsList);
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.buyButton).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.addonAvailable).getVisibility());
	}

	@Test
	public void paidPurchaseIsVerifiedByTheServerAndUnlocks() throws Exception {
		MainContent main = signInNewUser(this);
		AddonExplorer explorer = buyAddon(this, main, 1);
		assertTrue(AccountInfo.hasPurchasedAddon(AddonExplorer.ADDON_RINGTONE_ID));
		assertFalse(AccountInfo.hasPurchasedAddon(AddonExplorer.ADDON_OFFLINE_DOWNLOADS_ID));
		ListView list = (ListView) explorer.findViewById(R.id.addonsList);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.buyButton).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.addonAvailable).getVisibility());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.velvelix.action.ADDON_PURCHASED".equals(i.getAction())));
		// The server recorded it: a new sign-in of the same account lists it in the serviceDoc.
		String email = AccountInfo.GetEmail();
		// The new sign-in can only see the add-on if the server reports it, because this clears
		// the local add-on state.
		AccountInfo.ClearCredsForLogout(app, false);
		assertFalse(AccountInfo.hasPurchasedAddon(AddonExplorer.ADDON_RINGTONE_ID));
		signIn(this, email);
		assertTrue(AccountInfo.hasPurchasedAddon(AddonExplorer.ADDON_RINGTONE_ID));
	}

	/* Helpers shared with OfflineTest and RingtoneTest. */

	/** Signs up a new account on the stand-in and signs in with it on the Login screen. */
	static MainContent signInNewUser(AppTestCase t) throws Exception {
		forget(t.app);
		// Base 36 keeps the nickname short. For example, nanoTime 1000000 gives "lfls", so the
		// nickname is "tlfls".
		String nick = "t" + Long.toString(System.nanoTime(), 36);
		String email = nick + "@velvelix.example";
		// Nickname and email hold only letters, digits, "@" and ".", so the query is sent
		// unescaped.
		URL url = new URL("http://www.musicservice.example:18080/mobileSignup?mob_type=1&mob_email=" + email
				+ "&mob_password=" + PASSWORD + "&mob_nick=" + nick);
		try (InputStream in = url.openStream()) {
			// The reply is checked as text for the signup success flag.
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"success\":true"));
		}
		return signIn(t, email);
	}

	/** AccountInfo is static: drops the account's state (add-ons, offline mode) for other tests of the JVM. */
	static void forget(android.app.Application app) {
		AccountInfo.ClearCredsForLogout(app, false);
		// Offline mode is static state too; a test that turned it on must not leave it on.
		AccountInfo.setOfflineMode(false);
	}

	static MainContent signIn(AppTestCase t, String email) {
		Login login = start(Login.class);
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.login).performClick();
		return t.waitForStarted(MainContent.class);
	}

	/** The player's menu item "Add-ons". */
	static AddonExplorer openAddons(AppTestCase t, MainContent main) {
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(22));
		return t.waitForStarted(AddonExplorer.class);
	}

	/**
	 * Buys the add-on of the given row (0 offline, 1 ringtone) the way a paying user would: the
	 * store answers paid, the app has the server verify the signed data and unlocks the add-on.
	 */
	static AddonExplorer buyAddon(AppTestCase t, MainContent main, int row) {
		AddonExplorer explorer = openAddons(t, main);
		ListView list = (ListView) explorer.findViewById(R.id.addonsList);
		// Each call arms only the next purchase. Both must be set before the click, or the store
		// answers unpaid or the server refuses.
		MarketBillingStandIn.makeNextPurchasePaid();
		MusicServer.allowNextPurchase();
		list.getAdapter().getView(row, null, list).findViewById(R.id.buyButton).performClick();
		// Any row other than 0 maps to the ringtone add-on.
		final String id = row == 0 ? AddonExplorer.ADDON_OFFLINE_DOWNLOADS_ID : AddonExplorer.ADDON_RINGTONE_ID;
		waitFor("the purchase to be verified", () -> {
			runBillingCommands(t.app);
			return AccountInfo.hasPurchasedAddon(id);
		});
		// The explorer's list is rebuilt after verification, so wait until it exists again.
		waitFor("the list to come back", () -> explorer.findViewById(R.id.addonsList) != null);
		return explorer;
	}

	/** The system's part: runs the commands BillingReceiver starts BillingService with. */
	static void runBillingCommands(android.app.Application app) {
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			// Other services' start intents are dropped from the queue here.
			if (next.getComponent() == null || !next.getComponent().getClassName().equals(BillingService.class.getName()))
				continue;
			if (billingApp != app) {
				billingApp = app;
				billing = Robolectric.buildService(BillingService.class).create();
				startId = 0;
			}
			// The system gives each start a new id; here it counts up from 1 per Application.
			billing.withIntent(next).startCommand(0, ++startId);
			// Work the command posts to the main looper runs now, before the next command.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
