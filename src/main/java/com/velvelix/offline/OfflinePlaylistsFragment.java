/*
 * Gives the base list playlist mode and no key column, with OfflinePlaylistFragment and
 * R.string.title_playlist as its fragment class and title.
 */
package com.velvelix.offline;

import com.velvelix.R;

public class OfflinePlaylistsFragment extends OfflineSimpleListFragment {

	@Override
	String getKeyColumn() {
		return null;
	}

	@Override
	boolean isPlaylists() {
		return true;
	}

	@Override
	protected Class<?> getFragmentClass() {
		return OfflinePlaylistFragment.class;
	}

	@Override
	protected int getFragmentTitleRes() {
		return R.string.title_playlist;
	}
}
