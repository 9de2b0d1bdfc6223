/*
 * Stand-in for com.facebook.android.AsyncFacebookRunner from the Facebook Android SDK v1, which
 * runs Graph API requests off the UI thread. The service cannot be reached, so every request
 * reports an IOException to its listener, on a worker thread as the real runner does.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	/**
	 * Result of a request; every callback runs on the worker thread.
	 */
	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onIOException(new IOException("Facebook is not available: " + graphPath), null);
			}
		}.start();
	}
}
