/*
 * Sets up the shared song list to show one saved playlist: it fetches songs with a
 * getPlaylistSongs query, loads them all at once without paging, shows album art, and starts
 * playback without queueing.
 */
package com.velvelix.fragments;

import com.velvelix.R;

public class PlaylistFragment extends SongListFragment {

    @Override
    public String getQueryString(String id) {
        return "getPlaylistSongs=" + id;
    }

    @Override
    public boolean shouldQueueOnPlayAll() {
        return false;
    }

    @Override
    public boolean shouldPage() {
        return false;
    }

    @Override
    public boolean showAlbumArt() {
        return true;
    }

    @Override
    public int getEmptySongsText() {
        return R.string.playlist_help_text;
    }

}
