/*
 * Dialog button listener that tries to start the follow-up intent, ignores a missing target
 * activity, and then always finishes the activity.
 */
package com.velvelix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

public class Dismisser implements DialogInterface.OnClickListener {
	Activity context;
	Intent followUp;
	
	public Dismisser(Activity context, Intent followUp) {
		super();
		this.context = context;
		this.followUp = followUp;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			context.startActivity(followUp);
		} catch (ActivityNotFoundException e) {}
		context.finish();
	}
}
