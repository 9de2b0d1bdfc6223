/*
 * Lists artists from the shared media database and opens ArtistFragment for a chosen one; the
 * database callback is registered in startQuery and cleared in onDestroy.
 */
package com.velvelix.fragments;

import com.velvelix.AG;
import com.velvelix.MediaDB;
import com.velvelix.MixCreator;
import com.velvelix.R;
import com.velvelix.SimpleListDB;
import com.velvelix.Utilities;

public class ArtistsFragment extends SimpleListFragment {

	public static final String ARTISTS_ETAG = "ArtETagV3";
    
	@Override
	public void startQuery() {
	    final MediaDB db = AG.getInstance().getMediaDB();
	    // render checks in a fixed order: missing permission, failed request, offline, and only
	    // then fills the list from the database.
	    db.setArtistsCallback(new MediaDB.DBCallback() {
                
                @Override
                public void render(SimpleListDB db) {
                    if (db.getUnauthorized())
                        Utilities.showPermsProblem(getActivity());
                    else if (!db.succeeded())
                        showHttpProblem();
                    else if (!db.isOnline())
                        showHelperOffline();
                    else
                        startRefreshWithDB(db, false);
                }
            });
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Clearing the callback keeps a later database result from calling into this destroyed
	    // fragment and its activity.
	    AG.getInstance().getMediaDB().setArtistsCallback(null);
	}

    @Override
    public Class<?> getFragmentClass() {
        return ArtistFragment.class;
    }

    @Override
    public boolean showShuffleRow() {
        return false; 
    }

    @Override
    public String getItemQuery(String itemID) {
        // Same query form that ArtistFragment builds for the id it is opened with.
        return "getArtistSongs=" + itemID;
    }

    @Override
    public boolean isPinnableGroup() {
        return false;
    }

    @Override
    public int getMixType() {
        return MixCreator.MIX_ARTIST;
    }

    @Override
    public int getFragmentTitleRes() {
        return R.string.title_artist; 
    }

}
