/*
 * Shows one row per cursor record, with the name from column 1, the subtitle and art hidden, and a
 * button that opens the row's context menu. An AlphabetIndexer over the same column answers the
 * list's fast-scroll section queries. The constructor and changeCursor both hand the cursor to the
 * owning activity and rebuild the indexer, so the index follows the cursor the adapter holds. When
 * the list filters, runQueryOnBackgroundThread asks the download manager for playlists or for
 * values of the key column, narrowed by the typed text when there is any.
 */
package com.velvelix.offline;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.R;

/**
 * Cursor-backed list of distinct key values or playlists with an A–Z fast-scroll index. Column 1,
 * the displayed name, drives the index.
 */
public class OfflineSimpleDBAdapter extends CursorAdapter implements SectionIndexer{
	/**
	 * Column name passed to the download manager's distinct and filter queries; it is not read
	 * when isPlaylists is true.
	 */
	private String keyColumn;
	private AlphabetIndexer alphabetIndexer;
	private LayoutInflater vi;
	private boolean isPlaylists;	
	
	/**
	 * Row views looked up once in newView and kept as the row's tag, so bindView reuses them
	 * instead of searching the layout again.
	 */
	static class ViewHolder {
	    TextView name;
	    TextView sub;
	    ImageView im;
	    ImageView more;
	}	

	
	public OfflineSimpleDBAdapter(Activity context, Cursor cursor, String keyColumn, boolean isPlaylists) {
		super(context, cursor);
		this.keyColumn = keyColumn;
		this.isPlaylists = isPlaylists;
		// From here the activity deactivates, requeries and closes the cursor with its own
		// lifecycle; changeCursor moves that management to each replacement cursor.
		context.startManagingCursor(cursor);
		vi = LayoutInflater.from(context);
		createIndexer(cursor);
	}
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();

		// Column 0 is the row id and column 1 the display name; the indexer and the fragment's
		// click handler read the same columns.
		String name = cursor.getString(1);

		holder.name.setText(name);
		holder.sub.setVisibility(View.GONE);
		holder.im.setVisibility(View.GONE);
		
		// The listener is set again on every bind because rows are recycled; the menu request
		// travels up to the list, which builds the menu for this row.
		holder.more.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				v.showContextMenu();
			}});
		view.setEnabled(true);
	}

	private void createIndexer(Cursor cursor) {
		// Sections are a space, '#', A–Z and '{'. The indexer assumes rows come sorted by column
		// 1; otherwise fast-scroll positions will not line up with the letters.
		alphabetIndexer = new AlphabetIndexer(cursor, 1, " #ABCDEFGHIJKLMNOPQRSTUVWXYZ{");
	}

	/**
	 * Swapping the cursor without rebuilding would leave the fast-scroll index pointing into the
	 * old cursor. The activity manages the new cursor in place of the old one, which the swap
	 * closes.
	 */
	public void changeCursor(Cursor cursor) {
		((Activity) mContext).stopManagingCursor(getCursor());
		((Activity) mContext).startManagingCursor(cursor);
		super.changeCursor(cursor);
		createIndexer(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = vi.inflate(R.layout.simple_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView)view.findViewById(R.id.simple_item_title);
		holder.sub = (TextView)view.findViewById(R.id.simple_item_sub);
		holder.im = (ImageView)view.findViewById(R.id.simple_item_art);
		holder.more = (ImageView) view.findViewById(R.id.moreButton);
		view.setTag(holder);
		return view;
	}

	/**
	 * Maps a section index to the first row at or after that letter, as computed by the indexer
	 * over the current cursor.
	 */
	public int getPositionForSection(int section) {
		return alphabetIndexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return alphabetIndexer.getSectionForPosition(position);
	}

	public Object[] getSections() {
		return alphabetIndexer.getSections();
	}

	/**
	 * Runs off the UI thread when the list's text filter changes; the returned cursor is installed
	 * through changeCursor, which also rebuilds the index.
	 */
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

		DownloadManager dlMgr = AG.getInstance().getDownloadManager();
		// Null or empty text gives the unfiltered set: every playlist, or every distinct value of
		// the key column.
		if (constraint != null && !constraint.equals("")) {
			return isPlaylists?dlMgr.getPlaylists(constraint.toString()):dlMgr.filterByName(keyColumn, constraint.toString());
		} else {
			return isPlaylists?dlMgr.getPlaylists(null):dlMgr.getDistinctsForColumn(keyColumn);
		}
	}
}
