/*
 * Handles a tap in a playlist chooser dialog. It reads the tapped row of the agPlaylists cursor,
 * packs the held tracks into comma-separated song and cfID lists with their summed play time, and
 * passes these to Utilities.doAppendToPlaylist.
 */
package com.velvelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

class SelectPlsListener implements DialogInterface.OnClickListener
{
    Activity parentActivity;
    Cursor agPlaylists;
    ArrayList<PlaylistItem> tracks;
    AlertDialog alertDialog;

    public SelectPlsListener(Activity parentActivity, Cursor agPlaylists, ArrayList<PlaylistItem> tracks)
    {
        this.parentActivity = parentActivity;
        this.agPlaylists = agPlaylists;
        this.tracks = tracks;
    }

    @Override
    public void onClick(DialogInterface dialog, int item)
    {
        Log.i("Utils", "Selected playlist at position " + item);
        // The tapped position is used as the cursor row; column 1 holds the playlist ID and column
        // 2 its name.
        if (agPlaylists.moveToPosition(item)) {
            String playlistName = agPlaylists.getString(2);
            int playlistID = agPlaylists.getInt(1);
            StringBuilder songIDsStr = new StringBuilder();
            StringBuilder cfIDsStr = new StringBuilder();
            int totalPlaytimeSecs = 0;
            int numTracks = tracks.size();
            // Song IDs 5, 9 and 12 give "5,9,12", with no comma after the last track; an empty
            // track list gives two empty strings and 0 seconds.
            for (int i = 0; i < numTracks; ++i) {
                songIDsStr.append(tracks.get(i).getSongID());
                cfIDsStr.append(tracks.get(i).getCFID());
                totalPlaytimeSecs += tracks.get(i).getPlayTimeSecs();
                if (i != (numTracks - 1)) {
                    songIDsStr.append(",");
                    cfIDsStr.append(",");
                }
            }

            // The listener closes the cursor it was given once a row is used, so that cursor
            // serves a single selection; alertDialog must be assigned before any click reaches
            // this line.
            agPlaylists.close();
            alertDialog.dismiss();
            Utilities.doAppendToPlaylist(parentActivity, playlistName, songIDsStr.toString(), cfIDsStr.toString(), totalPlaytimeSecs, Integer.toString(playlistID), null);

        } else {
            Log.i("Utils", "No row found for position " + item);
        }
    }
}
