/*
 * Hosts an inline music player inside a SlidingDrawer. The collapsed bar shows a title, a
 * remaining-time clock and a thumbnail; the expanded view adds transport, shuffle/repeat,
 * auto-mode, like/dislike and sharing controls. A single static IPlayer, set through Initialize,
 * is the source of truth: clicks call into it, and a self-rescheduling Handler message reads its
 * PlayerState about once per second while playback runs, pushing changes into the views through
 * updatePlayerUI. The fragment attaches in onResume, registering a broadcast receiver that can
 * restart polling or show toasts, and detaches in onPause, which stops polling and unregisters.
 * Drawer state and actions-bar visibility persist in SharedPreferences.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.velvelix.AG;
import com.velvelix.AGFragmentActivity;
import com.velvelix.AGMenu;
import com.velvelix.AGPlayer;
import com.velvelix.AccountInfo;
import com.velvelix.AddonExplorer;
import com.velvelix.IPlayer;
import com.velvelix.ImageLoader;
import com.velvelix.Login;
import com.velvelix.PermProblemClickListener;
import com.velvelix.PlayerState;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Signup;
import com.velvelix.Utilities;
import com.velvelix.utils.TwitterDialog;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is retained across configuration changes (see onCreate), so plain fields such as
 * isCollapsed, the cached track strings and the timing values survive a rotation, while the view
 * fields are re-bound in onActivityCreated.
 */
public class InlinePlayerFragment extends Fragment 
{
	private static final String TAG = "InlinePFragment";
	private static final String ACTIONBAR_SETTINGS = "actionsBar";
	private static final String EXPAND_SETTINGS = "playerExpanded";
	/**
	 * Delay between poll messages; onPlayerPoll re-posts itself with this delay for as long as
	 * polling stays true.
	 */
	private static final int REFRESH_INTERVAL_MS = 1000;  
	/**
	 * Group id given to every item this fragment adds in onPrepareOptionsMenu.
	 */
	private static final int INLINE_MENU_IDX = 10;   
	
	// player auto modes
	private static final int AUTOMODE_OFF = 0;
	/**
	 * These values are compared directly with the integers returned by player.getAutoMode() and
	 * PlayerState.getAutoMode(), and passed back through setAutoMode, so each constant has to
	 * equal the player's own number for that mode.
	 */
	private static final int AUTOMODE_SUGGEST = 1;
	private static final int AUTOMODE_RANDOM = 2;
	private static final int AUTOMODE_MIX = 3;
	
	/**
	 * Guards the broadcast receiver, so it is registered at most once per attach and is only
	 * unregistered when it was registered; unregistering a receiver that is not registered throws.
	 */
	private boolean registered = false;
	private SharedPreferences settings = null;
	/**
	 * Local copies of the player's repeat and shuffle flags; setAuxButtons overwrites both from
	 * PlayerState, so the service value wins after every poll or toggle.
	 */
	private boolean loop = false;
	private boolean shuffle = false;
	/**
	 * null means no art has been resolved for the current track and forces a lookup on the next
	 * poll; "" means the default background was chosen; any other value is the track art URL that
	 * was shown or requested.
	 */
	private String curArtUrl = null;
	/**
	 * True while the poll loop is meant to run; stopPolling clears it, and the message already
	 * queued then exits in onPlayerPoll without rescheduling.
	 */
	private boolean polling = false;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, polled offsets
	 * do not move the seek bar or overwrite the elapsed time the user is dragging.
	 */
	private boolean isSeeking = false;
	private boolean isActive = false;
	/**
	 * Set by formatForLockScreen; it keeps the actions button hidden when the drawer opens,
	 * empties the options menu and blocks toggling on back.
	 */
	private boolean isLockScreen	= false;
	/**
	 * An empty string means no track. curAlbum in particular is checked by onPlayerPoll, and an
	 * empty value stops polling.
	 */
	private String curArtist = "";
	private String curSong = "";
	private String curAlbum = "";
	/**
	 * -1 never equals a real offset or duration, so the next poll always counts the times as
	 * changed and redraws them.
	 */
	private int timeIn = -1;
	private int timeTotal = -1;

	/**
	 * Static, so every instance and every host activity share the one player given to Initialize;
	 * while it is null, polling and most controls do nothing.
	 */
	private static IPlayer player;
	private boolean showActionsBar;
	private View actionsBar;
	private View spinner;
	private ImageButton next;
	private ImageButton prev;
	private TextView songName;
	private TextView artistName;
	private ImageButton playPause;
	private ImageButton actionsButton;
	private ImageView backgroundArt;
	private View topToolbar;
	private View bottomToolbar;
	private TextView albumName;
	private TextView trackNumText;
	private View likeSong;
	private View dislikeSong;
	private View likeMixSong;
	private View dislikeMixSong;
	private View wikiLookup;
	private View lyricsLookup;
	private View fbPublish;
	private View twitterPublish;
	private ViewGroup playerView;
	private TextView elapsedTime;
	private TextView totalTime;
	private SeekBar seekBar;
	private ProgressBar progressBar;
	private ImageButton loopAll;
	private ImageButton shuffleAll;
	private ImageButton songlist;
	private ImageButton suggestButton;
	private ImageButton randomButton;
	private GestureDetector gestureDetector;
	private Activity parentActivity;
	private View.OnTouchListener gestureListener;
	private TextView miniTitle;
	private TextView miniClock;
	private ImageView miniAlbumArt;
	private SlidingDrawer drawer;
	private View miniSpinner;
	/**
	 * Mirrors the drawer, but is only changed by the drawer open and close listeners and by
	 * onActivityCreated, so it follows the drawer only after its animation finishes.
	 */
	private boolean isCollapsed;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Without setHasOptionsMenu the host would never call onPrepareOptionsMenu or
        // onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Inflated with attachToRoot false; the fragment manager adds the returned view to the
    	// container, and playerView stays the root for every findViewById call.
    	playerView = (ViewGroup)inflater.inflate(R.layout.inline_player, container, false);

    	return playerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        
        // A retained instance can still point at the activity it had before a recreation;
        // detaching first unregisters the receiver from that old activity before any new one is
        // used.
        if (parentActivity != null)
        	detachFromActivity();
        
