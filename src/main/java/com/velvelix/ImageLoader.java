package com.velvelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Loads album art in the background: memory cache, then disk cache, then the server. Results go
 * to the caller's handler as an ImageResponse, which sets the bitmap on the UI thread.
 *
 * It is built before the application is created, so nothing here touches a Context until the
 * first request; the worker thread starts with it.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static final String SD_CACHE_DIR = "Android" + File.separator + "data" + File.separator
			+ "com.velvelix" + File.separator + "images";
	private static final int MEM_CACHE_ENTRIES = 40;
	private static final int MSG_IMAGE = 1;

	/**
	 * Access order (the true argument) makes this an LRU cache: get moves an entry to the end, and
	 * the put that adds a 41st entry evicts the least recently used. Reads also reorder the map,
	 * so every access, not just put, holds the memCache lock.
	 */
	private static final LinkedHashMap<String, Bitmap> memCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > MEM_CACHE_ENTRIES;
		}
	};

	/**
	 * The queue's lock also guards current and worker.
	 */
	private final LinkedList<Request> queue = new LinkedList<Request>();
	private Request current = null;
	private Thread worker = null;

	private static class Request {
		ImageView target;
		ImageView second;
		String url;
		Handler handler;
		boolean setSecond;
		boolean external;
		/**
		 * Set under the queue lock but read by process() without it, so it is volatile.
		 */
		volatile boolean cancelled = false;
	}

	/**
	 * A loaded bitmap for the views of one request.
	 */
	public static class ImageResponse {
		private final ImageView target;
		private final ImageView second;
		private final String url;
		private final Bitmap bitmap;

		ImageResponse(ImageView target, ImageView second, String url, Bitmap bitmap) {
			this.target = target;
			this.second = second;
			this.url = url;
			this.bitmap = bitmap;
		}

		/**
		 * Sets the bitmap only if the target still shows this url (rows are recycled). With
		 * animate and a context, the second view flips in.
		 */
		public void runInUIThread(Context context, boolean animate) {
			if (target != null) {
				// A recycled row now bound to another url keeps its image; the second view is left
				// alone too.
				if (!url.equals(target.getTag()))
					return;
				target.setImageBitmap(bitmap);
			}
			if (second != null) {
				second.setImageBitmap(bitmap);
				if (animate && context != null)
					second.startAnimation(AnimationUtils.loadAnimation(context, R.anim.flip));
			}
		}
	}

	public ImageLoader() {
	}

	/**
	 * showLoading puts the loading image into target while the art loads; setSecond also sets the
	 * art on the second view. Without a handler the art is only cached.
	 */
	public void loadImage(Context context, ImageView target, ImageView second, String url, Handler handler,
			boolean showLoading, boolean setSecond) {
		loadImage(context, target, second, url, handler, showLoading, setSecond, false);
	}

	/**
	 * external: the url is complete and is not put after the server's urlBase.
	 */
	public void loadImage(Context context, ImageView target, ImageView second, String url, Handler handler,
			boolean showLoading, boolean setSecond, boolean external) {
		if (url == null || url.length() == 0)
			return;
		// The tag is set before anything else, so an older request still queued for this view sees
		// a different tag and is skipped.
		if (target != null)
			target.setTag(url);

		// Only memory is checked on the calling thread; disk reads happen on the worker. A hit is
		// still posted through the handler, so results always arrive the same way.
		Bitmap cached = getMemBitmap(cacheKey(url));
		if (cached != null) {
			if (handler != null)
				Message.obtain(handler, MSG_IMAGE,
						new ImageResponse(target, setSecond ? second : null, url, cached)).sendToTarget();
			return;
		}

		if (showLoading && target != null)
			target.setImageResource(R.drawable.loading_img);

		Request r = new Request();
		r.target = target;
		r.second = second;
		r.url = url;
		r.handler = handler;
		r.setSecond = setSecond;
		r.external = external;

		synchronized (queue) {
			queue.addLast(r);
			// One worker is started lazily on the first request. As a daemon it does not keep the
			// process alive.
			if (worker == null) {
				worker = new Thread(new Runnable() {
					@Override
					public void run() {
						workerLoop();
					}
				}, TAG);
				worker.setDaemon(true);
				worker.start();
			}
			// Wakes the worker if it is waiting on an empty queue.
			queue.notify();
		}
	}

	/**
	 * Drops the queued requests of this handler and the results already posted to it.
	 */
	public void removeRequestsForHandler(Handler handler) {
		synchronized (queue) {
			Iterator<Request> it = queue.iterator();
			while (it.hasNext()) {
				if (it.next().handler == handler)
					it.remove();
			}
			// The request being processed cannot be taken out of the queue, so it is flagged
			// instead, and process() drops its result.
			if (current != null && current.handler == handler)
				current.cancelled = true;
		}
		// Removed after the queue is cleared, so results posted before the lock was taken are
		// dropped as well.
		handler.removeMessages(MSG_IMAGE);
	}

	private void workerLoop() {
		while (true) {
			Request r;
			synchronized (queue) {
				// Waiting in a loop covers spurious wakeups. An interrupt ends the worker.
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				r = queue.removeFirst();
				current = r;
			}
			try {
				process(r);
			} catch (Exception e) {
				Log.e(TAG, "Loading " + r.url + " failed: " + e);
			}
			synchronized (queue) {
				current = null;
			}
		}
	}

	private void process(Request r) {
		// The row was bound to another image meanwhile.
		if (r.target != null && !r.url.equals(r.target.getTag()))
			return;

		// Disk lookup on the worker thread; the view argument is not needed here.
		Bitmap bm = getCachedBitmap(null, r.url);
		// Offline mode never goes to the network; when nothing is cached, nothing is posted.
		if (bm == null && !AccountInfo.isOfflineMode())
			bm = download(r);

		if (bm != null && r.handler != null && !r.cancelled)
			Message.obtain(r.handler, MSG_IMAGE,
					new ImageResponse(r.target, r.setSecond ? r.second : null, r.url, bm)).sendToTarget();
	}

	private Bitmap download(Request r) {
		String fullUrl = r.url;
		if (!r.external && !fullUrl.startsWith("http://") && !fullUrl.startsWith("https://")) {
			String base = AccountInfo.getUrlBase();
			// Without a base there is nothing to fetch, and nothing is cached.
			if (base == null)
				return null;
			fullUrl = base + fullUrl;
		}

		byte[] data;
		try {
			HttpResponse response = AG.getInstance().getHttpClient().execute(new HttpGet(fullUrl));
			HttpEntity entity = response.getEntity();
			// The body is read in full before the status is checked, which also releases the
			// connection.
			data = (entity != null) ? EntityUtils.toByteArray(entity) : null;
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || data == null)
				return null;
		} catch (Exception e) {
			Log.e(TAG, "Fetching " + fullUrl + " failed: " + e);
			return null;
		}

		// The raw bytes, not a re-encoded bitmap, are what go to disk.
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bm == null)
			return null;

		// The key comes from r.url rather than fullUrl, so it matches the key that lookups
		// compute.
		String key = cacheKey(r.url);
		putMemBitmap(key, bm);
		File file = cacheFile(key);
		if (file != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				out.write(data);
			} catch (IOException e) {
				// A half-written file is removed so it cannot be read back as cached art.
				file.delete();
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
				}
			}
		}
		return bm;
	}

	/**
	 * Memory then disk lookup; null if the art was never loaded.
	 */
	public static Bitmap getCachedBitmap(ImageView view, String url) {
		if (url == null || url.length() == 0)
			return null;
		String key = cacheKey(url);
		Bitmap bm = getMemBitmap(key);
		if (bm != null)
			return bm;

		File file = cacheFile(key);
		if (file == null || !file.exists())
			return null;
		// A file that does not decode gives null and is left in place.
		bm = BitmapFactory.decodeFile(file.getPath());
		if (bm != null)
			putMemBitmap(key, bm);
		return bm;
	}

	/**
	 * Deletes cached files older than expDays, off the calling thread.
	 */
	public static void CleanupImageCache(final Context context, final int expDays) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 24L makes the product a long. With expDays = 30 the span is 2,592,000,000 ms,
				// which would overflow an int.
				long cutoff = System.currentTimeMillis() - expDays * 24L * 60 * 60 * 1000;
				// Both directories are cleaned, because cacheFile picks one by whether the SD card
				// was mounted when the art was saved.
				deleteOlderThan(new File(context.getCacheDir(), "images"), cutoff);
				if (Utilities.isSDCardMounted())
					deleteOlderThan(new File(Environment.getExternalStorageDirectory(), SD_CACHE_DIR), cutoff);
			}
		}, "ImageCacheCleanup").start();
	}

	private static void deleteOlderThan(File dir, long cutoff) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			// Only plain files are deleted; subdirectories are skipped.
			if (f.isFile() && f.lastModified() < cutoff)
				f.delete();
		}
	}

	/**
	 * The same art is cached once whether it was asked for with or without the urlBase prefix.
	 */
	private static String cacheKey(String url) {
		String base = AccountInfo.getUrlBase();
		if (base != null && base.length() > 0 && url.startsWith(base))
			return url.substring(base.length());
		return url;
	}

	private static Bitmap getMemBitmap(String key) {
		synchronized (memCache) {
			return memCache.get(key);
		}
	}

	private static void putMemBitmap(String key, Bitmap bm) {
		synchronized (memCache) {
			memCache.put(key, bm);
		}
	}

	/**
	 * On the SD card when it is mounted, otherwise in the internal cache.
	 */
	private static File cacheFile(String key) {
		File dir;
		if (Utilities.isSDCardMounted())
			dir = new File(Environment.getExternalStorageDirectory(), SD_CACHE_DIR);
		else
			dir = new File(AG.getInstance().getInternalCacheDir(), "images");
		if (!dir.isDirectory() && !dir.mkdirs())
			return null;
		// The MD5 hex turns any key into a fixed-length name that is valid as a file name.
		return new File(dir, md5(key));
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// Fallback name of up to 8 hex digits. It never matches a name made by the MD5 path
			// for the same key.
			return Integer.toHexString(s.hashCode());
		}
	}
}
