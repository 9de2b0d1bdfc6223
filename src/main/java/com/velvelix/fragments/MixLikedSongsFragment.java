/*
 * Song list of a mix's liked songs: the query is getMixLikes=<id>, with no paging, no queueing on
 * play all, album art shown and no add button. configureView fills the header and list, and when
 * the mix has no liked songs it shows a toast and finishes the fragment after a delay.
 */
package com.velvelix.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvelix.R;
import com.velvelix.Utilities;

public class MixLikedSongsFragment extends SongListFragment {
	@Override
	public String getQueryString(String id) {
		return "getMixLikes=" + id;
	}
	
	@Override
	public boolean shouldQueueOnPlayAll() {
		return false;
	}
	
	@Override
	public boolean shouldPage() {
		return false;
	}
	
	@Override
	public boolean showAlbumArt() {
		return true;
	}
	
	@Override
	public boolean showAddButton() {
		return false;
	}
	
	@Override
	public void configureView() {
		View view = getView();
		// Skipped when the fragment has no view yet or no longer has one.
		if(view != null) {
			setContentView(R.layout.song_list);
			
			// fill in
			TextView tv = (TextView)rootView.findViewById(R.id.songListName); 
			tv.setText("Mix - " + name);
	
			TextView sub = (TextView)rootView.findViewById(R.id.songListSub);
			int numSongs = adapter.getCount();
			// One song reads "1 Song" and three read "3 Songs".
			String s = numSongs == 1 ? " Song" : " Songs";
			sub.setText(numSongs + s);
			
			ListView lv = (ListView)rootView.findViewById(R.id.songListSongs);
			lv.setAdapter(adapter);
			lv.setFastScrollEnabled(true);

			// No add button
			rootView.findViewById(R.id.addButton).setVisibility(View.GONE);
			
			if(adapter.getCount() == 0) {
				// prompt user
				Toast.makeText(getActivity(), R.string.mix_no_liked_songs, Toast.LENGTH_LONG).show();
				
				// Gives the toast time to show before the fragment closes.
				Utilities.finishWithDelay(2000, this);
			}
		}
	}
}
