/*
 * Shows the signed-in user's activity feed, built from JSON fetched from the community query URL
 * and grown one reply at a time. fetchFeed starts a JSONThread that reports back through handler
 * with HandlerMsgFetch. loadFeed takes a parsed reply, merges it into serverJSON, and stores the
 * reply's time in lastTime for the next request. It then either shows the no-followers screen or
 * fills and rebinds the pull-to-refresh list. doActionForItem posts per-item actions, whose
 * replies come back through the same handler with HandlerMsgAction.
 */
package com.velvelix.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedFragment extends UserEventsFragment {
	
	public static String FRAGTAG = "userfeed";
	
	/**
	 * Time from the last reply that carried items; 0 makes the next request send lastTime=0.
	 */
	private long lastTime = 0;
	/**
	 * Follow counts read from the merged feed; when both are 0, loadFeed shows the no-followers
	 * layout instead of the list.
	 */
	private int numAGFollowed = 0, numFBFollowed = 0;
	
	/**
	 * Swaps in the no-friends layout. Without a linked Facebook account, the connect button starts
	 * authorisation asking for the email permission. With one, the link section is hidden and the
	 * invite button opens a "feed" dialog whose callbacks do nothing.
	 */
	private void showNoFollowers() {
		setContentView(R.layout.user_feed_nofriends);
		if (!AccountInfo.HasLinkedFB()) {
			final ImageButton fbButton = (ImageButton)rootView.findViewById(R.id.fbConnectButton);
			fbButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Facebook fb = AccountInfo.getFacebook();
					fb.authorize(getActivity(), new String[]{"email"}, new FacebookDialogListener());
				}
			});
		} else {
			rootView.findViewById(R.id.linkToFacebook).setVisibility(View.GONE);
			rootView.findViewById(R.id.inviteFromFacebook).setVisibility(View.VISIBLE);
			View inviteFriends = rootView.findViewById(R.id.doFBInvite);
			inviteFriends.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Facebook fb = AccountInfo.getFacebook();
					fb.dialog(getActivity(), "feed", new Facebook.DialogListener() {
						public void onComplete(Bundle values) { }
						public void onFacebookError(FacebookError e) { }
						public void onError(DialogError e) { }
						public void onCancel() { }
					});
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A null serverJSON means no reply has been loaded yet, so the throbber is shown until
		// loadFeed replaces it.
		if (serverJSON == null) {
			setContentView(R.layout.throbber);
		} else {
			setContentView(R.layout.user_feed);
		}		
		return rootView;
	}

	protected void fetchFeed(boolean showThrobber) {
		// Only a full reload resets the time; a pull-to-refresh passes false and keeps the last
		// recorded time.
		if (showThrobber) {
			lastTime = 0;
		}
		Facebook fb = AccountInfo.getFacebook();
		// "0" only when the account has no linked Facebook and no valid session; a linked account
		// always sends "1", even with an expired session.
		String fbValid = (!AccountInfo.HasLinkedFB() && !fb.isSessionValid()) ? "0" : "1";
		// With lastTime 0 and fbValid "1", the appended part reads
		// userFeed=1&lastTime=0&fbLoggedIn=1&ver= followed by FEED_VERSION.
		String fetchURL = AccountInfo.getCommunityQueryUrl(false) + "userFeed=1&lastTime=" + lastTime + "&fbLoggedIn=" + fbValid + "&ver=" + FEED_VERSION;
		new JSONThread(fetchURL, HandlerMsgFetch, handler, false).start();
	}
	
	protected void loadFeed(JSONObject json) {
		if (json == null) {
			Utilities.showConnectionProblem(getActivity());
			// A failed pull-to-refresh ends its spinner.
			PullToRefreshListView lv = (PullToRefreshListView)rootView.findViewById(R.id.itemList);
			if (lv != null)
				lv.onRefreshComplete();
		} else {
			// When the helper reports true, this reply is dropped and the screen is left as it is.
			if (Utilities.checkForInvalidPerms(json, getActivity(), true)) {
				return;
			}
			if (serverJSON == null) {
				serverJSON = json;
			} else {
				// append the new feed items to the existing feed
				serverJSON = Utilities.mergeWithServerJSON(serverJSON, json, "time");
			}
			try {
				// Counts and items come from the merged serverJSON, not from the reply alone.
				numAGFollowed = serverJSON.optInt("numAGFollowed", 0);
				numFBFollowed = serverJSON.optInt("numFBFollowed", 0);
				final int numItems = serverJSON.optInt("numItems", 0);
				// A missing "items" array throws JSONException, which leads to the retry dialog
				// below.
				JSONArray itemsArray = serverJSON.getJSONArray("items");
				// keep the feed's time; it is sent as lastTime on the next fetch
				if (numItems > 0) {
					// An empty reply (numItems 0) leaves lastTime unchanged.
					lastTime = serverJSON.optLong("time", 0);
				}
				
				if (numAGFollowed == 0 && numFBFollowed == 0) {
					showNoFollowers();
				} else {
					// The first reply with followers creates the adapter and swaps in the feed
					// layout; later replies hand the merged items array to the existing adapter.
					if (adapter == null) {
						adapter = new UserFeedAdapter(this, itemsArray);
						setContentView(R.layout.user_feed);
					} else {
						adapter.addObjects(itemsArray, false);
					}
					
					if (adapter.getCount() == 0) {
						rootView.findViewById(R.id.noItems).setVisibility(View.VISIBLE);
					} else {
						rootView.findViewById(R.id.noItems).setVisibility(View.GONE);
					}
					
					View fbHeader = rootView.findViewById(R.id.fbLoginHeader);
					TextView loginButton = (TextView) rootView.findViewById(R.id.doFBConnect);
					loginButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Facebook fb = AccountInfo.getFacebook();
							fb.authorize(getActivity(), new String[]{"email"}, new FacebookDialogListener());
						}
					});
					// The Facebook header is shown with "link" text when no account is linked, and
					// with "sign in" text when linked but the session is invalid; otherwise it
					// keeps the layout's visibility.
					if (!AccountInfo.HasLinkedFB()) {
						fbHeader.setVisibility(View.VISIBLE);
						loginButton.setText(R.string.user_feed_linkFB);
					} else {
						if (!AccountInfo.getFacebook().isSessionValid()) {
							fbHeader.setVisibility(View.VISIBLE);
							loginButton.setText(R.string.user_feed_signinFB);
						}
					}
	
					PullToRefreshListView lv = (PullToRefreshListView)rootView.findViewById(R.id.itemList);
		    		// A pull calls fetchFeed(false), so the request carries the stored lastTime.
		    		lv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
		    		    public void onRefresh() {
		    		    	fetchFeed(false);
		    		    }
		    		});
					lv.setFastScrollEnabled(true);
					registerForContextMenu(lv);
					// A tap on a row opens the context menu registered for the list just above.
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
								long id) {
							if (null != arg1) {
								arg1.showContextMenu();
							}
						}
					});
					lv.setAdapter(adapter);
					// Ends any refresh spinner still running from a pull.
					lv.onRefreshComplete();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Retry shows the throbber and refetches with lastTime reset to 0.
				Utilities.showHttpProblem(getActivity(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
            			setContentView(R.layout.throbber);
            			fetchFeed(true);						
					}
				});
			}
		}
	}

	@Override
	boolean allowUnfollowInMenu() {
		return true;
	}

	@Override
	int getPrimaryID() {
		return 0;
	}
	
	@Override
	boolean hasHeader() {
		return true;
	}
	
	/**
	 * When no user is logged in, the splash check runs and false is returned. Otherwise a form
	 * with the nonce, eventID, feedUserID and action is posted, and true is returned.
	 */
	protected boolean doActionForItem(long eventID, int userID, String action) {
		boolean ret = true;
		if (AccountInfo.IsUserLoggedIn() == false) {
			Utilities.CheckAndRestartSplash(getActivity());
			ret = false;
		} else {
	    	HttpPost httppost = new HttpPost(AccountInfo.getCommunityQueryUrl(false));
	    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	    	nameValuePairs.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
	    	nameValuePairs.add(new BasicNameValuePair("eventID", Long.toString(eventID)));
	    	nameValuePairs.add(new BasicNameValuePair("feedUserID", Integer.toString(userID)));
	    	nameValuePairs.add(new BasicNameValuePair("action", action));
	
	    	try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				new JSONThread(httppost, HandlerMsgAction, handler).start();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
    	
		return ret;
	}
}
