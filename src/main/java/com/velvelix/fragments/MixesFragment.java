/*
 * Lists the user's mixes and lets each row's menu show the mix's liked songs, reopen it or delete
 * it. Every server reply comes back through handler on the main thread: a fetch reply rebuilds the
 * list, and a delete reply, whatever it says, starts a new fetch. A throbber fills the view until
 * the first successful fetch, and a failed fetch only shows a toast. The instance is retained, so
 * the receiver lives from onCreate to onDestroy across rotations, while each new view fetches the
 * list again.
 */
package com.velvelix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvelix.AG;
import com.velvelix.AGFragmentActivity;
import com.velvelix.AGActions;
import com.velvelix.AGMenu;
import com.velvelix.AccountInfo;
import com.velvelix.JSONThread;
import com.velvelix.R;
import com.velvelix.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The user's mixes ("my mixes" page), listed by MixListAdapter. A row's menu shows the mix's liked
 * songs, opens it again in CreateMixFragment or deletes it; the options menu starts a new mix. The
 * list is fetched again when a mix is created or deleted.
 */
public class MixesFragment extends AGContentFragment {

	private static final int HandlerMsgFetch = 0;
	private static final int HandlerMsgDelete = 1;

	private static final int MENU_NEW_MIX = Menu.FIRST + 40;

	private MixListAdapter adapter = null;

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies that arrive after the view is gone are dropped, so nothing touches a
			// detached rootView.
			if (!isActive) return;

			// Any other code is a delete reply, which is not read; fetching again shows the
			// server's current list.
			if (msg.what == HandlerMsgFetch)
				loadMixes((JSONObject)msg.obj);
			else
				fetchMixes();
		}
	};

	private final BroadcastReceiver mixCreatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This can fire while no view exists; the fetch still runs, its reply is dropped by
			// handler, and onActivityCreated fetches again once a view returns.
			fetchMixes();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered once per retained instance, so rotations do not add receivers; it must stay
		// paired with the unregister in onDestroy.
		AG.getInstance().registerReceiver(mixCreatedReceiver, new IntentFilter(AGActions.ACTION_MIX_CREATED));
	}

	@Override
	public void onDestroy() {
		AG.getInstance().unregisterReceiver(mixCreatedReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The throbber stays until loadMixes gets a successful reply.
		setContentView(R.layout.throbber);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs for each new view, so after a rotation the list is fetched again instead of
		// reusing the old adapter.
		fetchMixes();
	}

	private void fetchMixes() {
		new JSONThread(AccountInfo.getCreateMixUrl() + "getMixes=1", HandlerMsgFetch, handler, false).start();
	}

	private void loadMixes(JSONObject json) {
		// When checkForInvalidPerms returns true for a reply, nothing more is shown, not even the
		// error toast.
		if (json != null && Utilities.checkForInvalidPerms(json, getActivity(), true))
			return;
		if (json == null || !json.optBoolean("success", false)) {
			Toast.makeText(getActivity(), R.string.could_not_load_your_mixes, Toast.LENGTH_LONG).show();
			return;
		}
		setContentView(R.layout.mix_list);
		adapter = new MixListAdapter(getActivity(), AG.getInstance().getPlayerConn(), json.optJSONArray("mixes"));
		// With zero mixes the list is empty and noMixesText shows in its place.
		rootView.findViewById(R.id.noMixesText).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);

		ListView lv = (ListView)rootView.findViewById(android.R.id.list);
		lv.setAdapter(adapter);
		registerForContextMenu(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// A plain tap opens the same row menu as a long press.
				if (view != null)
					view.showContextMenu();
			}
		});
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Removing first stops repeated prepares from adding the item twice; it is added only
		// while the pager is visible.
		menu.removeItem(MENU_NEW_MIX);
		if (((AGFragmentActivity)getActivity()).isViewPagerVisible())
			menu.add(0, MENU_NEW_MIX, 0, R.string.new_mix);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_NEW_MIX) {
			Utilities.launchFragment(getActivity(), SearchMixFragment.class, R.string.title_search_mix, null, null, false, true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The super call records this fragment as the menu's owner; without it, isContextMenuOwner
		// rejects every choice from this menu.
		super.onCreateContextMenu(menu, v, menuInfo);
		JSONObject mix = (JSONObject)adapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		menu.setHeaderTitle(mix.optString("source"));
		menu.add(0, AGMenu.MENU_SEE_LIKED, 0, R.string.menu_see_liked);
		menu.add(0, AGMenu.MENU_EDIT_MIX, 0, R.string.menu_edit_mix);
		menu.add(0, AGMenu.MENU_DELETE_MIX, 0, R.string.menu_delete_mix);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Pager neighbours are offered the same selection, so only the fragment that built the
		// menu acts on it.
		if (!isContextMenuOwner(item))
			return super.onContextItemSelected(item);
		JSONObject mix = (JSONObject)adapter.getItem(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);

		switch (item.getItemId()) {
		case AGMenu.MENU_SEE_LIKED:
			Bundle args = new Bundle();
			args.putString("id", mix.optString("mixID"));
			args.putString("name", mix.optString("source"));
			Utilities.launchFragment(getActivity(), MixLikedSongsFragment.class, R.string.title_mix_liked, null, args, true, false);
			return true;
		case AGMenu.MENU_EDIT_MIX:
			Utilities.startCreateMixFromContext(getActivity(), mix.optString("source"), mix.optString("type"));
			return true;
		case AGMenu.MENU_DELETE_MIX:
			HttpPost post = new HttpPost(AccountInfo.getCreateMixUrl());
			List<NameValuePair> vars = new ArrayList<NameValuePair>(2);
			vars.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
			vars.add(new BasicNameValuePair("deleteMix", mix.optString("mixID")));
			try {
				post.setEntity(new UrlEncodedFormEntity(vars));
				new JSONThread(post, HandlerMsgDelete, handler).start();
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, nothing is sent, yet the item still counts as handled.
				e.printStackTrace();
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
}
