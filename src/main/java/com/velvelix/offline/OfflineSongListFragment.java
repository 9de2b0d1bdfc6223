/*
 * Base song-list page for one offline grouping. It reads "name" and, for playlists, "id" from its
 * arguments, loads the matching songs through the download manager and shows them with
 * OfflineSongListDBAdapter. configureView fills the header with the name and a song count, and
 * wires taps, the play-all header and the context menus. Play and queue hand only songs whose
 * files exist to AG's queue. Unpin actions send songs to the download manager for deletion, and
 * its onOperationComplete callback requeries the cursor and runs configureView again.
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
import android.widget.ListView;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.fragments.AGContentFragment;

import java.util.ArrayList;

public abstract class OfflineSongListFragment extends AGContentFragment implements DownloadManager.OperationCompleteListener{
	/**
	 * Created once in onActivityCreated; each configureView reattaches this same adapter.
	 */
	private OfflineSongListDBAdapter adapter;
	abstract boolean isPlaylist();
	abstract String getKeyColumn();
    private String name;
    
	protected String getName() {
		return name;
	}    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	setContentView(R.layout.song_list);
    	return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	Bundle args = getArguments();
        // Arguments must be set; "name" is the value the list page took from column 1 of the
        // tapped row.
        name = args.getString("name");

		Cursor c;
        if(isPlaylist()) {
        	// Only playlist pages read "id"; other pages look songs up by the key column's value.
        	int id = args.getInt("id");
        	c = AG.getInstance().getDownloadManager().getSongsForPlaylist(id);
        } else {
    		c = AG.getInstance().getDownloadManager().getSongsForColumn(getKeyColumn(), name);
        }

		adapter = new OfflineSongListDBAdapter(getActivity(), c);

	    configureView();
    }

	protected boolean showAlbumArt() {
		return false;
	}
	
	public void configureView() {
		
		// Does nothing until the fragment's view exists.
		if (getView() != null) {
		    	
			TextView tv = (TextView) rootView.findViewById(R.id.songListName);
	        tv.setText(getName());

	        TextView sub = (TextView) rootView.findViewById(R.id.songListSub);
	        
			// Example: 1 gives "1 Song - Click to Play All Now", 12 gives "12 Songs - Click to
			// Play All Now", and 0 leaves the line blank.
			int numSongs = adapter.getCount();
			if (numSongs > 0) {
				String s;
				if (numSongs == 1) {
					s = " Song";
				} else {
					s = " Songs";
				}
				sub.setText(numSongs+s+" - Click to Play All Now");
			} else {
				sub.setText("");
			}
	        
			ListView lv = (ListView)rootView.findViewById(R.id.songListSongs);
			lv.setAdapter(adapter);
			lv.setFastScrollEnabled(true);
			registerForContextMenu(lv);

		    lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// With false, a song whose file is missing yields an empty list, so tapping a
					// pending song queues nothing; true tells queue to start playback.
					ArrayList<PlaylistItem> items = adapter.getTrackAsPlaylist(pos, false);
					if (items.size() > 0) {
						AG.getInstance().queue(items, true, getActivity());
					}
		    	}
		    });
		    
			// The header group plays everything on tap and opens the play, queue and unpin-all
			// menu on long press.
			View playAll = rootView.findViewById(R.id.songListInfoGroup);
			playAll.setFocusable(false);
			registerForContextMenu(playAll);
			
			playAll.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ArrayList<PlaylistItem> items = adapter.getAsPlaylist(false);
					if (items.size() > 0) {
						AG.getInstance().queue(items, true, getActivity());
					}
					// finish runs whether or not anything was queued.
					finish();
				}
			});
			
			View addButton = rootView.findViewById(R.id.addButton);
			addButton.setFocusable(false);
			addButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					v.showContextMenu();
				}
			});
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
	    // The header menu (ids 8, 9, 26) acts on the whole list; the row menu (ids 0, 1, 25) acts
	    // on the song at info.position.
	    if (v == rootView.findViewById(R.id.songListInfoGroup)) {
	        menu.setHeaderTitle(getName());
	        menu.add(0, 8, 0, getString(R.string.menu_play));
	        
	        menu.add(0, 9, 0, getString(R.string.menu_queue));
			menu.add(0, 26, 0, getString(R.string.menu_unpin_all));
	    } else {
			// Any other view is treated as the song list, so menuInfo is expected to carry a row
			// position.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	
			Cursor c = (Cursor)adapter.getItem(info.position);
	        menu.setHeaderTitle(c.getString(OfflineDB.SongsRow.INDEX_SONG));
	        java.io.File file = AG.getInstance().getDownloadManager().getFileForPlayback(c.getLong(OfflineDB.SongsRow.INDEX_FSID));
	        // Play and queue appear only when the song's file exists; unpin is offered either way.
	        if (file != null) {
		        menu.add(0, 0, 0, getString(R.string.menu_play));
		        menu.add(0, 1, 0, getString(R.string.menu_queue));
	        }
	        menu.add(0, 25, 0, getString(R.string.menu_unpin));
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only the single-song cases read info; the whole-list cases ignore it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result = true;

		switch (item.getItemId()) {
		case 0:
			ArrayList<PlaylistItem> song = adapter.getTrackAsPlaylist(info.position, false);
			if (song.size() > 0) {
				AG.getInstance().queue(song, true, getActivity());
			}
			break;
		case 1:
			ArrayList<PlaylistItem> songlist = adapter.getTrackAsPlaylist(info.position, false);
			if (songlist.size() > 0) {
				AG.getInstance().queue(songlist, false, getActivity());
			}
			break;
		case 8:
		case 9:
			ArrayList<PlaylistItem> items = adapter.getAsPlaylist(false);
			if (items.size() > 0) {
				// 8 starts playback now; 9 adds to the queue without starting.
				boolean start = item.getItemId() == 8;
				AG.getInstance().queue(items, start, getActivity());
			}
			break;
		case 25:
			// true keeps songs with no local file in the list, so pending downloads are unpinned
			// too.
			deleteItemsAndRefresh(adapter.getTrackAsPlaylist(info.position, true));
			break;
		case 26:
			deleteItemsAndRefresh(adapter.getAsPlaylist(true));
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}
	
	private void deleteItemsAndRefresh(ArrayList<PlaylistItem> items) {
		DownloadManager mgr = AG.getInstance().getDownloadManager();
		mgr.deleteItems(getActivity(), items, this);
	}


	@Override
	public void onOperationComplete() {
		//requery/refresh UI
		if (adapter != null) {
			// The same adapter's cursor is requeried in place, then configureView updates the
			// count and rebinds the list.
			adapter.getCursor().requery();
			configureView();
		}
	}
}
