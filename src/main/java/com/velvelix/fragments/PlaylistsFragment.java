/*
 * Lists the user's saved playlists and opens PlaylistFragment for the one chosen. startQuery
 * registers a callback with the shared MediaDB. When data arrives, the callback shows a
 * permissions problem, an HTTP problem or the offline helper, checked in that order, and otherwise
 * refreshes the list from the data. onDestroy clears the callback so later results are not sent to
 * a destroyed fragment.
 */
package com.velvelix.fragments;

import com.velvelix.AG;
import com.velvelix.MediaDB;
import com.velvelix.MixCreator;
import com.velvelix.R;
import com.velvelix.SimpleListDB;
import com.velvelix.Utilities;

public class PlaylistsFragment extends SimpleListFragment {

    public static final String PLAYLISTS_ETAG = "PlsETagV3";

    @Override
    public void startQuery() {
        MediaDB db = AG.getInstance().getMediaDB();

        db.setPlaylistsCallback(new MediaDB.DBCallback() {

            @Override
            public void render(SimpleListDB db) {
                // The checks are ordered, so an unauthorized result is reported even if the
                // request also failed.
                if (db.getUnauthorized()) {
                    Utilities.showPermsProblem(getActivity());
                } else if (!db.succeeded()) {
                    showHttpProblem();
                } else if (!db.isOnline()) {
                    showHelperOffline();
                } else {
                    startRefreshWithDB(db, false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        MediaDB mdb = AG.getInstance().getMediaDB();

        mdb.setPlaylistsCallback(null);
    }

    @Override
    public Class<?> getFragmentClass() {
        return PlaylistFragment.class;
    }

    @Override
    public boolean showShuffleRow() {
        return true;
    }

    @Override
    public String getItemQuery(String itemId) {
        // Uses the same getPlaylistSongs query format as PlaylistFragment.getQueryString.
        return "getPlaylistSongs=" + itemId;
    }

    @Override
    public boolean isPinnableGroup() {
        return true;
    }

    @Override
    public int getMixType() {
        return MixCreator.MIX_NONE;
    }

    @Override
    public int getFragmentTitleRes() {
        return R.string.title_playlist;
    }

}
