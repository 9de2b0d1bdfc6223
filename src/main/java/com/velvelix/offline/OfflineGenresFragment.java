/*
 * Gives the base list the genre column and non-playlist mode, with OfflineGenreFragment and
 * R.string.title_genre as its fragment class and title.
 */
package com.velvelix.offline;

import com.velvelix.R;

public class OfflineGenresFragment extends OfflineSimpleListFragment {

	@Override
	String getKeyColumn() {
		return OfflineDB.SongsRow.KEY_GENRE;
	}

	@Override
	boolean isPlaylists() {
		return false;
	}

	@Override
	protected Class<?> getFragmentClass() {
		return OfflineGenreFragment.class;
	}

	@Override
	protected int getFragmentTitleRes() {
		return R.string.title_genre;
	}

}
