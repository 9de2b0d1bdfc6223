/*
 * Song list for one genre, queried by genre id, paged, with album art, and false for queueing on
 * play-all.
 */
package com.velvelix.fragments;

public class GenreFragment extends SongListFragment {

    @Override
    public String getQueryString(String id) {
        return "getGenreSongs=" + id;
    }

    @Override
    public boolean shouldQueueOnPlayAll() {
        return false;
    }

    @Override
    public boolean shouldPage() {
        return true;
    }

    @Override
    public boolean showAlbumArt() {
        return true;
    }

}
