/*
 * Shows the player's current queue, plus any upcoming suggested tracks, in a list where the user
 * can play, reorder, remove, like, pin or promote rows, and save the queue as a playlist. The
 * fragment first shows a throbber and asks AG for the player; OnGetPlayer then builds the real
 * layout, reads the title, id and mode, creates the adapter and wires the drag-and-drop, tap, menu
 * and button handlers. Every edit follows one path: call the player, rebuild the adapter from
 * fresh copies of the player's lists, then refresh the song count and the save button. A broadcast
 * receiver, registered only between onResume and onPause, triggers the same rebuild. Saving goes
 * through Utilities.doSavePlaylist, and the JSON reply reaches handlePlaylistSaveResponse through
 * httpHandler, which records the new title and id.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.AGFragmentActivity;
import com.velvelix.AGMenu;
import com.velvelix.AccountInfo;
import com.velvelix.BackgroundPlayer;
import com.velvelix.IPlayer;
import com.velvelix.PlayerCallback;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.TouchInterceptor;
import com.velvelix.Utilities;
import com.velvelix.offline.DownloadManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NowPlayingListFragment extends AGContentFragment implements
		PlayerCallback, DownloadManager.OperationCompleteListener {
    /**
     * The save dialog refuses these names; they are matched without regard to case by
     * isReservedPlaylistName.
     */
    private static String[] reservedPlaylistNames = {
            "Recently Added Songs",
            "Most Played Songs",
            "Recently Played Songs",
            "Liked Songs"
    };
    /**
     * Linear scan using compareToIgnoreCase, so "liked songs" matches "Liked Songs" and returns
     * true. The name must not be null; the save dialog passes trimmed text from the name field.
     */
    public static boolean isReservedPlaylistName(String plsName) {
        for (int i = 0; i < reservedPlaylistNames.length; ++i) {
            if (plsName.compareToIgnoreCase(reservedPlaylistNames[i]) == 0)
                return true;
        }
        return false;
    }
    /**
     * Ids ending in "auto" count as reserved, so "12auto" returns true and "12" returns false;
     * null returns false. The save dialog treats such a queue as a new playlist rather than an
     * update.
     */
    public static boolean isReservedPlaylistId(String plsId)
    {
        return (plsId == null) ? false : plsId.endsWith("auto");
    }

	/**
	 * Set from the player in OnGetPlayer; in mix mode it limits the context menus and leaves taps
	 * without a click listener.
	 */
	int autoMode;
	/**
	 * Stays null until OnGetPlayer builds it, which is why the receiver, onDestroy and
	 * onOperationComplete check for null first.
	 */
	NowPlayingAdapter npa;
	IPlayer player;
	/**
	 * Title and id of the saved playlist the queue came from; both are null when the player
	 * reports none or the remote call fails, and both are replaced after a successful save.
	 */
	String plsTitle = null;
	String plsId = null;

	/**
	 * Rebuilds the list when a RENEW_LIST broadcast arrives, so new suggestions appear without
	 * user action.
	 */
	private BroadcastReceiver suggestionMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts that arrive before the adapter exists are dropped, since the player may
			// not be set yet either.
			if (action == null || npa == null) {
				return;
			}
			// If this is the repolling broadcast. Renew the list.
			if (action.equals("com.velvelix.action.RENEW_LIST")) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The player's lists are copied into new ArrayLists before being
							// handed over, so the adapter holds its own lists until the next
							// rebuild.
							npa.updateListAdapter(player.getCurrentTrackIndex(),
									new ArrayList<PlaylistItem>(player.getTracks()),
									player.getAutoMode(),
									new ArrayList<>(player.getNextUpTracks()));
						} catch (RemoteException e) {
							e.printStackTrace();
						}

					}
				});
			}
		}
	};

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Shows a throbber until the player arrives and OnGetPlayer replaces it with the
        // now_playing layout.
        setContentView(R.layout.throbber);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // For Auto-Polling suggestions
        IntentFilter pollingFilter = new IntentFilter();
        pollingFilter.addAction("com.velvelix.action.RENEW_LIST");
        // Registration here is paired with the unregister in onPause, so the refresh only runs
        // while the fragment is resumed.
        getActivity().registerReceiver(suggestionMonitor, pollingFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(suggestionMonitor);
    }

    @Override
    public void onDestroy() {
        if (npa != null) {
            // Cancels image loads still addressed to the adapter's art handler, so none are
            // delivered after the fragment is gone.
            AG.getInstance().getImageLoader().removeRequestsForHandler(npa.artHandler);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The player comes back asynchronously through OnGetPlayer; all list setup waits for that
        // callback.
        AG.getInstance().requestPlayer(this);

    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The row type chosen by the adapter decides which menu, if any, is built below.
		int itemType = npa.getItemViewType(info.position);

        // Section header rows, and next-up rows in mix mode, get no menu
        if (itemType == NowPlayingAdapter.TYPE_HEADER || (autoMode == BackgroundPlayer.AUTOMODE_MIX && itemType == NowPlayingAdapter.TYPE_NEXT_UP)) {
            return;
        }
		PlaylistItem item = (PlaylistItem) npa.getItem(info.position);
		if (item != null) {
			menu.setHeaderTitle(item.getSongName());

            // The like entry toggles: a liked song offers unlike, any other song offers like.
            int likeMenuId = item.isLiked() ? AGMenu.MENU_UNLIKE_SONG : AGMenu.MENU_LIKE_SONG;
            int likeMenuStr = item.isLiked() ? R.string.menu_unlike : R.string.menu_like;
			// In mix mode, queue tracks offer only like and unlike, and next-up rows get no
			// menu at all.
			if (autoMode == BackgroundPlayer.AUTOMODE_MIX && itemType == NowPlayingAdapter.TYPE_TRACK) {
				menu.add(0, likeMenuId, 0, likeMenuStr);

			} else {

                if (itemType == NowPlayingAdapter.TYPE_TRACK) {
                    menu.add(0, AGMenu.MENU_PLAY_SONG, 0, R.string.menu_play);
                    menu.add(0, AGMenu.MENU_REMOVE_SONG, 0, R.string.menu_remove);
                    if (AccountInfo.getAllowMixes())
                        menu.add(0, AGMenu.MENU_CREATE_MIX, 0, getString(R.string.menu_start_mix));
                    menu.add(0, likeMenuId, 0, likeMenuStr);
                }
                else if (itemType == NowPlayingAdapter.TYPE_NEXT_UP) {
                    menu.add(0, AGMenu.MENU_SUGG_PROMOTE, 0, R.string.menu_sugg_promote);
                    menu.add(0, AGMenu.MENU_SUGG_DELETE, 0, R.string.menu_sugg_delete);
                }

                // Queries the download state synchronously while the menu is built; a song with no
                // download state offers pin, any other state offers unpin.
                if (AG.getInstance().getDownloadManager().getDownloadStateBlocking(item.getFSID()) == DownloadManager.DL_STATE_NONE)
                    menu.add(0, AGMenu.MENU_PIN, 0, R.string.menu_pin);
                else
                    menu.add(0, AGMenu.MENU_UNPIN, 0, R.string.menu_unpin);
			}
		}
	}


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Converts list positions into next-up indexes; with 5 tracks, next-up rows start at
        // position 6, so position 8 becomes next-up index 2.
        final int nextUpStartPos = npa.tracks.size() + 1; // In the case of the listview, pos 0 is the header, so the size() is +1
        PlaylistItem song = (PlaylistItem) npa.getItem(info.position);
        if (song == null) {
            return super.onContextItemSelected(item);
        }
        // A one-element list, because the download manager calls below take lists of items.
        final ArrayList<PlaylistItem> tracks = new ArrayList<PlaylistItem>(1);
        tracks.add(song);

        switch (item.getItemId()) {

            case AGMenu.MENU_PLAY_SONG:
                try {
                    // The list position is passed straight to the player as the track index.
                    player.jumpTo(info.position, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return true;

            case AGMenu.MENU_REMOVE_SONG:
                removeRowAtIndex(info.position);
                return true;

            case AGMenu.MENU_CREATE_MIX:
                Utilities.startCreateMixFromContext(getActivity(), tracks.get(0).getArtist(), "artist");
                return true;

            case AGMenu.MENU_PIN:
                AG.getInstance().getDownloadManager().queueItems(getActivity(), tracks, this);
                return true;

            case AGMenu.MENU_UNPIN:
                AG.getInstance().getDownloadManager().deleteItems(getActivity(), tracks, this);
                return true;

            case AGMenu.MENU_LIKE_SONG:
            case AGMenu.MENU_UNLIKE_SONG:
                AG.getInstance().getPlayerConn().performLike(song, item.getItemId() == AGMenu.MENU_LIKE_SONG);
                return true;

            case AGMenu.MENU_SUGG_DELETE:
                deleteNextUpRow(info.position - nextUpStartPos);
                return true;

            case AGMenu.MENU_SUGG_PROMOTE:
                promoteNextUpRow(info.position - nextUpStartPos);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The player is changed first and the adapter is then rebuilt from the player's own lists, so
     * the view shows what the player actually holds; if a remote call throws, the view is left as
     * it was.
     */
    private void removeRowAtIndex(int position) {
        try {
            player.removeTrack(position);
            npa.updateListAdapter(player.getCurrentTrackIndex(),
                    new ArrayList<PlaylistItem>(player.getTracks()),
                    player.getAutoMode(),
                    new ArrayList<>(player.getNextUpTracks()));
            updateNumSongs(npa.tracks.size());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void promoteNextUpRow(int position) {
        try {
            // The position is relative to the next-up section, as computed from nextUpStartPos in
            // onContextItemSelected.
            player.promoteNextUpRow(position);
            npa.updateListAdapter(player.getCurrentTrackIndex(),
                    new ArrayList<PlaylistItem>(player.getTracks()),
                    player.getAutoMode(),
                    new ArrayList<>(player.getNextUpTracks()));
            updateNumSongs(npa.tracks.size());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rebuild sequence as removeRowAtIndex, applied to a next-up row.
     */
    private void deleteNextUpRow(int position) {
        try {
            player.deleteNextUpRow(position);
            npa.updateListAdapter(player.getCurrentTrackIndex(),
                    new ArrayList<PlaylistItem>(player.getTracks()),
                    player.getAutoMode(),
                    new ArrayList<>(player.getNextUpTracks()));
            updateNumSongs(npa.tracks.size());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter on each call and attaches it to the list; a null track list becomes an
     * empty one, so the adapter always gets a list.
     */
    void setListAdapter(int currentTrackIdx, List<PlaylistItem> tracks, int autoMode, List<PlaylistItem> nextUp, String plsTitle) {
        List<PlaylistItem> npTracks = (tracks == null) ? new ArrayList<PlaylistItem>() : tracks;
        npa = new NowPlayingAdapter(getActivity(), currentTrackIdx, npTracks, autoMode, nextUp, plsTitle);
        ListView lv = (ListView) rootView.findViewById(R.id.nowPlayingSongs);

        LayoutInflater li = getActivity().getLayoutInflater();
        // The footer is invisible rather than gone, so it still takes up a row's height below the
        // last song.
        View footer = li.inflate(R.layout.active_list_image_item, null);
        footer.setVisibility(View.INVISIBLE);
        footer.findViewById(R.id.addButton).setVisibility(View.GONE);
        footer.findViewById(R.id.divider).setVisibility(View.GONE);
        lv.addFooterView(footer);
        lv.setAdapter(npa);
    }

	@Override
	public void OnGetPlayer(IPlayer player) {
		this.player = player;
        try {
            plsTitle = player.getPlaylistTitle();
            plsId = player.getPlaylistId();
            autoMode = player.getAutoMode();
        } catch (RemoteException e1) {
            e1.printStackTrace();
            plsTitle = null;
            plsId = null;
        }
        String pageTitle = (plsTitle == null) ? getString(R.string.title_now_playing_songs) : plsTitle;

        // Replaces the throbber with the real layout; rootView lookups below depend on this having
        // run.
        setContentView(R.layout.now_playing);

        AGFragmentActivity parent = (AGFragmentActivity) getActivity();
        parent.setContentTitle(pageTitle);

        // Set up drag and drop
        TouchInterceptor lv = (TouchInterceptor) rootView.findViewById(R.id.nowPlayingSongs);
        lv.setSmoothScrollbarEnabled(true);
        registerForContextMenu(lv);
        lv.setDropListener(new TouchInterceptor.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Ignores drops that go nowhere or leave the track range; with 4 tracks, a drop
                // onto position 4 or beyond is ignored.
                if (from == to)
                    return;
                if (from < 0 || to < 0 || from >= npa.tracks.size() || to >= npa.tracks.size())
                    return;
                try {
                    NowPlayingListFragment.this.player.moveTrack(from, to);
                    npa.updateListAdapter(NowPlayingListFragment.this.player.getCurrentTrackIndex(),
                            new ArrayList<>(NowPlayingListFragment.this.player.getTracks()),
                            NowPlayingListFragment.this.player.getAutoMode(),
                            new ArrayList<>(NowPlayingListFragment.this.player.getNextUpTracks()));
                    updateNumSongs(npa.tracks.size());

                    // Change the text of the create playlist button to Save
                    Button cpButton = (Button) rootView.findViewById(R.id.createPlaylist);
                    // Reordering always leaves the button reading Save, overriding the text that
                    // updateNumSongs has just set.
                    cpButton.setText("Save");

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // Defaults used if a player call fails part way; for example, if getNextUpTracks throws,
        // tracks keeps its copy while nextUp stays null.
        List<PlaylistItem> tracks = new ArrayList<>();
        List<PlaylistItem> nextUp = null;
        int currentTrackIdx = 0;
        int autoMode = BackgroundPlayer.AUTOMODE_OFF;
        try {
            // If getTracks throws, tracks stays empty, so the list shows no songs.
            tracks = new ArrayList<>(player.getTracks());
            nextUp = new ArrayList<>(player.getNextUpTracks());
            currentTrackIdx = player.getCurrentTrackIndex();
            autoMode = player.getAutoMode();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        // The local autoMode is read fresh here, while the branch below tests the field set
        // earlier.
        setListAdapter(currentTrackIdx, tracks, autoMode, nextUp, plsTitle);

        // Mix mode disables tap-to-play and hides the header row with its song count.
        if (this.autoMode != BackgroundPlayer.AUTOMODE_MIX) {
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                    // Only track rows start playback; header and next-up rows are ignored.
                    int itemType = npa.getItemViewType(pos);
                    if (itemType == NowPlayingAdapter.TYPE_TRACK) {
                        try {
                            NowPlayingListFragment.this.player.jumpTo(pos, 0);
                            // Moves the highlight locally instead of rebuilding the adapter from
                            // the player.
                            npa.setCurrentTrackIndex(pos);
                            npa.notifyDataSetChanged();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

            });

            // The song count is only filled in when the header row stays visible.
            updateNumSongs(tracks.size());
        } else {
            rootView.findViewById(R.id.headerRow).setVisibility(View.GONE);
        }


        // Final copies so the anonymous click listeners below can capture them.
        final IPlayer thePlayer = player;
        final Activity thisActivity = getActivity();

        // Clear all button
        Button clearAll = (Button) rootView.findViewById(R.id.clearNowPlaying);
        clearAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    ArrayList<PlaylistItem> noTracks = new ArrayList<>();
                    // The view is emptied first, then the player is cleared, the count reset and
                    // finish() called; if clearAllTracks throws, the list stays empty while the
                    // player keeps its tracks.
                    setListAdapter(0, noTracks, BackgroundPlayer.AUTOMODE_OFF, noTracks, null);
                    thePlayer.clearAllTracks();
                    updateNumSongs(noTracks.size());
                    finish();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }

        });

        // Create playlist button
        Button createPlaylist = (Button) rootView.findViewById(R.id.createPlaylist);
        createPlaylist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The size limit is checked before the dialog opens, and the dialog is not shown
                // when the limit is exceeded.
                if (npa.tracks.size() > AccountInfo.getMaxPlsSongs()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle("Too many songs").setMessage("Sorry, you cannot create a playlist with more than " + AccountInfo.getMaxPlsSongs() + " songs on this device")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    Utilities.showAgDialog(builder);
                    return;
                }

                final Dialog dialog = new Dialog(thisActivity);
                dialog.setOwnerActivity(thisActivity);

                dialog.setContentView(R.layout.create_playlist);

                EditText playlistNameField = (EditText) dialog.findViewById(R.id.newPlaylistName);

                // The playlist id rides on the name field's tag: a null tag means create, and a
                // stored id means update. For example, with plsId "7auto" the dialog offers a new
                // playlist and leaves the name empty.
                if (plsTitle == null || plsId == null || isReservedPlaylistId(plsId)) {
                    dialog.setTitle(R.string.create_new_pls);
                    playlistNameField.setTag(null);
                } else {
                    dialog.setTitle(R.string.update_pls);
                    playlistNameField.setText(plsTitle);
                    playlistNameField.setTag(plsId);
                }

                // Cancel button
                Button cancelCreate = (Button) dialog.findViewById(R.id.createPlaylistCancel);
                cancelCreate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Save button
                Button savePlaylist = (Button) dialog.findViewById(R.id.createPlaylistSave);
                savePlaylist.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EditText plsNameField = (EditText) dialog.findViewById(R.id.newPlaylistName);
                        // The name is trimmed, so a name made only of spaces counts as empty; an
                        // empty or reserved name shows an error and leaves the dialog open.
                        String newPlsName = plsNameField.getText().toString().trim();
                        String errorMessage = null;
                        if (newPlsName.length() <= 0)
                            errorMessage = getString(R.string.need_pls_name);
                        else if (isReservedPlaylistName(newPlsName))
                            errorMessage = getString(R.string.playlist_name_reserved);
                        if (errorMessage == null) {
                            dialog.dismiss();

                            // Builds parallel song and CF id lists and sums play time; for
                            // example, tracks of 180 and 200 seconds give a total of 380.
                            List<PlaylistItem> currentTracks = npa.getAllTracks();
                            ArrayList<Integer> songIDs = new ArrayList<>(currentTracks.size());
                            ArrayList<Integer> cfIDs = new ArrayList<>(currentTracks.size());
                            int totalPlaytimeSecs = 0;
                            for (int i=0; i < currentTracks.size(); ++i) {
                                songIDs.add(Integer.valueOf(currentTracks.get(i).getSongID()));
                                cfIDs.add(Integer.valueOf(currentTracks.get(i).getCFID()));
                                totalPlaytimeSecs += currentTracks.get(i).getPlayTimeSecs();
                            }

                            // Reads back the id stored in the tag when the dialog was opened, not
                            // the field's current value.
                            String plsId = (String) plsNameField.getTag();
                            // The reply arrives later through httpHandler.
                            Utilities.doSavePlaylist(getActivity(), newPlsName, songIDs, cfIDs, totalPlaytimeSecs, plsId, httpHandler);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setTitle("Error").setMessage(errorMessage)
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            Utilities.showAgDialog(builder);
                        }
                    }
                });

                dialog.show();
            }

        });

        if (tracks.size() > 0) {
            clearAll.setVisibility(View.VISIBLE);
            createPlaylist.setVisibility(View.VISIBLE);
        }


        // Scrolls the current song to 90 pixels below the top of the list.
        if (tracks.size() > 0)
            lv.setSelectionFromTop(currentTrackIdx, 90); //scroll currently playing song to almost the top

	}

    /**
     * Sets the count with singular or plural wording and the button text, and hides both buttons
     * at zero; only OnGetPlayer makes them visible again.
     */
    private void updateNumSongs(int numSongs) {
        TextView displayNumSongs = (TextView) rootView.findViewById(R.id.numSongsNowPlaying);
        if (numSongs == 1) {
            displayNumSongs.setText("1 Song");
        } else {
            displayNumSongs.setText(numSongs + " Songs");
        }

        Button createPlaylist = (Button) rootView.findViewById(R.id.createPlaylist);
        try {
            // Rename is offered only when the queue came from a saved playlist that the player
            // reports as unmodified; otherwise the button reads Save.
            if (player.getPlaylistId() != null && !player.isPlaylistModified())
                createPlaylist.setText("Rename");
            else
                createPlaylist.setText("Save");
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (numSongs == 0) {
            createPlaylist.setVisibility(View.INVISIBLE);
            Button clearAll = (Button) rootView.findViewById(R.id.clearNowPlaying);
            clearAll.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Expects msg.obj to be a JSONObject, or null when the request gave no result.
     */
    final Handler httpHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            JSONObject json = (JSONObject) msg.obj;
            handlePlaylistSaveResponse(json);
        }
    };

    private void handlePlaylistSaveResponse(JSONObject json) {

        // The reply can arrive after the fragment is detached; it is dropped then, because dialogs
        // need an activity.
        if (getActivity() == null)
            return;

        // A null reply is shown as a generic save error.
        if (json == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Error").setMessage(R.string.save_pls_error)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            Utilities.showAgDialog(builder);
            return;
        }

        // When this returns true, the permissions problem has been dealt with there and nothing
        // more is done here.
        if (Utilities.checkForInvalidPerms(json, getActivity(), true)) {
            return;
        }

        try {
            // A false success shows the server's errMessage; a true one requires playlistID and
            // title, and a missing key throws JSONException, which is caught and only printed.
            final boolean success = json.getBoolean("success");
            if (!success) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Error").setMessage(json.getString("errMessage"))
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                Utilities.showAgDialog(builder);
            } else {
                String playlistId = json.getString("playlistID");
                String playlistTitle = json.getString("title");

                // Updates the player first, so its getPlaylistId reflects the saved playlist when
                // updateNumSongs next reads it.
                player.setPlaylistInfo(playlistTitle, playlistId);

                AGFragmentActivity parent = (AGFragmentActivity) getActivity();
                parent.setContentTitle(playlistTitle);

                this.plsTitle = playlistTitle;
                this.plsId = playlistId;

                Button cpButton = (Button) rootView.findViewById(R.id.createPlaylist);
                cpButton.setText("Rename");

                // Refresh the playlists database
                AG.getInstance().getMediaDB().startPlaylistsQuery(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOperationComplete() {
        if (npa != null)
            npa.notifyDataSetChanged();
    }


}
