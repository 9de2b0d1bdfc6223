/*
 * A song list keyed on the "song" column and not treated as a playlist. Its name is read from the
 * all_songs string resource.
 */
package com.velvelix.offline;

import com.velvelix.R;

public class OfflineAllSongsFragment extends OfflineSongListFragment {
    protected String getName() {
        return getString(R.string.all_songs);
    }

    public String getKeyColumn() {
        return "song";
    }

    public boolean isPlaylist() {
        return false;
    }

}
