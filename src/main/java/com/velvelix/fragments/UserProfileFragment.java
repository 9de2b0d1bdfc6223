/*
 * Shows one user's profile: a header with picture, follow controls, stats and a favourite song,
 * above a list of that user's events. onCreate picks the target userID from the arguments and
 * marks the signed-in user's own profile as isSelf. fetchFeed then requests that profile. loadFeed
 * either shows the blocked layout or builds the adapter and attaches the header from
 * getProfileHeader. sendProfileAction posts follow, unfollow and allowBrowse with no reply
 * handler, and doActionForItem posts per-item actions.
 */
package com.velvelix.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvelix.AG;
import com.velvelix.AGFragmentActivity;
import com.velvelix.AccountInfo;
import com.velvelix.JSONThread;
import com.velvelix.R;
import com.velvelix.Utilities;
import com.facebook.android.Facebook;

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

public class UserProfileFragment extends UserEventsFragment {
	
	public static String FRAGTAG = "userprofile";

	private int userID = 0;
	/**
	 * Stays false unless onCreate finds that the profile is the signed-in user's.
	 */
	private boolean isSelf;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Bundle.getInt returns 0 when the key is absent.
			userID = args.getInt("com.velvelix.extra.USER_ID");
		}
		// Both 0 and the user's own ID mean "my profile"; with no arguments, userID becomes
		// AccountInfo.getUserID() and isSelf is true.
		if (userID == AccountInfo.getUserID() || userID == 0) {
			userID = AccountInfo.getUserID();
			isSelf = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (adapter == null) {
			setContentView(R.layout.throbber);
		} else {
			setContentView(R.layout.profile);
		}		
		return rootView;
	}

	protected void fetchFeed(boolean showThrobber) {
		// Always shows the throbber, whatever showThrobber says, and refetches the whole profile;
		// unlike the feed, no time is sent.
		setContentView(R.layout.throbber);
		// For userID 42 the appended part reads getProfile=42&ver= followed by FEED_VERSION.
		String fetchURL = AccountInfo.getCommunityQueryUrl(false) + "getProfile=" + userID + "&ver=" + FEED_VERSION;
		new JSONThread(fetchURL, HandlerMsgFetch, handler, false).start();
	}
	
	protected void loadFeed(JSONObject json) {
		// Assigned before the null check, so a failed fetch leaves serverJSON null.
		serverJSON = json;
		if (json == null) {
			Utilities.showConnectionProblem(getActivity());
		} else {
			if (Utilities.checkForInvalidPerms(json, getActivity(), true)) {
				return;
			}
			JSONArray itemsArray;
			try {
				String nickname = json.optString("nickname", "");
				// The blocked layout is only for other users' profiles; on the user's own profile
				// the header offers the allow block instead.
				if (!isSelf && json.optBoolean("disallowed", false)) {
					/* browse profiles disallowed */
					setContentView(R.layout.profile_blocked);
					TextView nickView = (TextView)rootView.findViewById(R.id.nickname);
					nickView.setText(nickname);
				} else {
					setContentView(R.layout.profile);
					itemsArray = json.getJSONArray("events");
					// Each load builds a fresh adapter and replaces the previous one.
					adapter = new UserFeedAdapter(this, itemsArray);
	
					ListView lv = (ListView)rootView.findViewById(R.id.profileList);
					lv.setFastScrollEnabled(true);
					// The header is built after the adapter because getProfileHeader reads
					// adapter.artHandler and adapter.getCount().
					View headerView = getProfileHeader(json);
					// The header is added before setAdapter, which older ListView versions
					// require.
					lv.addHeaderView(headerView);
					registerForContextMenu(lv);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
								long id) {
							if (null != arg1) {
								arg1.showContextMenu();
							}
						}
					});
					lv.setAdapter(adapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Utilities.showHttpProblem(getActivity(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Retry repeats the whole profile fetch.
						fetchFeed(true);
					}
				});
			}
		}
	}
	
	private View getProfileHeader(JSONObject json) {
		LayoutInflater vi = getActivity().getLayoutInflater();
		final View headerView = vi.inflate(R.layout.profile_feed_header, null);

		String profileUrl = json.optString("profilePic", "");
		ImageView profilePic = (ImageView)headerView.findViewById(R.id.profilePic);
		// An empty picture URL leaves the layout's default image.
		if (profileUrl.length() > 0) {
			AG.getInstance().getImageLoader().loadImage(getActivity(), profilePic, null, profileUrl, adapter.artHandler, true, false, true);
		}
		
		if (isSelf && !AccountInfo.HasLinkedFB()) {
			// on the user's own profile, tapping the picture links Facebook
			profilePic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Facebook fb = AccountInfo.getFacebook();
					fb.authorize(getActivity(), new String[]{"email"}, new FacebookDialogListener());
				}
			});
		}

		TextView nickname = (TextView)headerView.findViewById(R.id.nickname);
		nickname.setText(json.optString("nickname", ""));
		
		final boolean browseDisallowed = json.optBoolean("disallowed", false);
		// Only the user's own profile, when browsing is disallowed, shows the allow block; tapping
		// allow sends "allowBrowse" and hides the block without waiting for a reply.
		if (isSelf && browseDisallowed) {
			headerView.findViewById(R.id.allowBrowseBlock).setVisibility(View.VISIBLE);
			View allowButton = headerView.findViewById(R.id.allowButton);
			allowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendProfileAction("allowBrowse");
					headerView.findViewById(R.id.allowBrowseBlock).setVisibility(View.GONE);
				}
			});
		}
		
		
		final View followButton = headerView.findViewById(R.id.followButton);
		final View unfollowButton = headerView.findViewById(R.id.unfollowButton);
		// Click handlers are attached only for other users; the buttons swap at once, before the
		// server replies.
		if (!isSelf) {
			followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendProfileAction("follow");
					followButton.setVisibility(View.GONE);
					unfollowButton.setVisibility(View.VISIBLE);
				}
			});
	
			unfollowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendProfileAction("unfollow");
					followButton.setVisibility(View.VISIBLE);
					unfollowButton.setVisibility(View.GONE);
				}
			});
		}
		
		// Own profile hides both buttons; otherwise "isFollowed" picks which one starts visible.
		if (isSelf) {
			followButton.setVisibility(View.GONE);
			unfollowButton.setVisibility(View.GONE);
		} else {
			if (json.optBoolean("isFollowed", false)) {
				followButton.setVisibility(View.GONE);
				unfollowButton.setVisibility(View.VISIBLE);
			} else {				
				followButton.setVisibility(View.VISIBLE);
				unfollowButton.setVisibility(View.GONE);
			}
		}
		
		TextView lastSeen = (TextView)headerView.findViewById(R.id.lastSeen);
		if (!isSelf) {
			// Seconds since the epoch; a missing "lastSeen" defaults to now, giving an elapsed
			// period of zero.
			int currTime = (int)(System.currentTimeMillis() / 1000);
			int lastSeenTime = json.optInt("lastSeen", currTime);
			lastSeen.setText(getString(R.string.last_seen) + Utilities.getElapsedPeriodString(currTime, lastSeenTime));
		} else {
			lastSeen.setVisibility(View.GONE);
		}
		
		View compatBlock = headerView.findViewById(R.id.compatBlock);
		int sim = json.optInt("sim", 0);
		// Own profile or a sim of 0 or less hides the block; a sim of 73 shows the compat text
		// followed by "73%" and sets the bar's progress to 73.
		if (isSelf || sim <= 0) {
			compatBlock.setVisibility(View.GONE);
		} else {
			TextView compat = (TextView)headerView.findViewById(R.id.compatPercent);
			compat.setText(getString(R.string.music_compat) + String.valueOf(sim) + "%");
			ProgressBar compatBar = (ProgressBar)headerView.findViewById(R.id.compatBar);
			compatBar.setProgress(sim);
		}
		
		// Kept as a string so it can be passed straight into the num_songs format.
		final String numSongs = json.optString("numSongs", "");
		int numLikes = json.optInt("numLikes", 0);
		int numFollowers = json.optInt("numFollowers", 0);
		int numFollowed = json.optInt("numFollowed", 0);

		if (adapter.getCount() == 0) {
			if (isSelf) {
				headerView.findViewById(R.id.noActivitySelf).setVisibility(View.VISIBLE);
			} else {
				headerView.findViewById(R.id.noActivity).setVisibility(View.VISIBLE);
			}
		}
		
		// Only the exact string "0" hides the stats block; "" or "12" go to the else branch, and
		// the length check keeps parseInt to one-character strings.
		if (numSongs.length() == 1 && Integer.parseInt(numSongs) == 0) {
			headerView.findViewById(R.id.quickInfoBlock).setVisibility(View.GONE);
		} else {
			TextView numSongsView = (TextView)headerView.findViewById(R.id.numSongs);
			numSongsView.setText(String.format(getString(R.string.num_songs), numSongs));
			TextView numLikesView = (TextView)headerView.findViewById(R.id.numLikes);
			numLikesView.setText(String.format(getString(R.string.num_likes), numLikes));
			TextView numFollowersView = (TextView)headerView.findViewById(R.id.numFollowers);
			numFollowersView.setText(String.format(getString(R.string.num_followers), numFollowers));
			TextView numFollowedView = (TextView)headerView.findViewById(R.id.numFollowed);
			numFollowedView.setText(String.format(getString(R.string.num_followed), numFollowed));
			String faveGenre = json.optString("faveGenre", "");
			if (faveGenre.length() == 0) {
				headerView.findViewById(R.id.faveGenreBlock).setVisibility(View.GONE);
			} else {
				TextView faveGenreView = (TextView)headerView.findViewById(R.id.faveGenre);
				faveGenreView.setText(String.format(getString(R.string.fave_genre), faveGenre));
			}
			View hotSongBlock = headerView.findViewById(R.id.songBlock);
			try {
				// A missing "hotSong" array throws and the catch hides the song block.
				JSONArray hotSong = json.getJSONArray("hotSong");
				// Expected order is song, artist, art link, then an optional YouTube ID; fewer
				// than 3 entries hides the block, and a YouTube ID is read only when there are
				// exactly 4.
				if (hotSong.length() < 3) {
					hotSongBlock.setVisibility(View.GONE);
				} else {
					String songName = (String)hotSong.get(0);
					String artistName = (String)hotSong.get(1);
					String artLink = (String)hotSong.get(2);
					String youtubeID = null;
					if (hotSong.length() == 4) {
						youtubeID = (String)hotSong.get(3);
					}

					TextView songNameView = (TextView)headerView.findViewById(R.id.songName);
					songNameView.setText(songName);
					TextView artistNameView = (TextView)headerView.findViewById(R.id.artistName);
					artistNameView.setText(artistName);
					
					ImageView albumArt = (ImageView)headerView.findViewById(R.id.albumArt);
					// An empty art link clears the view's tag and shows the bundled default art.
					if (artLink.length() == 0) {
						albumArt.setTag(null);
						albumArt.setImageResource(R.drawable.default_album_art_large);
					} else {
						String url = Utilities.getArtLink(artLink, 80);
						AG.getInstance().getImageLoader().loadImage(getActivity(), albumArt, null, url, adapter.artHandler, true, false);
					}

					View youtubeBlock = headerView.findViewById(R.id.youtubeBlock);
					// Without a YouTube ID the block gets no click handler.
					if (youtubeID != null) {
						final String s = youtubeID;
						youtubeBlock.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								AGFragmentActivity parent = (AGFragmentActivity) getActivity();
								// Playback is paused before the YouTube search is launched.
								parent.pauseIfPlaying();
								Intent i = Utilities.getYouTubeSearchIntent(parent, s);
		
								try {
									// startActivity throws when no app can handle the intent; the
									// catch shows a toast instead.
									startActivity(i);
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(parent, "Sorry, couldn't launch the YouTube application", Toast.LENGTH_SHORT).show();
								}		
							}
						});
					}

				}
			} catch (JSONException e) {
				hotSongBlock.setVisibility(View.GONE);
				e.printStackTrace();
			}
		}

		return headerView;
	}
	
	/**
	 * Posts the nonce plus one field named by the action and valued with the profile's userID; for
	 * example, "follow" with userID 42 sends follow=42. The JSONThread gets message 0 and no
	 * handler.
	 */
	public void sendProfileAction(String action) {
    	HttpPost httppost = new HttpPost(AccountInfo.getCommunityQueryUrl(false));
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
    	nameValuePairs.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
    	nameValuePairs.add(new BasicNameValuePair(action, String.valueOf(userID)));
    	
    	try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			new JSONThread(httppost, 0, null).start();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	boolean allowUnfollowInMenu() {
		// The unfollow entry is not offered in item menus here; follow state is handled by the
		// header buttons.
		return false;
	}

	@Override
	int getPrimaryID() {
		// The profile owner's ID, resolved in onCreate.
		return userID;
	}
	
	@Override
	boolean hasHeader() {
		return true;
	}
	
	
	/**
	 * The userID parameter shadows the field, so feedUserID comes from the item and not from the
	 * profile being viewed. Otherwise this works like the feed fragment's version: false with a
	 * splash check when logged out, and true after posting.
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
