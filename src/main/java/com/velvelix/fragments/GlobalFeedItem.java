/*
 * Wraps one feed entry's JSON with typed getters that fall back to 0, "" or false when a key is
 * missing, plus two setters that write like and follow state back into that same object, which the
 * fragment uses after a successful request.
 */
package com.velvelix.fragments;

import org.json.JSONException;
import org.json.JSONObject;

class GlobalFeedItem {
	private JSONObject obj;
	
	public GlobalFeedItem(JSONObject obj) {
		this.obj = obj;
	}
	
	public int getUserID() {
		return obj.optInt("userID",0);
	}
	
	public long getPlayID() {
		return obj.optLong("playID",0);
	}
	
	public String getSong() {
		return obj.optString("song","");
	}
	
	public String getArtist() {
		return obj.optString("artist","");
	}
	
	public String getGenre() {
		return obj.optString("genre","");
	}
	
	public String getArtLink() {
		return obj.optString("artLink","");
	}
	
	public int getNumLikes() {
		return obj.optInt("numLikes",0);
	}
	
	public int getTimePlayed() {
		return obj.optInt("time",0);
	}
	
	public String getType() {
		return obj.optString("type","");
	}

	public String getLocation() {
		return obj.optString("location","");
	}
	
	public String getUsername() {
		return obj.optString("username","");
	}

	public boolean isLikedByViewer() {
		return obj.optBoolean("isLiked",false);
	}
	
	public boolean isFollowedByViewer() {
		return obj.optBoolean("isFollowed",false);
	}
	
	public String getYouTubeID() {
		return obj.optString("youtubeID","");
	}
	
	/**
	 * Adjusts numLikes by one in the direction of the change before storing both keys; a
	 * JSONException from put is only logged.
	 */
	public void updateIsLiked(boolean newLike) {
		int numLikes = getNumLikes();
		if(newLike) numLikes++;
		else numLikes--;
		
		try {
			obj.put("numLikes", numLikes);
			obj.put("isLiked", newLike);
		}
		catch(JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	public void updateIsFollowed(boolean isFollowed) {
		try {
			obj.put("isFollowed", isFollowed);
		}
		catch(JSONException ex) {
			ex.printStackTrace();
		}
	}
}
