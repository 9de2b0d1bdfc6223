/*
 * Copies one Songs row's descriptive fields from a cursor by fixed column positions. The cursor
 * must sit on a row with all Songs columns in table order, as getItem supplies; state, reference
 * count and size are not read.
 */
package com.velvelix.offline;

import android.database.Cursor;

public class OfflinePlaylistItem {
  long fsID;
  String songName;
  String artist;
  String album;
  String genre;
  int playtimeSecs;
  String artUrl;

  public OfflinePlaylistItem(Cursor songRow) {
    assert songRow != null;

    this.fsID = songRow.getLong(OfflineDB.SongsRow.INDEX_FSID);
    this.songName = songRow.getString(OfflineDB.SongsRow.INDEX_SONG);
    this.artist = songRow.getString(OfflineDB.SongsRow.INDEX_ARTIST);
    this.album = songRow.getString(OfflineDB.SongsRow.INDEX_ALBUM);
    this.genre = songRow.getString(OfflineDB.SongsRow.INDEX_GENRE);
    this.playtimeSecs = songRow.getInt(OfflineDB.SongsRow.INDEX_PLAYTIMESECS);
    this.artUrl = songRow.getString(OfflineDB.SongsRow.INDEX_ARTURL);
  }
}
