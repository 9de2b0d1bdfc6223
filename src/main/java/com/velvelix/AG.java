/*
 * Acts as the Android Application object and a process-wide singleton that activities reach
 * through getInstance and its getters. onCreate stores itself in the static instance, loads
 * ConfigInfo, opens the SQLite database and the DownloadManager, creates the PlayerConn,
 * initialises AccountInfo, builds one shared HTTP client and asks for a player in the background.
 * Login replies go into handleLogin, which saves cookies and passes a successful service document
 * to processServiceDoc. handleLogin then routes the user to MainContent or to an upgrade,
 * announcement, prompt or error screen. logout and resetApp stop the player, clear the media
 * database and replace the HTTP client, so getHttpClient returns a new object after either call.
 */
package com.velvelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvelix.fragments.InlinePlayerFragment;
import com.velvelix.offline.DownloadManager;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

// this is supposed to be the root application for our app, we can use the Singleton pattern so here it is
public class AG extends Application {

    // constants
    public static final String PREFS_DB = "AG_Prefs";
    public static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * Upper bound for loginCounter in handleLogin; with 2000 ms between tries, 20 retries span
     * about 40 s.
     */
    static final int MAX_AUTO_LOGIN_RETRIES = 20;

    // fields
    private static AG instance = null;
    /**
     * Pooled connection manager behind httpClient; logout and resetApp shut it down before
     * initHttpClient replaces both.
     */
    private ClientConnectionManager cm;
    private DefaultHttpClient httpClient;
    ImageLoader imageLoader;
    private MediaDB mediaDB;
    private MainContent mainContentActivity;
    private ConfigInfo config = null;


    /**
     * Wall-clock milliseconds taken in onCreate, the zero point for getRuntime.
     */
    private long startTime;
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;
    /**
     * Keeps the failure from opening the database in onCreate so that verifySetup can report it
     * later, because the dialog needs an Activity.
     */
    private SQLiteException sqlException = null;
    /**
     * Counts login replies without a usable status across calls to handleLogin, and is compared
     * with MAX_AUTO_LOGIN_RETRIES.
     */
    int loginCounter;

    PlayerConn playerConn;
    private DownloadManager downloadManager;

    /**
     * Only objects built without a Context are created here, because an Application is not yet
     * attached when its constructor runs; Context-dependent setup waits for onCreate.
     */
    public AG() {
        imageLoader = new ImageLoader();
        mediaDB = new MediaDB();
        loginCounter = 0;
    }

    public static AG getInstance() {
        checkInstance();
        return instance;
    }

    private static void checkInstance() {
        if (null == instance) {
            throw new IllegalStateException("Application not created yet!");
        }
    }

