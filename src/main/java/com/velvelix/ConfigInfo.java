/*
 * Keeps the app's device-wide settings and state in one object: preferences stored under
 * "AG_Prefs", a stream quality level derived from the current network, the screen wake lock used
 * during playback, media button registration and a coarse location string. The constructor starts
 * the network and location listeners, then loads settings and computes quality. cleanup undoes
 * that registration and drops every wake lock hold. Connectivity messages only mark the quality
 * stale, so getQuality recomputes lazily on its next call. Location fixes are geocoded on a worker
 * thread and posted back through locationHandler, which stores the result that getLocation
 * returns.
 */
package com.velvelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class ConfigInfo extends Handler {
	
	/**
	 * Display names in the same order as the stored theme indices 0, 1 and 2 that getTheme and
	 * getCurrentThemeIndex read.
	 */
	public static final String[] THEMES = {
		"Default",
		"Dark",
		"Halloween"
	};

	private static final String HQ_KEY = "hqAudio";
	private static final String AUTOLOCK_KEY = "noAutoLock";
	private static final String ENABLE_LOCKSCREEN = "enableLockscreen";
	private static final String THEME_KEY = "agTheme";
	private static final String WIFIONLY_DOWNLOAD = "wifiOnlyDownload";

	private static final int THEME_LIGHT = 0;
	private static final int THEME_DARK = 1;
	private static final int THEME_HALLOWEEN = 2;
	
	private Context context = null;

	/**
	 * Plays must exceed these counts, so the review prompt can first appear at play 15 and the
	 * follow prompt at play 26.
	 */
	private static final int MIN_PLAYS_FOR_REVIEW = 14;
	private static final int MIN_PLAYS_FOR_FOLLOW = 25;
	private static final int MAX_REVIEW_PROMPTS = 2;
	
	private WifiManager wifiManager;
	private AudioManager audioManager;
	private NetworkConnectivityListener networkConnListener;
	private PowerReceiver powerReceiver;
	private PowerManager.WakeLock screenLitLock;

	private static final int DEFAULT_QUALITY = 1;

	/**
	 * Level used when there is no active network; getMinQuality reports one above it, and that is
	 * the floor dropQuality never goes below.
	 */
	private static final int MIN_QUALITY = -2;
	/**
	 * Cached result of initQuality or dropQuality, returned by getQuality until a connectivity
	 * change marks it stale.
	 */
	private int lastQuality;

	private boolean useHQAudio = false;
	private boolean noAutoLock = false;
	private boolean enableLockscreen = false;
	private boolean wifiOnlyDownload = true;
	
	/**
	 * Guards location, which the listener writes and the geocoding thread reads.
	 */
	private Object lock = new Object();
	
	private Location location;
	private LocationManager locationManager;
	/**
	 * Holds "none" until the first geocoding attempt finishes, then the tab-separated string built
	 * by the geocoding thread.
	 */
	private String locString = "none";
	/**
	 * Set by networkHandler and cleared by initQuality, so quality is recomputed once per
	 * connectivity change.
	 */
	private boolean connChanged = false;
	
	final Handler networkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			NetworkInfo info = networkConnListener.getNetworkInfo();
			// Every message marks quality stale, but the broadcast goes out only while a network
			// is connected.
			connChanged = true;
			if (info != null && info.isConnected()) {
				context.sendBroadcast(new Intent("com.velvelix.action.NETWORK_CHANGED"));
			}
		}
	};

	final Handler locationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			locString = (String)msg.obj;
			// arg1 carries the address count, so location updates keep arriving until a fix
			// geocodes to at least one address.
			if (msg.arg1 > 0) {
				Log.i("AG", "cancelling loc listener");
				locationManager.removeUpdates(locationListener);
			}
		}
	};

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				boolean updateLoc = false;
				if (location == null)
					updateLoc = true;
				else {
					boolean fromNewer = false;
					// A fix replaces the current one when it is more than 120 s (120000 ms) newer,
					// or when its accuracy radius is at least a whole metre smaller, because the
					// int cast truncates toward zero. For example, 29.0 against 30.5 gives -1 and
					// is taken, while 30.0 against 30.8 gives 0 and is not.
					if (loc.getTime() - location.getTime() > 120000)
						fromNewer = true;
					float acDiff = loc.getAccuracy() - location.getAccuracy();
					if (fromNewer ||
						(int)acDiff < 0)
						updateLoc = true;
				}

				if (updateLoc) {
					synchronized(lock) {
						location = loc;
					}

					// Geocoding blocks, so it runs off the listener's thread and reports back
					// through locationHandler instead of setting locString itself.
					Thread thread = new Thread() {
						@Override
						public void run() {
							List<Address> addresses;
							Geocoder geocoder = new Geocoder(context, Locale.getDefault());
							
							Location curLoc;
							synchronized(lock) {
								// Reads the newest accepted fix, which may be later than the one
								// that started this thread.
								curLoc = location;
							}
							
							int numAddresses = 0;
							// Base string: latitude and longitude to three decimals and accuracy
							// rounded to whole metres, separated by tabs. Region fields are
							// appended only when an address is found.
							String locStr = String.format("android\t%1.3f\t%1.3f\t%1.0f", curLoc.getLatitude(), curLoc.getLongitude(), curLoc.getAccuracy());
							try {
								//try 3 times, waiting between empty results
								
								for (int i = 0; i < 3; ++i) {
									addresses = geocoder.getFromLocation(curLoc.getLatitude(), curLoc.getLongitude(), 10);
									// An empty or missing result is retried up to three times with a
									// two second pause, so the worst case is about six seconds before
									// giving up.
									if (addresses == null || addresses.size() == 0) {
										Thread.sleep(2000);
										continue;
									}
									numAddresses = addresses.size();
									// Only the first of up to ten results supplies country code,
									// country name, admin area and locality.
									Address loc = addresses.get(0);
									locStr += "\t" + loc.getCountryCode() + "\t" + loc.getCountryName() + "\t" + loc.getAdminArea() + "\t" + loc.getLocality();
									break;
								}
							}
							catch (IOException e) {
								e.printStackTrace();
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
							finally {
								// Runs after an I/O error or interruption as well, so
								// locationHandler still receives the coordinate string. arg1 stays
								// 0 when geocoding failed, which keeps location updates running.
								Message m = Message.obtain();
								m.setTarget(locationHandler);
								m.obj = locStr;
								m.arg1 = numAddresses;
								m.sendToTarget();
							}
						}
					};
					thread.start();
				}
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};	
	


	// Looked up by reflection since the method may be missing on this OS version
	private static Method RegisterMediaButtonEventReceiver;

	static {
		initializeRemoteControlRegistrationMethods();
	}

	private static void initializeRemoteControlRegistrationMethods() {
		try {
			if (RegisterMediaButtonEventReceiver == null) {
				// The field stays null when the method is absent, and then registerRemoteControl
				// and unregisterRemoteControl do nothing.
				RegisterMediaButtonEventReceiver = AudioManager.class.getMethod(
						"registerMediaButtonEventReceiver", new Class[] { ComponentName.class } );
			}
		} catch (NoSuchMethodException e) {
			// Silently fail when the method is not available.
		}
	}


	public ConfigInfo(Context context) {
		this.context = context;
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		powerReceiver = new PowerReceiver(context);
		
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// Dim-screen lock that, with ON_AFTER_RELEASE, keeps the screen on briefly after release.
		// Reference counting means each acquire needs its own release.
		screenLitLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Velvelix");
		screenLitLock.setReferenceCounted(true);
			
		networkConnListener = new NetworkConnectivityListener();
		// Must be listening before initQuality runs, because initQuality reads its network info.
		networkConnListener.startListening(this.context);
		networkConnListener.registerHandler(networkHandler, 0);
		
		registerRemoteControl(false);
	
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			try {
				// Asks for network-provider fixes at most every 60 s with no distance threshold. A
				// failure is only logged, and the location string then stays "none".
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, (float)0, locationListener);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		// Settings load first so useHQAudio is already applied when quality is computed.
		loadSettings();
		initQuality();
	}

	public void cleanup() {
		networkConnListener.unregisterHandler(networkHandler);
		networkConnListener.stopListening();
		powerReceiver.unregister(context);
		unregisterRemoteControl();
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		
		// Because the lock is reference counted, it needs one release per outstanding acquire
		// before it is actually let go.
		while (screenLitLock.isHeld())
			screenLitLock.release();
	}

	/**
	 * Derives a quality level from the connection. No network gives -2, Wi-Fi or WiMAX gives 2,
	 * the listed 3G/4G mobile subtypes give 1 and any other mobile subtype gives 0. High-quality
	 * audio adds one, so Wi-Fi with it on gives 3.
	 */
	private void initQuality() {
		NetworkInfo info = networkConnListener.getNetworkInfo();
		int quality;

		if (info == null)
			quality = MIN_QUALITY;
		else if (info.getType() == ConnectivityManager.TYPE_WIFI ||
				 info.getType() == ConnectivityManager.TYPE_WIMAX)
			quality = DEFAULT_QUALITY + 1;
		else {
			//4g is 13
			Log.i("AG", "In InitQuality, network type: " + info.getType() + ", subType: " + info.getSubtype() + ", " + info.getSubtypeName());
			if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS ||
					info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPA ||
					info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSUPA ||
					info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA ||				
					info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
					info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A ||
					info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE ||	
					info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_B
			) {
				quality = DEFAULT_QUALITY;
			}
			else
				quality = DEFAULT_QUALITY - 1;
		}

		if (useHQAudio)
			++quality;

		connChanged = false;
		lastQuality = quality;
	}

	private void loadSettings() {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);

		useHQAudio = settings.getBoolean(HQ_KEY, false);
		noAutoLock = settings.getBoolean(AUTOLOCK_KEY, false);
		enableLockscreen = settings.getBoolean(ENABLE_LOCKSCREEN, false);
		wifiOnlyDownload = settings.getBoolean(WIFIONLY_DOWNLOAD, true);
	}

	public void setUseHQAudio(boolean hifi) {
		useHQAudio = hifi;

		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(HQ_KEY, useHQAudio);
		editor.commit();

		// Recomputes at once so the new preference shows in the next getQuality.
		initQuality();
	}

	public boolean getUseHQAudio() {
		return useHQAudio;
	}
	
	public String getLocation(){
		return locString;
	}

	public void setNoAutoLock(boolean disableAutoLock) {
		noAutoLock = disableAutoLock;

		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AUTOLOCK_KEY, noAutoLock);
		editor.commit();
		
		// While playing on battery, the wake lock is taken or dropped at once to match the new
		// setting. When plugged in, prepareForPlay takes it whatever the setting is.
		if (AG.getInstance().getPlayerConn().isPlaying() && !powerReceiver.isPluggedIn()) {
			if (disableAutoLock)
				prepareForPlay();
			else
				releasePlay();
		}
	}

	public boolean getNoAutoLock() {
		return noAutoLock;
	}

	public int resetQuality() {
		initQuality();
		return lastQuality;
	}

	public int getQuality() {
		if (connChanged)
			initQuality();
		return lastQuality;
	}

	public int getMinQuality() {
		return MIN_QUALITY + 1;
	}

	/**
	 * Steps one level below the given quality, clamped at getMinQuality: 1 becomes 0, and -1 stays
	 * -1.
	 */
	public int dropQuality(int quality) {
		lastQuality = Math.max(getMinQuality(), quality - 1);
		return lastQuality;
	}

	public boolean hasNetworkAccess() {
		NetworkInfo info = networkConnListener.getNetworkInfo();
		return info == null ? false : info.isConnected();		
	}

	public boolean isOnWifi() {
		NetworkInfo info = networkConnListener.getNetworkInfo();
		// WiMAX does not count here, although initQuality rates it like Wi-Fi.
		return info == null ? false : info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	public void registerRemoteControl(boolean requestFocus) {
		if (RegisterMediaButtonEventReceiver != null)
			CompatibleAudioManager.registerRemoteControl(context, audioManager, requestFocus);
	}

	public void unregisterRemoteControl() {
		if (RegisterMediaButtonEventReceiver != null)
			CompatibleAudioManager.unregisterRemoteControl(context, audioManager);
	}

	/**
	 * Takes media buttons with audio focus requested. It acquires the screen lock only when
	 * charging or when auto-lock is disabled.
	 */
	public void prepareForPlay() {
		registerRemoteControl(true);
	
		if (screenLitLock != null) {
			if (powerReceiver.isPluggedIn())
				screenLitLock.acquire();
			else if (noAutoLock)
				screenLitLock.acquire();
		}
	}

	/**
	 * Releases a single hold; cleanup releases every remaining hold.
	 */
	public void releasePlay() {
		if (screenLitLock != null && screenLitLock.isHeld())
			screenLitLock.release();
	}
	
	public String getLocalETag(String key) {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}
	
	public void updateLocalETag(String key, String newTag) {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, newTag);
		editor.commit();  
	}
	
	/**
	 * This counter is read by checkPlaysAndPrompt and showVersionAnnouncement.
	 */
	public void recordSongPlayed() {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String numSongsPrefKey = "numPlays";
		int numSongsPlayed = settings.getInt(numSongsPrefKey, 0);
		editor.putInt(numSongsPrefKey, ++numSongsPlayed);
		editor.commit();
	}
	

	/**
	 * Shows at most one dialog per call, preferring the review prompt, and returns whether one was
	 * shown. The follow-up intent is handed to the decline and remind buttons.
	 */
	public boolean checkPlaysAndPrompt(Activity context, Intent followup) {
		
		boolean prompt = false;
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		int numPlays = settings.getInt("numPlays", 0);
		int numReviewPrompts = settings.getInt("numReviewPrompts", 0);
		int numFollowPrompts = settings.getInt("numFollowPrompts", 0);
	
		if (numReviewPrompts < MAX_REVIEW_PROMPTS && numPlays > MIN_PLAYS_FOR_REVIEW) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle("Review/Rate Velvelix");
			builder.setMessage(R.string.rate_app);
			
			builder.setPositiveButton("Rate Now", new IgnoreReviewDismisser(
					context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.velvelix"))));
			
			// Remind later is offered only while another prompt remains: it is shown when the
			// count is 0 and left out when it is 1.
			if (numReviewPrompts + 1 < MAX_REVIEW_PROMPTS)
				builder.setNeutralButton("Remind me later", new Dismisser(context, followup));
			
			builder.setNegativeButton("No, thanks", new IgnoreReviewDismisser(context, followup));

			Utilities.showAgDialog(builder);
			
			// The count rises when the dialog is shown, not when it is answered.
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("numReviewPrompts", numReviewPrompts+1);
			editor.commit();
			
			prompt = true;
		}
		else if (numFollowPrompts == 0 && numPlays > MIN_PLAYS_FOR_FOLLOW) {
			// Reached only when no review prompt is due; the follow prompt is shown once, after
			// more than 25 plays.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle("Follow Velvelix");
			builder.setMessage(R.string.follow_ag);

			builder.setPositiveButton("Like on Facebook", new Dismisser(
					context, new Intent(Intent.ACTION_VIEW, Uri.parse("http://touch.facebook.com/examplemusicapp"))));
			builder.setNeutralButton("Follow on Twitter", new Dismisser(
					context, new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.twitter.com/examplemusicapp"))));

			builder.setNegativeButton("No, thanks", new Dismisser(context, followup));
	
			Utilities.showAgDialog(builder);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("numFollowPrompts", numFollowPrompts+1);
			editor.commit();
			
			prompt = true;
		}
			
		
		return prompt;
	}
	
	public void setNoReviewPrompt() {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Any value of at least MAX_REVIEW_PROMPTS (2) stops the review prompt for good.
		editor.putInt("numReviewPrompts", 3); //dont re-prompt
		editor.commit();
	}
	
	
	/**
	 * Maps a version code to its announcement string, or to -1 for versions without one, such as
	 * 42.
	 */
	private int getAnnouncement(int versionCode) {
		
		int res = -1;
		switch (versionCode) {
		case 41:
			res = R.string.announcement_41;
			break;
		case 43:
			res = R.string.announcement_43;
			break;
		case 44:
			res = R.string.announcement_44;
			break;
		case 45:
			res = R.string.announcement_45;
			break;
		case 46:
			res = R.string.announcement_46;
			break;
		case 47:
			res = R.string.announcement_47;
			break;
		}
		
		return res;
	}
	
	public boolean showVersionAnnouncement(int versionCode, Activity context, Intent followup) {
		
		boolean announce = false;
		String announcementKey = "announcementVersion";
		if (AccountInfo.IsUserLoggedIn()) {
			int announcementRes = getAnnouncement(versionCode);
			if (announcementRes != -1) {
				SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
				// The version is recorded before plays are checked, so a user with no plays never
				// sees that version's announcement later. For example, lastShown 45 with version
				// 46 stores 46, and the announcement shows only if numPlays is above 0.
				int lastShown = settings.getInt(announcementKey, 0);
				if (lastShown < versionCode) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(announcementKey, versionCode);
					editor.commit();
	
					int numSongsPlayed = settings.getInt("numPlays", 0);
					if (numSongsPlayed > 0) { //only if they have already played once
						Utilities.showAlert(context, R.string.new_in_version, announcementRes, followup);
						announce = true;
					}
				}
			}
		}
		
		return announce;
	}
	
	public boolean getEnableLockscreen() {
		return enableLockscreen;
	}

	public void setEnableLockscreen(boolean enable) {
		// Writes the preference only when the value actually changes.
		if (enableLockscreen != enable) {
			enableLockscreen = enable;

			SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(ENABLE_LOCKSCREEN, enableLockscreen);
			editor.commit();
		}
	}
	

	public boolean getWifiOnlyDownload() {
		return wifiOnlyDownload;
	}

	public void setWifiOnlyDownload(boolean enable) {
		if (wifiOnlyDownload != enable) {
			wifiOnlyDownload = enable;

			SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(WIFIONLY_DOWNLOAD, wifiOnlyDownload);
			editor.commit();
			
			// Sends the same broadcast as a connectivity change, so its receivers re-check under
			// the new setting.
			context.sendBroadcast(new Intent("com.velvelix.action.NETWORK_CHANGED"));
		}
	}
	
	public int getTheme() {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		int theme = settings.getInt(THEME_KEY, THEME_LIGHT);
		// Any unknown stored index falls back to the light style.
		switch (theme) {
		case THEME_DARK:
			return R.style.Theme_AGDark;
		case THEME_LIGHT:
			return R.style.Theme_AGLight;
		case THEME_HALLOWEEN:
			return R.style.Theme_AGDark_Halloween;
		default:
			return R.style.Theme_AGLight;
		}
	}
	
	public int getCurrentThemeIndex() {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		return settings.getInt(THEME_KEY, THEME_LIGHT);
	}

	public void setTheme(int theme, Activity rootActivity) {

		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		int oldTheme = settings.getInt(THEME_KEY, THEME_LIGHT);
		if (oldTheme != theme) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(THEME_KEY, theme);
			editor.commit();
			
			// Applies the new style to the application context before Utilities.relaunchApp is
			// called.
			AG.getInstance().getApplicationContext().setTheme(getTheme());
			
			Utilities.relaunchApp(rootActivity);
		}
	}
}
