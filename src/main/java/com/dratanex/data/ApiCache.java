/*
 * Keyed store of response strings that can report expired entries and be cleared.
 */
package com.dratanex.data;

public interface ApiCache {
	
	public boolean contains(String key);
	
	public String getResponse(String key);
	
	public void put(String key, String response);
	
	public boolean isExpired(String key);
	
	public void clear();
}
