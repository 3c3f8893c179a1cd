/*
 * Turns browse-menu XML into a BrowseMenu through SAX callbacks, keeping only a FilterCategory
 * whose Id is 5. startElement resets the text buffer and switches currentItem to the kind of
 * object being built. characters collects trimmed text. endElement stores that text in the current
 * menu, navigator or modifier, and links finished modifiers into navigators and navigators into
 * the menu. Navigator, modifier and criteria tags count only while isBrandedFoodsSection is true,
 * and that flag is set from each category's Id. Once parsing ends, getBrowseMenu returns the last
 * such category closed.
 */
package com.belvarex.mobile.model;

import android.content.ContentValues;

import com.dratanex.util.LogIt;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BrowseMenuHandler extends DefaultHandler {
	
	
	/**
	 * Tells endElement which object's values map receives the text of a closing tag. It keeps its
	 * last value until a recognised start tag changes it.
	 */
	private enum ParseItem 
	{
		Criteria,
		Nothing,
		Menu,
		Navigator,
		Modifier
	}
	
	public enum CollectionElements {
		Criteria,
		FilterCategory,
		SearchResultModifier,
		SearchResultNavigator
	}
	
	public enum FilterCategoryElements {
		Id,
		Name,
		DisplayOrder,
		CategoryImage,
		IconImageSearch,
		IconImageFE,
		Navigators,
		DeepLinkName
	}
	
	/**
	 * These sets hold the enum constant names, since toString of these enums gives the name, so
	 * endElement can test a tag's local name with contains.
	 */
	public static Set<String> collectionElements = new HashSet<>();
	public static Set<String> filterCategoryElements = new HashSet<>();
	
	static {
		collectionElements.add(CollectionElements.Criteria.toString());
		collectionElements.add(CollectionElements.FilterCategory.toString());
		collectionElements.add(CollectionElements.SearchResultNavigator.toString());
		collectionElements.add(CollectionElements.SearchResultModifier.toString());
		filterCategoryElements.add(FilterCategoryElements.Id.toString());
		filterCategoryElements.add(FilterCategoryElements.Name.toString());
		filterCategoryElements.add(FilterCategoryElements.DisplayOrder.toString());
		filterCategoryElements.add(FilterCategoryElements.CategoryImage.toString());
		filterCategoryElements.add(FilterCategoryElements.IconImageSearch.toString());
		filterCategoryElements.add(FilterCategoryElements.IconImageFE.toString());
		filterCategoryElements.add(FilterCategoryElements.Navigators.toString());
		filterCategoryElements.add(FilterCategoryElements.DeepLinkName.toString());
		
	}
	

	public enum SearchResultNavigatorElements {
		Name,
		DisplayName,
		Score,
		Hits,
		HitsUsed,
		MaxValue,
		MinValue,
		ModifierCount,
		Modifiers
	}
	
	public static Set<String> searchResultNavigatorElements = new HashSet<>();
	
	static {
		searchResultNavigatorElements.add(SearchResultNavigatorElements.Name.toString());
		searchResultNavigatorElements.add(SearchResultNavigatorElements.DisplayName.toString());
		searchResultNavigatorElements.add(SearchResultNavigatorElements.Score.toString());
		searchResultNavigatorElements.add(SearchResultNavigatorElements.Hits.toString());
		searchResultNavigatorElements.add(SearchResultNavigatorElements.HitsUsed.toString());
		searchResultNavigatorElements.add(SearchResultNavigatorElements.MaxValue.toString());
		searchResultNavigatorElements.add(SearchResultNavigatorElements.MinValue.toString());
		searchResultNavigatorElements.add(SearchResultNavigatorElements.ModifierCount.toString());
		searchResultNavigatorElements.add(SearchResultNavigatorElements.Modifiers.toString());
		
	}
	
	public enum SearchResultModifierElements {
		Hits,
		ModifierName,
		ModifierValue
	}
	
	public static Set<String> searchResultModifierElements = new HashSet<>();
	
	static {
		searchResultModifierElements.add(SearchResultModifierElements.Hits.toString());
		searchResultModifierElements.add(SearchResultModifierElements.ModifierName.toString());
		searchResultModifierElements.add(SearchResultModifierElements.ModifierValue.toString());
	}
	
	
	public enum CriteriaElements {
		SearchType,
		QueryCorrection,
		MaxRecords,
		ResultOffset,
		SearchTerm,
		PointsRange,
		PortionSize,
		CAFoodsOnly,
		RestaurantFoodsOnly,
		CoreFoodsOnly,
		FoodType,
		SetPointsFoodsOnly,
		CoreMealsOnly,
		CoreRecipesOnly,
		CARecipesOnly,
		PublishedAfterDate,
		IncludeProfileOnlyRecipes,
		SearchOptions,
		QueryFood,
		QueryRecipe,
		QueryMeal,
		LastUpdateDate,
		SatisfactionIndicator,
		IsZeroPointsFood,
		MostTrackedItemsOnly
	}

	public static Set<String> criteriaElements = new HashSet<>();
	
	static {
		criteriaElements.add(CriteriaElements.SearchType.toString());
		criteriaElements.add(CriteriaElements.QueryCorrection.toString());
		criteriaElements.add(CriteriaElements.MaxRecords.toString());
		criteriaElements.add(CriteriaElements.ResultOffset.toString());
		criteriaElements.add(CriteriaElements.SearchTerm.toString());
		criteriaElements.add(CriteriaElements.PointsRange.toString());
		criteriaElements.add(CriteriaElements.PortionSize.toString());
		criteriaElements.add(CriteriaElements.CAFoodsOnly.toString());
		criteriaElements.add(CriteriaElements.RestaurantFoodsOnly.toString());
		criteriaElements.add(CriteriaElements.CoreFoodsOnly.toString());
		criteriaElements.add(CriteriaElements.FoodType.toString());
		criteriaElements.add(CriteriaElements.SetPointsFoodsOnly.toString());
		criteriaElements.add(CriteriaElements.CoreMealsOnly.toString());
		criteriaElements.add(CriteriaElements.CoreRecipesOnly.toString());
		criteriaElements.add(CriteriaElements.CARecipesOnly.toString());
		criteriaElements.add(CriteriaElements.PublishedAfterDate.toString());
		criteriaElements.add(CriteriaElements.IncludeProfileOnlyRecipes.toString());
		criteriaElements.add(CriteriaElements.SearchOptions.toString());
		criteriaElements.add(CriteriaElements.QueryFood.toString());
		criteriaElements.add(CriteriaElements.QueryRecipe.toString());
		criteriaElements.add(CriteriaElements.QueryMeal.toString());
		criteriaElements.add(CriteriaElements.LastUpdateDate.toString());
		criteriaElements.add(CriteriaElements.SatisfactionIndicator.toString());
		criteriaElements.add(CriteriaElements.IsZeroPointsFood.toString());
		criteriaElements.add(CriteriaElements.MostTrackedItemsOnly.toString());
	}

	
	//------- field members
	
	// true while inside the FilterCategory whose Id is 5 (branded foods)
	private boolean isBrandedFoodsSection = false;
	/**
	 * Starts at Nothing, so no closing tag is stored before the first FilterCategory opens.
	 */
	private ParseItem currentItem = ParseItem.Nothing;
	/**
	 * Replaced at every start tag, so it holds only the text read since the most recent opening
	 * tag.
	 */
	private StringBuilder currentCharactersBuilder;
	/**
	 * Starts as an empty menu, so getBrowseMenu returns an empty menu when no category with Id 5
	 * closes.
	 */
	private BrowseMenu browseMenu = new BrowseMenu();
	/**
	 * The objects being filled; each is replaced when its opening tag is seen.
	 */
	private BrowseMenu currentBrowseMenu;
	private BrowseNavigator currentBrowseNavigator;
	private BrowseModifier currentBrowseModifier;
	
	
	
	public BrowseMenu getBrowseMenu()
	{
		return browseMenu;
	}

	

	//------ parsing methods
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentCharactersBuilder = new StringBuilder();
		
		// Checked outside the branded test because every FilterCategory needs a fresh menu so that
		// its Id can be read and can set the flag.
		if (CollectionElements.FilterCategory.name().equals(localName))
		{
			currentItem = ParseItem.Menu;
			currentBrowseMenu = new BrowseMenu();
		}
		
		// Outside the branded category these child tags are ignored and currentItem stays Menu.
		if (this.isBrandedFoodsSection )
		{
			if (CollectionElements.SearchResultNavigator.name().equals(localName))
			{
				currentItem = ParseItem.Navigator;
				currentBrowseNavigator = new BrowseNavigator();
			}
			else if (CollectionElements.SearchResultModifier.name().equals(localName))
			{
				currentItem = ParseItem.Modifier;
				currentBrowseModifier = new BrowseModifier();
			}
			else if (CollectionElements.Criteria.name().equals(localName))
			{
				// No object is created here; the criteria text is stored on the current menu at
				// the closing tag.
				this.currentItem = ParseItem.Criteria;
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver an element's text in several calls. Each non-blank chunk is trimmed and
		// appended, so whitespace between tags adds nothing.
		String currentValue = new String(ch, start, length);
		if(currentValue != null && currentValue.trim().length() > 0) {
			currentCharactersBuilder.append(currentValue.trim());
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		// Only an Id closed while currentItem is Menu counts, that is, before a navigator of that
		// category starts. The text must parse as a long, or Long.valueOf throws
		// NumberFormatException out of the parser. The flag keeps its value until the next
		// category's Id: Id 5 sets it true and a later Id 7 sets it false.
		if (ParseItem.Menu.equals(currentItem) && FilterCategoryElements.Id.name().equals(localName))
		{
			// Check if this is the branded foods section
			this.isBrandedFoodsSection= Long.valueOf(currentCharactersBuilder.toString()) == 5L;
			if( this.isBrandedFoodsSection ){
				LogIt.d(this, "is branded = true");
				String temp = currentCharactersBuilder.toString();
				LogIt.d(this, "CurrentCharactersBuilder string = " + temp + ". BRANDED_MENU_ID = 5");
				LogIt.d(this, "Name is " + localName);
				LogIt.d(this, "qName is " + qName);
			}
			
		}
		
		if (this.isBrandedFoodsSection )
		{
			ContentValues values = new ContentValues();
			// Branch order matters. A field name shared by several kinds, such as Name or Hits,
			// goes to the object chosen by currentItem. Only tags not matched as a field fall
			// through to the closing-collection cases below.
			if (ParseItem.Menu.equals(currentItem) && filterCategoryElements.contains(localName))
			{
				currentBrowseMenu.getValuesMap().put(localName, currentCharactersBuilder.toString());
			}
			else if (ParseItem.Navigator.equals(currentItem) && searchResultNavigatorElements.contains(localName))
			{
				currentBrowseNavigator.getValuesMap().put(localName, currentCharactersBuilder.toString());
			}
			else if (ParseItem.Modifier.equals(currentItem) && searchResultModifierElements.contains(localName))
			{
				currentBrowseModifier.getValuesMap().put(localName, currentCharactersBuilder.toString());
			}
			else if (CollectionElements.Criteria.name().equals(localName))
			{
				// Stored on the current menu under the key "Criteria", with the text read since
				// its last child tag.
				currentBrowseMenu.addCriteria(localName, currentCharactersBuilder.toString());
			}
			else if (CollectionElements.SearchResultModifier.name().equals(localName))
			{	
				//add modifier to the navigator
				currentBrowseNavigator.putModifier(currentBrowseModifier.getName(), currentBrowseModifier);
			}
			
			else if (CollectionElements.SearchResultNavigator.name().equals(localName))
			{
				//add the entire navigator tree to the menu
				if( !currentBrowseNavigator.getName().equals("foodnavpv2pointsrange") ){
					// The navigator must have a Name. One named foodnavpv2pointsrange is left out,
					// and a repeated name replaces the earlier navigator. A closed
					// SearchResultModifier is filed above into the current navigator under its
					// ModifierName.
					currentBrowseMenu.putNavigator(currentBrowseNavigator.getName(), currentBrowseNavigator);
				}
			}
			else if (CollectionElements.FilterCategory.name().equals(localName))
			{
				// Every branded FilterCategory that closes replaces the result, so with two such
				// categories the second one wins.
				this.browseMenu = currentBrowseMenu;
			}
			
		}
	}
	
}
