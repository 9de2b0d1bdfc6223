/*
 * Inflates the settings layout and puts a SettingsAdapter built on the host activity into its list
 * each time the view is created.
 */
package com.velvelix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvelix.R;

/**
 * The settings screen: SettingsAdapter's rows in a list.
 */
public class SettingsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.settings, container, false);
		((ListView)v.findViewById(R.id.settingsList)).setAdapter(new SettingsAdapter(getActivity()));
		return v;
	}
}
