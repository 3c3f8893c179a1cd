/*
 * Wraps the food web services: most methods fill a request template with their parameters, send it
 * to a service path through the inherited call, and parse the XML reply. The category-letter,
 * category and brand browse methods keep each page's response in a private app file for one day.
 * Before going to the network they read that file, and they write it only after a fresh reply that
 * holds rows. getFoodDetails stores the food it fetches in the local database and returns the
 * stored row. lookupFood first checks stored UPC details, refreshes them from the UPC service when
 * they are stale, and then fetches the food details if the food is not held locally.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;
import android.util.Log;

import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.ModelFactory;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.UPCDetails;
import com.belvarex.mobile.exception.LookupException;
import com.belvarex.mobile.model.BrowseModifier;
import com.belvarex.mobile.model.BrowseNavigator;
import com.belvarex.mobile.model.FoodSearchRow;
import com.belvarex.mobile.model.PagedResults;
import com.belvarex.mobile.net.WWPersister;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.model.MealEntry;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.XmlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides services for Food related services.
 */
public class FoodServiceCall extends WWServiceCall
{
	/**
	 * Used for the file cache in readCachedResponse and writeCachedResponse and for the persister
	 * in uploadMeal; the same context is also handed to the superclass.
	 */
	private final Context context;

	public FoodServiceCall(Context context)
	{
		super(context);
		this.context = context;
	}
	

    
    /**
     * Posts the favourite portion size for a food to the favourites service; the reply is only
     * logged, so a rejected request is not reported to the caller unless call itself throws.
     */
    public void setFavoritePortion(long foodId, long portionId, int foodSource, float portionSize) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException
    {
        Map<String, Object> params = new MapBuilder<String, Object>()
            .put(new Object[][]{
                {"foodId", foodId},
                {"portionId", portionId},
                {"foodSource", foodSource},
                {"size", portionSize}})
            .toMap();

        String response = call("httpservices/PlanManager/FavouritesService.aspx", getRequestContent("templates/setFavoritePortionSize.http", params));
        Log.d("####","response: " + response);
    }
    

	/**
	 * browse for brands
	 * @param initialCharacter
	 * @param startPage
	 * @param count
	 * @return
	 * @throws IOException
	 * @throws NoConnectionException
	 * @throws NoConnectivityException
	 * @throws SocketTimeoutException
	 */
	public PagedResults getBrandsInCategory(char initialCharacter, int startPage,
			int count) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException
    {
	    // The cache key joins the URL-encoded letter and the page index, e.g. 'a' with startPage 2
	    // gives char_a2; count is not part of the key, so a cached page is returned for any count.
	    String filename = "char_" + URLEncoder.encode(Character.toString(initialCharacter)) + startPage;
	    String response = readCachedResponse(filename);
	    // A null or empty read means there is no fresh cache file, so the service is called
	    // instead.
	    boolean cached = !StringUtil.isEmpty(response);
	    
	    if (!cached)
	    {
    		// The offset is counted in records: startPage 2 with count 20 asks for records from 40
    		// on.
    		final Map<String, Object> params = new MapBuilder<String, Object>().put(new Object[][]{{"category", initialCharacter}, {"resultOffset", startPage * count}, {"maxRecords", count}}).toMap();
    		response = call("httpservices/PlanManager/FindExploreService.aspx", getRequestContent("templates/getBrandsInCategory.http", params));
    		
	    }
		// Only emptiness is checked here, while the search methods below also reject replies that
		// contain <Error>.
		if (StringUtil.isEmpty(response))
		{
			throw new IOException("Could not retrieve results");
		}

        BrowseNavigator search = BrowseNavigator.parse(response);
		List<BrowseModifier> results = search.getModifierList();
        
        // save the response for fast reuse
        if (!cached && results.size() > 0)
            writeCachedResponse(filename, response);
            
		// The total passed is the size of this page, not a count reported by the server.
		return new PagedResults(results.size(), results);
	}
	
