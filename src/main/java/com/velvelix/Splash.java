/*
 * Launch screen that decides between going offline and logging in. After setup is verified, an
 * offline-mode intent or an offline mode that is already set sends the user straight to
 * MainContent. Otherwise DNS lookups run on a worker thread and their results return to OnTimer on
 * the UI thread. Success starts the login request, whose reply reaches handleLoginGet through
 * httpHandler; failures retry once a second for about 15 seconds from start before showing an
 * error dialog. suppressDialogs, set while paused or stopped, keeps those dialogs from appearing
 * when the activity is not in front.
 */
package com.velvelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class Splash extends Activity {
	/**
	 * Results of checkHost; when the retries run out, a non-OK check-host value is shown as the
	 * error number in the network dialog.
	 */
	static final int LOOKUP_OK = 0;
	static final int UNKNOWN_HOST = 1;
	static final int BAD_IP = 2;
	private long start;
	/**
	 * Each delayed message from OnTimer's retry path lands here on the main thread and starts
	 * another lookup round.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			lookUpHosts();
			return true;
		}

	});

	private String originalAction;
	private Bundle originalExtras;
	private boolean suppressDialogs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AG.getConfig() != null)
			setTheme(AG.getConfig().getTheme());

		originalAction = getIntent().getAction();
		originalExtras = getIntent().getExtras();

		setContentView(R.layout.splash);
		suppressDialogs = false;
		if (AG.getInstance().verifySetup(this)) {
			// Both actions stop the player connection; only GO_OFFLINE also switches to offline
			// mode, which the check below then follows.
			if ((originalAction != null) && "com.velvelix.action.GO_OFFLINE".equals(originalAction)) {
				AccountInfo.setOfflineMode(true);
				AG.getInstance().getPlayerConn().stopForLogout();
			} else if ((originalAction != null) && "com.velvelix.action.GO_ONLINE".equals(originalAction)) {
				AG.getInstance().getPlayerConn().stopForLogout();
			}
			start = System.currentTimeMillis();
			if (AccountInfo.isOfflineMode()) {
				Intent mainContent = new Intent(this, MainContent.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainContent);
				finish();
			} else {
				lookUpHosts();
			}
		}
	}

	@Override
	public void onResume() {
		suppressDialogs = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		suppressDialogs = true;
		super.onPause();
	}

	@Override
	public void onStop() {
		suppressDialogs = true;
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.splash);
	}

	/**
	 * Resolves the server name off the main thread, and the check host when that fails, then hands
	 * both results to OnTimer on the main thread.
	 */
	private void lookUpHosts() {
		new Thread() {
			@Override
			public void run() {
				final int hostResult = checkHost("www.musicservice.example");
				// just to get a number in the dialog, should the retries run out:
				final int checkResult = (hostResult == LOOKUP_OK) ? LOOKUP_OK : checkHost("www.checkhost.example");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OnTimer(hostResult, checkResult);
					}
				});
			}
		}.start();
	}

	private void OnTimer(int hostResult, int checkResult) {
		AG ag = AG.getInstance();
		ConnectivityManager cm = (ConnectivityManager) ag.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (checkNetwork(info, hostResult)) {
			SharedPreferences settings = getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The count is committed as zero before the login request even starts, so a later
			// launch does not send it again.
			int numViews = settings.getInt("YouTube", 0);
			editor.putInt("YouTube", 0); // reset to zero once the count is sent
			editor.commit();

			String loginUrl = AccountInfo.getLoginUrl(this, true);
			loginUrl += "yt=" + numViews;
			new JSONThread(loginUrl, 0, httpHandler, false).start();
		} else {
			long delta = System.currentTimeMillis() - start;
			if (info != null && info.isConnected()) { // connected, but can't
														// reach the server;
				// retry for a while
				if (delta > 1000 * 15) {
					if (null != info) {
						if (!info.isConnected()) {
							showNoNetwork();
						} else {
							// checkResult is OK only when the service host failed but the check
							// host resolved, and that case is reported as a block; otherwise its
							// error code goes into the message.
							if (checkResult == LOOKUP_OK) {
								Utilities.showBlocked(this);
							} else {
								showNetworkProblem("Error " + checkResult);
							}
						}
					} else {
						showNoNetwork();
					}
				} else {
					handler.sendMessageDelayed(Message.obtain(), 1000);
				}
			} else {
				showNoNetwork();
			}
		}
	}

	private int checkHost(String host) {
		try {
			InetAddress addr = InetAddress.getByName(host);
			String ip = addr.getHostAddress();

			if (ip.equals("127.0.0.1") || ip.equals("1.1.1.1")) {
				return BAD_IP;
			}
		} catch (UnknownHostException e) {
			return Splash.UNKNOWN_HOST;
		}

		return Splash.LOOKUP_OK;
	}

	/**
	 * Login proceeds only with an active, connected network and an OK lookup of the service host.
	 */
	private boolean checkNetwork(NetworkInfo info, int hostResult) {
		// The blocking DNS lookup behind hostResult ran off the UI thread, in lookUpHosts.
		return (info != null) && info.isConnected() && (hostResult == LOOKUP_OK);
	}

	private void showNetworkProblem(String err) {
		// Skipped while paused or stopped, so a failure met in the background shows nothing, and
		// OnTimer schedules no further retry.
		if (!suppressDialogs) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Network Error");
			builder.setMessage("Unable to connect to the network.\n\nPlease try again later, or email this infomation to help@musicservice.example: "
					+ err + " on Android");
			builder.setNeutralButton(R.string.launch_offline, new LaunchOfflineClickListener(this));
			builder.setPositiveButton("Exit", new FatalProblemClickListener(this));
			builder.setCancelable(false);
			Utilities.showAgDialog(builder);
		}
	}

	private void showNoNetwork() {
		if (!suppressDialogs) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Network Error");
			builder.setMessage(R.string.no_network_error);
			builder.setPositiveButton("Exit", new FatalProblemClickListener(this));
			builder.setNeutralButton(R.string.launch_offline, new LaunchOfflineClickListener(this));
			builder.setCancelable(false);
			Utilities.showAgDialog(builder);
		}
	}

	/**
	 * Created with the activity on the main thread, so JSONThread's reply is handled there, with
	 * msg.obj taken as the login JSON.
	 */
	final Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handleLoginGet((JSONObject) msg.obj);
		}
	};

	private void handleLoginGet(JSONObject json) {
		AG.getInstance().handleLogin(this, originalAction, originalExtras, json, false, httpHandler, false);
	}

}
