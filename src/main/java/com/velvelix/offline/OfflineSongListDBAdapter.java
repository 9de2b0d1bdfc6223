/*
 * Binds offline song rows (title, "artist - album", art and a pinned or pending badge) and turns
 * cursor rows into PlaylistItem lists for playback or deletion. A row counts as playable when the
 * download manager returns a file for its file id, and getTrackAsPlaylist and getAsPlaylist can
 * leave out rows that have none. Album art loads through the shared ImageLoader, whose results
 * arrive on artHandler and are applied with the owning activity.
 */
package com.velvelix.offline;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.ImageLoader;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Utilities;

import java.util.ArrayList;

public class OfflineSongListDBAdapter extends CursorAdapter {
	private LayoutInflater vi;
	/**
	 * Activity passed to the image loader and to each finished art response.
	 */
	private Activity parent;
	
	/**
	 * Fetched once; checks whether a song's file is on the device.
	 */
	private DownloadManager dlMgr;


	public OfflineSongListDBAdapter(Activity context, Cursor cursor) {
		super(context, cursor);
		parent = context; 
		
		context.startManagingCursor(cursor);

		vi = LayoutInflater.from(context);
		dlMgr = AG.getInstance().getDownloadManager();
	}

	
    /**
     * Created while the adapter is constructed, so it is tied to that thread's looper and finished
     * images are handled there; a message with no obj is ignored.
     */
    public final Handler artHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                ImageLoader.ImageResponse response = (ImageLoader.ImageResponse) msg.obj;
                response.runInUIThread(parent, false);
            }
        }
    };



	
	/**
	 * Returns zero or one item: the list is empty when the file is missing and includeMissingFiles
	 * is false. getItem moves the adapter's shared cursor to position.
	 */
	public ArrayList<PlaylistItem> getTrackAsPlaylist(int position, boolean includeMissingFiles) {
		Cursor c = (Cursor)getItem(position);
		ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>(1);
		if (includeMissingFiles || dlMgr.getFileForPlayback(c.getLong(OfflineDB.SongsRow.INDEX_FSID)) != null) {
			items.add(Utilities.createPlaylistItem(c));
		}
		return items;
	}		
	
	/**
	 * Walks the whole cursor from before the first row and leaves it past the last row. Example: 5
	 * rows with 2 missing files give 3 items, or 5 when includeMissingFiles is true.
	 */
	public ArrayList<PlaylistItem> getAsPlaylist(boolean includeMissingFiles) {
		Cursor c = getCursor();
		c.moveToPosition(-1);
		ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>(getCount());
		while (c.moveToNext()) {
			if (!includeMissingFiles) {
				java.io.File path = dlMgr.getFileForPlayback(c.getLong(OfflineDB.SongsRow.INDEX_FSID));
				if (path == null) {
					continue;
				}
			}
			items.add(Utilities.createPlaylistItem(c));
		}
		return items;
	}	
	
	public void bindView(View view, Context context, Cursor cursor) {
		AG.SongListViewHolder holder;
		if (view == null) {
			View inflated = vi.inflate(R.layout.active_list_image_item, null);
			holder = new AG.SongListViewHolder();
			holder.title = (TextView)inflated.findViewById(R.id.item_title);
			holder.subTitle = (TextView)inflated.findViewById(R.id.item_sub);
			holder.addButton = (ImageButton)inflated.findViewById(R.id.addButton);
			holder.imageView = (ImageView)inflated.findViewById(R.id.albumArt);
			inflated.setTag(holder);
		} else {
			holder = (AG.SongListViewHolder) view.getTag();
		}
		// Picks the badge: the pinned image when a local file exists, the pending one otherwise.
		boolean valid = dlMgr.getFileForPlayback(cursor.getLong(OfflineDB.SongsRow.INDEX_FSID)) != null; 
		holder.title.setText(cursor.getString(OfflineDB.SongsRow.INDEX_SONG));
		holder.subTitle.setText(cursor.getString(OfflineDB.SongsRow.INDEX_ARTIST) + " - " +cursor.getString(OfflineDB.SongsRow.INDEX_ALBUM));
		holder.addButton.setVisibility(View.VISIBLE);
		holder.addButton.setFocusable(false);
		if (valid) {
			holder.addButton.setImageResource(R.drawable.more_pinned);

		} else {
			holder.addButton.setImageResource(R.drawable.more_pending);
		}
		// Rebound on every bind because rows are recycled; the menu request travels up to the
		// list, which builds the menu for this row.
		holder.addButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				v.showContextMenu();
			}});
		
		// An empty art URL clears the tag and shows the default album art; any other URL goes to
		// the loader, which replies through artHandler.
		String artLink = cursor.getString(OfflineDB.SongsRow.INDEX_ARTURL);
		holder.imageView.setTag(artLink);
		if (artLink.length() == 0) {
			holder.imageView.setTag(null);
			holder.imageView.setImageResource(R.drawable.default_album_art);
		} else {
			AG.getInstance().getImageLoader().loadImage(parent, holder.imageView, null, artLink, artHandler, true, false); 
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = vi.inflate(R.layout.active_list_image_item, null);
		AG.SongListViewHolder holder = new AG.SongListViewHolder();
		holder.title = (TextView)view.findViewById(R.id.item_title);
		holder.subTitle = (TextView)view.findViewById(R.id.item_sub);
		holder.addButton = (ImageButton)view.findViewById(R.id.addButton);
		holder.imageView = (ImageView)view.findViewById(R.id.albumArt);
		view.setTag(holder);
		return view;
	}

}
