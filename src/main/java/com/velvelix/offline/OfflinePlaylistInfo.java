/*
 * Holds one Playlists row read by fixed column positions. The cursor must sit on a row holding
 * every column in table order, as getPlaylist's query provides.
 */
package com.velvelix.offline;

import android.database.Cursor;

public class OfflinePlaylistInfo {
  int offlineID;
  String agPlsID;
  String name;
  int numSongs;

  public OfflinePlaylistInfo(Cursor c) {
    assert c != null;

    offlineID = c.getInt(OfflineDB.PlaylistsRow.INDEX_ROWID);
    agPlsID = c.getString(OfflineDB.PlaylistsRow.INDEX_AGPLSID);
    name = c.getString(OfflineDB.PlaylistsRow.INDEX_NAME);
    numSongs = c.getInt(OfflineDB.PlaylistsRow.INDEX_NUMSONGS);
  }

}
