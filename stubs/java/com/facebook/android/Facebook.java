/*
 * Stand-in for com.facebook.android.Facebook from the Facebook Android SDK v1, a sign-in service
 * this build cannot reach. Nothing goes over the network: no one ever signs in, so there is no
 * session and no access token; authorize and the dialogs end by reporting onCancel().
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	/**
	 * Result of an authorize or dialog request.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public Facebook(String appId) {
	}

	/**
	 * The sign-in page cannot be shown, so the request ends as if the user closed it.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onCancel();
	}

	/**
	 * authorize never starts an activity, so no result belongs to it and there is nothing to finish.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, DialogListener listener) {
		dialog(context, action, new Bundle(), listener);
	}

	/**
	 * The dialog page cannot be shown, so it ends as if the user closed it.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onCancel();
	}

	/**
	 * No sign-in ever completes, so there is no token.
	 */
	public String getAccessToken() {
		return null;
	}

	public boolean isSessionValid() {
		return getAccessToken() != null;
	}

	/**
	 * There is no session to end, so no request is sent and there is no server reply to return.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		return null;
	}
}
