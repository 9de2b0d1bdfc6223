/*
 * Shows albums as an expandable list. Each group is one album, built as an AlbumAdapter from one
 * element of the albums array, and its children are that album's tracks. Child calls delegate
 * straight to the group's AlbumAdapter, so track rows look and behave exactly as in a single album
 * view. getGroupView draws the header with name, artist, song count and total play time. It also
 * wires taps to queue the album and loads album art through the shared image loader with the
 * fragment's art handler.
 */
package com.velvelix.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An expandable list adapter for albums.
 */
class AlbumExpandableAdapter extends BaseExpandableListAdapter
{
    AlbumFragment albumFragment;
    
    private ArrayList<AlbumAdapter> albums;
    
    public AlbumExpandableAdapter(AlbumFragment albumFragment, JSONArray albumsArr)
    {
        albums = new ArrayList<AlbumAdapter>();
        
        this.albumFragment = albumFragment;
        
        try
        {
            // An album whose data throws stops the loop: albums before it are kept, and it and all
            // later ones are dropped, leaving fewer groups than array entries.
            for(int i = 0; i < albumsArr.length(); i++)
            {
                JSONObject albumObj = albumsArr.getJSONObject(i);
                
                // album header
                AlbumAdapter albumAdapter = new AlbumAdapter(albumFragment.getActivity(), albumObj);
                albums.add(albumAdapter);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    public Object getChild(int groupPosition, int childPosition)
    {
        // The track's JSON object within its album.
        return albums.get(groupPosition).getItem(childPosition);
    }
    
    public long getChildId(int groupPosition, int childPosition)
    {
        // Unique within the group, which is all the list asks of a child id.
        return childPosition;
    }
    
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent)
    {
        AlbumAdapter albAdapter = albums.get(groupPosition);
        // Row recycling passes straight through, since every group's rows use the same
        // AlbumAdapter layout.
        return albAdapter.getView(childPosition, convertView, parent);
    }
    
    public int getChildrenCount(int groupPosition)
    {
        return albums.get(groupPosition).getCount();
    }
    
    public Object getGroup(int groupPosition)
    {
        return albums.get(groupPosition);
    }
    
    public int getGroupCount()
    {
        return albums.size();
    }
    
    public long getGroupId(int groupPosition)
    {
        // Positions serve as ids; the album list is filled only in the constructor, so a position
        // keeps naming the same album.
        return groupPosition;
    }
    
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent)
    {
        
        // inflate the layout
        if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater) albumFragment.getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.album_header_list_item, null);
        }
        
        AlbumAdapter albumAdapter = (AlbumAdapter) getGroup(groupPosition);
        
        TextView albumName = (TextView) convertView.findViewById(R.id.album_name);
        TextView artistName = (TextView) convertView.findViewById(R.id.artist_name);
        TextView sub = (TextView) convertView.findViewById(R.id.album_subtitle);
        albumName.setText(albumAdapter.getAlbumName());
        artistName.setText(albumAdapter.getArtistName());
        
        String qualifier = "";
        
        // Singular only for exactly one track, so one track of 245 seconds reads "1 Song, "
        // followed by the formatted 245, and twelve tracks read "12 Songs, ...".
        if (albumAdapter.getCount() == 1)
            qualifier = "Song";
        else
            qualifier = "Songs";
        
        String subtitle = String.format("%d %s, %s", albumAdapter.getCount(), qualifier,
                Utilities.formatPlayTime(albumAdapter.getTotalPlaytimeSecs()));
        sub.setText(subtitle);
        
        View groupView = convertView.findViewById(R.id.albumText);
        // The listeners are replaced on every call, so a recycled header always queues the album
        // at its current groupPosition.
        groupView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Queues the playlist that the fragment's adapter builds for this group, passing
                // true.
                AG.getInstance().queue(albumFragment.adapter.getAsPlaylist(groupPosition), true,
                        albumFragment.getActivity());
            }
        });
        
        View addButton = convertView.findViewById(R.id.addButton);
        
        // Kept unfocusable so the header row still receives its own clicks; the button itself
        // opens the context menu.
        addButton.setFocusable(false);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                v.showContextMenu();
            }
        });
        
        ImageView im = (ImageView) convertView.findViewById(R.id.albumArt);
        
        // Tapping the art queues the album exactly as tapping its text does.
        im.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AG.getInstance().queue(albumFragment.adapter.getAsPlaylist(groupPosition), true,
                        albumFragment.getActivity());
            }
        });
        
        String artLink = albumAdapter.getArtLink();
        
        // An empty link, which getArtLink returns when the album has none, shows the bundled
        // default art instead of loading anything.
        if (artLink.length() == 0)
        {
            im.setImageResource(R.drawable.default_album_art_large);
        }
        else
        {
            // Utilities.getArtLink is given the ImageView too; the shared loader then fetches that
            // url and reports through the fragment's art handler.
            String url = Utilities.getArtLink(artLink, im);
            AG.getInstance()
                    .getImageLoader()
                    .loadImage(albumFragment.getActivity(), im, null, url,
                            albumFragment.getArtHandler(), true, false);
        }
        
        return convertView;
    }
    
    public boolean hasStableIds()
    {
        return true;
    }
    
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
    
    /**
     * These helpers forward to the group's AlbumAdapter; because that adapter holds one song per
     * row, a track's playlist holds just that single track.
     */
    public ArrayList<PlaylistItem> getTrackAsPlaylist(int groupPosition, int childPosition)
    {
        return albums.get(groupPosition).getTrackAsPlaylist(childPosition);
    }
    
    public ArrayList<PlaylistItem> getAsPlaylist(int groupPosition)
    {
        return albums.get(groupPosition).getAsPlaylist();
    }
    
    public PlaylistItem getPlaylistItem(int groupPosition, int childPosition) throws JSONException
    {
        return albums.get(groupPosition).getPlaylistItem(childPosition);
    }
    
    public String getAlbumName(int groupPosition)
    {
        return albums.get(groupPosition).getAlbumName();
    }
    
}
