package com.velvelix.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter share page for the given URL in a web view, for phones without a Twitter app.
 */
public class TwitterDialog extends Dialog {
	private String url;

	public TwitterDialog(Context context, String url) {
		super(context);
		this.url = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Twitter");

		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside the dialog, so signing in and posting stay in it; Back closes it.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// Returning false makes the web view load the link itself rather than hand it to
				// another app.
				return false;
			}
		});
		webView.loadUrl(url);

		// The page fills the whole dialog.
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
