/*
 * Stand-in for com.facebook.android.DialogError from the Facebook Android SDK v1: a sign-in or
 * dialog page that failed to load.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
