/*
 * Lists the albums held by the shared MediaDB, returning AlbumFragment as its fragment class and
 * "albumIDSongs=" plus an item id as its item query. startQuery registers a callback instead of
 * fetching directly, and onDestroy clears it so the database keeps no reference to the destroyed
 * fragment.
 */
package com.velvelix.fragments;

import com.velvelix.AG;
import com.velvelix.MediaDB;
import com.velvelix.MixCreator;
import com.velvelix.R;
import com.velvelix.SimpleListDB;
import com.velvelix.Utilities;

public class AlbumsFragment extends SimpleListFragment {
	
	@Override
	public void startQuery() {
		MediaDB mediaDB = AG.getInstance().getMediaDB();
		mediaDB.setAlbumsCallback(new MediaDB.DBCallback() {
			@Override
			public void render(SimpleListDB db) {
				// Unauthorized is checked first, and a failed request is reported before an
				// offline helper.
				if (db.getUnauthorized()) {
					Utilities.showPermsProblem(AlbumsFragment.this.getActivity());
					return;
				}
				
				if (! db.succeeded()) {
					showHttpProblem();
				} else if (! db.isOnline()) {
					showHelperOffline();
				} else {
					startRefreshWithDB(db, true);
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AG.getInstance().getMediaDB().setAlbumsCallback(null);
	}

	@Override
	public Class<?> getFragmentClass() {
		return AlbumFragment.class;
	}

	@Override
	public boolean showShuffleRow() {
		return false;
	}

	@Override
	public String getItemQuery(String itemId) {
		return "albumIDSongs=" + itemId;
	}
	
	@Override
	public boolean isPinnableGroup() {
		return false;
	}
	
	public static final String ALBUMS_ETAG = "AlbETagV3";
	@Override
	public int getMixType() { return MixCreator.MIX_NONE; }
	@Override
	public int getFragmentTitleRes() { return R.string.title_album; }
}