        Activity activity = getActivity();
        if (activity == null)
        {
    		Log.e(TAG, "No parent activity found for player");
        }
        else if (playerView == null)
        {
        	Log.e(TAG, "playerview not found for activity " + activity.toString());
        }
        else
        {
	        isActive = true;
	        
	        // Only portrait gets the tap-on-art handler that fades the top toolbar in and out (see
	        // initClickListeners).
	        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	
	        // Views have to be bound before the listeners are installed, because the listeners
	        // reference these fields directly.
	        initializeComponents();
	        initClickListeners(landscape);
	        
	        // The swipe detector is only hooked to backgroundArt while the drawer is open (see the
	        // drawer listeners), so swipes on a collapsed player do nothing.
	        gestureDetector = new GestureDetector(new AGGestureDetector());
	        gestureListener = new View.OnTouchListener() 
	        {
	            @Override
				public boolean onTouch(View v, MotionEvent event) 
	            {
	                return gestureDetector.onTouchEvent(event);
	            }
	        };

	        // Each new view starts collapsed; attachToActivity reopens the drawer if the saved
	        // expand setting says it was open.
	        isCollapsed = true;
	        
    		settings = activity.getSharedPreferences("AG_Prefs", Activity.MODE_PRIVATE);
	        // Saved by toggleActionsBar when the user taps the actions button; it defaults to
	        // hidden.
	        showActionsBar = settings.getBoolean(ACTIONBAR_SETTINGS, false);
	        
	        // Forces updatePlayerUI to look up art again, since the freshly inflated art views are
	        // empty.
	        curArtUrl = null;
        }
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	// Attaching on every resume re-registers the receiver and calls show(false), so the UI is
    	// rebuilt from the service state each time the host returns.
    	attachToActivity(getActivity());
    }
    
    @Override
    public void onPause()
    {
    	// Detaching before super.onPause stops polling and unregisters the receiver while
    	// parentActivity is still valid.
    	detachFromActivity();
    	
    	super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
    	// Drops pending art loads that would otherwise post back to artHandler after this fragment
    	// is gone.
    	AG.getInstance().getImageLoader().removeRequestsForHandler(artHandler);
    	super.onDestroy();
    }
    
	/**
	 * Opens the drawer; the open listener then shows the full controls, and resetView refreshes
	 * the play/pause icon and restarts polling.
	 */
	private void expandPlayer(boolean animate) 
	{
		if (animate)
			drawer.animateOpen();
		else
			drawer.close();
		
		resetView();		
	}

	/**
	 * userAction is passed to toggleActionsBar: true flips and saves the preference, false only
	 * re-applies showActionsBar to the bar. onDrawerClosed hides the bar as well once the drawer
	 * has closed.
	 */
	private void collapsePlayer(boolean userAction, boolean animate)
	{
		if (animate)
			drawer.animateClose();
		else
			drawer.close();
		
		if (actionsBar.getVisibility() == View.VISIBLE)
			toggleActionsBar(userAction, false);
		
		resetView();
	}

	/**
	 * With userAction true, the saved flag flips first. Example: showActionsBar false, user taps,
	 * the flag becomes true and is committed, the bar becomes visible with a fade-in, and the
	 * button switches to the hide icon. With userAction false, the current flag is simply applied.
	 */
	private void toggleActionsBar(boolean userAction, boolean animate)
	{
		if (userAction)
		{
			// user has deliberately toggled this so save new settings
			showActionsBar = !showActionsBar;
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(ACTIONBAR_SETTINGS, showActionsBar);
			editor.commit();
		}
		
		if (showActionsBar)
		{
			actionsBar.setVisibility(View.VISIBLE);
			actionsButton.setImageResource(R.drawable.hide_actions);
			
			if (animate)
			{
				Animation anim = AnimationUtils.loadAnimation(parentActivity, android.R.anim.fade_in);
				actionsBar.startAnimation(anim);
			}
		}
		else
		{
			actionsBar.setVisibility(View.GONE);				
			actionsButton.setImageResource(R.drawable.show_actions);
			
			if (animate)
			{
				Animation anim = AnimationUtils.loadAnimation(parentActivity, android.R.anim.fade_out);
				actionsBar.startAnimation(anim);
			}
		}
	}

	/**
	 * Binds every view the fragment touches from playerView; it has to run before
	 * initClickListeners and before any update method, which would otherwise dereference null
	 * fields.
	 */
	private void initializeComponents()
	{
        drawer = (SlidingDrawer)playerView.findViewById(R.id.drawer);
        miniTitle = (TextView)playerView.findViewById(R.id.playerMiniBarTitle);
        miniClock = (TextView)playerView.findViewById(R.id.playerMiniBarClock);
        miniSpinner = playerView.findViewById(R.id.miniAudioLoading);
        miniAlbumArt = (ImageView)playerView.findViewById(R.id.miniAlbumArt);

        playPause = (ImageButton)playerView.findViewById(R.id.playPause);
        prev = (ImageButton)playerView.findViewById(R.id.prev);
        next = (ImageButton)playerView.findViewById(R.id.next);
        songlist = (ImageButton)playerView.findViewById(R.id.songlist);
        shuffleAll = (ImageButton)playerView.findViewById(R.id.shuffleAll);
        loopAll = (ImageButton)playerView.findViewById(R.id.loopAll);
        suggestButton = (ImageButton)playerView.findViewById(R.id.suggestMode);
        randomButton = (ImageButton)playerView.findViewById(R.id.randomMode);
        fbPublish = playerView.findViewById(R.id.fbPublish);
        twitterPublish = playerView.findViewById(R.id.twitterPublish);
        wikiLookup = playerView.findViewById(R.id.wikiLookup);
        lyricsLookup = playerView.findViewById(R.id.lyricsLookup);
        likeSong = playerView.findViewById(R.id.likeSong);
        dislikeSong = playerView.findViewById(R.id.dislikeSong);
        likeMixSong = playerView.findViewById(R.id.likeMix);
        dislikeMixSong = playerView.findViewById(R.id.unlikeMix);
        actionsButton = (ImageButton)playerView.findViewById(R.id.actionsButton);
        actionsBar = playerView.findViewById(R.id.actionsBar);

        songName = (TextView)playerView.findViewById(R.id.curSong);
        artistName = (TextView)playerView.findViewById(R.id.curArtist);
        albumName = (TextView)playerView.findViewById(R.id.curAlbum);
        trackNumText = (TextView)playerView.findViewById(R.id.trackNum);

        elapsedTime = (TextView)playerView.findViewById(R.id.timeIn);
        totalTime = (TextView)playerView.findViewById(R.id.timeLeft);
        spinner = playerView.findViewById(R.id.audioLoading);
        seekBar = (SeekBar)playerView.findViewById(R.id.seekBar);
        progressBar = (ProgressBar)playerView.findViewById(R.id.progressBar);
        // The read-only progress bar stays hidden outside mix mode; enterMixMode swaps it in for
        // the seek bar.
        progressBar.setVisibility(View.GONE);
        backgroundArt = (ImageView)playerView.findViewById(R.id.albumArt);
        topToolbar = playerView.findViewById(R.id.topToolbar);
        bottomToolbar = playerView.findViewById(R.id.bottomToolbar);
	}
	
	/**
	 * Installs every handler once per view creation; isLandscape only decides whether tapping the
	 * art toggles the top toolbar.
	 */
	private void initClickListeners(boolean isLandscape)
	{
        drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() 
        {		
			@Override
			public void onDrawerOpened() 
			{
				topToolbar.setVisibility(View.VISIBLE);
				isCollapsed = false;
		        // The swipe gestures for next/previous track only become active while the drawer
		        // is open.
		        backgroundArt.setOnTouchListener(gestureListener);
				topToolbar.setVisibility(View.VISIBLE);
				miniAlbumArt.setVisibility(View.GONE);
				
				// The lock screen and offline mode never show the actions button; otherwise the
				// bar comes back only if the user last chose to show it.
				if (!isLockScreen && !AccountInfo.isOfflineMode())
				{
			    	actionsButton.setVisibility(View.VISIBLE);
					if (showActionsBar)
						actionsBar.setVisibility(View.VISIBLE);
				}
				
				// Opening starts the poll loop; closing does not stop it, so the mini bar clock
				// keeps updating.
				startPolling();
				
				// Persisting the expanded state lets attachToActivity reopen the drawer on the
				// next resume.
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(EXPAND_SETTINGS, !isCollapsed);
				editor.commit();
			}
		});
        
        drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
		{
			@Override
			public void onDrawerClosed() 
			{
				isCollapsed = true;
		        // Removing the touch listener disables swipes while collapsed.
		        backgroundArt.setOnTouchListener(null);
		        miniAlbumArt.setVisibility(View.VISIBLE);
				actionsButton.setVisibility(View.GONE);
				actionsBar.setVisibility(View.GONE);

				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(EXPAND_SETTINGS, !isCollapsed);
				editor.commit();
			}
		});
        
        actionsButton.setOnClickListener(new View.OnClickListener()  
        {
			@Override
			public void onClick(View v) 
			{
				toggleActionsBar(true, true);
			}
		});
        
        miniAlbumArt.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				togglePlayer();
			}
		});

        // Toggles playback. Pausing stops the poll loop. Playing starts polling before
        // startNextOrShuffle; the first poll is only queued on the main looper, so it runs after
        // the player call returns.
        playPause.setOnClickListener(new View.OnClickListener() 
        {
            @Override
			public void onClick(View v) 
            {
                // Local copy of the static player for the null check; the calls below go through
                // the static field again.
                IPlayer player = InlinePlayerFragment.player;
                try {
                    if (player != null) 
                    {
                        if (InlinePlayerFragment.player.isPlaying()) 
                        {
                        	InlinePlayerFragment.player.pause();
                            showPlayButton();
                            stopPolling();      
                        } 
                        else 
                        {		                  
                        	startPolling(); 
	                        InlinePlayerFragment.player.startNextOrShuffle();             
                        	showPauseButton();
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

       // Opens a stream.publish dialog through the Facebook SDK. With a current song it attaches a
       // JSON media item carrying the song caption, an art icon and the profile link; with no song
       // it only sets a generic prompt.
       fbPublish.setOnClickListener(new View.OnClickListener() 
       {
           @Override
           public void onClick(View v) {
              Bundle params = new Bundle(3);
              params.putString("api_key", "YOUR_FACEBOOK_API_KEY");
              String userMessagePrompt;
              
              if (!curSong.equals(""))
              {
                  String songCaption = "Now streaming '" + curSong + "' by '" + curArtist + "' on Android";
            	  String songText = "With Velvelix, all my music and playlists go wherever I go, for free!";  
            	  userMessagePrompt =  "What's special about this song?"; 
            	  		
            	  String songIcon;
                  // With no art URL a fixed default image is used; otherwise a sized variant is
                  // requested by appending "_80_80", for example "/art/42" becomes
                  // "/art/42_80_80".
                  if (curArtUrl == null || curArtUrl.length() == 0)
                  {
                	  songIcon = "http://www.exampleplayer.example/images/misc/defaultPlayerArt.png";
                  }
                  else
                  {
                	  songIcon = curArtUrl + "_80_80";
                  }
              	try {
                  JSONObject image = new JSONObject();
            	  String urlBase = AccountInfo.getUrlBase();
            	  String songLink = AccountInfo.GetProfileLink();
                
            	  // A relative icon path is made absolute with AccountInfo.getUrlBase(), or with a
            	  // fixed host when that returns null.
            	  if (!songIcon.startsWith("http")) songIcon = (urlBase == null ? 
                		  "http://www.exampleplayer.example/"
                		  : urlBase) + songIcon;
            	  
                  image.put("type", "image");
                  image.put("src", songIcon);
                  image.put("href", songLink);
      
                  JSONArray media = new JSONArray();
                  media.put(image);
                  JSONObject attachment = new JSONObject();
                  attachment.put("media", media);
                  attachment.put("name", songCaption);
                  attachment.put("caption", songText);

                  // The attachment goes in as a JSON string; if building it throws, the dialog
                  // still opens without an attachment.
                  params.putString("attachment", attachment.toString());
              } catch (JSONException e) { e.printStackTrace(); }
          } else {
              userMessagePrompt = "Tell your friends about Velvelix";
          }
              
              params.putString("user_message_prompt", userMessagePrompt);
              
              Facebook fb = AccountInfo.getFacebook();
              // Every dialog outcome, including errors, is ignored.
              fb.dialog(parentActivity, "stream.publish", params, new Facebook.DialogListener() {
				
					@Override
					public void onCancel() {}
					@Override
					public void onComplete(Bundle values) {}
					@Override
					public void onError(DialogError e) {}
					@Override
					public void onFacebookError(FacebookError e) {}
              });
           }
            });
        
        // Builds a now-playing message, or a generic one when no song is set. A native Twitter app
        // intent is used when Utilities finds one; otherwise a web share URL is opened in a
        // TwitterDialog.
        twitterPublish.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                String msg;
                if (!curSong.equals(""))
                	msg = "#nowPlaying " + curSong + " by " + curArtist + " on Android";
                else
                	msg = "I'm loving #Velvelix on #Android!";
                
                try {
                	// The native app gets the message and profile link as one text, while the web
                	// fallback passes the link as the url parameter and the message URL-encoded as
                	// text.
                	String msg_url = msg + " via @exampleplayer - " + AccountInfo.GetProfileLink();
                	Intent twitterIntent = Utilities.getNativeTwitterAppIntent(parentActivity, msg_url);
                	if (twitterIntent != null)
                	{
        				parentActivity.startActivity(twitterIntent);
                	}
                	else
                	{
	                	String url = "http://twitter.com/share?url=" 
	                				 + URLEncoder.encode(AccountInfo.GetProfileLink());
	                	url += "&via=exampleplayer&text=" 
	                		   + URLEncoder.encode(msg, "UTF-8");
	                	TwitterDialog dialog = new TwitterDialog(parentActivity, url);
	                	dialog.show();
                	}
                } catch (Exception e) {
                	e.printStackTrace();
                }
                
            }
         });
        
        // Needs an artist name; with none, a short toast explains that nothing is playing.
        wikiLookup.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				if (parentActivity != null)
				{
					if (!curArtist.equals(""))
					{
						Intent wikiIntent = Utilities.getWikipediaSearchIntent(curArtist);
						parentActivity.startActivity(wikiIntent);
					}
					else
					{
					    Toast.makeText(parentActivity, R.string.action_no_song, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
        
        // The lyrics search uses song and artist and requires a song name.
        lyricsLookup.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				if (parentActivity != null)
				{
					if (!curSong.equals(""))
					{
						Intent searchIntent = Utilities.getLyricsSearchIntent(curSong, curArtist);
						parentActivity.startActivity(searchIntent);
					}
					else
					{
					    Toast.makeText(parentActivity, R.string.action_no_song, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

        // Marks the current track liked in the service, then swaps buttons so the dislike button
        // is offered next; with no song it shows a toast instead.
        likeSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentActivity != null)
                {
                    if (!curSong.equals(""))
                    {
    					try {
    						InlinePlayerFragment.player.setCurrentTrackLike(true);
    						likeSong.setVisibility(View.GONE);
    		                dislikeSong.setVisibility(View.VISIBLE);
    					} catch (RemoteException e) {
    						e.printStackTrace();
    					}
                    }
                    else 
                    {
                        Toast.makeText(parentActivity, R.string.action_no_song, Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        
        // The reverse of likeSong; with no song it does nothing, and no toast is shown.
        dislikeSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	            if (parentActivity != null && !curSong.equals(""))
	            {
					try {
						InlinePlayerFragment.player.setCurrentTrackLike(false);
						likeSong.setVisibility(View.VISIBLE);
		                dislikeSong.setVisibility(View.GONE);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
	            }
            }
        });
        
        // Same as likeSong but toggles the mix-mode pair of buttons, which
        // updateCurrentTrackDisplay shows in mix mode instead of likeSong and dislikeSong.
        likeMixSong.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				if (parentActivity != null)
                {
                    if (!curSong.equals(""))
                    {
    					try {
    						InlinePlayerFragment.player.setCurrentTrackLike(true);
    						likeMixSong.setVisibility(View.GONE);
    		                dislikeMixSong.setVisibility(View.VISIBLE);
    					} catch (RemoteException e) {
    						e.printStackTrace();
    					}
                    }
                    else 
                    {
                        Toast.makeText(parentActivity, R.string.action_no_song, Toast.LENGTH_SHORT).show();
                    }
                }
			}
		});
        
        dislikeMixSong.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				 if (parentActivity != null && !curSong.equals(""))
	                {
						try {
							InlinePlayerFragment.player.setCurrentTrackLike(false);
							likeMixSong.setVisibility(View.VISIBLE);
			                dislikeMixSong.setVisibility(View.GONE);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
	                }	
			}
		});
        
        // startPolling is a no-op if the loop is already running; otherwise it starts the loop so
        // the new track's details appear.
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) 
			{
                try {
                    if (player != null) {     
                        player.prev();
                        startPolling();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        
        next.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                try {
                    if (player != null) {   
                        player.next();
                        startPolling();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // Flips the local flag and pushes it to the service, then setAuxButtons re-reads the
        // service state, so the icon shows what the player actually accepted. The toast text
        // reflects the local flag.
        shuffleAll.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                try {
                    shuffle = !shuffle;
                    String text = (shuffle ? "Shuffle is on" : "Shuffle is off");
                    if (player != null) 
                    {
                        player.setShuffle(shuffle);
                    }
                    if (player != null)
                        setAuxButtons(player.getState());
                    Toast.makeText(parentActivity, text, Toast.LENGTH_SHORT).show();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // Same pattern as shuffle, for repeat.
        loopAll.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                try {
                    loop = !loop; 
                    String text = (loop ? "Repeat is on" : "Repeat is off");
                    if (InlinePlayerFragment.player != null) 
                    InlinePlayerFragment.player.setLoop(loop);
                    if (player != null)
                        setAuxButtons(player.getState());
                    Toast.makeText(parentActivity, text, Toast.LENGTH_SHORT).show();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // Pressing the suggest button while suggest mode is active turns auto mode off (see
        // toggleAutoMode).
        suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                toggleAutoMode(AUTOMODE_SUGGEST);
            }
        });
        randomButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                toggleAutoMode(AUTOMODE_RANDOM);
            }
        });
        
        // Opens the now-playing list inside the host activity.
        songlist.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				if (parentActivity != null)
                {
					Utilities.launchFragment(getActivity(), NowPlayingListFragment.class, R.string.title_now_playing_songs, null, null, false, true);
                }
			}
		});
        
        // setOnClickListener marks a view clickable even with a null listener, so taps on the
        // toolbars are consumed by them and do nothing.
        topToolbar.setOnClickListener(null);
        bottomToolbar.setOnClickListener(null);
        
        // Portrait only: a tap on the art fades the top toolbar in or out, but only once an artist
        // is known.
        if (!isLandscape)
        {
	        backgroundArt.setOnClickListener(new View.OnClickListener()
	        {
				public void onClick(View v) 
				{
					if (!curArtist.equals(""))
					{
						Animation anim;
						
						if (topToolbar.getVisibility() == View.VISIBLE)
						{
							topToolbar.setVisibility(View.INVISIBLE);
							anim = AnimationUtils.loadAnimation(parentActivity, android.R.anim.fade_out);
						}
						else
						{
							topToolbar.setVisibility(View.VISIBLE);
							anim = AnimationUtils.loadAnimation(parentActivity, android.R.anim.fade_in);
						}
						
						topToolbar.startAnimation(anim);
					}
				}
			});
        }
        
        // While dragging, only the elapsed-time label moves. On release, the position is sent to
        // the player, or the player skips to the next track when the bar is at its maximum.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
            @Override
			public void onStopTrackingTouch(SeekBar seekBar) 
            {
                isSeeking = false;
                if (player == null)
                    return;
                try
                {
                	showPauseButton();
                	int progress = seekBar.getProgress();
                    // Dragging to the very end is treated as a request for the next track rather
                    // than a seek.
                    if (progress == seekBar.getMax()) 
                    {
                        player.next();
                        startPolling();
                    } 
                    else 
                    {                  
                        // The bar's progress is passed as a percentage, so the bar is expected to
                        // run from 0 to 100.
                        player.seekToPercent(progress);
                        startPolling();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            @Override
			public void onStartTrackingTouch(SeekBar seekBar) 
            {
                isSeeking = true;
            }
            @Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            {
                // Previews the target time while dragging. Example: timeTotal 240 and progress 25
                // gives 240 * 25 / 100 = 60, which formatPlayTime shows as the elapsed time. A
                // zero duration is skipped.
                if (fromUser && player != null && timeTotal != 0) {
                    int newSeekTime = timeTotal * progress / 100;
                    elapsedTime.setText(Utilities.formatPlayTime(newSeekTime));
                }
            }
        });
        
        // Only present in some layouts, hence the null check.
        View v = drawer.findViewById(R.id.playerExpandable);
        if (v != null)
        {
	        v.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v) 
				{
					// absorb the click event so it doesn't bubble up
					// and close the parent drawer
				}
			});
        }
	}

	/**
	 * Adapts the player for a lock-screen host: hides the song list, actions and mode controls,
	 * and shows an unlock button that finishes the host activity. Views are bound in
	 * onActivityCreated, so this must be called after it.
	 */
	public void formatForLockScreen()
	{
		isLockScreen	= true;
		
        songlist.setVisibility(View.GONE);
		actionsBar.setVisibility(View.GONE);
		actionsButton.setVisibility(View.GONE);
		
		View modeControls = playerView.findViewById(R.id.modeControls);
		modeControls.setVisibility(View.GONE);
		
		View unlockButton = playerView.findViewById(R.id.unlock);
		unlockButton.setVisibility(View.VISIBLE);
		unlockButton.bringToFront();
		unlockButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				parentActivity.finish();
			}
		});
	}
	
	/**
	 * Hides the online-only controls and switches the player out of any auto mode, since auto
	 * modes are not offered offline.
	 */
	private void formatForOfflineMode()
	{
		actionsBar.setVisibility(View.GONE);
		actionsButton.setVisibility(View.GONE);
		suggestButton.setVisibility(View.GONE);
		randomButton.setVisibility(View.GONE);
		
		try {
			if (player != null)
				player.setAutoMode(AUTOMODE_OFF);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mix mode swaps the seek bar for the read-only progress bar and hides prev, shuffle, repeat,
	 * the auto-mode buttons and the normal like pair; which mix like button shows is decided by
	 * the callers.
	 */
	public void enterMixMode()
	{
		prev.setVisibility(View.GONE);
		seekBar.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		shuffleAll.setVisibility(View.GONE);
		loopAll.setVisibility(View.GONE);
		suggestButton.setVisibility(View.GONE);
		randomButton.setVisibility(View.GONE);
		dislikeSong.setVisibility(View.GONE);
		likeSong.setVisibility(View.GONE);
	}
	
	/**
	 * Restores the normal controls and hides both mix like buttons; the auto-mode buttons return
	 * only when not offline.
	 */
	public void leaveMixMode()
	{
		prev.setVisibility(View.VISIBLE);
		seekBar.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		shuffleAll.setVisibility(View.VISIBLE);
		loopAll.setVisibility(View.VISIBLE);
    	dislikeMixSong.setVisibility(View.GONE);
    	likeMixSong.setVisibility(View.GONE);
		
		if (!AccountInfo.isOfflineMode())
		{
			suggestButton.setVisibility(View.VISIBLE);
			randomButton.setVisibility(View.VISIBLE);
		}
	}
    
	/**
	 * Sets the player shared by every instance. Until this is called, polling and the controls
	 * that check for a player do nothing.
	 */
	public static void Initialize(Context context, IPlayer iPlayer) 
    {
        player = iPlayer;
    }
	
    /**
     * Records the host, registers the receiver once, rebuilds the UI from the service, reopens the
     * drawer if it was saved as expanded, and applies offline formatting. A null activity only
     * logs an error.
     */
    private void attachToActivity(Activity activity)
    {
	    if (activity == null)
	    {
	    	Log.e(TAG, "Trying to attach player to null activity");
	    	
	    }
	    else
	    {
	    	parentActivity = activity;
	    	
	        if (!registered)
	        {	        
		        IntentFilter pollingFilter = new IntentFilter();
	        	pollingFilter.addAction("com.velvelix.action.START_POLLING");
	        	pollingFilter.addAction("com.velvelix.action.NO_SUGGESTIONS");
	        	pollingFilter.addAction("com.velvelix.action.FETCHING_MIX_TRACKS");
	        	// The receiver is registered on the host activity, so detachFromActivity must
	        	// unregister it on that same activity.
	        	parentActivity.registerReceiver(playerPollingReceiver, pollingFilter);
	            
	            registered = true;
	        }
	
			// run the UI reset immediately on a resume so that it refreshes
			// the state from the service
			show(false);

	        // Only reopens when this view is still collapsed, so a drawer that is already open is
	        // not toggled shut.
	        if (isCollapsed && parentActivity != null && getExpandSetting())
	        	togglePlayer();	        
	    	
	        if (AccountInfo.isOfflineMode())
	        {
		        formatForOfflineMode();
	        }
	    }
    }

	/**
	 * Stops polling and unregisters from the current host. parentActivity is kept, so the receiver
	 * and handlers can still reference it until the next attach replaces it.
	 */
	private void detachFromActivity()
	{
		if (parentActivity != null)
		{
			stopPolling();
			isActive = false;
	
			if (registered)
	        {	
				parentActivity.unregisterReceiver(playerPollingReceiver);
			    
			    registered = false;
	        }
		}
	}
	
    public boolean isExpanded()
    {
    	return !isCollapsed;
    }
    
	/**
	 * Animated in both directions; collapsing passes userAction false, so the saved actions-bar
	 * preference is left unchanged.
	 */
	public void togglePlayer() 
	{
		if (isExpanded())
			collapsePlayer(false, true);
		else
			expandPlayer(true);
	}

	/**
	 * Syncs the play/pause icon with the service. Clearing curAlbum and setting timeIn to -1 makes
	 * the next poll treat track and time as changed, so the whole display is redrawn even if the
	 * track did not change.
	 */
	private void resetView() 
	{
		if (player != null)
		{
	        try {
	            boolean playing = player.isPlaying();
	            if (playing)
	                showPauseButton();
	            else
	                showPlayButton();
	
	        } catch (RemoteException e) {
	            e.printStackTrace();
	        }
	        
	        curAlbum = "";	
	    	timeIn = -1;
	    	
	    	// Only starts the loop if it is not already running; an existing loop picks up the
	    	// cleared values on its next tick.
	    	startPolling();
		}
	}
    
	/**
	 * Reacts to player broadcasts only while a player and a host exist. START_POLLING resumes the
	 * poll loop; the other two actions only show a long toast.
	 */
	private BroadcastReceiver playerPollingReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        if (intent != null && player != null && parentActivity != null)
	        {
	        	String action = intent.getAction();
	        	
	        	if (action != null)
	        	{
		        	if (action.equals("com.velvelix.action.START_POLLING"))
		        		startPolling();
		        	else if (action.equals("com.velvelix.action.NO_SUGGESTIONS"))
		        	{
		        		try
		        		{
		        			Toast t = Toast.makeText(parentActivity,
		        					R.string.no_suggestions, Toast.LENGTH_LONG);
		        			t.show();
		        		} catch (Exception ex) {
		        			ex.printStackTrace();
		        		}
		        	}
		        	else if (action.equals("com.velvelix.action.FETCHING_MIX_TRACKS"))
		        	{
		        		try
		        		{
		        			Toast t = Toast.makeText(parentActivity,
		        					R.string.fetching_suggestions, Toast.LENGTH_LONG);
		        			t.show();
		        		} catch (Exception ex) {
		        			ex.printStackTrace();
		        		}
		        	}
	        	}
	        }
	     }
	};
	
    /**
     * Every message on this handler, whatever its what value, runs one poll; the loop always uses
     * what 0, so startPolling can cancel a pending tick with removeMessages(0).
     */
    private Handler handler = new Handler(new Handler.Callback() 
    {
		@Override
		public boolean handleMessage(Message msg) 
		{
			onPlayerPoll();
			return true;
		}
    });
 
    /**
     * One poll tick. It reads PlayerState, syncs the shuffle/repeat and mode buttons, redraws or
     * clears the track info, then decides whether to keep polling. Polling continues only while
     * curAlbum is non-empty and the state reports playing and not paused; otherwise the loop stops
     * and the play icon is shown.
     */
    private void onPlayerPoll()
    {
        if (player != null && parentActivity != null && polling) 
        {
        	PlayerState ps;

        	try {
	            ps = player.getState();

	            shuffle = ps.getShuffle();
	            loop = ps.getLoop();
	            setAuxButtons(ps);   
            
	            PlaylistItem track = ps.getPlaylistItem();
	            if (track == null)
	            {
	            	clearTrackInfo();
	            }
	            else
	            {
	            	updatePlayerUI(ps, track);
	            }
	        	
	            // Checked after updatePlayerUI, so curAlbum already holds the current track's
	            // album or was emptied by clearTrackInfo.
	            if (curAlbum.equals("")) 
	            {
	                seekBar.setEnabled(false);                                  
	                stopPolling();  
	                showPlayButton();  
	            }  
	            else if (!ps.getPaused() && ps.getPlaying()) 
	            {
	                seekBar.setEnabled(true);
	                showPauseButton();  
	            } 
	            else 
	            {
	                stopPolling();  
	                showPlayButton();  
	            }
	            
	            // Rechecked because the branches above, and an error inside updatePlayerUI, may
	            // have stopped polling during this tick.
	            if (polling) 
	                handler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL_MS);
	        } catch (RemoteException e) {
	            e.printStackTrace();
	        }  
        }
    }

	/**
	 * Redraws only what changed since the last poll. Artist, song or album changes redraw the
	 * title and like buttons; offset or duration changes redraw the clocks and bars; the spinner
	 * and the art are handled separately below.
	 */
	private void updatePlayerUI(PlayerState ps, PlaylistItem track) 
	{	
		try {
			boolean resetMode = false;
			
			if (!curArtist.equals(track.getArtist()))
			{
				curArtist = track.getArtist();
				resetMode = true;
			}
			if (!curSong.equals(track.getSongName()))
			{
				curSong = track.getSongName();
				resetMode = true;
			}
			if (!curAlbum.equals(track.getAlbum()))
			{
				curAlbum = track.getAlbum();
				resetMode = true;
			}
			
            // Mix mode is read from the player on every call but only applied when the track text
            // changed.
            int autoMode = player.getAutoMode(); 
            if (resetMode)
            	updateCurrentTrackDisplay(track.isLiked(), (autoMode == AUTOMODE_MIX)); 
			
			boolean playUpdated = false;

			// Offsets are ignored while the user drags, so the preview set by onProgressChanged is
			// not overwritten.
			if (timeIn != ps.getOffset() && !isSeeking) 
			{
			    timeIn = ps.getOffset();
			    playUpdated = true;
			}
			if (timeTotal != ps.getDuration()) 
			{
			    timeTotal = ps.getDuration();
			    playUpdated = true;
			}
			if (playUpdated)
			{
			    updateProgressTimeDisplay();
			}
			
		    // The spinner shows only while the player reports playing, is not paused, the user is
		    // not seeking, and neither offset nor duration moved since the last tick. Example:
		    // offset 42 on two polls in a row during playback shows it.
		    if (playUpdated || !ps.getPlaying() || ps.getPaused() || isSeeking) {
		        miniSpinner.setVisibility(View.GONE);
		        spinner.setVisibility(View.INVISIBLE);
		    } else {
		    	miniSpinner.setVisibility(View.VISIBLE);
		        spinner.setVisibility(View.VISIBLE);                                     
		    }
		    
		    // update the art in case you moved to a different song in the queue	
		    if (curArtUrl == null || !track.getArtUrl().equals(curArtUrl))
		    {
		    	// always clear the old artwork
			    if (backgroundArt.getTag() != null)
			    {
			    	backgroundArt.setTag(null);
			    	backgroundArt.setImageBitmap(null);
		            miniAlbumArt.setImageResource(R.drawable.default_album_art);
			    }
			    
			    // Art is only resolved once backgroundArt is wider than 100; until then curArtUrl
			    // is not updated, so the next poll tries again.
			    if (backgroundArt.getWidth() > 100)
		    	{
		            if (track.getArtUrl().equals(""))
		            {
		            	// no album art available, show the default background
		            	curArtUrl = "";
		                backgroundArt.setTag("default");
		                backgroundArt.setImageResource(R.drawable.default_player_bg);
		                miniAlbumArt.setImageResource(R.drawable.default_album_art);
		                miniAlbumArt.startAnimation(AnimationUtils.loadAnimation(parentActivity, R.anim.flip));
		            }
		            else
		            {
		            	String artLink = track.getArtUrl();
		            	// The cache is checked with the raw URL first and then with the sized link
		            	// from Utilities.getArtLink; a hit on either is shown immediately on both
		            	// art views.
		            	Bitmap artBM = ImageLoader.getCachedBitmap(backgroundArt, track.getArtUrl());
		            	
		            	if (artBM == null)
		            	{
				            artLink = Utilities.getArtLink(track.getArtUrl(),  backgroundArt);
			            	artBM =  ImageLoader.getCachedBitmap(backgroundArt, artLink);
		            	}
		            	
		            	if (artBM != null)
		            	{
			            	curArtUrl = track.getArtUrl();
				            backgroundArt.setTag(artLink);
				            backgroundArt.setImageBitmap(artBM);
				            miniAlbumArt.setImageBitmap(artBM);
				            miniAlbumArt.startAnimation(AnimationUtils.loadAnimation(parentActivity, R.anim.flip));            		
		            	}
		            	else if (timeIn > 0 || !player.isPlaying())
		            	{
		            		// if the album art is not already cached and the seekbar position is at 0
		            		// don't request a new image yet
		            		curArtUrl = track.getArtUrl();
		            		startImageRequest();
		            	}
		            }
		    	}
		    }
		    
            // The polling check means the error is acted on once: stopPolling clears it, so a
            // second tick cannot show a second dialog.
            if (ps.getError() && polling) 
            {
                player.stop();  
                stopPolling();  
                showPlayButton();
                showTrackProblemAlert(ps.getErrorCode());
            }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offline, the stored URL is used as is; online, it is converted to the sized link. The result
	 * is delivered to artHandler.
	 */
	private void startImageRequest() 
	{
		String artLink;
		
		if (AccountInfo.isOfflineMode())
			artLink = curArtUrl;
		else
			artLink = Utilities.getArtLink(curArtUrl, backgroundArt);

		AG.getInstance().getImageLoader().loadImage(parentActivity, backgroundArt, miniAlbumArt, artLink, artHandler, false, true);
	}
    
	/**
	 * Runs completed image responses on the UI thread, but only while a host activity is set.
	 */
	final Handler artHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message message) 
        {
        	if (message.obj != null && parentActivity != null)
        	{
		    	ImageLoader.ImageResponse imgRsp = (ImageLoader.ImageResponse) message.obj;
		    	imgRsp.runInUIThread(parentActivity, true);
        	}        	
        }
    };
	
	/**
	 * Makes the player visible and syncs it with the service. With lockDrawer, the drawer is
	 * locked and the collapsed bar is given zero height, so it cannot be dragged or seen.
	 */
	public void show(boolean lockDrawer)
	{
		playerView.setVisibility(View.VISIBLE);
		resetView();
		
		if (lockDrawer)
		{
	        drawer.lock();
	        
	        View drawerBar = playerView.findViewById(R.id.playerMiniBarCollapsed);
	        drawerBar.getLayoutParams().height = 0;
		}
	}
	
	/**
	 * Static so callers can clear the saved expanded state without an instance; the next attach
	 * then leaves the drawer collapsed.
	 */
	public static void resetExpandSetting(SharedPreferences settings)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(EXPAND_SETTINGS, false);
		editor.commit();		
	}
	
	/**
	 * Reads the flag written by the drawer listeners; settings is only set in onActivityCreated,
	 * so this must not run before it.
	 */
	public boolean getExpandSetting()
	{
		// by default the player starts collapsed
		return settings.getBoolean(EXPAND_SETTINGS, false);
	}
	
	/**
	 * Resets every cached track value to its no-track state and shows the empty-queue texts;
	 * online, the album line invites the user to press play to shuffle. It still picks normal or
	 * mix layout from the player's current auto mode.
	 */
	private void clearTrackInfo()
	{
        curArtist = "";
        curSong = "";
        curAlbum = "";
    	timeIn = -1;
    	timeTotal = -1;
        curArtUrl = null;
		
		showPlayButton();		
        miniSpinner.setVisibility(View.GONE);
        spinner.setVisibility(View.INVISIBLE);    
        miniClock.setText(Utilities.formatPlayTime(0));     
        miniClock.setVisibility(View.GONE);
        artistName.setText("");
        songName.setText(R.string.no_song_in_queue);
        
        if (AccountInfo.isOfflineMode() || !AccountInfo.isOnline())
        {
        	albumName.setText("");
            miniTitle.setText(R.string.no_song_in_queue);
        }
        else
        {
            albumName.setText(R.string.press_play_to_shuffle);
            miniTitle.setText(R.string.no_songs_queued_title);
        }
        
        elapsedTime.setText("");
        totalTime.setText("");     
        trackNumText.setText("");

		backgroundArt.setImageBitmap(null);
        miniAlbumArt.setImageResource(R.drawable.ic_logo);
		topToolbar.setVisibility(View.VISIBLE);
        
        seekBar.setProgress(0);
        progressBar.setProgress(0);
        
        try {
        	int autoMode = player.getAutoMode();
        	if (player != null && autoMode != AUTOMODE_MIX)
        	{
        		leaveMixMode();
		        dislikeSong.setVisibility(View.GONE);
		        likeSong.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		enterMixMode();
        		dislikeMixSong.setVisibility(View.GONE);
        		likeMixSong.setVisibility(View.VISIBLE);
        	}
        } catch (RemoteException e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * A liked track shows the dislike button and hides like, so each tap offers the opposite
	 * action; in mix mode the mix pair is used and enterMixMode swaps the other controls.
	 */
	private void updateCurrentTrackDisplay(boolean liked, boolean isMix)
	{		
    	miniTitle.setText(curSong + " - " + curArtist);
        miniTitle.setSelected(true);
        
        songName.setText(curSong);
        artistName.setText(curArtist);
        albumName.setText(curAlbum);
        
        View likeView, dislikeView;
        
        if (isMix)
        {
        	enterMixMode();
        	likeView = likeMixSong;
        	dislikeView = dislikeMixSong;
        }
        else
        {
            leaveMixMode();      
            likeView = likeSong;
            dislikeView = dislikeSong;
        }
        
        if (liked)
        {
            dislikeView.setVisibility(View.VISIBLE);
            likeView.setVisibility(View.GONE);
        }
        else
        {
            dislikeView.setVisibility(View.GONE);
            likeView.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Example: timeTotal 200 and timeIn 50 give diff 150, shown in the mini clock. mainPos is
	 * 0.25, so with a bar maximum of 100 both bars move to 25. A zero or negative remaining time
	 * hides the mini clock.
	 */
	private void updateProgressTimeDisplay()
	{
        // display both elapsed/total times
	    int diff = timeTotal - timeIn;
	    if (diff <= 0)
	    	miniClock.setVisibility(View.GONE);
	    else
	    {
	        miniClock.setVisibility(View.VISIBLE);
	    	miniClock.setText("(" + Utilities.formatPlayTime(diff) + ")");
	    }
	
	    elapsedTime.setText(Utilities.formatPlayTime(timeIn));     
	    totalTime.setText(Utilities.formatPlayTime(timeTotal));
	
	    if (!isSeeking)
	    {
	        // A zero or -1 duration maps to position 0 instead of dividing by it.
	        double mainPos = timeTotal > 0 ? (double) timeIn /  timeTotal : 0;
	        int mainProg = (int)(seekBar.getMax() * mainPos);
	
	        seekBar.setProgress(mainProg);
	        progressBar.setProgress(mainProg);
	    }
	}
    
    private void showPauseButton()
    {
        playPause.setImageResource(R.drawable.button_pause);
    }

    private void showPlayButton()
    {
        playPause.setImageResource(R.drawable.button_play);
    }
    
    /**
     * Pressing the button of the mode that is already active turns auto mode off. Any other mode
     * switches to that mode. A toast is shown before the service is updated. Without a player it
     * does nothing.
     */
    private void toggleAutoMode(int mode)
    {
        if (player == null)
            return;
        try {
        	int newMode;
        	// The current mode is read from the service rather than kept locally, so presses from
        	// the buttons and from the menu stay consistent.
        	int autoMode = player.getAutoMode();
            int msg = 0;
            
            if (autoMode == mode)
            {
            	newMode = AUTOMODE_OFF;
            	msg = R.string.normal_mode_title;
            }
            else
            {
            	newMode = mode;
				switch (mode) 
				{
				case AUTOMODE_RANDOM:
					msg = R.string.random_mode_title;
					break;
				case AUTOMODE_SUGGEST:
					msg = R.string.genie_mode_title;
					break;
				case AUTOMODE_MIX:
					assert(false);
					msg = R.string.mix_mode_title;
					break;
				}
            }            

            Toast.makeText(parentActivity, 
            		msg, Toast.LENGTH_SHORT).show();

            if (player != null)
            	player.setAutoMode(newMode);
            // Re-reads the state so the button icons and mode label reflect what the service
            // applied.
            setAuxButtons(player.getState());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Updates the shuffle, repeat and mode icons and the track label from a PlayerState. With auto
     * mode off it shows position, e.g. index 2 of 5 gives "3 of 5"; an empty queue gives "0 of 0".
     * Other modes show the mode name instead. Mix mode leaves the suggest and random icons as they
     * were.
     */
    private void setAuxButtons(PlayerState state)
    {
        loop = state.getLoop();
        shuffle = state.getShuffle();
        
        if (shuffle)
            shuffleAll.setImageResource(R.drawable.shuffle_active);
        else
            shuffleAll.setImageResource(R.drawable.shuffle_white);
        
        if (loop)
            loopAll.setImageResource(R.drawable.loop_active);
        else
            loopAll.setImageResource(R.drawable.loop_white);
        
        if (state.getAutoMode() == AUTOMODE_OFF)
        {
            suggestButton.setImageResource(R.drawable.genie_white);
            randomButton.setImageResource(R.drawable.infinity_white);

            int numTracks = state.getNumTracks();
            int cur = numTracks == 0 ? 0 : state.getCurrentTrackIndex() + 1;        
            trackNumText.setText(cur + " of " + state.getNumTracks());
            
            songlist.setImageResource(R.drawable.songlist);
            
        }
        else
        {
        	String text;
        	
            if (state.getAutoMode() == AUTOMODE_RANDOM)
            {
                randomButton.setImageResource(R.drawable.infinity_active);
                suggestButton.setImageResource(R.drawable.genie_white);           
                songlist.setImageResource(R.drawable.songlist_random);
                text = "Random";
            }
            else if (state.getAutoMode() == AUTOMODE_MIX)
            {
            	songlist.setImageResource(R.drawable.songlist);
            	text = "Mix";
            }
            else
            {
                randomButton.setImageResource(R.drawable.infinity_white);
                suggestButton.setImageResource(R.drawable.genie_active);           
                songlist.setImageResource(R.drawable.songlist_genie);
                text = "Genie";                
            }

            trackNumText.setText(text);
        }
    }
    
	/**
	 * Picks the dialog from the error code. A helper-offline error gets its own screen; a
	 * permissions error offers a re-login path; any other code gets a message chosen by media
	 * error, offline mode or network access, with Stop and Next Track buttons.
	 */
	private void showTrackProblemAlert(int id)
	{
		if (id == AGPlayer.DOWNLOAD_FAILED_HELPER_OFFLINE)
		{
			Utilities.showHelperOffline(parentActivity, null);
		}
		else
		{
            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            
            if (id == AGPlayer.DOWNLOAD_FAILED_PERMS)
            {
	            builder.setTitle("");
	            builder.setPositiveButton(R.string.ok, new PermProblemClickListener(parentActivity));
	            builder.setMessage(R.string.login_again_music);
            }
            else
            {
            	builder.setTitle(R.string.error);
            	if (id == AGPlayer.MEDIA_PLAYER_ERROR)
            		builder.setMessage(R.string.media_player_error);
            	else if (AccountInfo.isOfflineMode())
                	builder.setMessage(R.string.song_not_pinned);
                else if (AG.getConfig().hasNetworkAccess())
                	builder.setMessage(R.string.could_not_play_track);
                else
                {
                	builder.setMessage(R.string.no_network_error);
                }
                builder.setNegativeButton(R.string.stop, null);
                builder.setPositiveButton(R.string.next_track, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // Next Track resumes the poll loop even without a player, but startPolling
                        // itself does nothing in that case.
                        try {
                            if (player != null) 
                            {
                                showPauseButton();
                                player.next();
                            }
                            startPolling();       
                        } catch (RemoteException e) {
                        	e.printStackTrace();
                        }
                        
                    }
                });
            }
            
            Utilities.showAgDialog(builder);
		}
	}
	
	/**
	 * removeMessages drops any tick still queued from an earlier loop, so only one chain of poll
	 * messages runs at a time.
	 */
	private void startPolling()
    {
	    if (player != null && !polling)
	    {
	        polling = true;
	
	        handler.removeMessages(0);
	        handler.sendEmptyMessage(0);   
	    }
    }
    
    /**
     * Only clears the flag and spinners; a tick already queued still runs onPlayerPoll, which
     * exits because polling is false.
     */
    private void stopPolling()
    {
        polling = false;     
        miniSpinner.setVisibility(View.GONE);
        spinner.setVisibility(View.INVISIBLE);      
    }

    /**
     * Every item this fragment may add is removed first, so repeated prepares never duplicate
     * entries. The lock screen leaves them all removed; offline offers going online and stats;
     * online items depend on login, on drawer state and on the player's auto mode.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) 
    {	
    	Activity parent = parentActivity;
    	
        menu.removeItem(AGMenu.MENU_GO_ONLINE);
        menu.removeItem(AGMenu.MENU_OFFLINE_STATS);
        menu.removeItem(AGMenu.MENU_LOGIN);
        menu.removeItem(AGMenu.MENU_SIGNUP);
        menu.removeItem(AGMenu.MENU_SEE_ADDONS);
        menu.removeItem(AGMenu.MENU_EMAIL_INVITE);
        menu.removeItem(AGMenu.MENU_GO_OFFLINE);
        menu.removeItem(AGMenu.MENU_SET_RINGTONE);
        menu.removeItem(AGMenu.MENU_STOP_RANDOM);
        menu.removeItem(AGMenu.MENU_START_SUGGEST);
        menu.removeItem(AGMenu.MENU_START_RANDOM);
        menu.removeItem(AGMenu.MENU_STOP_SUGGEST);
        
        if (!isLockScreen)
        {
        	if (AccountInfo.isOfflineMode())
	        {
	            menu.add(INLINE_MENU_IDX, AGMenu.MENU_GO_ONLINE, Menu.CATEGORY_SECONDARY, R.string.menu_go_online)
	                .setIcon(R.drawable.ic_menu_go_online);
	            menu.add(INLINE_MENU_IDX, AGMenu.MENU_OFFLINE_STATS, Menu.CATEGORY_SECONDARY, R.string.downloadStatsSettingTitle)
	            	.setIcon(R.drawable.ic_menu_save);
	        } 
	        else 
	        {
	            if (!AccountInfo.IsUserLoggedIn() && !isExpanded()) 
	            {
	                menu.add(INLINE_MENU_IDX, AGMenu.MENU_LOGIN, 0, "Sign in")
	                        .setIcon(R.drawable.ic_menu_login);
	                menu.add(INLINE_MENU_IDX, AGMenu.MENU_SIGNUP, 0, "Sign up")
	                        .setIcon(R.drawable.ic_menu_invite);
	            }
	            if (AccountInfo.IsUserLoggedIn()) 
				{
					menu.add(INLINE_MENU_IDX, AGMenu.MENU_SEE_ADDONS, 0, "Add-ons").setIcon(R.drawable.ic_menu_agenda);
				}
	            if (!isExpanded())
	            	menu.add(INLINE_MENU_IDX, AGMenu.MENU_EMAIL_INVITE, Menu.CATEGORY_SECONDARY, "Tell a friend")
                            .setIcon(R.drawable.ic_menu_share);
	            
	            menu.add(INLINE_MENU_IDX, AGMenu.MENU_GO_OFFLINE, 0, R.string.menu_go_offline)
	            	.setIcon(R.drawable.ic_menu_go_offline);
	            
	            int autoMode = AUTOMODE_OFF;
	            try {
	                if (player != null)
	                	autoMode = player.getAutoMode();
	                
		            // Ringtone is only offered outside mix mode when the queue has a current
		            // track.
		            if (autoMode != AUTOMODE_MIX && 
		            	player != null && player.getNumTracks() > 0)
		            {
		                PlaylistItem track = player.getCurrentTrack();
		                if (track != null)
		                    menu.add(INLINE_MENU_IDX, AGMenu.MENU_SET_RINGTONE, 0, R.string.menu_set_ringtone)
		                    		.setIcon(R.drawable.ic_menu_call);
		            }
		        } catch (RemoteException e) {
		        	e.printStackTrace();
		        }
	            
	            // The mode items appear only when the drawer is open; in mix mode none are added.
	            if (parent != null && isExpanded())
	            {
		            if (autoMode == AUTOMODE_RANDOM)
		            {
		                menu.add(INLINE_MENU_IDX, AGMenu.MENU_STOP_RANDOM, 0, "Stop Random Mode")
		                		.setIcon(R.drawable.ic_menu_stop);
		                menu.add(INLINE_MENU_IDX, AGMenu.MENU_START_SUGGEST, 0, "Start Genie Mode")
		                		.setIcon(R.drawable.ic_menu_play_genie);
		            }
		            else if (autoMode == AUTOMODE_SUGGEST)
		            {
		                menu.add(INLINE_MENU_IDX, AGMenu.MENU_START_RANDOM, 0, "Start Random Mode")
		                		.setIcon(R.drawable.ic_menu_play_infinity);
		                menu.add(INLINE_MENU_IDX, AGMenu.MENU_STOP_SUGGEST, 0, "Stop Genie Mode")
		                		.setIcon(R.drawable.ic_menu_stop);
		            }
		            else if (autoMode == AUTOMODE_OFF)
		            {
	                    menu.add(INLINE_MENU_IDX, AGMenu.MENU_START_RANDOM, 0, "Start Random Mode")
	                    		.setIcon(R.drawable.ic_menu_play_infinity);
	                    menu.add(INLINE_MENU_IDX, AGMenu.MENU_START_SUGGEST, 0, "Start Genie Mode")
	         		.setIcon(R.drawable.ic_menu_play_genie);
		            }
	            }
	        }
        }
    }
    
    /**
     * Each handled item returns true; anything else goes to the default handling. Several cases
     * cast parentActivity to AGFragmentActivity, so they expect that kind of host.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean result = false;
    	
        switch (item.getItemId()) 
        {
	        // Start and stop share one path because toggleAutoMode turns a mode off when it is
	        // already active.
	        case AGMenu.MENU_START_SUGGEST:
			case AGMenu.MENU_STOP_SUGGEST:
	            toggleAutoMode(AUTOMODE_SUGGEST);
	            startPolling();
	        	result = true;
	        	
		        break;
	        case AGMenu.MENU_START_RANDOM:
			case AGMenu.MENU_STOP_RANDOM:
	            toggleAutoMode(AUTOMODE_RANDOM);
	            startPolling();
	        	result = true;

		        break;
			case AGMenu.MENU_LOGIN:
			{
				AGFragmentActivity parent = (AGFragmentActivity)parentActivity;			

				Intent intent = new Intent(parent, Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				parent.startActivity(intent);
	        	
	        	result = true;
				break;
			}
			case AGMenu.MENU_SIGNUP:
			{
				AGFragmentActivity parent = (AGFragmentActivity)parentActivity;			

				Intent intent = new Intent(parent, Signup.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				parent.startActivity(intent);
	        	
	        	result = true;
				break;
			}
			case AGMenu.MENU_EMAIL_INVITE:
			{
				AGFragmentActivity parent = (AGFragmentActivity)parentActivity;			
				Intent intent = Utilities.getShareByEmailIntent(parent);
	        	parent.startActivity(intent);
	        	
	        	result = true;
	        	break;
			}
			case AGMenu.MENU_SET_RINGTONE:
            	try
            	{
            	    PlaylistItem curSong = player.getCurrentTrack();
            	    if (curSong != null)
            		    Utilities.showRingtoneMaker((AGFragmentActivity) parentActivity, curSong);
            	} catch (RemoteException e) {
            		e.printStackTrace();
            	}
            	
            	result = true;
        	    break;
    	    case AGMenu.MENU_GO_ONLINE:
    	    	
    	    	Utilities.launchOnlineMode((AGFragmentActivity)parentActivity);
    	    	
    	        result =  true;
    	        break;
    	    case AGMenu.MENU_GO_OFFLINE:

    	    	Utilities.launchOfflineMode((AGFragmentActivity)parentActivity);
    	    	
    	        result =  true;
    	        break;
    	    case AGMenu.MENU_OFFLINE_STATS:
    	    	
    	    	Utilities.showOfflineStats(parentActivity);
    	    	
    	        result =  true;
    	        break;
			case AGMenu.MENU_SEE_ADDONS:
	        {
	        	if (Utilities.checkMinVersion((AGFragmentActivity) parentActivity))
	        	{
	        		Intent explorerIntent = new Intent(parentActivity, AddonExplorer.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		parentActivity.startActivity(explorerIntent);
	        	}
				
				result = true;
				break;
	        }
            default:
                result =  super.onOptionsItemSelected(item);
        }
            
        return result;
    }
    
    /**
     * Lets the host pause playback without reaching the static player; it does nothing without a
     * player or when nothing is playing.
     */
    public void pauseIfPlaying()
    {
    	if (player != null)
    	{
    		try
    		{
				if (player.isPlaying())
					player.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Detects horizontal swipes on the expanded art for next and previous track.
     */
    class AGGestureDetector extends GestureDetector.SimpleOnGestureListener 
    {
    	@Override
    	public boolean onDown(MotionEvent e)
    	{
    		// Returning false lets the down event also reach the art view's own handling, so taps
    		// on the art still work.
    		return false;
    	}
    	
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) 
        {
        	if (player == null)
        		return false;
            
            try {
	            // check that the swipe was more lateral than vertical
	            if (Math.abs(e1.getY() - e2.getY()) > 250)
	                return false;
	
	            // check for right to left swipe
	            if(e1.getX() - e2.getX() > 120 && Math.abs(vX) > 200) 
	            {
	                player.next();
	                startPolling();
	                return true;
	            }
	            // check for left to right swipe
	            else if(e2.getX() - e1.getX() > 120 && Math.abs(vX) > 200) 
	            {
	                player.prev();
	                startPolling();
	                return true;
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
            
            return false;
        }
    }

	/**
	 * The host asks this before toggling the drawer on back; on the lock screen back never toggles
	 * it.
	 */
	public boolean allowToggleOnBack() {
		return !isLockScreen;
	}
}