	/**
	 * Search for foods matching searchTerm in web services; returns search suggestions when nothing matches.
	 * 
	 * @param searchTerm
	 * @param page
	 * @param recordsPerPage
	 * @return
	 * @throws IOException
	 * @throws NoConnectionException
	 * @throws NoConnectivityException
	 * @throws SocketTimeoutException
	 */
    public PagedResults searchBrands(String searchTerm, int page, int recordsPerPage, boolean onlySimplyFilling) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException
    {
    	// The term is URL-encoded before it goes into the template, so the template receives it
    	// already escaped.
    	String encodedSearchTerm = URLEncoder.encode(searchTerm, "UTF-8");
    	// When onlySimplyFilling is true, a pre-encoded filter fragment is put into the template;
    	// otherwise that slot is filled with an empty string.
    	Map<String, Object> params = new MapBuilder<String, Object>()
    		.put(new Object[][]{
    			{"searchTerm", encodedSearchTerm},
    			{"resultOffset", page * recordsPerPage},
    			{"maxRecords", recordsPerPage},
    			{"simplyFilling", onlySimplyFilling ? "%3CSatisfactionIndicator%3E1000%3C%2FSatisfactionIndicator%3E" : ""}})
    		.toMap();
        
        String response = call("httpservices/Search/SearchService.aspx", getRequestContent("templates/searchBrands.http", params));

		if (StringUtil.isEmpty(response) || response.contains("<Error>"))
		{
			throw new IOException("Could not retrieve results");
		}

        // DocumentCount is the server's total across all pages; a missing or non-numeric value
        // makes parseInt throw NumberFormatException.
        int totalCount = Integer.parseInt(Utils.getXMLElementValue(response, "DocumentCount"));

        PagedResults results;
        // Zero matches switch the result to suggested terms and set the suggestion flag, so
        // callers can tell suggestions from food rows; the list is null when the reply has no
        // suggestion nodes.
        if(totalCount == 0)
        {
            results = new PagedResults(totalCount, parseSearchSuggestions(response));
            results.setSuggestion(true);
        }
        else
        {
            results = new PagedResults(totalCount, FoodSearchRow.parse(response));            
        }

		return results;
    }

	
    /**
     * Search for brands in specified category
     * 
     * @param category
     * @param page
     * @param recordsPerPage
     * @return
     * @throws IOException
     * @throws NoConnectionException
     * @throws NoConnectivityException
     * @throws SocketTimeoutException
     */
	public PagedResults searchBrandsInCategory(String category, int page, int recordsPerPage) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException
    {
        // Ampersands are escaped for XML before URL encoding, e.g. A&W becomes A&amp;W and then
        // A%26amp%3BW; that encoded form is both the request value and part of the cache file
        // name.
        String encodedCategory = URLEncoder.encode(category.replace("&","&amp;"), "UTF-8");

	    String filename = "category_" + encodedCategory + page;
	    String response = readCachedResponse(filename);
	    boolean cached = !StringUtil.isEmpty(response);
	    
	    if (!cached)
	    {
    		Map<String, Object> params = new MapBuilder<String, Object>()
        		.put(new Object[][]{
        			{"category", encodedCategory},
        			{"resultOffset", page * recordsPerPage},
        			{"maxRecords", recordsPerPage}})
        		.toMap();

    		response = call("httpservices/Search/SearchService.aspx", getRequestContent("templates/searchBrandsInCategory.http", params));
	    }
        
        // This check also applies to cached replies, although only replies without errors and with
        // rows are ever written to the cache.
        if (StringUtil.isEmpty(response) || response.contains("<Error>"))
        {
            throw new IOException("Could not retrieve results");
        }

        int totalCount = Integer.parseInt(Utils.getXMLElementValue(response, "DocumentCount"));
        List<FoodSearchRow> foodSearchRows = FoodSearchRow.parse(response);

        // Only a fresh reply with at least one row is stored, so an empty page is fetched again
        // next time; a cached page is not rewritten, so its one-day lifetime runs from the first
        // write.
        if (!(cached || foodSearchRows.size() == 0))
            writeCachedResponse(filename, response);

        return new PagedResults(totalCount, foodSearchRows);
        
    }
	

