/*
 * Artist album screen whose data query asks for all of an artist's songs, unpaged.
 */
package com.velvelix.fragments;

public class ArtistFragment extends ArtistAlbumsFragment {

    @Override
    String getQueryString(String id) {
        return "getArtistSongs=" + id;
    }

    @Override
    public boolean shouldPage() {
        return false;
    }
}
