/*
 * Builds and reads one local SQLite table of list rows from paged JSON responses. The constructor
 * recreates the table empty when the eTag stored for its key differs from the collection eTag or a
 * reload is forced. Otherwise it reuses the rows and starts already loaded. Each insertJSON call
 * writes one page in a transaction, updates the loading, success and online flags, and on the last
 * page saves the new eTag. With enough items, alphabetical header rows are interleaved so the
 * name-sorted cursors show sections.
 */
package com.velvelix;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimpleListDB {
	public final static String KEY_ROWID = "_id";
	public static final String KEY_AGID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_SUBTITLE = "subtitle";
	public static final String KEY_ARTLINK = "link";

	/**
	 * Column positions in the cursors from fetchAll and filterByName, which project the columns in
	 * this same order.
	 */
	public static final int INDEX_ROWID = 0;
	public static final int INDEX_AGID = 1;
	public static final int INDEX_NAME = 2;
	public static final int INDEX_SUBTITLE = 3;
	public static final int INDEX_ARTLINK = 4;

	public static final String TABLE_ARTISTS = "Artists";
	public static final String TABLE_ALBUMS = "Albums";
	public static final String TABLE_PLAYLISTS = "Playlists";
	public static final String TABLE_GENRES = "Genres";
	public static final String HEADER_ROW = "Header";

	private boolean stillLoading;
	private String tableName;
	private String eTagKey;

	private SQLiteDatabase db;
	/**
	 * One flag per section (A to Z, '#' and '{'), set once that section's header row exists; it
	 * spans all pages of one load so headers are not written twice.
	 */
	private Hashtable<Character, Boolean> letters;
	private boolean showLetters;
	private boolean unauthorized;
	private boolean succeeded;
	private String eTag;
	private boolean isOnline;

	/**
	 * A page needs more than this many items to turn headers on, and once on they stay on for
	 * later pages.
	 */
	private static final int MIN_ROWS_TO_SHOW_LETTERS = 20;

	private static String getCreateSQL(String tableName) {
		return String
				.format("create table if not exists %s (%s integer primary key autoincrement, %s text not null,"
						+ " %s text not null, %s text, %s text)", tableName, KEY_ROWID, KEY_AGID, KEY_NAME, KEY_SUBTITLE, KEY_ARTLINK);
	}

	public SimpleListDB(String tableName, String eTagKey, boolean force) {
		this.tableName = tableName;
		letters = new Hashtable<Character, Boolean>();
		showLetters = false;
		unauthorized = false;
		for (char c = 'A'; c <= 'Z'; c++) {
			letters.put(Character.valueOf(c), Boolean.FALSE);
		}
		letters.put(Character.valueOf('#'), Boolean.FALSE);
		letters.put(Character.valueOf('{'), Boolean.FALSE);
		try {
			db = AG.getInstance().getDB();
			this.eTagKey = eTagKey;
			if (needsUpdate() || force) {
				Log.i("eTag", "Dropping table for " + this.eTagKey + "; forced:" + force);
				// Clearing the stored eTag first means a load that never reaches its last page
				// leaves no matching eTag behind, so the table is rebuilt on the next
				// construction.
				AG.getConfig().updateLocalETag(this.eTagKey, "");
				stillLoading = true;
				isOnline = false;
				succeeded = false;
				db.execSQL("DROP TABLE IF EXISTS " + tableName);
				db.execSQL(getCreateSQL(tableName));
			} else {
				stillLoading = false;
				isOnline = true;
				succeeded = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public boolean needsUpdate() {
		String localETag = AG.getConfig().getLocalETag(eTagKey);
		String collectionETag = AccountInfo.getCollectionETag();
		Log.i("eTag", "Comparing local eTag " + localETag + " for key " + eTagKey + " with collectionETag " + collectionETag);
		return !collectionETag.equals(localETag);
	}

	public boolean getStillLoading() {
		return stillLoading;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public boolean succeeded() {
		return succeeded;
	}

	public boolean getUnauthorized() {
		return unauthorized;
	}

	public String getETag() {
		return eTag;
	}

	/**
	 * Clears every section flag so the next load writes its headers again; the table rows and
	 * showLetters are left as they are.
	 */
	public void prepareForReload() {
		stillLoading = true;
		isOnline = false;
		succeeded = false;
		Enumeration<Character> e = letters.keys();
		while (e.hasMoreElements()) {
			letters.put(e.nextElement(), Boolean.FALSE);
		}
	}

	public boolean insertJSON(JSONObject obj) {
		if (obj == null) {
			// TODO: how do we notify user?
			succeeded = false;
			stillLoading = false;
			return false;
		}

		if (Utilities.checkForInvalidPerms(obj, null, false)) {
			unauthorized = true;
			succeeded = false;
			stillLoading = false;
			return false;
		}

		boolean retVal = false;
		String insertStrSubtitle = "insert into " + tableName + " (" + KEY_AGID + "," + KEY_NAME + "," + KEY_SUBTITLE + "," + KEY_ARTLINK
				+ ") VALUES (?, ?, ?, ?)";
		String insertStrNoSubtitle = "insert into " + tableName + " (" + KEY_AGID + "," + KEY_NAME + "," + KEY_SUBTITLE + "," + KEY_ARTLINK
				+ ") VALUES (?, ?, NULL, ?)";
		try {
			JSONArray data = null;

			// setTransactionSuccessful comes only after the loop, so any exception, such as a
			// missing id or name or an empty name at charAt, rolls back the whole page in finally
			// and leaves the flags unchanged.
			db.beginTransaction();

			data = obj.getJSONArray("details");

			JSONObject item;
			String id;
			String name;
			String subtitle;
			String link;

			String idKey = "id";
			String nameKey = "name";
			String subTitleKey = "subtitle";
			String linkKey = "link";

			int numItems = data.length();
			showLetters |= (numItems > MIN_ROWS_TO_SHOW_LETTERS);
			for (int i = 0; i < numItems; i++) {
				item = (JSONObject) data.get(i);
				id = item.getString(idKey);
				name = item.getString(nameKey);

				// Moves a leading article to the end so the name sorts under its next word, e.g.
				// "The Band" becomes "Band, The".
				if (name.toLowerCase().startsWith("the ")) {
					name = name.substring(4) + ", The";
				}

				// Once there are enough items, insert a header row before the
				// first item of each letter
				if (showLetters) {
					// First characters below 'A' go to the '#' section and those above 'Z' to '{',
					// which follows 'z' in ASCII, so the "{Other}" header sorts after the letters.
					char c = name.toUpperCase().charAt(0);
					if (c < 'A') {
						c = '#';
					} else if (c > 'Z') {
						c = '{';
					}

					if (!letters.get(c)) {
						String sortName;
						if (c == '{') {
							sortName = "{Other}";
						} else {
							sortName = Character.toString(c);
						}
						// The header's name is its section name, so the NOCASE name order puts it
						// ahead of that section's items.
						db.execSQL(insertStrNoSubtitle, new Object[] { HEADER_ROW + c, sortName, "" });
						letters.put(Character.valueOf(c), Boolean.TRUE);
					}
				}

				// A missing subtitle is stored as SQL NULL through the second statement, and a
				// missing link as an empty string.
				subtitle = item.optString(subTitleKey, null);
				link = item.optString(linkKey, "");

				if (subtitle != null) {
					db.execSQL(insertStrSubtitle, new Object[] { id, name, subtitle, link });
				} else {
					db.execSQL(insertStrNoSubtitle, new Object[] { id, name, link });
				}
			}
			db.setTransactionSuccessful();
			// A missing haveMore counts as the last page, and a missing isOnline or success reads
			// as false.
			boolean haveMore = obj.optBoolean("haveMore", false);
			isOnline = obj.optBoolean("isOnline");
			succeeded = obj.optBoolean("success");
			eTag = obj.optString("eTag", "");
			if (!haveMore) {
				stillLoading = false;
				// the last page stores the eTag so the table is kept until the collection changes
				AG.getConfig().updateLocalETag(eTagKey, eTag);
			}
			retVal = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		return retVal;
	}

	// Return all rows
	public Cursor fetchAll() {
		return db.query(tableName, new String[] { KEY_ROWID, KEY_AGID, KEY_NAME, KEY_SUBTITLE, KEY_ARTLINK }, null, null, null, null, KEY_NAME
				+ " COLLATE NOCASE");
	}

	/**
	 * Matches the constraint anywhere in the name, and any '%' or '_' in it acts as a wildcard.
	 */
	public Cursor filterByName(CharSequence constraint) {
		return db.query(tableName, new String[] { KEY_ROWID, KEY_AGID, KEY_NAME, KEY_SUBTITLE, KEY_ARTLINK }, KEY_NAME + " LIKE ?",
				new String[] { "%" + constraint + "%" }, null, null, KEY_NAME + " COLLATE NOCASE");
	}
}
