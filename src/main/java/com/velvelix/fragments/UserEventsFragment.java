package com.velvelix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.velvelix.AG;
import com.velvelix.AGFragmentActivity;
import com.velvelix.AccountInfo;
import com.velvelix.JSONThread;
import com.velvelix.R;
import com.velvelix.Utilities;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Base of the pages that list user events (the friends feed and a profile). It holds the reply and
 * the adapter, starts the first fetch and builds the item context menu.
 */
public abstract class UserEventsFragment extends AGContentFragment {

	/**
	 * Sent as the ver parameter of feed and profile requests.
	 */
	static final int FEED_VERSION = 1;

	/**
	 * JSONThread message codes: 0 feed reply, 2 item action reply, 3 Facebook link reply.
	 */
	static final int HandlerMsgFetch = 0;
	static final int HandlerMsgAction = 2;
	private static final int HandlerMsgLinkFB = 3;

	private static final int MENU_SEE_ACTOR = 110;
	private static final int MENU_SEE_OTHER = 111;
	private static final int MENU_LIKE_SONG = 112;
	private static final int MENU_UNLIKE_SONG = 113;
	private static final int MENU_UNFOLLOW_USER = 114;
	private static final int MENU_LOOKUP_ARTIST = 115;
	private static final int MENU_LOOKUP_SONG = 116;

	/**
	 * The last (merged) reply. It outlives the view, so a new view is built from it.
	 */
	JSONObject serverJSON = null;

	UserFeedAdapter adapter = null;

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject json = (JSONObject)msg.obj;
			// The Facebook link flag is stored before the isActive check, so it is kept even when
			// the reply arrives with no view.
			if (msg.what == HandlerMsgLinkFB && json != null && json.optBoolean("success", false)) {
				AccountInfo.SetHasLinkedFB(true);
			}
			// Replies that arrive without a view are dropped; the next view fetches again.
			if (!isActive) return;

