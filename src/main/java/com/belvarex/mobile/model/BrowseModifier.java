/*
 * Models one navigator option as a string map in which the ModifierName and ModifierValue entries
 * supply its name and value. getQuery renders the map as URL-encoded query parameters, and parse
 * builds a modifier from an XML fragment.
 */
package com.belvarex.mobile.model;

import com.belvarex.mobile.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BrowseModifier implements Comparable<BrowseModifier> {

	private Map<String, String> valuesMap = new HashMap<String, String>();

	public String getName() {
		return valuesMap.get(BrowseMenuHandler.SearchResultModifierElements.ModifierName.name());
	}

	public String getValue() {
		return valuesMap.get(BrowseMenuHandler.SearchResultModifierElements.ModifierValue.name());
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
			// Values are URL-encoded as UTF-8, so "Fruit & Veg" becomes "Fruit+%26+Veg". Keys are
			// appended as they are.
			queryBuilder.append(encodeValue(valuesMap.get(key)));
		}
		return queryBuilder.toString();
	}

	private static String encodeValue(String value) {
		if (value == null) {
			// StringBuilder.append writes a returned null as the text "null".
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	public Map<String, String> getValuesMap() {
		return valuesMap;
	}

	public void setValuesMap(Map<String, String> valuesMap) {
		this.valuesMap = valuesMap;
	}

	@Override
	public String toString() {
		return "Name:" + getName() + " Value:" + getValue() + " Query:" + getQuery();
	}

	@Override
	public int compareTo(BrowseModifier another) {
		// Orders by name ignoring case, so "apple" sorts before "Banana". Both modifiers need a
		// ModifierName, since compareToIgnoreCase fails on null.
		return this.getName().compareToIgnoreCase(another.getName());
	}
	
	public static BrowseModifier parse(String xml) {
		BrowseModifier modifier = new BrowseModifier();
					
		Map<String, String> map = new HashMap<String, String>();
		// The keys match the SearchResultModifierElements names, so getName and getValue find
		// these entries.
		map.put("Hits", Utils.getXMLElementValue(xml, "Hits"));
		// Only "&amp;" is turned back into "&". Other entities stay as read.
		map.put("ModifierName", Utils.getXMLElementValue(xml, "ModifierName").replace("&amp;", "&"));
		map.put("ModifierValue", Utils.getXMLElementValue(xml, "ModifierValue").replace("&amp;", "&"));
	
		modifier.setValuesMap(map);
		
		return modifier;
	}
	
	
}