    /**
     * Search for foods in specified brand
     * 
     * @param brand
     * @param page
     * @param recordsPerPage
     * @return
     * @throws IOException
     * @throws NoConnectionException
     * @throws NoConnectivityException
     * @throws SocketTimeoutException
     */
    public PagedResults searchFoodsInBrand(String brand, int page, int recordsPerPage) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException
    {
        String encodedBrand = URLEncoder.encode(brand.replace("&","&amp;"), "UTF-8");

        // Uses the same cache scheme as searchBrandsInCategory, e.g. brand A&W on page 0 is stored
        // as brand_A%26amp%3BW0.
        String filename = "brand_" + encodedBrand + page;

        String response = readCachedResponse(filename);

        boolean cached = !StringUtil.isEmpty(response);
        
        if (!cached)
        {
            Map<String, Object> params = new MapBuilder<String, Object>()
                .put(new Object[][]{
                    {"brandName", encodedBrand},
                    {"resultOffset", page * recordsPerPage},
                    {"maxRecords", recordsPerPage}}).toMap();
    
            response = call("httpservices/Search/SearchService.aspx", getRequestContent("templates/searchFoodsInBrand.http", params));
        }
        
        if (StringUtil.isEmpty(response) || response.contains("<Error>"))
        {
            throw new IOException("Could not retrieve results");
        }

        int totalCount = Integer.parseInt(Utils.getXMLElementValue(response, "DocumentCount"));
        List<FoodSearchRow> foodSearchRows = FoodSearchRow.parse(response);

        if (!(cached || foodSearchRows.size() == 0))
            writeCachedResponse(filename, response);

        return new PagedResults(totalCount, foodSearchRows);
    }

    /**
     * Returns null, not an empty list, when the Suggestions/SearchResultSuggestion lookup yields
     * no nodes; otherwise it returns one SuggestedTerm per node, in reply order.
     */
    private List<String> parseSearchSuggestions(String xmlToParse)
    {
        List<String> suggestions = null;

        String[] nodes = Utils.getXMLElementValues(xmlToParse,"Suggestions","SearchResultSuggestion");
        if(nodes != null)
        {
            suggestions = new ArrayList<String>();

            for(String node : nodes)
            {
                String suggestion = Utils.getXMLElementValue(node, "SuggestedTerm");
                suggestions.add(suggestion);
            }
        }

        return suggestions;
    }

    /**
     * A reply that is not valid result XML throws IOException; a failure while storing or reading
     * the food back is only logged and yields null.
     */
    public Food getFoodDetails(long foodId, int foodSource) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException
    {
        Food food = null;

        Map<String, Object> params = new MapBuilder<String, Object>().put(new Object[][]{{"id", foodId},{"foodSource", foodSource}}).toMap();
        String response = call("httpservices/Food/FoodService.aspx", getRequestContent("templates/getFoodDetails.http", params));
        
        if (!WWWebServices.isResultXMLAndNotError(response))
        {
            throw new IOException("Could not retrieve results");
        }
        else
        {

        	try 
            {
				long id = WWApplication.getModelFactory().insertFood(response, ModelFactory.Type.ITEM);
				food = WWApplication.getDatabase().getFoodDao().queryForId(id);
			}
            catch (Exception e)
            {
				LogIt.e(this, e);
			}
        }
        
        return food;
    }

    /**
     * Writes the meal entry to XML with the persister, strips whitespace and URL-encodes it into a
     * form body for the MakeThisAMeal method; the raw service reply is returned without any check.
     */
    public String uploadMeal(MealEntry mealEntry) throws Exception, NoConnectionException, NoConnectivityException, SocketTimeoutException
    {
        StringWriter writer = new StringWriter();
        WWPersister.get(context).write(mealEntry, writer);
        return call("httpservices/Food/FoodService.aspx", "method=MakeThisAMeal&xml=" + HTTPUtil.urlParamEncode(XmlUtil.stripXmlWhiteSpace(writer.toString())));
    }

