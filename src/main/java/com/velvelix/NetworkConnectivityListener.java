package com.velvelix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Watches the connectivity broadcasts, keeps the latest network state and sends a message to each
 * registered Handler when it changes.
 */
public class NetworkConnectivityListener {
	private Context context;
	private final HashMap<Handler, Integer> handlers = new HashMap<Handler, Integer>();
	private boolean listening = false;
	// Set by the first broadcast; until then getNetworkInfo asks ConnectivityManager directly.
	private boolean haveInfo = false;
	private NetworkInfo networkInfo;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// A broadcast already queued when stopListening ran is dropped, so no state is stored
			// after stopping.
			if (!listening || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
				return;

			// The broadcast names the network that changed, which need not be the one in use, so
			// the active network is stored.
			networkInfo = getActiveNetworkInfo();
			haveInfo = true;

			for (Handler h : handlers.keySet()) {
				// Each message carries only the handler's own what value, so receivers read the
				// state through getNetworkInfo. Registering a handler again replaces its what.
				h.sendMessage(Message.obtain(h, handlers.get(h)));
			}
		}
	};

	public void startListening(Context context) {
		if (!listening) {
			this.context = context;
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			listening = true;
		}
	}

	public void stopListening() {
		if (listening) {
			context.unregisterReceiver(receiver);
			listening = false;
			// The context is kept, so after stopping getNetworkInfo goes back to asking
			// ConnectivityManager.
			haveInfo = false;
			networkInfo = null;
		}
	}

	public void registerHandler(Handler target, int what) {
		handlers.put(target, what);
	}

	public void unregisterHandler(Handler target) {
		handlers.remove(target);
	}

	/**
	 * The active network, or null when there is none.
	 */
	public NetworkInfo getNetworkInfo() {
		return haveInfo ? networkInfo : getActiveNetworkInfo();
	}

	private NetworkInfo getActiveNetworkInfo() {
		// Before the first startListening there is no context, and this reads the same as having
		// no network.
		if (context == null)
			return null;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
