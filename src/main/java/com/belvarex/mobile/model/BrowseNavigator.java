/*
 * A named group of modifiers with its own string values map. parse scans raw XML for
 * SearchResultModifier blocks and hands each one to BrowseModifier.parse. getModifierList returns
 * the modifiers sorted by name.
 */
package com.belvarex.mobile.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BrowseNavigator implements Comparable<BrowseNavigator> {

	/**
	 * Keyed by modifier name, so a repeated name keeps only the last modifier put.
	 */
	private Map<String, BrowseModifier> modifiersMap = new HashMap<String, BrowseModifier>();
	private Map<String, String> valuesMap = new HashMap<String, String>();

	/**
	 * Returns a list of BrowseModifier elements
	 * @return the modifier list
	 */
	public List<BrowseModifier> getModifierList() {
		List<BrowseModifier> list = new LinkedList<BrowseModifier>();
		for(BrowseModifier mod: modifiersMap.values()){
			list.add(mod);
		}
		// Uses BrowseModifier.compareTo, a case-insensitive order by name.
		Collections.sort(list);
		return list;
	}
	
	public BrowseModifier putModifier(String key, BrowseModifier mod) {
		return modifiersMap.put(key, mod);
	}
	

	public String getName() {
		return valuesMap.get(BrowseMenuHandler.SearchResultNavigatorElements.Name.name());
	}

	public String getDisplayName() {
		return valuesMap.get(BrowseMenuHandler.SearchResultNavigatorElements.DisplayName.name());
	}

	/**
	 * Returns the concatenated key-values from the map to form query
	 * 
	 * @return query
	 */
	public String getQuery() {
		StringBuilder queryBuilder = new StringBuilder();
		for (String key : valuesMap.keySet()) {
			queryBuilder.append("&");
			queryBuilder.append(key);
			queryBuilder.append("=");
			// Values go in unencoded, unlike BrowseModifier.getQuery.
			queryBuilder.append(valuesMap.get(key));
		}
		return queryBuilder.toString();
	}
	
	
	
	public void setModifiers(Map<String, BrowseModifier> modifiers ){
		// Stores the given map itself rather than copying its entries, so later changes through
		// either reference are shared.
		this.modifiersMap = modifiers;
	}
	
	public Map<String, String> getValuesMap() {
		return valuesMap;
	}

	public void setValuesMap(Map<String, String> valuesMap) {
		this.valuesMap = valuesMap;
	}

	@Override
	public String toString() {
		return "DisplayName:" + getDisplayName() + " Name:" + getName() + " Query:" + getQuery();
	}
	
	@Override
	public int compareTo(BrowseNavigator another) {
		// Compares display names ignoring case; both navigators need a DisplayName.
		return this.getDisplayName().compareToIgnoreCase(another.getDisplayName());
	}
	
	public static BrowseNavigator parse(String xml) {
		BrowseNavigator navigator = new BrowseNavigator();
		
		int init = 0;
		int start = 0;
		int end = 0;
		while (start >= 0)
		{
			// For "<SearchResultModifier><Hits>3</Hits></SearchResultModifier>", start first lands
			// on the opening tag's name and then moves to its ">". end lands on the name in the
			// closing tag, just after "</".
			start = xml.indexOf("SearchResultModifier", init);
			if (start < 0)
				break;
			
			// the block between the opening and the closing tag
			start = xml.indexOf(">", start);
			end = xml.indexOf("SearchResultModifier", start);
			
			// The fragment runs from that ">" up to the "</" and holds the child elements. Every
			// opening tag needs a closing one: without it, end is -1 and substring throws.
			BrowseModifier row = BrowseModifier.parse(xml.substring(start, end));
			if (row != null)
			{
				navigator.putModifier(row.getName(), row);
			}
			
			// Skips the 20 characters of the closing tag's name, so the next search starts past
			// this block.
			init = end + "SearchResultModifier".length();
		}
		return navigator;
		
	}
	
	
}
