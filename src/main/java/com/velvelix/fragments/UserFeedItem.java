/*
 * Wraps one feed event JSON object in typed getters that return 0, "" or false when a key is
 * missing. The object is stored by reference, so updateIsLiked changes the same JSONObject the
 * caller passed in.
 */
package com.velvelix.fragments;

import com.velvelix.AccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedItem {
	
	private JSONObject obj;
	
	public UserFeedItem(JSONObject item) {
		obj = item;
	}
	
	public long getEventID() {
		return obj.optLong("eventID", 0);
	}
	
	public int getUserID() {
		return obj.optInt("userID", 0);
	}

	public int getActorID() {
		return obj.optInt("actorID", 0);
	}

	public int getOtherID() {
		return obj.optInt("otherID", 0);		
	}
	
	public String getEvent() {
		return obj.optString("event", "");
	}
	
	public String getSong() {
		return obj.optString("song", "");
	}

	public String getArtist() {
		return obj.optString("artist", "");
	}

	public String getGenre() {
		return obj.optString("genre", "");
	}

	public String getArtLink() {
		return obj.optString("artLink", "");
	}

	public int getEventTime() {
		return obj.optInt("time", 0);
	}
	
	/**
	 * An actor whose name equals the stored nickname is shown as "You"; getOtherName applies the
	 * same rule.
	 */
	public String getActorName() {
		String actor = obj.optString("actorName", "");
		return actor.equals(AccountInfo.GetNickname()) ? "You" : actor;
	}
	
	public String getOtherName() {
		String other = obj.optString("otherName", "");
		return other.equals(AccountInfo.GetNickname()) ? "You" : other;	
	}
	
	public String getType() {
		return obj.optString("type", "");
	}
	
	public String getYouTubeID() {
		return obj.optString("youtubeID", "");
	}
	
	public boolean isLikedByViewer() {
		return obj.optBoolean("isLiked", false);
	}
	
	/**
	 * Overwrites "isLiked" in the shared object; a JSONException is only printed.
	 */
	public void updateIsLiked(boolean newLike) {
		try {
			obj.put("isLiked", newLike);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
