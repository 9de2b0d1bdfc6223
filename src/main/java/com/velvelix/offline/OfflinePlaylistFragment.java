/*
 * Marks the song list as a playlist view with no key column.
 */
package com.velvelix.offline;

public class OfflinePlaylistFragment extends OfflineSongListFragment {

	@Override
	public String getKeyColumn() {
		return null;
	}

	@Override
	public boolean isPlaylist() {
		return true;
	}
}