    /**
     * Returns true when setup is usable. It returns false and shows an error dialog whose only
     * button, Exit, uses FatalProblemClickListener when the database failed to open or
     * DownloadManager.verifySetup reports a problem. The SQLite message is appended only in the
     * first case.
     */
    public boolean verifySetup(final Activity activity) {

        boolean result = true;

        if (instance.sqlException != null || !downloadManager.verifySetup()) {

            result = false;

            String msg = "There was an Android error when initializing Velvelix. Please re-install the application.";

            if (instance.sqlException != null) {
                msg += " Details:" + instance.sqlException.getMessage();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle("Error");
            builder.setMessage(msg);
            builder.setNegativeButton("Exit", new FatalProblemClickListener(activity));

            Utilities.showAgDialog(builder);

        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Published first, so getInstance works for everything called later in this method.
        instance = this;

        startTime = System.currentTimeMillis();

        config = new ConfigInfo(this);

        final Context appContext = this.getApplicationContext();

        // The theme comes from config, so ConfigInfo must be built before this line.
        appContext.setTheme(config.getTheme());

        // A database failure is caught instead of thrown, so the app still starts and verifySetup
        // can show it later; a failure here also skips creating the DownloadManager.
        try {

            dbHelper = new DatabaseHelper(appContext);
            db = dbHelper.getWritableDatabase();
            downloadManager = new DownloadManager(appContext, config);

            sqlException = null;

        } catch (SQLiteException se) {
            sqlException = se;
        }

        playerConn = new PlayerConn(appContext);

        // populate the initial logged credentials
        AccountInfo.Init(this);

        // setup our http request client (one for all requests)
        initHttpClient();

        // get a player and connect to it in the background
        playerConn.requestPlayer(new PlayerCallback() {
            // Hands the connected player to the inline player fragment once PlayerConn supplies
            // it.
            public void OnGetPlayer(IPlayer player) {
                InlinePlayerFragment.Initialize(appContext, player);
            }
        });
    }

    /**
     * Closes the database, shuts down downloads and config, and resets the home-screen widget.
     * Android calls onTerminate only in emulated processes, not on real devices.
     */
    @Override
    public void onTerminate() {

        if (db != null) {
            db.close();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }

        downloadManager.shutdown();
        config.cleanup();
        config = null;

        // Puts the widget back to the logo and default text, with no player buttons bound.
        AGAppWidgetProvider.updateWidgetWithDefaults(this);

        super.onTerminate();
    }

    /**
     * AccountInfo absorbs the document, and a null document skips only that step. Logged-in users
     * then get a broadcast. When a URL base exists and the account is online, the media query load
     * starts and the player is initialised. Expired cached images are removed in every case, using
     * the expiry in days from AccountInfo.
     */
    protected void processServiceDoc(JSONObject serviceDoc) {

        // update account info from the serviceDoc
        if (null != serviceDoc) {
            AccountInfo.HandleServiceDoc(serviceDoc);
        }

        if (AccountInfo.IsUserLoggedIn()) {
            // Same string as AGActions.ACTION_USER_LOGGED_IN.
            sendBroadcast(new Intent("com.velvelix.action.USER_LOGGED_IN"));
        }

        if (null != AccountInfo.getUrlBase() && AccountInfo.isOnline()) {
            mediaDB.startLoad(AccountInfo.getMediaQueryUrl());
            this.requestPlayer(new PlayerCallback() {

                public void OnGetPlayer(IPlayer player) {
                    try {
                        // init is a remote call to the player; a RemoteException is only logged.
                        player.init();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // clean up expired cached images
        ImageLoader.CleanupImageCache(this, AccountInfo.getImgCacheExpDays());

    }

    /**
     * Builds new params on each call, so every rebuild of the client through initHttpClient also
     * recomputes the user agent.
     */
    public HttpParams getHttpParams() {

        HttpParams params = new BasicHttpParams();

        // One client serves all requests, so every thread using httpClient shares this cap of 10
        // connections.
        ConnManagerParams.setMaxTotalConnections(params, 10);

        // connection timeout of 60 seconds, socket timeout of 30 seconds
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, getUserAgent());
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        return params;

    }

    /**
     * Maps http to port 80 over plain sockets and https to port 443 through the library's default
     * SSL socket factory.
     */
    public SchemeRegistry getHttpSchemeRegistry() {

        SchemeRegistry sSchemeRegistry = new SchemeRegistry();

        sSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        sSchemeRegistry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));

        return sSchemeRegistry;
    }

    /**
     * Puts the one DefaultHttpClient on a thread-safe pooled manager and lets AccountInfo attach
     * credentials. Runs at start and again after cm.shutdown in logout and resetApp.
     */
    private void initHttpClient() {
        HttpParams params = this.getHttpParams();
        cm = new ThreadSafeClientConnManager(params, getHttpSchemeRegistry());

        httpClient = new DefaultHttpClient(cm, params);
        AccountInfo.SetAuth(httpClient);
    }

    /**
     * Joins the version name, OS release/incremental, build fingerprint and process id with
     * spaces. For example, version 1.0, release 4.4, incremental 12 and pid 321 give "1.0 4.4/12
     * <fingerprint> 321". The version is "unknown" when the package lookup fails.
     */
    String getUserAgent() {

        String versionName="unknown";
        int procId = android.os.Process.myPid();
        String fingerprint = android.os.Build.FINGERPRINT;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e)  {
            e.printStackTrace();
        }

        String osVersion = android.os.Build.VERSION.RELEASE + "/" + android.os.Build.VERSION.INCREMENTAL;

        return versionName + " "+ osVersion + " " + fingerprint + " " + procId;
    }

    public DefaultHttpClient getHttpClient() {
        return this.httpClient;
    }

    public ImageLoader getImageLoader() {
        return this.imageLoader;
    }

    public MediaDB getMediaDB() {
        return this.mediaDB;
    }

    public SQLiteDatabase getDB() {
        return db;
    }

    public void setMainContentActivity(MainContent ma) {
        mainContentActivity = ma;
    }

    /**
     * Clears the field only when the caller is the registered activity, so a destroyed older
     * MainContent cannot wipe a newer one's reference.
     */
    public void unsetMainContentActivity(MainContent ma) {
        if (mainContentActivity == ma)
            mainContentActivity = null;
    }

    public MainContent getMainContentActivity() {
        return mainContentActivity;
    }

    // playing is handed on to the player connection
    public void play(String playlistName, String playlistId, ArrayList<PlaylistItem> items, boolean shuffleMode) {
        playerConn.play(playlistName, playlistId, items, shuffleMode);
    }

    public void shuffleCollection() {
        playerConn.shuffleCollection();
    }

    public void stopShuffleCollection() {
        playerConn.stopShuffleCollection();
    }

    // when queuing items, we pass the method up
    public void queue(ArrayList<PlaylistItem> items, boolean fPlayNow, Activity initiator){
        playerConn.queue(items, fPlayNow);
    }

    public boolean getIsLicensed() {
        return AccountInfo.IsLicensed();
    }


    public void logout() {
        // announce the logout
        // clear our credentials
        // stop the player
        // clear out the media database
        // reset the http client

        sendBroadcast(new Intent("com.velvelix.action.USER_LOGGED_OUT"));

        AccountInfo.ClearCredsForLogout(this, true);
        playerConn.stopForLogout();
        mediaDB.resetAll();
        // The old pool is shut down before a new client is built, so pooled connections and the
        // cookie store of the logged-out session do not carry over.
        cm.shutdown();
        initHttpClient();
    }

    /**
     * Does what logout does, minus the broadcast and the credential clearing, so the user stays
     * signed in.
     */
    public void resetApp() {
        playerConn.stopForLogout();
        mediaDB.resetAll();
        cm.shutdown();
        initHttpClient();
    }

    public void requestPlayer(PlayerCallback callback) {
        playerConn.requestPlayer(callback);
    }

    /**
     * Handles one login reply. A statusCode of 200 with success true leads to MainContent with
     * nextAction and extras, unless one gate diverts the user first: a required upgrade, a
     * suggested upgrade, a version announcement or a play-count prompt. When success is false, the
     * user goes back to Login with an error if fFromLoginPage is true, and to MainContent
     * otherwise. Any other reply, including one without statusCode (optInt gives 0), takes the
     * retry branch.
     */
    public  void handleLogin(Activity activity, String nextAction, Bundle extras, JSONObject jsonObj, boolean fFromLoginPage, Handler replyHandler, boolean escalating) {

        try {

            if (jsonObj != null && jsonObj.optInt("statusCode") == 200) {
                Log.i("AG", "got json obj back in login");

                // some info may have changed with this login
                AccountInfo.SaveCookies(this, httpClient);

                if (jsonObj.has("success") && jsonObj.getBoolean("success")) {
                    processServiceDoc(jsonObj);

                    // we should only launch the main activity if we really are logged in
                    try {
                        // The minimum version codes come from the service document, so
                        // processServiceDoc must run before this check.
                        PackageInfo packInfo = getPackageManager().getPackageInfo("com.velvelix", 0);
                        Intent intent = (new Intent(activity, MainContent.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // For example, versionCode 40 with a required minimum of 42 forces an
                        // upgrade; with a required minimum of 30 and a suggested minimum of 42,
                        // the user is offered an upgrade and then continues with the given intent.
                        if (packInfo.versionCode < AccountInfo.getMinRequiredVersionCode()) {
                            Utilities.showRequiredUpgrade(activity);
                            return;
                        }
                        else if (packInfo.versionCode < AccountInfo.getMinSuggestedVersionCode()) {
                            Utilities.showSuggestedUpgrade(activity, intent);
                            return;
                        }

                        if (config.showVersionAnnouncement(packInfo.versionCode, activity, intent))
                            return;

                        if (config.checkPlaysAndPrompt(activity, intent)) {
                            return;
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        // If the package lookup fails, every gate is skipped and MainContent
                        // starts as usual.
                        e.printStackTrace();
                    }

                    Intent nextIntent = (new Intent(activity, MainContent.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if (nextAction != null) {
                        nextIntent.setAction(nextAction);
                    }

                    if (extras != null) {
                        nextIntent.putExtras(extras);
                    }

                    activity.startActivity(nextIntent);
                    // Finishing the calling activity removes it from the back stack, so Back does
                    // not return to it.
                    activity.finish();

                } else {

                    if (jsonObj.has("err")) {
                        Log.e("AG", "Login error " + jsonObj.getString("err"));
                    }

                    if (fFromLoginPage) {
                        Utilities.showLoginProblem(activity, (new Intent(activity, Login.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else {
                        activity.startActivity((new Intent(activity, MainContent.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        activity.finish();
                    }
                }
            } else {
                Log.i("AG", "json was NULL in handleLogin, loginCounter: " + loginCounter);

                // The count rises before the check, so with a limit of 20 the 20th failure still
                // schedules a retry and the 21st gives up.
                loginCounter++;

                // Retries are allowed only when escalating, each 2 s later through the handler, so
                // the calling (UI) thread does not sleep. Once the budget is used up, the stored
                // password is cleared and the user is shown as blocked.
                if (escalating && ( loginCounter <= MAX_AUTO_LOGIN_RETRIES)) {
                    replyHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // conduct another login request
                            JSONThread jsonLoginThread = new JSONThread(AccountInfo.getLoginUrl(AG.this, true), 0, replyHandler, false);
                            jsonLoginThread.start();
                        }
                    }, 2000);

                } else {
                    AccountInfo.ClearStoredPassword(this);

                    Utilities.showBlocked(activity);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Raised by getBoolean or getString on malformed fields.
            Utilities.showLoginProblem(activity, (new Intent(activity, MainContent.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * Whole seconds since onCreate, truncated; for example, 125400 ms gives 125.
     */
    public long getRuntime() {
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    /**
     * SQLiteOpenHelper calls onCreate when the file is first made and onUpgrade when
     * DATABASE_VERSION exceeds the stored version; here both only log.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "agData";
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
             Log.i("AG", "Creating db " + DATABASE_NAME);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("AG", "Upgrading database from version " + oldVersion + " to " + newVersion);

        }

    }

    public File getInternalCacheDir() {
        return this.getCacheDir();
    }

    public PlayerConn getPlayerConn() {

        return playerConn;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Static shortcut that reads the singleton without checkInstance, so onCreate must already
     * have run.
     */
    public static ConfigInfo getConfig() {
        return instance.config;
    }

    /**
     * The default host comes from the string resources.
     */
    public String getDefaultBaseUri() {

        return getString(R.string.hostname);
    }

    /**
     * Field-only holder for the views of one song list row.
     */
    public static class SongListViewHolder {

        public TextView title;
        public TextView subTitle;
        public ImageButton addButton;
        public ImageView grabber;
        public ImageView imageView;
    }


}
