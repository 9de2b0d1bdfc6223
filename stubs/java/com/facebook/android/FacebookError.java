/*
 * Stand-in for com.facebook.android.FacebookError from the Facebook Android SDK v1: an error the
 * service reported in its reply.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
