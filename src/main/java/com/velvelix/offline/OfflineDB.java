/*
 * Keeps the offline music catalog in a local SQLite database: songs queued for download, pinned
 * playlists with their ordered tracks, and a plays table. Each song row carries a reference count.
 * Callers raise it through checkAndQueueItemForDownload, and replacing or deleting a playlist
 * lowers it. cleanupDownloads removes rows that reach zero, unless they are in the playing state,
 * and then deletes their files through DownloadManager. The constructor opens the database and
 * creates the tables, then a background thread resets leftover states and cleans up before
 * notifying the listener. Most song lookups filter on a positive count, so rows awaiting cleanup
 * look absent.
 */
package com.velvelix.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvelix.PlaylistItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OfflineDB {
	private static final String TAG = "OfflineDB";

	/**
	 * Called on the startup thread, not the caller's, once runStartupChecks has finished.
	 */
	public interface OfflineDBEventListener {
		public void onDBReady();
	};

	private OfflineDBHelper dbHelper = null;
	private SQLiteDatabase db = null;
	/**
	 * Holds the SQLiteException thrown while the constructor opened or built the database, or null
	 * on success; verifySetup reports it.
	 */
	private SQLiteException sqlException = null;
	private OfflineDBEventListener listener = null;

	private static final String TABLE_SONGS = "Songs";
	private static final String TABLE_PLAYLISTS = "Playlists";
	private static final String TABLE_PLAYLISTTRACKS = "PlaylistTracks";
	private static final String TABLE_PLAYS = "OfflinePlays";

	/**
	 * Column names and zero-based positions for the plays table; the positions follow the column
	 * order in createPlaysTable.
	 */
	public static class PlaysRow {
		public static final String KEY_ROWID = "_id";
		public static final int INDEX_ROWID = 0;

		public static final String KEY_FSID = "fsid";
		public static final int INDEX_FSID = 1;

		public static final String KEY_TIME = "time";
		public static final int INDEX_TIME = 2;
	}

	/**
	 * Positions follow the column order in createPlaylistsTable, which OfflinePlaylistInfo relies
	 * on when it reads a select-all cursor.
	 */
	public static class PlaylistsRow {
		public static final String KEY_ROWID = "_id";
		public static final int INDEX_ROWID = 0;

		public static final String KEY_AGPLSID = "agid";
		public static final int INDEX_AGPLSID = 1;

		public static final String KEY_NAME = "name";
		public static final int INDEX_NAME = 2;

		public static final String KEY_NUMSONGS = "numsongs";
		public static final int INDEX_NUMSONGS = 3;
	}

	/**
	 * The table has no _id column, so the playlist id sits at position 0; there is one row per
	 * track per playlist, and pos gives the order.
	 */
	public static class PlaylistTracksRow {
		public static final String KEY_PLAYLISTID = "plsid";
		public static final int INDEX_PLAYLISTID = 0;

		public static final String KEY_TRACKID = "trackid";
		public static final int INDEX_TRACKID = 1;

		public static final String KEY_POS = "pos";
		public static final int INDEX_POS = 2;
	}

	/**
	 * Positions match the column order in createSongsTable, and OfflinePlaylistItem reads
	 * getItem's select-all cursor by these indexes, so any added or reordered column must keep
	 * both in step.
	 */
	public static class SongsRow {
		public static final String KEY_ROWID = "_id";
		public static final int INDEX_ROWID = 0;

		public static final String KEY_FSID = "fsid";
		public static final int INDEX_FSID = 1;

		public static final String KEY_SONG = "song";
		public static final int INDEX_SONG = 2;

		public static final String KEY_ARTIST = "artist";
		public static final int INDEX_ARTIST = 3;

		public static final String KEY_ALBUM = "album";
		public static final int INDEX_ALBUM = 4;

		public static final String KEY_GENRE = "genre";
		public static final int INDEX_GENRE = 5;

		public static final String KEY_PLAYTIMESECS = "pts";
		public static final int INDEX_PLAYTIMESECS = 6;

		public static final String KEY_ARTURL = "art";
		public static final int INDEX_ARTURL = 7;

		public static final String KEY_STATE = "state";
		public static final int INDEX_STATE = 8;

		/**
		 * One reference per playlist holding the song; 0 marks the row for removal by
		 * cleanupDownloads.
		 */
		public static final String KEY_REFCOUNT = "refs";
		public static final int INDEX_REFCOUNT = 9;

		public static final String KEY_FILESIZE = "size";
		public static final int INDEX_FILESIZE = 10;

	}

	/**
	 * SQL texts; those containing ? take bind arguments.
	 */
	private static class Queries {
		/**
		 * Moves every row in state 4 to state 3 and is run at startup.
		 */
		static final String ResetPlayingState = "update " + TABLE_SONGS
				+ " set state = 3"
				+ " where state = 4";

		/**
		 * Moves every row in state 2 back to state 0, whatever its reference count.
		 */
		static final String ResetErrorState = "update " + TABLE_SONGS
				+ " set state = 0"
				+ " where state = 2";

		static final String GetPlaylistRowCount = "select count(_id) from "
				+ TABLE_PLAYLISTS;
		/**
		 * Counts songs in one state, ignoring rows that have no references.
		 */
		static final String GetSongRowCount = "select count("
				+ SongsRow.KEY_ROWID + ") from " + TABLE_SONGS + " where "
				+ SongsRow.KEY_STATE + "=? and " + SongsRow.KEY_REFCOUNT
				+ " > 0";

		static final String SelectRowIDFromSongsUsingFSID = "select "
				+ SongsRow.KEY_ROWID + "," + SongsRow.KEY_REFCOUNT + " from "
				+ TABLE_SONGS + " where " + SongsRow.KEY_FSID + "=?";

		static final String UpdateRefCountUsingRowID = "update "
				+ TABLE_SONGS + " set " + SongsRow.KEY_REFCOUNT + " = "
				+ SongsRow.KEY_REFCOUNT + " + 1 where "
				+ SongsRow.KEY_ROWID + "=?";

    static final String DropRefCountUsingRowID = "update "
        + TABLE_SONGS + " set " + SongsRow.KEY_REFCOUNT + " = "
        + SongsRow.KEY_REFCOUNT + " - 1 where "
        + SongsRow.KEY_ROWID + "=?";

		/**
		 * The in-subquery lowers each song once, even if the playlist lists it at several
		 * positions.
		 */
		static final String DropRefCountUsingPlaylistID = "update "
				+ TABLE_SONGS + " set " + SongsRow.KEY_REFCOUNT + " = "
				+ SongsRow.KEY_REFCOUNT + " - 1 where " + SongsRow.KEY_ROWID
				+ " in (select " + PlaylistTracksRow.KEY_TRACKID + " from "
				+ TABLE_PLAYLISTTRACKS + " where "
				+ PlaylistTracksRow.KEY_PLAYLISTID + "=?)";

		static final String DropRefCountUsingFSID = "update "
				+ TABLE_SONGS + " set " + SongsRow.KEY_REFCOUNT + " = "
				+ SongsRow.KEY_REFCOUNT + " - 1 where "
				+ SongsRow.KEY_FSID + "=?";

		/**
		 * Total bytes of songs still referenced; rows pending cleanup are excluded.
		 */
		static final String GetFileSize = "select sum("
				+ SongsRow.KEY_FILESIZE + ") from " + TABLE_SONGS
				+ " where " + SongsRow.KEY_REFCOUNT + " > 0";

    static final String DeleteSongs = "delete from " + TABLE_SONGS;
    static final String DeletePlaylists = "delete from "
        + TABLE_PLAYLISTS;
    static final String DeletePlaylistTracks = "delete from "
        + TABLE_PLAYLISTTRACKS;
    static final String DeletePlays = "delete from " + TABLE_PLAYS;

	};

	/**
	 * Where clauses for SQLiteDatabase.query that skip unreferenced rows.
	 */
	private static class Wheres {
		static final String FSIDWithValidRefCount = SongsRow.KEY_FSID
				+ "=? and " + SongsRow.KEY_REFCOUNT + " > 0";

		static final String StateWithValidRefCount = SongsRow.KEY_STATE
				+ "=? and " + SongsRow.KEY_REFCOUNT + " > 0";
	};

	/**
	 * The database is closed before its helper; db stays null if opening it failed.
	 */
	public void Close() {
		if (db != null)
			db.close();

		if (dbHelper != null)
			dbHelper.close();
	}

	/**
	 * Opens the writable database and creates missing tables on the calling thread, then starts a
	 * thread for the startup checks. A SQLiteException at any step is stored instead of thrown,
	 * possibly leaving db null, so verifySetup should be checked before other calls.
	 */
	public OfflineDB(Context ctx, OfflineDBEventListener _listener) {
		try {
			this.listener = _listener;
			dbHelper = new OfflineDBHelper(ctx);
			db = dbHelper.getWritableDatabase();
			sqlException = null;
			createAllTables();
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					runStartupChecks();
					// Fires only after the checks, so queries made after onDBReady see reset
					// states and a cleaned Songs table.
					listener.onDBReady();
				}
			});
			t.start();
		} catch (SQLiteException se) {
			sqlException = se;
		}
	}

	/**
	 * Returns false, after logging the stored exception, when the constructor failed, and true
	 * otherwise.
	 */
	public boolean verifySetup() {
		boolean retVal = true;

		if (sqlException != null) {
			Log.e(TAG, "Exception creating OfflineDB");
			sqlException.printStackTrace();
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Resets states left over from a previous run, then removes unreferenced rows and their files.
	 */
	private void runStartupChecks() {
		// reset any playing state items
		db.execSQL(OfflineDB.Queries.ResetPlayingState);

		// reset any error state items
		clearErrorStates();

		// cleanup
		cleanupDownloads();
	}

	public void clearErrorStates() {
		db.execSQL(OfflineDB.Queries.ResetErrorState);
	}

	/**
	 * Returns the row id for fsID, or -1 when there is no row. When a row is found, its count
	 * rises by one if asked, or whenever it is 0, so a row awaiting cleanup is revived. Example:
	 * count 0 with updateRefCountIfExists false becomes 1, count 2 with false stays 2, and count 2
	 * with true becomes 3. Runs inside checkAndQueueItemForDownload's transaction.
	 */
	private long getRowIDForFSID(long fsID, boolean updateRefCountIfExists)
			throws SQLiteException {
		long rowID = -1;
		String[] qArgs = { Long.toString(fsID) };
		Cursor c = db.rawQuery(Queries.SelectRowIDFromSongsUsingFSID,
				qArgs);

		try {
			if (c.getCount() > 0 && c.moveToFirst()) {
				rowID = c.getLong(0);

				int nRefCount = c.getInt(1);

				if (updateRefCountIfExists || nRefCount == 0) {
					//
					// Whichever way--ref count of 0 means the file was set up
					// to be deleted, but there is another playlist with the
					// song.
					//
					Object[] bindArgs = { rowID };
					db.execSQL(Queries.UpdateRefCountUsingRowID, bindArgs);
				}
			}
		} finally {
			c.close();
		}

		return rowID;
	}

	//
	// Get state of song--unknown if not found
	//
	public int getSongState(long fsID) {
		int state = DownloadManager.DL_STATE_NONE;

		String[] qArgs = { Long.toString(fsID) };
		// Rows with no references are skipped, so a song pending cleanup reports DL_STATE_NONE.
		Cursor c = db.query(TABLE_SONGS, new String[] { SongsRow.KEY_STATE },
				Wheres.FSIDWithValidRefCount, qArgs, null, null, null);

		try {
			if (c.moveToFirst()) {
				state = c.getInt(0);
			}
		} finally {
			c.close();
		}

		return state;
	}

	//
	// Set new song state, also on a row already unpinned, so one that finishes playing can be
	// cleaned up
	//
	public int setSongState(long fsID, int state) {
		ContentValues cvs = new ContentValues();
		cvs.put(SongsRow.KEY_STATE, state);

		String[] qArgs = { Long.toString(fsID) };
		// Matches on fsID alone; since fsid is unique, it returns 0 for an unknown fsID and 1
		// otherwise.
		return db.update(TABLE_SONGS, cvs, SongsRow.KEY_FSID + "=?", qArgs);
	}

	public int setFileSize(long fsID, long nFilesize) {
		ContentValues cvs = new ContentValues();
		cvs.put(SongsRow.KEY_FILESIZE, nFilesize);

		String[] qArgs = { Long.toString(fsID) };
		// Unreferenced rows are not updated, so this returns 0 for them.
		return db.update(TABLE_SONGS, cvs, Wheres.FSIDWithValidRefCount, qArgs);
	}

	/**
	 * Sums the sizes of referenced songs through GetFileSize.
	 */
	public long getTotalFileSize() {
		long retVal = 0;

		Cursor c = db.rawQuery(Queries.GetFileSize, null);

		try {
			if (c.moveToFirst())
				retVal = c.getLong(0);
		} finally {
			c.close();
		}

		return retVal;
	}

	/**
	 * Counts referenced songs whose state is nState.
	 */
	public int getSongCount(int nState) {
		int numSongs = 0;

		String[] qArgs = { Integer.toString(nState) };
		Cursor c = db.rawQuery(Queries.GetSongRowCount, qArgs);

		try {
			if (c.moveToFirst())
				numSongs = c.getInt(0);
		} finally {
			c.close();
		}

		return numSongs;
	}

	public int getPlaylistsCount() {
		int numPlaylists = 0;

		Cursor c = db.rawQuery(Queries.GetPlaylistRowCount, null);

		try {
			if (c.moveToFirst())
				numPlaylists = c.getInt(0);
		} finally {
			c.close();
		}

		return numPlaylists;
	}

	/**
	 * Ensures a song row exists for the item and returns its row id, or -1 on failure. An existing
	 * row keeps its state, and getRowIDForFSID adjusts its count. A new row starts pending, with
	 * one reference and size 0. The lookup, the count change and the insert commit or roll back
	 * together.
	 */
	public long checkAndQueueItemForDownload(PlaylistItem item,
			boolean updateRefCountIfExists) {
		long retVal = -1;
		final SQLiteDatabase dbCopy = db;

		dbCopy.beginTransaction();
		try {
			long rowID = getRowIDForFSID(item.getFSID(),
					updateRefCountIfExists);

			if (rowID < 0) {
				//
				// need to add it to our database
				//
				final ContentValues values = new ContentValues();
				values.put(SongsRow.KEY_FSID, item.getFSID());
				values.put(SongsRow.KEY_SONG, item.getSongName());
				values.put(SongsRow.KEY_ARTIST, item.getArtist());
				values.put(SongsRow.KEY_ALBUM, item.getAlbum());
				values.put(SongsRow.KEY_GENRE, item.getGenre());
				values.put(SongsRow.KEY_PLAYTIMESECS, item.getPlayTimeSecs());
				values.put(SongsRow.KEY_ARTURL, item.getArtUrl());
				values.put(SongsRow.KEY_STATE, DownloadManager.DL_STATE_PENDING);
				values.put(SongsRow.KEY_REFCOUNT, 1);
				values.put(SongsRow.KEY_FILESIZE, 0);

				rowID = dbCopy.insert(TABLE_SONGS, null, values);

				// An insert failure still commits the transaction, and the -1 from insert is
				// returned.
				if (rowID < 0) {
					Log.e(TAG, "error inserting " + item.getFSID()
							+ " into " + TABLE_SONGS + " table");
				}
			}

			dbCopy.setTransactionSuccessful();
			retVal = rowID;
		} catch (SQLiteException se) {
			Log.i(TAG, "Couldn't queue item for download");
			se.printStackTrace();
		} finally {
			dbCopy.endTransaction();
		}

		return retVal;
	}

	/**
	 * Lowers each item's count by one in a single transaction, then runs cleanup so songs left
	 * with no references go. A null list does nothing, and an item listed twice is lowered twice.
	 */
	public void deleteItems(List<PlaylistItem> items) {
		if (items != null) {
			final SQLiteDatabase dbCopy = db;
			dbCopy.beginTransaction();
			try {
				for (PlaylistItem pli : items) {
					final long fsId = pli.getFSID();

          Object[] bindArgs = { Long.toString(fsId) };
          dbCopy.execSQL(Queries.DropRefCountUsingFSID, bindArgs);
        }
				dbCopy.setTransactionSuccessful();
			} finally {
				dbCopy.endTransaction();
			}
			cleanupDownloads();
		}
	}

	/**
	 * Removes every song row with no references that is not in DL_STATE_PLAYING, then deletes the
	 * matching files; a playing row stays until a later cleanup after its state changes.
	 */
	public void cleanupDownloads() {
		// Delete all songs from the database marked with a zero-ref count
		// that are not playing, and also delete the corresponding file(s).
		final SQLiteDatabase dbCopy = db;
		// The transaction starts before the query, so the rows read and the deletes form one unit.
		dbCopy.beginTransaction();

		final String[] columns = new String[] { SongsRow.KEY_ROWID,
				SongsRow.KEY_FSID };
		final String selection = SongsRow.KEY_REFCOUNT
				+ " = 0 and " + SongsRow.KEY_STATE + " !=?";
		final String[] selectionArgs = { Integer.toString(DownloadManager.DL_STATE_PLAYING) };
		final Cursor rows = dbCopy.query(TABLE_SONGS, columns, selection,
				selectionArgs, null, null, null);
		final ArrayList<Long> fsIds = new ArrayList<Long>(rows.getCount());

		try {
			while (rows.moveToNext()) {
				final long rowId = rows.getLong(0);

				// Remove the row from the database
				final String whereClause = SongsRow.KEY_ROWID + "=?";
				final String[] whereArgs = { Long.toString(rowId) };
				dbCopy.delete(TABLE_SONGS, whereClause, whereArgs);
				final long fsId = rows.getLong(1);
				fsIds.add(fsId);
			}
			dbCopy.setTransactionSuccessful();
		} catch (SQLiteException e) {
			// The deletes roll back, so the list is emptied and no file is removed for a row that
			// still exists.
			fsIds.clear();
			Log.e(TAG, "cleanup failed");
			e.printStackTrace();
		} finally {
			rows.close();
			dbCopy.endTransaction();
		}

		// Runs after endTransaction, so files are deleted only for rows whose removal committed.
		for (final Long fsId : fsIds)
			DownloadManager.deleteFileForFSID(fsId);
	}

	/**
	 * replace on the unique agid gives the playlist a new row id, so the old tracks are deleted by
	 * the previous id, and each of their songs drops the one reference the playlist held; the
	 * caller has raised one for each song of the new list. Songs left with none are cleaned up.
	 * Positions run 0..n-1 in list order.
	 */
	public boolean addPlaylist(String agPlsID, String name,
			final List<Long> rowIds) {
		// Add title, id, and numsongs to 'Playlists', if it already exists,
		// replace it; then store its tracks

		int numSongs = rowIds.size();

		Log.i(TAG, "Adding playlist " + name + " with " + numSongs
				+ " songs");

		ContentValues values = new ContentValues();
		values.put(PlaylistsRow.KEY_AGPLSID, agPlsID);
		values.put(PlaylistsRow.KEY_NAME, name);
		values.put(PlaylistsRow.KEY_NUMSONGS, numSongs);

		final SQLiteDatabase dbCopy = db;
		// Read before the transaction and before replace, because replace removes the old row and
		// its id.
		final OfflinePlaylistInfo oldPlaylist = getPlaylist(agPlsID);
		dbCopy.beginTransaction();

		try {
			// replace deletes the row with the same agid and inserts a new one, so plsRowID
			// differs from any old id.
			long plsRowID = dbCopy.replace(TABLE_PLAYLISTS, null, values);

			// Returning before setTransactionSuccessful makes endTransaction roll back; the
			// finally block still runs cleanup.
			if (plsRowID < 0) {
				Log.e(TAG, "Failed to add playlist " + name + " to "
						+ TABLE_PLAYLISTS);
				return false;
			}

			Log.i(TAG, "Playlist " + name + " is plsRowID " + plsRowID);

			// Delete old tracks in playlisttracks with the playlist's previous row id, dropping
			// their songs' references
			String[] oldID = { Long.toString(oldPlaylist != null ? oldPlaylist.offlineID : plsRowID) };
			// With no previous playlist, the new id is used. Counts drop before the track rows are
			// deleted, because the subquery reads those rows.
			dbCopy.execSQL(Queries.DropRefCountUsingPlaylistID, oldID);
			int numTracksDeleted = dbCopy.delete(TABLE_PLAYLISTTRACKS,
					PlaylistTracksRow.KEY_PLAYLISTID + "=?", oldID);

			Log.i(TAG, "Deleted " + numTracksDeleted
					+ " old tracks for playlist " + oldID[0]);

			// Insert tracks for playlist in playlisttracks
			final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(dbCopy,
					TABLE_PLAYLISTTRACKS);
			final int plsIDIndex = ih
					.getColumnIndex(PlaylistTracksRow.KEY_PLAYLISTID);
			final int trackIDIndex = ih
					.getColumnIndex(PlaylistTracksRow.KEY_TRACKID);
			final int posIndex = ih
					.getColumnIndex(PlaylistTracksRow.KEY_POS);

			// The position is the list index; for example, rowIds [12, 7] give rows (plsRowID, 12,
			// 0) and (plsRowID, 7, 1).
			for (int i = 0; i < numSongs; ++i) {
				ih.prepareForInsert();

				ih.bind(plsIDIndex, plsRowID);
				ih.bind(trackIDIndex, rowIds.get(i).longValue());
				ih.bind(posIndex, i);

				long nResult = ih.execute();

				// A failed insert also rolls back the replace and the count changes.
				if (nResult < 0) {
					Log.e(TAG, "Failed to insert playlisttrack " + i);
					return false;
				}
			}
			ih.close();

			Log.i(TAG, "Added " + numSongs + " songs for playlist "
					+ name);
			dbCopy.setTransactionSuccessful();
			return true;
		} catch (SQLiteException e) {
			Log.e(TAG, "Failed to add playlist " + name);
			e.printStackTrace();
			return false;
		} finally {
			dbCopy.endTransaction();
			// Runs outside the transaction even after a failure, removing any song whose count is
			// 0.
			cleanupDownloads();
		}
	}

	/**
	 * Removes a playlist found by agPlsID, or by offlineID when agPlsID is null, and lowers each
	 * distinct song's count by one before cleaning up. Returns false for an unknown agPlsID or a
	 * failed transaction.
	 */
	public boolean deletePlaylist(String agPlsID, int offlineID) {
		if (agPlsID != null) {
			OfflinePlaylistInfo playlistInfo = getPlaylist(agPlsID);
			if (playlistInfo == null) {
				Log.e(TAG, "Cannot unpin playlist " + agPlsID
						+ "; doesn't exist?");
				return false;
			}

			offlineID = playlistInfo.offlineID;
		}

		String offlineIDStr = Integer.toString(offlineID);

		// Used as a set, so a song at several positions is lowered once, matching
		// DropRefCountUsingPlaylistID in addPlaylist.
		HashMap<Long, Void> trackRowIDs = new HashMap<Long, Void>();

		// Get list of track row IDs for a playlist for later deletion
		String[] qArgs = { offlineIDStr };
		// Track ids are read before the transaction, ahead of deleting the track rows.
		Cursor c = db.query(TABLE_PLAYLISTTRACKS,
				new String[] { PlaylistTracksRow.KEY_TRACKID },
				PlaylistTracksRow.KEY_PLAYLISTID + "=?", qArgs, null, null,
				null);

		try {
			while (c.moveToNext()) {
				long songRowID = c.getLong(0);

				trackRowIDs.put(songRowID, null);
			}
		} finally {
			c.close();
		}

		boolean bResult = false;
		final SQLiteDatabase dbCopy = db;
		dbCopy.beginTransaction();

		try {
			// Delete the playlist's tracks in playlisttracks
			String[] whereArgs = { offlineIDStr };
			dbCopy.delete(TABLE_PLAYLISTTRACKS, PlaylistTracksRow.KEY_PLAYLISTID
					+ "=?", whereArgs);

			for (Long rowID : trackRowIDs.keySet()) {

        Object[] bindArgs = { Long.toString(rowID) };
        dbCopy.execSQL(Queries.DropRefCountUsingRowID, bindArgs);
      }

			// Delete playlist itself in playlists by offlineID
			dbCopy.delete(TABLE_PLAYLISTS, PlaylistsRow.KEY_ROWID + "=?",
					whereArgs);
			dbCopy.setTransactionSuccessful();
			bResult = true;
		} catch (Exception e) {
			Log.e(TAG, "Couldn't delete playlist");
			e.printStackTrace();
		} finally {
			dbCopy.endTransaction();
		}

		// Cleanup runs only after a commit.
		if (bResult) {
			cleanupDownloads();
		}

		return bResult;
	}

	/**
	 * Empties all four tables in one transaction and leaves downloaded files in place. An
	 * exception rolls back and propagates, since there is no catch.
	 */
	public boolean clearAllTables() {
		boolean retVal = false;
		final SQLiteDatabase dbCopy = db;

		dbCopy.beginTransaction();
		try {
			dbCopy.execSQL(OfflineDB.Queries.DeleteSongs);
			dbCopy.execSQL(OfflineDB.Queries.DeletePlaylists);
			dbCopy.execSQL(OfflineDB.Queries.DeletePlaylistTracks);
			dbCopy.execSQL(OfflineDB.Queries.DeletePlays);

			dbCopy.setTransactionSuccessful();
			retVal = true;
		} finally {
			dbCopy.endTransaction();
		}

		return retVal;
	}

	/**
	 * Returns the fsID of the referenced song in nState with the lowest _id, the earliest inserted
	 * because _id autoincrements; returns -1 when there is none or on error.
	 */
	public long getFirstFSIDWithState(int nState) {
		long retVal = -1;

		final String[] columns = { SongsRow.KEY_FSID };
		String[] qArgs = { Integer.toString(nState) };
		Cursor c = db.query(TABLE_SONGS, columns,
				Wheres.StateWithValidRefCount, qArgs, null, null, "_id ASC");

		try {
			if (c.moveToFirst()) {
				retVal = c.getLong(0);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "Could not get next pending row");
			e.printStackTrace();
			retVal = -1;
		} finally {
			c.close();
		}

		return retVal;
	}

	/**
	 * Returns the referenced song for fsID, or null. Selecting all columns keeps the cursor in
	 * table order for OfflinePlaylistItem's fixed indexes.
	 */
	public OfflinePlaylistItem getItem(long fsID) {
		OfflinePlaylistItem playlistItem = null;

		String[] qArgs = { Long.toString(fsID) };
		final Cursor c = db.query(TABLE_SONGS, null,
				Wheres.FSIDWithValidRefCount, qArgs, null, null, null);

		try {
			if (c.moveToFirst()) {
				playlistItem = new OfflinePlaylistItem(c);
			}
		} finally {
			c.close();
		}

		return playlistItem;
	}

	/**
	 * agid is unique, so at most one row matches; returns null when none does.
	 */
	public OfflinePlaylistInfo getPlaylist(String agPlsID) {
		OfflinePlaylistInfo result = null;

		String[] qArgs = { agPlsID };
		Cursor c = db.query(TABLE_PLAYLISTS, null,
				PlaylistsRow.KEY_AGPLSID + "=?", qArgs, null, null, null);

		try {
			if (c.moveToFirst()) {
				result = new OfflinePlaylistInfo(c);
			}
		} finally {
			c.close();
		}

		return result;
	}

	/**
	 * Returns one row per distinct value of colName, sorted case-insensitively, with _id taken
	 * from a row of each group. colName is placed into the SQL text as is, so it must name a Songs
	 * column.
	 */
	public Cursor getDistinctsForColumn(String colName) {

		return db.rawQuery("select _id, " + colName + " from " + TABLE_SONGS
				+ " group by " + colName + " order by " + colName
				+ " collate nocase", null);
	}

	/**
	 * Returns every Songs column for rows whose colName matches value with LIKE, in _id order,
	 * unreferenced rows included; % or _ in value act as wildcards.
	 */
	public Cursor getSongsForColumn(String colName, String value) {

		return db
				.rawQuery("select * from " + TABLE_SONGS + " where " + colName
						+ " like ?" + " order by " + SongsRow.KEY_ROWID
						+ " asc", new String[] { value });
	}

	/**
	 * Works like getDistinctsForColumn but keeps only values containing filterString; for example,
	 * "ro" is bound as "%ro%".
	 */
	public Cursor filterByName(String colName, String filterString) {

		return db.rawQuery(
				"select _id, " + colName + " from " + TABLE_SONGS
						+ " where " + colName + " like ? group by " + colName
						+ " order by " + colName + " collate nocase",
				new String[] { "%" + filterString + "%" });
	}

	/**
	 * Returns _id and name for all playlists when filterString is null, otherwise for those whose
	 * name contains it.
	 */
	public Cursor getPlaylists(String filterString) {

		Cursor c = null;

		if (filterString == null) {
			c = db.rawQuery("select _id, " + PlaylistsRow.KEY_NAME
					+ " from " + TABLE_PLAYLISTS, null);
		} else {
			c = db.rawQuery("select _id, " + PlaylistsRow.KEY_NAME
					+ " from " + TABLE_PLAYLISTS + " where "
					+ PlaylistsRow.KEY_NAME + " like ? collate nocase",
					new String[] { "%" + filterString + "%" });
		}

		return c;
	}

	/**
	 * Returns every Songs column for the tracks of the playlist whose Playlists _id is playlistID;
	 * the int is joined directly into the SQL.
	 */
	public Cursor getSongsForPlaylist(int playlistID) {

		return db.rawQuery("select B.* from " + TABLE_SONGS
				+ " as B join " + TABLE_PLAYLISTTRACKS + " as A "
				+ "where B._id=A.trackid " + "and A.plsid=" + playlistID, null);
	}

	/**
	 * Each statement uses "if not exists", so this runs safely on every open.
	 */
	private void createAllTables() throws SQLiteException {
		createSongsTable();
		createPlaylistsTable();
		createPlaylistTracksTable();
		createPlaysTable();
	}

	private void createPlaysTable() throws SQLiteException {
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ");
		sb.append(TABLE_PLAYS);
		sb.append("(");
		sb.append(PlaysRow.KEY_ROWID);
		sb.append(" integer primary key autoincrement, ");
		sb.append(PlaysRow.KEY_FSID);
		sb.append(" integer unique not null default 0, ");
		sb.append(PlaysRow.KEY_TIME);
		sb.append(" integer not null default 0");
		sb.append(")");

		String sql = sb.toString();
		db.execSQL(sql);
	}

	private void createPlaylistsTable() {
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ");
		sb.append(TABLE_PLAYLISTS);
		sb.append("(");
		sb.append(PlaylistsRow.KEY_ROWID);
		sb.append(" integer primary key autoincrement, ");
		sb.append(PlaylistsRow.KEY_AGPLSID);
		// The unique agid is what lets addPlaylist's replace find and remove the old row.
		sb.append(" text unique not null default 0, ");
		sb.append(PlaylistsRow.KEY_NAME);
		sb.append(" text not null, ");
		sb.append(PlaylistsRow.KEY_NUMSONGS);
		sb.append(" integer not null default 0 ");
		sb.append(")");

		String sql = sb.toString();
		db.execSQL(sql);
	}

	private void createSongsTable() {
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ");
		sb.append(TABLE_SONGS);
		sb.append("(");
		sb.append(SongsRow.KEY_ROWID);
		sb.append(" integer primary key autoincrement, ");
		sb.append(SongsRow.KEY_FSID);
		// fsid is unique, so a song has one row however many playlists hold it.
		sb.append(" integer unique not null default 0, ");
		sb.append(SongsRow.KEY_SONG);
		sb.append(" text not null collate nocase, ");
		sb.append(SongsRow.KEY_ARTIST);
		sb.append(" text not null collate nocase, ");
		sb.append(SongsRow.KEY_ALBUM);
		sb.append(" text not null collate nocase, ");
		sb.append(SongsRow.KEY_GENRE);
		sb.append(" text not null collate nocase, ");
		sb.append(SongsRow.KEY_PLAYTIMESECS);
		sb.append(" int not null default 0, ");
		sb.append(SongsRow.KEY_ARTURL);
		sb.append(" text not null, ");
		sb.append(SongsRow.KEY_STATE);
		sb.append(" integer default 0, ");
		sb.append(SongsRow.KEY_REFCOUNT);
		sb.append(" integer default 0, ");
		sb.append(SongsRow.KEY_FILESIZE);
		sb.append(" integer default 0 ");
		sb.append(")");

		String sql = sb.toString();
		db.execSQL(sql);

		// Case-insensitive indexes on the artist, album and genre columns that the browse queries
		// group and sort by.
		db.execSQL("create index if not exists artIdx on " + TABLE_SONGS
				+ "(" + SongsRow.KEY_ARTIST + " collate nocase asc)");
		db.execSQL("create index if not exists albIdx on " + TABLE_SONGS
				+ "(" + SongsRow.KEY_ALBUM + " collate nocase asc)");
		db.execSQL("create index if not exists genIdx on " + TABLE_SONGS
				+ "(" + SongsRow.KEY_GENRE + " collate nocase asc)");
	}

	private void createPlaylistTracksTable() {
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ");
		sb.append(TABLE_PLAYLISTTRACKS);
		sb.append("(");

		sb.append(PlaylistTracksRow.KEY_PLAYLISTID);
		sb.append(" integer not null default 0, ");
		sb.append(PlaylistTracksRow.KEY_TRACKID);
		sb.append(" integer not null default 0, ");
		sb.append(PlaylistTracksRow.KEY_POS);
		sb.append(" integer not null default 0 ");
		sb.append(")");

		String sql = sb.toString();
		db.execSQL(sql);

		// Indexes plsid, which every track lookup and delete filters on.
		db.execSQL("create index if not exists plsIdx on " + TABLE_PLAYLISTTRACKS
				+ "(" + PlaylistTracksRow.KEY_PLAYLISTID + ")");
	}

	/**
	 * Opens the named database at version 1. onCreate and onUpgrade only log, and the tables are
	 * built by OfflineDB.createAllTables.
	 */
	private static class OfflineDBHelper extends SQLiteOpenHelper {
		private static final String OFFLINE_DATABASE_NAME = "agOfflineData";
		private static final int OFFLINE_DATABASE_VERSION = 1;

		OfflineDBHelper(Context context) {
			super(context, OFFLINE_DATABASE_NAME, null,
					OFFLINE_DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
      Log.i(TAG, "Creating db " + OFFLINE_DATABASE_NAME);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion);
		}
	}
}