    public String getBrandsCategoryList() throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException
    {
        return call("httpservices/PlanManager/FindExploreService.aspx", "method=GetFilters");
    }

    public boolean deleteMemberFood(long id) throws Exception, IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException
    {
        Map<String, Object> params = new MapBuilder<String, Object>()
        	.put(new Object[][]{{"id", id}})
        	.toMap();
    
        // Returns true only when the reply is exactly <OK />; any other text, including extra
        // whitespace, gives false.
        return (call("httpservices/Food/FoodService.aspx", getRequestContent("templates/deleteMemberFood.http", params)).equals("<OK />") );
    }
    
	/**
	 * Resolves a UPC to a Food from stored UPC details, refreshing them from the UPC service when
	 * they are absent or when a non-member entry is more than a day old; member-food entries are
	 * reused at any age.
	 */
	public Food lookupFood(Context context, final String upc)
			throws LookupException, NoConnectionException, NoConnectivityException,
			SocketTimeoutException, IOException
	{
		Food food;
		try
		{
			UPCDetails details = WWApplication.getDatabase().getUPCDetailsDao().getDetails(upc);
			UPCServiceCall upcCall = new UPCServiceCall(context);
			FoodServiceCall foodCall = new FoodServiceCall(context);
			// One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
			long cacheCutOffTime = System.currentTimeMillis() - 1000 * 60 * 60 * 24;
			if (details == null || (!details.isMemberFood() && details.getLastUpdated() < cacheCutOffTime))
			{
				details = upcCall.lookup(upc);
				if (details != null)
				{
					WWApplication.getDatabase().getUPCDetailsDao().createOrUpdate(details);
					// A food not yet held locally is fetched and stored by getFoodDetails with
					// source 0 and returned at once, skipping the local query below.
					if (!WWApplication.getDatabase().getFoodDao().isLocal(details.getId()))
					{
						return foodCall.getFoodDetails(details.getId(), 0);
					}
				}
			}
			// This is reached for fresh stored details, for a lookup whose food is already local,
			// or with null details when the UPC service found nothing.
			food = details != null ? WWApplication.getDatabase().getFoodDao().queryForId(details.getId()) : null;
		}
		catch (SQLException e)
		{
			// Database errors give null rather than an exception, while network errors from the
			// calls above still reach the caller.
			LogIt.e(this, "could not load item", e);
			food = null;
		}
		return food;
	}

    private String readCachedResponse(String filename)
    {
        String response = null;
        // For a file that does not exist, lastModified is 0, so the expiry falls in 1970 and the
        // method returns null without opening anything.
        File cache = context.getFileStreamPath(filename);
        
        // cache is valid for 1 day
        long cacheExpiry = cache.lastModified() + 1000L * 60 * 60 * 24;
        if (cacheExpiry > System.currentTimeMillis())
        {
            LogIt.d(FoodServiceCall.class, "Reading cached response for: " + filename);
            
            try
            {
                // A file that disappears between the age check and this open is treated as a miss;
                // other read errors are logged and also give null.
                response = IOUtil.readAsString(context.openFileInput(filename));
            }
            catch (FileNotFoundException fnf)
            {
            }
            catch (IOException e)
            {
                LogIt.e(FoodServiceCall.class, e, "Could not read cached response");
            }
        }
        
        return response;
    }
    
    private void writeCachedResponse(String filename, String response)
    {
        LogIt.d(FoodServiceCall.class, "Writing cached response for: " + filename);
        
        try
        {
            // Mode 0 is MODE_PRIVATE, which replaces any existing file of that name; the finally
            // block closes the stream even when the write fails.
            FileOutputStream out = context.openFileOutput(filename, 0);
            try
            {
                // getBytes encodes with the platform default charset.
                out.write(response.getBytes());
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            // Write failures are only logged, so the caller still returns its parsed result.
            LogIt.e(FoodServiceCall.class, e, "Could not write cached response");
        }
    }

}
