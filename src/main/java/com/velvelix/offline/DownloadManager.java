/*
 * Keeps songs on external storage for offline playback: callers queue single songs, query results
 * or whole playlists into OfflineDB, and one monitor thread downloads them one at a time. Queue
 * and delete work runs in AsyncTasks that then wake the thread. Broadcasts for login, network
 * changes, going online or offline and add-on purchase also wake or interrupt it. The thread
 * sleeps on a shared lock until a song is waiting and the add-on, storage, login, network and
 * free-space checks pass, then streams the file and records its state. Progress and blocking
 * reasons appear as one status notification, and read-only queries pass straight to OfflineDB.
 */
package com.velvelix.offline;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.velvelix.AG;
import com.velvelix.AccountInfo;
import com.velvelix.ConfigInfo;
import com.velvelix.JSONThread;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Utilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built directly through its constructor with a Context rather than bound, and acts as the
 * OfflineDB listener so the download thread starts only once the database reports ready.
 */
public class DownloadManager extends Service implements OfflineDB.OfflineDBEventListener {
	private static final String TAG = "DownloadMgr";
	/**
	 * Folder under the external storage root, shared by getFileForFSID and clearAllDownloads.
	 */
	private static final String offlineSongsDir = Utilities.getOfflineSongsDir();
	
	/* M A N A G E R   S T A T E   C O N S T A N T S */
	public static final int MGR_STATE_IDLE = 0;
	/**
	 * Manager states are passed to updateCurrentState, which maps each one to the icon, title and
	 * subtitle of the single status notification.
	 */
	public static final int MGR_STATE_NEED_WIFI = 1;
	public static final int MGR_STATE_NEED_DISK = 2;
	public static final int MGR_STATE_NEED_SPACE = 3;
	public static final int MGR_STATE_DOWNLOADING = 4;
	public static final int MGR_STATE_FINISHED = 5;
	public static final int MGR_STATE_FINISHED_ERR = 6;
	public static final int MGR_OFFLINE = 7;
	public static final int MGR_STATE_NEED_ADDON = 8;
	public static final int MGR_STATE_NEED_NETWORK = 9;
	/**
	 * Called on the UI thread from onPostExecute once a queue or delete task has finished.
	 */
	public interface OperationCompleteListener {
		void onOperationComplete();
	}
	
	/**
	 * Assigned inside the constructor's lock so that onDBReady, which holds the same lock, cannot
	 * run before the field is set.
	 */
	private OfflineDB offlineDB;
	private ConfigInfo config;
	/**
	 * Null until onDBReady, so every caller checks it except getCurrentlyDownloadingFSID.
	 */
	private DownloadMonitorThread downloadThread;
	private NotificationManager notificationMgr;
	/**
	 * Wraps an empty Intent and is attached to every status notification.
	 */
	private PendingIntent contentIntent;
	/**
	 * A single id, so each new status replaces the previous notification instead of adding
	 * another.
	 */
	private static final int DL_NOTE_ID = 101;
	
	/**
	 * The last state passed to updateCurrentState; updateStateIfDownloading reads it to refresh
	 * the pending count only while a download is shown.
	 */
	private int lastState = MGR_STATE_IDLE;
	
	public DownloadManager(Context context, ConfigInfo configInfo)
	{
		// Attaching the given context first is what makes getSystemService, getString and
		// registerReceiver usable on this directly constructed Service.
		this.attachBaseContext(context);
		this.config = configInfo;
		// The download thread starts only from onDBReady, so until then downloadThread is null and
		// wakeDownloader and interruptDownloader do nothing. onDBReady comes from the database's
		// own thread, and waits on this lock until offlineDB is set.
		synchronized (this) {
			offlineDB = new OfflineDB(context, this);
		}
		
		notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Request code 0 and flags 0; the same intent is reused for every notification built in
		// updateCurrentState.
		contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		
		IntentFilter dlFilter = new IntentFilter();
		dlFilter.addAction("com.velvelix.action.USER_LOGGED_IN");
		dlFilter.addAction("com.velvelix.action.NETWORK_CHANGED");
		dlFilter.addAction("com.velvelix.action.GOING_OFFLINE");
		dlFilter.addAction("com.velvelix.action.GOING_ONLINE");
		dlFilter.addAction("com.velvelix.action.ADDON_PURCHASED");
		// Paired with unregisterReceiver in shutdown.
		registerReceiver(loginReceiver, dlFilter);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; callers use the instance directly.
		return null;
	}
	
	@Override
	public synchronized void onDBReady()
	{
		// Hands the thread the same OfflineDB and ConfigInfo instances this manager uses, then
		// starts it; from then on wakeDownloader, interruptDownloader and
		// getCurrentlyDownloadingFSID reach it.
		downloadThread = new DownloadMonitorThread(offlineDB, config, getSharedPreferences(
				"AG_Prefs", 0));
		downloadThread.start();
	}

	public void shutdown()
	{
		// Aborting first wakes the thread out of its wait so it ends before the database
		// underneath it is closed.
		if (downloadThread != null)
			downloadThread.abort();
		unregisterReceiver(loginReceiver);
		offlineDB.Close();
		stopSelf();
	}
	
	public boolean verifySetup()
	{
		return offlineDB.verifySetup();
	}
	
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		// Login clears the database's error states before waking, so songs that had failed can be
		// picked again. A network change wakes the thread only when there is network and either
		// wifi is on or wifi-only downloading is off; otherwise it interrupts. For example, with
		// wifi-only set and the phone on mobile data, the current download is interrupted.
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

