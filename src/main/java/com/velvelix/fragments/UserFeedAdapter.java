/*
 * Turns each JSON event of a feed or profile reply into a row showing an icon for the event kind
 * or client type, an HTML sentence from a per-event format string, and an elapsed-time label.
 * Events with a song also get the song details, album art, a like heart and, when present, a video
 * button. Rows are recycled through a holder kept in the view's tag, so the song-less path hides
 * those blocks and clears their listeners. The like and video taps hand the row's adapter position
 * to UserEventsFragment, which looks the item up again in its own adapter and acts on it.
 */
package com.velvelix.fragments;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.JSONAdapter;
import com.velvelix.R;
import com.velvelix.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of user events (plays, likes, follows) for the friends feed and the profile page. Row
 * buttons call back into the owning fragment by adapter index.
 */
class UserFeedAdapter extends JSONAdapter {

	/**
	 * toggleLike and showYouTubeVideo read the item back from the fragment's adapter by the index
	 * passed here.
	 */
	private UserEventsFragment fragment;

	public UserFeedAdapter(UserEventsFragment fragment, JSONArray items) {
		// Uses the fragment's activity as context, so it is built while the fragment is attached.
		super(fragment.getActivity(), items);
		this.fragment = fragment;
	}

	/**
	 * Child views of one row, kept in the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	static class EventViewHolder {
		ImageView eventIcon;
		TextView eventText;
		View songBlock;
		TextView songName;
		TextView artistName;
		TextView genre;
		ImageView albumArt;
		View likeBlock;
		ImageView heart;
		TextView eventTime;
		View youtubeBlock;
	}

	/**
	 * Format string for an event; each takes the actor name (%1$s) and the other user's name
	 * (%2$s) and holds HTML markup.
	 */
	private static int getEventTextRes(String event) {
		if ("like".equals(event))
			return R.string.event_like;
		if ("likedBy".equals(event))
			return R.string.event_likedBy;
		if ("follow".equals(event))
			return R.string.event_follow;
		if ("followedBy".equals(event))
			return R.string.event_followedBy;
		// Any other event name, including a missing one, falls back to the play sentence.
		return R.string.event_play;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		EventViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.user_feed_item, null);

			holder = new EventViewHolder();
			holder.eventIcon = (ImageView) convertView.findViewById(R.id.eventIcon);
			holder.eventText = (TextView) convertView.findViewById(R.id.eventText);
			holder.songBlock = convertView.findViewById(R.id.songBlock);
			holder.songName = (TextView) convertView.findViewById(R.id.songName);
			holder.artistName = (TextView) convertView.findViewById(R.id.artistName);
			holder.genre = (TextView) convertView.findViewById(R.id.genre);
			holder.albumArt = (ImageView) convertView.findViewById(R.id.albumArt);
			holder.likeBlock = convertView.findViewById(R.id.likeBlock);
			holder.heart = (ImageView) convertView.findViewById(R.id.heart);
			holder.eventTime = (TextView) convertView.findViewById(R.id.eventTime);
			holder.youtubeBlock = convertView.findViewById(R.id.youtubeBlock);
			convertView.setTag(holder);
		} else {
			holder = (EventViewHolder) convertView.getTag();
		}

		UserFeedItem item = new UserFeedItem((JSONObject)getItem(position));
		String event = item.getEvent();

		// startsWith also matches followedBy and likedBy, and these checks come before the client
		// type, so only other events show a client icon.
		if (event.startsWith("follow")) {
			holder.eventIcon.setImageResource(R.drawable.follow_icon);
		} else if (event.startsWith("like")) {
			holder.eventIcon.setImageResource(R.drawable.like_icon);
		} else if ("iphone".equals(item.getType())) {
			holder.eventIcon.setImageResource(R.drawable.type_ios);
		} else if ("android".equals(item.getType())) {
			holder.eventIcon.setImageResource(R.drawable.type_android);
		} else {
			holder.eventIcon.setImageResource(R.drawable.type_default);
		}

		// For a follow event by A about B, event_follow gets A as the first argument and B as the
		// second, and fromHtml turns its markup into styled text.
		String text = String.format(context.getString(getEventTextRes(event)), item.getActorName(), item.getOtherName());
		holder.eventText.setText(Html.fromHtml(text));

		// Current time in whole seconds, narrowed to int, passed alongside the event's time to
		// build the label.
		int currTime = (int)(System.currentTimeMillis() / 1000);
		holder.eventTime.setText(Utilities.getElapsedPeriodString(currTime, item.getEventTime()));

		// Follow events carry no song, so the song block and its buttons are hidden.
		if (item.getSong().length() == 0) {
			holder.songBlock.setVisibility(View.GONE);
			holder.likeBlock.setVisibility(View.GONE);
			// The listeners are cleared as well as hidden, so a recycled row cannot act on a
			// position it showed before.
			holder.likeBlock.setOnClickListener(null);
			holder.youtubeBlock.setVisibility(View.GONE);
			holder.youtubeBlock.setOnClickListener(null);
			return convertView;
		}

		holder.songBlock.setVisibility(View.VISIBLE);
		holder.songName.setText(item.getSong());
		holder.artistName.setText(item.getArtist());
		holder.genre.setText(item.getGenre());

		String artLink = item.getArtLink();
		// An empty link clears the tag, so a late load for a recycled row cannot replace the default.
		if (artLink.length() == 0) {
			holder.albumArt.setTag(null);
			holder.albumArt.setImageResource(R.drawable.default_album_art_large);
		} else {
			// Unlike the queue rows, the link is built from a fixed 80 rather than from the image
			// view.
			String url = Utilities.getArtLink(artLink, 80);
			// Results arrive through artHandler, whose pending requests the fragment removes from
			// the loader in onDestroy.
			AG.getInstance().getImageLoader().loadImage(context, holder.albumArt, null, url, artHandler, true, false);
		}

		holder.likeBlock.setVisibility(View.VISIBLE);
		if (item.isLikedByViewer())
			holder.heart.setImageResource(R.drawable.heart_red);
		else
			holder.heart.setImageResource(R.drawable.heart_grey);
		// A new listener on each bind captures this row's current position; toggleLike then flips
		// the liked flag and redraws, repainting this heart.
		holder.likeBlock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fragment.toggleLike(position);
			}
		});

		if (item.getYouTubeID().length() > 0) {
			holder.youtubeBlock.setVisibility(View.VISIBLE);
			holder.youtubeBlock.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fragment.showYouTubeVideo(position);
				}
			});
		} else {
			holder.youtubeBlock.setVisibility(View.GONE);
			holder.youtubeBlock.setOnClickListener(null);
		}

		return convertView;
	}
}
