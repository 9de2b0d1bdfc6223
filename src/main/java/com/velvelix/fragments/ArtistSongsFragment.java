/*
 * Unpaged song list with album art, opened from an artist's all-songs row with its song data.
 */
package com.velvelix.fragments;

public class ArtistSongsFragment extends SongListFragment {

    @Override
    public String getQueryString(String id) {
        assert(false);
        return "";
    }

    @Override
    public boolean shouldPage() {
        return false;
    }

    @Override
    public boolean showAlbumArt() {
        return true;
    }

}
