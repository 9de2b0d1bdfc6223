package com.velvelix;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Exit" button of a dialog about a problem the app cannot get past (setup or network failure):
 * closes the activity that showed it.
 */
public class FatalProblemClickListener implements DialogInterface.OnClickListener {
	Activity activity;

	/**
	 * Only the activity that showed the dialog is finished; activities below it in the task stay.
	 */
	public FatalProblemClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
