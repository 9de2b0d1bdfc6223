/*
 * Runs a type-ahead song search against the media query URL and shows the hits in a list with a
 * per-song context menu. Each text change records the query, bumps requestID and posts a delayed
 * keystroke message. When that message fires, the Handler starts a JSONThread tagged with the same
 * id and shows only a reply carrying the current id, so pauses debounce typing and stale replies
 * are ignored. Replies go through showSongs into a fresh SongListAdapter and then updateView.
 * Context-menu actions hand the chosen track to the player, playlist, ringtone and download
 * helpers, and download operations call back through onOperationComplete.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.AGMenu;
import com.velvelix.AccountInfo;
import com.velvelix.JSONThread;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Utilities;
import com.velvelix.offline.DownloadManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends AGContentFragment implements DownloadManager.OperationCompleteListener {
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 888765;

	EditText searchStr;
	/**
	 * Id of the newest search, incremented on every text change. It starts at 2 and only grows, so
	 * it never equals MSG_KEYSTROKE (1), and the Handler can tell a keystroke message from a
	 * reply.
	 */
	int requestID = 2;
	static final int DELAY_MS = 600;
	/**
	 * Result count at which updateView shows the truncation note; a reply of exactly 30 songs
	 * triggers it.
	 */
	static final int MAX_RESULTS_FROM_SERVER = 30;
	SongListAdapter adapter;
	/**
	 * Query text as last set by the watcher, with two-character input already padded to three; the
	 * Handler reads it when the delayed message fires.
	 */
	String curSearch;
	static final int MSG_KEYSTROKE = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		setContentView(R.layout.search);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// In offline mode only the alert is shown: no listeners are wired and searchStr stays
		// null, which onDestroy allows for.
		if (AccountInfo.isOfflineMode()) {
			Utilities.showAlert(getActivity(), R.string.sorry, R.string.no_search_offline, null);
		} else {
			// speech recognition, if available
			ImageButton speakButton = (ImageButton) rootView.findViewById(R.id.voiceButton);

			// Check to see if a recognition activity is present
			PackageManager pm = getActivity().getPackageManager();
			// Voice input is offered only when some activity answers the speech-recognition
			// intent; otherwise the button is hidden.
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() != 0) {
				speakButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startVoiceRecognitionActivity();
					}
				});
			} else {
				speakButton.setVisibility(View.GONE);
			}

			final ImageView iv = (ImageView) rootView.findViewById(R.id.clearSearch);
			searchStr = (EditText) rootView.findViewById(R.id.searchStr);
			searchStr.addTextChangedListener(textWatcher);
			searchStr.setHint(getString(R.string.search_hint));
			// Touching the clear icon empties the field, which runs the watcher and swaps in an
			// empty adapter; returning true consumes the touch.
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					searchStr.setText("");
					return true;
				}
			});

			// Perform a search if one was passed as parameter
			Bundle arguments = getArguments();
			// A "query" argument is written into the field, so it goes through the same watcher
			// and delayed search as typed text.
			if (arguments != null && arguments.size() > 0) {
				String query = arguments.getString("query");
				EditText searchStr = (EditText) rootView.findViewById(R.id.searchStr);
				if (query != null && searchStr != null) {
					searchStr.setText(query);

					// Collapse keyboard
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchStr.getWindowToken(), 0);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (searchStr != null)
			searchStr.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		EditText searchStr = (EditText) rootView.findViewById(R.id.searchStr);
		// The soft keyboard is raised only for an empty field and only while no hardware keyboard
		// is open.
		if (searchStr.getText() == null || searchStr.getText().toString().equals("")) {
			Configuration config = getResources().getConfiguration();

			boolean isHardKeyboardHidden = config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;

			if (isHardKeyboardHidden) {
				// force up soft keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchStr, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	/**
	 * One callback handles both message kinds: delayed keystrokes that start a search, and
	 * JSONThread replies tagged with a request id.
	 */
	final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Messages that arrive after the fragment's view is gone are dropped.
			if (getView() == null)
				return false;

			if (msg.what == MSG_KEYSTROKE) {
				// Queries under three characters are not sent; two-letter input already reached
				// three with its trailing space.
				if (curSearch != null && curSearch.length() >= 3) {
					String q = "q=" + URLEncoder.encode(curSearch);
					showSpinner();
					new JSONThread(AccountInfo.getMediaQueryUrl() + q, requestID, handler, false).start();
				}
			} else if (msg.what == requestID) {
				hideSpinner();
				showSongs((JSONObject) msg.obj);
			} else {
				// A stale reply hides the spinner only when the current text is too short to have
				// a search of its own in flight; otherwise the newer request keeps it spinning.
				if (curSearch == null || curSearch.length() < 3) {
					hideSpinner();
				}
			}

			return false;
		}
	});

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		PlaylistItem item = null;
		try {
			// A result that cannot be read gets no menu.
			item = adapter.getPlaylistItem(info.position);
			menu.setHeaderTitle(item.getSongName());
		} catch (JSONException e) {
			return;
		}

		menu.add(0, AGMenu.MENU_PLAY_SONG, 0, R.string.menu_play);
		if (AccountInfo.getAllowMixes())
			menu.add(0, AGMenu.MENU_CREATE_MIX, 0, getString(R.string.menu_start_mix));

		// Blocking lookup of the track's download state; it decides whether Pin or Unpin is
		// offered.
		int dlState = AG.getInstance().getDownloadManager().getDownloadStateBlocking(item.getFSID());

		// Like and Unlike share one slot, picked from the track's current liked flag.
		int likeMenuId = item.isLiked() ? AGMenu.MENU_UNLIKE_SONG : AGMenu.MENU_LIKE_SONG;
		int likeMenuStr = item.isLiked() ? R.string.menu_unlike : R.string.menu_like;

		// -1: not pinned
		if (dlState == DownloadManager.DL_STATE_NONE) {
			menu.add(0, AGMenu.MENU_PIN, 0, R.string.menu_pin);
		} else {
			menu.add(0, AGMenu.MENU_UNPIN, 0, R.string.menu_unpin);
		}
		menu.add(0, AGMenu.MENU_SET_RINGTONE, 0, R.string.menu_set_ringtone);
		menu.add(0, AGMenu.MENU_QUEUE_SONG, 0, R.string.menu_queue);
		menu.add(0, AGMenu.MENU_ADD_TO_PLS, 0, R.string.menu_add_to_pls);
		menu.add(0, likeMenuId, 0, likeMenuStr);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result = false;
		if(adapter == null || info == null) 
			return super.onContextItemSelected(item);

		// The pressed row as a playlist; the single-track actions below use its first entry.
		ArrayList<PlaylistItem> tracks = adapter.getTrackAsPlaylist(info.position);

		switch(item.getItemId()) {
		case AGMenu.MENU_PLAY_SONG:
			// true here plays the track; Queue below passes false instead.
			AG.getInstance().queue(tracks, true, getActivity());
			result = true;
			break;
		case AGMenu.MENU_CREATE_MIX:
			Utilities.startCreateMixFromContext(getActivity(), tracks.get(0).getArtist(), "artist");
			result = true;
			break;
		case AGMenu.MENU_QUEUE_SONG:
			AG.getInstance().queue(tracks, false, getActivity());
			result = true;
			break;
		case AGMenu.MENU_ADD_TO_PLS:
			Utilities.showAddToPlaylist(getActivity(), tracks);
			result = true;
			break;
		case AGMenu.MENU_SET_RINGTONE:
			Utilities.showRingtoneMaker(getActivity(), tracks.get(0));
			result = true;
			break;
		case AGMenu.MENU_PIN:
			// Passing this fragment as listener makes onOperationComplete refresh the rows once
			// pinning or unpinning finishes.
			AG.getInstance().getDownloadManager().queueItems(getActivity(), tracks, this);
			result = true;
			break;
		case AGMenu.MENU_UNPIN:
			AG.getInstance().getDownloadManager().deleteItems(getActivity(), tracks, this);
			result = true;
			break;
		case AGMenu.MENU_LIKE_SONG:
		case AGMenu.MENU_UNLIKE_SONG:
			// One call serves both items; the flag is true for Like and false for Unlike.
			AG.getInstance().getPlayerConn().performLike(tracks.get(0), item.getItemId() == AGMenu.MENU_LIKE_SONG);
			result = true;
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return result;
	}

	private void showSongs(JSONObject json) {
		// Null replies and replies flagged by the permission check leave the list unchanged.
		if(json == null || Utilities.checkForInvalidPerms(json, getActivity(), true)) return;

		try {
			boolean online = json.getBoolean("isOnline");
			// A reply marked not online is dropped without touching the list.
			if(!online) {
				return;
			}

			// On a parse failure the old adapter stays and the view is still refreshed with it;
			// with no adapter yet there is nothing to show.
			adapter = new SongListAdapter(getActivity(), json.getJSONArray("songs"), false, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (adapter != null)
			updateView(true);
	}

	private void showSpinner() {
		ImageView spinner=(ImageView) rootView.findViewById(R.id.searchProgress);

		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.spin); 
		anim.setRepeatMode(Animation.RESTART);
		anim.setRepeatCount(Animation.INFINITE);
		spinner.startAnimation(anim);
		spinner.setVisibility(View.VISIBLE);
	}

	private void hideSpinner() {
		ImageView spinner=(ImageView) rootView.findViewById(R.id.searchProgress);
		spinner.clearAnimation();
		spinner.setVisibility(View.INVISIBLE);
	}

	/**
	 * Rebinds the list to the current adapter. isResult is false when the watcher clears results,
	 * so the empty list then shows no note.
	 */
	private void updateView(boolean isResult) {
		if(getView() == null)
			return;

		TextView searchNote = (TextView) rootView.findViewById(R.id.searchInfo);
		// An empty adapter from a reply shows the no-results note, a full page of
		// MAX_RESULTS_FROM_SERVER shows the truncation note, and anything else hides it. Example:
		// 12 songs hide the note, 30 show it.
		if(adapter.isEmpty() && isResult) {
			searchNote.setText(R.string.search_no_results);
			searchNote.setVisibility(View.VISIBLE);
		} else if(adapter.getCount() == MAX_RESULTS_FROM_SERVER) {
			// warn user we're truncating at 30 items
			searchNote.setText(String.format("Showing first %d results", MAX_RESULTS_FROM_SERVER ));
			searchNote.setVisibility(View.VISIBLE);
		}
		else
			searchNote.setVisibility(View.GONE);

		ListView lv = (ListView) rootView.findViewById(R.id.searchSongs);
		lv.setAdapter(adapter);
		// Registered on each rebind so a long-press opens onCreateContextMenu.
		registerForContextMenu(lv);

		// A tap queues the tapped track with the same true flag as the menu's Play item.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				AG.getInstance().queue(adapter.getTrackAsPlaylist(pos), true, getActivity());
			}
		});

	}

	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Web-search language model; the result comes back to onActivityResult under
		// VOICE_RECOGNITION_REQUEST_CODE.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Velvelix - Search your collection");
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first match is used. Setting it runs the watcher, so spoken text is
			// searched like typed text.
			if (matches.size() > 0) {
				searchStr.setText(matches.get(0));
			}
		} 

		super.onActivityResult(requestCode, resultCode, data);
	}

	private TextWatcher textWatcher = new TextWatcher() { 
		@Override 
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any pending delayed search is cancelled first, so only the last change within
			// DELAY_MS sends a query.
			handler.removeMessages(MSG_KEYSTROKE);
			String text = s.toString();
			// Under two characters no search is scheduled. The id bump makes any reply still on
			// its way stale, and an empty adapter clears the list.
			if (text.length() < 2) {
				curSearch = text;
				requestID++;
				adapter = new SongListAdapter(getActivity(), new JSONArray(), false, true);
				updateView(false);
			} else {
				if(text.length() == 2)
					curSearch = text + " "; // two-letter queries get a trailing space
				else
					curSearch = text;
				requestID++;
				handler.sendEmptyMessageDelayed(MSG_KEYSTROKE, DELAY_MS);
			}
		} 

		@Override 
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 

		@Override 
		public void afterTextChanged(Editable s) {
			final ImageView iv = (ImageView)rootView.findViewById(R.id.clearSearch);
			// The clear icon is visible only while the field has text.
			if(s.length() == 0) {
				iv.setVisibility(View.INVISIBLE);
			} else {
				iv.setVisibility(View.VISIBLE);				
			}
		} 
	};

	@Override
	public void onOperationComplete() {
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
