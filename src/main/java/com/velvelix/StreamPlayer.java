/*
 * Plays one playlist item by streaming: a Fetcher thread feeds downloaded data into a Decoder
 * while run drives the decoder's play loop on a second thread. Construction can start fetching
 * early as a preload, and play then reuses, restarts or reports that fetch before launching
 * playback. Fetch, finish and error events from both threads are posted to eventHandler and passed
 * to the listeners on the thread that built the player. The decoder is reference-counted: one
 * reference is held from construction until release and one by the player thread while it runs.
 */
package com.velvelix;

import android.app.Service;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class StreamPlayer implements AGPlayer, Runnable {
	static final int ON_FINISH = 1;
	static final int ON_ERROR = 2;
	private Decoder decoder;
	private Thread fetcherThread;
	private Thread playerThread;
	private boolean paused;
	private boolean playing;
	private Fetcher fetcher;
	private PlaylistItem nowPlaying;
	private int seekPercent;
	private long startTime;
	private long playTimeMS;
	private long finishTime;

	private AGPlayer.OnErrorListener mOnErrorListener;
	private AGPlayer.OnFinishListener mOnFinishListener;

	/**
	 * Returning false lets Handler's own handleMessage run after this callback; ON_FETCH_COMPLETE
	 * comes from the Fetcher, while ON_FINISH and ON_ERROR come from run.
	 */
	Handler eventHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case Fetcher.ON_FETCH_COMPLETE: // fetch complete
				if (mOnFinishListener != null) {
					mOnFinishListener.onFetchComplete(StreamPlayer.this);
				}
				break;
			case ON_FINISH:
				if (mOnFinishListener != null) {
					mOnFinishListener.onFinish(StreamPlayer.this);
				}
				break;
			case ON_ERROR:
				if (mOnErrorListener != null) {
					mOnErrorListener.onError(StreamPlayer.this, msg.arg1);
				}
				break;
			}
			return false;
		}
	});

	public StreamPlayer(PlaylistItem cur, int seekPercent, boolean isPreload, Service owner) {
		decoder = new Decoder();
		fetcherThread = null;
		playerThread = null;
		paused = false;
		playing = false;
		startTime = 0;
		nowPlaying = cur;
		String url = cur.getPlayUrl();
		playTimeMS = cur.getPlayTimeSecs() * 1000;

		this.fetcher = new Fetcher(decoder, eventHandler, url, seekPercent, isPreload, owner);
		decoder.addRef();
		this.seekPercent = seekPercent;
		if (isPreload) {
			this.fetcherThread = new Thread(this.fetcher);
			this.fetcherThread.start();
		}
	}

	@Override
	public PlaylistItem getPlaylistItem() {
		return nowPlaying;
	}

	@Override
	public void play() {
		if (this.startTime == 0) {
			this.startTime = System.currentTimeMillis();
		}
		fetcher.setIsPrefetch(false);
		// A preload that stopped at its buffer limit gets a fresh thread on the same fetcher, one
		// still running is kept, and one already finished or skipped has its completion posted
		// after 2 seconds.
		if (this.fetcherThread != null) {
			if (this.fetcher.getState() == Fetcher.FETCHER_MAX_BUFFERED) {
				this.fetcherThread = null;
			} else if ((this.fetcher.getState() == Fetcher.FETCHER_FINISHED) || (this.fetcher.getState() == Fetcher.FETCHER_SKIPPED)) {
				// prefetch already ended; report the fetch as complete
				eventHandler.sendEmptyMessageDelayed(Fetcher.ON_FETCH_COMPLETE, 2000);
			}
		}
		if (this.fetcherThread == null) {
			this.fetcherThread = new Thread(this.fetcher);
			this.fetcherThread.start();
		}
		this.playerThread = new Thread(this);
		// Set before the thread starts, so a decode loop that ends at once still clears it.
		this.playing = true;
		this.playerThread.start();
	}

	@Override
	public void pause() {
		if (this.playing) {
			this.paused = true;
			this.decoder.pause();
		}
	}

	@Override
	public void unpause() {
		if (this.playing) {
			this.paused = false;
			this.decoder.play();
		}
	}

	@Override
	public void release() {
		Log.i("StreamPlayer", "in StreamPlayer.release");
		decoder.expire();
		fetcher.expire();
		decoder.closeWriter();
		decoder.dropRef();
	}

	@Override
	public boolean isPaused() {
		return this.paused;
	}

	@Override
	public boolean isPlaying() {
		return !this.paused && this.playing;
	}

	@Override
	public int getCurrentPositionMS() {
		// Position counts from the seek point, e.g. a 200 s item at seekPercent 25 starts at 50000
		// ms plus the decoder's own position.
		long start = playTimeMS * seekPercent / 100;
		return (int) start + decoder.getCurrentPositionMS();
	}

	@Override
	public boolean seekToPercent(int percent) {
		// Always refuses; the seek point is fixed by the constructor's seekPercent.
		return false;
	}

	@Override
	public void setOnErrorListener(AGPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public void setOnFinishListener(AGPlayer.OnFinishListener listener) {
		mOnFinishListener = listener;
	}

	@Override
	public void run() {
		// The player thread's own reference keeps the decoder alive until the loop ends, even if
		// release drops the constructor's reference in the meantime.
		decoder.addRef();
		decoder.playLoop();

		// map the fetcher's final state to a player result
		int fetcherState = fetcher.getState();
		finishTime = System.currentTimeMillis();
		if (fetcherState == Fetcher.FETCHER_FINISHED) {
			eventHandler.sendEmptyMessage(ON_FINISH);
		} else {
			// Every state except FINISHED is an error, defaulting to the network failure code when
			// none of the specific states matches; the code travels in arg1.
			int error = DOWNLOAD_FAILED_NETWORK;
			if (fetcherState == Fetcher.FETCHER_PERMISSIONS_ERROR) {
				error = DOWNLOAD_FAILED_PERMS;
			} else if (fetcherState == Fetcher.FETCHER_SKIPPED) {
				error = DOWNLOAD_FAILED_SKIPPED;
			} else if (fetcherState == Fetcher.FETCHER_HELPER_OFFLINE) {
				error = DOWNLOAD_FAILED_HELPER_OFFLINE;
			}
			eventHandler.sendMessage(Message.obtain(eventHandler, ON_ERROR, error, 0));
		}
		decoder.dropRef();
		this.playing = false;
	}

	@Override
	public long getPlayDurationSecs() {
		// Wall time from the first play to the end of the play loop, pauses included.
		return (this.finishTime - this.startTime) / 1000;
	}

	@Override
	public int getNumDlRetries() {
		return fetcher.getNumDlRetries();
	}

};
