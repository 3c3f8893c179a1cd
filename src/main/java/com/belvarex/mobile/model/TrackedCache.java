/*
 * Records item ids by the time they were tracked, as a sorted map from timestamp in milliseconds
 * to id, stored per user in the application state. Every read method first drops entries older
 * than three weeks and writes the map back, so counts and lookups only see recent entries. The
 * static add, frequency and removeAll methods are the entry points, and all of them go through the
 * shared instance returned by get.
 */
package com.belvarex.mobile.model;

import com.dratanex.util.CollectionUtil;
import com.belvarex.mobile.WWApplication;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * This cache tracks items by their ID (units). By itself the methods are useful for keeping track of certain items. Specifying <code>get</code> allows for unique access to the same
 * map.
 */
public class TrackedCache extends DirtyableCoreMap<Long, Long>
{
	private static final int CACHE_EXPIRY_WEEKS = 3;

	public TrackedCache()
	{
		this(new ConcurrentSkipListMap<Long, Long>());
	}

	public TrackedCache(SortedMap<Long, Long> map)
	{
		super(map);
	}

	@Override
	public boolean containsKey(Object key)
	{
		purgedSync();
		return super.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value)
	{
		purgedSync();
		return super.containsValue(value);
	}

	@Override
	public Set<Map.Entry<Long, Long>> entrySet()
	{
		purgedSync();
		return super.entrySet();
	}

	@Override
	public Long get(Object key)
	{
		purgedSync();
		return super.get(key);
	}

	@Override
	public boolean isEmpty()
	{
		purgedSync();
		return super.isEmpty();
	}

	@Override
	public boolean isPersistent()
	{
		return true;
	}

	@Override
	public Set<Long> keySet()
	{
		purgedSync();
		return super.keySet();
	}

	public void purgedSync()
	{
		purge();
		sync();
	}

	@Override
	public int size()
	{
		purgedSync();
		return super.size();
	}

	@Override
	public String toString()
	{
		purgedSync();
		return map.toString();
	}

	@Override
	public Collection<Long> values()
	{
		purgedSync();
		return super.values();
	}

	private void purge()
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -CACHE_EXPIRY_WEEKS);
		long expiry = cal.getTimeInMillis();

		put(expiry, -1L); // make a dummy key in case it is empty

		// headMap holds only the keys strictly before expiry, so clearing it removes every entry
		// older than three weeks from the backing map.
		SortedMap<Long, Long> stale = ((SortedMap) map).headMap(expiry);
		stale.clear();

		remove(expiry); // remove dummy key
	}

	private void sync()
	{
		WWApplication.getState().set(getStateKey(), this);
	}

	public static void add(Long id)
	{
		if (id != null && id > 0) {
			TrackedCache cache = get();
			// Keys are the current time and values are the id, so one id can appear under many
			// timestamps; null and non-positive ids are ignored.
			cache.put(System.currentTimeMillis(), id);
			cache.purgedSync();
		}
	}

	public static int frequency(Long id)
	{
		// Counts the entries carrying the id within the last three weeks; values() purges first,
		// so an id added twice this week and once four weeks ago gives 2.
		return Collections.frequency(get().values(), id);
	}

	public static void removeAll(Long id)
	{
		final Long starred = id;
		final TrackedCache cache = get();
		Collection<Map.Entry<Long, Long>> toRemove = CollectionUtil.filter(cache.entrySet(), new CollectionUtil.Predicate<Map.Entry<Long, Long>>()
		{
			@Override
			public boolean apply(Map.Entry<Long, Long> type)
			{
				// Matches by value, so every timestamp recorded for the id is removed.
				return type.getValue().equals(starred);
			}
		});
		for (Map.Entry<Long, Long> entry : toRemove) {
			cache.remove(entry.getKey());
		}
		cache.purgedSync();
	}

	private static TrackedCache get()
	{
		// Creates and stores an empty map the first time for this user.
		TrackedCache stateSet = (TrackedCache) WWApplication.getState().get(getStateKey());
		if (stateSet == null) {
			stateSet = new TrackedCache();
			stateSet.sync();
		}
		return stateSet;
	}

	private static String getStateKey()
	{
		return WWApplication.getUserState().getUsername() + "_" + TrackedCache.class.getSimpleName();
	}

}
