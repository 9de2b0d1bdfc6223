/*
 * Handles the button of the permission-problem dialog: it resets the app and restarts it from the
 * splash screen.
 */
package com.velvelix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

public class PermProblemClickListener implements DialogInterface.OnClickListener
{
    Activity activity;

    public PermProblemClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Reset everything
		AG.getInstance().resetApp();
		// Then restart from the splash screen.
        Intent splashIntent = new Intent(activity.getApplicationContext(), Splash.class);
        // If Splash is already in the task, the activities above it are closed and it is reused,
        // instead of a new copy being stacked on top.
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        activity.startActivity(splashIntent);
        activity.finish();
    }
}
