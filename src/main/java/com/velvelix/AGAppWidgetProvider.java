/*
 * Keeps the home-screen widget in step with playback. updateWidgetWithDefaults draws the idle
 * layout with the logo and only the open-app clicks. For a current item, updateWidgetWithData
 * works on a new thread: it checks whether any widget is placed, caching the answer in
 * widgetStatus, loads album art from the image cache or the network, shows song and artist, swaps
 * play/pause and binds the playback buttons to BackgroundPlayer. A null item or a failure falls
 * back to the default view.
 */
package com.velvelix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressWarnings("ConstantConditions")
public class AGAppWidgetProvider extends AppWidgetProvider {

    static final int WIDGET_STATUS_UNKNOWN = 0;
    static final int WIDGET_STATUS_INSTALLED = 1;
    static final int WIDGET_STATUS_NOTINSTALLED = 2;
    /**
     * Starts as UNKNOWN; the first data update resolves it with getAppWidgetIds, and onDeleted
     * resets it so the next update checks again.
     */
    static int widgetStatus = WIDGET_STATUS_UNKNOWN;

    /**
     * IDs found by the last look-up in updateWidgetWithData.
     */
    static int[] widgetIDs;

    @Override
    public void onUpdate(Context context, AppWidgetManager man, int[] appWidgetIds) {

        // Any onUpdate proves a widget exists. The broadcast reaches only runtime-registered
        // receivers, not manifest ones. The lock keeps an update thread's look-up from overwriting it.
        synchronized (AGAppWidgetProvider.class) {
            widgetStatus = WIDGET_STATUS_INSTALLED;
        }
        updateWidgetWithDefaults(context);
        Intent intent = new Intent(AGActions.ACTION_REGISTER_WIDGET);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        widgetStatus = WIDGET_STATUS_UNKNOWN;
    }

    /**
     * Forwards the action name to BackgroundPlayer as a started-service intent.
     */
    public void handleCustomIntent(Context context, String actionName) {

        Intent playintent = new Intent(context, BackgroundPlayer.class);
        playintent.setAction(actionName);
        context.startService(playintent);
    }

    /**
     * Each layout opens MainContent from the content and album-art areas, with CLEAR_TOP only for
     * a logged-in user. Player buttons are bound only when activePlayer is true, and the default
     * layout passes false.
     */
    static void bindActions(Context context, RemoteViews updateViews, boolean activePlayer) {

        ComponentName me = new ComponentName(context, BackgroundPlayer.class);
        Intent mainIntent = new Intent(context, MainContent.class);

        if (AccountInfo.IsUserLoggedIn()) {
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);

        updateViews.setOnClickPendingIntent(R.id.widgetContent, activityPendingIntent);
        updateViews.setOnClickPendingIntent(R.id.widgetAlbumArt, activityPendingIntent);

        if (activePlayer) {

            Intent play = new Intent();
            play.setAction(AGActions.ACTION_PLAY_SONG);
            play.setComponent(me);

            Intent pause = new Intent();
            pause.setAction(AGActions.ACTION_PAUSE_SONG);
            pause.setComponent(me);

            Intent nextSong = new Intent();
            nextSong.setAction(AGActions.ACTION_NEXT_SONG);
            nextSong.setComponent(me);

            Intent prevSong = new Intent();
            prevSong.setAction(AGActions.ACTION_PREV_SONG);
            prevSong.setComponent(me);

            // All four PendingIntents use request code 0 but differ by action, so the system keeps
            // them distinct.
            updateViews.setOnClickPendingIntent(R.id.playButton, PendingIntent.getService(context, 0, play, 0));
            updateViews.setOnClickPendingIntent(R.id.pauseButton, PendingIntent.getService(context, 0, pause, 0));
            updateViews.setOnClickPendingIntent(R.id.prevButton, PendingIntent.getService(context, 0, prevSong, 0));
            updateViews.setOnClickPendingIntent(R.id.nextButton, PendingIntent.getService(context, 0, nextSong, 0));

        }
    }

    /**
     * Runs on the caller's thread and applies the ag_app_widget layout to every instance of this
     * provider through its ComponentName.
     */
    static void updateWidgetWithDefaults(Context context) {

        final AppWidgetManager man = AppWidgetManager.getInstance(context);
        final ComponentName me = new ComponentName(context, AGAppWidgetProvider.class);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.ag_app_widget);

