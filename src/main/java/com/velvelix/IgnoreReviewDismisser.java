package com.velvelix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Review prompt button after which the prompt is never shown again; then continues like Dismisser.
 */
public class IgnoreReviewDismisser extends Dismisser {

	public IgnoreReviewDismisser(Activity context, Intent followUp) {
		super(context, followUp);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The setting is stored first; the usual dismissal and follow-up intent then run as for
		// any other button.
		AG.getConfig().setNoReviewPrompt();
		super.onClick(dialog, which);
	}
}
