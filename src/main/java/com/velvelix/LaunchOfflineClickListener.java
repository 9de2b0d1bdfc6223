package com.velvelix;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Launch offline" button of the network error dialogs: switches the app to offline mode, which
 * plays only the downloaded songs.
 */
public class LaunchOfflineClickListener implements DialogInterface.OnClickListener {
	Activity activity;

	public LaunchOfflineClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Unlike the exit button, this leaves the activity open and passes it on as the context of
		// the offline launch.
		Utilities.launchOfflineMode(activity);
	}
}
