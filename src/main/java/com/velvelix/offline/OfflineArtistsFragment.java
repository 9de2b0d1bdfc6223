/*
 * Configures the simple list to use the "artist" key column, not as playlists. Its detail fragment
 * class is OfflineArtistFragment, and its title comes from R.string.title_artist.
 */
package com.velvelix.offline;

import com.velvelix.R;

public class OfflineArtistsFragment extends OfflineSimpleListFragment {
    @Override
    String getKeyColumn() {
        return "artist";
    }

    @Override
    boolean isPlaylists() {
        return false;
    }

    @Override
    protected Class<?> getFragmentClass() {
        return OfflineArtistFragment.class;
    }

    @Override
    protected int getFragmentTitleRes() {
        return R.string.title_artist;
    }
}
