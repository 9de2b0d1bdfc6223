/*
 * Turns a JSON array of play events into feed rows. getView recycles row views through a holder of
 * cached child views, wraps the row's JSON object in a GlobalFeedItem and fills every field from
 * it. Taps on the event text, the like block and the video block call back into the owning
 * GlobalFeedFragment with the row position. Each bind sets visibility, images and listeners
 * explicitly, because a recycled row still carries the previous row's state.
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

class GlobalFeedAdapter extends JSONAdapter {

    /**
     * Receives the row-level click callbacks; its activity is also the adapter's context.
     */
    private GlobalFeedFragment globalFeedFragment;

    public GlobalFeedAdapter(GlobalFeedFragment globalFeedFragment, JSONArray arr) {
        super(globalFeedFragment.getActivity(), arr);
        this.globalFeedFragment = globalFeedFragment;
    }

    /**
     * Child views looked up once per inflated row and stored as the row's tag, so recycled rows
     * skip findViewById.
     */
    static class FeedItemViewHolder {
        ImageView eventIcon;
        TextView eventText;
        TextView songName;
        TextView artistName;
        TextView genre;
        ImageView albumArt;
        ImageView heart;
        TextView numLikes;
        View likeBlock;
        TextView eventTime;
        View locationBlock;
        TextView location;
        View isFollowed;
        View songBlock;
        View youtubeBlock;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FeedItemViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.global_feed_item, null);

            holder = new FeedItemViewHolder();
            holder.eventIcon = (ImageView) convertView.findViewById(R.id.eventIcon);
            holder.eventText = (TextView) convertView.findViewById(R.id.eventText);
            holder.songName = (TextView) convertView.findViewById(R.id.songName);
            holder.artistName = (TextView) convertView.findViewById(R.id.artistName);
            holder.genre = (TextView) convertView.findViewById(R.id.genre);
            holder.albumArt = (ImageView) convertView.findViewById(R.id.albumArt);
            holder.heart = (ImageView) convertView.findViewById(R.id.heart);
            holder.numLikes = (TextView) convertView.findViewById(R.id.numLikes);
            holder.eventTime = (TextView) convertView.findViewById(R.id.eventTime);
            holder.locationBlock = convertView.findViewById(R.id.locationBlock);
            holder.location = (TextView) convertView.findViewById(R.id.location);
            holder.isFollowed = convertView.findViewById(R.id.isFollowed);
            holder.likeBlock = convertView.findViewById(R.id.likeBlock);
            holder.youtubeBlock = convertView.findViewById(R.id.youtubeBlock);
            
            convertView.setTag(holder);
        } else {
            // A recycled row was tagged with its holder when it was first inflated.
            holder = (FeedItemViewHolder) convertView.getTag();
        }

        // Each bind wraps the JSON object afresh; nothing is cached per position.
        GlobalFeedItem item = new GlobalFeedItem((JSONObject)getItem(position));
        
        String type = item.getType();
        // The event type picks one of three icons; an unknown or missing type gets the default
        // icon.
        if ("iphone".equals(type))
            holder.eventIcon.setImageResource(R.drawable.type_ios);
        else if ("android".equals(type))
            holder.eventIcon.setImageResource(R.drawable.type_android);
        else
            holder.eventIcon.setImageResource(R.drawable.type_default);
        
        String eventText = context.getString(R.string.event_global_play);
        // The username fills the format slot of the resource string and the result is parsed as
        // HTML, so markup in the string styles the row.
        String text = String.format(eventText, item.getUsername());
        holder.eventText.setText(Html.fromHtml(text));
        
        // position is final so the listener reports this row; rebinding replaces the listener, so
        // a recycled view never keeps a stale position.
        holder.eventText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalFeedFragment.showUserProfile(position);
            }
        });

        if (item.isFollowedByViewer())
            holder.isFollowed.setVisibility(View.VISIBLE);
        else 
            holder.isFollowed.setVisibility(View.GONE);
        
        holder.songName.setText(item.getSong());
        holder.artistName.setText(item.getArtist());
        holder.genre.setText(item.getGenre());
        
        String artLink = item.getArtLink();
        // An empty art link shows the bundled default art and clears the view's tag; otherwise the
        // image loader fetches the built URL into the view through the adapter's art handler.
        if (artLink.length() == 0) {
            holder.albumArt.setTag(null);
            holder.albumArt.setImageResource(R.drawable.default_album_art_large);
        } else {
            String url = Utilities.getArtLink(artLink, 80);
            AG.getInstance().getImageLoader().loadImage(context, holder.albumArt, null, url, artHandler, true, false);
        }

        holder.numLikes.setText(String.valueOf(item.getNumLikes()));
        // Final copies let the listener hand this row's heart and count views to toggleLike along
        // with the position.
        final ImageView heartImg = holder.heart;
        final TextView numLikesView = holder.numLikes;

        holder.likeBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalFeedFragment.toggleLike(heartImg, numLikesView, position);
            }
        });

        // The heart image is reset on every bind from the item's liked flag.
        if (item.isLikedByViewer())
            holder.heart.setImageResource(R.drawable.heart_red);
        else 
            holder.heart.setImageResource(R.drawable.heart_grey);

        String location = item.getLocation();
        // An empty location hides its block; otherwise the block is shown and the text is trimmed
        // of surrounding whitespace.
        if (location.length() == 0) {
            holder.locationBlock.setVisibility(View.GONE);
        } else {
            holder.locationBlock.setVisibility(View.VISIBLE);
            holder.location.setText(location.trim());
        }
        
        int playTime = item.getTimePlayed();
        // Current time in whole seconds, passed with the play time to build the elapsed-period
        // text: 1700000060000 ms becomes 1700000060.
        int currTime = (int)(System.currentTimeMillis()/1000);
        holder.eventTime.setText(Utilities.getElapsedPeriodString(currTime, playTime));

        // With no video id the block is hidden and its listener removed, so a recycled row cannot
        // open the previous row's video.
        if (item.getYouTubeID().length() > 0) {
            holder.youtubeBlock.setVisibility(View.VISIBLE);
            holder.youtubeBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    globalFeedFragment.showYouTubeVideo(position);
                }
            });
        } else {
            holder.youtubeBlock.setVisibility(View.GONE);
            holder.youtubeBlock.setOnClickListener(null);
        }

        return convertView;
    }
}
