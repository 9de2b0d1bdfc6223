/*
 * A song list keyed on the "album" column and not treated as a playlist.
 */
package com.velvelix.offline;

public class OfflineAlbumFragment extends OfflineSongListFragment {
    public String getKeyColumn() {
        return "album";
    }

    public boolean isPlaylist() {
        return false;
    }

}
