/*
 * Talks to the CMX service: one method fetches the signed-in member's info, and two methods run
 * paged searches for activity types and foods. All requests go through the inherited makeRequest,
 * and this class overrides the base hooks getHttpClient and configure. getHttpClient builds one
 * client on first use with keep-alive and 3-second timeouts, and configure adds the login cookies
 * to each request. Each search builds a facet filter string, parses the JSON hits into SearchRow
 * objects, styles each row's name and wraps the rows in a SearchResult. A caller can later call
 * SearchRow.applyLocal to fill in favorite and recent flags from the local database.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.BaseFavoriteDao;
import com.belvarex.mobile.db.dao.BaseRecentDao;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.util.Range;
import com.belvarex.mobile.util.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class makes calls to the CMX API.
 */
public class CMXServiceCall extends WWServiceCall {
    
    private final Context context;

    public CMXServiceCall(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Null until the first getHttpClient call, which builds and caches it; later calls return the
     * same configured instance.
     */
    private HttpClient client;

    /**
     * Do a user info request
     * @return
     * @throws IOException
     * @throws NoConnectionException
     * @throws NoConnectivityException
     * @throws SocketTimeoutException
     */
    public CMXUserInfo getUserInfo() throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        // An empty or null response leaves info as null, so callers must handle a null result as
        // well as the declared exceptions.
        String response = makeRequest(Host.CMX_SVCS.getUrl("/api/v1/public/members/~"));
        CMXUserInfo info = null;
        if (!StringUtil.isEmpty(response)) {
            try {
                // A JSON parse failure is rethrown as IOException("Bad response"), so callers see
                // a single exception type for network and format errors.
                JSONObject obj = (JSONObject) new JSONTokener(response).nextValue();
                info = new CMXUserInfo(obj);
            } catch (JSONException e) {
                throw new IOException("Bad response");
            }
        }
        return info;
    }

