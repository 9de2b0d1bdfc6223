package com.velvelix;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.BaseAdapter;

import org.json.JSONArray;

/**
 * List adapter over a JSONArray of objects; subclasses build the rows. The context may be null
 * when the adapter is only used to read items.
 */
public abstract class JSONAdapter extends BaseAdapter {
	protected Activity context;
	protected JSONArray arr;

	/**
	 * Target for ImageLoader results of this adapter's rows.
	 */
	public final Handler artHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages without a response are ignored.
			if (msg.obj != null)
				((ImageLoader.ImageResponse) msg.obj).runInUIThread(context, false);
		}
	};

	public JSONAdapter(Activity context, JSONArray arr) {
		this.context = context;
		// A null array is treated as empty, so getCount never throws.
		this.arr = (arr != null) ? arr : new JSONArray();
	}

	@Override
	public int getCount() {
		return arr.length();
	}

	/**
	 * The object at that index of the array, whatever getCount counts.
	 */
	@Override
	public Object getItem(int position) {
		// opt gives null for an index out of range instead of throwing.
		return arr.opt(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not stay with an item after the contents are
		// replaced.
		return position;
	}

	public void addObjects(JSONArray objects) {
		addObjects(objects, true);
	}

	/**
	 * append false replaces the contents with objects.
	 */
	public void addObjects(JSONArray objects, boolean append) {
		if (!append) {
			// The given array itself becomes the contents; later appends put into that same
			// object.
			arr = (objects != null) ? objects : new JSONArray();
		} else if (objects != null) {
			for (int i = 0; i < objects.length(); i++)
				arr.put(objects.opt(i));
		}
		notifyDataSetChanged();
	}
}
