/*
 * Shows a set of fragment pages in a swipeable pager with a title strip. The page list comes from
 * FragmentPagesManager.getPagesForCurrentState() and is rebuilt by reload(). The fragment instance
 * is retained, and after each onActivityCreated reload(false) binds a fresh adapter to the
 * activity's pager. If there are no pages, the pager and indicator are hidden instead.
 */
package com.velvelix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvelix.FragmentPagesManager;
import com.velvelix.FragmentPagesManager.PageInfo;
import com.velvelix.R;
import com.velvelix.Utilities;
import com.jakewharton.android.viewpagerindicator.TitlePageIndicator;
import com.jakewharton.android.viewpagerindicator.TitleProvider;

import java.util.ArrayList;

public class ViewPagerFragment extends Fragment {

	private ViewPager pager;

	private PagerAdapter adapter;

	private TitlePageIndicator indicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The retained fragment outlives activity recreation, so the pager and indicator fields
		// are looked up again in reload rather than kept from the old activity.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_pager, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs here because reload finds the pager through activity.findViewById, which needs
		// this fragment's inflated layout attached to the activity.
		reload(false);
	}

	public void reload(boolean forceReload) {
		FragmentActivity activity = getActivity();

		// FragmentPagerAdapter finds pages again by their position tag, so the old pages are
		// removed first; otherwise a position would keep the old state's fragment class.
		if (forceReload && adapter != null) {
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			for (int i = 0; i < adapter.getCount(); i++) {
				// The loop uses the old adapter's count; "android:switcher:<pager id>:<position>"
				// is the tag FragmentPagerAdapter gives each page it adds.
				Fragment page = fm.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
				if (page != null)
					ft.remove(page);
			}
			ft.commitAllowingStateLoss();
			// Running the removal now means the new adapter cannot find a stale page by tag and
			// will create each page fresh.
			fm.executePendingTransactions();
		}
		if (forceReload)
			adapter = null;

		pager = (ViewPager) activity.findViewById(R.id.pager);
		indicator = (TitlePageIndicator) activity
				.findViewById(R.id.pageTitleIndicator);

		ArrayList<PageInfo> fragments = FragmentPagesManager
				.getPagesForCurrentState();

		// A new adapter is built on every call, including reload(false).
		adapter = new PagerAdapter(activity,
				activity.getSupportFragmentManager(), fragments);

		pager.setAdapter(adapter);

		// The indicator is bound only when there is at least one page; with zero pages both views
		// are set to GONE.
		if (fragments.size() > 0)
			indicator.setViewPager(pager);
		else {
			pager.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Position n maps to fragments.get(n); FragmentPagerAdapter calls getItem only when no
	 * fragment with that position's tag exists yet.
	 */
	static class PagerAdapter extends FragmentPagerAdapter implements
			TitleProvider {

		Context context;

		private ArrayList<PageInfo> fragments;

		public PagerAdapter(Context context, FragmentManager fm,
				ArrayList<PageInfo> fragments) {
			super(fm);

			this.context = context;
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			PageInfo page = fragments.get(position);
			// Each call creates a new instance of the page's class, so no page state is shared
			// between instances.
			return (Fragment) Utilities
					.createInstance(page.fragmentClass);
		}

		@Override
		public String getTitle(int position) {
			PageInfo page = fragments.get(position);

			// PageInfo stores a string resource id, which is resolved through the context passed
			// to the constructor.
			return context.getString(page.fragmentTitleRes);
		}

	}
}
