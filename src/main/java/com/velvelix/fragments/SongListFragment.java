/*
 * Base for fragments that show one named set of songs: a header group with the name and song count
 * above a list built from a JSON array. createAdapter builds a SongListAdapter, and configureView
 * binds it, with a row tap playing that track and a header tap playing the whole list.
 * Long-pressing the header group offers play, pin or queue for every song, while a row offers
 * actions for that song based on its download and like state. The fragment registers itself as the
 * DownloadManager listener, so finished pin and unpin operations redraw the row icons.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.AGMenu;
import com.velvelix.AccountInfo;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Utilities;
import com.velvelix.offline.DownloadManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class SongListFragment extends AGListFragment implements
		DownloadManager.OperationCompleteListener {
	/**
	 * Set by createAdapter and cleared by deleteAdapter, so it can be null between loads.
	 */
	SongListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.setContentView(R.layout.throbber);
		return rootView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Both the header group and the list are registered in configureView, and the view that
		// was pressed decides which menu is built.
		if (v == rootView.findViewById(R.id.songListInfoGroup)) {
			menu.setHeaderTitle(name);
			menu.add(Menu.NONE, AGMenu.MENU_PLAY_ALBUM, Menu.NONE,
					R.string.menu_play);
			menu.add(Menu.NONE, AGMenu.MENU_PIN_ALL, Menu.NONE,
					R.string.menu_pin_all);
			menu.add(Menu.NONE, AGMenu.MENU_QUEUE_ALBUM, Menu.NONE,
					R.string.menu_queue);
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			try {
				PlaylistItem song = adapter.getPlaylistItem(info.position);
				menu.setHeaderTitle(song.getSongName());
				menu.add(Menu.NONE, AGMenu.MENU_PLAY_SONG, Menu.NONE,
						R.string.menu_play);
				if (AccountInfo.getAllowMixes())
					menu.add(Menu.NONE, AGMenu.MENU_CREATE_MIX,
							Menu.NONE, getString(R.string.menu_start_mix));
				DownloadManager dm = AG.getInstance().getDownloadManager();
				// The download state decides whether the row offers Pin or Unpin.
				int state = dm.getDownloadStateBlocking(song.getFSID());
				int likeCommand = (song.isLiked() ? AGMenu.MENU_UNLIKE_SONG
						: AGMenu.MENU_LIKE_SONG);
				int likeText = song.isLiked() ? R.string.menu_unlike
						: R.string.menu_like;
				// -1: the song is not downloaded yet
				if (state == DownloadManager.DL_STATE_NONE)
					menu.add(Menu.NONE, AGMenu.MENU_PIN,
							Menu.NONE, R.string.menu_pin);
				else
					menu.add(Menu.NONE, AGMenu.MENU_UNPIN,
							Menu.NONE, R.string.menu_unpin);
				menu.add(Menu.NONE, AGMenu.MENU_SET_RINGTONE,
						Menu.NONE, R.string.menu_set_ringtone);
				menu.add(Menu.NONE, likeCommand, Menu.NONE, likeText);
				menu.add(Menu.NONE, AGMenu.MENU_QUEUE_SONG,
						Menu.NONE, R.string.menu_queue);
				menu.add(Menu.NONE, AGMenu.MENU_ADD_TO_PLS,
						Menu.NONE, R.string.menu_add_to_pls);
			} catch (JSONException e) {
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ArrayList<PlaylistItem> songs;
		int itemID = item.getItemId();
		// items from the header menu act on the whole list
		if (itemID == AGMenu.MENU_PLAY_ALBUM
				|| itemID == AGMenu.MENU_PIN_ALL
				|| itemID == AGMenu.MENU_QUEUE_ALBUM)
			songs = adapter.getAsPlaylist();
		else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// Row actions get a playlist of just the pressed track, so songs.get(0) below is that
			// song.
			songs = adapter.getTrackAsPlaylist(info.position);
		}

		switch (item.getItemId()) {
		case AGMenu.MENU_PLAY_SONG:
		case AGMenu.MENU_PLAY_ALBUM:
			AG.getInstance().queue(songs, true, getActivity());
			return true;
		case AGMenu.MENU_QUEUE_SONG:
		case AGMenu.MENU_QUEUE_ALBUM:
			AG.getInstance().queue(songs, false, getActivity());
			return true;
		case AGMenu.MENU_PIN:
		case AGMenu.MENU_PIN_ALL:
			AG.getInstance().getDownloadManager().queueItems(getActivity(),
					songs, this);
			return true;
		case AGMenu.MENU_UNPIN:
			AG.getInstance().getDownloadManager().deleteItems(getActivity(),
					songs, this);
			return true;
		case AGMenu.MENU_ADD_TO_PLS:
			Utilities.showAddToPlaylist(this.getActivity(), songs);
			return true;
		case AGMenu.MENU_CREATE_MIX:
			// The mix is started from the song's artist with the "artist" type.
			Utilities.startCreateMixFromContext(getActivity(), songs.get(0)
					.getArtist(), "artist");
			return true;
		case AGMenu.MENU_SET_RINGTONE:
			Utilities.showRingtoneMaker(getActivity(), songs.get(0));
			return true;
		case AGMenu.MENU_LIKE_SONG:
		case AGMenu.MENU_UNLIKE_SONG:
			AG.getInstance().getPlayerConn()
					.performLike(songs.get(0), item.getItemId() == AGMenu.MENU_LIKE_SONG);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	protected boolean showAlbumArt() {
		return false;
	}

	@Override
	public void createAdapter(Activity context, JSONArray rawArray) {
		boolean showArt = showAlbumArt();
		// Play time is never used as the subtitle here; subclasses can choose album art and the
		// add button.
		adapter = new SongListAdapter(context, rawArray, false, showArt, showAddButton());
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
		// Returns null when no adapter exists, for example after deleteAdapter.
		return adapter != null ? adapter.artHandler : null;
	}

	@Override
	public void configureView() {
		if (getView() == null) // hiding in a fragment and a refresh
			return;
		final Activity activity = getActivity();
		this.setContentView(R.layout.song_list);
		TextView tv = (TextView) rootView.findViewById(R.id.songListName);
		tv.setText(name);
		TextView sub = (TextView) rootView.findViewById(R.id.songListSub);
		// One song gives "1 Song - Click to Play All Now", while zero gives "0 Songs" with no
		// prompt.
		int numSongs = adapter.getCount();
		String mod = numSongs == 1 ? " Song" : " Songs";
		String playNow = numSongs > 0 ? " - Click to Play All Now" : "";
		sub.setText(numSongs + mod + playNow);

		ListView lv = (ListView) rootView.findViewById(R.id.songListSongs);
		lv.setAdapter(adapter);
		lv.setFastScrollEnabled(true);

		registerForContextMenu(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				// A row tap queues that single track and starts playback.
				AG.getInstance().queue(adapter.getTrackAsPlaylist(pos), true,
						activity);
			}
		});
		// The subclass choice is read once here: true queues and plays the whole list, false hands
		// the name, id and list to AG.play.
		final boolean queueAndPlay = shouldQueueOnPlayAll();

		View v = rootView.findViewById(R.id.songListInfoGroup);
		registerForContextMenu(v);
		v.setFocusable(false);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (queueAndPlay)
					AG.getInstance().queue(adapter.getAsPlaylist(), true,
							activity);
				else
					AG.getInstance().play(name, id, adapter.getAsPlaylist(),
							false);
				// The fragment finishes after either play path.
				finish();
			}
		});

		View addButton = rootView.findViewById(R.id.addButton);
		// An empty list hides the add button, and the help text replaces the list only when
		// getEmptySongsText returns a positive resource id.
		if (adapter.getCount() == 0) {
			addButton.setVisibility(View.GONE);
			int helpTextRes = getEmptySongsText();
			if (helpTextRes > 0) {
				lv.setVisibility(View.GONE);
				TextView helpText = (TextView) rootView
						.findViewById(R.id.noSongsText);
				helpText.setText(helpTextRes);
				helpText.setVisibility(View.VISIBLE);
			}
		} else {
			addButton.setFocusable(false);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.showContextMenu();
				}
			});
		}
	}

	@Override
	public void onOperationComplete() {
		// The null check covers an operation that completes after deleteAdapter has cleared the
		// adapter.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Subclasses override this to hide the per-row add button.
	 */
	public boolean showAddButton() {
		return true;
	}

	/**
	 * Zero means no help text, so an empty list still shows the list view.
	 */
	public int getEmptySongsText() {
		return 0;
	}
}
