/*
 * Base list page for offline content grouped by one key column or by playlist; subclasses supply
 * the column, the playlist flag, and the fragment class and title to open for a chosen row.
 * refresh builds a fresh OfflineSimpleDBAdapter from the download manager and attaches it with
 * text filtering and fast scroll. For playlists it adds a single header row that opens all offline
 * songs. Tapping a row passes its id and name to the detail fragment. The context menu offers
 * unpinning, which asks the download manager to delete; its onOperationComplete callback requeries
 * and runs refresh again.
 */
package com.velvelix.offline;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.velvelix.AG;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Utilities;
import com.velvelix.fragments.AGContentFragment;

import java.util.ArrayList;

public abstract class OfflineSimpleListFragment extends AGContentFragment implements DownloadManager.OperationCompleteListener {
	/**
	 * Replaced on every refresh; the click and menu handlers read whichever adapter is current at
	 * the time they run.
	 */
	OfflineSimpleDBAdapter dbAdapter;
	
	abstract String getKeyColumn();
	abstract boolean isPlaylists();
	/**
	 * Fragment launched for a tapped row; it receives the row's "name" and "id" as arguments.
	 */
	protected abstract Class<?> getFragmentClass();
	protected abstract int getFragmentTitleRes();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        setContentView(R.layout.simple_list);
        return rootView;
    }	

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load waits until the activity exists, because refresh needs getActivity() for
        // the adapter and the header inflater.
        refresh();
    }

	protected void refresh() {
		Cursor dbCursor;
		DownloadManager dlMgr = AG.getInstance().getDownloadManager();
		if (isPlaylists()) {
			dbCursor = dlMgr.getPlaylists(null);
		} else {
			dbCursor = dlMgr.getDistinctsForColumn(getKeyColumn());
		}

		// Each call makes a new adapter and a new activity-managed cursor rather than swapping the
		// cursor of the existing one.
		dbAdapter = new OfflineSimpleDBAdapter(getActivity(), dbCursor, getKeyColumn(), isPlaylists());
		
		  
		ListView lv = (ListView)rootView.findViewById(R.id.simple_list);
		// The adapter is detached before a header may be added; on older ListView versions
		// addHeaderView throws once an adapter is set.
		lv.setAdapter(null);

        // Checking the header count keeps repeated refreshes from stacking a second header.
        if (isPlaylists() && lv.getHeaderViewsCount() == 0) {
            //Add a "all offline songs" list item
            View header = getActivity().getLayoutInflater().inflate(R.layout.list_header, lv, false);
            Button headerButton = (Button)header.findViewById(R.id.listHeaderCell);
            headerButton.setText(R.string.all_offline_songs);
            headerButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
	                Bundle args = new Bundle();
	                args.putString("name", "%");
	                Utilities.launchFragment(getActivity(), OfflineAllSongsFragment.class, R.string.all_offline_songs, null, args, true, false);
	        	}
            });
            lv.addHeaderView(header);
        }

		// Typed text reaches the adapter's runQueryOnBackgroundThread through the list's filter.
		lv.setTextFilterEnabled(true);
		lv.setFastScrollEnabled(true);
		lv.setAdapter(dbAdapter);
		registerForContextMenu(lv);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	if (isPlaylists()) {
            		// Example: with the header present, list position 1 maps to cursor row 0.
            		position--; //Offset for header
            	}
                // Any failure while reading the row or launching the fragment is printed and
                // otherwise ignored, so the tap simply does nothing.
                try {
                    Cursor cursor = (Cursor) dbAdapter.getItem(position);
                    Bundle args = new Bundle();
                    // The detail page reads these as its title name and, for playlists, the
                    // playlist id.
                    args.putString("name", cursor.getString(1));
                    args.putInt("id", cursor.getInt(0));
                    Utilities.launchFragment(getActivity(), getFragmentClass(), getFragmentTitleRes(), null, args, true, false);
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        });
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo);
		 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		 // Long-pressing the playlist header gives -1 here, which does not map to a cursor row, so
		 // it opens no menu.
		 int pos = isPlaylists() ? info.position - 1 : info.position;
		 if (pos < 0)
			 return;
		 Cursor c = (Cursor)dbAdapter.getItem(pos);
	     menu.setHeaderTitle(c.getString(1));
	     // Item id 26 is the unpin-all action handled in onContextItemSelected.
	     menu.add(0, 26, 0, getString(R.string.menu_unpin_all));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Other offline pages get this selection too; only the page that built the menu acts.
		if (!isContextMenuOwner(item))
			return super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result = true;
		int pos;
		Cursor c;
		
		switch (item.getItemId()) {
		case 26:
			// Same header offset as in onCreateContextMenu; the header row never got this menu
			// item, so pos is not -1 here.
			pos = isPlaylists() ? info.position - 1 : info.position; 
			c = (Cursor)dbAdapter.getItem(pos);
			// The delete reports back through onOperationComplete, which reloads the list.
			deleteItemsAndRefresh(c);
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Playlists are deleted by id and name. Other groupings delete every song matching the key
	 * value that is still pinned, downloaded or not.
	 */
	private void deleteItemsAndRefresh(Cursor c) {
		DownloadManager mgr = AG.getInstance().getDownloadManager();
		
		if (isPlaylists()) {
			int plsID = c.getInt(0);
			String plsName = c.getString(1);
			mgr.deletePlaylist(getActivity(), null, plsID, plsName, this);
		} else {

			String keyName = c.getString(1);
			// Every song for this key value, read with the OfflineDB.SongsRow column indexes.
			Cursor songs = mgr.getSongsForColumn(getKeyColumn(), keyName);
			try {
				// Sized for the case where every row is still pinned.
				ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>(songs.getCount());
			
				while (songs.moveToNext()) {
					// Rows already unpinned (ref count 0) are left out of the delete.
					if (songs.getInt(OfflineDB.SongsRow.INDEX_REFCOUNT) > 0) {
						items.add(Utilities.createPlaylistItem(songs));
					}
				} 
				// items can be empty if every matching row was already unpinned; it is still
				// handed to the download manager.
				mgr.deleteItems(getActivity(), items, this);
			} finally {
				// Closed here because, unlike the list cursor, this one is never handed to the
				// activity to manage.
				songs.close();
			}
		}
	}

	@Override
	public void onOperationComplete() {
		//requery/refresh UI
		if (dbAdapter != null) {
			// refresh then replaces this adapter and cursor with new ones.
			dbAdapter.getCursor().requery();
			refresh();
		}
	}		
}
