/*
 * Holds one browse menu: navigators kept in insertion order under their names, plus a string map
 * of menu fields read through getId, getName and getQuery. A menu is filled in one of two ways.
 * BrowseMenuHandler fills the values map and navigators while parsing XML. getLocalBrowseMenu
 * builds a fixed two-navigator menu whose category modifiers come from the local database.
 * Navigators in turn hold modifiers, giving a menu, navigator and modifier tree.
 */
package com.belvarex.mobile.model;

import android.content.Context;
import android.database.Cursor;

import com.dratanex.util.MapBuilder;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates a menu of navigators used for browsing foods.
 */
public class BrowseMenu {

	/**
	 * LinkedHashMap keeps navigators in insertion order, which getNavigatorList hands back as is.
	 * Putting an existing key again replaces the navigator but keeps its first position.
	 */
	private Map<String, BrowseNavigator> navigators = new LinkedHashMap<String, BrowseNavigator>();
	private Map<String, String> valuesMap = new LinkedHashMap<String, String>();
	private final Map<String, String> criteriaMap = new LinkedHashMap<String, String>();
	
	/**
	 * Returns a list of BrowseNavigator elements
	 * @return the navigator list
	 */
	public List<BrowseNavigator> getNavigatorList() {
		// Builds a new list each call, so adding or removing entries leaves the menu untouched.
		// Unlike BrowseNavigator.getModifierList, the result is not sorted.
		List<BrowseNavigator> list = new LinkedList<BrowseNavigator>();
		for(BrowseNavigator nav: navigators.values()){
			list.add(nav);
		}
		return list;
	}
	
	public BrowseNavigator putNavigator(String key, BrowseNavigator navigator) {
		// Returns the navigator previously stored under the key, or null if there was none.
		return navigators.put(key, navigator);
	}
	
	
	public String getId() {
		return valuesMap.get(BrowseMenuHandler.FilterCategoryElements.Id.name());
	}

	public String getName() {
		return valuesMap.get(BrowseMenuHandler.FilterCategoryElements.Name.name());
	}

	/**
	 * Returns the concatenated key-values from the map to form query
	 * 
	 * @return query
	 */
	public String getQuery() {
		StringBuilder queryBuilder = new StringBuilder();
		// Each pair adds "&key=value" with a leading ampersand and no encoding. Values Id 5 and
		// Name Brands give "&Id=5&Name=Brands", and an empty map gives "".
		for (String key : valuesMap.keySet()) {
			queryBuilder.append("&");
			queryBuilder.append(key);
			queryBuilder.append("=");
			queryBuilder.append(valuesMap.get(key));
		}
		return queryBuilder.toString();
	}
	
	/**
	 * Gets the navigator for a key
	 */
	public BrowseNavigator getNavigatorfromKey(String key)
	{
		return this.navigators.get(key);
	}

	public Map<String, String> getValuesMap() {
		return valuesMap;
	}
	
	public String addCriteria(String key, String value)
	{
		return criteriaMap.put(key, value);
	}

	@Override
	public String toString() {
		return "Id:" + getId() + " Name:" + getName() + " Query:" + getQuery();
	}
	
	private static final String CATEGORY_QUERY = "SELECT DISTINCT content_category_name " +
			"FROM content_category " +
			"WHERE content_type_flag = 'F' " +
			"AND obsolete_flag != 'Y' " +
			"ORDER BY content_category_name ASC";

	/**
	 * The menu's own values map stays empty, so getId and getName return null and getQuery returns
	 * "". Each key passed to putNavigator equals that navigator's Name value, so
	 * getNavigatorfromKey finds it by either.
	 */
	public static BrowseMenu getLocalBrowseMenu(Context context) {
		BrowseMenu menu = new BrowseMenu();
		
			// Gets no modifiers, only a name and a display name taken from string resources.
			BrowseNavigator brandNameNavigator = new BrowseNavigator();
			brandNameNavigator.setValuesMap(new MapBuilder<String, String>().put(new Object[][] {
				{ BrowseMenuHandler.SearchResultNavigatorElements.Name.name(), "foodnavbrand" },
				{ BrowseMenuHandler.SearchResultNavigatorElements.DisplayName.name(), context.getString(R.string.browse_brand_names) } }).toMap() );
			
			BrowseNavigator categoryNavigator = new BrowseNavigator();
			categoryNavigator.setModifiers(BrowseMenu.getLocalCategories());
			categoryNavigator.setValuesMap(new MapBuilder<String, String>().put(new Object[][] {
				{ BrowseMenuHandler.SearchResultNavigatorElements.Name.name(), "foodnavcategories" },
				{ BrowseMenuHandler.SearchResultNavigatorElements.DisplayName.name(), context.getString(R.string.browse_type_of_food) } }).toMap() );
			
			menu.putNavigator("foodnavbrand", brandNameNavigator);
			menu.putNavigator("foodnavcategories", categoryNavigator);
			
		
		
		return menu;
	}
	
	private static Map<String, BrowseModifier> getLocalCategories() {
		
		// A HashMap, so the row order from the query's ORDER BY is not kept; getModifierList sorts
		// by name later.
		Map<String, BrowseModifier> categories = new HashMap<String, BrowseModifier>();
		
		Cursor cursor = null;
		try {
			// A null cursor skips the loop and yields an empty map.
			cursor = WWApplication.getDatabase().cursorRawQuery(BrowseMenu.CATEGORY_QUERY);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String categoryName = cursor.getString(cursor.getColumnIndex("content_category_name"));
					BrowseModifier modifier = new BrowseModifier();
					Map<String, String> map = new HashMap<String, String>();
					// The category name serves as modifier name, modifier value and map key, so
					// each distinct name gives one modifier.
					map.put("ModifierName", categoryName);
					map.put("ModifierValue", categoryName);
					modifier.setValuesMap(map);
					
					categories.put(categoryName, modifier);
				}
			}
		} finally {
			// Runs even if reading a row throws, so the cursor is released on failure too.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return categories;
	}
}
