/*
 * Base for account screens. It applies the configured theme, keeps the starting intent's action
 * and extras for subclasses, and marks the activity active from onCreate until onDestroy. It
 * passes every activity result on to the Facebook object's authorizeCallback so a login flow
 * started from a subclass can finish.
 */
package com.velvelix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BaseAccountActivity extends Activity {
	protected String originalAction;
	protected Bundle originalExtras;
	protected boolean isActive;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the theme
		if (AG.getConfig() != null) setTheme(AG.getConfig().getTheme());
		
		// Store the original intent values
        originalAction = this.getIntent().getAction();
        originalExtras = this.getIntent().getExtras();
		
		isActive = true;
	}
	
	@Override
	public void onDestroy() {
		isActive = false;
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AccountInfo.getFacebook().authorizeCallback(requestCode, resultCode, data);
	}
}
