package com.velvelix.fragments;

import android.app.Activity;

import com.velvelix.AG;
import com.velvelix.JSONAdapter;
import com.velvelix.PlaylistItem;
import com.velvelix.Utilities;
import com.velvelix.offline.DownloadManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Song list adapter backed by a JSONArray. An abstract class for all Song
 * list views
 */
public abstract class AGListAdapter extends JSONAdapter
{

	protected DownloadManager mgr = null;
	
	public AGListAdapter(Activity context, JSONArray arr) {
		super(context, arr);
		mgr = AG.getInstance().getDownloadManager();
	}

	/**
	 * Get the PlaylistItem for position. Asserts that the adapter has one
	 * song per item
	 */
	public PlaylistItem getPlaylistItem(int position) throws JSONException
	{
		// Only checked when assertions are enabled. Otherwise a multi-song adapter returns the raw
		// item at that position.
		assert(!hasMultipleSongsPerItem());
		return getPlaylistItemInternal(position);
	}

	/**
	 * Get the PlaylistItem for position - internal version that does no
	 * assertions
	 */
	private PlaylistItem getPlaylistItemInternal(int position) throws JSONException
	{
		JSONObject obj = (JSONObject) getItem(position);
		return Utilities.createPlaylistItem(obj);
	}

	/**
	 * Get all songs as a playlist - throws assertion if you do this on a
	 * multi-song-per-item adapter
	 */
	public ArrayList<PlaylistItem> getAsPlaylist()
	{
		ArrayList<PlaylistItem> list = new ArrayList<PlaylistItem>();

		// Items that fail to parse are skipped, so the list may be shorter than getCount().
		for (int i = 0; i < getCount(); i++)
		{
			try
			{
				list.add(getPlaylistItem(i));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return list;
	}

	public ArrayList<PlaylistItem> getTrackAsPlaylist(int position)
	{
		ArrayList<PlaylistItem> list = new ArrayList<PlaylistItem>();

		// On a parse failure in the multi-song case, the items already added are kept and the rest
		// are dropped.
		try
		{
			if (!hasMultipleSongsPerItem())
			{
				list.add(getPlaylistItem(position));
			}
			else
			{
				ArrayList<Integer> positions = getPositionsForItem(position);
				for (int i = 0; i < positions.size(); i++)
				{
					list.add(getPlaylistItemInternal(positions.get(i)));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Get the list of songs at position. May give more than one if it is for an
	 * album
	 */
	public JSONArray getRawTrackData(int position)
	{
		JSONArray jsonArray;
		jsonArray = new JSONArray();

		// Single-song adapters map a position straight to one item. Otherwise the subclass
		// supplies the positions that make up the item.
		if (!hasMultipleSongsPerItem())
		{
			jsonArray.put(getItem(position));
		}
		else
		{
			ArrayList<Integer> positions = getPositionsForItem(position);
			for (int i = 0; i < positions.size(); i++)
			{
				jsonArray.put(getItem(positions.get(i)));
			}
		}
		return jsonArray;
	}

	abstract ArrayList<Integer> getPositionsForItem(int position);
	
	abstract boolean hasMultipleSongsPerItem();

}
