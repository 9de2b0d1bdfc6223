/*
 * Lists genres from the shared media database and opens GenreFragment for a chosen one; the
 * database callback is registered in startQuery and cleared in onDestroy.
 */
package com.velvelix.fragments;

import android.widget.Toast;

import com.velvelix.AG;
import com.velvelix.AccountInfo;
import com.velvelix.MediaDB;
import com.velvelix.MixCreator;
import com.velvelix.R;
import com.velvelix.SimpleListDB;
import com.velvelix.Utilities;

public class GenresFragment extends SimpleListFragment {

	public static final String GENRES_ETAG = "GenETagV3";
    
	@Override
	public void startQuery() {
            final MediaDB db = AG.getInstance().getMediaDB();
            // render checks in order: missing permission, failed request, offline, then an online
            // account whose protocol version is below 36, which gets an upgrade toast instead of
            // the list; for example, version 35 shows only the toast. Anything else fills the
            // list.
            db.setGenresCallback(new MediaDB.DBCallback() {
                
                @Override
                public void render(SimpleListDB db) {
                    if (db.getUnauthorized())
                        Utilities.showPermsProblem(getActivity());
                    else if (!db.succeeded())
                        showHttpProblem();
                    else if (!db.isOnline())
                        showHelperOffline();
                    else if (AccountInfo.isOnline() && AccountInfo.getProtocolVersion() < 36)
                        Toast.makeText(getActivity(), "Please upgrade the Velvelix Helper on your computer to view your music by Genres", Toast.LENGTH_LONG).show();
                    else 
                        startRefreshWithDB(db, true);
                }
            });
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Clearing the callback keeps a later database result from calling into this destroyed
	    // fragment and its activity.
	    AG.getInstance().getMediaDB().setGenresCallback(null);
	}

    @Override
    public Class<?> getFragmentClass() {
        return GenreFragment.class;
    }

    @Override
    public boolean showShuffleRow() {
        return false;
    }

    @Override
    public String getItemQuery(String itemID) {
        // Matches the query GenreFragment builds from the id it is opened with.
        return "getGenreSongs=" + itemID;
    }

    @Override
    public boolean isPinnableGroup() {
        return false;
    }

    @Override
    public int getMixType() {
        return MixCreator.MIX_GENRE;
    }

    @Override
    public int getFragmentTitleRes() {
        return R.string.title_genre;
    }

}
