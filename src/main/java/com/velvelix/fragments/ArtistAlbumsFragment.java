/*
 * Shows one artist's albums as a list whose first row stands for all of the artist's songs. A
 * throbber layout stays up until the base class hands the fetched JSON to createAdapter.
 * configureView then swaps in the list layout, fills the header with the artist name and album
 * count, and wires row clicks to open either the all-songs fragment or the single-album fragment,
 * with that row's track data in the arguments. The long-press menu plays, queues, adds to a
 * playlist or pins a row's tracks, and a finished pin refreshes the adapter and rebuilds the view.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.AGMenu;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Utilities;
import com.velvelix.offline.DownloadManager;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class ArtistAlbumsFragment extends AGListFragment implements DownloadManager.OperationCompleteListener {
    
    /**
     * Null until createAdapter runs and null again after deleteAdapter; getArtHandler and
     * onOperationComplete check for null, while configureView and the menu handlers assume it is
     * set.
     */
    ArtistAlbumsAdapter adapter = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentView(R.layout.throbber);
        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// The cast holds because the context menu is registered only on the album ListView in
    	// configureView; position indexes the adapter, so row 0 here is the all-songs row.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        ArtistAlbumInfo album = (ArtistAlbumInfo) adapter.getAlbumInfo(info.position);
        menu.setHeaderTitle(album.getName());
    	menu.add(0, AGMenu.MENU_PLAY_ALBUM, 0, R.string.menu_play);
    	menu.add(0, AGMenu.MENU_PIN, 0, R.string.menu_pin_all);
    	menu.add(0, AGMenu.MENU_QUEUE_ALBUM, 0, R.string.menu_queue);
    	menu.add(0, AGMenu.MENU_ADD_TO_PLS, 0, R.string.menu_add_to_pls);
    }
   
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Tracks are fetched before the switch, for every item id including ones handed on to the
        // superclass.
        ArrayList<PlaylistItem> tracks = adapter.getTrackAsPlaylist(info.position);
        switch (item.getItemId()) {
            case AGMenu.MENU_PLAY_ALBUM:
            	// The boolean passed to queue separates the two actions: true for play, false for
            	// queue; both send the same track list.
            	AG.getInstance().queue(tracks, true, getActivity());
                break;
            case AGMenu.MENU_QUEUE_ALBUM:
            	AG.getInstance().queue(tracks, false, getActivity());
                break;
            case AGMenu.MENU_ADD_TO_PLS:
                Utilities.showAddToPlaylist(getActivity(), tracks);
                break;
            case AGMenu.MENU_PIN:
                // Passing this as the listener makes the download manager call onOperationComplete
                // when pinning finishes.
                AG.getInstance().getDownloadManager().queueItems(getActivity(), tracks, this);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    
    @Override
    public void onOperationComplete() {
        // A completion can arrive after deleteAdapter has cleared the adapter, and then there is
        // nothing to refresh.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            configureView();
        }
    }

    @Override
    public void createAdapter(Activity context, JSONArray rawArray) {
        adapter = new ArtistAlbumsAdapter(context, rawArray);
    }
    
    @Override
    public void deleteAdapter() {
        adapter = null;
    }
        
    @Override
    public AGListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Handler getArtHandler() {
        return (adapter != null) ? adapter.artHandler : null; 
    }
    
    @Override
    public void configureView() {
        // Without a view (not yet created or already destroyed) the layout is left alone, so a
        // late download callback does not rebuild anything.
        if (getView() == null)
            return;
        
        setContentView(R.layout.artist_albums_list);
        
        TextView tv = (TextView) rootView.findViewById(R.id.artistName);
        tv.setText(name);
        
        TextView numAlbums = (TextView) rootView.findViewById(R.id.artistNumAlbums);
        // Row 0 is the all-songs row, so it is left out of the count: 4 rows give 3 and the label
        // "3 Albums", 2 rows give 1 and "1 Album".
        int albumCount = adapter.getCount()-1;
        String s = (albumCount == 1) ? " Album" : " Albums";
        numAlbums.setText(new StringBuilder().append(albumCount).append(s).toString());
        
        ListView lv = (ListView) rootView.findViewById(R.id.albumList);
        lv.setAdapter(adapter);
        registerForContextMenu(lv);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArtistAlbumInfo album = (ArtistAlbumInfo) adapter.getAlbumInfo(position);
                // The row's track JSON is passed on in its string form under songData, for either
                // destination.
                JSONArray songData = adapter.getRawTrackData(position);
                
                Bundle arguments = new Bundle();
    
                Class<?> nextFragment;
                int titleRes;
                // the first row lists all of the artist's songs
                if (position == 0) {
                    nextFragment = ArtistSongsFragment.class;
                    titleRes = R.string.title_artist_songs;
                }
                else {
                    nextFragment = ArtistAlbumFragment.class;
                    titleRes = R.string.title_artist_album;

                    // Album rows also pass the album's name, subtitle and art link; the all-songs
                    // row passes only the shared artist fields below.
                    arguments.putString("albumName", album.getName());
                    arguments.putString("albumSubtitle", album.getSubtitle());
                    arguments.putString("artLink", album.getArtLink());
                }
                
                arguments.putString("name", name);
                // The outer class is named because the onItemClick parameter id, the row id,
                // shadows the fragment's id field.
                arguments.putString("id", ArtistAlbumsFragment.this.id);
                arguments.putString("songData", songData.toString());
            	Utilities.launchFragment(getActivity(), nextFragment, titleRes, null,
                        arguments, true, false);
        	}
        });
    }
}
