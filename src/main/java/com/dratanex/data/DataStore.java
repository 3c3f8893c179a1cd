package com.dratanex.data;

import com.dratanex.core.CoreObject;

/**
 * Saves and returns CoreObject state by string key.
 */
public interface DataStore {

    /**
     * Returns the state object for the specified name
     * @param key
     */
    public CoreObject get(String key);

    public void save(String key, CoreObject data);

	public void clear();
}