        updateViews.setImageViewResource(R.id.widgetAlbumArt, R.drawable.ic_logo);
        updateViews.setTextViewText(R.id.widgetLabel, context.getText(R.string.widget_text1));

        bindActions(context, updateViews, false);

        man.updateAppWidget(me, updateViews);

    }

    static void updateWidgetWithData(final Context context, final PlaylistItem currentItem, final boolean isplaying) {

        if (currentItem == null) {
            AGAppWidgetProvider.updateWidgetWithDefaults(context);
        } else {

            // A new thread per call keeps the network art fetch off the caller's thread.
            Thread t = new Thread(new Runnable() {
                public void run() {

                    try {

                        AppWidgetManager man = AppWidgetManager.getInstance(context);

                        synchronized (AGAppWidgetProvider.class) {
                            // The look-up runs only while the status is UNKNOWN; after that the
                            // cached answer stands, and onUpdate marks a newly added widget.
                            if (widgetStatus == WIDGET_STATUS_UNKNOWN) {
                                ComponentName me = new ComponentName(context, AGAppWidgetProvider.class);
                                widgetIDs = man.getAppWidgetIds(me);

                                if (widgetIDs == null || widgetIDs.length == 0)
                                    widgetStatus = WIDGET_STATUS_NOTINSTALLED;
                                else
                                    widgetStatus = WIDGET_STATUS_INSTALLED;
                            }
                        }

                        if (widgetStatus == WIDGET_STATUS_INSTALLED) {

                            ComponentName me = new ComponentName(context, AGAppWidgetProvider.class);

                            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.ag_app_widget_active);

                            String artLink = currentItem.getArtUrl();

                            // An empty art URL shows the logo without a fetch; a null one throws,
                            // and the outer catch draws the defaults.
                            if (artLink.equals("")) {
                                updateViews.setImageViewResource(R.id.widgetAlbumArt, R.drawable.ic_logo);
                            } else {

                                try {

                                    // The art path is made absolute against the account's URL
                                    // base.
                                    artLink = AccountInfo.getUrlBase()
                                            + Utilities.getArtLink(artLink, 80);

                                    // Checks the image cache first; only a cache miss goes to the
                                    // network.
                                    Bitmap art = ImageLoader.getCachedBitmap(null, artLink);

                                    if (art == null) {
                                        URL aURL = new URL(artLink);
                                        URLConnection conn = aURL.openConnection();
                                        conn.setUseCaches(true);
                                        Object content = conn.getContent();
                                        // If getContent returns something other than a stream, art
                                        // stays null and the logo is used.
                                        if (content instanceof InputStream) {
                                            InputStream is = (InputStream) content;
                                            art = BitmapFactory.decodeStream(is);
                                            is.close();
                                        }
                                    }

                                    if (art != null)
                                        updateViews.setImageViewBitmap(R.id.widgetAlbumArt, art);
                                    else
                                        updateViews.setImageViewResource(R.id.widgetAlbumArt, R.drawable.ic_logo);
                                } catch (Exception e) {
                                    // An art failure only drops the picture; the song text and
                                    // buttons are still drawn.
                                    updateViews.setImageViewResource(R.id.widgetAlbumArt, R.drawable.ic_logo);
                                }
                            }

                            updateViews.setTextViewText(R.id.widgetSongName, currentItem.getSongName()
                                    + " - " + currentItem.getArtist());

                            // Exactly one of play and pause is visible, depending on isplaying.
                            if (isplaying) {
                                updateViews.setViewVisibility(R.id.playButton, View.GONE);
                                updateViews.setViewVisibility(R.id.pauseButton, View.VISIBLE);
                            } else {
                                updateViews.setViewVisibility(R.id.playButton, View.VISIBLE);
                                updateViews.setViewVisibility(R.id.pauseButton, View.GONE);
                            }

                            AGAppWidgetProvider.bindActions(context, updateViews, true);

                            man.updateAppWidget(me, updateViews);

                        }

                    } catch (Exception e) {

                        // Any other failure replaces the widget with the default view.
                        AGAppWidgetProvider.updateWidgetWithDefaults(context);
                    }

                }
            });

            t.start();
        }
    }

}
