/*
 * Collects one album of an artist: the songs' indexes in the artist's song array, their count, the
 * sum of their play times in seconds and the first non-empty art link.
 */
package com.velvelix.fragments;

import com.velvelix.Utilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// Represents an particular album associated with an given artist.
class ArtistAlbumInfo {
	private String name;
	private int numSongs;
	private int totalPlaytimeSecs;
	private ArrayList<Integer> songPositions;
	private String artLink;
	
	public ArtistAlbumInfo(String name) {
		this.name = name;
		this.numSongs = 0;
		this.totalPlaytimeSecs = 0;
		this.songPositions = new ArrayList<Integer>();
		this.artLink = null;
	}
	
	// Adds a new song to the album.
	public void addSong(int position, JSONObject songInfo) {
		// The count and index are recorded before parsing, so a song missing "pts" still counts
		// but adds no time and skips the art check; a song missing only "aurl" keeps its time but
		// adds no art.
		numSongs++;
		songPositions.add(new Integer(position));
		try {
			totalPlaytimeSecs += songInfo.getInt("pts");
			String songArt = songInfo.getString("aurl");
			if ((artLink == null) && (songArt.length() != 0)) {
				artLink = songArt;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getName() { return name; }
	
	public int getNumSongs() { return numSongs; }
	
	public String getSubtitle() {
		String s = (numSongs == 1) ? "Song" : "Songs";
		// E.g. 3 songs totalling 600 seconds give "3 Songs, " followed by formatPlayTime(600);
		// exactly 1 song uses "Song".
		return String.format("%d %s, %s", numSongs, s, Utilities.formatPlayTime(totalPlaytimeSecs));
	}

	/**
	 * Returns an empty string when no song had art, which callers test with length() == 0.
	 */
	public String getArtLink() { return (artLink != null) ? artLink : ""; }
	
	public ArrayList<Integer> getSongPositions() { return songPositions; }
}
