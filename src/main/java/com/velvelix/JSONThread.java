package com.velvelix;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one request on the app's shared http client and posts the reply to the handler as
 * Message{what, obj}. obj is the reply's JSON object with "statusCode" set, or null when the
 * request failed or the body is not a JSON object.
 *
 * A paged GET keeps requesting while a reply says "haveMore": the next page is the same URL with
 * "&start=" and the number of items received so far. Each page is posted with the same what.
 */
public class JSONThread extends Thread {
	private static final String TAG = "JSONThread";

	private final String url;
	private final HttpUriRequest post;
	private final int what;
	private final Handler handler;
	private final boolean paged;

	/**
	 * die() is called from another thread.
	 */
	private volatile boolean dead = false;
	/**
	 * The request in flight, kept so die() can abort it.
	 */
	private volatile HttpUriRequest current = null;

	public JSONThread(String url, int what, Handler handler, boolean paged) {
		this.url = url;
		this.post = null;
		this.what = what;
		this.handler = handler;
		this.paged = paged;
	}

	/**
	 * handler may be null: the request is sent and the reply dropped.
	 */
	public JSONThread(HttpUriRequest request, int what, Handler handler) {
		this.url = null;
		this.post = request;
		this.what = what;
		this.handler = handler;
		this.paged = false;
	}

	/**
	 * Nothing more is posted or requested, and a request in progress is aborted.
	 */
	public void die() {
		dead = true;
		HttpUriRequest r = current;
		if (r != null)
			r.abort();
	}

	@Override
	public void run() {
		// A request built by the caller runs once and is never paged.
		if (post != null) {
			deliver(execute(post));
			return;
		}

		String pageUrl = url;
		int received = 0;
		while (!dead) {
			JSONObject json = null;
			try {
				// HttpGet throws IllegalArgumentException for a malformed url. json stays null and
				// is still delivered, so the handler always gets a reply.
				json = execute(new HttpGet(pageUrl));
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Bad url " + pageUrl);
			}
			deliver(json);

			// Paging stops at a failed reply or when haveMore is missing or false.
			if (!paged || json == null || !json.optBoolean("haveMore", false))
				break;
			int count = countItems(json);
			// A page that brings nothing cannot move the start on.
			if (count == 0)
				break;
			received += count;
			// The start is appended to the original url, so the url must already have a query.
			// Example: pages of 50 and 50 items give "&start=50" and then "&start=100".
			pageUrl = url + "&start=" + received;
		}
	}

	private JSONObject execute(HttpUriRequest request) {
		// After die() nothing more is sent.
		if (dead)
			return null;
		current = request;
		try {
			HttpResponse response = AG.getInstance().getHttpClient().execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// Reading the whole body also returns the connection to the pool.
			String body = (entity != null) ? EntityUtils.toString(entity, "UTF-8") : "";
			// An empty body or a body that is not a JSON object throws here, and null is returned.
			JSONObject json = new JSONObject(body);
			// A status given in the body is kept for a 200 reply; an HTTP error always wins.
			if (!json.has("statusCode") || status != HttpStatus.SC_OK)
				json.put("statusCode", status);
			return json;
		} catch (Exception e) {
			// After die() the aborted request throws as expected, so nothing is logged.
			if (!dead)
				Log.e(TAG, "Request failed: " + request.getURI() + " " + e);
			return null;
		} finally {
			current = null;
		}
	}

	private void deliver(JSONObject json) {
		// dead is checked so that nothing is posted after die().
		if (handler != null && !dead)
			Message.obtain(handler, what, json).sendToTarget();
	}

	private static int countItems(JSONObject json) {
		// The first of the three arrays found is counted. When none is found the count is 0, which
		// stops paging.
		JSONArray items = json.optJSONArray("details");
		if (items == null)
			items = json.optJSONArray("songs");
		if (items == null)
			items = json.optJSONArray("items");
		return (items == null) ? 0 : items.length();
	}
}
