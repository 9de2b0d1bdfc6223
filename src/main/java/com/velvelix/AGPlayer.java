/*
 * Contract for a single-track player built around a PlaylistItem: playback control, position and
 * duration queries, and two listener interfaces through which an implementation reports
 * completion, fetch completion and integer error codes.
 */
package com.velvelix;

public interface AGPlayer {
	public final static int DOWNLOAD_SUCCESS = 0;
	public final static int DOWNLOAD_FAILED_PERMS = 1;
	public final static int DOWNLOAD_FAILED_NETWORK = 2;
	public final static int MEDIA_PLAYER_ERROR = 3;
	public final static int DOWNLOAD_FAILED_SKIPPED = 4;
	public final static int DOWNLOAD_FAILED_HELPER_OFFLINE = 5;
	
	public void play();
	public void release();
	public void pause();
	public void unpause();
	public boolean isPlaying();
	public boolean isPaused();
	public boolean seekToPercent(int newPercentOffset);
	/**
	 * Position is in milliseconds while getPlayDurationSecs is in seconds, so convert before
	 * comparing the two.
	 */
	public int getCurrentPositionMS();
	public long getPlayDurationSecs();
	public PlaylistItem getPlaylistItem();
	public int getNumDlRetries();
	
	static public interface OnFinishListener {
		public void onFinish(AGPlayer sender);
		public void onFetchComplete(AGPlayer sender);
	}
	
	static public interface OnErrorListener {
		public void onError(AGPlayer sender, int errCode);
	}
	
	public void setOnFinishListener(OnFinishListener listener);
	public void setOnErrorListener(OnErrorListener listener);
	
}
