package com.velvelix;

import com.velvelix.PlaylistItem;
import com.velvelix.PlayerState;

/**
 * The player service's interface, returned by BackgroundPlayer.onBind for the action
 * "com.velvelix.IPlayer" and reached through PlayerConn.
 */
interface IPlayer
{
	void next();
	void prev();
	void startNextOrShuffle();
	void start(int seekPercent);
	void jumpTo(int pos, int seekPercent);
	void resumeFromNag();
	void seekToPercent(int seekPercent);
	void stop();
	void pause();
	void setLoop(boolean loop);
	void setShuffle(boolean shuffle);
	PlaylistItem getCurrentTrack();
	boolean isPlaying();
	void setTracks(String playlistName, String playlistId, in List<PlaylistItem> newTracks, boolean isMix);
	void clearAllTracks();
	void removeTrack(int pos);
	void moveTrack(int from, int to);
	PlayerState getState();
	List<PlaylistItem> getTracks();
	List<PlaylistItem> getNextUpTracks();
	boolean isPaused();
	void queueTracks(in List<PlaylistItem> newTracks, boolean playNow, int seekPercent);
	void init();
	void setAutoMode(int mode);
	int getAutoMode();
	int getCurrentTrackIndex();
	String getPlaylistTitle();
	String getPlaylistId();
	boolean isPlaylistModified();
	void setPlaylistInfo(String playlistTitle, String playlistId);
	void stopForLogout();
	int getNumTracks();
	void setCurrentTrackLike(boolean like);
	void performLikeAction(in PlaylistItem item, boolean like);
	void promoteNextUpRow(int position);
	void deleteNextUpRow(int position);
}
