/*
 * Pairs a native decoder handle with a stereo 16-bit AudioTrack and a temporary cache file. The
 * constructor picks the cache directory and size, creates the file, and passes its path and size
 * to the native init, which returns the handle that every later native call takes. Producers push
 * encoded bytes through writeOgg while another thread blocks in playLoop, which runs a
 * DecoderWatcher beside the native loop. Users share the object through addRef and dropRef, and
 * the last dropRef frees the handle, the track and the file; the track is nulled then, so the
 * methods that touch it lock on the instance.
 */
package com.velvelix;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Decoder {

	private long id;
	private File tempFile;

	/**
	 * Sample rate in Hz, used both to build the track and to turn playback-head frames into
	 * milliseconds.
	 */
	static final int freq = 44100;
	static final int conf = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	static final int enc = AudioFormat.ENCODING_PCM_16BIT;
	
	// cache file size used when the cache lives in internal storage
	static final int INTERNAL_CACHE_FILE_SIZE = 460800;

	// cache file size used when the SD card has enough free space; the native
	// side keeps its receive buffer in this file.
	static final int SDCARD_CACHE_FILE_SIZE = 5 * 1024 * 1024;
	
	/**
	 * Multiplier applied to the platform's minimum track buffer size.
	 */
	static final int minBufMult = 3;
	
	static {
		System.loadLibrary("decoder");
	}
	
	/**
	 * The track is created with the object in streaming mode, so samples must be written
	 * continuously while it plays.
	 */
	AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, freq, conf, enc,
			AudioTrack.getMinBufferSize(freq, conf, enc) * minBufMult, AudioTrack.MODE_STREAM);
	
	/**
	 * Returns the handle stored in id, which every other native method receives.
	 */
	private native long init(String tempFileName, int storageSize);
	private native int write(long id, byte[] packet, int offset, int len);
	private native int release(long id);
	private native boolean isFull(long id);
	private native void playLoop(long id, AudioTrack at);
	private native int closeWriter(long id);
	
	/**
	 * Relative path, resolved against the external storage root when the SD card is used.
	 */
	public static final String cacheDir = "Android" + File.separator + "data" + File.separator + "com.velvelix" + File.separator + "cache";
	
	DecoderWatcher watcher;
	Thread watcherThread;
	
	Decoder() {
		File dir;
		int cacheSize;
		// The SD card is used only if it is mounted and has strictly more than 5 MiB (5242880
		// bytes) free; exactly 5242880 free bytes, no card, or any exception while checking all
		// fall back to the internal cache and the smaller size.
		if (!Utilities.isSDCardMounted()) {
			dir = AG.getInstance().getInternalCacheDir();
			cacheSize = INTERNAL_CACHE_FILE_SIZE;
		} else {
			try {
				long freeSpace = Utilities.getFreeSpaceOnSDCard();
				if (freeSpace <= SDCARD_CACHE_FILE_SIZE) {
					dir = AG.getInstance().getInternalCacheDir();
					cacheSize = INTERNAL_CACHE_FILE_SIZE;
				} else {
					File extDir = Environment.getExternalStorageDirectory();
					dir = new File(extDir, cacheDir);
					cacheSize = SDCARD_CACHE_FILE_SIZE;
				}
			} catch (Exception e) {
				e.printStackTrace();
				dir = AG.getInstance().getInternalCacheDir();
				cacheSize = INTERNAL_CACHE_FILE_SIZE;
			}
		}
		// The result of mkdirs is not checked; if the directory still does not exist,
		// createTempFile throws and the IOException branch below runs.
		dir.mkdirs();
		String tempFileName;
		// On failure tempFile stays null, the native init gets an empty name, and isUsingCacheFile
		// reports false.
		try {
			tempFile = File.createTempFile("AGStream", ".tmp", dir);
			tempFile.deleteOnExit();
			tempFileName = tempFile.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			tempFile = null;
			tempFileName = "";
		}
		id = init(tempFileName, cacheSize);
	}
	
	public int writeOgg(byte []packet, int offset, int len) {
		return write(id, packet, offset, len);
	}

	public boolean isFull() {
		return isFull(id);
	}

	AtomicInteger refCount = new AtomicInteger();
	AtomicBoolean expired = new AtomicBoolean();
	
	/**
	 * Sets the flag first, then stops the track under the lock, because dropRef may release and
	 * null the track concurrently.
	 */
	public void expire() {
		expired.set(true);
		synchronized(this) {
			if (at != null) try {
				at.stop();
			} catch ( IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean getExpired() {
		return expired.get();
	}
	
	AtomicBoolean paused = new AtomicBoolean();
	
	/**
	 * paused is cleared before the track restarts, so the watcher reads the new state by the time
	 * playback moves again.
	 */
	public void play() {
		AG.getConfig().prepareForPlay();
		synchronized(this) {
			if (at != null) {
				paused.set(false);
				at.play();
			}
		}
	}
	public boolean getPaused() { return paused.get(); }
	
	/**
	 * Returns before releasePlay when the track is already gone, so releasePlay runs only if a
	 * track was present.
	 */
	public void pause() {
		synchronized(this) {
			if (at == null) return;
			try {
				paused.set(true);
				at.pause();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		AG.getConfig().releasePlay();
	}
	
	/**
	 * Blocks the calling thread for as long as the native loop runs. If the track is gone or play
	 * throws, it returns without starting the watcher, though prepareForPlay has already been
	 * called.
	 */
	public void playLoop() {
		AG.getConfig().prepareForPlay();
		synchronized(this) {
			if (at == null) return;
			else try {
				at.play();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return;
			}
		}
		startMonitorThread();
		playLoop(id, at);
		stopMonitorThread();
	}
	
	/**
	 * Expects no watcher to be running; the assert is checked only when assertions are enabled.
	 */
	public void startMonitorThread() {
		assert(watcher == null);
		watcher = new DecoderWatcher(this);
		watcherThread = new Thread(watcher);
		watcherThread.start();
	}
	
	/**
	 * Signals and interrupts the watcher without joining it, so its last log may appear after this
	 * returns.
	 */
	public void stopMonitorThread() {
		if (watcher == null || watcherThread == null) {
			return;
		}
		watcher.stop(watcherThread);
		watcher = null;
		watcherThread = null;
	}
	
	public boolean isUsingCacheFile() {
		return tempFile != null;
	}
	
	public void closeWriter() {
		closeWriter(id);
	}
	
	public void addRef() {
		refCount.incrementAndGet();
	}
	
	/**
	 * Cleanup runs each time the count drops to exactly zero: it calls releasePlay, frees the
	 * native handle, releases and nulls the track, and deletes the cache file.
	 */
	public void dropRef() {
		int val = refCount.decrementAndGet();
		if (val == 0) {
			AG.getConfig().releasePlay();
			Log.i("decoder", "hit 0 ref count in Decoder, freeing native mem for " + id);
			synchronized(this) {
				release(id);
					Log.i("decoder", "freed native mem, about to release audio track");
				at.release();
				at = null;
				if (tempFile != null) {
					tempFile.delete();
				}
			}
			Log.i("decoder", "done with cleanup");
		}		
	}
	
	/**
	 * Converts playback-head frames to milliseconds; 1000L keeps the product in long, e.g. 88200
	 * frames * 1000 / 44100 = 2000 ms. Any exception, including a null track after cleanup, yields
	 * 0.
	 */
	public int getCurrentPositionMS() {
		int ms=0;
		try {
			int hp = at.getPlaybackHeadPosition();
			ms = (int) (hp * 1000L / freq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ms;
	}
	
	/**
	 * Raised by DecoderWatcher each time it sees a stall; Fetcher compares it with an earlier
	 * value to detect slow streaming.
	 */
	AtomicInteger pauseCount = new AtomicInteger();
	public void recordPause() {
		pauseCount.incrementAndGet();
	}
	
	public int getPauseCount() {
		return pauseCount.get();
	}
}
