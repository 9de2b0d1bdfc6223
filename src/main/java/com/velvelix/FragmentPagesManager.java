/*
 * Builds the ordered list of pages for the home pager from AccountInfo's offline, sign-in, helper,
 * online and mixes flags, pairing each page's fragment class with its title resource. Offline mode
 * is checked first. A signed-in user without an installed, online helper gets one helper-needed
 * page in place of the collection pages. A signed-out user sees only the global feed.
 */
package com.velvelix;

import com.velvelix.fragments.AlbumsFragment;
import com.velvelix.fragments.ArtistsFragment;
import com.velvelix.fragments.GenresFragment;
import com.velvelix.fragments.GlobalFeedFragment;
import com.velvelix.fragments.HelperNeededFragment;
import com.velvelix.fragments.MixesFragment;
import com.velvelix.fragments.PlaylistsFragment;
import com.velvelix.fragments.UserFeedFragment;
import com.velvelix.fragments.UserProfileFragment;
import com.velvelix.offline.OfflineAlbumsFragment;
import com.velvelix.offline.OfflineArtistsFragment;
import com.velvelix.offline.OfflineGenresFragment;
import com.velvelix.offline.OfflinePlaylistsFragment;

import java.util.ArrayList;

/**
 * Decides which pages the home pager shows, from the current offline, sign-in and helper state.
 */
public class FragmentPagesManager {

	/**
	 * Pairs the fragment class to create for one page with the string resource of its tab title.
	 */
	public static class PageInfo {
		public Class<?> fragmentClass;
		public int fragmentTitleRes;

		PageInfo(Class<?> fragmentClass, int fragmentTitleRes) {
			this.fragmentClass = fragmentClass;
			this.fragmentTitleRes = fragmentTitleRes;
		}
	}

	/**
	 * Builds a new list on each call, in display order. For example, signed in with the helper
	 * installed and online and mixes allowed gives five collection pages plus user feed, profile
	 * and global feed, eight in all; with the helper offline it is helper-needed plus those three,
	 * four in all.
	 */
	public static ArrayList<PageInfo> getPagesForCurrentState() {
		ArrayList<PageInfo> pages = new ArrayList<PageInfo>();

		// Checked before sign-in, so a signed-in user in offline mode still gets only the offline
		// pages.
		if (AccountInfo.isOfflineMode()) {
			// Only the downloaded songs can be browsed.
			pages.add(new PageInfo(OfflinePlaylistsFragment.class, R.string.fragment_title_playlists));
			pages.add(new PageInfo(OfflineArtistsFragment.class, R.string.fragment_title_artists));
			pages.add(new PageInfo(OfflineAlbumsFragment.class, R.string.fragment_title_albums));
			pages.add(new PageInfo(OfflineGenresFragment.class, R.string.fragment_title_genres));
		}
		else if (AccountInfo.IsUserLoggedIn()) {
			// The collection is served by the user's helper, so it can only be browsed while the
			// helper is installed and online.
			if (AccountInfo.HasInstalledHelper() && AccountInfo.isOnline()) {
				pages.add(new PageInfo(PlaylistsFragment.class, R.string.fragment_title_playlists));
				pages.add(new PageInfo(ArtistsFragment.class, R.string.fragment_title_artists));
				pages.add(new PageInfo(AlbumsFragment.class, R.string.fragment_title_albums));
				pages.add(new PageInfo(GenresFragment.class, R.string.fragment_title_genres));
				if (AccountInfo.getAllowMixes())
					pages.add(new PageInfo(MixesFragment.class, R.string.fragment_title_mixes));
			}
			else {
				pages.add(new PageInfo(HelperNeededFragment.class, R.string.fragment_title_helper_needed));
			}
			// These three pages follow in either helper case.
			pages.add(new PageInfo(UserFeedFragment.class, R.string.fragment_title_userfeed));
			pages.add(new PageInfo(UserProfileFragment.class, R.string.fragment_title_userprofile));
			pages.add(new PageInfo(GlobalFeedFragment.class, R.string.fragment_title_global));
		}
		else {
			pages.add(new PageInfo(GlobalFeedFragment.class, R.string.fragment_title_global));
		}

		return pages;
	}
}
