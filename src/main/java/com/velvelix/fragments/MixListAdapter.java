/*
 * Renders each mix JSON object as a simple_list_item row whose title comes from "source" and whose
 * icon comes from "type". A mix whose mixID equals the player's current playlist ID gets the
 * current-song icon. Rows are recycled, with their looked-up views cached in a
 * DBAdapter.SimpleViewHolder stored as the view tag. Each row's More button opens a context menu.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvelix.DBAdapter;
import com.velvelix.JSONAdapter;
import com.velvelix.PlayerConn;
import com.velvelix.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MixListAdapter extends JSONAdapter {
    PlayerConn playerConn;

	static class MixListItemViewHolder {
		TextView text;
		ImageView icon;
		View more;
	}

	public MixListAdapter(Activity context, PlayerConn playerConn, JSONArray arr) {
		super(context,arr);
		this.playerConn = playerConn;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
        DBAdapter.SimpleViewHolder holder;
        // Views are inflated and looked up only when there is no recycled row to reuse.
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_list_item, null);
            holder = new DBAdapter.SimpleViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.simple_item_title);
            holder.sub = (TextView)  convertView.findViewById(R.id.simple_item_sub);
            holder.im = (ImageView) convertView.findViewById(R.id.simple_item_art);
            holder.more = (ImageView) convertView.findViewById(R.id.moreButton);

            convertView.setTag(holder);
        }
        else {
            holder = (DBAdapter.SimpleViewHolder)convertView.getTag();
        }

        JSONObject cur = (JSONObject) getItem(position);

        // If "source" or "type" is missing, getString throws, the error is logged and the row is
        // returned partly filled.
        try {
            holder.name.setText(cur.getString("source"));
            
            // Icon priority is artist by default, genre for genre mixes, and the current-song icon
            // over both.
            int iconID = R.drawable.artists_white;
            
            if(cur.getString("type").equals("genre")) {
                iconID = R.drawable.genres_white;
            }
            
            String mixID = cur.optString("mixID");
            if(mixID != null && mixID.equals(playerConn.getPlaylistId())) {
                iconID = R.drawable.current_song;
            }
            
            holder.im.setImageResource(iconID);
            
	        // Handle More Button
	        holder.more.setFocusable(false);
	        holder.more.setVisibility(View.VISIBLE);
	        holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });
	        
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
	}
}
