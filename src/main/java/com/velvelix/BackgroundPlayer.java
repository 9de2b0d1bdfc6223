/*
 * Android service that holds a queue of playlist items and plays them one at a time through
 * AGPlayer objects, steered by bound clients through the IPlayer binder mBinder and by broadcast
 * or service intents routed to handleCommand. When the queue runs out, autoMode decides where the
 * next song comes from: fetched suggestions, a pool of random tracks, or mix tracks, each
 * requested on a JSONThread whose reply returns through handler to a save method. When the current
 * stream reports its download complete, a second player is prefetched for the next position and
 * swapped in by playNextSong. Queue, position, playlist info, loop, shuffle, mode and seek percent
 * go to SharedPreferences in saveState and come back through init, loadState and saveLoadedSongs.
 * The notification, foreground state and home widget are refreshed alongside every play, pause and
 * stop.
 */
package com.velvelix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvelix.fragments.SongListAdapter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives finish, error and fetch-complete callbacks from its players; each callback acts only
 * when the reporting player is the current one in sp, so a prefetching player's events are ignored
 * except for the fetch-complete case.
 */
public class BackgroundPlayer extends Service implements AGPlayer.OnFinishListener,
		AGPlayer.OnErrorListener {

	/**
	 * The ordinals serve as request codes passed to JSONThread and matched against msg.what in
	 * handler; of these values, only Randoms, LoadState, Suggest and MixTracks have a branch
	 * there.
	 */
	public enum RequestType {
		Randoms, LoadState, Suggest, MixTracks, ActionLike, ActionUnlike
	}

	/**
	 * Records which index in tracks the prefetched player belongs to; removeTrack shifts or drops
	 * songIdx, while moveTrack, jumpTo, playPrevSong and setTracks release the prefetch outright.
	 */
	static class PrefetchInfo {
		int songIdx;
		AGPlayer stream;
	}
	
	/**
	 * The modified flag is set by queueing, removing and moving tracks and cleared by setTracks
	 * and setPlaylistInfo; isMix is set only by setTracks.
	 */
	static class CurrentPlaylistInfo {
		String playlistName;
		String playlistId;
		boolean modified;
		boolean isMix;
	}
	
	/**
	 * Registers itself for call-state changes as soon as it is constructed; onDestroy unregisters
	 * it with LISTEN_NONE.
	 */
	class PhoneListener extends PhoneStateListener {
		public PhoneListener() {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			tm.listen(this, LISTEN_CALL_STATE);
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			// Ringing and off-hook both pause, and checking pausedForCall keeps the
			// ring-to-off-hook transition from pausing twice; only a pause this listener caused is
			// resumed when the call ends.
			if (!pausedForCall && isPlaying() && ((state == TelephonyManager.CALL_STATE_RINGING)||(state == TelephonyManager.CALL_STATE_OFFHOOK))) {
				// Pause song only if it's playing
				pausedForCall = true;
				pause();
			} else if (pausedForCall && state == TelephonyManager.CALL_STATE_IDLE) {
				// Resume song only if it -was- playing but got paused b/c of a
				// call
				pausedForCall = false;
				// With a paused player still present, start unpauses it in place, so the seek
				// argument of 0 is ignored here.
				start(0);
			}
		}
	};

	PhoneListener pl;

	static final int NOTE_ID = 1;
	static final String SAVED_SONGIDS_KEY = "savedSongIDs";
	static final String SAVED_CFIDS_KEY = "savedCFIDs";
	static final String SAVED_SONG_POS = "savedPos";
	static final String SAVED_PLAYLIST_NAME = "savedPlsName";
	static final String SAVED_PLAYLIST_ID = "savedPlsID";
	static final String SAVED_PLAYLIST_MODIFIED = "savedPlsMod";
	static final String SAVED_MIXSKIPS = "savedMixSkips";
	static final String SAVED_SEEK_PCT = "savedSeekPct";
	static final String SAVED_LOOP_STATE = "savedLoop";
	static final String SAVED_SHUFFLE_STATE = "savedShuffle";
	static final String SAVED_AUTOMODE = "savedAutoMode";
	static final int NUM_HISTORY_ITEMS = 50;

	/**
	 * Random tracks are requested in batches of 25 only when fewer than 4 remain; suggestions are
	 * requested when fewer than 3 remain unless fetchSuggestions is told to fetch anew.
	 */
	static final int MIN_RANDOM_TRACKS_FOR_FETCH = 4;
	static final int NUM_RANDOMS_PER_FETCH = 25;
	static final int MIN_SUGGESTED_TRACKS_FOR_FETCH = 3;

	/**
	 * The user's queue; curPos indexes into it, and getNextSongPos moves the head of
	 * suggestedTracks or randomTracks onto its end when the queue is used up.
	 */
	List<PlaylistItem> tracks = new ArrayList<PlaylistItem>();
	List<PlaylistItem> randomTracks = new ArrayList<PlaylistItem>();
	List<PlaylistItem> suggestedTracks = new ArrayList<PlaylistItem>();
	/**
	 * Entries have the form "<suggestion string>-add" or "-delete"; fetchUserSuggestions sends
	 * them with the next request and then empties the list.
	 */
	List<String> suggestionFeedback = new ArrayList<String>();
	/**
	 * Times of recent skips in mix mode, newest first, used by checkSkipAllowed to enforce a
	 * per-hour limit.
	 */
	ArrayList<Time> mixSkips = new ArrayList<Time>();

	/**
	 * An off-screen view that serves only as the target when the next song's art is loaded during
	 * prefetch.
	 */
	ImageView prefetchImageView;

	AGPlayer sp;

	NotificationManager notificationManager;
	Notification notification;
	PendingIntent contentIntent;

	SharedPreferences settings;
	SharedPreferences.Editor editor;
	/**
	 * Remembers that the user turned suggestions off, so resetAutoMode and the binder's
	 * setAutoMode do not switch suggest mode back on by themselves.
	 */
	boolean autoSuggestOffByUser = false;
	int autoMode = AUTOMODE_SUGGEST;
	public static final int AUTOMODE_OFF = 0;
	public static final int AUTOMODE_SUGGEST = 1;
	public static final int AUTOMODE_RANDOM = 2;
	public static final int AUTOMODE_MIX = 3;
	/**
	 * Positions in tracks in the order they were started; shuffle uses it to avoid repeats and to
	 * step back, and removeTrack and moveTrack renumber it whenever positions change.
	 */
	LinkedList<Integer> playedSongs = new LinkedList<Integer>();
	PrefetchInfo prefetchInfo = null;

	int songsSinceLastPrompt = 0;
	int numSongsPlayed = 0;
	int curPos = 0;
	int errorCode = 0;
	int percentBuffered;
	boolean paused = false;
	boolean loop = false;
	boolean shuffle = false;
	boolean error = false;
	boolean pausedForCall = false;
	boolean nagging = false;
	boolean isBound = false;
	/**
	 * Set when a PLAY_SONG command arrives before the service can run it; saveLoadedSongs reads it
	 * to start playback once the saved queue is restored.
	 */
	boolean autoPlay = false;
	/**
	 * Prevents a second suggestion or mix request while one is outstanding; the reply handlers and
	 * stopForLogout clear it.
	 */
	boolean fetchingSuggestions = false;
	CurrentPlaylistInfo plsInfo = null;

	/**
	 * Reflected handles for startForeground and stopForeground, left null when the platform lacks
	 * them; the argument arrays are reused on every call.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * When the newer method is missing, setForeground is used and the notification is posted
	 * directly, since that path does not show it on its own.
	 */
	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				// Should not happen.
				Log.w("Player", "Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				// Should not happen.
				Log.w("Player", "Unable to invoke startForeground", e);
			}
		} else {
			// Fall back on the old API.
			setForeground(true);
			notificationManager.notify(id, notification);
		}
	}

	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			// Passing true asks stopForeground to remove the notification as well.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				// Should not happen.
				Log.w("Player", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				// Should not happen.
				Log.w("Player", "Unable to invoke stopForeground", e);
			}
		} else {
			// Fall back on the old API. Note to cancel BEFORE changing the
			// foreground state, since we could be killed at that point.
			notificationManager.cancel(id);
			setForeground(false);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created once here so every prefetch reuses the same target view for the art loader.
		prefetchImageView = new ImageView(this);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Looks up the foreground methods once; a NoSuchMethodException selects the older fallback
		// in both compat helpers.
		try {
			mStartForeground = getClass().getMethod("startForeground",
					Utilities.mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					Utilities.mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}

		pl = new PhoneListener();

		// Status bar icon
		int icon = R.drawable.ic_stat_play;
		// One Notification object is kept and updated in place by showNotification for every song.
		notification = new Notification(icon, null, System.currentTimeMillis());

		Intent notificationIntent = new Intent(this, MainContent.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				0);

		// keep this audio notification always there.
		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;

		// listen for player commands and system broadcasts
		registerBroadcastReceivers();

		// A single shared editor is used by all save paths; each commit writes whatever puts are
		// pending from any of them.
		settings = getSharedPreferences("AG_Prefs", MODE_PRIVATE);
		editor = settings.edit();

		// Empties the decoder's cache folder on external storage at each service creation; any
		// failure is only printed.
		try {
			if (Utilities.isSDCardMounted()) {
				File sdRoot = Environment.getExternalStorageDirectory();
				File cacheRoot = new File(sdRoot, Decoder.cacheDir);
				Utilities.DeleteFilesInFolder(cacheRoot);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Both start entry points pass the intent to handleCommand, which ignores null intents and
		// foreign actions.
		handleCommand(this, intent);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(this, intent);
		// START_STICKY asks the system to restart the service after it is killed, with a null
		// intent that handleCommand ignores.
		return START_STICKY;
	}

	private void registerBroadcastReceivers() {

		// The custom actions come from widget buttons and the headphone path; the noisy and
		// screen-on broadcasts are system events handled in the receiver itself.
		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction("com.velvelix.action.REGISTER_WIDGET");
		commandFilter.addAction("com.velvelix.action.PAUSE_SONG");
		commandFilter.addAction("com.velvelix.action.PLAY_SONG");
		commandFilter.addAction("com.velvelix.action.NEXT_SONG");
		commandFilter.addAction("com.velvelix.action.PREV_SONG");
		commandFilter.addAction("com.velvelix.action.TOGGLE_SONG");
		commandFilter.addAction("com.velvelix.action.HEADPHONE_OUT");
		commandFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		commandFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mCommandReceiver, commandFilter);
	}

	private void unregisterBroadcastReceivers() {
		unregisterReceiver(mCommandReceiver);
	}

	/**
	 * Audio becoming noisy and screen-on are handled here; every other action goes to
	 * handleCommand, which applies its own checks.
	 */
	private BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null)
				return;
			Log.i("AGPlayer", "Received broadcast action " + action);

			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				handleAudioRouteChange(context);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// The lock screen activity opens only when the user is logged in or in offline
				// mode, music is playing, and the config enables it.
				if (AccountInfo.isOfflineMode() || AccountInfo.IsUserLoggedIn()) {
					if (isPlaying() && AG.getConfig().getEnableLockscreen()) {
						// Start the lockscreen activity
						BackgroundPlayer.this.getApplication().startActivity(
								new Intent(BackgroundPlayer.this
										.getBaseContext(),
										LockScreenWidget.class).setFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
			} else {
				handleCommand(context, intent);
			}
		}
	};

	/**
	 * Only actions prefixed com.velvelix.action. are handled. Players run only while a client
	 * is bound and a URL base exists. Widget registration and headphone-out are allowed without a
	 * URL base.
	 */
	private void handleCommand(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (action == null) {
			return;
		}

		if (!action.startsWith("com.velvelix.action.")) {
			return;
		}
		Log.i("AGPlayer", "handleCommand " + action);

		// A HEADPHONE_OUT from a bound client runs even with no URL base, while any command with
		// no client bound takes the splash branch below.
		boolean okToRun = isBound && ("com.velvelix.action.REGISTER_WIDGET".equals(action)
				|| "com.velvelix.action.HEADPHONE_OUT".equals(action) || AccountInfo
					.getUrlBase() != null);

		if (okToRun) {
			try {
				// Calls the binder directly in-process to learn the current item, which only
				// REGISTER_WIDGET uses.
				PlayerState state = mBinder.getState();
				PlaylistItem currentItem = state.getPlaylistItem();

				if ("com.velvelix.action.REGISTER_WIDGET".equals(action)) {
					if (currentItem != null) {
						AGAppWidgetProvider.updateWidgetWithData(context,
								currentItem, isPlaying());
					}
				
				} else if ("com.velvelix.action.PLAY_SONG".equals(action)) {
					// startNextOrShuffle starts random mode when there is no current track and
					// otherwise resumes or starts the current one.
					mBinder.startNextOrShuffle();
				} else if ("com.velvelix.action.PAUSE_SONG".equals(action)
						|| "com.velvelix.action.HEADPHONE_OUT".equals(action)) {
					pause();
				} else if ("com.velvelix.action.TOGGLE_SONG".equals(action)) {
					// Toggle resumes a paused song, pauses a playing one, and otherwise behaves
					// like PLAY_SONG.
					if (mBinder.isPaused()) {
						start(0);
					} else if (isPlaying()) {
						pause();
					} else {
						mBinder.startNextOrShuffle();
					}
				} else if ("com.velvelix.action.PREV_SONG".equals(action)) {
					mBinder.prev();
				} else if ("com.velvelix.action.NEXT_SONG".equals(action)) {
					mBinder.next();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// Without a bound client, the app's splash screen is opened so that a client can bind;
			// a PLAY_SONG request is remembered in autoPlay.
			boolean isStartingPlay = "com.velvelix.action.PLAY_SONG".equals(action);
			if (isStartingPlay) {
				autoPlay = true;
			}
			Intent splashIntent = new Intent(context, Splash.class);
			splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(splashIntent);
		}
	}

	/**
	 * Reissues the event as a HEADPHONE_OUT service command so it goes through handleCommand's
	 * checks before pausing.
	 */
	private void handleAudioRouteChange(Context context) {
		if (isPlaying()) {
			Intent serviceIntent = new Intent(context, BackgroundPlayer.class);
			serviceIntent.setAction("com.velvelix.action.HEADPHONE_OUT");
			context.startService(serviceIntent);
		}
		// Cleared so that a call ending after the headphones were pulled does not resume playback.
		pausedForCall = false;
	}

	/**
	 * Posts one play report to the reporting URL: song and CF IDs, elapsed seconds (for example
	 * 95400 ms gives 95), an intention of "shuffle" only in random mode, and the finish type, plus
	 * device stats. The JSONThread gets request code 0 and no handler, so no reply is processed.
	 */
	private void logSongPlay(AGPlayer spToLog, String finishType) {

		PlaylistItem item = spToLog.getPlaylistItem();
		AG ag = AG.getInstance();
		int playDurationSecs = spToLog.getCurrentPositionMS() / 1000;
		
		// Only a natural finish counts toward the config's played-song tally; "next", "prev" and
		// "error" reports do not.
		if(finishType.equals("success")) {
			AG.getConfig().recordSongPlayed();
		}

		// setup http post
		HttpPost post = new HttpPost(AccountInfo.getReportingUrl());
		int songID = item.getSongID();

		String intention;
		if (autoMode == AUTOMODE_RANDOM) {
			intention = "shuffle";
		} else {
			intention = "other";
		}
		List<NameValuePair> vars = new ArrayList<NameValuePair>(8);
		vars.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
		vars.add(new BasicNameValuePair("logPlaySongs", Integer
				.toString(songID)));
		vars.add(new BasicNameValuePair("logPlayCFID", Integer.toString(item
				.getCFID())));
		vars.add(new BasicNameValuePair("logPlayDurationSecs", Integer
				.toString(playDurationSecs)));
		vars.add(new BasicNameValuePair("logPlayIntention", intention));
		vars.add(new BasicNameValuePair("finish", finishType));
		vars.add(new BasicNameValuePair("sugg", item.getSuggStr()));
		
		vars.add(new BasicNameValuePair("mobileStats", "1"));
		vars.add(new BasicNameValuePair("t", "android"));
		vars.add(new BasicNameValuePair("aRt", Long.toString(ag.getRuntime())));
		vars.add(new BasicNameValuePair("dur", Long.toString(spToLog.getPlayDurationSecs())));
		vars.add(new BasicNameValuePair("dlRet", Integer.toString(spToLog.getNumDlRetries())));
		vars.add(new BasicNameValuePair("loc", AG.getConfig().getLocation()));
		
		try {
			post.setEntity(new UrlEncodedFormEntity(vars));
			JSONThread t = new JSONThread(post, 0, null);
			t.start();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The finished player is reported and released before playNextSong so that a fresh or
	 * prefetched player can take its place in sp.
	 */
	@Override
	public void onFinish(AGPlayer sp) {
		if(sp != null && sp == this.sp)
		{
			logSongPlay(this.sp, "success");
			this.sp.release();
			this.sp = null;
			// Try to play the next song
			playNextSong(false);
			// hideNotification will try to restart the widget. that's
			// undesirable when there's still more songs to nag the users about
			if (this.sp == null && !nagging) {
				// The notification is hidden only when no next song could be started.
				hideNotification(true);
			}
		}
	}
	
	/**
	 * Starts at most one prefetch per current song, triggered when the playing stream finishes
	 * downloading and prefetchInfo is still empty.
	 */
	@Override
	public void onFetchComplete(AGPlayer completedFetch)
	{
		Log.i("Player","notified of Fetch Complete");
		if(completedFetch == this.sp && this.prefetchInfo == null)
		{
			// getNextSongPos may move a suggested or random track onto the end of tracks as a side
			// effect, so the position can point at a track added just now.
			int nextSongPos = getNextSongPos(false);	
			if(nextSongPos != -1 && nextSongPos < this.tracks.size())
			{
				// Handle this fetch complete from the currently playing stream
				// Start prefetching the next song if there is one, and if we haven't already started prefetching it.
				this.prefetchInfo = new PrefetchInfo();
				this.prefetchInfo.songIdx = nextSongPos;
				PlaylistItem nextItem = this.tracks.get(nextSongPos);
				Log.i("Player", "Starting prefetch for song at position " + nextSongPos + ", name:" + nextItem.getSongName());
				// The prefetch player starts at seek 0 and is flagged as a prefetch so it
				// downloads without playing.
				this.prefetchInfo.stream = getPlayerForItem(nextItem, 0, true);
				// Art is fetched only when the SD card is mounted.
				if(Utilities.isSDCardMounted())
					AG.getInstance().getImageLoader().loadImage(this, prefetchImageView, null, nextItem.getArtUrl(), null, false, false);
			}
		}
	}
	
	/**
	 * A skipped download removes the current track with forceSkipToNext, which plays the next one
	 * even though nothing was playing. Any other error is reported and kept in error and errorCode
	 * for getState until the next stopSong clears it.
	 */
	@Override
	public void onError(AGPlayer sp, int errorNum) {
		Log.i("Player","in OnError, " + errorNum);
		if(sp == this.sp) {
			if(errorNum == AGPlayer.DOWNLOAD_FAILED_SKIPPED)
			{
				removeTrack(curPos, false, true);
			}
			else {
			logSongPlay(sp, "error");
			error = true;
			errorCode = errorNum;
	
			hideNotification(true);
			this.sp = null;
			sp.release();
			}
		}
	}

	@Override
	public void onDestroy() {
		// The notification and player go first, so saveState at the end finds sp null and stores a
		// seek percent of 0.
		hideNotification(true);
		stopSong();
		stopForegroundCompat(NOTE_ID);
		unregisterBroadcastReceivers();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(pl, PhoneStateListener.LISTEN_NONE);
		AGAppWidgetProvider.updateWidgetWithDefaults(this);

		saveState();
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only an intent whose action is the IPlayer class name gets the binder; marking isBound
		// lets handleCommand run player commands.
		if (IPlayer.class.getName().equals(intent.getAction())) {
			this.isBound = true;
			AGAppWidgetProvider.updateWidgetWithDefaults(this);
			return mBinder;
		}
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		this.isBound = false;
		return super.onUnbind(intent);
	}

	/**
	 * Returns null for an empty queue or any curPos outside its bounds, including the -1 some
	 * paths can set.
	 */
	private PlaylistItem getCurrentTrack() {
		if (curPos >= tracks.size()) {
			return null;
		}
		if (curPos < 0) {
			return null;
		}
		return tracks.get(curPos);
	}

	/**
	 * The paused flag is set even when nothing is playing; when a song is paused, the notification
	 * goes away but the widget keeps showing it, and saveState records the seek point.
	 */
	private void pause() {
		paused = true;
		if (sp != null && sp.isPlaying()) {
			sp.pause();
			hideNotification(false);
			saveState();
		}
	}

	/**
	 * Three cases: a paused player is resumed, an existing unstarted player (such as the one
	 * saveLoadedSongs prepares) is started, and with no player a new one is created at
	 * seekPercent.
	 */
	private void start(int seekPercent) {
		if (sp != null) {
			if (paused) {
				showNotification(getCurrentTrack());
				sp.unpause();
				paused = false;
			} else {
				startCurrentSong();
			}
		} else {
			playCurSong(seekPercent);
		}
	}

	private boolean isPlaying() {
		return sp == null ? false : sp.isPlaying();
	}

	/**
	 * With playOnQueue, a first track starts at position 0, and otherwise the new last track
	 * starts only when nothing is playing. RENEW_LIST tells listeners the queue changed.
	 */
	private void queueTrack(PlaylistItem track, boolean playOnQueue, boolean fetchSuggestions) {
		tracks.add(track);
		if(plsInfo != null)
			plsInfo.modified = true;
		
		if (playOnQueue) {
			if (tracks.size() == 1) {
				curPos = 0;
				playCurSong(0);
			} else if (!isPlaying()) {
				curPos = tracks.size() - 1;
				playCurSong(0);
			}
		}	
		
		if(fetchSuggestions) {
		fetchSuggestions(false);
		}
		
		sendBroadcast(new Intent("com.velvelix.action.RENEW_LIST"));
	}
	
	/**
	 * Returns to suggest mode unless the user turned suggestions off.
	 */
	private void resetAutoMode() {
		if(autoSuggestOffByUser)
			setAutoMode(AUTOMODE_OFF);
		else
			setAutoMode(AUTOMODE_SUGGEST);
	}
	
	
	/**
	 * Keeps prefetchInfo, curPos and playedSongs consistent with the removal before removing the
	 * track, then saves and either moves on to the next song or checks suggestions. A pos at or
	 * past the end does nothing.
	 */
	private void removeTrack(int pos, boolean isUserAction, boolean forceSkipToNext) {
		if (pos < tracks.size()) {

			// Drop or shift the prefetched song to match the removal
			if(prefetchInfo != null) {
				if(prefetchInfo.songIdx == pos) {
					releasePrefetchInfo();
				}
				else if(prefetchInfo.songIdx > pos) {
					prefetchInfo.songIdx--;
				}
			}
			
			boolean wasPlaying = false;
			if (curPos == pos) {
				// The forced flag lets the download-error path skip ahead even though the failed
				// song never reached a playing state.
				wasPlaying = isPlaying() || forceSkipToNext;
				hideNotification(true);
				stopSong();
			} else if (curPos > pos) {
				curPos--;
			}

			{
				// Drops entries for the removed position and shifts later ones down by one; for
				// example history [0, 2, 5] after removing 2 becomes [0, 4].
				LinkedList<Integer> newPlayedSongs = new LinkedList<Integer>();
				for (Iterator<Integer> iter = playedSongs.iterator(); iter
						.hasNext();) {
					Integer val = iter.next();
					if (val > pos) {
						newPlayedSongs.add(val - 1);
					}
					if (val < pos) {
						newPlayedSongs.add(val);
					}
				}
				playedSongs = newPlayedSongs;
			}

			tracks.remove(pos);
			saveState();
			if(plsInfo != null) {
				plsInfo.modified = true;
			}
			
			if (wasPlaying) {
				// the track after the removed one now stands at pos
				curPos = pos - 1;
				playNextSong(isUserAction);
			} else {
				// isUserAction is passed as fetchNew, so a removal by the user requests a fresh
				// set of suggestions.
				this.fetchSuggestions(isUserAction);
			}

		}
	}

	/**
	 * A null track leaves everything unchanged; otherwise the notification text, foreground state,
	 * polling and the widget all switch to this track.
	 */
	private void showNotification(PlaylistItem cur) {
		if (cur == null) {
			return;
		}
		// Set the latest event info for this notification.
		notification.setLatestEventInfo(getApplicationContext(),
				cur.getSongName(), cur.getArtist(), contentIntent);
		// Let's start polling too, so that we can download which song is
		// currently playing.
		sendBroadcast(new Intent("com.velvelix.action.START_POLLING"));
		// Make sure we inform that the list has been updated too
		sendBroadcast(new Intent("com.velvelix.action.RENEW_LIST"));

		// Make this a foreground service, since one of its purposes is
		// continuing playback.
		startForegroundCompat(NOTE_ID, notification);

		// Also update the widget if it exists
		AGAppWidgetProvider.updateWidgetWithData(this, cur, true);

	}
	/**
	 * clearWidget chooses between the widget's default look and the current track with its live
	 * playing state.
	 */
	private void hideNotification(boolean clearWidget) {
		stopForegroundCompat(NOTE_ID);

		// Make sure we don't keep persisting the widget
		if (clearWidget) {
			AGAppWidgetProvider.updateWidgetWithDefaults(this);
		} else {
			AGAppWidgetProvider.updateWidgetWithData(this, getCurrentTrack(),
					isPlaying());
		}
	}

	/**
	 * The error flag is always reset; pause, call and buffering state are reset only when a player
	 * existed.
	 */
	private void stopSong() {
		error = false;
		Log.i("Player","in stopSong");
		if (sp != null) {
			paused = false;
			pausedForCall = false;
			percentBuffered = 0;

			sp.release();
			sp = null;
		}
	}

	/**
	 * Stops the current song, and returns true if it's ok to try to start
	 * playing the current song or not.
	 */
	private boolean handlePrePlaySong() {
		stopSong();
		if (curPos >= tracks.size())
			return false;
		if (curPos < 0)
			return false;
		return true;
	}

	/**
	 * Requires sp to hold a player and curPos to be valid. Listeners are attached before play, the
	 * position joins the history, and the stored seek percent is reset to 0.
	 */
	private void startCurrentSong() {

		assert (sp != null);
		sp.setOnFinishListener(this);
		sp.setOnErrorListener(this);
		sp.play();

		playedSongs.addLast(curPos);
		numSongsPlayed++;
		showNotification(tracks.get(curPos));

		editor.putInt(SAVED_SONG_POS, curPos);
		editor.putBoolean(SAVED_LOOP_STATE, loop);
		editor.putBoolean(SAVED_SHUFFLE_STATE, shuffle);
		editor.putInt(SAVED_SEEK_PCT, 0);
		editor.commit();
	}

	private void playCurSong(int seekPercent) {
		if (!handlePrePlaySong()) {
			return;
		}

		PlaylistItem cur = getCurrentTrack();
		Log.i("player", "about to play " + cur.getSongName());

		// Uses a local download when the download manager has one, otherwise a stream.
		sp = getPlayerForItem(cur, seekPercent, false);
		startCurrentSong();

	}
	
	/**
	 * Returns -1 for an empty queue, when shuffle has no unplayed track left without loop, or at
	 * the end of the queue without loop. With 3 tracks, no loop and history [0, 2], shuffle can
	 * only pick 1; in order mode at the last track with loop it wraps to 0.
	 */
	private int getNextTrack() {
		
		int pos;
		
		do {
		if (tracks.isEmpty()) {
			pos = -1;
		} else if (shuffle) {
			ArrayList<Integer> availTracks = new ArrayList<Integer>();
			for (int i = 0; i < tracks.size(); i++) {
				if (loop ? true : !playedSongs.contains(i)) {
					availTracks.add(i);
				}
			}
			if (availTracks.isEmpty()) {
				return -1;
			}
			int lastPlayed = -1;
			if (playedSongs.size() > 0) {
				lastPlayed = playedSongs.getLast();
			}
			Random r = new Random();
			// select a random pos from our available tracks
			// selected song index cannot match last played index
			do {
				pos = r.nextInt(availTracks.size());
				pos = availTracks.get(pos);
			} while ((availTracks.size() > 1) ? pos == lastPlayed : false);
		} else {
			if (curPos < tracks.size() - 1) {
				pos = curPos + 1;
			} else if (loop) {
				pos = 0;
			} else {
				return -1;
			}
		}

		break;
		} while(true);

		return pos;
	}

	/**
	 * In shuffle the previous song is popped from the history, so stepping back consumes history.
	 * In order mode position 0 wraps to the last track only with loop and otherwise replays 0; a
	 * negative curPos gives -1.
	 */
	private int getPrevTrack() {

		int pos;
		if (tracks.isEmpty()) {
			pos = -1;
		} else if (shuffle) {
			if (playedSongs.size() > 0) {
				return playedSongs.removeLast();
			}
		} else {
			if (curPos > 0) {
				return curPos - 1;
			} else if (curPos == 0) {
				return loop ? (tracks.size() - 1) : 0;
			}
		}

		return -1;

	}
	
	/**
	 * Outside AUTOMODE_OFF, the user's queue is tried first without wrapping, then one suggested
	 * or random track is moved onto it. For example in suggest mode with 5 tracks at curPos 4, the
	 * head suggestion is queued and 5 is returned.
	 */
	private int getNextSongPos(boolean playOnQueue) {
		
		int newPos = -1;
		
		if (autoMode == AUTOMODE_OFF) {
			newPos = getNextTrack();

		} else {
			
			// First try to get the next track from the user's current list
			if(shuffle) {
				newPos = getNextTrack();
			} else if (curPos < tracks.size() - 1) {
				newPos = curPos + 1;
			} 
			
			// If we've hit the end of the user's list, play from the suggested songs
			if (newPos == -1 && (autoMode == AUTOMODE_SUGGEST || autoMode == AUTOMODE_MIX)) {
				// An empty suggestion list ends the search here, so suggest and mix modes never
				// fall through to the random pool.
				if (suggestedTracks.isEmpty()) {
					return -1;
				}
				// playOnQueue is passed through so queueTrack can start the new song itself when
				// nothing is playing; playNextSong passes false, as it starts the song itself.
				queueTrack(suggestedTracks.remove(0), playOnQueue, true);
				newPos = tracks.size() - 1;
			}

			// If we're out of suggested songs, then pick one from the random tracks!
			if (newPos == -1) {
				if (randomTracks.isEmpty() == false) {
					queueTrack(randomTracks.remove(0), playOnQueue, true);
					newPos = tracks.size() - 1;
				} else {
					this.setAutoMode(AUTOMODE_OFF);
				}
				fetchRandomSongs();
			}
		}

		return newPos;
	}
	
	/**
	 * Releases the prefetched player and forgets which index it was for.
	 */
	private void releasePrefetchInfo() {
		if(prefetchInfo != null) {
			prefetchInfo.stream.release();
			prefetchInfo.stream = null;
			prefetchInfo = null;
		}
	}
	
	/**
	 * Swaps the current player with the prefetched player, and starts playing
	 * the prefetched player from the beginning.
	 */
	private boolean swapAndPlayPrefetchedSong() {
		assert(prefetchInfo != null);
		// The prefetched player already exists, and just needs to be played.
		// First make sure the song hasn't been removed from the track list
		if(prefetchInfo.songIdx < tracks.size()) {
			curPos = prefetchInfo.songIdx;
			if (this.handlePrePlaySong()) {
				sp = prefetchInfo.stream;
				prefetchInfo = null;
				startCurrentSong();
			}
			return true;
		}
		else {
			releasePrefetchInfo();
			return false;
		}
	}

	/**
	 * The prefetched player is used first; otherwise the next position comes from getNextSongPos,
	 * and when there is none playback stops and listeners hear why.
	 */
	private void playNextSong(boolean recordPlay) {
		Log.i("Player","in playNextSong, recordPlay: " + recordPlay);
		// recordPlay reports the song being left as skipped with "next".
		if (sp != null && recordPlay) {
			logSongPlay(sp, "next");
		}

		if(prefetchInfo != null && swapAndPlayPrefetchedSong())
			return;
		
		// handle auto mode; the song is started below, so queueTrack must not start it too
		int newPos = this.getNextSongPos(false);
		if(newPos != -1)
		{
			curPos = newPos;
			playCurSong(0);
		}
		else
		{
			hideNotification(true);
			stopSong();
			if(autoMode == AUTOMODE_MIX) {
				Log.i("player", "Ran out of mix music!");
				sendBroadcast(new Intent("com.velvelix.action.FETCHING_MIX_TRACKS"));
			}
			else {
				curPos = 0;
				if(autoMode == AUTOMODE_SUGGEST && !tracks.isEmpty()) {
					// Parking curPos on the last track makes the next getNextSongPos take curPos+1
					// to the suggestion list once saveSuggestions calls playNextSong.
					curPos = tracks.size() - 1;
					sendBroadcast(new Intent("com.velvelix.action.NO_SUGGESTIONS"));
				}
			}
		}
		
	}

	/**
	 * The current song's history entry is dropped first, so in shuffle getPrevTrack pops the song
	 * before it. For example history [3, 7, 1] while playing 1 becomes [3], then 7 plays and is
	 * appended again, giving [3, 7].
	 */
	private void playPrevSong(boolean recordPlay) {
		if (sp != null) {
			if (recordPlay) {
				logSongPlay(sp, "prev");
			}
			if (playedSongs.size() > 0) {
				playedSongs.removeLast();
			}
		}
		
		// The prefetch was for the next song, so it no longer applies.
		releasePrefetchInfo();
		
		int newPos = getPrevTrack();
		if (newPos != -1) {
			curPos = newPos;
			playCurSong(0);
		} else {
			hideNotification(true);
			stopSong();
			curPos = 0;
		}
	}
	
	/**
	 * Does nothing if the mode is unchanged. Suggest and mix turn loop off and request
	 * suggestions, random clears the queue and starts from the random pool, and off drops pending
	 * suggestions; the result is saved.
	 */
	private void setAutoMode(int newMode) {
		if(autoMode != newMode)
		{
			Log.i("Player","Changing autoMode from " + autoMode + " to " + newMode);
			if(newMode == AUTOMODE_SUGGEST)
			{
				autoMode = AUTOMODE_SUGGEST;
				loop = false;
				fetchSuggestions(false);
			}
			else if(newMode == AUTOMODE_RANDOM)
			{
				// clearAllSongs may itself reset the mode to suggest or off through resetAutoMode;
				// assigning random afterwards makes it the final mode.
				clearAllSongs();
				autoMode = AUTOMODE_RANDOM;
				playNextSong(false);
			}
			else if(newMode == AUTOMODE_MIX) {
				autoMode = AUTOMODE_MIX;
				loop = false;
				fetchSuggestions(false);
			}
			else
			{
				suggestedTracks.clear();
				autoMode = AUTOMODE_OFF;
			}
			
			saveAutoModeSettings();
		}
	}
	
	/**
	 * Empties the queue, history, suggestions, feedback and playlist info but keeps the random
	 * pool.
	 */
	private void clearAllSongs() {
		Log.i("Player","in clearAllSongs");
		stopSong();
		hideNotification(true);
		curPos = 0;
		tracks.clear();
		playedSongs.clear();
		suggestedTracks.clear();
		suggestionFeedback.clear();
		plsInfo = null;
		saveState();
		
		// Make sure mix mode sticks...
		if(autoMode != AUTOMODE_MIX)
			resetAutoMode();
	}
	
	
	/**
	 * Sends the CF IDs of the whole queue, for example "queued=12,40", with pending feedback,
	 * which is cleared before any reply. Returns false only for an empty queue, leaving
	 * fetchingSuggestions unset.
	 */
	private boolean fetchUserSuggestions() {
		StringBuilder cfIDs = new StringBuilder();
		int numTracks = tracks.size();

		if (numTracks == 0) {
			return false;
		}

		for (int i = 0; i < numTracks; i++) {
			cfIDs.append(tracks.get(i).getCFID());
			if (i < numTracks - 1) {
				cfIDs.append(',');
			}
		}

		int numFeedback = suggestionFeedback.size();
		StringBuilder feedback = new StringBuilder();
		for (int i = 0; i < numFeedback; i++) {
			feedback.append(suggestionFeedback.get(i));
			if (i < numFeedback - 1) {
				feedback.append(',');
			}
		}
		suggestionFeedback.clear();

		String queryString = "suggest=1&queued="
				+ cfIDs.toString() + "&feedback=" + feedback.toString();
		JSONThread t = new JSONThread(AccountInfo.getMediaQueryUrl()
				+ queryString, RequestType.Suggest.ordinal(), handler, false);
		t.start();
		
		return true;
	}
	
	/**
	 * Sends song IDs of at most the last 20 queued tracks plus every pending suggestion, keyed by
	 * plsInfo's playlist ID, so plsInfo must be set. With 25 tracks the loop starts at index 5.
	 */
	private boolean fetchMixSuggestions() {
		StringBuilder songIDs = new StringBuilder();
		int numTracks = tracks.size();
		
		// Only send up the last 20 tracks to query future mix tracks
		int maxToSend = 20;
		int start = Math.max(0, numTracks - maxToSend);

		for (int i = start; i < numTracks; i++) {
			if(songIDs.length() != 0)
				songIDs.append(",");
			songIDs.append(tracks.get(i).getSongID());
		}
		
		numTracks = suggestedTracks.size();
		
		for(int i = 0; i < numTracks; i++) {
			if(songIDs.length() != 0)
				songIDs.append(",");
			songIDs.append(suggestedTracks.get(i).getSongID());
		}

		String queryString = "getMixTracks=" + plsInfo.playlistId + "&queued="
				+ songIDs.toString();
		JSONThread t = new JSONThread(AccountInfo.getMediaQueryUrl()
				+ queryString, RequestType.MixTracks.ordinal(), handler, false);
		t.start();
		
		return true;
		
	}

	/**
	 * This function retrieves the next set of suggested songs if needed,
	 * based on the songs currently in the tracklist.
	 * If fetchNew is true, then a new set of suggestions will be retrieved
	 * whether already have an existing, short list or not.
	 */
	private void fetchSuggestions(boolean fetchNew) {
		// Suggestions apply only to suggest and mix modes, and only one request may be
		// outstanding.
		if ( fetchingSuggestions || !(autoMode == AUTOMODE_SUGGEST || autoMode == AUTOMODE_MIX)) {
			Log.i("Player","not fetching suggestions. Mode:" + autoMode + ", fetching:" + fetchingSuggestions);
			return;
		}

		if (fetchNew || suggestedTracks.size() < MIN_SUGGESTED_TRACKS_FOR_FETCH) {
			Log.i("Player","fetching suggestions, have " + suggestedTracks.size() + " tracks in the suggestion list, autoMode: " + autoMode);	
		} else {
			Log.i("Player","not fetching suggestions. Currently have " + suggestedTracks.size());
			return;
		}
		
		// fetchingSuggestions is set only when a request was actually sent.
		if(autoMode == AUTOMODE_SUGGEST && this.fetchUserSuggestions()) {
			fetchingSuggestions = true;
		}
		else if(autoMode == AUTOMODE_MIX && this.fetchMixSuggestions()) {
			fetchingSuggestions = true;
		}
		
	}

	/**
	 * Asks for 25 more random tracks when fewer than 4 remain; saveRandoms appends the reply.
	 */
	private void fetchRandomSongs() {

		if (randomTracks.size() < MIN_RANDOM_TRACKS_FOR_FETCH) {
			String queryString = "randoms=" + NUM_RANDOMS_PER_FETCH;
			JSONThread t = new JSONThread(AccountInfo.getMediaQueryUrl()
					+ queryString, RequestType.Randoms.ordinal(), handler,
					false);
			t.start();
		}
	}

	/**
	 * Clears the previous suggestions even when the reply fails, and replaces them with the songs
	 * of a successful online reply; in suggest mode with no player, playback starts from them.
	 */
	private void saveSuggestions(JSONObject json) {

		suggestedTracks.clear();
		fetchingSuggestions = false;

		if ( json != null
				&& !Utilities.checkForInvalidPerms(json, null, false)) {
			try {
				boolean online = json.getBoolean("isOnline");
				boolean success = json.getBoolean("success");

				if (success && online) {

					SongListAdapter adapter = new SongListAdapter(null, json
							.getJSONArray("songs"), false, false);
					suggestedTracks = adapter.getAsPlaylist();

					if (sp == null && autoMode == AUTOMODE_SUGGEST) {
						playNextSong(false);
					}

					sendBroadcast(new Intent("com.velvelix.action.RENEW_LIST"));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends instead of replacing, since the request already listed the pending suggestions as
	 * queued.
	 */
	private void saveMixTracks(JSONObject json) {
		fetchingSuggestions = false;
		if ( json != null
				&& !Utilities.checkForInvalidPerms(json, null, false)) {
			try {
				boolean success = json.getBoolean("success");

				if (success) {

					SongListAdapter adapter = new SongListAdapter(null, json
							.getJSONArray("songs"), false, false);
					
					ArrayList<PlaylistItem> newTracks = adapter.getAsPlaylist();

					for(PlaylistItem track : newTracks) {
						suggestedTracks.add(track);
					}
					
					if (sp == null && autoMode == AUTOMODE_MIX) {
						playNextSong(false);
					}

					sendBroadcast(new Intent("com.velvelix.action.RENEW_LIST"));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A failed or offline reply, or none at all, turns auto mode off; a successful one can start
	 * random playback if nothing is loaded.
	 */
	private void saveRandoms(JSONObject json) {
		if ( json != null
				&& !Utilities.checkForInvalidPerms(json, null, false)) {
			try {
				boolean online = json.getBoolean("isOnline");
				boolean success = json.getBoolean("success");

				if (online && success) {

					SongListAdapter adapter = new SongListAdapter(null, json
							.getJSONArray("songs"), false, false);

					randomTracks.addAll(adapter.getAsPlaylist());

					if (autoMode == AUTOMODE_RANDOM && sp == null) {
						playNextSong(false);
					}

					sendBroadcast(new Intent("com.velvelix.action.RENEW_LIST"));
					return;
				} else {
					setAutoMode(AUTOMODE_OFF);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
			setAutoMode(AUTOMODE_OFF);
	}

	/**
	 * Writes the queue as two parallel comma lists, for example song IDs "5,9" with CF IDs
	 * "12,40". In mix mode the queue, playlist info, seek and position are stored empty or zero.
	 */
	private void saveState() {

		int numTracks = tracks.size();
		if (numTracks > 0 && autoMode != AUTOMODE_MIX) {
			StringBuilder songIDs = new StringBuilder();
			StringBuilder cfIDs = new StringBuilder();
			for (int i = 0; i < numTracks; i++) {
				PlaylistItem item = tracks.get(i);
				songIDs.append(item.getSongID());
				cfIDs.append(item.getCFID());
				if (i < numTracks - 1) {
					songIDs.append(',');
					cfIDs.append(',');
				}
			}

			editor.putString(SAVED_SONGIDS_KEY, songIDs.toString());
			editor.putString(SAVED_CFIDS_KEY, cfIDs.toString());
		} else {
			editor.putString(SAVED_SONGIDS_KEY, null);
			editor.putString(SAVED_CFIDS_KEY, null);
		}
		
		if(plsInfo != null && autoMode != AUTOMODE_MIX) {
			editor.putString(SAVED_PLAYLIST_NAME, plsInfo.playlistName);
			editor.putString(SAVED_PLAYLIST_ID, plsInfo.playlistId);
			editor.putBoolean(SAVED_PLAYLIST_MODIFIED, plsInfo.modified);
		}
		else {
			editor.putString(SAVED_PLAYLIST_NAME, null);
			editor.putString(SAVED_PLAYLIST_ID, null);
			editor.putBoolean(SAVED_PLAYLIST_MODIFIED, false);
		}

		PlaylistItem cur = getCurrentTrack();
		int progressPercent;

		// Calculate the seek location for the player so we can save it. This
		// lets us restart
		// the song from where the user left off next time they open the app.
		if (cur != null && sp != null && autoMode != AUTOMODE_MIX) {
			int position = sp.getCurrentPositionMS() / 1000;
			int duration = cur.getPlayTimeSecs();
			// Integer percent of the current song. For example, 90 seconds into a 240 second song
			// gives 9000 / 240 = 37. A play time of zero seconds saves 0.
			progressPercent = duration == 0 ? 0 : (position * 100) / duration;
			editor.putInt(SAVED_SEEK_PCT, progressPercent);
		} else {
			editor.putInt(SAVED_SEEK_PCT, 0);
		}

		if (autoMode != AUTOMODE_MIX) {
			editor.putInt(SAVED_SONG_POS, curPos);
		} else {
			editor.putInt(SAVED_SONG_POS, 0);
		}
		editor.putBoolean(SAVED_LOOP_STATE, loop);
		editor.putBoolean(SAVED_SHUFFLE_STATE, shuffle);
		saveAutoModeSettings();
		editor.commit();
	}
	
	/**
	 * OFF is stored as SUGGEST unless the user turned suggestions off, so a later load starts
	 * suggesting again.
	 */
	private void saveAutoModeSettings() {
		if (autoSuggestOffByUser || autoMode != AUTOMODE_OFF) {
			editor.putInt(SAVED_AUTOMODE, autoMode);
		} else {
			editor.putInt(SAVED_AUTOMODE, AUTOMODE_SUGGEST);
		}
		editor.commit();
	}

	/**
	 * Sends the saved IDs to the server; the reply arrives in saveLoadedSongs through handler
	 * under the LoadState code.
	 */
	private void loadState() {

		String songIDs = settings.getString(SAVED_SONGIDS_KEY, null);
		String cfIDs = settings.getString(SAVED_CFIDS_KEY, null);

		if (songIDs != null && cfIDs != null) {
			HttpPost post = new HttpPost(AccountInfo.getReportingUrl());
			List<NameValuePair> vars = new ArrayList<NameValuePair>(8);
			vars.add(new BasicNameValuePair("formNonce", AccountInfo
					.GetNonce()));
			vars.add(new BasicNameValuePair("songIDs", songIDs));
			vars.add(new BasicNameValuePair("cfIDs", cfIDs));
			try {
				post.setEntity(new UrlEncodedFormEntity(vars));
				JSONThread t = new JSONThread(post, RequestType.LoadState
						.ordinal(), handler);
				t.start();

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		loadMixSkips();
	}

	private void saveLoadedSongs(JSONObject json) {
		// The restore is applied only while the queue is empty and the mode is neither random nor
		// mix, so nothing queued since init is overwritten.
		if (json != null && tracks.isEmpty() && autoMode != AUTOMODE_RANDOM && autoMode != AUTOMODE_MIX) {
			if (!Utilities.checkForInvalidPerms(json, null, false)) {
				// ok, the user doesn't have any pending permission errors.

				// Don't resume if something else in the player has already
				// started playing
				if (sp == null) {
					// try to parse out the json
					ArrayList<PlaylistItem> newTracks = new ArrayList<PlaylistItem>();

					try {
						JSONArray songs = json.getJSONArray("songs");

						for (int i = 0; i < songs.length(); i++) {
							PlaylistItem item = Utilities
									.createPlaylistItem((JSONObject) songs
											.get(i));
							newTracks.add(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// On a parse error, the songs parsed before it are still kept.
					tracks = newTracks;

					String playlistName = settings.getString(SAVED_PLAYLIST_NAME, null);
					String playlistId = settings.getString(SAVED_PLAYLIST_ID, null);
					boolean modified = settings.getBoolean(SAVED_PLAYLIST_MODIFIED, false);
 					
					if(playlistName != null && playlistId != null) {
						plsInfo = new CurrentPlaylistInfo();
						plsInfo.playlistName = playlistName;
						plsInfo.playlistId = playlistId;
						plsInfo.modified = modified;
					}
					
					int songPos = settings.getInt(SAVED_SONG_POS, 0);
					int seekPercent = settings.getInt(SAVED_SEEK_PCT, 0);

					if (songPos < tracks.size()) {
						// Restore the saved position so the next call to
						// start() resumes the saved song, from the saved
						// seek point if there is one.
						curPos = songPos;
						PlaylistItem curItem = this.getCurrentTrack();
						// A saved seek strictly between 0 and 100 prepares an unstarted stream at
						// that percent, which the next start runs through startCurrentSong.
						if (seekPercent > 0 && seekPercent < 100
								&& !isPlaying()) {
							sp = new StreamPlayer(curItem, seekPercent, false, this);
						}

						AGAppWidgetProvider.updateWidgetWithData(this, curItem,
								isPlaying());
					}

					shuffle = settings.getBoolean(SAVED_SHUFFLE_STATE, false);
					loop = settings.getBoolean(SAVED_LOOP_STATE, false);
					autoMode = settings.getInt(SAVED_AUTOMODE, AUTOMODE_SUGGEST);
					
					// Looping is never kept together with auto-suggest mode
					if(autoMode == AUTOMODE_SUGGEST && loop) {
						loop = false;
					}
					
					// If we're not in suggest mode, then make sure auto-suggestion stays off
					if(autoMode != AUTOMODE_SUGGEST)
						autoSuggestOffByUser = true;

					fetchSuggestions(true);

					if (autoPlay) {
						start(0);
					} else {
						sendBroadcast(new Intent("com.velvelix.action.START_POLLING"));
					}
				}
			}
		}
	}

	/**
	 * Does nothing when the item already has the requested state. The request is sent without a
	 * reply handler and the local flags change immediately; mix items are identified by their
	 * suggestion string, others by CF ID across all three lists.
	 */
	private void doLikeAction(PlaylistItem item, boolean like) {

		// Only do something if the request isn't fulfilled already
		if (item.isLiked() != like) {
			HttpPost post = new HttpPost(AccountInfo.getMediaQueryUrl());

			int cfID = item.getCFID();
			String action;
			if (like) {
				action = "like";
			} else {
				action = "unlike";
			}
			List<NameValuePair> vars = new ArrayList<NameValuePair>(3);
			vars.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
			
			if(item.isMix()) {
				vars.add(new BasicNameValuePair("mixSongAction", action));
				vars.add(new BasicNameValuePair("actionMixSugg", item.getSuggStr()));
			}
			else {
				vars.add(new BasicNameValuePair("songAction", action));
				vars.add(new BasicNameValuePair("actionCFID", String.valueOf(cfID)));
			}
			
			try {
				post.setEntity(new UrlEncodedFormEntity(vars));
				JSONThread t = new JSONThread(post, 0, null);
				t.start();

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Update the like values in the lists that currently have it
			item.setIsLiked(like);
			if(!item.isMix()) {
				for (PlaylistItem i : tracks) {
					if (i.getCFID() == cfID) {
						i.setIsLiked(like);
					}
				}
				for (PlaylistItem i : suggestedTracks) {
					if (i.getCFID() == cfID) {
						i.setIsLiked(like);
					}
				}
				for (PlaylistItem i : randomTracks) {
					if (i.getCFID() == cfID) {
						i.setIsLiked(like);
					}
				}
			}
		}
	}

	/**
	 * The player is a local AndroidPlayer when the download manager returns a file, otherwise a
	 * StreamPlayer.
	 */
	private AGPlayer getPlayerForItem(PlaylistItem item, int seekPercent, boolean isPrefetch) {
		
		File file = AG.getInstance().getDownloadManager().getFileForPlayback(item.getFSID());
		
		return (file == null ? new StreamPlayer(item, seekPercent, isPrefetch, this) :
			new AndroidPlayer(getBaseContext(), item, file, seekPercent, isPrefetch));
	}

	/**
	 * Created with the thread that constructs the service, so JSONThread replies are handled on
	 * that thread rather than on the request thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == RequestType.Randoms.ordinal()) {
				saveRandoms((JSONObject) msg.obj);
			} else if (msg.what == RequestType.LoadState.ordinal()) {
				saveLoadedSongs((JSONObject) msg.obj);
			} else if (msg.what == RequestType.Suggest.ordinal()) {
				saveSuggestions((JSONObject) msg.obj);
			} else if (msg.what == RequestType.MixTracks.ordinal()) {
				saveMixTracks((JSONObject) msg.obj);
			}
		}
	};

	/**
	 * Reads millisecond timestamps separated by semicolons and appends them in stored order.
	 */
	private void loadMixSkips() {
		String savedString = settings.getString(SAVED_MIXSKIPS, null);
		if (savedString != null) {
			String[] times = savedString.split(";");
			for (String s : times) {
				Time t = new Time();
				t.set(Long.parseLong(s));
				mixSkips.add(t);
			}
		}
	}

	/**
	 * Stores the skip times newest first as millisecond values joined by semicolons, the format
	 * loadMixSkips reads.
	 */
	private void saveMixSkips() {

		StringBuilder sb = new StringBuilder();
		int numSkips = mixSkips.size();
		for (int i = 0; i < numSkips; i++) {
			Time t = mixSkips.get(i);
			sb.append(Long.toString(t.toMillis(true)));
			if (i < numSkips - 1) {
				sb.append(";");
			}
		}
		editor.putString(SAVED_MIXSKIPS, sb.toString());
		editor.commit();
	}

	/**
	 * Limits skips only in mix mode. When the list is full, entries older than an hour are dropped
	 * from the oldest end; if room remains, the skip is recorded at the head and allowed. For
	 * example with a limit of 6 and two expired entries, 4 remain and the skip is allowed.
	 */
	private boolean checkSkipAllowed() {
		boolean allowed = true;
		
		if(autoMode == AUTOMODE_MIX) {
			allowed = true;
			int maxAllowed = AccountInfo.getMixSkipsPerHour();
			Time now = new Time();
			now.setToNow();
			Time expired = new Time();
			expired.setToNow();
			// Skip times are stored in the list newest -> oldest
			expired.hour -= 1;
	
			if (mixSkips.size() >= maxAllowed) {
				// Clear out expired skips
				for (int i = mixSkips.size() - 1; i >= 0; i--) {
					Time t = mixSkips.get((i));
					if (t.before(expired)) {
						mixSkips.remove(i);
					} else {
						break;
					}
				}
			}
	
			if (mixSkips.size() < maxAllowed) {
				mixSkips.add(0, now);
				saveMixSkips();
			} else {
				allowed = false;
			}
			
			if(!allowed) {
				MainContent mainContent = AG.getInstance().getMainContentActivity();
				if(mainContent != null) {
					Toast.makeText(mainContent, R.string.mix_exceeded_skips, Toast.LENGTH_LONG).show();
				}
			}
		}
		
		return allowed;
	}

	/**
	 * Entry points for bound clients; handleCommand also calls it directly for widget and intent
	 * commands.
	 */
	private final IPlayer.Stub mBinder = new IPlayer.Stub() {

		@Override
		public void next() {

			// Only a skip allowed by the mix limit proceeds, and it is reported as "next".
			if (BackgroundPlayer.this.checkSkipAllowed()) {
				Log.i("Player", "in mBinder.next");
				playNextSong(true);
			}
		}

		@Override
		public void prev() {
			Log.i("Player", "in mBinder.prev");
			// Stepping back is disabled in mix mode.
			if (autoMode == AUTOMODE_MIX) {
				return;
			}
			playPrevSong(true);
		}

		@Override
		public void startNextOrShuffle() {
			Log.i("Player","in mBinder.startNextOrShuffle");
			// With no current track this starts random mode, which plays from the random pool.
			if (getCurrentTrack() == null) {
				BackgroundPlayer.this.setAutoMode(AUTOMODE_RANDOM);
			} else {
				start(0);
			}
		}

		@Override
		public void start(int seekPercent) {
			BackgroundPlayer.this.start(seekPercent);
		}

		@Override
		public void jumpTo(int pos, int seekPercent) {
			// Only clamps from above: with 4 tracks a pos of 9 becomes 3, and with an empty queue
			// it becomes -1, which playCurSong rejects.
			if (pos >= tracks.size()) {
				pos = tracks.size() - 1;
			}
			releasePrefetchInfo();
			curPos = pos;
			playCurSong(seekPercent);
		}

		@Override
		public void resumeFromNag() {
			nagging = false;
			// Prefers the prefetched player and falls back to rebuilding the current song from its
			// start.
			if(prefetchInfo == null || !swapAndPlayPrefetchedSong())
				playCurSong(0);
			
		}

		@Override
		public void seekToPercent(int seekPercent) {
			if (sp != null) {
				// After a failed seek, stop clears sp so start builds a new player at the
				// requested percent.
				if (!sp.seekToPercent(seekPercent)) {
					// failed, so try to re-create the connection
					stop();
					start(seekPercent);
				}
			}
		}

		@Override
		public void stop() {
			hideNotification(true);
			stopSong();
		}

		@Override
		public void pause() {
			BackgroundPlayer.this.pause();
		}

		@Override
		public void setLoop(boolean loop) {
			BackgroundPlayer.this.loop = loop;
			// Loop and suggest exclude each other: turning loop on in suggest mode turns
			// suggestions off without marking it a user choice, so turning loop off later restores
			// suggest mode.
			if(loop && autoMode == AUTOMODE_SUGGEST)
			{
				BackgroundPlayer.this.setAutoMode(AUTOMODE_OFF);
				autoSuggestOffByUser = false;
			}
			else if(!loop && autoMode == AUTOMODE_OFF && !autoSuggestOffByUser)
			{
				BackgroundPlayer.this.setAutoMode(AUTOMODE_SUGGEST);
			}
		}

		@Override
		public void setShuffle(boolean shuffle) {
			BackgroundPlayer.this.shuffle = shuffle;
			// Clearing the history lets shuffle consider every track again.
			playedSongs.clear();
		}

		@Override
		public PlaylistItem getCurrentTrack() {
			return BackgroundPlayer.this.getCurrentTrack();
		}

		@Override
		public boolean isPlaying() {
			return BackgroundPlayer.this.isPlaying();
		}

		@Override
		public void setTracks(String playlistName, String playlistId, List<PlaylistItem> newTracks, boolean isMix)
				throws RemoteException {

			setTracks(playlistName, playlistId, newTracks, true, isMix);
		}

		@Override
		public void clearAllTracks() {
			clearAllSongs();
		}

		// The caller's list becomes the queue itself. Random or mix state is cleared first, then
		// playback stops, the prefetch is dropped, and the mode is set before a fresh suggestion
		// request.
		private void setTracks(String playlistName, String playlistId, List<PlaylistItem> newTracks, boolean saveState, boolean isMix) throws RemoteException {
			Log.i("Player", "in setTracks with " + String.valueOf(newTracks.size()) + " tracks, isMix: " + isMix);
			stopRandomOrMixAndClear();

			tracks = newTracks;
			if(playlistName != null && playlistId != null) {
				CurrentPlaylistInfo plsInfo = new CurrentPlaylistInfo();
				plsInfo.playlistId = playlistId;
				plsInfo.playlistName = playlistName;
				plsInfo.modified = false;
				plsInfo.isMix = isMix; 
				BackgroundPlayer.this.plsInfo = plsInfo;
			}
			else {
				BackgroundPlayer.this.plsInfo = null;
			}
			curPos = 0;
			
			stop();
			releasePrefetchInfo();
			if (saveState) {
				saveState();
			}
			
			if(isMix) {
				setAutoMode(AUTOMODE_MIX);
			}
			else {
				resetAutoMode();
			}
			fetchSuggestions(true);
		}

		@Override
		public void removeTrack(int pos) {
			BackgroundPlayer.this.removeTrack(pos, true, false);
		}

		@Override
		public void moveTrack(int from, int to) {
			int numTracks = tracks.size();
			if (to < 0 || to >= numTracks) {
				return;
			}
			if (from < 0 || from >= numTracks) {
				return;
			}

			PlaylistItem songToMove = tracks.get(from);
			tracks.remove(from);

			if (to < numTracks - 1) {
				tracks.add(to, songToMove);
			} else {
				tracks.add(songToMove);
			}

			releasePrefetchInfo();

			if (curPos == from) {
				curPos = to;
			} else if (curPos > from && curPos <= to) {
				curPos--;
			} else if (curPos < from && curPos >= to) {
				curPos++;
			}
			
			{
				LinkedList<Integer> newPlayedSongs = new LinkedList<Integer>();
				Integer pos;
				for (Iterator<Integer> iter = playedSongs.iterator(); iter
						.hasNext();) {
					pos = iter.next();
					if (pos == from) {
						newPlayedSongs.add(to);
					} else if (pos > from && pos <= to) {
						newPlayedSongs.add(pos - 1);
					} else if (pos < from && pos >= to) {
						newPlayedSongs.add(pos + 1);
					} else {
						newPlayedSongs.add(pos);
					}
				}
				playedSongs = newPlayedSongs;
			}
			
			if(plsInfo != null) {
				plsInfo.modified = true;
			}

		}

		@Override
		public PlayerState getState() throws RemoteException {

			PlaylistItem cur = getCurrentTrack();
			int position, duration;
			position = duration = 0;

			if (cur != null && sp != null) {
				position = sp.getCurrentPositionMS() / 1000;
				duration = cur.getPlayTimeSecs();
			}

			return new PlayerState(cur, tracks.size(), curPos,
					position, duration, percentBuffered, loop, shuffle, error,
					errorCode, nagging, isPlaying(), paused, autoMode);
		}

		@Override
		public List<PlaylistItem> getTracks() {
			// Returns the live queue list.
			return tracks;
		}

		@Override
		public List<PlaylistItem> getNextUpTracks() {

			// Mix and off modes return a new empty list.
			if (autoMode == AUTOMODE_RANDOM) {
				return randomTracks;
			}
			if (autoMode == AUTOMODE_SUGGEST) {
				return suggestedTracks;
			}
			return new ArrayList<PlaylistItem>();
		}

		@Override
		public boolean isPaused() throws RemoteException {
			return paused;
		}

		private void stopRandomOrMixAndClear() {
			Log.i("Player", "In stopRandomOrMixAndClear, autoMode " + autoMode);
			// clearAllSongs leaves mix mode in place, so mix is reset separately below.
			if (autoMode == AUTOMODE_RANDOM || autoMode == AUTOMODE_MIX) {
				clearAllSongs();
			}
			
			if (autoMode == AUTOMODE_MIX) {
				resetAutoMode();
			}
		}
		
		@Override
		public void queueTracks(List<PlaylistItem> newTracks,
				boolean playNow, int seekPercent) {
			Log.i("Player", "in queueTracks with "
					+ String.valueOf(newTracks.size()) + " tracks, playNow: "
					+ playNow);

			stopRandomOrMixAndClear();

			int numTracks = tracks.size();

			for (PlaylistItem track : newTracks) {
				queueTrack(track, false, false);
			}
			
			// Jump to play the first new track under three conditions:
			// 1) there were no tracks already in the queue
			// 2) nothing was playing
			// 3) the user requested us to always play after a queue action
			if (numTracks == 0 || sp == null || playNow) {
				releasePrefetchInfo();
				jumpTo(numTracks, seekPercent);
			}

			saveState();
			if(plsInfo != null)
				plsInfo.modified = true;
			fetchSuggestions(true);
		}

		@Override
		public void init() {
			loadState();
			fetchRandomSongs();
		}

		@Override
		public void setAutoMode(int mode) {
			Log.i("Player", "in mBinder.setAutoMode, new autoMode: " + mode);
			
			
			if(autoMode == AUTOMODE_SUGGEST && mode == AUTOMODE_OFF) {
				autoSuggestOffByUser = true;
			} else if(mode == AUTOMODE_OFF && !autoSuggestOffByUser) {
				mode = AUTOMODE_SUGGEST;
			} else if(mode == AUTOMODE_SUGGEST) {
				autoSuggestOffByUser = false;
			}
			
			BackgroundPlayer.this.setAutoMode(mode);
		}

		@Override
		public int getAutoMode() {
			return autoMode;
		}

		@Override
		public int getCurrentTrackIndex() {
			return curPos;
		}

		@Override
		public String getPlaylistTitle() {
			return plsInfo != null ? plsInfo.playlistName : null;
		}
		
		@Override
		public String getPlaylistId() {
			return plsInfo != null ? plsInfo.playlistId : null;
		}

		@Override
		public boolean isPlaylistModified() {
			return plsInfo != null ? plsInfo.modified : false;
		}

		@Override
		public void setPlaylistInfo(String playlistTitle, String playlistId) {
			
			if(plsInfo == null)
				plsInfo = new CurrentPlaylistInfo();
				
			plsInfo.playlistId = playlistId;
			plsInfo.playlistName = playlistTitle;
			plsInfo.modified = false;
			
		}
		
		@Override
		public void stopForLogout() throws RemoteException {
			Log.i("Player", "in stopForLogout");
			stop();
			
			setTracks(null, null, new ArrayList<PlaylistItem>(), false, false);
			playedSongs.clear();
			randomTracks.clear();
			fetchingSuggestions = false;
		}

		@Override
		public int getNumTracks() {
			return tracks.size();
		}

		@Override
		public void setCurrentTrackLike(boolean like) {
			PlaylistItem cur = this.getCurrentTrack();
			if(cur != null)
				doLikeAction(cur, like);
		}
		
		@Override
		public void performLikeAction(PlaylistItem item, boolean like) {
			if(item != null)
				doLikeAction(item, like);
		}

		// Returns null for a negative position, a position past the end, or any mode other than
		// random and suggest.
		private PlaylistItem removeNextUpItem(int position) {
			
			PlaylistItem item = null;
			
			if(position < 0) {
				Log.e("player", "can't remove item at position " + position);
			}
			else if(autoMode == AUTOMODE_RANDOM && position < randomTracks.size()) {
				item = randomTracks.remove(position);
			}
			else if(autoMode == AUTOMODE_SUGGEST && position < suggestedTracks.size()) {
				item = suggestedTracks.remove(position);
			}
			
			return item;
		}
		


		@Override
		public void promoteNextUpRow(int position) {
			
			PlaylistItem item = removeNextUpItem(position);

			// Submit this as an add suggestion feedback
			if(item != null) {
				String sugg = item.getSuggStr();
				if(sugg.length() > 0)
					suggestionFeedback.add(sugg + "-add");
			
				queueTrack(item, false, true);
			}
		}



		@Override
		public void deleteNextUpRow(int position) {

			PlaylistItem item = removeNextUpItem(position);
	
			// Submit this as a delete suggestion feedback
			if(item != null) {
				String sugg = item.getSuggStr();
				if(sugg.length() > 0)
					suggestionFeedback.add(sugg + "-delete");
			}
			
			fetchSuggestions(false);
			fetchRandomSongs();
		}
		
	};

}
