package com.velvelix.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.AccountInfo;
import com.velvelix.ImageLoader;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Utilities;

import java.util.List;

/**
 * Rows of the now-playing screen: the queue tracks first (positions 0..n-1, the current one
 * marked), then, in the auto modes, a section header (position n) and the next-up tracks the
 * player will add.
 */
class NowPlayingAdapter extends BaseAdapter {

	static final int TYPE_TRACK = 0;
	static final int TYPE_HEADER = 1;
	static final int TYPE_NEXT_UP = 2;

	/** Auto modes as BackgroundPlayer numbers them. */
	private static final int AUTOMODE_OFF = 0;
	private static final int AUTOMODE_SUGGEST = 1;
	private static final int AUTOMODE_RANDOM = 2;

	private final Activity context;
	private final LayoutInflater inflater;

	/** The queue tracks only. */
	List<PlaylistItem> tracks;
	private List<PlaylistItem> nextUp;
	private int currentIdx;
	private int autoMode;

	/**
	 * Image load results are applied on the UI thread.
	 */
	final Handler artHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message without a response object is ignored.
			if (msg.obj != null)
				((ImageLoader.ImageResponse)msg.obj).runInUIThread(context, false);
		}
	};

	static class RowHolder {
		TextView title;
		TextView subTitle;
		ImageButton addButton;
		ImageView grabber;
		ImageView imageView;
		Drawable background;
	}

	/**
	 * plsTitle is shown by the fragment as the page title, so the rows do not repeat it.
	 */
	public NowPlayingAdapter(Activity context, int currentTrackIdx, List<PlaylistItem> tracks, int autoMode,
			List<PlaylistItem> nextUp, String plsTitle) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.currentIdx = currentTrackIdx;
		this.tracks = tracks;
		this.autoMode = autoMode;
		this.nextUp = nextUp;
	}

	public void updateListAdapter(int currentIdx, List<PlaylistItem> tracks, int autoMode, List<PlaylistItem> nextUp) {
		this.currentIdx = currentIdx;
		this.tracks = tracks;
		this.autoMode = autoMode;
		this.nextUp = nextUp;
		notifyDataSetChanged();
	}

	/**
	 * Does not redraw; the caller must call notifyDataSetChanged for the mark to move.
	 */
	public void setCurrentTrackIndex(int idx) {
		currentIdx = idx;
	}

	public List<PlaylistItem> getAllTracks() {
		return tracks;
	}

	/**
	 * The header shows when the player adds tracks by itself and has some lined up; in suggest
	 * mode it also shows with none, to say the Genie needs songs.
	 */
	private boolean hasHeader() {
		if (autoMode == AUTOMODE_OFF) {
			return false;
		}
		// Suggest mode shows the header even with a null or empty nextUp. Random mode shows it
		// only when something is lined up.
		return autoMode == AUTOMODE_SUGGEST || (nextUp != null && nextUp.size() > 0);
	}

	private int getNumNextUp() {
		// Next-up tracks count only while the header shows, so a nextUp list passed with the mode
		// off is ignored.
		return (hasHeader() && nextUp != null) ? nextUp.size() : 0;
	}

	@Override
	public int getCount() {
		// For example, 4 queue tracks in suggest mode with 2 lined up give 4 + 1 + 2 = 7 rows;
		// with the mode off they give 4.
		return tracks.size() + (hasHeader() ? 1 : 0) + getNumNextUp();
	}

	@Override
	public Object getItem(int position) {
		int n = tracks.size();
		if (position >= 0 && position < n) {
			return tracks.get(position);
		}
		// Skips the header row: with 3 queue tracks the header is position 3, so position 5 is
		// next-up index 1. Without a header getNumNextUp() is 0, so no next-up item is returned.
		int nextIdx = position - (n + 1);
		if (nextIdx >= 0 && nextIdx < getNumNextUp()) {
			return nextUp.get(nextIdx);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must stay one more than the highest TYPE_ constant, since ListView requires
		// getItemViewType below this count.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (position >= 0 && position < tracks.size()) {
			return TYPE_TRACK;
		}
		if (position == tracks.size() && hasHeader()) {
			return TYPE_HEADER;
		}
		// Strictly greater, because position tracks.size() is the header. Positions past the end
		// get IGNORE_ITEM_VIEW_TYPE.
		if (position > tracks.size() && position < getCount()) {
			return TYPE_NEXT_UP;
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Needed so the list asks isEnabled per row and the header is not clickable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	private int getHeaderTextRes() {
		if (autoMode == AUTOMODE_RANDOM) {
			return R.string.random_mode_text;
		}
		if (autoMode == AUTOMODE_SUGGEST) {
			return (getNumNextUp() == 0) ? R.string.need_genie_songs : R.string.genie_mode_text;
		}
		// Fallback for any other auto mode number.
		return R.string.mix_mode_title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		if (convertView == null) {
			// All three row types share one layout. ListView recycles per view type, so a row
			// hidden as a header comes back only as a header.
			convertView = inflater.inflate(R.layout.active_list_image_item, null);
			holder = new RowHolder();
			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.subTitle = (TextView) convertView.findViewById(R.id.item_sub);
			holder.addButton = (ImageButton) convertView.findViewById(R.id.addButton);
			holder.grabber = (ImageView) convertView.findViewById(R.id.grabber);
			holder.imageView = (ImageView) convertView.findViewById(R.id.albumArt);
			holder.background = convertView.getBackground();
			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
		}

		int type = getItemViewType(position);
		if (type == TYPE_HEADER) {
			holder.title.setText(getHeaderTextRes());
			holder.subTitle.setVisibility(View.GONE);
			holder.addButton.setVisibility(View.GONE);
			holder.grabber.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.GONE);
			return convertView;
		}

		PlaylistItem item = (PlaylistItem) getItem(position);
		holder.title.setText(item.getSongName());
		holder.subTitle.setText(item.getArtist() + " - " + item.getAlbum());

		// Only queue rows can be dragged to a new place.
		holder.grabber.setVisibility(type == TYPE_TRACK ? View.VISIBLE : View.GONE);

		// The button must not take focus, or the row stops getting item clicks.
		holder.addButton.setFocusable(false);
		holder.addButton.setImageResource(Utilities.getIconForOfflineState(AG.getInstance().getDownloadManager(), item.getFSID()));
		holder.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the same context menu as a long press on the row.
				v.showContextMenu();
			}
		});

		String artLink = item.getArtUrl();
		if (artLink == null || artLink.length() == 0) {
			// Clears the tag as the feed adapter does for rows without art.
			holder.imageView.setTag(null);
			holder.imageView.setImageResource(R.drawable.default_album_art);
		} else {
			// Offline art is cached under the raw link, so it is not resized.
			String url = AccountInfo.isOfflineMode() ? artLink : Utilities.getArtLink(artLink, holder.imageView);
			AG.getInstance().getImageLoader().loadImage(context, holder.imageView, null, url, artHandler, true, false);
		}

		// Only queue rows can be current. Their list positions equal queue indices because the
		// queue starts at position 0.
		if (type == TYPE_TRACK && position == currentIdx) {
			markCurrent(convertView);
		} else {
			// A recycled row may have been the current one, so the background saved at inflation
			// is restored.
			convertView.setBackgroundDrawable(holder.background);
		}
		return convertView;
	}

	/**
	 * Gives the current song's row the theme's selected-song background.
	 */
	private void markCurrent(View row) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(R.attr.agSelectedSongBackground, value, true)) {
			// The theme attribute may resolve to a color literal or to a drawable reference, and
			// each is applied differently.
			if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				row.setBackgroundColor(value.data);
			} else {
				row.setBackgroundResource(value.resourceId);
			}
		}
	}
}
