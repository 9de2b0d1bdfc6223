package com.velvelix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base of the content fragments. The fragment's view is a fixed container, rootView, whose single
 * child is swapped with setContentView (throbber, list, empty or error layouts).
 */
public abstract class AGContentFragment extends Fragment {

	/**
	 * The container returned from onCreateView. A new one is made for every view, because the
	 * retained instance comes back with a new activity.
	 */
	protected ViewGroup rootView;

	/**
	 * True while the fragment has a view; replies that arrive later are dropped by the handlers.
	 */
	protected boolean isActive = false;

	private LayoutInflater inflater;

	/**
	 * The fragment that built the last context menu, and that menu's info. Every added fragment
	 * is offered each context menu selection, so pager neighbours check these before acting.
	 */
	private static AGContentFragment contextMenuOwner = null;
	private static ContextMenu.ContextMenuInfo contextMenuInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses add Reload/Refresh items to the options menu.
		setHasOptionsMenu(true);
		// Loaded data is kept across orientation changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// A fresh container for every view, since the previous one belonged to the old activity's
		// view tree.
		rootView = new FrameLayout(inflater.getContext());
		isActive = true;
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Cleared before super, so handlers checking isActive drop every reply from here on.
		isActive = false;
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Cleared so setContentView does nothing while the retained fragment has no activity.
		inflater = null;
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Only the owner clears the shared menu state. Another fragment's open menu stays valid.
		if (contextMenuOwner == this) {
			contextMenuOwner = null;
			contextMenuInfo = null;
		}
		super.onDestroy();
	}

	/**
	 * Replaces the content of rootView with the given layout. Does nothing before the first view
	 * or after the fragment has left its activity.
	 */
	public void setContentView(int layoutRes) {
		if (rootView == null || inflater == null) {
			return;
		}
		// Keeps rootView at exactly one child.
		rootView.removeAllViews();
		// Not attached here; the view is added below with explicit MATCH_PARENT params.
		View content = inflater.inflate(layoutRes, rootView, false);
		rootView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Closes this screen: a screen pushed onto the back stack is popped, and the only fragment of
	 * a container activity closes its activity. Safe to call after detach (delayed calls).
	 */
	public void finish() {
		FragmentActivity activity = getActivity();
		FragmentManager mgr = getFragmentManager();
		if (activity == null || mgr == null) {
			return;
		}
		// A non-empty back stack is popped. Otherwise the whole activity closes.
		if (mgr.getBackStackEntryCount() > 0) {
			mgr.popBackStack();
		} else {
			activity.finish();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		contextMenuOwner = this;
		contextMenuInfo = menuInfo;
	}

	/**
	 * True if the selected item belongs to the last context menu this fragment built (through
	 * super.onCreateContextMenu). Menus built without that call belong to no one.
	 */
	protected boolean isContextMenuOwner(MenuItem item) {
		// The menu info is compared by identity, which ties the item to the exact menu this
		// fragment built.
		return contextMenuOwner == this && item.getMenuInfo() == contextMenuInfo;
	}
}
