package com.velvelix;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velvelix.fragments.SearchFragment;
import com.velvelix.fragments.SettingsFragment;
import com.velvelix.fragments.ViewPagerFragment;

import java.util.ArrayList;

/**
 * The home screen: the pager with the pages for the current state, screens opened from them on top
 * (with a back stack), and the inline player below.
 */
public class MainContent extends AGFragmentActivity {

	// Title of each screen on the back stack, so the title follows Back.
	private ArrayList<String> titles = new ArrayList<String>();
	/**
	 * Set by handleIntent and used once in onPostResume.
	 */
	private boolean expandPlayer = false;
	/**
	 * onCreate can return early while finishing, before the receiver is registered. onDestroy
	 * unregisters only when this is set, because unregistering a receiver that was never
	 * registered throws.
	 */
	private boolean receiverRegistered = false;

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AGActions.ACTION_USER_LOGGED_OUT.equals(intent.getAction())) {
				reloadPages();
				setPlayerFragment();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;

		// Undone in onDestroy.
		AG.getInstance().setMainContentActivity(this);

		if (savedInstanceState != null) {
			// The restored titles belong to the restored back stack.
			ArrayList<String> saved = savedInstanceState.getStringArrayList("titles");
			if (saved != null)
				titles = saved;
		}

		setFragment(R.id.pagesHolder, ViewPagerFragment.class, VIEWPAGER_TAG, null, false);
		// Screens opened next must find the pager to hide it.
		fragmentManager.executePendingTransactions();

		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				int count = fragmentManager.getBackStackEntryCount();
				// Back pops entries, so titles are trimmed from the end to match. Example: with 3
				// entries, Back leaves a count of 2 and the third title is removed.
				while (titles.size() > count)
					titles.remove(titles.size() - 1);
				showContent(count > 0);
			}
		});
		// A restored activity may already have screens on the back stack.
		showContent(fragmentManager.getBackStackEntryCount() > 0);

		registerReceiver(stateReceiver, new IntentFilter(AGActions.ACTION_USER_LOGGED_OUT));
		receiverRegistered = true;

		// A restored activity has already acted on its intent.
		if (savedInstanceState == null)
			handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		setPlayerFragment();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (expandPlayer) {
			expandPlayer = false;
			// The player's views exist only once its transaction has run, so it is executed before
			// the player is expanded.
			fragmentManager.executePendingTransactions();
			showPlayer(false, true, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("titles", titles);
	}

	@Override
	public void onDestroy() {
		if (receiverRegistered) {
			unregisterReceiver(stateReceiver);
			receiverRegistered = false;
		}
		AG.getInstance().unsetMainContentActivity(this);
		// The receiver is unregistered before super.onDestroy runs.
		super.onDestroy();
	}

	/**
	 * Acts on the action Splash or the login forwarded: a search from the system search box, or
	 * a request to open the player.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null || intent.getAction() == null)
			return;

		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			Bundle args = new Bundle();
			args.putString("query", intent.getStringExtra(SearchManager.QUERY));
			updateContentFragment(SearchFragment.class, R.string.title_search, null, args);
		}
		else if (AGActions.ACTION_EXPAND_PLAYER.equals(action)) {
			// The player is added in onResume, so it is expanded after that.
			expandPlayer = true;
		}
	}

	@Override
	public void updateContentFragment(Class<?> fragmentClass, int resID, String tag, Bundle arguments) {
		String title = getString(resID);
		// setFragment makes a back stack entry only for a fragment it has to create.
		if (tag == null || fragmentManager.findFragmentByTag(tag) == null)
			titles.add(title);
		// true: the screen goes on the back stack, and Back returns from it.
		setFragment(R.id.contentHolder, fragmentClass, tag, arguments, true);
		showContent(true);
		setContentTitle(title);
	}

	/**
	 * Shows either the screen area with its title or the pager.
	 */
	private void showContent(boolean content) {
		findViewById(R.id.pagesHolder).setVisibility(content ? View.GONE : View.VISIBLE);
		findViewById(R.id.contentWrapper).setVisibility(content ? View.VISIBLE : View.GONE);
		findViewById(R.id.contentHolder).setVisibility(content ? View.VISIBLE : View.GONE);
		// Shows the title of the top screen, or no title while the pager is visible.
		setContentTitle(content && !titles.isEmpty() ? titles.get(titles.size() - 1) : null);
	}

	/**
	 * Rebuilds the pager for the current state. The old page fragments are removed first, since the
	 * pager adapter would otherwise reuse them by position.
	 */
	private void reloadPages() {
		ViewPagerFragment pages = (ViewPagerFragment)fragmentManager.findFragmentByTag(VIEWPAGER_TAG);
		// A pager fragment that is not attached has nothing to rebuild.
		if (pages == null || pages.getActivity() == null)
			return;

		ViewPager pager = (ViewPager)findViewById(R.id.pager);
		if (pager != null && pager.getAdapter() != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives
				// each page it creates.
				Fragment page = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
				if (page != null)
					ft.remove(page);
			}
			// The logout broadcast can arrive after the state has been saved, when commit() would
			// throw.
			ft.commitAllowingStateLoss();
			// The removal completes before reload() creates the new pages.
			fragmentManager.executePendingTransactions();
		}

		pages.reload(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, AGMenu.MENU_SEARCH, 0, R.string.menu_search).setIcon(R.drawable.ic_menu_search);
		// CATEGORY_SECONDARY places Settings after Search.
		menu.add(0, AGMenu.MENU_SETTINGS, Menu.CATEGORY_SECONDARY, R.string.menu_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Search looks through the user's own collection, which needs a signed-in online session.
		MenuItem search = menu.findItem(AGMenu.MENU_SEARCH);
		if (search != null)
			search.setVisible(!AccountInfo.isOfflineMode() && AccountInfo.IsUserLoggedIn());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == AGMenu.MENU_SEARCH) {
			updateContentFragment(SearchFragment.class, R.string.title_search, null, null);
			return true;
		}
		if (item.getItemId() == AGMenu.MENU_SETTINGS) {
			updateContentFragment(SettingsFragment.class, R.string.title_settings, null, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
