/*
 * Base for fragments that list rows of a SimpleListDB through a DBAdapter and open a
 * subclass-chosen detail fragment when a row is tapped. onActivityCreated calls the subclass's
 * startQuery, and the subclass later calls startRefreshWithDB, which replaces the adapter and
 * rebuilds the view in refresh. When showShuffleRow is true, refresh adds two header rows (shuffle
 * toggle and create playlist) above the data, so click and context-menu positions are shifted by
 * numHeaders before the cursor is read. suppressDialogs is set in onPause and onStop and cleared
 * in onCreate and onResume, so the offline and HTTP error helpers show nothing between pause and
 * resume.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.velvelix.AG;
import com.velvelix.AGFragmentActivity;
import com.velvelix.AGMenu;
import com.velvelix.AccountInfo;
import com.velvelix.BackgroundPlayer;
import com.velvelix.DBAdapter;
import com.velvelix.IPlayer;
import com.velvelix.MediaDB;
import com.velvelix.MixCreator;
import com.velvelix.PlayerCallback;
import com.velvelix.R;
import com.velvelix.SimpleListDB;
import com.velvelix.Utilities;
import com.velvelix.offline.DownloadManager;

import java.util.ArrayList;

public abstract class SimpleListFragment extends AGContentFragment {

	/**
	 * Set when refresh attaches the adapter and cleared when Reload starts; onPrepareOptionsMenu
	 * adds Reload only while it is true.
	 */
	boolean gotData = false;
	DBAdapter dbAdapter;
	/**
	 * Count of header rows refresh adds when showShuffleRow is true; ListView positions include
	 * them, so position 2 maps to cursor row 0.
	 */
	static final int numHeaders = 2;
	static final String ShufflingTag = "shuffling";
	static final String NotShufflingTag = "notshuffling";
	
	/**
	 * True between pause or stop and the next resume; both error helpers check it before building
	 * a dialog.
	 */
	private boolean suppressDialogs;
	
	protected abstract Class<?> getFragmentClass();
	protected abstract int getFragmentTitleRes();
	protected abstract int getMixType();
	protected abstract String getItemQuery(String rowId);
	protected abstract boolean isPinnableGroup();
	protected abstract void startQuery();
	protected abstract boolean showShuffleRow();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		suppressDialogs = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The throbber layout stays until refresh swaps in the simple_list layout.
		this.setContentView(R.layout.throbber);
		return rootView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the subclass's data load once the hosting activity exists; startRefreshWithDB is
		// the path that puts the result on screen.
		this.startQuery();
	}

	public void onDestroy() {
		// Closes the current adapter's cursor so it is not left open after the fragment goes away.
		if (dbAdapter != null)
			dbAdapter.getCursor().close();
		super.onDestroy();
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

	protected void showHelperOffline() {
		if (!suppressDialogs) {
			// The dialog's click listener restarts the MediaDB queries, giving the load another
			// attempt.
			Utilities.showHelperOffline(getActivity(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AG.getInstance().getMediaDB().restartQueries(false);
				}
			});
		}
	}

	protected void showHttpProblem() {
		if (!suppressDialogs) {
			final AG instance = AG.getInstance();
			Utilities.showHttpProblem(getActivity(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					instance.getMediaDB().restartQueries(false);
				}

			});
		}
	}

	public void onResume() {
		super.onResume();
		suppressDialogs = false;
		// Resyncs the header button with the player's auto mode, so its label and tag reflect the
		// player rather than the last click made here.
		if (showShuffleRow()) {
			final Button headerButton = (Button) getView().findViewById(R.id.listHeaderCell);
			// findViewById returns null until refresh has added the header rows, for example while
			// the throbber is still showing.
			if (headerButton != null) {
				AG.getInstance().requestPlayer(new PlayerCallback() {

					@Override
					public void OnGetPlayer(IPlayer player) {
						try {
							// auto mode 2 means the collection is being shuffled
							if (player.getAutoMode() == BackgroundPlayer.AUTOMODE_RANDOM) {
								headerButton.setText(R.string.stop_shuffle_collection);
								headerButton.setTag(ShufflingTag);
							} else {
								headerButton.setText(R.string.shuffle_collection);
								headerButton.setTag(NotShufflingTag);
							}
						} catch (RemoteException e) {
							// On a RemoteException the error is logged and the button keeps its
							// earlier text and tag.
							e.printStackTrace();
						}						
					}
					
				});
			}
		}
	}

	protected void startRefreshWithDB(SimpleListDB db, boolean showArt) {
		// The old cursor is closed before the new adapter replaces it; refresh then attaches the
		// new adapter to a fresh list layout.
		if (dbAdapter != null)
			dbAdapter.getCursor().close();

		dbAdapter = new DBAdapter(getActivity(), db, db.fetchAll(), showArt);
		refresh();
	}

	private void refresh() {
		if (getView() == null) // hiding in a fragment and a refresh
			return;
		final Activity parent = getActivity();
		this.setContentView(R.layout.simple_list);
		ListView lv = (ListView) rootView.findViewById(R.id.simple_list);
		lv.setTextFilterEnabled(true);
		lv.setFastScrollEnabled(true);
		// Clearing the adapter before adding headers lets setAdapter below attach the adapter with
		// the header rows in front of it.
		lv.setAdapter(null);
		
		// The header-count check stops a second refresh on the same ListView from stacking another
		// pair of headers.
		if (showShuffleRow() && lv.getHeaderViewsCount() == 0) {
			View cv = parent.getLayoutInflater().inflate(
					R.layout.list_header, lv, false);
			final Button headerButton = (Button) cv
					.findViewById(R.id.listHeaderCell);
			headerButton.setText(R.string.shuffle_collection);
			headerButton.setTag(NotShufflingTag);
			headerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag, not the text, carries the toggle state; onResume rewrites both from
					// the player.
					if (headerButton.getTag().equals(NotShufflingTag)) {
						AG.getInstance().shuffleCollection();
						headerButton
								.setText(R.string.stop_shuffle_collection);
						headerButton.setTag(ShufflingTag);
					} else {
						AG.getInstance().stopShuffleCollection();
						headerButton.setText(R.string.shuffle_collection);
						headerButton.setTag(NotShufflingTag);
					}
				}
			});
			lv.addHeaderView(cv);

			// Second header row: opens a dialog for creating a new, empty playlist.
			cv = parent.getLayoutInflater().inflate(R.layout.list_header, lv,
					false);
			Button createButton = (Button) cv.findViewById(R.id.listHeaderCell);
			createButton.setText(R.string.create_new_pls);
			createButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(parent);
					dialog.setOwnerActivity(parent);
					dialog.setContentView(R.layout.create_playlist);
					final EditText playlistNameField = (EditText) dialog
							.findViewById(R.id.newPlaylistName);
					dialog.setTitle(R.string.create_new_pls);
					playlistNameField.setTag(null);
					Button cancelCreate = (Button) dialog
							.findViewById(R.id.createPlaylistCancel);
					cancelCreate.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					Button savePlaylist = (Button) dialog
							.findViewById(R.id.createPlaylistSave);
					savePlaylist.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							EditText plsNameField = (EditText) dialog.findViewById(R.id.newPlaylistName);
							// Trimming makes a name of only spaces count as empty, so it gets the
							// error alert instead of being saved.
							String newPlsName = plsNameField.getText().toString().trim();
							if (newPlsName.length() <= 0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
								builder.setTitle("Error").setMessage(getString(R.string.need_pls_name))
									.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							               public void onClick(DialogInterface dialog, int id) {
							                    dialog.cancel();
							               }
							        });
								Utilities.showAgDialog(builder);
							} else {
								dialog.dismiss();
								// The dialog closes first, then a playlist with the typed name and
								// empty item lists is saved.
								Utilities.doSavePlaylist(parent, newPlsName, 
										new ArrayList<>(), new ArrayList<>(), 0, null, null);
							}
						}
					});
					dialog.show();
				}
			});
			lv.addHeaderView(cv);
		}
		lv.setAdapter(dbAdapter);
		gotData = true;

		// Registers the list so long-presses reach onCreateContextMenu and onContextItemSelected
		// below.
		registerForContextMenu(lv);

		// Item or line on a table
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Cursor c = null;
				boolean showShuffleRow = showShuffleRow();
				try {
					int position = pos;
					// Removes the two header rows from the position; a tap at pos 3 reads cursor
					// row 1.
					if (showShuffleRow)
						position = position - numHeaders;
					c = (Cursor) dbAdapter.getItem(position);
					String rowId = c.getString(SimpleListDB.INDEX_AGID);
					// Rows whose id begins with "Header" open no fragment.
					if (rowId.startsWith("Header"))
						return;
					Bundle args = new Bundle();
					args.putString("name", c.getString(SimpleListDB.INDEX_NAME));
					args.putString("id", rowId);
					// Opens the subclass's detail fragment with the row's name and id as its
					// "name" and "id" arguments.
					Utilities.launchFragment(getActivity(), getFragmentClass(), getFragmentTitleRes(), null, args, true, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Shows the still-scanning toast when AccountInfo.getAndResetInitScanning returns true.
		if (AccountInfo.getAndResetInitScanning()) {
			Toast.makeText(getActivity(), R.string.still_scanning,
					Toast.LENGTH_LONG).show();
		}
	}
	
	public void onPrepareOptionsMenu(Menu menu) {
		// Removing the item first means repeated menu preparation never shows two Reload items; it
		// is re-added only with the pager visible, the player collapsed and data loaded.
		menu.removeItem(AGMenu.MENU_REFRESH_COLLECTION);
		AGFragmentActivity parent=(AGFragmentActivity) getActivity();
		if (parent == null || !parent.isViewPagerVisible())
			return;
		if (parent.isPlayerExpanded())
			return;
		if (gotData)
			menu.add(Menu.NONE,
					AGMenu.MENU_REFRESH_COLLECTION, Menu.CATEGORY_SECONDARY, "Reload").setIcon(R.drawable.ic_menu_refresh);
	}	
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toret=false;
		switch (item.getItemId()) {
		case AGMenu.MENU_REFRESH_COLLECTION:
			// Back to the throbber while the MediaDB queries are forced to restart; gotData stays
			// false until refresh runs, which hides Reload meanwhile.
			gotData = false;
			this.setContentView(R.layout.throbber);
			MediaDB db = AG.getInstance().getMediaDB();
			db.restartQueries(true);
			toret=true;
			break;
		} 
		if (toret)
			return toret;
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// A hidden fragment adds no items.
		if (isHidden())
			return;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		// Same header shift as in onItemClick, so the menu is built for the row that was pressed.
		if (showShuffleRow())
			position = position - numHeaders;
		String rowId;
		String name;
		Cursor c = null;
		try {
			c = (Cursor) dbAdapter.getItem(position);
			rowId = c.getString(SimpleListDB.INDEX_AGID);
			name = c.getString(SimpleListDB.INDEX_NAME);
			// Header rows and rows whose cursor read fails get no items.
			if (rowId.startsWith("Header"))
				return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		menu.setHeaderTitle(name);
		menu.add(Menu.NONE, AGMenu.MENU_PIN, Menu.NONE, getString(R.string.menu_pin_all));
		// Start Mix is offered only when the subclass has a mix type and the account allows mixes.
		if (getMixType() != MixCreator.MIX_NONE && AccountInfo.getAllowMixes())
			menu.add(Menu.NONE, AGMenu.MENU_CREATE_MIX, Menu.NONE, getString(R.string.menu_start_mix));
	}

	public boolean onContextItemSelected(MenuItem item) {		
		// Items this fragment does not own, per isContextMenuOwner, and any item while hidden, go
		// to the superclass.
		if (isHidden() || !isContextMenuOwner(item))
			return super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (info == null)
			return super.onContextItemSelected(item);
		// The position is shifted by numHeaders again, because the menu info holds the raw
		// ListView position.
		int position = info.position;
		if (showShuffleRow())
			position = position - numHeaders;
		try {
			Cursor c = (Cursor) dbAdapter.getItem(position);
			String rowId = c.getString(SimpleListDB.INDEX_AGID);
			String name= c.getString(SimpleListDB.INDEX_NAME);
			DownloadManager mgr = AG.getInstance().getDownloadManager();
			switch (item.getItemId()) {
			case AGMenu.MENU_PIN:
				// Pinnable groups are queued as a named playlist with the row id; other groups
				// pass only the subclass's item query to fetchAndQueueAllSongs.
				if (isPinnableGroup())
					mgr.fetchAndQueuePlaylist(getActivity(), rowId, name, getItemQuery(rowId), false, null);
				else 
					mgr.fetchAndQueueAllSongs(getActivity(), getItemQuery(rowId), false, null);
				return true;
			case AGMenu.MENU_UNPIN:
				if (isPinnableGroup())
					mgr.deletePlaylist(getActivity(), rowId, -1, name, null);
				return true;
			case AGMenu.MENU_CREATE_MIX:
				// GetTypeForMix turns the subclass's mix type into the type passed with the row
				// name.
				Utilities.startCreateMixFromContext(getActivity(), name, MixCreator.GetTypeForMix(getMixType()));
				return true;
			}
		} catch (Exception e) {
			// Cursor or download-manager exceptions are logged, and the item then falls through to
			// the superclass.
			e.printStackTrace();
		}
		return super.onContextItemSelected(item);
	}

}
