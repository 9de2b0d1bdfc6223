/*
 * Configures the simple list to use the "album" key column, not as playlists. Its detail fragment
 * class is OfflineAlbumFragment, and its title comes from R.string.title_album.
 */
package com.velvelix.offline;

import com.velvelix.R;

public class OfflineAlbumsFragment extends OfflineSimpleListFragment {
    @Override
    String getKeyColumn() {
        return "album";
    }

    @Override
    boolean isPlaylists() {
        return false;
    }

    @Override
    protected Class<?> getFragmentClass() {
        return OfflineAlbumFragment.class;
    }

    @Override
    protected int getFragmentTitleRes() {
        return R.string.title_album;
    }
}
