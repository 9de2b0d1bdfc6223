/*
 * Song list keyed on the genre column, not a playlist view.
 */
package com.velvelix.offline;

public class OfflineGenreFragment extends OfflineSongListFragment {

	@Override
	public String getKeyColumn() {
		return OfflineDB.SongsRow.KEY_GENRE;
	}

	@Override
	public boolean isPlaylist() {
		return false;
	}
}
