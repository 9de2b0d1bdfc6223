/*
 * Searches artist or genre names for a new mix and passes the chosen names on to a mix-creation
 * screen. A type spinner sets curType and text changes set curSearch. Each change bumps requestID
 * and then calls startSearchIfReady, after a 500 ms pause for text or at once for a type change,
 * which sends a JSONThread request tagged with that id. The Handler shows only the reply whose id
 * is current, listing the strings from its "matches" array. Tapping a result or speaking calls
 * showPreview, which launches CreateMixFragment with the names, the type and a voice flag.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvelix.AccountInfo;
import com.velvelix.JSONThread;
import com.velvelix.R;
import com.velvelix.Utilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMixFragment extends AGContentFragment {
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 25;

	EditText searchStr;
	ArrayAdapter<String> adapter;
	/**
	 * curType stays null until the spinner reports a selection, and no search is sent before then.
	 */
	String curSearch, curType;
	/**
	 * Starts at 2 so it never equals MSG_KEYSTROKE (1); a reply whose tag differs from it is
	 * stale.
	 */
	int requestID = 2;
	Spinner mixType;
	/**
	 * These labels are also sent to the server as qtype and passed to the preview as "type".
	 */
	String [] typeStrs = { "Artist", "Genre" };
	static final int DELAY_MS = 500;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		setContentView(R.layout.create_mix_search);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		searchStr = (EditText) rootView.findViewById(R.id.searchStr);

		searchStr.addTextChangedListener(textWatcher);
		mixType = (Spinner) rootView.findViewById(R.id.mixType);
		// The closed spinner uses the platform item layout, and its dropdown rows use the app's
		// own layout.
		ArrayAdapter<String> types = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, typeStrs);
		types.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mixType.setAdapter(types);
		mixType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// Changing the type also searches at once for the current text, without waiting
				// for a keystroke. The id bump leaves replies for the previous type unmatched.
				curType = typeStrs[position];			
				requestID++;
				startSearchIfReady();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});

		// speech recognition, if available
		ImageButton voiceButton = (ImageButton) rootView.findViewById(R.id.voiceButton);

		// Check to see if a recognition activity is present
		PackageManager pm = getActivity().getPackageManager();
		// The voice button works only when a recognizer activity is installed; otherwise it is
		// hidden.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			voiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say your search");
					startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);

				}
			});
		} else {
			voiceButton.setVisibility(View.GONE);
		}

		final ImageView iv = (ImageView) rootView.findViewById(R.id.clearSearch);
		// Clearing the text runs the watcher, which empties the current results.
		iv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchStr.setText("");
				return true;
			}
		});
	}

	@Override
	public void onDestroy() {
		if(searchStr != null)
			searchStr.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}

	final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_KEYSTROKE) {
				startSearchIfReady();
			} else if (msg.what == requestID) {
				hideSpinner();
				showSearchResults((JSONObject) msg.obj);
			} else {
				// A stale reply hides the spinner only when the current text is too short to have
				// a newer search pending.
				if (curSearch == null || curSearch.length() < 3) {
					hideSpinner();
				}
			}

			return false;
		}
	});

	static final int MSG_KEYSTROKE = 1;

	private TextWatcher textWatcher = new TextWatcher() { 
		@Override 
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Cancels the pending search so only the last change within DELAY_MS sends one.
			// Example: "ro" becomes "ro " with a search due in 500 ms; typing "c" before then
			// cancels it and schedules "roc".
			handler.removeMessages(MSG_KEYSTROKE);
			String text = s.toString();
			// Under two characters the results are cleared, and the id bump leaves any reply still
			// on its way unmatched.
			if(text.length() < 2) {
				curSearch = text;
				requestID++;
				clearResults();
			} else {
				if(text.length() == 2) {
					curSearch = text + " "; // two-letter queries get a trailing space
				} else {
					curSearch = text;
				}
				requestID++;
				handler.sendEmptyMessageDelayed(MSG_KEYSTROKE, DELAY_MS);
			}
		} 

		@Override 
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 

		@Override 
		public void afterTextChanged(Editable s) {
			final ImageView iv = (ImageView)rootView.findViewById(R.id.clearSearch);
			if(s.length() == 0) {
				iv.setVisibility(View.INVISIBLE);
			} else {
				iv.setVisibility(View.VISIBLE);				
			}
		} 
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// Pass the strings the recognizer thought it could have heard to the preview
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Every recognizer candidate goes to the preview, not only the first, and no server
			// search is made for spoken input.
			String [] names = new String[matches.size()];
			for(int i = 0; i < matches.size(); i++) {
				String name = matches.get(i);
				Log.i("ag", "match: " + name);
				names[i] = name;
			}
			showPreview(names, true);
		} 

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startSearchIfReady() {
		// Needs a type and at least two characters. The watcher pads two letters to three, so any
		// query actually sent has three or more.
		if(curType == null || curSearch == null || curSearch.length() < 2) {
			return;
		}
		// Both the text and the type are URL-encoded into the query string.
		String q = "q=" + URLEncoder.encode(curSearch) + "&qtype=" + URLEncoder.encode(curType);
		showSpinner();
		new JSONThread(AccountInfo.getCreateMixUrl() + q, requestID, handler, false).start();
	}

	private void showSearchResults(JSONObject json) {
		if(json == null || Utilities.checkForInvalidPerms(json, getActivity(), true)) {
			return;
		}
		ArrayList<String> matches = new ArrayList<String>();
		try {
			// A reply without a "matches" array shows as no results.
			JSONArray arr = json.getJSONArray("matches");
			for(int i = 0; i < arr.length(); i++) {
				matches.add(arr.getString(i));				
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		// Each reply gets a new adapter; an empty list here makes updateView show the no-results
		// note.
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.mix_search_item, R.id.mix_search_result, matches);
		updateView(true);
	}

	private void clearResults() {
		// Before the first reply there is no adapter and nothing to clear.
		if(adapter != null) {
			adapter.clear();
			updateView(false);
		}
	}

	private void updateView(boolean isResult) {
		TextView searchNote = (TextView) rootView.findViewById(R.id.searchInfo);

		// isResult is false when called from clearResults, so the emptied list shows no note.
		if(adapter.isEmpty() && isResult) {
			searchNote.setText(R.string.search_no_results);
			searchNote.setVisibility(View.VISIBLE);
		}
		else
			searchNote.setVisibility(View.GONE);

		ListView lv = (ListView) rootView.findViewById(R.id.searchResults);
		lv.setAdapter(adapter);
		registerForContextMenu(lv);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				// A tap previews just that name, marked as not from voice.
				String name = adapter.getItem(pos);
				showPreview(new String [] { name }, false);
			}
		});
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
	 * The launched fragment gets the names, the current curType and the voice flag as arguments.
	 */
	private void showPreview(String [] names, boolean isVoice) {
		Bundle arguments = new Bundle();
		arguments.putStringArray("names", names);
		arguments.putString("type", curType);
		arguments.putBoolean("isVoice", isVoice);
		Utilities.launchFragment(getActivity(), CreateMixFragment.class, R.string.title_create_mix, null, arguments, false, true);
	}
}
