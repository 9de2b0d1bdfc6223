/*
 * Adapter that shows each JSONObject of a song array as one row with a title, a subtitle, an
 * optional offline-state button and optional album art. Rows reuse inflated views through an
 * AG.SongListViewHolder kept in the view's tag. The constructor flags stay fixed for the adapter's
 * life and choose play time or artist and album for the subtitle, and whether the button and the
 * art show. Each row holds one song, and there is a single view type.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.R;
import com.velvelix.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongListAdapter extends AGListAdapter {
	/**
	 * These three flags are set only by the constructors; the four-argument form passes true for
	 * showAddButton.
	 */
	private boolean showTimeInSubtitle = false;
	private boolean showArt = false;
	private boolean showAddButton = true;
	
	final static int VIEW_ACTIVE = 0;
	final static int VIEW_DISABLED = 1;

	public SongListAdapter(Activity context, JSONArray arr,
			boolean showTimeInSubtitle, boolean showArt, boolean showAddButton) {
		super(context, arr);
		this.showTimeInSubtitle = showTimeInSubtitle;
		this.showArt = showArt;
		this.showAddButton = showAddButton;
	}

	public SongListAdapter(Activity context, JSONArray arr,
			boolean showTimeInSubtitle, boolean showArt) {
		this(context, arr, showTimeInSubtitle, showArt, true);
	}

	@Override
	public int getItemViewType(int position) {
		return VIEW_ACTIVE;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AG.SongListViewHolder holder = null;

		// Only a new row is inflated and searched for its child views; a recycled row takes the
		// holder stored in its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.active_list_image_item,
					null);

			holder = new AG.SongListViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.subTitle = (TextView) convertView.findViewById(R.id.item_sub);
			holder.addButton = (ImageButton) convertView
					.findViewById(R.id.addButton);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.albumArt);

			convertView.setTag(holder);
		} else {
			holder = (AG.SongListViewHolder) convertView.getTag();
		}
		try {
			JSONObject obj = (JSONObject) getItem(position);
			// A missing key such as "s", "pts", "a", "al", "fsID" or "aurl" throws JSONException,
			// which is logged and leaves the rest of that row as it was.
			holder.title.setText(obj.getString("s"));
			if (showTimeInSubtitle)
				holder.subTitle.setText(Utilities
						.formatPlayTime(obj.getInt("pts")));
			else
				holder.subTitle.setText(obj.getString("a") + " - "
						+ obj.getString("al"));
			if (showAddButton) {
				holder.addButton.setFocusable(false);
				// The icon comes from the download state of the song's fsID, and tapping the
				// button calls showContextMenu on it.
				holder.addButton.setImageResource(Utilities
						.getIconForOfflineState(mgr, obj.getLong("fsID")));
				holder.addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.showContextMenu();
					}
				});
			} else {
				// showAddButton never changes for an adapter, so a recycled row never has to be
				// made visible again.
				holder.addButton.setVisibility(View.GONE);
			}
			if (!showArt) {
				holder.imageView.setVisibility(View.GONE);
			} else {
				holder.imageView.setVisibility(View.VISIBLE);
				String artLink = obj.getString("aurl");
				if (artLink.length() == 0) {
					// With an empty "aurl" the view gets the default art and a null tag, and the
					// image loader is not called.
					holder.imageView.setTag(null);
					holder.imageView
							.setImageResource(R.drawable.default_album_art);
				} else {
					String url = Utilities.getArtLink(artLink, holder.imageView);
					AG.getInstance().getImageLoader().loadImage(context, holder.imageView, null, url, artHandler, true, false);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public boolean hasMultipleSongsPerItem() {
		return false;
	}

	@Override
	public ArrayList<Integer> getPositionsForItem(int position) {
		assert (false);
		return null;
	}
}
