/*
 * Shown when the helper app is needed: if it is not installed, it asks the user to install it,
 * worded for a linked Facebook account or the account email; if it is installed, it offers offline
 * mode. Retry restarts the Splash activity, and the offline button launches offline mode.
 */
package com.velvelix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velvelix.AccountInfo;
import com.velvelix.R;
import com.velvelix.Splash;
import com.velvelix.Utilities;

public class HelperNeededFragment extends AGContentFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater,container,savedInstanceState);
		setContentView(R.layout.no_helper_page);
		return rootView;
	}
	

	/**
	 * Set up the UI based on whether the helper app has been installed
	 * 
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Views are looked up here because onCreateView has already set the no_helper_page layout.
		super.onActivityCreated(savedInstanceState);

		TextView title = (TextView)rootView.findViewById(R.id.offlineTitle);
		TextView message = (TextView)rootView.findViewById(R.id.offlineMessage);
		Button launchOffline = (Button)rootView.findViewById(R.id.goOfflineButton);
		Button retryButton = (Button)rootView.findViewById(R.id.retryButton);
		
		launchOffline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utilities.launchOfflineMode(getActivity());
			}
		});
		
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// CLEAR_TOP brings an existing Splash forward and closes the activities above it
				// in the task.
				Intent splash = new Intent(getActivity(),Splash.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(splash);
			}
		});
		
		// Not installed: prompt to install and hide the offline option.
		// Installed: offer the offline option.
		if(!AccountInfo.HasInstalledHelper()) {
			title.setText(R.string.helper_install_title);
			// The email variant inserts the account email into the format string.
			if(AccountInfo.HasLinkedFB())
				message.setText(R.string.helper_install_fb);
			else
				message.setText(String.format(getString(R.string.helper_install_email), AccountInfo.GetEmail()));
			// Offline mode is hidden until the helper is installed, and retry is relabelled to
			// confirm the install.
			launchOffline.setVisibility(View.GONE);
			retryButton.setText(R.string.did_it);
		}
		else {
			title.setText(R.string.helper_offline_title);
			message.setText(R.string.helper_offline);
		}
	}
}