		    if (action != null)
		    {
		    	if ("com.velvelix.action.USER_LOGGED_IN".equals(action))
		    	{
		    		if (offlineDB != null)
		    		{
		    			offlineDB.clearErrorStates();
		    			wakeDownloader();
		    		}
		    	}
		    	else if ("com.velvelix.action.NETWORK_CHANGED".equals(action))
		    	{
		    		if (config.hasNetworkAccess() && (config.isOnWifi() || !config.getWifiOnlyDownload()))
		    			wakeDownloader();
		    		else
		    			interruptDownloader();
		    	}
		    	else if ("com.velvelix.action.GOING_OFFLINE".equals(action))
		    	{
		    		interruptDownloader();
		    	}
		    	else if ("com.velvelix.action.GOING_ONLINE".equals(action)
		    			|| "com.velvelix.action.ADDON_PURCHASED".equals(action))
		    		wakeDownloader();		    		
		    }
		}
	};
	
	/** Returns a cursor with the distinct values of the given column */
	public Cursor getDistinctsForColumn(String column)
	{
		return offlineDB.getDistinctsForColumn(column);
	}
	
	/** Returns a cursor with all songs whose column matches the given value
	 * @param value one of the values returned from getDistinctsForColumn
	 * */
	public Cursor getSongsForColumn(String column, String value)
	{
		return offlineDB.getSongsForColumn(column, value);
	}
	
	/**
	 * Delegates to OfflineDB; the cursor is run on the caller's thread.
	 */
	public Cursor filterByName(String column, String query)
	{
		return offlineDB.filterByName(column, query);
	}
	
	public Cursor getPlaylists(String constraint)
	{
		return offlineDB.getPlaylists(constraint);
	}
	
	public Cursor getSongsForPlaylist(int plsID)
	{
		return offlineDB.getSongsForPlaylist(plsID);
	}
	
	public AsyncTask<Void, Void, Void> queueItems(final Activity context,
			final List<PlaylistItem> items, final OperationCompleteListener listener)
	{
		// Passing the Activity makes a failed check show its dialog to the user; the method then
		// returns null and queues nothing.
		if (!checkPreconditions(context, false))
			return null;

		Log.i(TAG, "Queueing " + items.size() + " items");

		// Two or more items use the plural message, while one item (or an empty list) uses the
		// singular one.
		int msg = items.size() > 1 ? R.string.dl_queued : R.string.dl_single_queued;
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				final List<Long> rowIDs = new ArrayList<Long>(items.size());
				for (PlaylistItem item : items) {
					// false means no reference count is added, unlike songs queued through a
					// playlist.
					final long rowID = offlineDB.checkAndQueueItemForDownload
												(item, false);
					// A negative row id means the database could not queue that item; the rest
					// still go on.
					if (rowID < 0)
						Log.e(TAG, "Failed to add item " + item.getFSID());
					else
						rowIDs.add(rowID);
				}
				if (rowIDs.size() == 0)
					Log.e(TAG, "Songs not queued for download");
				else
				{
					// Refreshing the notification first updates its pending count before the
					// thread is woken for the new rows.
					updateStateIfDownloading();
					wakeDownloader();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if (listener != null)
					listener.onOperationComplete();
			}
		};
		return task.execute();
	}
	
	private void wakeDownloader()
	{
		// Null context with allowUIUpdate false makes the check silent: no dialog and no
		// notification, just no wake when the add-on or SD card check fails.
		if (downloadThread != null && checkPreconditions(null, false))
			downloadThread.wake();
	}
	
	private void interruptDownloader()
	{
		// This calls the monitor's own interrupt override, which only sets a flag read by the
		// download loops when a song is current; it does not wake a thread blocked on lockObj.
		if (downloadThread != null)
			downloadThread.interrupt();
	}
	
	private void handleFetchedSongs(JSONObject json, final OperationCompleteListener listener)
	{
		// Runs on the thread whose Handler received the query result, so parsing and database
		// writes are moved to a background task.
		new AsyncTask<JSONObject, Void, Void>() {
			@Override
			protected Void doInBackground(JSONObject... params) {
				final JSONObject json = params[0];
				// false: songs queued from a query get no playlist reference.
				List<Long> rowIDs = backgroundAddSongsForDownload(json, false);
				
				if (rowIDs == null || rowIDs.size() == 0)
					Log.e(TAG, "Songs not queued for download");
				else
				{
					updateStateIfDownloading();
					wakeDownloader();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (listener != null)
					listener.onOperationComplete();
			}
		}.execute(json);
	}

	/** Runs the given media query and queues all returned songs for download */
	public void fetchAndQueueAllSongs(Activity context, String query, boolean allowRecursion,
									  final OperationCompleteListener listener)
	{
		if (!checkPreconditions(context, false))
			return;
		
		// The toast appears before the query returns, whether or not anything ends up queued.
		Toast.makeText(context, R.string.dl_queued, Toast.LENGTH_SHORT).show();
		// The URL is the media query base followed by the caller's query string; JSONThread
		// delivers its JSON in msg.obj to this Handler, which is created on the calling thread.
		final JSONThread thread = new JSONThread(AccountInfo.getMediaQueryUrl() + query, 0,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						JSONObject json = (JSONObject)msg.obj;
						handleFetchedSongs(json, listener);
					}
				}, allowRecursion);
		thread.start();
	}
	
	private void handleFetchedPlaylist(JSONObject json, final String agPlsID,
			final String playlistName, final OperationCompleteListener listener)
	{
		new AsyncTask<JSONObject, Void, Void>() {
			@Override
			protected Void doInBackground(JSONObject... params) {
				JSONObject json = params[0];
				// Each song of the list gets one reference from the playlist; addPlaylist drops
				// those of a copy queued before, so queueing it again adds none.
				List<Long> rowIDs = backgroundAddSongsForDownload(json, true);

				// When nothing could be queued no playlist row is written, so
				// isPlaylistCachedBlocking stays false for it.
				if (rowIDs == null || rowIDs.size() == 0)
					Log.e(TAG, "Songs not queued for download");
				else
        		{
        			/* Add the playlist to the DB */
        			offlineDB.addPlaylist(agPlsID, playlistName, rowIDs);
        			// The playlist row is linked to the queued row ids in response order,
        			// duplicates included.
        			updateStateIfDownloading();
        			wakeDownloader();
        		}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (listener != null)
					listener.onOperationComplete();
			}
		}.execute(json);
	}

	/** Fetches the given playlist and queues its songs for download. */
	public void fetchAndQueuePlaylist(Activity context, final String agPlsID,
			final String playlistName, String query, boolean allowRecursion,
			final OperationCompleteListener listener)
	{
		if (!checkPreconditions(context, false))
			return;
		Toast.makeText(context, R.string.dl_queued, Toast.LENGTH_SHORT).show();
		// Same query path as fetchAndQueueAllSongs, but the result goes to handleFetchedPlaylist
		// with the playlist id and name captured.
		final JSONThread thread = new JSONThread(AccountInfo.getMediaQueryUrl() + query, 0,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						JSONObject json = (JSONObject)msg.obj;
						handleFetchedPlaylist(json, agPlsID, playlistName, listener);
					}
				}, allowRecursion);
		thread.start();
	}
		
	public AsyncTask<Void, Void, Void> deleteItems(Activity context, final List<PlaylistItem> items,
			final OperationCompleteListener listener)
	{
		if (!checkPreconditions(context, false))
			return null;
		
		// More than one item uses the plural message; otherwise the singular one.
		int msgID = items.size() > 1 ? R.string.dl_items_unpinned : R.string.dl_item_unpinned;
		Toast.makeText(context, msgID, Toast.LENGTH_SHORT).show();
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The whole list is passed to OfflineDB in one call, off the UI thread.
				offlineDB.deleteItems(items);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The notification is refreshed only when a listener is given, and then before the
				// listener is told.
				if (listener != null)
				{
					updateStateIfDownloading();
					listener.onOperationComplete();
				}
			}
		};
		return task.execute();
	}
	
	public AsyncTask<Void, Void, Void> deletePlaylist(Activity context, final String agPlaylistID,
			final int plsID, String playlistName, final OperationCompleteListener listener)
	{
		if (!checkPreconditions(context, false))
			return null;
		
		Log.i(TAG, "Deleting cached playlist " + agPlaylistID);
		Toast.makeText(context, R.string.dl_playlist_unpinned, Toast.LENGTH_SHORT).show();

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// A false result is only logged; the listener is still called.
				if (!offlineDB.deletePlaylist(agPlaylistID, plsID))
					Log.e(TAG, "Failed to unpin playlist");
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (listener != null)
				{
					updateStateIfDownloading();
					listener.onOperationComplete();
				}
			}
		};
		return task.execute();
	}
	

	/* O F F L I N E (I N T E R N A L ) */
	
	public static final int DL_STATE_NONE = -1;
	/**
	 * Per-song states stored in OfflineDB: pending and in-progress songs are picked by the
	 * monitor, downloaded and playing songs have a usable file, DL_STATE_ERROR is counted as a
	 * temporary error and DL_STATE_DECODE_ERROR, set on an HTTP 403, as failed.
	 */
	public static final int DL_STATE_PENDING = 0;
	public static final int DL_STATE_INPROGRESS = 1;
	public static final int DL_STATE_ERROR = 2;
	public static final int DL_STATE_DOWNLOADED = 3;
	public static final int DL_STATE_PLAYING = 4;
	public static final int DL_STATE_DECODE_ERROR = 5;
	/**
	 * Runs the database query on the calling thread.
	 */
	public int getDownloadStateBlocking(long fsID)
	{
		return offlineDB.getSongState(fsID);
	}
	
	/** Useful for counting all songs in the library */
	public int getNumTotalDownloads() {
		// Playing songs are counted too, since they are downloaded files in use; returns 0 before
		// the database exists.
		return offlineDB == null ? 0 : offlineDB.getSongCount(DownloadManager.DL_STATE_DOWNLOADED) +
				offlineDB.getSongCount(DownloadManager.DL_STATE_PLAYING);
	}
	
	/**
	 * Downloaded and pending lines are always present, current, temporary-error and failed lines
	 * appear only when their count is above zero, and the size line is last. For example 3
	 * downloaded, 2 pending and nothing else gives three lines.
	 */
	public List<String> getDownloadStatsBlocking(Activity context)
	{
		final List<String> stats = new ArrayList<String>(5);
		final int numDownloaded = offlineDB.getSongCount(DL_STATE_DOWNLOADED) +
								  offlineDB.getSongCount(DL_STATE_PLAYING);
		final int numPending = offlineDB.getSongCount(DL_STATE_PENDING);
		final int numTempErrors = offlineDB.getSongCount(DownloadManager.DL_STATE_ERROR);
		final int numCurrent = offlineDB.getSongCount(DownloadManager.DL_STATE_INPROGRESS);
		final int numFailed = offlineDB.getSongCount(DownloadManager.DL_STATE_DECODE_ERROR);
		final long totalSize = offlineDB.getTotalFileSize(); 
		
		stats.add(String.format(getString(R.string.dl_stats_downloaded),numDownloaded));
		stats.add(String.format(getString(R.string.dl_stats_pending), numPending));
		if (numCurrent > 0)
			stats.add(String.format(getString(R.string.dl_stats_current), numCurrent));
		if (numTempErrors > 0)
			stats.add(String.format(getString(R.string.dl_stats_tempErr), numTempErrors));
		if (numFailed > 0)
			stats.add(String.format(getString(R.string.dl_stats_failed), numFailed));
		stats.add(String.format(getString(R.string.dl_stats_size),
				Utilities.formatBytes(totalSize)));
		return stats;
	}
	
	public long getCurrentlyDownloadingFSID()
	{
		// Returns 0 while the thread is waiting or between songs.
		return downloadThread.getCurrentFSID();
	}
	
	public void clearAllDownloads(Activity context)
	{
		Log.i(TAG, "Deleting all downloads");
		Toast.makeText(context, R.string.dl_removed_all, Toast.LENGTH_SHORT).show();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Files are removed only if the tables were cleared, and the current download is
				// interrupted before its folder is emptied.
				if (offlineDB.clearAllTables())
				{
					interruptDownloader();
					File root = Environment.getExternalStorageDirectory();
					File dir = new File(root, offlineSongsDir);
					Utilities.DeleteFilesInFolder(dir);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Checks two things in order: the offline add-on is purchased or its promo is valid, then the
	 * SD card is mounted. A failure is reported with a dialog when context is given, otherwise as
	 * a notification when allowUIUpdate is true, otherwise not at all. The promo dialog appears
	 * only when every check passed, the promo was needed and context is given; for example no
	 * purchase, valid promo, mounted card and an Activity shows it and returns true.
	 */
	private boolean checkPreconditions(Activity context, boolean allowUIUpdate)
	{
		boolean promo = false;
		if (!AccountInfo.hasPurchasedAddon("com.velvelix.addons.offline"))
		{
			promo = AccountInfo.isPromoValid("com.velvelix.addons.offline");
			if (!promo)
			{
				Log.e(TAG, "Add-on not purchased; cannot download songs");
				if (context != null)
					Utilities.showPremiumAddonsDialog(context);
				else if (allowUIUpdate)
					updateCurrentState(MGR_STATE_NEED_ADDON);
				return false;
			}
		}
		
		/* Check if SDCard is available */
		if (!Utilities.isSDCardMounted())
		{
			Log.e(TAG, "No sd card; cannot download songs");
			if (context != null)
				Utilities.showAlert(context, R.string.error, R.string.need_sd_card, null);
			else if (allowUIUpdate)
				updateCurrentState(MGR_STATE_NEED_DISK);
			return false;
		}
		
		if (promo && context != null)
			Utilities.showPromoDialog(context, R.string.promo_offline_title,
					R.string.promo_offline_desc);
		
		return true;
	}
	
	private void recordDownload(long fsID, long fileSize)
	{
		// The size stored is the file length read after the streams were closed in doFileDownload.
		offlineDB.setSongState(fsID, DL_STATE_DOWNLOADED);
		offlineDB.setFileSize(fsID, fileSize);
		updateCurrentState(MGR_STATE_FINISHED);
		// The promo is used once per completed download, after the state is recorded.
		AccountInfo.usePromo("com.velvelix.addons.offline");
	}
	
	/** 
	 * @param json json consisting of all songs returned by the media query
	 * @return the row ids of the queued songs, or null if nothing could be queued
	 */
	private List<Long> backgroundAddSongsForDownload(JSONObject json, boolean incrementRefCount)
	{
		// A null result or an invalid-permissions response stops here and returns null.
		if (json == null || Utilities.checkForInvalidPerms(json, null, false))
		{
			Log.i(TAG, "Query failed; not queueing songs for download");
			return null;
		}
		
		// Both flags must be present and true; a missing key counts as false.
		final boolean online = json.optBoolean("isOnline", false);
		final boolean success = json.optBoolean("success", false);
		if (!success || !online)
		{
			Log.i(TAG, "Query complete, not queueing songs. Success:" + success + ", online:" +
					online);
			return null;
		}
		
		JSONArray songlist = json.optJSONArray("songs");
		if (songlist == null)
		{
			Log.e(TAG, "Cannot add songlist; no songs found");
			return null;
		}
		
		final int numSongs = songlist.length();
		final ArrayList<Long> rowIDs = new ArrayList<Long>(numSongs);
		// Tracks fsIDs already seen in this response so a song listed twice adds only one
		// reference. For example songs A, B, A with incrementRefCount true add references for A
		// and B once each, while rowIDs still gets three entries.
		final HashMap<Long, Void> seenFSIDs = new HashMap<Long, Void>();
		Log.i(TAG, "Adding " + numSongs + " songs to DB");
		for (int i = 0; i < numSongs; ++i)
		{
			JSONObject songObj;
			try {
				songObj = songlist.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed entry is skipped and the rest of the list is still processed.
				continue;
			}
			
			final PlaylistItem item = Utilities.createPlaylistItem(songObj);
			final long rowID = offlineDB.checkAndQueueItemForDownload(item,
					incrementRefCount && !seenFSIDs.containsKey(item.getFSID()));
			if (rowID < 0)
			{
				Log.e(TAG, "Failed to add item");
				continue;
			}
			
			rowIDs.add(rowID);
			seenFSIDs.put(item.getFSID(), null);
		}
		// May be empty when every entry failed; callers treat empty and null the same way.
		return rowIDs;
	}
	
	/* D O W N L O A D   M O N I T O R */

	private class DownloadMonitorThread extends Thread
	{
		/**
		 * Each packet in the download body starts with an 8-byte header whose second int is the
		 * payload length.
		 */
		private static final int HEADER_LEN = 8;
		/**
		 * Attempts are numbered from 0, so a 200 response that breaks off is retried on attempts 0
		 * to 3 and marked as an error on attempt 4, five tries in all.
		 */
		private static final int NUM_MAX_DL_RETRY = 4;
		/**
		 * 20 MiB, that is 20 × 1024 × 1024 = 20,971,520 bytes of free card space required before a
		 * download starts.
		 */
		private static final int MIN_FREE_SPACE = 20 * 1024 * 1024;
		/**
		 * Both flags are written by other threads and polled inside the download and stream loops,
		 * so they are volatile.
		 */
		private volatile boolean abort = false;
		private volatile boolean interrupt = false;
		/**
		 * 0 means no song is taken; it is set under lockObj in run.
		 */
		private long currentFSID = 0;
		/**
		 * Each song taken gets the next number from 200 upward, passed to doFileDownload as
		 * noteID.
		 */
		private int downloadNoteCount = 200;
		/**
		 * Guards the queue check and wait in run against wake and abort.
		 */
		private Object lockObj = new Object();
		private OfflineDB offlineDB;
		private ConfigInfo config;

		public DownloadMonitorThread(OfflineDB dbHandle, ConfigInfo configInfo, SharedPreferences settings)
		{
			this.offlineDB = dbHandle;
			this.config = configInfo;
		}
		
		public String toString() { return "DLThread-" + super.toString(); }
		
		/** Signals the thread that it should not resume downloads */
		public void abort()
		{
			// Set under the lock and followed by notifyAll so a waiting run loop wakes and sees it
			// at once.
			synchronized (lockObj)
			{
				abort = true;
				lockObj.notifyAll();
			}
		}
		
		/** Interrupts the item that's currently downloading */
		public void interrupt()
		{
			// Only takes effect while a song is current; run clears the flag each time it takes
			// the next song.
			if (currentFSID != 0)
				interrupt = true;		// We'll just let the thread fall out of existing
										// functions
		}

		/** Tells the thread it should wake up and check the queue for items */
		public void wake()
		{
			synchronized (lockObj)
			{
				// Waking makes the run loop fetch the next song and check the preconditions again.
				lockObj.notifyAll();
			}
		}
		
		/** FSID currently being downloaded */
		public long getCurrentFSID()
		{
			return currentFSID;
		}
		
		private long getNextFSID()
		{
			// An in-progress song, such as one cut off earlier, is resumed before any pending
			// song; a negative result means the queue is empty.
			long fsID = offlineDB.getFirstFSIDWithState(DL_STATE_INPROGRESS);
			if (fsID < 0)
				fsID = offlineDB.getFirstFSIDWithState(DL_STATE_PENDING);
			
			return fsID;
		}
		
		private boolean canDownloadFileNow(long fsID)
		{
			// No song, no login or not online fail silently, without touching the notification.
			if (fsID <= 0 || !AccountInfo.IsUserLoggedIn() || !AccountInfo.isOnline())
				return false;
			
			// Passing allowUIUpdate true turns an add-on or SD card failure into a status
			// notification.
			if (!checkPreconditions(null, true))
				return false;
				
			// Checks run in a fixed order and only the first failing reason is shown; offline mode
			// is reported before the wifi, network or free-space reasons.
			if (AccountInfo.isOfflineMode())
			{
				Log.i(TAG, "Offline mode; will download " + fsID + " later");
				updateCurrentState(MGR_OFFLINE);
				return false;
			}
			
			if (config.getWifiOnlyDownload() && !config.isOnWifi())
			{
				Log.i(TAG, "Not on wifi, will download " + fsID + " later");
				updateCurrentState(MGR_STATE_NEED_WIFI);
				return false;
			}

			if (!config.hasNetworkAccess())
			{
				Log.i(TAG, "Not network, will download " + fsID + " later");
				updateCurrentState(MGR_STATE_NEED_NETWORK);
				return false;
			}
			
			if (Utilities.getFreeSpaceOnSDCard() < MIN_FREE_SPACE)
			{
				Log.i(TAG, "Not downloading " + fsID + ", not enough free space. Available:" +
					Utilities.getFreeSpaceOnSDCard());
				updateCurrentState(MGR_STATE_NEED_SPACE);
				return false;
			}
			
			return true;
		}
		
		public void run()
		{
			try {
				while (!abort)
				{
					long fsID;
					
					// The queue look-up, the precondition check and the wait share lockObj with
					// wake() and abort(), so a notify cannot be lost between them and wait().
					synchronized (lockObj)
					{
						fsID = getNextFSID();
						/* If we can't download this file now, sleep until someone notifies us
						 * to wake up, or abort() stops the thread. */
						while (!abort && !canDownloadFileNow(fsID))
						{
							currentFSID = 0;
							lockObj.wait();
							fsID = getNextFSID();
						}
						
						currentFSID = fsID;
						interrupt = false;
					}
					
					// The wait loop also leaves on abort(), so the flag is checked again here.
					if (abort)
						return;
					
					Log.i(TAG, "Download pending for fsid " + fsID);
					
					// Counts attempts for this song only; it restarts at 0 when the next song is
					// taken.
					int numAttempt = 0;
					int downloadNoteID = downloadNoteCount++;
					// A null item skips the download loop entirely.
					final OfflinePlaylistItem item = offlineDB.getItem(fsID);
					
					// Conditions are checked again before every attempt, so losing wifi or space
					// ends the retries without marking the song as an error.
					while (item != null && !abort && !interrupt && canDownloadFileNow(fsID))
					{
						if (doFileDownload(item, numAttempt++, downloadNoteID))
							break;
					}
					
					// Removes the status notification after a stopped download.
					if (abort || interrupt)
						clearStatus();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private boolean doFileDownload(OfflinePlaylistItem item, int numAttempt, int noteID)
		{
			final long fsID = item.fsID;	/* The id to download */
			ClientConnectionManager cm;
			AG ag = AG.getInstance();
		    HttpParams params = ag.getHttpParams();
		    // A new connection manager is made for each attempt and shut down in the finally
		    // block.
		    cm = new ThreadSafeClientConnManager(params, ag.getHttpSchemeRegistry());
			DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
		    InputStream is = null;
		    BufferedOutputStream out = null;
		    
		    boolean downloaded = false;
	    	String dlUrl = AccountInfo.getMediaQueryUrl() + "downloadFSID=" + fsID;
			File file = getFileForFSID(fsID);
			// Starts as SC_OK so an exception before any response counts as a retryable failure
			// rather than an immediate error.
			int statusCode = HttpStatus.SC_OK;

		    try { 
				updateCurrentState(MGR_STATE_DOWNLOADING);
				AccountInfo.SetAuth(httpClient);
				HttpUriRequest httpRequest = new HttpGet(dlUrl);
				// A partial file from an earlier attempt is removed, and the request then asks for
				// the whole body from byte 0.
				if (file.exists())
				{		
					Log.i(TAG, "Deleting existing download for fsID " + fsID);
					file.delete();
					httpRequest.addHeader("Range", "bytes=0-");
				}
			    Log.i(TAG, "about to GET " + dlUrl);
			    HttpResponse response;

			    // Marked in progress before the request so getNextFSID resumes this song first if
			    // the download is cut off.
			    offlineDB.setSongState(fsID, DL_STATE_INPROGRESS);
			    response = httpClient.execute(httpRequest);
			    
			    statusCode = response.getStatusLine().getStatusCode();
			    Log.i(TAG, "execute returned, http status " + statusCode);
			    // A non-200 status skips reading the body; the exception is caught below while
			    // statusCode keeps the value used to classify the failure.
			    if (statusCode != HttpStatus.SC_OK)
			    {
			    	throw new RuntimeException();
			    }

			    // On abort the body is drained before giving up.
			    if (abort)
			    {
			    	consumeContent(response);
			    	throw new RuntimeException();
			    }
			    
			    is = response.getEntity().getContent();
			    // Opened in append mode, but the file was deleted above, so writing starts from an
			    // empty file.
			    out = new BufferedOutputStream(new FileOutputStream(file, true));
			    // Succeeds only when readStream reached the zero-length end packet and no abort
			    // came in meanwhile.
			    if (readStream(is, out, 0, 0, null) && !abort) {
	    			out.flush();
	    			if (file.exists())
	    			{
	    				Log.i(TAG, "Download complete; marking successful");
	    				downloaded = true;
	    			}
	    			else
	    				Log.e(TAG, "Download complete, but the file doesn't exist");
	    		}
	    		else
	    		{
	    		    // Drains what is left of the body when the stream did not end cleanly.
	    		    HttpEntity ent = response.getEntity();
			        if (ent != null)
			        {
			        	try {
			            	ent.consumeContent();
			            } catch (IOException e) {
			            	e.printStackTrace();
			            }
			        }
	    		}
		    }
		    catch (ClientProtocolException e) {
		    	e.printStackTrace();
		    }
		    catch (IOException e) {
		    	e.printStackTrace();
		    }
		    catch (IllegalStateException e) {
		    	e.printStackTrace();
		    } catch (Exception e) {
				e.printStackTrace();
			}
		    finally {
		    	try {
					cm.shutdown();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// For example, a 200 response cut off on attempt 2 returns false and is retried, a 403
			// marks a decode error, and a 500 marks an error at once; true tells run to stop
			// retrying.
			boolean done = true;
			if (downloaded)
			{
				recordDownload(fsID, file.length());
				/* Prefetch the album art */
				if (item.artUrl != null && item.artUrl.length() != 0)
					AG.getInstance().getImageLoader().loadImage(getBaseContext(), null, null, item.artUrl,
							null, false, false);
			}
			else if (statusCode == HttpStatus.SC_FORBIDDEN)
			{
				Log.e(TAG, "Download failed; decode errors");
				offlineDB.setSongState(fsID, DL_STATE_DECODE_ERROR);
			}
			else if (statusCode != HttpStatus.SC_OK || numAttempt >= NUM_MAX_DL_RETRY)
			{
				Log.e(TAG, "Download attempt failed after " + numAttempt + " attempts; " +
						"marking as error");
				offlineDB.setSongState(fsID, DL_STATE_ERROR);
				updateCurrentState(MGR_STATE_FINISHED_ERR);
			}
			else
			{
				Log.e(TAG, "Download attempt " + numAttempt + " failed; will retry");
				done = false;
			}
			
			return done;
		}
		
		/**
		 * Reads the length-framed body and writes only the payload bytes to out; a packet with
		 * length 0 marks the end. Returns true only when that end marker was reached, and false on
		 * end of input, abort or interrupt first.
		 */
		private boolean readStream(InputStream is, BufferedOutputStream out,
							int startPacketOffset, long totalBytesWritten, SharedPreferences.Editor editor)
					throws IOException, InterruptedException
		{
		    // The write offset counts bytes filled into buffer; the read offset counts bytes
		    // already parsed.
		    int curBufferWriteOffset = 0;
		    int curBufferReadOffset = 0;
		    int curPacketLen = 0;
		    boolean eof = false;
		    byte[] buffer = new byte[8192]; // scratch buffer for reading input
		  
		    while (!eof && !abort && !interrupt)
		    {
		        int len = is.read(buffer, curBufferWriteOffset,
		        		buffer.length - curBufferWriteOffset); //read up to space left in buffer
		        if (len < 0 || abort || interrupt)
		            break;
		        
		        curBufferWriteOffset += len;
		     
		        // Nothing is parsed until at least a full header is buffered.
		        if (curBufferWriteOffset >= HEADER_LEN)
		        {	// read packets until the buffer runs short of a header
		            while (true)
		            {
		                // A length of 0 means the next bytes are a header; a payload spanning
		                // several reads keeps its remaining length here between reads.
		                if (curPacketLen == 0)
		                {	// read the header; the second int is the packet length
		                    Utilities.peekInt(buffer, curBufferReadOffset + 0);
		                    curPacketLen = Utilities.peekInt(buffer, curBufferReadOffset + 4);
		                    // A negative length leaves the parse loop without setting eof.
		                    if (curPacketLen < 0)
		                    {
		                        Log.e("fetcher", "curPacketLen < 0, aborting");
		                        break;
		                    }
		                	curBufferReadOffset += HEADER_LEN;
		                }
		                if (curPacketLen == 0)
		                {	// packet len should only be 0 at eof
		                	eof = true;
		                	break;
		                }
		                // eat up packet buffer
		                if (curBufferWriteOffset > curBufferReadOffset)
		                {
		                    // Writes the smaller of the bytes buffered and the bytes left in the
		                    // packet. For example 8192 bytes buffered with a header giving 10000
		                    // writes 8184 bytes and leaves 1816 for later reads.
		                    int bytesToBeBuffered = Math.min(curBufferWriteOffset - curBufferReadOffset, curPacketLen);
		                    if (abort || interrupt)
		                    	return eof;
		                    out.write(buffer, curBufferReadOffset, bytesToBeBuffered);
		                    curPacketLen -= bytesToBeBuffered;
		                    curBufferReadOffset += bytesToBeBuffered;
		                }
		                // Stops when fewer than a header's bytes remain unread, waiting for more
		                // input.
		                if (curBufferReadOffset + HEADER_LEN > curBufferWriteOffset)
		                	break;
		            }
		            // Moves the unread tail to the front so the next read appends after it; for
		            // example 3 leftover header bytes move to offset 0 and the write offset
		            // becomes 3.
		            if (curBufferReadOffset != curBufferWriteOffset)
		            {
		            	System.arraycopy(buffer, curBufferReadOffset, buffer, 0,
		            			curBufferWriteOffset - curBufferReadOffset);
		            	curBufferWriteOffset -= curBufferReadOffset;
		            	curBufferReadOffset = 0;
		            }
		            else
		                curBufferWriteOffset = curBufferReadOffset = 0;
		        }
		    }
		    
		    return eof;
		}
		
		private void consumeContent(HttpResponse response)
		{ 
		    // Draining the entity lets the connection be released; an IOException here is only
		    // logged.
		    HttpEntity ent = response.getEntity();
		    if (ent != null)
		    {
		    	try {
		        	ent.consumeContent();
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
		    }
		}
	}
	
	public File getFileForPlayback(long fsID)
	{
		// Null when the card is not mounted or the file is missing.
		final File file = getFileForFSID(fsID);
		if (file == null || !file.exists())
			return null;
		
		final int songState = offlineDB.getSongState(fsID);
		// A file whose state is neither downloaded nor playing, such as a partial in-progress
		// file, is not handed out.
		if (songState == DownloadManager.DL_STATE_DOWNLOADED
				|| songState == DownloadManager.DL_STATE_PLAYING)
			return file;
		
		/* Something went wrong; the file exists, but the db state is different */
		return null;
	}
	
	public void markFilePlaying(final long fsID)
	{
		Log.i(TAG, "Marking file for " + fsID + " as playing");
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... arg0) {
				// The state change runs in a background task, so it takes effect after this call
				// returns.
				offlineDB.setSongState(fsID, DownloadManager.DL_STATE_PLAYING);
				return null;
			}
		}.execute();
	}
	
	public void finishedFilePlayback(final long fsID)
	{
		Log.i(TAG, "Marking file for " + fsID + " as done playing");
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... arg0) {
				// Sets the song back to downloaded, whatever state it had before; one unpinned
				// while it played is then removed with its file.
				offlineDB.setSongState(fsID, DownloadManager.DL_STATE_DOWNLOADED);
				offlineDB.cleanupDownloads();
				return null;
			}
		}.execute();
	}
	
	private static File getFileForFSID(long fsID)
	{
		// Stays null when the card is not mounted; callers check for that.
		File file = null;
		if (Utilities.isSDCardMounted())
		{
			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root, offlineSongsDir);
    		// The folder is created on every call so the returned path can be written to.
    		dir.mkdirs();
    		// The name is the fsID followed by .ogg, so fsID 42 maps to 42.ogg.
    		String fileName = fsID + ".ogg";	// all offline file will contain an ".ogg" extension. 
    		file = new File(dir, fileName);
		}

		return file;
	}
	
	/** Synchronously deletes the file given by fsID */
	public static void deleteFileForFSID(long fsID)
	{
		// Does nothing when the card is not mounted.
		final File file = getFileForFSID(fsID);
		if (file != null)
			file.delete();
	}
	
	/**
	 * Runs the database lookup on the calling thread.
	 */
	public boolean isPlaylistCachedBlocking(String agPlsID)
	{
		/* The playlist isn't cached if the playlist cannot be found */
		return offlineDB.getPlaylist(agPlsID) != null;
	}
	
	/**
	 * Re-posting the downloading state rebuilds the subtitle, so the pending count changes after
	 * songs are queued or deleted.
	 */
	private void updateStateIfDownloading()
	{
		/* If a download is in progress, always update its state */
		if (lastState == MGR_STATE_DOWNLOADING)
			updateCurrentState(MGR_STATE_DOWNLOADING);
	}
	
	private void updateCurrentState(int currentState)
	{
		// Stored before the notification is built, so updateStateIfDownloading sees the newest
		// state.
		lastState = currentState;
		String title = getUserNotificationTitle(currentState);
		String subtitle = getUserNotificationSubtitle(currentState);
		int icon = getIconForState(currentState);
		final Notification notification = new Notification(icon, null, System.currentTimeMillis());
		// Auto-cancel lets the user dismiss the notification by tapping it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(this, title, subtitle, contentIntent);
		// Posting under the same id replaces whatever status was shown before.
		notificationMgr.notify(DL_NOTE_ID, notification);  
	}
	
	public void clearStatus()
	{
		// Only the notification is removed; lastState keeps its value.
		notificationMgr.cancel(DL_NOTE_ID);
	}
	
	private int getIconForState(int currentState)
	{
		int icon = 0;
		// States that block or fail use the info icon, downloading uses the download icon, and
		// idle, finished or any unknown value use the done icon.
		switch (currentState) {
			case MGR_STATE_NEED_WIFI:
			case MGR_STATE_NEED_DISK:
			case MGR_STATE_NEED_SPACE:
			case MGR_STATE_FINISHED_ERR:
			case MGR_OFFLINE:
			case MGR_STATE_NEED_ADDON:
			case MGR_STATE_NEED_NETWORK:
				icon = R.drawable.ic_stat_info;
				break;
			case MGR_STATE_DOWNLOADING:
				icon = R.drawable.ic_stat_dl;
				break;
			default:
				icon = R.drawable.ic_stat_done;
				break;
		}
		return icon;
	}
	
	private String getUserNotificationTitle(int currentState)
	{
		String str = null;
		// An unknown state leaves the title null.
		switch (currentState) {
			case MGR_STATE_IDLE:
				str = getString(R.string.dlmgr_idle);
				break;
			case MGR_STATE_NEED_WIFI:
				str = getString(R.string.dlmgr_need_wifi);
				break;
			case MGR_STATE_NEED_DISK:
				str = getString(R.string.dlmgr_need_disk);
				break;
			case MGR_STATE_NEED_SPACE:
				str = getString(R.string.dlmgr_need_space);
				break;
			case MGR_STATE_DOWNLOADING:
				str = getString(R.string.dlmgr_downloading);
				break;
			case MGR_STATE_FINISHED:
				str = getString(R.string.dlmgr_finished);
				break;
			case MGR_STATE_FINISHED_ERR:
				str = getString(R.string.dlmgr_finished_err);
				break;
			case MGR_OFFLINE:
				str = getString(R.string.dlmgr_offline);
				break;
			case MGR_STATE_NEED_ADDON:
				str = getString(R.string.dlmgr_need_addon);
				break;
			case MGR_STATE_NEED_NETWORK:
				str = getString(R.string.dlmgr_need_network);
				break;
		}
		return str;
	}

	private String getUserNotificationSubtitle(int currentState)
	{
		String str = null;
		switch (currentState) {
			case MGR_STATE_IDLE:
				str = getString(R.string.dlmgr_idle_desc);
				break;
			case MGR_STATE_NEED_WIFI:
				str = getString(R.string.dlmgr_need_wifi_desc);
				break;
			case MGR_STATE_NEED_DISK:
				str = getString(R.string.dlmgr_need_disk_desc);
				break;
			case MGR_STATE_NEED_SPACE:
				str = getString(R.string.dlmgr_need_space_desc);
				break;
			case MGR_STATE_DOWNLOADING:
				// Counts pending plus in-progress songs, so 3 pending and 1 in progress show 4.
				final int numPending = offlineDB.getSongCount(DL_STATE_PENDING) +
									   offlineDB.getSongCount(DL_STATE_INPROGRESS);
				str = String.format(getString(R.string.dlmgr_downloading_desc), numPending);
				break;
			case MGR_STATE_FINISHED:
				str = getString(R.string.dlmgr_finished_desc);
				break;
			case MGR_STATE_FINISHED_ERR:
				str = getString(R.string.dlmgr_finished_err_desc);
				break;
			case MGR_OFFLINE:
				str = getString(R.string.dlmgr_offline_desc);
				break;
			case MGR_STATE_NEED_ADDON:
				str = getString(R.string.dlmgr_need_addon_desc);
				break;
			case MGR_STATE_NEED_NETWORK:
				str = getString(R.string.dlmgr_need_network_desc);
				break;
		}
		return str;
	}
}
