/*
 * Turns an artist's song array into one row per album plus a leading "All Songs" row. The
 * constructor groups songs by their "al" value, sorts the albums by name ignoring case and puts
 * All Songs first. getPositionsForItem maps each row back to the song indexes it covers, with
 * hasMultipleSongsPerItem returning true. getView binds the name, subtitle and art of each row.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ArtistAlbumsAdapter extends AGListAdapter {
	private ArrayList<ArtistAlbumInfo> albumList;
	
	public ArtistAlbumsAdapter(Activity context, JSONArray arr) {
		super(context, arr);
		
		// Create albumList which is the set of albums represented
		// by each song.
		HashMap<String,ArtistAlbumInfo> albums = new HashMap<String,ArtistAlbumInfo>();
		String allSongsName = "All Songs";
		ArtistAlbumInfo allSongs = new ArtistAlbumInfo(allSongsName);
		
		// E.g. songs whose albums are "b", "A", "b" give A with index 1 and b with indexes 0 and
		// 2; after sorting, All Songs with 0, 1 and 2 is inserted in front of them.
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				String albumName = obj.getString("al");
				if (! albums.containsKey(albumName)) {
					albums.put(albumName, new ArtistAlbumInfo(albumName));
				}
				albums.get(albumName).addSong(i, obj);
				allSongs.addSong(i, obj);
			}
			
			// Convert map to sorted list
			albumList = new ArrayList<ArtistAlbumInfo>(albums.values());
			Collections.sort(albumList, new Comparator<ArtistAlbumInfo> () {
				@Override
				public int compare(ArtistAlbumInfo a1, ArtistAlbumInfo a2) {
					return a1.getName().compareToIgnoreCase(a2.getName());
				}
			});
			// Inserted after sorting, so it stays first whatever its name would sort as.
			albumList.add(0, allSongs);
		} catch (JSONException e) {
			// A song that cannot be grouped leaves the list empty.
			e.printStackTrace();
			albumList = new ArrayList<ArtistAlbumInfo>();
		}
	}

	@Override
	public int getCount() {
		return albumList.size();
	}

	public Object getAlbumInfo(int position) {
		return albumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply the row positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AG.SongListViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.active_list_image_item, null);
			holder = new AG.SongListViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.subTitle = (TextView) convertView.findViewById(R.id.item_sub);
			holder.addButton = (ImageButton) convertView.findViewById(R.id.addButton);
			holder.imageView = (ImageView) convertView.findViewById(R.id.albumArt);
			convertView.setTag(holder);
		} else {
			holder = (AG.SongListViewHolder) convertView.getTag();
		}
		
		ArtistAlbumInfo album = (ArtistAlbumInfo) getAlbumInfo(position);
		holder.title.setText(album.getName());
		holder.subTitle.setText(album.getSubtitle());
		// The add button is set up again on every bind, whether or not the view is recycled, and
		// shows a context menu when pressed.
		holder.addButton.setFocusable(false);
            holder.addButton.setImageResource(R.drawable.add);
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        v.showContextMenu();
                    }
            });

		// The "All Songs" album should have a no image.
		if (position == 0) {
			holder.imageView.setVisibility(View.GONE);
		} else {
			holder.imageView.setVisibility(View.VISIBLE);
			// An empty link clears the view tag and shows the default art; otherwise the image is
			// fetched with artHandler.
			String art = album.getArtLink();
			if (art.length() == 0) {
				holder.imageView.setTag(null);
				holder.imageView.setImageResource(R.drawable.default_album_art);
			} else {
				String url = Utilities.getArtLink(art, holder.imageView);
				AG.getInstance().getImageLoader().loadImage(context, holder.imageView, null, url, artHandler, true, false);
			}
		}
		
		return convertView;
	}

	@Override
	public boolean hasMultipleSongsPerItem() {
		return true;
	}

	@Override
	public ArrayList<Integer> getPositionsForItem(int position) {
		// Returns indexes into the song array, e.g. 0, 1 and 2 for All Songs in the constructor
		// example.
		return albumList.get(position).getSongPositions();
	}
}
