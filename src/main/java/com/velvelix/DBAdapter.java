/*
 * Binds cursor rows into list items showing a name, an optional subtitle and optional cover art,
 * and turns rows whose id starts with "Header" into disabled group headers. newView inflates the
 * layout and caches its child views in a SimpleViewHolder tag that bindView reuses. An
 * AlphabetIndexer over the name column supplies fast-scroll sections and is rebuilt whenever the
 * cursor changes. Filter queries go to the SimpleListDB.
 */
package com.velvelix;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

//Cursor columns used: 1 item id, 2 name, 3 sub title, 4 art link

public class DBAdapter extends CursorAdapter implements SectionIndexer {
	private LayoutInflater vi;
	private AlphabetIndexer alphabetIndexer;
	private boolean showArt;
	private SimpleListDB db;
	/**
	 * Receives image loader callbacks and finishes each loaded image on this handler's thread;
	 * messages with no image response are ignored.
	 */
	final Handler artHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null)
				((ImageLoader.ImageResponse)msg.obj).runInUIThread(null, false);
		}
	};

	static public class SimpleViewHolder {

		public TextView name;
		public TextView sub;
		public TextView groupHeader;
		public ImageView im;
		public ImageView more;
	};

	public DBAdapter(Activity context, SimpleListDB db, Cursor c, boolean showArt) {
		super(context, c);
		this.db = db;
		this.showArt = showArt;
		vi = LayoutInflater.from(context);
		createIndexer(c);
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		SimpleViewHolder holder = (SimpleViewHolder)v.getTag();
		String name = c.getString(2);
		String id = c.getString(1);
		String sub = c.getString(3);
		String imUrl = c.getString(4);

		if (sub == null)
			holder.sub.setVisibility(View.GONE);
		else {
			holder.sub.setVisibility(View.VISIBLE);
			holder.sub.setText(sub);
		}

		// Header rows are recognised by their id column value, not by a separate type column.
		boolean isGroupHeader = id.startsWith("Header");
		if (!isGroupHeader && showArt) {
			holder.im.setVisibility(View.VISIBLE);
			// An empty art link shows the bundled default image instead of starting a load.
			if (imUrl.length() == 0) {
				holder.im.setTag(null);
				holder.im.setImageResource(R.drawable.default_album_art_large);
			}
			else {
				AG.getInstance().getImageLoader().loadImage(
					context, holder.im, null, imUrl, artHandler, true, false);
			}
		}
		else
			holder.im.setVisibility(View.GONE);

		if (isGroupHeader) {
			v.setEnabled(false);
			holder.groupHeader.setVisibility(View.VISIBLE);
			holder.groupHeader.setText(name);
			holder.name.setVisibility(View.GONE);
			holder.more.setVisibility(View.GONE);
			holder.more.setOnClickListener(null);
		}
		else {
			v.setEnabled(true);
			holder.groupHeader.setVisibility(View.GONE);
			holder.name.setVisibility(View.VISIBLE);			
			holder.name.setText(name);
			// A focusable button inside a list row would take item clicks away from the row, so it
			// is made non-focusable. Tapping it opens the row's context menu instead.
			holder.more.setFocusable(false);
			holder.more.setVisibility(View.VISIBLE);
			holder.more.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					v.showContextMenu();
				}
			});
		}
	}

	private void createIndexer(Cursor cursor) {
		// Sections are built from column 2, the name. The leading space and the trailing brace add
		// sections on either side of the letters.
		alphabetIndexer =  new AlphabetIndexer(cursor, 2, " #ABCDEFGHIJKLMNOPQRSTUVWXYZ{");
	}

	@Override
	public void changeCursor(Cursor cursor) {
		Cursor oldCursor = getCursor();
		super.changeCursor(cursor);
		// The indexer reads from the cursor, so it is rebuilt on the new cursor before the old one
		// is closed.
		createIndexer(cursor);
		oldCursor.close();
	}

	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		View v = vi.inflate(R.layout.simple_list_item, null);
		SimpleViewHolder holder = new SimpleViewHolder();
		holder.name = ((TextView) v.findViewById(R.id.simple_item_title));
		holder.sub = ((TextView) v.findViewById(R.id.simple_item_sub));
		holder.im = ((ImageView) v.findViewById(R.id.simple_item_art));
		holder.more = ((ImageView) v.findViewById(R.id.moreButton));
		holder.groupHeader = ((TextView) v.findViewById(R.id.groupHeader));
		v.setTag(holder);
		return v;
	}

	@Override
	public int getPositionForSection(int section) {
		return alphabetIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return alphabetIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return alphabetIndexer.getSections();
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Null or empty filter text returns every row; any other text filters by name.
		if (constraint == null || constraint.equals(""))
			return db.fetchAll();
		return db.filterByName(constraint);
	}
}
