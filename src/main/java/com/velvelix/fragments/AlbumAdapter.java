/*
 * Adapts one album's JSON object to a flat list of track rows, one track per row. The tracks array
 * goes to the base adapter, and the album object is kept for name, artist and art lookups. The
 * constructor totals every track's play time in seconds up front, and getView binds each row from
 * the track's short keys.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An album view backed by a JSONArray
 */
class AlbumAdapter extends AGListAdapter
{
    
    protected JSONObject albumObj;
    private int totalPlaytimeSecs;
    
    // Throws JSONException, only do this for valid data!
    public AlbumAdapter(Activity context, JSONObject albumObj) throws JSONException
    {
        // getJSONArray and the getInt below both throw, so one track that lacks pts rejects the
        // whole album.
        super(context, albumObj.getJSONArray("tracks"));
        
        this.albumObj = albumObj;
        
        totalPlaytimeSecs = 0;
        
        // Tracks of 200 and 185 seconds give a total of 385, which getTotalPlaytimeSecs later
        // returns.
        for(int i = 0; i < getCount(); i++)
        {
            JSONObject obj = (JSONObject)getItem(i);
            totalPlaytimeSecs += obj.getInt("pts");
        }
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        AG.SongListViewHolder holder;
        
        // A recycled row keeps its holder in the view tag, so the findViewById lookups run only
        // when a row is first inflated.
        if (convertView == null)
        {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.active_list_image_item, null);
            
            holder = new AG.SongListViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.subTitle = (TextView) convertView.findViewById(R.id.item_sub);
            holder.addButton = (ImageButton) convertView.findViewById(R.id.addButton);
            holder.imageView = (ImageView) convertView.findViewById(R.id.albumArt);
            convertView.setTag(holder);
        }
        else
        {
            holder = (AG.SongListViewHolder) convertView.getTag();
        }
        
        try
        {
            JSONObject obj = (JSONObject)getItem(position);
            holder.title.setText(obj.getString("s"));
            
            // The subtitle is the a field, a dash, then the formatted pts play time.
            holder.subTitle.setText(obj.getString("a") + " - "
                    + Utilities.formatPlayTime(obj.getInt("pts")));            
            
            // Not focusable, so the list row itself still receives clicks; tapping the button
            // opens the row's context menu instead.
            holder.addButton.setFocusable(false);
            holder.addButton.setImageResource(
                Utilities.getIconForOfflineState(mgr, obj.getLong("fsID")));
            
            holder.addButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    v.showContextMenu();
                }
            });
            
            // Track rows never show art.
            holder.imageView.setVisibility(View.GONE);
        }
        catch (JSONException e)
        {
            // On a parse error the row is returned with whatever text it held before, which for a
            // recycled view belongs to another track.
            e.printStackTrace();
        }
        return convertView;
    }
    
    public boolean hasMultipleSongsPerItem()
    {
        return false;
    }
    
    /**
     * hasMultipleSongsPerItem is false, so the base adapter's playlist and raw-data methods never
     * reach this.
     */
    ArrayList<Integer> getPositionsForItem(int position)
    {
        assert false;
        return null;
    }
    
    public String getAlbumName()
    {
        try
        {
            return albumObj.getString("albumName");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // An album with no albumName shows an empty name rather than failing.
        return "";
    }
    
    public String getArtistName()
    {
        try
        {
            return albumObj.getString("artistName");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return "";
    }
    
    public String getArtLink()
    {
        // optString returns an empty string when artLink is absent, which the group header treats
        // as no art.
        return albumObj.optString("artLink");
    }
    
    public int getTotalPlaytimeSecs()
    {
        return totalPlaytimeSecs;
    }
    
}
