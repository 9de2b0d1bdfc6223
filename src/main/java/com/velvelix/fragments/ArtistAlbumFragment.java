/*
 * Shows one album of an artist. A header shows the album name, subtitle and art taken from the
 * fragment arguments, and a flat song list is backed by a SongListAdapter built on the raw song
 * array. A throbber layout stays until configureView swaps in the album layout and binds the list.
 * The header opens a context menu for the whole album, marked by a null menuInfo, while list rows
 * open a per-song menu; both lead to playback, queueing, playlist, pin, mix or like actions.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.AGMenu;
import com.velvelix.AccountInfo;
import com.velvelix.ImageLoader;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Utilities;
import com.velvelix.offline.DownloadManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ArtistAlbumFragment extends AGListFragment implements DownloadManager.OperationCompleteListener {
	// Adapter for the active list views
	SongListAdapter adapter;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
    	super.onCreateView(inflater, container, savedInstanceState);
    	// Returns the base class root, which holds the throbber until configureView replaces its
    	// content.
    	setContentView(R.layout.throbber);
    	return rootView; 
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		boolean isGroup = false;
		PlaylistItem item = null;
		// A null menuInfo means the menu came from the header, a plain view with no adapter
		// position, so it covers the whole album and takes its title from the "albumName"
		// argument.
		if (menuInfo == null) {
			menu.setHeaderTitle(getArguments().getString("albumName"));
			isGroup = true;
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			try {
				// A song that cannot be read gets no menu.
				item = adapter.getPlaylistItem(info.position);
				menu.setHeaderTitle(item.getSongName());
			} catch (JSONException ex) {
				return;
			}
		}
		
		// This is the same item set as the album list: songs get a mix, pin or unpin by download
		// state, ringtone and like toggles, and the whole album gets pin all.
		menu.add(0, AGMenu.MENU_PLAY_SONG, 0, R.string.menu_play);
		if (! isGroup) {
			if (AccountInfo.getAllowMixes()) {
				menu.add(0, AGMenu.MENU_CREATE_MIX, 0, getString(R.string.menu_start_mix));
			}
			AG ag = AG.getInstance();
			
			int dlState = ag.getDownloadManager().getDownloadStateBlocking(item.getFSID());
			
			int likeMenuItem = item.isLiked() ? AGMenu.MENU_UNLIKE_SONG : AGMenu.MENU_LIKE_SONG;
			int likeMenuItemTitle = item.isLiked() ? R.string.menu_unlike : R.string.menu_like;
			
			if (dlState == DownloadManager.DL_STATE_NONE) {
				menu.add(0, AGMenu.MENU_PIN, 0, R.string.menu_pin);
			} else {
				menu.add(0, AGMenu.MENU_UNPIN, 0, R.string.menu_unpin);
			}
			menu.add(0, AGMenu.MENU_SET_RINGTONE, 0, R.string.menu_set_ringtone);
			menu.add(0, likeMenuItem, 0, likeMenuItemTitle);
		} else {
			menu.add(0, AGMenu.MENU_PIN, 0, R.string.menu_pin_all);
		}
		menu.add(0, AGMenu.MENU_QUEUE_SONG, 0, R.string.menu_queue);
		menu.add(0, AGMenu.MENU_ADD_TO_PLS, 0, R.string.menu_add_to_pls);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ArrayList<PlaylistItem> items;
		// A null menuInfo again selects the whole album; otherwise the pressed row becomes a
		// one-item list. Single-song actions exist only in song menus, so items.get(0) is that
		// song.
		if (item.getMenuInfo() == null) {
			items = adapter.getAsPlaylist();
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			final int position = info.position;
			items = adapter.getTrackAsPlaylist(position);
		}
		
		switch (item.getItemId()) 
		{
		case AGMenu.MENU_PLAY_SONG:
			AG.getInstance().queue(items, true, this.getActivity());
			return true;
		case AGMenu.MENU_QUEUE_SONG:
			AG.getInstance().queue(items, false, this.getActivity());
			return true;
		case AGMenu.MENU_ADD_TO_PLS:
			Utilities.showAddToPlaylist(this.getActivity(), items);
			return true;
		case AGMenu.MENU_SET_RINGTONE: 
			Utilities.showRingtoneMaker(this.getActivity(), items.get(0));
			return true; 
		case AGMenu.MENU_PIN:// Pin
			// With this fragment as listener, onOperationComplete redraws the song rows when the
			// operation completes.
			AG.getInstance().getDownloadManager().queueItems(getActivity(), items, this);
			return true;
		case AGMenu.MENU_UNPIN:// Unpin
			AG.getInstance().getDownloadManager().deleteItems(getActivity(), items, this);
			return true;
		case AGMenu.MENU_CREATE_MIX:
			Utilities.startCreateMixFromContext(this.getActivity(), items.get(0).getArtist(), "artist");
			return true; 
		case AGMenu.MENU_LIKE_SONG:
		case AGMenu.MENU_UNLIKE_SONG:
			AG.getInstance().getPlayerConn().performLike(items.get(0), item.getItemId() == AGMenu.MENU_LIKE_SONG);
			return true;
		default: return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onOperationComplete() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public String getQueryString(String id) {
		assert false;
		return "";
	}

	@Override
	public boolean shouldPage() {
		return false;
	}

	@Override
	public Handler getArtHandler() {
		return artHandler;
	}
	/**
	 * Applies image loader responses for the header art on the UI thread; messages without an
	 * object are ignored.
	 */
	final Handler artHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				ImageLoader.ImageResponse res = (ImageLoader.ImageResponse) msg.obj;
				res.runInUIThread(ArtistAlbumFragment.this.getActivity(), false);
			}
		}
	};

	@Override
	public void createAdapter(Activity context, JSONArray rawArray) {
		adapter = new SongListAdapter(context, rawArray, true, false);			
	}

	@Override
	public void deleteAdapter() {
		// While the adapter is null, onOperationComplete skips its redraw.
		adapter = null;
	}

	@Override
	public AGListAdapter getAdapter() {
		return adapter;
	}
	
	@Override
	public void configureView() {
        // Without a view there is nothing to bind, so this returns before the arguments are read.
        if (getView() == null) return;
		Bundle extras = getArguments();
		String name = extras.getString("albumName");
		String subtitle = extras.getString("albumSubtitle");
		String art = extras.getString("artLink");
		// Replacing the content with the album layout removes the throbber, and the lookups below
		// depend on this call having been made.
		setContentView(R.layout.artist_album);
		TextView titleView = (TextView) rootView.findViewById(R.id.album_name);
		titleView.setText(name);
		

		TextView artistView = (TextView) rootView.findViewById(R.id.artist_name);
		// this.name is not the local album name; it reads the name field inherited from
		// AGListFragment and shows it on the artist line.
		artistView.setText(this.name);
		TextView subView = (TextView) rootView.findViewById(R.id.album_subtitle);
		subView.setText(subtitle);
		
		ImageView im = (ImageView) rootView.findViewById(R.id.albumArt);
		// An empty artLink clears the image tag and shows the large default art; otherwise the
		// loader fetches the URL from getArtLink and reports through artHandler.
		if (art.length() == 0) {
			im.setTag(null);
			im.setImageResource(R.drawable.default_album_art_large);
		} else {
			String url = Utilities.getArtLink(art, im);
			AG.getInstance().getImageLoader().loadImage(getActivity(), im, null, url, artHandler, true, false);
		}
		
		View infoGroup = rootView.findViewById(R.id.albumInfoGroup);
		infoGroup.setFocusable(false);
		// The header is registered as a plain view, so its menu arrives with a null menuInfo and
		// applies to the whole album.
		registerForContextMenu(infoGroup);
		infoGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the header pops this fragment and then plays the whole album from the
				// adapter this listener still references.
				finish();
				AG.getInstance().queue(adapter.getAsPlaylist(), true, ArtistAlbumFragment.this.getActivity());
			}
		});
		View addButton = rootView.findViewById(R.id.addButton);
		addButton.setFocusable(false);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.showContextMenu();
			}
		});
		
		ListView listView = (ListView) rootView.findViewById(R.id.songListSongs);
		// Tapping a row queues and plays only that song.
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				AG.getInstance().queue(adapter.getTrackAsPlaylist(pos), true, ArtistAlbumFragment.this.getActivity());
			}
		});		
	}
}
