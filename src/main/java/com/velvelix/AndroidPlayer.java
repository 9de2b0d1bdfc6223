/*
 * Plays one local file for a playlist item through a MediaPlayer, behind the AGPlayer interface.
 * The constructor marks the file as playing in the DownloadManager, and release reports it
 * finished. The MediaPlayer is created lazily by createPlayer, which runs at construction unless
 * prefetching, and again from play and the listener setters. Wall-clock timestamps from the first
 * play to completion give the play duration.
 */
package com.velvelix;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import com.velvelix.offline.DownloadManager;

import java.io.File;

public class AndroidPlayer implements AGPlayer {
	private final static String TAG = "AndroidPlayer";

	private MediaPlayer mediaPlayer;
	private Context context;
	/**
	 * Wall-clock milliseconds, 0 until set. startTime is set on the first play and finishTime on
	 * completion.
	 */
	private long startTime, finishTime;
	private PlaylistItem nowPlaying;
	private boolean paused = false;
	private Uri playUri;
	/**
	 * Applied on every play call while it is nonzero.
	 */
	private int seekPercent;
	private OnFinishListener onFinishListener;
	
	public AndroidPlayer(Context context, PlaylistItem item, File file, int seekPercent, boolean justPrefetch) {
		this.context = context;
		this.nowPlaying = item;
		this.seekPercent = seekPercent;
		
		playUri = Uri.fromFile(file);
		// When prefetching, the MediaPlayer is not built until play or a listener setter calls
		// createPlayer.
		if (justPrefetch == false) this.createPlayer();
		
		DownloadManager manager = AG.getInstance().getDownloadManager();
		// The file is marked playing even when only prefetched, and release pairs with this mark.
		manager.markFilePlaying(item.getFSID());
	}
	
	/**
	 * MediaPlayer.create returns null on failure. mediaPlayer then stays null, the next call tries
	 * again, and every method checks for null.
	 */
	private void createPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(context, playUri);
			
			if (mediaPlayer != null) {
				mediaPlayer.setOnInfoListener(
					new MediaPlayer.OnInfoListener() {
						@Override
						public boolean onInfo(MediaPlayer mp, int what, int extra) {
							// Returning false tells MediaPlayer the info event was not handled.
							return false;
						}
					}
				);
			}
		}
	}
	
	@Override
	public int getCurrentPositionMS() {
		return (mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0);
	}
	
	@Override
	public int getNumDlRetries() {
		return 0;
	}
	
	@Override
	public long getPlayDurationSecs() {
		// Only meaningful after completion has set finishTime. For example, start 1000 and finish
		// 181000 give 180 seconds.
		return (finishTime-startTime)/1000;
	}
	
	@Override
	public PlaylistItem getPlaylistItem() {
		return nowPlaying;
	}
	
	@Override
	public boolean seekToPercent(int percent) {
		boolean success = false;
		if (mediaPlayer != null) {
			int duration = mediaPlayer.getDuration();
			// Integer arithmetic truncates before floor is applied. For example, a 200000 ms track
			// at 25 percent seeks to 50000.
			int seekmsec = (int)Math.floor(duration * percent / 100);
			mediaPlayer.seekTo(seekmsec);
			success = true;
		}
		return success;
	}

	@Override
	public boolean isPaused() {
		return paused;
	}
	
	@Override
	public boolean isPlaying() {
		return (mediaPlayer != null ? mediaPlayer.isPlaying() : false);
	}
	
	@Override
	public void pause() {
		if (mediaPlayer != null) {
			paused = true;
			mediaPlayer.pause();
		}
	}
	
	@Override
	public void play() {
		this.createPlayer();	
		if (mediaPlayer != null) {
			// Kept from the first play, so a later play does not reset the start of the duration.
			if (startTime == 0) startTime = System.currentTimeMillis();
			if (seekPercent != 0) this.seekToPercent(seekPercent);
			mediaPlayer.start();
			
			this.paused = false;
			// Fires only if setOnFinishListener stored a listener, which requires a player to have
			// existed at that time.
			if (onFinishListener != null) onFinishListener.onFetchComplete(this);
		}
	}
	
	@Override
	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		// The file is reported finished whether it played or was only prefetched.
		AG.getInstance().getDownloadManager().finishedFilePlayback(nowPlaying.getFSID());
	}
	
	@Override
	public void setOnErrorListener(final OnErrorListener listener) {
		this.createPlayer();
		if (mediaPlayer != null) {
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			    @Override
			    public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.i(TAG, "onError - what:"+what+", extra:"+extra);
					listener.onError(AndroidPlayer.this, MEDIA_PLAYER_ERROR);
			        return true; // we did handle the error, prevent onCompletion() from being called
			    }
			});
		}
	}
	
	@Override
	public void setOnFinishListener(final OnFinishListener listener) {
		this.createPlayer();
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.i(TAG, "complete");
					finishTime = System.currentTimeMillis();
					listener.onFinish(AndroidPlayer.this);
				}
			});
			// Stored only when a player exists, which is what play uses to send onFetchComplete.
			this.onFinishListener = listener;
		}
	}
	
	@Override
	public void unpause() {
		// The flag is cleared even when there is no player to start.
		paused = false;
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
}
