/*
 * Shows the songs of an album as an expandable list, with one group per entry of the reply's
 * "albums" array and its tracks as children. Because the instance is retained, onActivityCreated
 * either redraws from a reply it still holds or reads the "id" argument and starts a JSONThread.
 * That thread's reply arrives on handler, is stored in serverJSON and is passed to refresh, which
 * either shows an error dialog or builds the adapter and binds the list. Context menus and child
 * taps turn a group or a track into a playlist for playback, queueing, playlists, pinning, mixes
 * or likes, and pin changes call back onOperationComplete to redraw.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ExpandableListFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.velvelix.AG;
import com.velvelix.AGMenu;
import com.velvelix.AccountInfo;
import com.velvelix.ImageLoader;
import com.velvelix.JSONThread;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Utilities;
import com.velvelix.offline.DownloadManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumFragment extends ExpandableListFragment implements DownloadManager.OperationCompleteListener {

    /**
     * True from onPause or onStop until onResume; both error dialogs check it, so no dialog is
     * shown while the fragment is not in front.
     */
    protected boolean suppressDialogs;
	
	// The ID of the album.
	protected String id;

	// Root view
    protected ViewGroup rootView;
    
    // Context Menu data
    AlbumExpandableAdapter adapter;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		suppressDialogs = false;
		setHasOptionsMenu(true);
		// Retaining the instance keeps serverJSON and id when the activity is recreated, which
		// lets onActivityCreated redraw without a new query.
		setRetainInstance(true);
	}

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
    	// The inflated album layout is wrapped in a new RelativeLayout, which is kept in rootView
    	// and returned as this fragment's view.
    	rootView = new RelativeLayout(container.getContext());
    	rootView.addView(inflater.inflate(R.layout.album, rootView, false));
    	
    	
        return rootView; 
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // serverJSON is null on first creation and after onDestroy, so only then is the id
        // argument read and a new query started.
        if (serverJSON != null) {
        	// Data from an earlier query is still held; show it again.
        	refresh(serverJSON);
        } else {
			id = getArguments().getString("id");
			startQuery();
        }
    }
    
    @Override
    public void onResume() {
    	suppressDialogs = false;
    	super.onResume();
    }
    
    @Override
    public void onPause() {
    	suppressDialogs = true;
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	suppressDialogs = true;
		super.onStop();
    }
    
    @Override
    public void onDestroy() {
        // Drops the stored reply and asks the image loader to remove requests tied to artHandler
        // before the fragment goes away.
        serverJSON = null;
    	Handler h = getArtHandler();
    	if (h != null) {
    		AG.getInstance().getImageLoader().removeRequestsForHandler(h);
    	}
    	super.onDestroy();
    }

    private JSONObject serverJSON;
    /**
     * msg.obj is the reply object from JSONThread; a null obj still reaches refresh, which then
     * shows the fetch problem dialog.
     */
    final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			serverJSON = (JSONObject) msg.obj;
			
			refresh(serverJSON);
		}
	};
	/**
	 * Applies image loader responses through the hosting activity on the UI thread; messages
	 * without an object are ignored.
	 */
	final Handler artHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				ImageLoader.ImageResponse res = (ImageLoader.ImageResponse) msg.obj;
				res.runInUIThread(AlbumFragment.this.getActivity(), false);
			}
		}
	};

    /**
     * The request URL is the media query base plus getQueryString, e.g. id "42" adds
     * "albumIDs=42". A null query string pops this fragment instead, and the thread posts its
     * reply to handler.
     */
    void startQuery() {
		String queryString = getQueryString(id);
		if (queryString == null) {
			finish();
		} else {
			JSONThread thread = new JSONThread(AccountInfo.getMediaQueryUrl() + queryString,
					0, handler, false);
			thread.start();
		}
    }

    /**
     * Retry action shared by both error dialogs: its onClick ignores which button was pressed and
     * reissues startQuery with the same id.
     */
    class HelperOfflineClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			startQuery();			
		}
    }
    
    protected void showHelperOffline() {
		if (! suppressDialogs) {
			Utilities.showHelperOffline(getActivity(), hocl);
		}
    }
    
    protected void showFetchProblem() {
    	if (! suppressDialogs) {
    		Utilities.showHttpProblem(getActivity(), hocl); 
    	}
    }
    
    /**
     * Checks run in order: a null reply, then a permissions problem (when checkForInvalidPerms
     * returns true nothing more happens here), then offline before failure, so an offline reply
     * never shows the generic fetch error. A missing "isOnline", "success" or "albums" key throws
     * JSONException and ends in the fetch problem dialog.
     */
    protected void refresh(JSONObject json) {
    	if (json == null) {
    		showFetchProblem();
    	} else {
    		if (Utilities.checkForInvalidPerms(json, getActivity(), true))
    			return;
    		
    		try {
    			boolean isOnline = json.getBoolean("isOnline");
    			boolean success = json.getBoolean("success");
    			if (!isOnline) {
    				showHelperOffline();
    			} else if (!success) {
					showFetchProblem();					
    			} else {
    				createAdapter(getActivity(), json.getJSONArray("albums"));
    				configureView();
    			}
    		} catch (JSONException ex) {
    			ex.printStackTrace();
    			showFetchProblem();
    		}
    	}
	}

    /**
     * One retry listener passed to every error dialog this fragment shows.
     */
    private HelperOfflineClickListener hocl = new HelperOfflineClickListener();
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The packed position tells whether the long-pressed row is a group (album) or a child
		// (track) and gives their indexes.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		
		boolean isGroup = false;
		PlaylistItem item = null;
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			menu.setHeaderTitle(adapter.getAlbumName(groupPos));
			isGroup = true;
		} else {
			// A track that cannot be read gets no menu.
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			try {
				item = adapter.getPlaylistItem(groupPos, childPos);
				menu.setHeaderTitle(item.getSongName());
			} catch (JSONException ex) {
				return;
			}
		}
	
		// Group menus get play, pin all, queue and add to playlist. Track menus also offer a mix
		// when the account allows it, pin or unpin by download state, ringtone, and like or
		// unlike.
		menu.add(0, AGMenu.MENU_PLAY_SONG, 0, R.string.menu_play);
		if (! isGroup) {
			if (AccountInfo.getAllowMixes()) {
				menu.add(0, AGMenu.MENU_CREATE_MIX, 0, getString(R.string.menu_start_mix));
			}
			
			AG ag = AG.getInstance();
			
			// Any download state other than DL_STATE_NONE offers unpin instead of pin.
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
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		ArrayList<PlaylistItem> items;
		
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			// A group acts on every track of its album and a child on a one-item list. The
			// single-song actions are only added to track menus, so items.get(0) is that track.
			items = adapter.getAsPlaylist(groupPos);
		} else {
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			items = adapter.getTrackAsPlaylist(groupPos, childPos);
		}

		switch (item.getItemId()) {
		case AGMenu.MENU_PLAY_SONG:
			AG.getInstance().queue(items, true, getActivity());
			return true;
		case AGMenu.MENU_QUEUE_SONG:
			AG.getInstance().queue(items, false, getActivity());
			return true;
		case AGMenu.MENU_ADD_TO_PLS:
			Utilities.showAddToPlaylist(getActivity(), items);
			return true;
		case AGMenu.MENU_SET_RINGTONE:
			Utilities.showRingtoneMaker(getActivity(), items.get(0));
			return true;
		case AGMenu.MENU_PIN:// Pin
			// Passing this fragment as listener makes onOperationComplete redraw the rows once
			// pinning or unpinning completes.
			AG.getInstance().getDownloadManager().queueItems(getActivity(), items, this);
			return true;
		case AGMenu.MENU_UNPIN:// Unpin
			AG.getInstance().getDownloadManager().deleteItems(getActivity(), items, this);
			return true;
		case AGMenu.MENU_CREATE_MIX:
			Utilities.startCreateMixFromContext(getActivity(), items.get(0).getArtist(), "artist");
			return true;
		case AGMenu.MENU_LIKE_SONG:
		case AGMenu.MENU_UNLIKE_SONG:
			AG.getInstance().getPlayerConn().performLike(items.get(0), item.getItemId() == AGMenu.MENU_LIKE_SONG);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	public String getQueryString(String id) {
		return "albumIDs=" + id;
	}
	
	public Handler getArtHandler() {
		return artHandler;
	}
	
	public void createAdapter(Activity context, JSONArray rawArray) {
		adapter = new AlbumExpandableAdapter(this, rawArray);
	}
	
	public void configureView() {
        // A reply can arrive before the view exists or after it is gone; the adapter is still
        // kept, and without a view there is no list to bind.
        if (getView() == null) return;
        
		setListAdapter(adapter);
		onContentChanged();
		final ExpandableListView lv = getExpandableListView();
        lv.setGroupIndicator(null);
		registerForContextMenu(lv);
        lv.setClickable(true);
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// A tap on a track plays just that track; returning false leaves the click
				// unconsumed.
				AG.getInstance().queue(adapter.getTrackAsPlaylist(groupPosition, childPosition), true, AlbumFragment.this.getActivity());
				return false;
			}
		});
        
        // Expand all groups
        for (int i = 0; i < adapter.getGroupCount(); i++) {
        	lv.expandGroup(i);
        }
	}

	@Override
	public void onOperationComplete() {
		// Guards against completions that arrive before any adapter has been built.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Pops the back stack only while a fragment manager is attached; otherwise nothing happens.
	 */
	protected void finish() {
		FragmentManager mgr = getFragmentManager();
		if (mgr != null) {
			getFragmentManager().popBackStack();
		}
	}
}
