/*
 * A song list keyed on the "artist" column and not treated as a playlist.
 */
package com.velvelix.offline;

public class OfflineArtistFragment extends OfflineSongListFragment {

    public String getKeyColumn() {
        return "artist";
    }

    public boolean isPlaylist() {
        return false;
    }

}
