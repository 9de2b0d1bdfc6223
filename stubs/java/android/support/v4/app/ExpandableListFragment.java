/*
 * Stand-in for android.support.v4.app.ExpandableListFragment, the Fragment counterpart of
 * android.app.ExpandableListActivity, which support-v4 r7 does not contain. Written from its
 * caller (AlbumFragment): the subclass builds its own view, and this class finds the
 * ExpandableListView with the id android.R.id.list in it (an android.R.id.empty view is used as
 * the list's empty view when present) and attaches the adapter to it.
 */
package android.support.v4.app;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class ExpandableListFragment extends Fragment {

	private ExpandableListAdapter adapter;
	private ExpandableListView list;

	/**
	 * Keeps the adapter and hands it to the list if the list is already known.
	 */
	public void setListAdapter(ExpandableListAdapter adapter) {
		this.adapter = adapter;
		if (list != null) list.setAdapter(adapter);
	}

	/**
	 * Called after the view has been (re)built: looks the list up again and attaches the adapter.
	 */
	public void onContentChanged() {
		list = null;
		ensureList();
	}

	public ExpandableListView getExpandableListView() {
		ensureList();
		return list;
	}

	@Override
	public void onDestroyView() {
		list = null;
		super.onDestroyView();
	}

	private void ensureList() {
		if (list != null) return;
		View root = getView();
		if (root == null) {
			throw new IllegalStateException("Content view not yet created");
		}
		View view = root.findViewById(android.R.id.list);
		if (!(view instanceof ExpandableListView)) {
			throw new RuntimeException("Content has no ExpandableListView with id android.R.id.list");
		}
		list = (ExpandableListView) view;
		View empty = root.findViewById(android.R.id.empty);
		if (empty != null) list.setEmptyView(empty);
		if (adapter != null) list.setAdapter(adapter);
	}
}
