/*
 * Collects the intent action and extra strings that the app's components pass to one another.
 * Broadcasts and service intents match on exact strings, so senders and receivers must use the
 * same values.
 */
package com.velvelix;

public class AGActions {

    /**
     * Both prefixes match the start of the constants below, which are written out in full rather
     * than built from them.
     */
    public static final String AG_ACTION_PREFIX = "com.velvelix.action.";
    public static final String AG_EXTRA_PREFIX = "com.velvelix.extra.";

    /**
     * Sent by AGAppWidgetProvider.onUpdate to runtime-registered receivers only.
     */
    public static final String ACTION_REGISTER_WIDGET = "com.velvelix.action.REGISTER_WIDGET";
    /**
     * Play, pause, next and previous are bound to the widget's buttons, which target
     * BackgroundPlayer.
     */
    public static final String ACTION_PLAY_SONG = "com.velvelix.action.PLAY_SONG";
    public static final String ACTION_TOGGLE_SONG = "com.velvelix.action.TOGGLE_SONG";
    public static final String ACTION_PAUSE_SONG = "com.velvelix.action.PAUSE_SONG";
    public static final String ACTION_NEXT_SONG = "com.velvelix.action.NEXT_SONG";
    public static final String ACTION_PREV_SONG = "com.velvelix.action.PREV_SONG";
    public static final String ACTION_EXPAND_PLAYER = "com.velvelix.action.EXPAND_PLAYER";

    public static final String SHOW_LOCKSCREEN_WIDGET = "com.velvelix.action.SHOW_LOCKSCREEN_WIDGET";

    public static final String ACTION_HEADPHONE_OUT = "com.velvelix.action.HEADPHONE_OUT";
    public static final String ACTION_ADDON_PURCHASED = "com.velvelix.action.ADDON_PURCHASED";
    public static final String ACTION_RENEW_LIST = "com.velvelix.action.RENEW_LIST";

    public static final String ACTION_GOING_ONLINE = "com.velvelix.action.GOING_ONLINE";
    public static final String ACTION_GOING_OFFLINE = "com.velvelix.action.GOING_OFFLINE";
    public static final String ACTION_GO_ONLINE = "com.velvelix.action.GO_ONLINE";
    public static final String ACTION_GO_OFFLINE = "com.velvelix.action.GO_OFFLINE";
    public static final String ACTION_NETWORK_CHANGED = "com.velvelix.action.NETWORK_CHANGED";

    public static final String ACTION_MIX_CREATED = "com.velvelix.action.MIX_CREATED";
    public static final String ACTION_NO_SUGGESTIONS = "com.velvelix.action.NO_SUGGESTIONS";
    public static final String ACTION_FETCHING_MIX_TRACKS = "com.velvelix.action.FETCHING_MIX_TRACKS";

    public static final String ACTION_START_POLLING = "com.velvelix.action.START_POLLING";

    /**
     * AG sends these two actions as literal strings, not through the constants, so the values must
     * stay identical.
     */
    public static final String ACTION_USER_LOGGED_IN = "com.velvelix.action.USER_LOGGED_IN";
    public static final String ACTION_USER_LOGGED_OUT = "com.velvelix.action.USER_LOGGED_OUT";

    public static final String EXTRA_USER_ID = "com.velvelix.extra.USER_ID";
}
