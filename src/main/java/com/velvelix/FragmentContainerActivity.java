/*
 * Activity that hosts a single fragment described by intent extras: its class name, tag,
 * arguments, the title, and whether the player is shown. onCreate reads the extras, and onResume
 * shows the content area, sets the title and player, and adds the fragment once. Further content
 * changes are handed to Utilities.launchFragment.
 */
package com.velvelix;

import android.os.Bundle;
import android.view.View;

public class FragmentContainerActivity extends AGFragmentActivity {

	private Class<?> fragmentClass;
	private boolean showPlayer = true;
	private Bundle fragmentArgs = null;
	private String fragmentTag = null;
	/**
	 * True when the activity was restored or once the fragment has been added; it keeps onResume
	 * from adding a second copy.
	 */
	private boolean isSavedInstance = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  
		if (savedInstanceState != null) {
			isSavedInstance = true;
		}
		
	    if (getIntent() != null) {
		    Bundle extras = getIntent().getExtras();
		    // Without extras fragmentClass stays null, so no fragment is added and the player is
		    // shown by default.
		    if (extras == null || extras.size() == 0) {
		    	return;
		    }
			// Any failure here, such as an unknown or missing class name, logs the error and
			// finishes the activity.
			try {
				String fragmentClassStr = extras.getString("class");
				fragmentClass = Class.forName(fragmentClassStr);
				showPlayer = extras.getBoolean("showPlayer");
				contentTitle = extras.getString("title");
				fragmentTag = extras.getString("fragmentTag");
				fragmentArgs = extras.getBundle("fragmentArguments");
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (showPlayer) {
			setPlayerFragment();
		} else {
			hidePlayer();
		}
		
		findViewById(R.id.pagesHolder).setVisibility(View.GONE);
		findViewById(R.id.contentHolder).setVisibility(View.VISIBLE);
		findViewById(R.id.contentWrapper).setVisibility(View.VISIBLE);
		
		setContentTitle(contentTitle);
		
		// The fragment is added on the first onResume after the content holder is made visible; a
		// restored instance keeps its own, and a later resume keeps the one added.
		if ((fragmentClass != null) && (!isSavedInstance)) {
			setFragment(R.id.contentHolder, fragmentClass, fragmentTag, fragmentArgs, false);
			isSavedInstance = true;
		}
	}

	@Override
	public void updateContentFragment(Class<?> fragmentClass, int title,
			String tag, Bundle arguments) {
		Utilities.launchFragment(this, fragmentClass, title,
				tag, arguments, true, true);
	}
	
}
