/*
 * Process-wide account and server-configuration state held in static fields. Init loads the saved
 * email, auth cookies and nonce from the AG_Prefs preferences and creates the Facebook client;
 * HandleServiceDoc then fills URLs, limits, flags, add-ons and promos from the server's service
 * document. Around HTTP requests, SetAuth copies the stored cookies into a client and SaveCookies
 * reads updated ones back and persists them. ClearCredsForLogout resets the account state, and the
 * URL getters join urlBase or secureUrlBase with paths from the service document, so they depend
 * on HandleServiceDoc having run.
 */
package com.velvelix;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

import java.util.HashMap;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {
	/**
	 * Preference keys shared by Init, saveCreds and the stored-value getters; renaming one makes
	 * previously saved values unreadable.
	 */
	private static final String NONCE_KEY = "nonce";
	private static final String USER_EMAIL_KEY = "e";
	private static final String RAW_PASS_KEY = "rawPW";
	private static final String COOKIE_USER_KEY = "u";
	private static final String COOKIE_PASS_KEY = "p";
	private static final String COOKIE_DOMAIN = ".musicservice.example";

	private static boolean offlineMode = false;
	private static String nonce = null;
	private static String email = null;
	private static String cookieUser = null;
	private static String cookiePass = null;
	private static String nickname = null;
	private static String profileLink;
	
	private static String urlBase;
	private static String secureUrlBase;
	private static String savePls;
	private static String query;
	private static String community;
	private static String verifyLink;
	private static String collectionETag;
	private static String createMix;

	/**
	 * Defaults used until a service document overrides them; userID stays -1 for a logged-out
	 * user, which IsUserLoggedIn relies on.
	 */
	private static int imgCacheExpDays = 1000;
	private static int userID = -1;
	private static int minRequiredVersionCode;
	private static int minSuggestedVersionCode;
	private static int maxPlsSongs;
	private static int protocolVersion;
	private static int mixSkipsPerHour = 1000;
	
	private static boolean online;
	private static boolean initScanning;
	private static boolean isLicensed = false;
	private static boolean installedHelper = false;
   private static boolean hasLinkedFB = false;
   private static boolean allowMixes = false;
   private static boolean showDebug = false;

	static private Facebook facebook = null;
	/**
	 * Used as a set: only the keys matter, and every put stores null as the value.
	 */
	private static HashMap<String, Void> purchasedAddons = new HashMap<String, Void>();
	/**
	 * Usage counter for one promo; it is usable while used is below maxAllowed.
	 */
	static class PromoInfo {
	   int maxAllowed;
	   int used;
	}
   private static HashMap<String, PromoInfo> currentPromos = new HashMap<String, PromoInfo>();
	
	/**
	 * Must run before anything uses getFacebook, since facebook is null until then; cookie values
	 * that were never saved come back null.
	 */
	public static void Init(Context context) {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		email = settings.getString(USER_EMAIL_KEY, null);
		cookieUser = settings.getString(COOKIE_USER_KEY, null);
		cookiePass = settings.getString(COOKIE_PASS_KEY, null);
		nonce = settings.getString(NONCE_KEY, null);

		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	}

	public static void HandleServiceDoc(JSONObject json) {
		try {
			// Pull information out of the "service document" - config info that lets us adjust various parts of the app
			JSONObject svcDoc = json.getJSONObject("serviceDoc");
			// Required fields are read with getString or getInt and throw JSONException when
			// missing, which skips every field after them while fields already assigned keep their
			// new values. Optional fields fall back to opt defaults, e.g. a document without
			// userID leaves the user logged out at -1.
			urlBase = svcDoc.getString("urlBase");
			secureUrlBase = svcDoc.getString("secureUrlBase");
			minRequiredVersionCode = svcDoc.getInt("androidMinVersion");
			minSuggestedVersionCode = svcDoc.getInt("androidMinSuggestedVersion");
			imgCacheExpDays = svcDoc.getInt("imgCacheExpDays");
			maxPlsSongs = svcDoc.getInt("plsMax");
			query = svcDoc.optString("query", null);
			community = svcDoc.optString("community", null);
			verifyLink = svcDoc.optString("androidVerify", null);
			online = svcDoc.optBoolean("online", false);
			savePls = svcDoc.optString("savePlaylist", null);
			collectionETag = svcDoc.optString("eTag", null);
			userID = svcDoc.optInt("userID", -1);
			initScanning = svcDoc.optBoolean("scanning", false);
			protocolVersion = svcDoc.optInt("protoVer", -1);
			nickname = svcDoc.optString("nickname", null);
			isLicensed = svcDoc.optBoolean("isLicensed", false);
			installedHelper = svcDoc.optBoolean("installedHelper", false);
         hasLinkedFB = svcDoc.optBoolean("hasLinkedFB", false);
         profileLink = svcDoc.optString("profileLink", "");
         allowMixes = svcDoc.optBoolean("allowMixes", false);
         createMix = svcDoc.optString("createMix", null);
         showDebug = svcDoc.optBoolean("showDebug", false);
         mixSkipsPerHour = svcDoc.optInt("mixSkipsPerHour", 1000);
         
         
         // Add-ons are only added here, so repeated service documents accumulate entries until
         // ClearCredsForLogout clears the set.
         JSONArray addonsArray = svcDoc.optJSONArray("addons");
			if (addonsArray != null) {
				for (int i = 0; i < addonsArray.length(); i++) {
					purchasedAddons.put(addonsArray.getString(i), null);
				}
			}

			JSONArray promoArray = svcDoc.optJSONArray("promos");
			if (promoArray != null) {
			   for (int i = 0; i < promoArray.length(); i++) {
			      // Non-object entries are skipped, but an object missing max, used or name throws
			      // and ends processing of the remaining promos; a repeated name replaces the
			      // earlier counter.
			      JSONObject promoObj = promoArray.optJSONObject(i);
			      if (promoObj != null) {
			         PromoInfo newPromo = new PromoInfo();
			         newPromo.maxAllowed = promoObj.getInt("max");
			         newPromo.used = promoObj.getInt("used");
			         currentPromos.put(promoObj.getString("name"), newPromo);
			      }
			   }
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static public void SaveLoginInfo(Context context, String usernameOrEmail, String pw) {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		email = usernameOrEmail;
		editor.putString(USER_EMAIL_KEY, usernameOrEmail);
		// The password itself is never kept: the next start signs in with the server's cookies
		// (saveCreds), and any raw password an earlier version stored is dropped here.
		editor.remove(RAW_PASS_KEY);
		editor.commit();
	}

	/**
	 * Username and password cookies are sent only as a pair, while the nonce is added on its own
	 * whenever present.
	 */
	static public void SetAuth(DefaultHttpClient client) {
		CookieStore c = client.getCookieStore();

		if (cookieUser != null && cookiePass != null) {
			addCookie(c, "cookieUsername", cookieUser);
			addCookie(c, "cookiePassword", cookiePass);
		}

		if (nonce != null) {
			addCookie(c, "cookieNonce", nonce);
		}
	}

	/**
	 * Only cookies named cookieNonce, cookiePassword and cookieUsername update state, and a name
	 * that is absent keeps its previous value; all three are then written to preferences, changed
	 * or not.
	 */
	static public void SaveCookies(Context context, DefaultHttpClient client) {
		CookieStore store = client.getCookieStore();
		List<Cookie> cookies = store.getCookies();
		for (Cookie c : cookies) {
			String name = c.getName();
			if (name.equals("cookieNonce")) {
				nonce = c.getValue();
			}
			else if (name.equals("cookiePassword")) {
				cookiePass = c.getValue();
			}
			else if (name.equals("cookieUsername")) {
				cookieUser = c.getValue();
			}
		}

		saveCreds(context);
	}

	/**
	 * Writes the fields as they are, including nulls; commit writes synchronously before
	 * returning.
	 */
	private static void saveCreds(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(NONCE_KEY, nonce);
		editor.putString(COOKIE_USER_KEY, cookieUser);
		editor.putString(COOKIE_PASS_KEY, cookiePass);
		editor.commit();
	}

	public static void ClearStoredPassword(Context context) {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(RAW_PASS_KEY, null);
		editor.commit();
	}

	/**
	 * Resets the cookie credentials and the per-account values from the service document, then
	 * persists them. The nonce and email keep their values, so saveCreds rewrites the current
	 * nonce and GetEmail still returns the last address; URL bases and version limits are kept as
	 * well.
	 */
	public static void ClearCredsForLogout(Context context, boolean logoutFacebook) {
		ClearStoredPassword(context);
		
		if (logoutFacebook)
            logoutFacebook(context);
        
		cookieUser = null;
		cookiePass = null;

		online = false;
				
		savePls = null;
		collectionETag = null;

		initScanning = false;
		protocolVersion = 0;
		nickname = "";
		isLicensed = false;
		userID = -1;
		installedHelper = false;
		hasLinkedFB = false;
		profileLink = "";

		purchasedAddons.clear();
		currentPromos.clear();
		
		saveCreds(context);
	}

   /**
    * Facebook logout failures are printed and swallowed so the rest of the logout still runs.
    */
   public static void logoutFacebook(Context context) {
      try {
         facebook.logout(context);
      }
      catch(Exception ex) {
         ex.printStackTrace();
      }
   }
	
	/**
	 * The user counts as logged in when the last service document carried a userID; -1 comes from
	 * the default, from a document without userID, or from logout.
	 */
	public static boolean IsUserLoggedIn() {
		return userID != -1;
	}
	
	public static String GetStoredEmail(Context context) {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		return settings.getString(USER_EMAIL_KEY, null);
	}
	
	/**
	 * Reads RAW_PASS_KEY, which SaveLoginInfo removes and ClearStoredPassword clears, so after
	 * either of those this returns null.
	 */
	public static String GetStoredPW(Context context) {
		SharedPreferences settings = context.getSharedPreferences("AG_Prefs", Context.MODE_PRIVATE);
		return settings.getString(RAW_PASS_KEY, null);
	}
	
	public static String GetNonce() {
		return nonce;
	}
	
	public static String GetEmail() {
		return email;
	}
	
	public static String GetCookieUser() {
		return cookieUser;
	}
	
	public static String GetCookiePassword() {
		return cookiePass;
	}
	
	public static String GetNickname() {
		return nickname;
	}

	public static boolean IsLicensed() {
		return isLicensed;
	}
	
	public static boolean HasInstalledHelper() {
	   return installedHelper;
	}
	
	public static boolean HasLinkedFB() {
	   return hasLinkedFB;
	}
	
	public static void SetHasLinkedFB(boolean hasLinked) {
	   hasLinkedFB = hasLinked;
	}
	
	public static String GetProfileLink() {
	   // The profile path defaults to an empty string, so a document without profileLink yields
	   // just urlBase.
	   return (new StringBuilder()).append(urlBase).append(profileLink).toString();
	}

	/**
	 * Each cookie gets COOKIE_DOMAIN both as its domain and as an explicit domain attribute, so it
	 * matches hosts under that domain rather than a single host.
	 */
	static private void addCookie(CookieStore store, String name, String val) {
		BasicClientCookie cookie = new BasicClientCookie(name, val);
		cookie.setDomain(COOKIE_DOMAIN);
		cookie.setAttribute(ClientCookie.DOMAIN_ATTR, COOKIE_DOMAIN);
		store.addCookie(cookie);
	}
	
	static public Facebook getFacebook() {
		return facebook;
	}
   
	static public String getUrlBase() {
		return urlBase;
	}
   
	static public String getSecureUrlBase() {
		return secureUrlBase;
	}
	
	static public String getSavePlsLink() {
		return savePls;
	}
	
	static public String getCollectionETag() {
		return collectionETag;
	}
	
	static public void setOnline(boolean isOnline) {
		online = isOnline;
	}
	
	static public boolean isOnline() {
		return online;
	}
	
	static public boolean isInitScanning() {
		return initScanning;
	}
	
	/**
	 * One-shot read: the first call after a service document that reported scanning returns true,
	 * and later calls return false until another document sets it.
	 */
	static public boolean getAndResetInitScanning() {
		boolean result = isInitScanning();
		initScanning = false;
		return result;
	}
   
	static public int getMinRequiredVersionCode() {
		return minRequiredVersionCode;
	}
   
	static public int getMinSuggestedVersionCode() {
		return minSuggestedVersionCode;
	}
	
	static public int getMaxPlsSongs() {
		return maxPlsSongs;
	}
   
	static public int getProtocolVersion() {
		return protocolVersion;
	}
	
	static public int getImgCacheExpDays() {
		return imgCacheExpDays;
	}

	static public String getMediaQueryUrl() {
		return (new StringBuilder()).append(urlBase).append(query).toString();
	}
	
	/**
	 * Same community path on either base; secure selects secureUrlBase.
	 */
	static public String getCommunityQueryUrl(boolean secure) {
		return secure ? 
				(new StringBuilder()).append(secureUrlBase).append(community).toString() :
				(new StringBuilder()).append(urlBase).append(community).toString();
	}

	/**
	 * Reporting shares the media query endpoint.
	 */
	static public String getReportingUrl() {
		return getMediaQueryUrl();
	}
	
	static public String getSavePlaylistUrl() {
		return (new StringBuilder()).append(urlBase).append(savePls).toString();
	}

	static public String getCreateMixUrl() {
       return (new StringBuilder()).append(urlBase).append(createMix).toString();
    }
	
	static public int getUserID() {
		return userID;
	}

	static public String getMarketVerificationUrl() {
		return (new StringBuilder()).append(urlBase).append(verifyLink).toString();
	}
	
	/**
	 * Login, reminder and signup URLs come from string resources rather than the service document,
	 * so they work before HandleServiceDoc has run.
	 */
	static public String getLoginUrl(Context context, boolean secure) {
		return secure ? context.getText(R.string.securehostname) + "/mobileLogin?" :
            context.getText(R.string.hostname) + "/mobileLogin?";
	}

	static public String getReminderUrl(Context context) {
		return context.getText(R.string.hostname) + "/mobileReminder"; 
	}
	
	static public String getSignupUrl(Context context, boolean secure) {
		return secure ? context.getText(R.string.securehostname) + "/mobileSignup" :
            context.getText(R.string.hostname) + "/mobileSignup"; 
	}
	
	static public boolean hasPurchasedAddon(String itemName) {
		return purchasedAddons.containsKey(itemName);
	}

	static public void setPurchasedAddon(String itemName) {
		purchasedAddons.put(itemName, null);
	}
	
	static public boolean isOfflineMode() {
		return offlineMode;
	}
	
	static public void setOfflineMode(boolean offline) {
		offlineMode = offline;
	}

	/**
	 * True only for a known promo with uses left; e.g. max 3 with used 2 is valid, and one
	 * usePromo call then makes it invalid.
	 */
	static public boolean isPromoValid(String promoName) {
	   PromoInfo info = currentPromos.get(promoName);
	   return info != null && info.used < info.maxAllowed; 
	}
	
	/**
	 * Counts a use locally only; unknown names are ignored, and the count is replaced by the next
	 * service document that lists the promo or cleared at logout.
	 */
	static public void usePromo(String promoName) {
      PromoInfo info = currentPromos.get(promoName);
      if (info != null) {
         info.used++;
      }
   }
	
	static public boolean getAllowMixes() {
	   return allowMixes;
	}
   
	static public boolean getShowDebug() {
       return showDebug;
    }
	
    static public int getMixSkipsPerHour() {
        return mixSkipsPerHour;
    }
}
