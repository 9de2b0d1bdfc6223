package com.velvelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvelix.fragments.AGContentFragment;
import com.velvelix.fragments.CreateMixFragment;
import com.velvelix.fragments.RingtoneMakerFragment;
import com.velvelix.offline.DownloadManager;
import com.velvelix.offline.OfflineDB;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by every screen: dialogs, navigation, server calls, parsing, formatting,
 * intents and storage.
 */
public class Utilities {

	/**
	 * These match the parameter lists of Service.startForeground(int, Notification) and
	 * stopForeground(boolean).
	 */
	public static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	public static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private static final String MARKET_URI = "market://details?id=com.velvelix";

	/* D I A L O G S */

	public static void showAgDialog(AlertDialog.Builder builder) {
		showDialog(builder.create());
	}

	private static void showDialog(AlertDialog dialog) {
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			// The activity went away before the dialog could be attached.
			Log.w("Utils", "Dialog not shown: " + e.getMessage());
		}
	}

	/**
	 * OK starts followUp and finishes the activity when followUp is given; otherwise it just
	 * closes the dialog.
	 */
	public static void showAlert(Activity activity, int titleRes, int msgRes, Intent followUp) {
		if (activity == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(titleRes);
		builder.setMessage(msgRes);
		if (followUp != null) {
			builder.setPositiveButton(R.string.ok, new Dismisser(activity, followUp));
			// Not cancellable, so Back cannot skip the follow-up.
			builder.setCancelable(false);
		} else {
			builder.setPositiveButton(R.string.ok, null);
		}
		showAgDialog(builder);
	}

	public static void showBlocked(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.blocked);
		builder.setPositiveButton("Exit", new FatalProblemClickListener(activity));
		// Not cancellable, so only Exit leaves this dialog.
		builder.setCancelable(false);
		showAgDialog(builder);
	}

	public static void showLoginProblem(Activity activity, Intent followUp) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.bad_login);
		builder.setPositiveButton(R.string.ok, new Dismisser(activity, followUp));
		builder.setCancelable(false);
		showAgDialog(builder);
	}

	/**
	 * Both buttons leave the app: Upgrade opens the market page first.
	 */
	public static void showRequiredUpgrade(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.require_upgrade);
		builder.setPositiveButton("Upgrade", new Dismisser(activity, getMarketIntent()));
		builder.setNegativeButton("Exit", new FatalProblemClickListener(activity));
		builder.setCancelable(false);
		showAgDialog(builder);
	}

	public static void showSuggestedUpgrade(Activity activity, Intent next) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.suggest_upgrade);
		builder.setPositiveButton("Upgrade", new Dismisser(activity, getMarketIntent()));
		// Later carries on with next, so the upgrade can be put off.
		builder.setNegativeButton("Later", new Dismisser(activity, next));
		builder.setCancelable(false);
		showAgDialog(builder);
	}

	private static Intent getMarketIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI));
	}

	public static void showConnectionProblem(Activity activity) {
		if (activity == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.bad_connection);
		builder.setPositiveButton(R.string.ok, null);
		showAgDialog(builder);
	}

	public static void showHttpProblem(Activity activity, DialogInterface.OnClickListener retry) {
		if (activity == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.http_problem);
		builder.setPositiveButton(R.string.retry, retry);
		builder.setNegativeButton(R.string.cancel, null);
		showAgDialog(builder);
	}

	/**
	 * The desktop helper that serves the music is offline. Retry is offered only with a listener;
	 * offline mode is always offered.
	 */
	public static void showHelperOffline(final Activity activity, DialogInterface.OnClickListener retry) {
		if (activity == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.helper_offline_title);
		builder.setMessage(R.string.helper_offline_error);
		// Without a retry listener, only offline mode and Close are offered.
		if (retry != null)
			builder.setPositiveButton(R.string.retry, retry);
		builder.setNeutralButton(R.string.launch_offline_mode, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				launchOfflineMode(activity);
			}
		});
		builder.setNegativeButton(R.string.close, null);
		showAgDialog(builder);
	}

	public static void showPermsProblem(Activity activity) {
		if (activity == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.login_again);
		builder.setPositiveButton(R.string.ok, new PermProblemClickListener(activity));
		builder.setCancelable(false);
		showAgDialog(builder);
	}

	public static void showPremiumAddonsDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.premium_addon_dialog_title);
		builder.setMessage(R.string.premium_addon_required_text);
		builder.setPositiveButton(R.string.premium_addon_dialog_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On an old version, checkMinVersion shows its own upgrade alert instead.
				if (checkMinVersion(activity)) {
					activity.startActivity(new Intent(activity, AddonExplorer.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
		});
		builder.setNegativeButton(R.string.premium_addon_dialog_negative, null);
		showAgDialog(builder);
	}

	public static void showPromoDialog(Activity activity, int titleRes, int descRes) {
		showAlert(activity, titleRes, descRes, null);
	}

	public static void showOfflineStats(Activity activity) {
		DownloadManager mgr = AG.getInstance().getDownloadManager();
		if (activity == null || mgr == null)
			return;
		StringBuilder text = new StringBuilder();
		for (String line : mgr.getDownloadStatsBlocking(activity)) {
			// Lines are joined with newlines, with none trailing.
			if (text.length() > 0)
				text.append("\n");
			text.append(line);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.downloadStatsSettingTitle);
		builder.setMessage(text.toString());
		builder.setPositiveButton(R.string.ok, null);
		showAgDialog(builder);
	}

	/**
	 * Lists the user's own playlists (no letter headers, no automatic playlists). The cursor keeps
	 * SimpleListDB's columns, so column 1 is the playlist id and column 2 its name.
	 */
	public static void showAddToPlaylist(Activity activity, ArrayList<PlaylistItem> items) {
		Cursor cursor = null;
		try {
			// Header rows start with HEADER_ROW and automatic playlists end in "auto", and LIKE
			// with % matches that prefix and suffix. Names sort case-insensitively.
			cursor = AG.getInstance().getDB().query(SimpleListDB.TABLE_PLAYLISTS,
					new String[] { SimpleListDB.KEY_ROWID, SimpleListDB.KEY_AGID, SimpleListDB.KEY_NAME },
					SimpleListDB.KEY_AGID + " NOT LIKE ? AND " + SimpleListDB.KEY_AGID + " NOT LIKE ?",
					new String[] { SimpleListDB.HEADER_ROW + "%", "%auto" }, null, null,
					SimpleListDB.KEY_NAME + " COLLATE NOCASE");
		} catch (Exception e) {
			// No playlist table yet.
			e.printStackTrace();
		}

		// The cursor is closed here only when it is empty. A non-empty one stays open as the
		// dialog's list data.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null)
				cursor.close();
			showAlert(activity, R.string.menu_add_to_pls, R.string.no_existing_playlists, null);
			return;
		}

		SelectPlsListener listener = new SelectPlsListener(activity, cursor, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_add_to_pls);
		// The adapter behind setCursor needs a column named _id, which KEY_ROWID has to supply.
		// KEY_NAME gives the shown label.
		builder.setCursor(cursor, listener, SimpleListDB.KEY_NAME);
		// The listener is handed the same dialog instance that gets shown.
		listener.alertDialog = builder.create();
		showDialog(listener.alertDialog);
	}

	public static void showRingtoneMaker(Activity activity, PlaylistItem item) {
		Bundle args = new Bundle();
		args.putParcelable("playlistitem", item);
		launchFragment(activity, RingtoneMakerFragment.class, R.string.title_ringtone, null, args, true, false);
	}

	/**
	 * A null type means the item cannot seed a mix, so nothing is opened.
	 */
	public static void startCreateMixFromContext(Activity activity, String name, String type) {
		if (type == null)
			return;
		Bundle args = new Bundle();
		args.putStringArray("names", new String[] { name });
		args.putString("type", type);
		args.putBoolean("isVoice", false);
		launchFragment(activity, CreateMixFragment.class, R.string.title_create_mix, null, args, false, true);
	}

	/* N A V I G A T I O N   A N D   A P P   S T A T E */

	/**
	 * Returns false, after sending the user back to Splash, when there is no session (for example
	 * after the process was restarted under a restored activity). A logged-out user with a session
	 * is a valid state; once the activity's UI is up, such a user is offered to sign in.
	 */
	public static boolean CheckAndRestartSplash(final Activity activity) {
		if (activity == null)
			return false;

		// Without a URL base and outside offline mode there is no session.
		if (!AccountInfo.isOfflineMode() && AccountInfo.getUrlBase() == null) {
			activity.startActivity(new Intent(activity, Splash.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			return false;
		}

		// peekDecorView is null until the window's views exist. Before that no dialog is shown,
		// yet true is still returned.
		if (!AccountInfo.isOfflineMode() && !AccountInfo.IsUserLoggedIn()
				&& activity.getWindow() != null && activity.getWindow().peekDecorView() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.menu_need_account);
			builder.setPositiveButton(R.string.menu_signin_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(activity, Login.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			});
			builder.setNeutralButton(R.string.menu_signup_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(activity, Signup.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			showAgDialog(builder);
		}
		return true;
	}

	/**
	 * Shows a fragment screen. With newActivity false and an AGFragmentActivity host, the host
	 * shows it in its own content area; otherwise a FragmentContainerActivity is started with the
	 * extras it reads.
	 */
	public static void launchFragment(Activity activity, Class<?> fragmentClass, int titleRes, String tag,
			Bundle args, boolean showPlayer, boolean newActivity) {
		if (activity == null)
			return;

		// With newActivity true, a FragmentContainerActivity is always started, even from a
		// fragment host.
		if (!newActivity && activity instanceof AGFragmentActivity) {
			((AGFragmentActivity) activity).updateContentFragment(fragmentClass, titleRes, tag, args);
			return;
		}

		Intent intent = new Intent(activity, FragmentContainerActivity.class);
		intent.putExtra("class", fragmentClass.getName());
		intent.putExtra("showPlayer", showPlayer);
		// The title travels as text, resolved here from titleRes.
		intent.putExtra("title", activity.getString(titleRes));
		intent.putExtra("fragmentTag", tag);
		intent.putExtra("fragmentArguments", args);
		activity.startActivity(intent);
	}

	public static Object createInstance(Class<?> cls) {
		try {
			// Needs an accessible no-argument constructor. Any failure yields null, which callers
			// have to check.
			return cls.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void finishWithDelay(int ms, final AGContentFragment fragment) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Posted to the main looper, so finish runs on the UI thread whatever thread
				// called. A fragment no longer attached is skipped.
				if (fragment.getActivity() != null)
					fragment.finish();
			}
		}, ms);
	}

	public static void launchOfflineMode(Activity activity) {
		// The broadcast goes out before Splash starts, and this activity finishes only after
		// starting it.
		activity.sendBroadcast(new Intent(AGActions.ACTION_GOING_OFFLINE));
		Intent intent = new Intent(activity, Splash.class);
		intent.setAction(AGActions.ACTION_GO_OFFLINE);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	public static void launchOnlineMode(Activity activity) {
		// Splash skips the login while offline mode is set.
		AccountInfo.setOfflineMode(false);
		activity.sendBroadcast(new Intent(AGActions.ACTION_GOING_ONLINE));
		Intent intent = new Intent(activity, Splash.class);
		intent.setAction(AGActions.ACTION_GO_ONLINE);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Recreates the main screen so a new theme applies.
	 */
	public static void relaunchApp(Activity activity) {
		Intent intent = new Intent(activity, MainContent.class);
		// NEW_TASK with CLEAR_TOP clears any screens above a MainContent already in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Premium features need at least the app version the server suggests. Otherwise an upgrade
	 * alert is shown and false returned.
	 */
	public static boolean checkMinVersion(Activity activity) {
		// If the package lookup fails, versionCode stays 0, which passes only when the suggested
		// minimum is 0 or lower.
		int versionCode = 0;
		try {
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (versionCode >= AccountInfo.getMinSuggestedVersionCode())
			return true;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.download_upgrade_required);
		builder.setPositiveButton("Upgrade", new Dismisser(activity, getMarketIntent()));
		builder.setNegativeButton(R.string.cancel, null);
		showAgDialog(builder);
		return false;
	}

	/* S E R V E R   C A L L S */

	/**
	 * True when the reply says the session or credentials are not valid: an "invalidPerms" flag or
	 * a statusCode of 401.
	 */
	public static boolean checkForInvalidPerms(JSONObject json, Activity activity, boolean showDialog) {
		// A null reply never counts as invalid permissions.
		if (json == null)
			return false;
		// optInt gives 0 for a missing statusCode, so only an explicit 401 counts.
		boolean invalid = json.optBoolean("invalidPerms", false) || json.optInt("statusCode") == 401;
		if (invalid && showDialog && activity != null)
			showPermsProblem(activity);
		return invalid;
	}

	public static void doSavePlaylist(Activity activity, String name, ArrayList<Integer> songIDs,
			ArrayList<Integer> cfIDs, int totalSecs, String plsId, Handler handler) {
		postPlaylist(activity, name, joinIds(songIDs), joinIds(cfIDs), totalSecs, plsId, false, handler);
	}

	public static void doAppendToPlaylist(Activity activity, String plsName, String songIDs, String cfIDs,
			int totalSecs, String plsId, Handler handler) {
		postPlaylist(activity, plsName, songIDs, cfIDs, totalSecs, plsId, true, handler);
	}

	private static String joinIds(List<Integer> ids) {
		// [3, 17, 42] becomes "3,17,42". An empty list gives "", and a null list throws.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0)
				sb.append(",");
			sb.append(ids.get(i));
		}
		return sb.toString();
	}

	/**
	 * POSTs to the savePlaylist URL. A null plsId creates a playlist. Without a handler the result
	 * is shown as a toast and the playlists list is reloaded on success.
	 */
	private static void postPlaylist(final Activity activity, String name, String songIDs, String cfIDs,
			int totalSecs, String plsId, boolean append, Handler handler) {
		HttpPost post = new HttpPost(AccountInfo.getSavePlaylistUrl());
		// Seven is the most fields this form can hold.
		List<NameValuePair> vars = new ArrayList<NameValuePair>(7);
		vars.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
		vars.add(new BasicNameValuePair("plsName", name));
		vars.add(new BasicNameValuePair("songIDs", songIDs));
		vars.add(new BasicNameValuePair("cfIDs", cfIDs));
		vars.add(new BasicNameValuePair("playtime", Integer.toString(totalSecs)));
		if (plsId != null)
			vars.add(new BasicNameValuePair("plsID", plsId));
		if (append)
			vars.add(new BasicNameValuePair("append", "1"));

		if (handler == null) {
			// The fallback handler runs on the main looper, so its toasts appear on the UI thread.
			// msg.obj must be a JSONObject or null.
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					JSONObject json = (JSONObject) msg.obj;
					// The permissions dialog takes the place of any toast.
					if (checkForInvalidPerms(json, activity, true))
						return;
					if (json != null && json.optBoolean("success", false)) {
						Toast.makeText(activity, R.string.save_pls_success, Toast.LENGTH_SHORT).show();
						AG.getInstance().getMediaDB().startPlaylistsQuery(true);
					} else if (json != null && json.optString("errMessage", "").length() > 0) {
						Toast.makeText(activity, json.optString("errMessage"), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(activity, R.string.save_pls_error, Toast.LENGTH_LONG).show();
					}
				}
			};
		}

		try {
			// If encoding fails, nothing is sent and the handler never gets a message.
			post.setEntity(new UrlEncodedFormEntity(vars));
			new JSONThread(post, 0, handler).start();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pull-to-refresh fetches only newer items, so the result lists the new items first and then
	 * the old ones. Other values come from the new reply; the cursor key is taken from it only when
	 * it brought items.
	 */
	public static JSONObject mergeWithServerJSON(JSONObject oldJSON, JSONObject newJSON, String key) {
		if (oldJSON == null)
			return newJSON;
		// Merging an object with itself would list every item twice.
		if (newJSON == null || newJSON == oldJSON)
			return oldJSON;

		JSONArray oldItems = oldJSON.optJSONArray("items");
		JSONArray newItems = newJSON.optJSONArray("items");
		// New items come first, so old [c, d] and new [a, b] give [a, b, c, d]. Repeats are not
		// removed.
		JSONArray items = new JSONArray();
		if (newItems != null) {
			for (int i = 0; i < newItems.length(); i++)
				items.put(newItems.opt(i));
		}
		if (oldItems != null) {
			for (int i = 0; i < oldItems.length(); i++)
				items.put(oldItems.opt(i));
		}

		JSONObject merged = new JSONObject();
		try {
			// Old values are copied first so that values from the new reply overwrite them.
			Iterator<String> keys = oldJSON.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				merged.put(k, oldJSON.opt(k));
			}
			boolean newHasItems = newItems != null && newItems.length() > 0;
			keys = newJSON.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				// A refresh with no items keeps the old value of key, so a reply that brought
				// nothing does not move the cursor.
				if (k.equals(key) && !newHasItems)
					continue;
				merged.put(k, newJSON.opt(k));
			}
			// Set last so the combined list replaces both replies' own items.
			merged.put("items", items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// After a JSONException the partly filled object is returned.
		return merged;
	}

	/* P A R S I N G   A N D   F O R M A T */

	/**
	 * Maps a song object of a server reply. Missing values become 0, false or "".
	 */
	public static PlaylistItem createPlaylistItem(JSONObject obj) {
		// online defaults to true, unlike the other flags. Missing ids become 0.
		return new PlaylistItem(obj.optInt("sid"), obj.optString("a", ""), obj.optString("s", ""),
				obj.optString("al", ""), obj.optString("g", ""), obj.optString("url", ""),
				obj.optString("aurl", ""), obj.optBoolean("online", true), obj.optBoolean("liked", false),
				obj.optBoolean("mix", false), obj.optString("br", ""), obj.optInt("pts"),
				obj.optInt("cfid"), obj.optString("sugg", ""), obj.optLong("fsID"));
	}

	/**
	 * Maps an offline Songs row ("select *"). Server ids and the stream URL are not known offline.
	 */
	public static PlaylistItem createPlaylistItem(Cursor c) {
		// Offline rows have no server ids or stream URL, and the item is marked not online.
		return new PlaylistItem(0, nonNull(c.getString(OfflineDB.SongsRow.INDEX_ARTIST)),
				nonNull(c.getString(OfflineDB.SongsRow.INDEX_SONG)),
				nonNull(c.getString(OfflineDB.SongsRow.INDEX_ALBUM)),
				nonNull(c.getString(OfflineDB.SongsRow.INDEX_GENRE)), "",
				nonNull(c.getString(OfflineDB.SongsRow.INDEX_ARTURL)), false, false, false, "",
				c.getInt(OfflineDB.SongsRow.INDEX_PLAYTIMESECS), 0, "",
				c.getLong(OfflineDB.SongsRow.INDEX_FSID));
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Big-endian 32-bit int at buf[off..off+3].
	 */
	public static int peekInt(byte[] buf, int off) {
		// The & 0xff masks stop negative bytes from sign-extending. Bytes 00 00 01 02 give 258.
		// buf needs at least off + 4 bytes.
		return ((buf[off] & 0xff) << 24) | ((buf[off + 1] & 0xff) << 16)
				| ((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff);
	}

	/**
	 * m:ss, or h:mm:ss from one hour on.
	 */
	public static String formatPlayTime(int secs) {
		if (secs < 0)
			secs = 0;
		// 3725 gives "1:02:05" and 125 gives "2:05". Negative input shows as 0:00.
		int hours = secs / 3600;
		int mins = (secs / 60) % 60;
		int s = secs % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, mins, s);
		// Locale.US keeps ASCII digits whatever the device language.
		return String.format(Locale.US, "%d:%02d", mins, s);
	}

	public static String formatBytes(long bytes) {
		// 1536 gives "1.5 KB", while 1023 stays "1023 B".
		if (bytes < 1024)
			return bytes + " B";
		if (bytes < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
		if (bytes < 1024L * 1024 * 1024)
			return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
		return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
	}

	/**
	 * "5 minutes ago" style text for the time between two epoch-second values.
	 */
	public static String getElapsedPeriodString(int nowSecs, int thenSecs) {
		// A then in the future counts as "just now". Months are 30 days and years 365, so 45 days
		// is "1 month" and 364 days is "12 months".
		int diff = Math.max(0, nowSecs - thenSecs);
		if (diff < 60)
			return "just now";
		if (diff < 3600)
			return plural(diff / 60, "minute");
		if (diff < 86400)
			return plural(diff / 3600, "hour");
		if (diff < 86400 * 30)
			return plural(diff / 86400, "day");
		if (diff < 86400 * 365)
			return plural(diff / (86400 * 30), "month");
		return plural(diff / (86400 * 365), "year");
	}

	private static String plural(int n, String unit) {
		return n + " " + unit + (n == 1 ? "" : "s") + " ago";
	}

	/**
	 * The art link with the server's size suffix "_n_n" appended.
	 */
	public static String getArtLink(String link, int sizePx) {
		if (link == null || link.length() == 0)
			return link;
		// "x" at 200 gives "x_200_200". Null or empty links come back unchanged.
		return link + "_" + sizePx + "_" + sizePx;
	}

	/**
	 * Sized for the view: its current size, else its layout size, else the screen width.
	 */
	public static String getArtLink(String link, ImageView view) {
		// Before layout both sizes are 0. MATCH_PARENT and WRAP_CONTENT are negative, so they too
		// fall through to the screen width.
		int size = Math.max(view.getWidth(), view.getHeight());
		if (size <= 0) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp != null)
				size = Math.max(lp.width, lp.height);
		}
		if (size <= 0)
			size = view.getResources().getDisplayMetrics().widthPixels;
		return getArtLink(link, size);
	}

	public static int getIconForOfflineState(DownloadManager mgr, long fsID) {
		if (mgr == null)
			return R.drawable.more;
		switch (mgr.getDownloadStateBlocking(fsID)) {
		case DownloadManager.DL_STATE_PENDING:
			return R.drawable.more_pending;
		case DownloadManager.DL_STATE_INPROGRESS:
			return R.drawable.more_downloading;
		case DownloadManager.DL_STATE_ERROR:
		case DownloadManager.DL_STATE_DECODE_ERROR:
			return R.drawable.more_error;
		case DownloadManager.DL_STATE_DOWNLOADED:
		// A playing download shows the same pinned icon as a finished one.
		case DownloadManager.DL_STATE_PLAYING:
			return R.drawable.more_pinned;
		// Any other state, including unknown ones, shows the plain icon.
		default:
			return R.drawable.more;
		}
	}

	/* I N T E N T S */

	public static Intent getShareByEmailIntent(Activity activity) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
		send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.email_body));
		return Intent.createChooser(send, null);
	}

	/**
	 * Also counts the launch in the "YouTube" pref, which Splash reports with the next login.
	 */
	public static Intent getYouTubeSearchIntent(Activity activity, String youtubeID) {
		SharedPreferences settings = activity.getSharedPreferences(AG.PREFS_DB, Context.MODE_PRIVATE);
		// commit writes the counter synchronously, before the intent is built.
		settings.edit().putInt("YouTube", settings.getInt("YouTube", 0) + 1).commit();

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeID));
		// Without an app for vnd.youtube, the web page is used.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + youtubeID));
		return intent;
	}

	public static Intent getWikipediaSearchIntent(String artist) {
		return new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://en.wikipedia.org/w/index.php?search=" + encode(artist)));
	}

	public static Intent getLyricsSearchIntent(String song, String artist) {
		return new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.google.com/search?q=" + encode(artist + " " + song + " lyrics")));
	}

	private static String encode(String s) {
		try {
			// This is form encoding: spaces become "+", and null is sent as an empty term.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * A text share aimed at an installed Twitter app, or null when there is none.
	 */
	public static Intent getNativeTwitterAppIntent(Activity activity, String msg) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		List<ResolveInfo> matches = activity.getPackageManager().queryIntentActivities(intent, 0);
		if (matches != null) {
			for (ResolveInfo info : matches) {
				// The first match whose package name contains "twitter", in any case, wins.
				if (info.activityInfo != null && info.activityInfo.packageName.toLowerCase(Locale.US).contains("twitter")) {
					intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					return intent;
				}
			}
		}
		return null;
	}

	public static String GetDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null, and "" is returned then.
		return id == null ? "" : id;
	}

	public static String getFBImageUrl(int uid) {
		return "https://graph.facebook.com/" + uid + "/picture";
	}

	/* S T O R A G E */

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getFreeSpaceOnSDCard() {
		// getUsableSpace gives 0 when the path names no partition.
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	/**
	 * Deletes the files directly inside the folder; a missing folder is left alone.
	 */
	public static void DeleteFilesInFolder(File folder) {
		File[] files = folder.listFiles();
		// listFiles is null for a missing folder, a plain file or a read error. Subfolders stay,
		// and failed deletes are ignored.
		if (files == null)
			return;
		for (File f : files) {
			if (f.isFile())
				f.delete();
		}
	}

	/**
	 * Relative to external storage.
	 */
	public static String getOfflineSongsDir() {
		return "Android" + File.separator + "data" + File.separator + "com.velvelix" + File.separator + "offline";
	}

	/**
	 * Relative to external storage; only this app's ringtones live there.
	 */
	public static String getRingtoneDir() {
		return "media" + File.separator + "audio" + File.separator + "ringtones" + File.separator + "com.velvelix";
	}

	/**
	 * Registers the file as a ringtone in the media store and makes it the default ringtone.
	 */
	public static boolean setRingtone(Activity activity, File file, String title, String artist, String album,
			int secs, int bytes) {
		if (activity == null)
			return false;
		try {
			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
			values.put(MediaStore.MediaColumns.SIZE, bytes);
			values.put(MediaStore.Audio.Media.ARTIST, artist);
			values.put(MediaStore.Audio.Media.ALBUM, album);
			// DURATION is in milliseconds, so 30 secs becomes 30000.
			values.put(MediaStore.Audio.Media.DURATION, secs * 1000);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			ContentResolver cr = activity.getContentResolver();
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
			// Removing any row for the same path first keeps the media store from listing the file
			// twice.
			cr.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			Uri newUri = cr.insert(uri, values);
			// Without a new row, the default ringtone is left unchanged.
			if (newUri == null)
				return false;
			RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, newUri);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes this app's ringtone files and their media store rows.
	 */
	public static boolean deleteAllAGRingtones(Activity activity) {
		// Without mounted storage, nothing is deleted and false is returned after a toast.
		if (!isSDCardMounted()) {
			Toast.makeText(activity, R.string.ringtone_delete_no_sdcard, Toast.LENGTH_LONG).show();
			return false;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), getRingtoneDir());
		File[] files = dir.listFiles();
		if (files != null) {
			ContentResolver cr = activity.getContentResolver();
			for (File f : files) {
				if (!f.isFile())
					continue;
				String path = f.getAbsolutePath();
				try {
					// A failure to remove the media row still lets the file be deleted.
					cr.delete(MediaStore.Audio.Media.getContentUriForPath(path),
							MediaStore.MediaColumns.DATA + "=?", new String[] { path });
				} catch (Exception e) {
					e.printStackTrace();
				}
				f.delete();
			}
		}
		// Reported as success even when some deletes failed.
		Toast.makeText(activity, R.string.ringtone_delete_success, Toast.LENGTH_LONG).show();
		return true;
	}
}