			if (msg.what == HandlerMsgFetch) {
				loadFeed(json);
			} else if (json != null) {
				// A reply that fails the permission check stops handling here, so no refetch
				// follows.
				if (Utilities.checkForInvalidPerms(json, getActivity(), true)) {
					return;
				}
				if (msg.what == HandlerMsgLinkFB) {
					fetchFeed(true);
				}
			}
		}
	};

	/** The feed offers "Unfollow" in the item menu; the profile has buttons instead. */
	abstract boolean allowUnfollowInMenu();

	/** The user the page is about (0 for none); the item menu offers no "view profile" for it. */
	abstract int getPrimaryID();

	/** Whether list position 0 is a header row, so adapter index = position - 1. */
	abstract boolean hasHeader();

	protected abstract void fetchFeed(boolean showThrobber);

	protected abstract void loadFeed(JSONObject json);

	protected abstract boolean doActionForItem(long eventID, int userID, String action);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A view rebuilt while the fragment lives reuses the held reply instead of fetching again.
		if (serverJSON != null) {
			// The held reply is replayed into a new adapter for the new view. serverJSON is cleared
			// first, so the feed does not merge the reply with itself.
			JSONObject held = serverJSON;
			serverJSON = null;
			adapter = null;
			loadFeed(held);
		} else {
			fetchFeed(true);
		}
	}

	@Override
	public void onDestroy() {
		// Drops image requests that report to this adapter's handler.
		if (adapter != null)
			AG.getInstance().getImageLoader().removeRequestsForHandler(adapter.artHandler);
		super.onDestroy();
	}

	/**
	 * The feed item under a context menu, or null for the header row or a menu from another list.
	 */
	private UserFeedItem getMenuItem(ContextMenu.ContextMenuInfo menuInfo) {
		if (adapter == null || !(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
			return null;
		}
		int pos = getIndex((AdapterView.AdapterContextMenuInfo)menuInfo);
		// The header row maps to index -1 and is rejected here, as is any index beyond the
		// adapter.
		if (pos < 0 || pos >= adapter.getCount()) {
			return null;
		}
		return new UserFeedItem((JSONObject)adapter.getItem(pos));
	}

	private int getIndex(AdapterView.AdapterContextMenuInfo info) {
		// With a header, list position 3 is adapter index 2.
		return hasHeader() ? info.position - 1 : info.position;
	}

	/**
	 * Name of one of the item's users, for the menu labels.
	 */
	private String getNameFor(UserFeedItem item, int userID) {
		return (userID == item.getOtherID()) ? item.getOtherName() : item.getActorName();
	}

	private boolean canShowProfile(int userID, String name) {
		// No profile entry for IDs of 0 or below, for the page's own user, or for the viewer shown
		// as "You".
		return userID > 0 && userID != getPrimaryID() && !"You".equals(name);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		UserFeedItem item = getMenuItem(menuInfo);
		if (item == null) return;

		final String song = item.getSong();
		final String artist = item.getArtist();
		// Events without a song, such as follows, are titled by the actor.
		menu.setHeaderTitle(song.length() > 0 ? song + " - " + artist : item.getActorName());

		if (canShowProfile(item.getActorID(), item.getActorName()))
			menu.add(0, MENU_SEE_ACTOR, 0, "View " + item.getActorName() + "'s Profile");
		// The other user is skipped when it is the actor, so the same profile is not offered
		// twice.
		if (item.getOtherID() != item.getActorID() && canShowProfile(item.getOtherID(), item.getOtherName()))
			menu.add(0, MENU_SEE_OTHER, 0, "View " + item.getOtherName() + "'s Profile");

		if (song.length() > 0) {
			if (item.isLikedByViewer())
				menu.add(0, MENU_UNLIKE_SONG, 0, "Unlike this song");
			else
				menu.add(0, MENU_LIKE_SONG, 0, "Like this song");
		}

		int userID = item.getUserID();
		// The viewer is never offered to unfollow themselves.
		if (allowUnfollowInMenu() && userID > 0 && userID != AccountInfo.getUserID())
			menu.add(0, MENU_UNFOLLOW_USER, 0, "Unfollow '" + getNameFor(item, userID) + "'");

		if (artist.length() > 0)
			menu.add(0, MENU_LOOKUP_ARTIST, 0, "Lookup '" + artist + "'");

		if (item.getYouTubeID().length() > 0)
			menu.add(0, MENU_LOOKUP_SONG, 0, "Play '" + song + "'");
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Neighbouring pages get this selection too; only the page that built the menu acts.
		UserFeedItem item = isContextMenuOwner(menuItem) ? getMenuItem(menuItem.getMenuInfo()) : null;
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		// The cast holds because getMenuItem returns an item only for AdapterContextMenuInfo.
		int index = getIndex((AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo());

		switch (menuItem.getItemId()) {
		case MENU_SEE_ACTOR:
			showUserProfile(item.getActorID());
			return true;
		case MENU_SEE_OTHER:
			showUserProfile(item.getOtherID());
			return true;
		case MENU_LIKE_SONG:
		case MENU_UNLIKE_SONG:
			// Both entries toggle from the row's current liked state, not from the menu id.
			toggleLike(index);
			return true;
		case MENU_UNFOLLOW_USER:
			doActionForItem(item.getEventID(), item.getUserID(), "unfollow");
			return true;
		case MENU_LOOKUP_ARTIST:
			Intent wikiIntent = Utilities.getWikipediaSearchIntent(item.getArtist());
			startActivity(wikiIntent);
			return true;
		case MENU_LOOKUP_SONG:
			showYouTubeVideo(index);
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	public void showUserProfile(int userID) {
		Bundle arguments = new Bundle();
		arguments.putInt("com.velvelix.extra.USER_ID", userID);
		Utilities.launchFragment(getActivity(), UserProfileFragment.class,
			R.string.title_profile, null, arguments, true, false);
	}

	/**
	 * Sends like or unlike for the item at this adapter index, then updates the row without
	 * waiting for the reply.
	 */
	public void toggleLike(int index) {
		UserFeedItem item = new UserFeedItem((JSONObject)adapter.getItem(index));
		boolean newLiked = !item.isLikedByViewer();
		// The row changes only when doActionForItem reports the request was sent; the reply is not
		// awaited.
		if (doActionForItem(item.getEventID(), item.getUserID(), newLiked ? "like" : "unlike")) {
			item.updateIsLiked(newLiked);
			adapter.notifyDataSetChanged();
		}
	}

	public void showYouTubeVideo(int index) {
		UserFeedItem item = new UserFeedItem((JSONObject)adapter.getItem(index));
		AGFragmentActivity parent = (AGFragmentActivity) getActivity();
		// Playback is paused before the video app starts.
		parent.pauseIfPlaying();
		Intent youtubeIntent = Utilities.getYouTubeSearchIntent(parent, item.getYouTubeID());
		// Starting the activity can fail when no app handles the intent; the user then sees a
		// toast.
		try {
			startActivity(youtubeIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(parent, "Sorry, couldn't launch the YouTube application", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the Facebook access token to the service, which links the account; the reply comes
	 * back with code 3 and the feed is then fetched again.
	 */
	private void linkFacebook(String accessToken) {
		HttpPost httppost = new HttpPost(AccountInfo.getCommunityQueryUrl(false));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
		nameValuePairs.add(new BasicNameValuePair("linkFB", accessToken));
		try {
			// If the form cannot be encoded, no request is sent and no link reply arrives.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			new JSONThread(httppost, HandlerMsgLinkFB, handler).start();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listens to Facebook sign-in started from the feed or the own profile.
	 */
	class FacebookDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			linkFacebook(AccountInfo.getFacebook().getAccessToken());
		}

		public void onFacebookError(FacebookError e) {
			showFacebookProblem(R.string.fb_facebook_error);
		}

		public void onError(DialogError e) {
			showFacebookProblem(R.string.fb_error);
		}

		/**
		 * A cancelled sign-in shows nothing.
		 */
		public void onCancel() {
		}

		private void showFacebookProblem(int msgRes) {
			// The dialog can finish after the fragment has left its activity, when getActivity()
			// is null.
			if (getActivity() != null)
				Toast.makeText(getActivity(), msgRes, Toast.LENGTH_LONG).show();
		}
	}
}
