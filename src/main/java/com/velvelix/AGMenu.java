/*
 * Integer IDs for menu items, kept as constants so the code that builds menus and the code that
 * handles selections compare the same values.
 */
package com.velvelix;

/**
 * Holds only static int constants and no instance state, so it is used through the class name.
 */
public class AGMenu {
	// context menu IDs
	public final static int MENU_PLAY_SONG = 0;
	public final static int MENU_QUEUE_SONG = 1;
	/**
	 * No item uses 2, so the values are not contiguous and should not be treated as array indices
	 * or as a count of items.
	 */
	public final static int MENU_START_SUGGEST = 3;
	public final static int MENU_STOP_SUGGEST = 4;
	public final static int MENU_SEARCH = 5;
	public final static int MENU_REFRESH_COLLECTION = 6;
	public final static int MENU_REFRESH_FEED = 7;
	public final static int MENU_PLAY_ALBUM = 8;
	public final static int MENU_QUEUE_ALBUM = 9;
	public final static int MENU_REMOVE_SONG = 10;
	public final static int MENU_SHOW_NOW_PLAYING = 11;
	public final static int MENU_START_RANDOM = 12;
	public final static int MENU_STOP_RANDOM = 13;
	public final static int MENU_LOGIN = 14;
	public final static int MENU_SIGNUP = 15;
	public final static int MENU_EMAIL_INVITE = 16;
	public final static int MENU_ADD_TO_PLS = 17;
	public final static int MENU_SUGG_PROMOTE = 18;
	public final static int MENU_SUGG_DELETE = 19;
	public final static int MENU_FIND_USER = 20;
	public final static int MENU_SET_RINGTONE = 21;
	public final static int MENU_SEE_ADDONS = 22;
	public final static int MENU_PIN = 23;
	public final static int MENU_PIN_ALL = 24;
	public final static int MENU_UNPIN = 25;
	public final static int MENU_UNPIN_ALL = 26;
	public final static int MENU_GO_ONLINE = 27;
	public final static int MENU_GO_OFFLINE = 28;
	public final static int MENU_OFFLINE_STATS = 29;
	/**
	 * Opposite actions such as like and unlike, start and stop suggest or random, pin and unpin,
	 * and going online or offline each have their own ID, so one selection handler can tell them
	 * apart.
	 */
	public final static int MENU_LIKE_SONG = 30;
    public final static int MENU_UNLIKE_SONG = 31;
    public final static int MENU_REFRESH_GLOBAL_FEED = 32;
    public final static int MENU_EDIT_MIX = 33;
    public final static int MENU_DELETE_MIX = 34;
    public final static int MENU_SEE_LIKED = 35;
    public final static int MENU_CREATE_MIX = 29;
    public final static int MENU_SETTINGS = 36;
}
