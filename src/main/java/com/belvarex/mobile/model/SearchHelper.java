/*
 * Connects an app-compat SearchView in the action bar to a search fragment and to a per-user list
 * of recent queries. Each text change is sent to the fragment's doSearch, and submitting stores
 * the query in SearchedCache. Picking a recent entry puts it back into the search field and
 * submits it. The helper observes the cache's Observable so the recent list can redraw, and drops
 * that observer when its activity is destroyed. The activity must be a WWActivity holding a
 * fragment with id searchFragment, because the constructor and the expand/collapse handlers cast
 * to it and call into it.
 */
package com.belvarex.mobile.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dratanex.util.StringUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WWActivity;
import com.belvarex.mobile.fragment.SearchFragment;
import com.belvarex.mobile.nlnl.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Contains common functionality for handling search elements
 */
public class SearchHelper implements MenuItemCompat.OnActionExpandListener, SearchView.OnQueryTextListener, Observer
{
	private MenuItem searchMenuItem;
	private SearchView searchView;
	private Activity activity;
	private final RecentSearchAdapter recentSearchAdapter;

	/**
	 * Constructor for search module.
	 */
	public SearchHelper(Activity activity, MenuItem searchMenuItem)
	{
		this.activity = activity;
		// Also resolves searchView from the menu item's action view; the click listener and the
		// completion callback below both use it.
		this.setSearchMenuItem(searchMenuItem);

		final ListView recentSearchList = (ListView) activity.findViewById(R.id.recent_search_list);
		if (recentSearchList != null) {
			recentSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Object item = parent.getItemAtPosition(position);
					if(item != null) {
						String query = item.toString();
						// Passing true submits the query after filling the field, as if the user
						// had pressed search.
						searchView.setQuery(query, true);
						WWApplication.getOmniture().trackSearchRecent(query);
					}
				}
			});
			// A ListView that already has an adapter was set up by an earlier helper for this same
			// view. Because addHeaderView ran before setAdapter, the list wraps that adapter in a
			// HeaderViewListAdapter, so it is unwrapped here instead of adding a second header.
			if(recentSearchList.getAdapter() == null) {
				recentSearchAdapter = new RecentSearchAdapter();
				recentSearchList.addHeaderView(View.inflate(activity, R.layout.recent_search_header, null));
				recentSearchList.setAdapter(recentSearchAdapter);
				recentSearchList.setEmptyView(activity.findViewById(R.id.recent_search_empty));
			}
			else {
				recentSearchAdapter = (RecentSearchAdapter)((HeaderViewListAdapter) recentSearchList.getAdapter()).getWrappedAdapter();
			}
		}
		else {
			// Layouts without the recent list leave the adapter null, which update() checks for.
			recentSearchAdapter = null;
		}
		// Registered so any change to the search cache refreshes the recent list.
		// Kept, so the helper leaves this same cache even after the user has changed.
		final Observable searchedObservable = SearchedCache.get().getObservable();
		searchedObservable.addObserver(this);
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityCreated(Activity a, Bundle savedInstanceState) {}

			@Override
			public void onActivityStarted(Activity a) {}

			@Override
			public void onActivityResumed(Activity a) {}

			@Override
			public void onActivityPaused(Activity a) {}

			@Override
			public void onActivityStopped(Activity a) {}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle outState) {}

			@Override
			public void onActivityDestroyed(Activity a)
			{
				// The callback fires for every activity in the application, so only this helper's
				// own activity triggers cleanup, after which the callback removes itself.
				if (a == SearchHelper.this.activity) {
					searchedObservable.deleteObserver(SearchHelper.this);
					a.getApplication().unregisterActivityLifecycleCallbacks(this);
				}
			}
		});

		getSearchFragment().setSearchListener(new SearchFragment.SearchListener()
		{
			@Override
			public void onSearchStarted(String query)
			{
			}

			@Override
			public void onSearchCompleted(final String query)
			{
				final Activity activity = getSearchFragment().getActivity();
				// Completion may be reported off the main thread; in that case the same method is
				// re-run on the UI thread, since views may only be touched there.
				if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onSearchCompleted(query);
						}
					});
				}
				else {
					// The recent list gives way to the NoHitsLayout view only when both the
					// finished query and the current field text are non-empty.
					if (!StringUtil.isEmpty(query) && !StringUtil.isEmpty(searchView.getQuery().toString())) {
						activity.findViewById(R.id.recent_searches).setVisibility(View.GONE);
						activity.findViewById(R.id.NoHitsLayout).setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	public void setSearchMenuItem(MenuItem searchMenuItem)
	{
		this.searchMenuItem = searchMenuItem;
		this.searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
	}

	/**
	 * Gets the text from the search field.
	 *
	 * @return query text
	 */
	synchronized public String getSearchViewQuery()
	{
		// Returns null when no action view was found for the menu item.
		return searchView == null ? null : searchView.getQuery().toString();
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		UIUtil.hideKeyboard(searchView);
		// This query becomes the newest entry in the cache whose Observable this helper watches;
		// update() refreshes the recent list when that Observable notifies.
		SearchedCache.get().add(query.toString());
		return true;
	}

	@Override
	public boolean onQueryTextChange(String searchText)
	{
		SearchFragment searchFragment = getSearchFragment();
		if (searchFragment != null) {
			searchFragment.doSearch(searchText);
		}

		// Empty text brings the recent list back and hides the NoHitsLayout view, undoing what
		// onSearchCompleted shows.
		if (StringUtil.isEmpty(searchText)) {
			activity.findViewById(R.id.recent_searches).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.NoHitsLayout).setVisibility(View.GONE);
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item)
	{
		((WWActivity) activity).setSearchPanelVisible(true);
		// Returning true lets the action view expand; the collapse handler returns true for the
		// same reason.
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		((WWActivity) activity).setSearchPanelVisible(false);
		// Clearing the query and the focus on collapse leaves the field empty for the next expand.
		searchView.setQuery("", true);
		searchView.clearFocus();
		return true;
	}

	public void showSearchView(boolean show)
	{
		if (show) {
			MenuItemCompat.expandActionView(searchMenuItem);
		} else {
			MenuItemCompat.collapseActionView(searchMenuItem);
		}
	}

	@Override
	public void update(Observable observable, Object data)
	{
		if(recentSearchAdapter != null) {
			recentSearchAdapter.update();
		}
	}

	private SearchFragment getSearchFragment()
	{
		return (SearchFragment) ((WWActivity) activity).getSupportFragmentManager().findFragmentById(R.id.searchFragment);
	}

	private class RecentSearchAdapter extends ArrayAdapter<String>
	{
		public RecentSearchAdapter()
		{
			super(activity, R.layout.recent_search_item, android.R.id.text1);
			update();
		}
		/**
		 * Rebuilds the rows from the cache in reverse order, so the most recently used query comes
		 * first, because the cache iterates from least to most recently used.
		 */
		protected void update()
		{
			if (!isEmpty()) {
				clear();
			}
			List<String> list = new ArrayList<String>(SearchedCache.get());
			Collections.reverse(list);
			for (String item : list) {
				add(item);
			}
			notifyDataSetChanged();
		}
	}
}