    /* (non-Javadoc)
     * @see com.belvarex.mobile.net.call.WWServiceCall#getHttpClient()
     */
    @Override
    protected HttpClient getHttpClient() {
        // The client is configured only once; changing the timeouts below affects only clients
        // built after the change.
        if (client == null) {
            client = super.getHttpClient();
            ((DefaultHttpClient) client).setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
            HttpParams params = client.getParams();
            // Both timeouts are in milliseconds: 3000 gives 3 seconds to connect and 3 seconds
            // between reads, after which a SocketTimeoutException can surface.
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 3000);
        }
        return client;
    }

    /* (non-Javadoc)
     * @see com.belvarex.mobile.net.call.WWServiceCall#configure(org.apache.http.client.methods.HttpRequestBase)
     */
    @Override
    protected void configure(HttpRequestBase request) {
        // These headers are set on every request passed here; the cookie value is read fresh each
        // time, so it reflects the current login state.
        request.setHeader("Connection", "Keep-Alive");
        request.setHeader("Cookie", WWWebServices.getLoginCookies());
    }

    /**
     * Do a activity search
     * @param query
     * @param facetFilter
     * @param pageSize
     * @param page
     * @return
     * @throws IOException
     * @throws NoConnectionException
     * @throws NoConnectivityException
     * @throws SocketTimeoutException
     */
    public synchronized SearchResult doActivitySearch(String query, String[] facetFilter, int pageSize, int page) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        List<SearchRow> resultList = new ArrayList<SearchRow>();
        StringBuilder facetBuilder = new StringBuilder();
        // The filter is a parenthesised, comma-separated list, e.g. {"a","b"} becomes
        // "(foodType:a,foodType:b)". A null or empty array leaves the string empty, and that empty
        // value is still sent as facetFilters.
        if (facetFilter != null && facetFilter.length > 0) {
            facetBuilder.append("(");
            boolean first = true;
            for (String facet : facetFilter) {
                if (!first) {
                    facetBuilder.append(",");
                }
                first = false;
                facetBuilder.append("foodType:").append(facet);
            }
            facetBuilder.append(")");
        }

        // hitsPerPage and page are passed through unchecked, and only three fields per hit are
        // requested, with highlighting on activityName.
        Map<String, String> params = MapBuilder.build(new Object[]{"query", query},
                new Object[]{"attributesToRetrieve", "activityId,activityName,intensity"},
                new Object[]{"attributesToHighlight", "activityName"},
                new Object[]{"hitsPerPage", String.valueOf(pageSize)}, new Object[]{"page", String.valueOf(page)},
                new Object[]{"facetFilters", facetBuilder.toString()});

        String response = makeRequest(Host.CMX_SVCS.getUrl("/api/v1/search/activityTypes"), params);
        int totalCount = 0;
        int pages = 0;
        // A null response yields an empty SearchResult with totalCount and pages both 0 rather
        // than an exception.
        if (response != null) {
            try {
                JSONObject userObj = (JSONObject) new JSONTokener(response).nextValue();
                // optString returns "" for a missing key, so the check fails only when the server
                // sends a non-empty error or message; that text becomes the IOException message.
                String err = userObj.optString("error");
                if (!StringUtil.isEmpty(err)) {
                    throw new IOException(err);
                }
                err = userObj.optString("message");
                if (!StringUtil.isEmpty(err)) {
                    throw new IOException(err);
                }
                // optInt falls back to 0 when nbHits or nbPages is missing or not numeric.
                totalCount = userObj.optInt("nbHits");
                pages = userObj.optInt("nbPages");
                // getJSONArray throws JSONException when hits is missing, and that surfaces as
                // IOException("Bad response").
                JSONArray arr = userObj.getJSONArray("hits");
                for (int pos = 0; pos < arr.length(); pos++) {
                    JSONObject row = arr.getJSONObject(pos);
                    SearchRow searchRow = new SearchRow();
                    searchRow.id = row.optLong("activityId");
                    searchRow.name = row.optString("activityName");
                    // getJSONObject throws rather than returning null, so a hit without
                    // _highlightResult fails the whole search as "Bad response".
                    JSONObject highlights = row.getJSONObject("_highlightResult");
                    if (highlights != null) {
                        JSONObject fr = highlights.optJSONObject("activityName");
                        if (fr != null) {
                            String hStr = fr.optString("value");
                            if (hStr != null) {
                                // optString returns "" rather than null, so a highlight object
                                // without value sets nameHighlighted to "". styleData then skips
                                // building its own highlight for this row.
                                searchRow.nameHighlighted = hStr;
                            }
                        }
                    }
                    searchRow.description = "";
                    // Points are computed on the device from the member's current weight, the
                    // constant 10.0F and the intensity level from getIntensity, not read from the
                    // response.
                    searchRow.points = Utils.ActivityPointsV2(WWApplication.getMemberUser().getWeight(), 10.0F,
                            getIntensity(row.optString("intensity")));
                    searchRow.isFilling = false;
                    // This does one database lookup per hit on the searching thread, so larger
                    // pages cost proportionally more.
                    searchRow.isFavorite = WWApplication.getDatabase().getFavoriteActivityDao().isFavorite(searchRow.id);
                    // Records the zero-based index within this page; applyLocal only does its
                    // lookups when this is 0 or more.
                    searchRow.position = pos;
                    searchRow.type = ModelType.ACTIVITY;
                    // Called with no terms, so it only escapes the name and converts the server's
                    // <em> markup into font tags.
                    searchRow.styleData();
                    resultList.add(searchRow);
                }

            } catch (JSONException e) {
                throw new IOException("Bad response");
            }
        }
        return new SearchResult(totalCount, pages, resultList);
    }
    
    /**
     * Maps "medium" to 2 and "low" to 1 (case-insensitive); anything else, including "high", an
     * empty string or null, maps to 3.
     */
    private int getIntensity(String intensity){
        if("medium".equalsIgnoreCase(intensity)){
            return 2;
        }else if("low".equalsIgnoreCase(intensity)){
            return 1;
        }else{
            return 3;
        }
    }
    /**
     * Do a food search
     * 
     * @param query
     * @param pageSize
     * @param page
     * @return
     * @throws IOException
     * @throws NoConnectionException
     * @throws NoConnectivityException
     * @throws SocketTimeoutException
     */
    public synchronized SearchResult doSearch(String query, String[] facetFilter, boolean powerFoodsOnly, int pageSize, int page) throws IOException,
            NoConnectionException, NoConnectivityException, SocketTimeoutException {
        List<SearchRow> resultList = new ArrayList<SearchRow>();

        StringBuilder facetBuilder = new StringBuilder();
        if (facetFilter != null && facetFilter.length > 0) {
            facetBuilder.append("(");
            boolean first = true;
            for (String facet : facetFilter) {
                if (!first) {
                    facetBuilder.append(",");
                }
                first = false;
                facetBuilder.append("foodType:").append(facet);
            }
            facetBuilder.append(")");
        }
        // Appended outside the parentheses, e.g. {"a"} with powerFoodsOnly gives
        // "(foodType:a),isPowerFood:TRUE", and with no facets gives just "isPowerFood:TRUE".
        if (powerFoodsOnly) {
            if (facetBuilder.length() > 0) {
                facetBuilder.append(",");
            }
            facetBuilder.append("isPowerFood:TRUE");
        }

        Map<String, String> params = MapBuilder.build(new Object[]{"query", query},
                new Object[]{"attributesToRetrieve", "foodId,foodName,isPowerFood,servingDesc,foodType,ppv"},
                new Object[]{"attributesToHighlight", "foodName"},
                new Object[]{"hitsPerPage", String.valueOf(pageSize)}, new Object[]{"page", String.valueOf(page)},
                new Object[]{"facetFilters", facetBuilder.toString()});

        String response = makeRequest(Host.CMX_SVCS.getUrl("api/v1/search/foods"), params);
        int totalCount = 0;
        int pages = 0;
        if (response != null) {
            try {
                JSONObject userObj = (JSONObject) new JSONTokener(response).nextValue();
                String err = userObj.optString("error");
                if (!StringUtil.isEmpty(err)) {
                    throw new IOException(err);
                }
                err = userObj.optString("message");
                if (!StringUtil.isEmpty(err)) {
                    throw new IOException(err);
                }
                totalCount = userObj.optInt("nbHits");
                pages = userObj.optInt("nbPages");
                JSONArray arr = userObj.getJSONArray("hits");
                for (int pos = 0; pos < arr.length(); pos++) {
                    JSONObject row = arr.getJSONObject(pos);
                    SearchRow searchRow = new SearchRow();
                    // This loop follows the same parse and error rules as doActivitySearch, but
                    // isFavorite is not looked up here and stays false until applyLocal runs.
                    searchRow.id = row.optLong("foodId");
                    searchRow.name = row.optString("foodName");
                    JSONObject highlights = row.getJSONObject("_highlightResult");
                    if (highlights != null) {
                        JSONObject fr = highlights.optJSONObject("foodName");
                        if (fr != null) {
                            String hStr = fr.optString("value");
                            if (hStr != null) {
                                searchRow.nameHighlighted = hStr;
                            }
                        }
                    }
                    searchRow.description = row.optString("servingDesc");
                    // Unlike activities, points come straight from the ppv field and default to 0
                    // when it is absent.
                    searchRow.points = row.optInt("ppv");
                    // parseBoolean is true only for "true" in any case, so values such as "TRUE"
                    // count but "1" or "" do not.
                    searchRow.isFilling = Boolean.parseBoolean(row.optString("isPowerFood"));
                    searchRow.position = pos;
                    String fType = row.optString("foodType");
                    // These four food types all become FOOD; any other foodType string is passed
                    // to ModelType.from.
                    if ("generic".equalsIgnoreCase(fType) || "super-generic".equalsIgnoreCase(fType) || "branded".equalsIgnoreCase(fType)
                            || "restaurant".equalsIgnoreCase(fType)) {
                        searchRow.type = ModelType.FOOD;
                    } else {
                        searchRow.type = ModelType.from(fType);
                    }
                    searchRow.styleData();
                    resultList.add(searchRow);
                }

            } catch (JSONException e) {
                throw new IOException("Bad response");
            }
        }
        return new SearchResult(totalCount, pages, resultList);
    }

    /**
     * Models a search result
     */
    public static class SearchResult {
        /**
         * Holds the list reference handed to the constructor, and getRows returns that same
         * reference.
         */
        private List<SearchRow> rows;
        /**
         * In the search methods these come from nbHits and nbPages, and both are 0 when the
         * response is null.
         */
        private int totalCount;
        private int pages;

        /**
         * Create search result object
         * 
         * @param totalCount
         * @param pages
         * @param rows
         */
        public SearchResult(int totalCount, int pages, List<SearchRow> rows) {
            this.rows = rows;
            this.totalCount = totalCount;
            this.pages = pages;
        }

        /**
         * @return the totalCount
         */
        public int getTotalCount() {
            return totalCount;
        }

        /**
         * @return the rows
         */
        public List<SearchRow> getRows() {
            return rows;
        }

        /**
         * @return the pages
         */
        public int getPages() {
            return pages;
        }
    }

    /**
     * Models one row in the search result
     */
    public static class SearchRow {
        public long id;
        public String name;
        public String description;
        public int points;
        public boolean isFilling;
        /**
         * Set during doActivitySearch for activities, and otherwise only by applyLocal.
         */
        public boolean isFavorite;
        public boolean isRecent;
        public boolean isMember;
        /**
         * HTML fragment that styleData turns into displayName; it may hold server <em> tags or
         * locally built font tags.
         */
        public String nameHighlighted;
        /**
         * Null until styleData runs; applyLocal uses null here to tell whether the row still needs
         * styling.
         */
        public Spanned displayName;
        public int position;
        public ModelType type;
        /**
         * Guards applyLocal so its styling and database lookups run at most once per row.
         */
        private boolean hasExpanded;

        /**
         * When the server sent no highlight, this highlights the first case-insensitive match of
         * each term in name. For example, name "Apple Pie" with terms {"pie"} matches at index 6,
         * covers the range 6 to 9, and builds "Apple <font color='#006666'>Pie</font>".
         */
        public void styleData(String... terms) {
            if (name == null) {
                name = ""; // guaranteed not null
            }
            // guarantee no html tags
            name = name.replaceAll("<", "&lt;");
            if (nameHighlighted == null) {
                nameHighlighted = name;
                String lowerStr = nameHighlighted.toLowerCase();
                List<Range> ranges = new LinkedList<Range>();
                for (String str : terms) {
                    String lStr = str.toLowerCase();
                    // Only the first occurrence of each term is found, and the range length uses
                    // the term's own length.
                    int index = lowerStr.indexOf(lStr);
                    if (index >= 0) {
                        Range r = new Range(index, index + str.length());
                        ranges.add(r);
                    }
                }
                // The loop below reads ranges in list order and needs each start to be at or after
                // the previous range's end; otherwise substring would throw.
                Range.collapse(ranges);
                StringBuilder builder = new StringBuilder();
                Range last = null;
                for (Range range : ranges) {
                    if (last == null) {
                        builder.append(nameHighlighted.substring(0, range.start));
                    } else {
                        builder.append(nameHighlighted.substring(last.end, range.start));
                    }
                    builder.append("<font color='#006666'>");
                    builder.append(nameHighlighted.substring(range.start, range.end));
                    builder.append("</font>");
                    last = range;
                }
                if (last != null) {
                    builder.append(nameHighlighted.substring(last.end));
                }
                // When no term matched, the builder stays empty and the escaped name is used as
                // is.
                if (builder.length() > 0) {
                    nameHighlighted = builder.toString();
                } else {
                    nameHighlighted = name;
                }

            }
            // guarantee the <em> tags get replaced
            nameHighlighted = nameHighlighted.replaceAll("<em>", "<font color='#006666'>");
            nameHighlighted = nameHighlighted.replaceAll("</em>", "</font>");
            displayName = Html.fromHtml(nameHighlighted);
        }

        /**
         * Apply local info to this row
         * 
         * @param searchTerms
         */
        public void applyLocal(String[] searchTerms) {
            // The flag is set before any work, so a row whose lookup throws is not retried on
            // later calls.
            if (!hasExpanded) {
                hasExpanded = true; // Set the flag inside the block to make sure if we throw, we don't look again
                // Rows from the search methods already have displayName, so searchTerms only
                // matter for rows that were never styled.
                if (displayName == null) {
                    styleData(searchTerms);
                }
                if (position >= 0) {
                    BaseFavoriteDao favoriteDao = null;
                    // type must be non-null here, because switching on a null enum throws
                    // NullPointerException. Types other than the four listed leave the DAO null,
                    // so isFavorite and isRecent are left unchanged.
                    switch (type) {
                    case ACTIVITY:
                        favoriteDao = WWApplication.getDatabase().getFavoriteActivityDao();
                        break;
                    case FOOD:
                        favoriteDao = WWApplication.getDatabase().getFavoriteFoodDao();
                        break;
                    case RECIPE:
                        favoriteDao = WWApplication.getDatabase().getFavoriteRecipeDao();
                        break;
                    case MEAL:
                        favoriteDao = WWApplication.getDatabase().getFavoriteMealDao();
                        break;
                    }
                    if (favoriteDao != null) {
                        isFavorite = favoriteDao.isFavorite(id);
                    }
                    // This mirrors the favorite lookup, using the matching recent-items DAO for
                    // the row's type.
                    BaseRecentDao recentDao = null;
                    switch (type) {
                    case ACTIVITY:
                        recentDao = WWApplication.getDatabase().getRecentActivityDao();
                        break;
                    case FOOD:
                        recentDao = WWApplication.getDatabase().getRecentFoodDao();
                        break;
                    case RECIPE:
                        recentDao = WWApplication.getDatabase().getRecentRecipeDao();
                        break;
                    case MEAL:
                        recentDao = WWApplication.getDatabase().getRecentMealDao();
                        break;
                    }
                    if (recentDao != null) {
                        isRecent = recentDao.isRecent(id);
                    }
                }
            }
        }

    }

    /**
     * Models a user info response
     */
    public class CMXUserInfo {
        /**
         * Wraps the parsed response object as is; getters read fields from it on demand.
         */
        private JSONObject model;

        /**
         * Create with a model
         * 
         * @param model
         */
        public CMXUserInfo(JSONObject model) {
            this.model = model;
        }

        /**
         * Get the member id
         * 
         * @return
         */
        public String getMemberId() {
            // Returns "" when memberId is absent, since optString never returns null.
            return model.optString("memberId");
        }

    }

}
