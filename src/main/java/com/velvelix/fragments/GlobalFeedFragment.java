/*
 * Shows a feed of songs played by users in a pull-to-refresh list, in one of three modes (simple,
 * geo, rec) chosen by buttons above it. fetchFeed sends a query carrying maxID, location, version
 * and mode on a JSONThread, and the reply comes back through handler to loadFeed. loadFeed merges
 * it into serverJSON, moves maxID on, builds or extends the adapter and wires up the list. A tap
 * or long press on a row opens a context menu for viewing the profile, liking, following, looking
 * up the artist and playing on YouTube. Like and follow post to the server and change the row's
 * JSON at once, without waiting for the reply. serverJSON outlives the view, so a recreated view
 * is rebuilt from it instead of fetched again.
 */
package com.velvelix.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvelix.AG;
import com.velvelix.AGFragmentActivity;
import com.velvelix.AGMenu;
import com.velvelix.AccountInfo;
import com.velvelix.JSONThread;
import com.velvelix.R;
import com.velvelix.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalFeedFragment extends AGContentFragment {
	/**
	 * Sent with every fetch as the "ver" query parameter.
	 */
	private static int FEED_VERSION = 1;
	
	/**
	 * Message codes for JSONThread replies; the handler only loads the feed for fetchMsg, which
	 * starts at HandlerMsgFetch, so like and follow replies are ignored.
	 */
	private static final int HandlerMsgFetch = 0;
	private static final int HandlerMsgAction = 1;
	/**
	 * Moved on by 2 (past HandlerMsgAction) at each mode switch, so replies to fetches of an
	 * earlier mode are ignored.
	 */
	private int fetchMsg = HandlerMsgFetch;

	/**
	 * Context menu item IDs, added in onCreateContextMenu and dispatched in onContextItemSelected.
	 */
	private static final int MENU_LIKE_SONG = 100;
	private static final int MENU_UNLIKE_SONG = 101;
	private static final int MENU_FOLLOW_USER = 102;
	private static final int MENU_UNFOLLOW_USER = 103;
	private static final int MENU_SEE_PROFILE = 104;
	private static final int MENU_LOOKUP_ARTIST = 105;
	private static final int MENU_LOOKUP_SONG = 106;

	/**
	 * Sent as the "mode" query parameter and compared in configureModeButtons to pick the
	 * highlighted button.
	 */
	private static final String MODE_SIMPLE = "simple";
	private static final String MODE_REC = "rec";
	private static final String MODE_GEO = "geo";

	private GlobalFeedAdapter adapter = null;
	/**
	 * Sent as getGlobalFeed on each fetch and taken from the merged reply, and set back to 0 on a
	 * mode switch or in onDestroy.
	 */
	private long maxID = 0;
	private String mode = null;
	/**
	 * Accumulated replies; while null, onCreateView shows the throbber and onActivityCreated
	 * fetches instead of rebuilding.
	 */
	private JSONObject serverJSON = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater,container,savedInstanceState);
		

		if(serverJSON == null)
			setContentView(R.layout.throbber);
		else
			setContentView(R.layout.global_feed);

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A feed kept from an earlier view is shown again without a network round trip.
		if(serverJSON != null) {
			// Invalidate adapter since context has changed
			adapter = null;
			loadFeed(serverJSON);
		}
		else {
			// Logged-out users start in simple mode, since the rec button is hidden for them in
			// configureModeButtons.
			if(AccountInfo.IsUserLoggedIn())
				mode = MODE_REC;
			else
				mode = MODE_SIMPLE;
			
			fetchFeed();
		}
	}
	
	@Override
	public void onDestroy() {
		// Drops pending album-art loads that would post to this adapter's handler.
		if(adapter != null)
			AG.getInstance().getImageLoader().removeRequestsForHandler(adapter.artHandler);

		// Cleared so that a later onActivityCreated on this instance fetches afresh instead of
		// reusing the old feed.
		mode = null;
		serverJSON = null;
		maxID = 0;
		
		super.onDestroy();
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies that arrive while isActive is false are dropped.
			if(!isActive) return;
			
			// For example, after two mode switches fetchMsg is 4, so a late reply tagged 2 from
			// the first mode is dropped.
			if(msg.what == fetchMsg)
				loadFeed((JSONObject)msg.obj);
		}
	};
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Removed first so that repeated prepare calls never add the item twice.
		menu.removeItem(AGMenu.MENU_REFRESH_GLOBAL_FEED);

		final AGFragmentActivity parent = (AGFragmentActivity) getActivity();
		// Refresh is offered only while the player is collapsed and the view pager is showing.
		if(!parent.isPlayerExpanded() && parent.isViewPagerVisible())
			menu.add(0, AGMenu.MENU_REFRESH_GLOBAL_FEED, 0, "Refresh").setIcon(R.drawable.ic_menu_refresh);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch(item.getItemId()) {
		case AGMenu.MENU_REFRESH_GLOBAL_FEED:
			fetchFeed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Row 0 is the list header, so list position 3 maps to adapter item 2.
		final int pos = info.position - 1; if(pos < 0) return; // Skip header

		final GlobalFeedItem item = new GlobalFeedItem((JSONObject)adapter.getItem(pos));
		final String song = item.getSong();
		final String artist = item.getArtist();
		final String user = item.getUsername();
		
		menu.setHeaderTitle(song + " - " + artist);
		menu.add(0, MENU_SEE_PROFILE, 0, "View " + user + "'s Profile");

		if(!item.isLikedByViewer())
			menu.add(0, MENU_LIKE_SONG, 0, "Like this song");
		else
			menu.add(0, MENU_UNLIKE_SONG, 0, "Unlike this song");

		if(!item.isFollowedByViewer())
			menu.add(0, MENU_FOLLOW_USER, 0, "Follow '" + user + "'");
		else
			menu.add(0, MENU_UNFOLLOW_USER, 0, "Unfollow '" + user + "'");
		
		// lookup artist
		menu.add(0, MENU_LOOKUP_ARTIST, 0, "Lookup '" + artist + "'");
		
		// play song on youtube if applicable
		if(item.getYouTubeID().length() > 0)
			menu.add(0, MENU_LOOKUP_SONG, 0, "Play '" + song + "'");
		

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final int pos = info.position - 1; if(pos < 0) return super.onContextItemSelected(item); // Skip header

		switch(item.getItemId()) {
		case MENU_LIKE_SONG:
		case MENU_UNLIKE_SONG:
			// The long-pressed row's own views are passed so that they update in place.
			final ImageView heartImg = (ImageView)info.targetView.findViewById(R.id.heart);
			final TextView numLikesView = (TextView)info.targetView.findViewById(R.id.numLikes);
			toggleLike(heartImg, numLikesView, pos);
			return true;
		case MENU_FOLLOW_USER:
			// Declared here and reused by the unfollow case, because switch cases share one scope.
			View followView = info.targetView.findViewById(R.id.isFollowed);
			handleFollow(followView, pos);
			return true;
		case MENU_UNFOLLOW_USER:
			followView = info.targetView.findViewById(R.id.isFollowed);
			handleUnfollow(followView, pos);
			return true;
		case MENU_SEE_PROFILE:
			showUserProfile(pos);
			return true;
		case MENU_LOOKUP_ARTIST:
			GlobalFeedItem feedItem = new GlobalFeedItem((JSONObject)adapter.getItem(pos));
			Intent wikiIntent = Utilities.getWikipediaSearchIntent(feedItem.getArtist());
			startActivity(wikiIntent);
			return true;
		case MENU_LOOKUP_SONG:
			showYouTubeVideo(pos);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	public void showYouTubeVideo(int pos) {
		GlobalFeedItem feedItem = new GlobalFeedItem((JSONObject)adapter.getItem(pos));
		AGFragmentActivity parent = (AGFragmentActivity) getActivity();
		// Playback is paused before the external video starts.
		parent.pauseIfPlaying();
		
		Intent youtubeIntent = Utilities.getYouTubeSearchIntent(parent, feedItem.getYouTubeID());
		// If no activity can handle the intent, the exception is logged and a toast is shown
		// instead.
		try {
			startActivity(youtubeIntent);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Toast.makeText(parent, "Sorry, couldn't launch the YouTube application", Toast.LENGTH_SHORT).show();
		}
	}

	public void showUserProfile(int pos) {
		GlobalFeedItem feedItem = new GlobalFeedItem((JSONObject)adapter.getItem(pos));
		Bundle arguments = new Bundle();
		arguments.putInt("com.velvelix.extra.USER_ID", feedItem.getUserID());
		
		Utilities.launchFragment(getActivity(), UserProfileFragment.class,
			R.string.title_profile, null, arguments, true, false);
	}

	public void handleUnfollow(View followView, int pos) {
		GlobalFeedItem feedItem = new GlobalFeedItem((JSONObject)adapter.getItem(pos));
		
		// doActionForItem returns true as soon as the request is started, so the follow state
		// changes before the server answers.
		if(doActionForItem(feedItem.getPlayID(),"unfollow")) {
			feedItem.updateIsFollowed(false);
			
			// With a row view only the follow indicator is toggled; without one the whole list is
			// redrawn.
			if(followView != null)
				followView.setVisibility(View.GONE);
			else
				adapter.notifyDataSetChanged();
		}
	}

	public void handleFollow(View followView, int pos) {
		GlobalFeedItem feedItem = new GlobalFeedItem((JSONObject)adapter.getItem(pos));
		
		if(doActionForItem(feedItem.getPlayID(),"follow")) {
			feedItem.updateIsFollowed(true);
			
			if(followView != null)
				followView.setVisibility(View.VISIBLE);
			else
				adapter.notifyDataSetChanged();
		}
	}

	public void toggleLike(ImageView heartImg, TextView numLikesView, int pos) {
		GlobalFeedItem feedItem = new GlobalFeedItem((JSONObject)adapter.getItem(pos));
		boolean newLiked;
		boolean isLiked = feedItem.isLikedByViewer();

		if(isLiked) {
			newLiked = false;
		}
		else {
			newLiked = true;
		}

		// The action sent matches the current state, and newLiked is its opposite.
		String action = isLiked ? "unlike" : "like";
		
		if(doActionForItem(feedItem.getPlayID(),action)) {
			// The count moves by one, so liking at 4 likes shows 5 and unliking at 4 shows 3.
			feedItem.updateIsLiked(newLiked);
			
			// Both views are needed for an in-place update; otherwise the whole list is redrawn.
			if(heartImg != null && numLikesView != null) {
				if(newLiked)
					heartImg.setImageResource(R.drawable.heart_red);
				else
					heartImg.setImageResource(R.drawable.heart_grey);
				numLikesView.setText(String.valueOf(feedItem.getNumLikes()));
			}
			else
				adapter.notifyDataSetChanged();
		}
	}
	
	private boolean doActionForItem(long playID, String action) {
		boolean result;
		
		// When logged out nothing is sent, and false tells the callers to leave the item
		// unchanged.
		if(!AccountInfo.IsUserLoggedIn()) {
			// Prompt to login and restart splash screen
			Utilities.CheckAndRestartSplash(getActivity());
			result = false;
		}
		else {
			// The form carries the nonce, play ID and action, and the reply is tagged
			// HandlerMsgAction, which handler ignores.
			final HttpPost post = new HttpPost(AccountInfo.getCommunityQueryUrl(false));
			final List<NameValuePair> vars = new ArrayList<NameValuePair>(3);
			vars.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
			vars.add(new BasicNameValuePair("globalPlayID", Long.toString(playID)));
			vars.add(new BasicNameValuePair("action", action));
	
			try {
				post.setEntity(new UrlEncodedFormEntity(vars));
				new JSONThread(post,HandlerMsgAction,handler).start();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Every logged-in path returns true before any reply arrives.
			result = true;
		}
		
		return result;
	}

	private void fetchFeed() {
		// With maxID 0 and mode rec the query ends in getGlobalFeed=0&loc=...&ver=1&mode=rec, and
		// the reply is tagged with the current fetchMsg.
		final String query = AccountInfo.getCommunityQueryUrl(false) +
			"getGlobalFeed=" + maxID +
			"&loc=" + URLEncoder.encode(AG.getInstance().getConfig().getLocation()) +
			"&ver=" + GlobalFeedFragment.FEED_VERSION +
			"&mode=" + mode;
		new JSONThread(query, fetchMsg, handler, false).start();
	}
	
	private void loadFeed(JSONObject json) {
		// A null reply or a permissions failure shows a connection message and leaves the current
		// list in place, ending its pull-to-refresh spinner.
		if(json == null || Utilities.checkForInvalidPerms(json, null, false)) {
			Utilities.showConnectionProblem(getActivity());
			PullToRefreshListView lv = (PullToRefreshListView)rootView.findViewById(R.id.itemList);
			if(lv != null)
				lv.onRefreshComplete();
		}
		else {
			try {
				// merge with any previous server JSON
				if(serverJSON == null)
					serverJSON = json;
				else
					serverJSON = Utilities.mergeWithServerJSON(serverJSON, json, "maxID");
				
				final JSONArray arr = serverJSON.getJSONArray("items");
				// maxID moves only when the reply reports items, so an empty reply leaves the next
				// refresh asking from the same point.
				final int numItems = serverJSON.optInt("numItems", 0);
				if(numItems > 0)
					maxID = serverJSON.getLong("maxID");

				// The first good load builds the adapter and swaps the throbber for the list
				// layout, and later loads hand the items array to the existing adapter.
				if(adapter == null) {
					adapter = new GlobalFeedAdapter(this, arr);
					setContentView(R.layout.global_feed);
				}
				else {
					adapter.addObjects(arr, false);
				}
				
				// The list exists only in the global_feed layout, so it is looked up after any
				// setContentView above.
				PullToRefreshListView lv = (PullToRefreshListView)rootView.findViewById(R.id.itemList);
	
				configureModeButtons();
				
				// Pulling down fetches again with the current maxID and mode.
				lv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						fetchFeed();
					}
				});
				
				lv.setAdapter(adapter);
				lv.setFastScrollEnabled(true);
				registerForContextMenu(lv);				
				
				// A plain tap opens the same context menu as a long press.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
						if(view != null)
							view.showContextMenu();
					}
				});
				
				// Ends the pull-to-refresh spinner once the list is filled.
				lv.onRefreshComplete();
			}
			catch(JSONException ex) {
				ex.printStackTrace();
				// try reload the list to get it working properly
				Utilities.showHttpProblem(getActivity(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setContentView(R.layout.throbber);
						fetchFeed();
					}
				});
			}			
		}
	}

	/**
	 * Attaches the mode handlers, hides rec for logged-out users, and highlights the current mode;
	 * any mode other than geo or rec highlights simple.
	 */
	private void configureModeButtons() {
		TextView simpleButton = (TextView)rootView.findViewById(R.id.simple);
		
		simpleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setModeAndRefresh(MODE_SIMPLE);
			}
		});
		
		TextView geoButton = (TextView)rootView.findViewById(R.id.geo);

		geoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setModeAndRefresh(MODE_GEO);
			}
		});

		TextView recButton = (TextView)rootView.findViewById(R.id.rec);

		recButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setModeAndRefresh(MODE_REC);
			}
		});
		
		if(!AccountInfo.IsUserLoggedIn())
			recButton.setVisibility(View.GONE);
		
		if(mode.equals(MODE_GEO)) {
			geoButton.setTextColor(Color.BLACK);
			geoButton.setBackgroundColor(0xfffffccf);
		}
		else if(mode.equals(MODE_REC)) {
			recButton.setTextColor(Color.BLACK);
			recButton.setBackgroundColor(0xfffffccf);
		}
		else {
			simpleButton.setTextColor(Color.BLACK);
			simpleButton.setBackgroundColor(0xfffffccf);
		}		
	}
	
	protected void setModeAndRefresh(String newMode) {
		// Picking the mode already shown does nothing.
		if(newMode.equals(mode)) return;
		
		mode = newMode;
		// The feed starts over: stale replies are ignored, maxID and serverJSON are cleared, and a
		// null adapter makes loadFeed build a new one and restore the list layout.
		fetchMsg += 2;
		maxID = 0;
		serverJSON = null;
		setContentView(R.layout.throbber);
		
		adapter = null;
		fetchFeed();
	}
}
