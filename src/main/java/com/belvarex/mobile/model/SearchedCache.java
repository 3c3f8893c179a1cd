/*
 * Keeps a per-user set of recent search strings, bounded by the recent_search_count resource and
 * ordered by recent use. After each change the set is written back into the application state
 * under a per-user key.
 */
package com.belvarex.mobile.model;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SearchedCache extends DirtyableObservableCoreSet<String>
{
	private static final int CAPACITY = WWApplication.getInstance().getResources().getInteger(R.integer.recent_search_count);

	public SearchedCache()
	{
		// An access-ordered LinkedHashMap plus removeEldestEntry makes the set a bounded LRU:
		// re-adding a known query moves it to the end, and adding a new one past capacity drops
		// the least recently used. With a capacity of 3 and [a,b,c], adding a gives [b,c,a], and
		// then adding d gives [c,a,d].
		super(new ObservableSet<String>(Collections.newSetFromMap(new LinkedHashMap<String, Boolean>(CAPACITY, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest)
			{
				return size() > CAPACITY;
			}
		})));
	}

	@Override
	public boolean add(String object)
	{
		boolean result = super.add(object);
		sync();
		return result;
	}

	@Override
	public boolean addAll(Collection<? extends String> collection)
	{
		boolean result = super.addAll(collection);
		sync();
		return result;
	}

	@Override
	public void clear()
	{
		super.clear();
		sync();
	}

	@Override
	public boolean isPersistent()
	{
		return true;
	}

	@Override
	public boolean remove(Object object)
	{
		boolean result = super.remove(object);
		sync();
		return result;
	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		boolean result = super.removeAll(collection);
		sync();
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> collection)
	{
		boolean result = super.retainAll(collection);
		sync();
		return result;
	}

	private void sync()
	{
		WWApplication.getState().set(getStateKey(), this);
	}

	public static SearchedCache get()
	{
		// Fetches this user's cache from the application state, creating and storing an empty one
		// the first time.
		SearchedCache stateSet = (SearchedCache) WWApplication.getState().get(getStateKey());
		if (stateSet == null) {
			stateSet = new SearchedCache();
			stateSet.sync();
		}
		return stateSet;
	}

	private static String getStateKey()
	{
		// The username prefix gives each user a separate cache.
		return WWApplication.getUserState().getUsername() + "_" + SearchedCache.class.getSimpleName();
	}

}
