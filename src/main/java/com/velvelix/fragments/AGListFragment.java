package com.velvelix.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvelix.AG;
import com.velvelix.AccountInfo;
import com.velvelix.JSONThread;
import com.velvelix.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for fragments that have a long list of songs
 */
public abstract class AGListFragment extends AGContentFragment
{

	protected String id;
	protected String name;

	private boolean suppressDialogs;
	
	// keep this around on orientation change to save some unnecessary fetching
	private JSONObject serverJSON;

	// Lets subclasses do some initialization
	abstract void configureView();
	abstract Handler getArtHandler();

	abstract AGListAdapter getAdapter();
	abstract boolean shouldPage();
	
	
	abstract String getQueryString(String id);
	
	/**
	 * Main handler for receiving data from the server
	 */
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			JSONObject jsonObj = (JSONObject) msg.obj;
			refresh(jsonObj);
		}
	};
	
	abstract void createAdapter(Activity context, JSONArray arr);
	abstract void deleteAdapter();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		suppressDialogs = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		Bundle extras = getArguments();
		name = extras.getString("name");
		id = extras.getString("id");
		
		String songData = extras.getString("songData");

		// Songs passed in through the arguments skip the server query entirely.
		if (songData == null)
		{
			if(serverJSON != null)
			{
				// The cached reply is replayed into a fresh adapter, because refresh appends when
				// an adapter already exists.
				deleteAdapter();
				refresh(serverJSON);
			}
			else
				startQuery();
		}
		else
		{
			JSONArray arr = null;

			try
			{
				arr = new JSONArray(songData);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// A malformed songData string leaves arr null, and it is passed to createAdapter as
			// is.
			createAdapter(getActivity(), arr);

			configureView();
		}
	}
	
	@Override
	public void onResume()
	{
		suppressDialogs = false;
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		// Dialogs are blocked while the fragment is not visible, so none is shown against a paused
		// or stopped activity.
		suppressDialogs = true;
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		suppressDialogs = true;
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		// clear the cached json, we're fully dying
		serverJSON = null;
		Handler artHandler = getArtHandler();
		if (artHandler != null)
			AG.getInstance().getImageLoader().removeRequestsForHandler(artHandler);
		super.onDestroy();
	}

	void startQuery()
	{
		String query = getQueryString(id);
		boolean shouldPage = shouldPage();
		
		// A null query means there is nothing to fetch, so the fragment closes.
		if (query == null)
			finish();
		else
			(new JSONThread(AccountInfo.getMediaQueryUrl() + query, 0, handler,
					shouldPage)).start();
	}

	
	public boolean shouldQueueOnPlayAll()
	{
		return true;
	}
	
	class HelperOfflineClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			startQuery();
		}
	}

	private HelperOfflineClickListener hocl = new HelperOfflineClickListener();
	
	/**
	 * Show an offline dialog unless dialogs are suppressed
	 */
	protected void showHelperOffline()
	{
		if(!suppressDialogs)
			Utilities.showHelperOffline(getActivity(), hocl);
	}

	protected void showFetchProblem()
	{
		if(!suppressDialogs)
			Utilities.showHttpProblem(getActivity(), hocl);
	}

	/**
	 * Called by handler
	 */
	private void refresh(JSONObject jsonObj)
	{
		// Cached before validation, so a null or failed reply is replayed after recreation too.
		JSONObject earlier = serverJSON;
		serverJSON = jsonObj;
		
		if (jsonObj == null)
		{
			showFetchProblem();
		}
		else
		{
			// Returns early when the permission check has already handled the reply.
			if (Utilities.checkForInvalidPerms(jsonObj, getActivity(), true))
			{
				return;
			}
			else
			{
				try
				{
					// A missing isOnline counts as online, but a missing success flag throws and
					// is shown as a fetch problem.
					boolean online = jsonObj.optBoolean("isOnline", true);
					boolean success = jsonObj.getBoolean("success");
					if (!success)
					{
						showFetchProblem();
					}
					else if (!online)
					{
						showHelperOffline();
					}
					else
					{
						// With paging, each page arrives here. The first page creates the adapter
						// and later pages append to it; a later page is cached with the songs of
						// the pages before it, so the replay after recreation shows them all.
						if(getAdapter() == null)
							createAdapter(getActivity(), jsonObj.getJSONArray("songs"));
						else
						{
							JSONArray songs = jsonObj.getJSONArray("songs");
							JSONArray all = new JSONArray();
							JSONArray before = (earlier != null) ? earlier.optJSONArray("songs") : null;
							for (int i = 0; before != null && i < before.length(); i++)
								all.put(before.get(i));
							for (int i = 0; i < songs.length(); i++)
								all.put(songs.get(i));
							jsonObj.put("songs", all);
							getAdapter().addObjects(songs);
						}
						boolean more = jsonObj.optBoolean("haveMore", false);
						// The view is configured once, after the last page, when haveMore is false
						// or missing.
						if(!more)
							configureView();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					showFetchProblem();
				}
			}
		}
	}
}
