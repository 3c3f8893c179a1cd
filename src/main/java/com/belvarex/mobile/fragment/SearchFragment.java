/*
 * Runs a food and activity search screen that merges a local database query with an optional
 * remote search and shows them as one list. doSearch expands the typed text into stemmed synonym
 * sets on a background task and then builds a SearchAdapter. That adapter chains a cursor adapter
 * over a bundled SQL file with at most one paged remote adapter behind it. Each half reports back
 * through completeLocalSearch or completeRemoteSearch, and once both are done the counts, progress
 * bar and listener are updated. Tabs narrow both queries, and tapping a row opens the tracker
 * screen for that item's type.
 */
package com.belvarex.mobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.AppFeatures;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WWActivity;
import com.belvarex.mobile.activity.WWAddTrackerActivity;
import com.belvarex.mobile.activity.WWAddTrackerFood;
import com.belvarex.mobile.activity.WWAddTrackerMeal;
import com.belvarex.mobile.activity.WWAddTrackerQuickAdd;
import com.belvarex.mobile.activity.WWAddTrackerRecipe;
import com.belvarex.mobile.activity.WWCalculator;
import com.belvarex.mobile.adapter.PagedAdapter;
import com.belvarex.mobile.db.DataManager;
import com.belvarex.mobile.db.SimpleCursorLoader;
import com.belvarex.mobile.model.FoodSearchRow;
import com.belvarex.mobile.model.PagedResults;
import com.belvarex.mobile.model.RowItem;
import com.belvarex.mobile.model.SearchHelper;
import com.belvarex.mobile.model.SearchedCache;
import com.belvarex.mobile.net.call.CMXServiceCall;
import com.belvarex.mobile.net.call.CMXServiceCall.SearchResult;
import com.belvarex.mobile.net.call.CMXServiceCall.SearchRow;
import com.belvarex.mobile.net.call.FoodServiceCall;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.state.WWAppState;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.FTSUtil;
import com.belvarex.mobile.util.LocaleUtil;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpResponseException;

/**
 * A fragment for displaying search results.
 */
public class SearchFragment extends WWFragment {

    /* defines the possible tabs for searching within */
    private enum SearchTabs {
        /**
         * Each constant selects a SQL file for the local query and a facet pair for the remote
         * one; All uses search_all.sql and no facets, and Activities switches the remote call to
         * the activity search.
         */
        All,
        MealRecipe,
        RestaurantBrand,
        Activities
    }


    /**
     * The selected tab. It is saved in the instance state and read by the queries, the tracking
     * calls and the count label, so each tab click sets it before calling doSearch.
     */
    private SearchTabs currentTab = SearchTabs.All;
    private ListView listView;
    /**
     * Combined local and remote count from the last finished search, passed to the success
     * tracking call when a row is tapped.
     */
    private int totalHits;
    private CMXServiceCall serviceCall;
    /**
     * Static, so one value is shared by every instance. It is refreshed from the preferences on
     * each resume and, when true, adds a satisfaction test to local queries and is passed to both
     * remote searches.
     */
    private static boolean onlyFilling = false;
    /**
     * One set of stemmed words per synonym reading of the current text; written by the background
     * task in doSearch and read when the local loader builds its full-text clauses.
     */
    private List<Set<String>> expandedSearchTerms;

    private View bodyContent;
    /**
     * Lower-cased, trimmed text of the last doSearch; tab clicks, the pending re-run and the
     * no-results buttons all reuse it.
     */
    private String searchTerm;
    /**
     * Whitespace-split pieces of the raw text, used only to highlight matches in bound rows.
     */
    private String[] searchTerms;
    /**
     * Grows by one per local search so each search gets a fresh loader id; the previous id is
     * destroyed first, which leaves one local query alive.
     */
    private int loaderId = 0;
    private boolean addIngredient;
    private RadioButton radioMealRecipe, radioAll, radioActivities, radioRestaurantBrand;
    /**
     * Time in milliseconds of the last failed connectivity check or remote load failure; zero
     * means none has happened yet.
     */
    private long lastFailedOnlineCheck;
    /**
     * isSearching is true from a non-empty doSearch until the next completeSearch call. An empty
     * search that arrives meanwhile only sets isPendingSearch, so the list is cleared after the
     * running search reports back.
     */
    private boolean isSearching, isPendingSearch;
    private SearchListener searchListener;
    private ImageView searchTipsButton;
    private ViewGroup searchTips;
    private SmoothProgressBar progressLayout;
    private ViewGroup resultsCountView;

    // whether the user has entered a search term yet
    private boolean userTypedSomething;

    /**
     * Sets whether this search fragment is being used to add ingredients.
     * <p/>
     * When in add ingredient mode, Activities are not searched, the quick add and
     * activity calculator buttons hidden and the search "instructions" are modified.
     *
     * @param isAddIngredient true if being used to search for ingredients
     */
    public void setAddIngredient(boolean isAddIngredient) {
        // Stored even before the view exists, because onCreateView reads it to hide the activities
        // tab, the calculator and quick-add buttons.
        addIngredient = isAddIngredient;
        if (bodyContent != null) {
            // && binds tighter than ||, so activities are hidden whenever addIngredient is true,
            // whether or not a member is present.
            boolean hideActivities = WWApplication.getMemberUser() != null && WWApplication.
                    getMemberUser().getIsManualActivityTrackingDisabled() || addIngredient;
            setHidden(R.id.search_results_tab_activities, hideActivities);

            setViewText(bodyContent, R.id.recent_search_empty,
                    getString(hideActivities ?
                            R.string.search_frag_instructions_without_activities :
                            R.string.search_frag_instructions));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the tab is saved; the search text itself is not kept in this bundle.
        outState.putSerializable("currentTab", currentTab);
        super.onSaveInstanceState(outState);
    }

    /**
     * Synchronized on the fragment, the same lock setListAdapter takes.
     */
    public synchronized void doSearch(String searchText) {
        if (searchText == null) {
            searchText = "";
        }
        final String finalSearchText = searchText;
        // Split from the raw text for highlighting; the query itself uses the lower-cased, trimmed
        // copy below.
        searchTerms = finalSearchText.split("\\s+");
        showSearchTips(false);
        searchTerm = searchText.toLowerCase().trim();
        // Null has been turned into an empty string above, so it also lands here. Empty text
        // clears the results, unless a search is still running, in which case the clear is
        // deferred through isPendingSearch.
        if (StringUtil.isEmpty(searchText)) {
            setHidden(bodyContent, R.id.search_frag_result_counts, true);
            if (isSearching) {
                isPendingSearch = true;
            } else {
                setListAdapter(null);
                hideProgress();
                // A cancellation is only reported once the user has searched at least once, so the
                // initial empty state is not counted.
                if (userTypedSomething) {
                    WWApplication.getOmniture().trackSearchCancel("", currentTab.toString(), 0);
                }
            }
        } else {
            // Marked as running before any work starts, so an empty search typed during the
            // synonym lookup is deferred instead of clearing the list.
            isSearching = true;
            showProgress();
            if (searchListener != null) {
                searchListener.onSearchStarted(searchText);
            }
            userTypedSomething = true;
            new BackgroundTask() {
                @Override
                public void work() throws Exception {
                    // Each returned array is one synonym reading of the text. Stemming each into a
                    // set and dropping empty sets gives the term sets later passed to
                    // FTSUtil.createFTSClause.
                    List<String[]> synonymTerms = DataManager.expandSynonyms(finalSearchText);
                    expandedSearchTerms = new LinkedList<Set<String>>();
                    for (String[] terms : synonymTerms) {
                        Set<String> termSet = FTSUtil.getStemmedWords(terms);
                        if (termSet.size() > 0) {
                            expandedSearchTerms.add(termSet);
                        }
                    }
                    // If no reading yields any stemmed word, the whole trimmed term becomes the
                    // only set, so the local query always has at least one set to match.
                    if (expandedSearchTerms.isEmpty()) {
                        Set<String> set = new HashSet<String>();
                        set.add(searchTerm);
                        expandedSearchTerms.add(set);
                    }
                }

                @Override
                public void done() {
                    // The adapter is not kept in a field. Its constructor starts the local loader
                    // and the first remote page, and it reaches the list later through
                    // completeSearch and setListAdapter.
                    new SearchAdapter(getActivity(), searchTerm);
                }
            };
        }
    }

    /**
     * Builds the tips list once per view. Each tip string is wrapped in a SpannableString carrying
     * a light grey bullet span over its full length, and the close button hides the panel again.
     */
    private void setupSearchTips() {
        final List<SpannableString> searchTipsItems = new ArrayList<SpannableString>();
        final String[] tips = getActivity().getResources().getStringArray(R.array.search_tips);
        searchTips.setBackgroundColor(getActivity().getResources().getColor(android.R.color.white));
        for (String tip : tips) {
            SpannableString spanString = new SpannableString(tip);
            spanString.setSpan(new BulletSpan(15, getActivity().getResources().getColor(R.color.grey_light)), 0, tip.length(), 51);
            searchTipsItems.add(spanString);
        }
        final ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        final TextView searchTitle = (TextView) findViewById(R.id.search_tips_title);
        final ListView searchTipsList = (ListView) findViewById(R.id.search_tips_list);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchTips(false);
            }
        });
        searchTitle.setText(getString(R.string.search_tips_title));
        searchTipsList.setAdapter(new ArrayAdapter<SpannableString>(getActivity(), R.layout.item_search_tip, searchTipsItems));
    }

    private void showSearchTips(boolean shouldShow) {
        if (shouldShow) {
            // The keyboard is hidden only when the tips open, so it does not cover them.
            UIUtil.hideKeyboard(bodyContent);
        }
        searchTips.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated first because findViewById and both setHidden methods in this class search
        // bodyContent.
        bodyContent = inflater.inflate(R.layout.search_fragment, container, false);
        searchTips = (ViewGroup)findViewById(R.id.search_tips);
        setupSearchTips();
        showSearchTips(false);
        progressLayout = (SmoothProgressBar) findViewById(R.id.search_progress_bar);
        radioAll = (RadioButton) findViewById(R.id.search_results_tab_all);
        radioActivities = (RadioButton) findViewById(R.id.search_results_tab_activities);
        radioMealRecipe = (RadioButton) findViewById(R.id.search_results_tab_meal_recipe);
        radioRestaurantBrand = (RadioButton) findViewById(R.id.search_results_tab_restaurant_brand);
        // All is checked by default; a saved tab other than All switches the check further down.
        radioAll.setChecked(true);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));

        radioAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = SearchTabs.All;
                // Re-runs the current term under the new tab. The no-results text names foods on
                // the three food tabs and activities on the Activities tab.
                doSearch(searchTerm);
                setViewText(bodyContent, R.id.search_frag_no_results_text, getString(R.string.search_frag_no_results_food));
            }
        });
        radioMealRecipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = SearchTabs.MealRecipe;
                doSearch(searchTerm);
                setViewText(bodyContent, R.id.search_frag_no_results_text, getString(R.string.search_frag_no_results_food));
            }
        });
        radioRestaurantBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = SearchTabs.RestaurantBrand;
                doSearch(searchTerm);
                setViewText(bodyContent, R.id.search_frag_no_results_text, getString(R.string.search_frag_no_results_food));
            }
        });
        radioActivities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = SearchTabs.Activities;
                doSearch(searchTerm);
                setViewText(bodyContent, R.id.search_frag_no_results_text, getString(R.string.search_frag_no_results_activity));
            }
        });

        resultsCountView = (ViewGroup) findViewById(R.id.search_frag_result_counts);
        // sets initial state of visibility
        setHidden(R.id.search_frag_no_connection, true);
        setHidden(R.id.search_frag_result_counts, true);
        // Same rule as in setAddIngredient, applied when the view is first built.
        boolean hideActivities = (WWApplication.getMemberUser() != null && WWApplication.
                getMemberUser().getIsManualActivityTrackingDisabled() || addIngredient);
        setHidden(R.id.search_results_tab_activities, hideActivities);
        // In ingredient mode the third no-hits line and the calculator and quick-add buttons are
        // hidden.
        setHidden(R.id.nohitstext3, addIngredient);
        setHidden(R.id.btnCalculator, addIngredient);
        setHidden(R.id.btnQuickAdd, addIngredient);
        getListView().setFastScrollEnabled(true);
        getListView().setBackgroundColor(Color.WHITE);
        getListView().setCacheColorHint(Color.WHITE);

        searchTipsButton = (ImageView) findViewById(R.id.search_frag_result_tips_button);
        findViewById(R.id.search_frag_result_tips_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchTips(true);
            }
        });

        findViewById(R.id.search_frag_calc_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the calculator prefilled with the searched text: on its activity tab when
                // the Activities tab is selected, on its food tab otherwise.
                WWApplication.getOmniture().trackSearchNoResultsCalculator(
                        searchTerm, currentTab.toString());
                WWApplication.getAppState().setCalculatorType(WWAppState.CalculatorType.FOOD);
                Intent intent = new Intent(getActivity(), WWCalculator.class);
                // need to pass the foodName and tab info to calculator
                intent.putExtra("foodName", searchTerm);
                    intent.putExtra("tab", currentTab == SearchTabs.Activities ?
                            WWCalculator.CalculatorTab.ACTIVITY : WWCalculator.CalculatorTab.FOOD);
                // Uses request code 10003, the same as quick add and every tracker screen started
                // from a row.
                startActivityForResult(intent, 10003);
            }
        });

        findViewById(R.id.search_frag_quick_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens quick add with the searched text under a package-prefixed extra key, plus
                // the matching food or activity tab.
                WWApplication.getOmniture().trackSearchNoResultsTracker(
                        searchTerm, currentTab.toString());

                final Intent addTrackerIntent = new Intent(getActivity(), WWAddTrackerQuickAdd.class);
                addTrackerIntent.putExtra(
                        "PathTakenToTrack", Omniture.PathTakenToTrack.SEARCH);
                // need to pass the foodName and tab info to quick add
                addTrackerIntent.putExtra(getActivity().getPackageName()
                        + ".quickaddname", searchTerm);
                addTrackerIntent.putExtra("tab", currentTab == SearchTabs.Activities ?
                        WWAddTrackerQuickAdd.QuickAddTab.ACTIVITY :
                        WWAddTrackerQuickAdd.QuickAddTab.FOOD);
                startActivityForResult(addTrackerIntent, 10003);
            }
        });

        // set the result text if activities are disabled or this is for ingredients
        if (WWApplication.getMemberUser() != null &&
                WWApplication.getMemberUser().getIsManualActivityTrackingDisabled()
                || addIngredient) {
            setViewText(bodyContent, R.id.recent_search_empty,
                    getString(R.string.search_frag_instructions_without_activities));
        }

        // release us from maintaining any previous search results
        setListAdapter(null);

        // setup tab if we have restore state info
        if (savedInstanceState != null && savedInstanceState.size() > 0) {
            // The bundle is only used when it has entries. The saved enum replaces the default
            // All, and All needs no case because radioAll is already checked.
            currentTab = (SearchTabs) savedInstanceState.getSerializable("currentTab");
            switch (currentTab) {
                case MealRecipe:
                    radioMealRecipe.setChecked(true);
                    break;
                case RestaurantBrand:
                    radioRestaurantBrand.setChecked(true);
                    break;
                case Activities:
                    radioActivities.setChecked(true);
                    break;
            }
        }

        return bodyContent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment and reused by every remote page load.
        serviceCall = new CMXServiceCall(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            SharedPreferences sp = getActivity().getSharedPreferences(getActivity().getPackageName()
                    + ".preferences", Context.MODE_PRIVATE);
            // Read on each resume, so a change to the filling-only preference applies to the next
            // search.
            onlyFilling = sp.getBoolean("onlyfilling", false);
        }
    }

    /**
     * Posted to the UI thread so the progress bar can be toggled from any thread; nothing happens
     * once the fragment is detached.
     */
    private void hideProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progressLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    private void showProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progressLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * A non-null adapter replaces the current one only if it started at the same time or later, so
     * an older search finishing late cannot overwrite a newer one. Example: search A starts at
     * 1000 ms and search B at 1500 ms. If A completes after B is shown, 1000 < 1500 and A is
     * ignored. A null adapter always passes this test.
     */
    private synchronized void setListAdapter(ListAdapter adapter) {
        if (adapter == null || getListView().getAdapter() == null ||
                ((SearchAdapter) adapter).startTime >= ((SearchAdapter) getListView().getAdapter()).startTime) {
            if (getActivity() != null) {
                // If the activity's search box is empty by now, the list is cleared instead, so
                // results for a term the user has erased do not appear.
                SearchHelper searchHelper = ((WWActivity) getActivity()).searchHelper;
                if (searchHelper != null && StringUtil.isEmpty(searchHelper.getSearchViewQuery()))
                    adapter = null;
            }

            // When the adapter is already attached, notifying it refreshes the rows without
            // reattaching it. This happens on the second of the two completions of the same
            // search.
            if (adapter != null && getListView().getAdapter() == adapter) {
                ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
            } else {
                getListView().setAdapter(adapter);
            }
        }
    }

    /**
     * Get the {@link android.widget.ListView} showing the search results.
     */
    private ListView getListView() {
        return listView;
    }

    private void alert(String title, String message) {
        UIUtil.alert(getActivity(), title, message);
    }

    /**
     * Ids not present in the layout are ignored.
     */
    protected void setHidden(int id, boolean hidden) {
        View v = bodyContent.findViewById(id);
        if (v != null)
            v.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private View findViewById(int id) {
        return bodyContent.findViewById(id);
    }

    protected void setHidden(View parent, int id, boolean hidden) {
        View v = parent.findViewById(id);
        if (v != null)
            v.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void updateCounts(int totalCount) {
        totalHits = totalCount;
        if (getActivity() != null) {
            // The count row is hidden while the search box is empty, and the tips button appears
            // only when nothing was found.
            setHidden(bodyContent, R.id.search_frag_result_counts,
                    StringUtil.isEmpty(((WWActivity) getActivity()).searchHelper.getSearchViewQuery()));
            if (totalCount > 0) {
                setHidden(bodyContent, R.id.search_frag_result_tips_button, true);
            } else {
                setHidden(bodyContent, R.id.search_frag_result_tips_button, false);
            }
        }

        // figure out which radio button is selected to append the text
        RadioButton button = null;
        switch (currentTab) {
            case MealRecipe:
                button = radioMealRecipe;
                break;
            case RestaurantBrand:
                button = radioRestaurantBrand;
                break;
            case Activities:
                button = radioActivities;
                break;
            case All:
                button = radioAll;
                break;
        }

        // Example: 1234 hits on the All tab are formatted with the locale's grouping, 1,234 in
        // English, and followed by the All button's label with line breaks turned into spaces.
        String count = NumberFormat.getNumberInstance().format(totalCount);
        String s = (button != null ? button.getText().toString().replaceAll("\n", " ") : "");

        setViewText(bodyContent, R.id.search_frag_result_count_label,
                String.format(getString(R.string.search_frag_results_count), count, s));
    }

    /**
     * Fills a result row from a SearchRow and stores the row as the view's tag. The click handler
     * reads the tag at click time, so a recycled view always opens the row it last showed.
     */
    protected void bindRow(View vRow, SearchRow row) {
        vRow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        new BackgroundTask() {
                                            @Override
                                            public void work() {
                                                // Foods not yet in the local database are fetched
                                                // from the service before the tracker opens. A
                                                // failure marks the task failed, and done() then
                                                // shows a server error instead of opening anything.
                                                SearchRow row = (SearchRow) v.getTag();
                                                // fetch the food details if the food is not stored locally
                                                if (row.type == ModelType.FOOD) {
                                                    if (!WWApplication.getDatabase().getFoodDao().isLocal(row.id)) {
                                                        try {
                                                            new FoodServiceCall(WWApplication.getInstance()).getFoodDetails(row.id, 0);
                                                        } catch (Exception e) {
                                                            fail(e, e.getMessage());
                                                            LogIt.e(this, e, e.getMessage());
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void done() {
                                                hideProgress();
                                                if (failed()) {
                                                    alert(getString(R.string.serverError), getString(R.string.serverErrorMessage));
                                                } else {
                                                    SearchRow row = (SearchRow) v.getTag();
                                                    Omniture.TabSelectionType tab = null;
                                                    // Maps the selected tab to the tab value sent to the
                                                    // tracker screen and to the success tracking call.
                                                    switch (currentTab) {
                                                        case MealRecipe:
                                                            tab = Omniture.TabSelectionType.MEAL_RECIPE_TAB;
                                                            break;
                                                        case RestaurantBrand:
                                                            tab = Omniture.TabSelectionType.RESTAURANT_BRAND_TAB;
                                                            break;
                                                        case Activities:
                                                            tab = Omniture.TabSelectionType.ACTIVITY_TAB;
                                                            break;
                                                        case All:
                                                            tab = Omniture.TabSelectionType.ALL_TAB;
                                                            break;
                                                    }
                                                    // Each item type opens its own tracker screen with
                                                    // the item id, ingredient mode and request code.
                                                    // Activities pass a different path-taken value than
                                                    // the three food types.
                                                    switch (row.type) {
                                                        case FOOD:
                                                            WWAddTrackerFood.startForResult(
                                                                    getActivity(), row.id, 0, addIngredient,
                                                                    10003,
                                                                    Omniture.PathTakenToTrack.SEARCH,
                                                                    tab);
                                                            break;
                                                        case MEAL:
                                                            WWAddTrackerMeal.startForResult(
                                                                    getActivity(), row.id, 0, addIngredient,
                                                                    10003,
                                                                    Omniture.PathTakenToTrack.SEARCH,
                                                                    tab);
                                                            break;
                                                        case RECIPE:
                                                            WWAddTrackerRecipe.startForResult(getActivity(),
                                                                    row.id, 0, addIngredient,
                                                                    10003,
                                                                    Omniture.PathTakenToTrack.SEARCH,
                                                                    tab);
                                                            break;
                                                        case ACTIVITY:
                                                            WWAddTrackerActivity.startForResult(
                                                                    getActivity(),
                                                                    row.id, addIngredient,
                                                                    10003,
                                                                        Omniture.PathTakenToTrack.ACTIVITIES,
                                                                    tab);
                                                            break;
                                                    }
                                                    // The position is split into pages of 20, the remote
                                                    // page size. Absolute position 45 gives page 2, slot
                                                    // 5.
                                                    int absolutePosition = row.position;
                                                    int page = absolutePosition / 20;
                                                    int positionOnPage = absolutePosition % 20;

                                                    WWApplication.getOmniture().trackSearchSuccess(
                                                            searchTerm, tab.toString(),
                                                            row.name, row.description, row.points,
                                                            page, positionOnPage, absolutePosition, totalHits);
                                                    // Only successful selections add the term to the
                                                    // searched cache.
                                                    SearchedCache.get().add(searchTerm);
                                                }
                                            }
                                        };
                                    }
                                }
        );

        // Highlighting is applied with the raw word pieces before the row is tagged.
        row.applyLocal(searchTerms);
        vRow.setTag(row);

        TextView pointsView = (TextView) vRow.findViewById(R.id.pointsLabel);
        ((TextView) vRow.findViewById(R.id.valueLabel)).setText(row.displayName);

        // Points are rounded to the nearest whole number for display, so 3.5 shows as 4.
        pointsView.setText(String.valueOf(Math.round(row.points)));

        // set the servings text and hide it for activities
        TextView servingsTextView = (TextView) vRow.findViewById(R.id.servingsLabel);
        if (servingsTextView != null) {
            servingsTextView.setText(row.description);
            servingsTextView.setVisibility((row.type != ModelType.ACTIVITY) ? View.VISIBLE : View.GONE);
        }

        ImageView powerfood = (ImageView) vRow.findViewById(R.id.powerfoodicon);
        ImageView userImage = (ImageView) vRow.findViewById(R.id.sfuserimg);

        // Visibility is reset on every bind because list rows are recycled; without this, icons
        // from a previous row would stay.
        pointsView.setVisibility(View.VISIBLE);
        powerfood.setVisibility(View.GONE);
        userImage.setVisibility(View.GONE);
        // set superfood or powerfood based on user settings
        if (row.isFilling) {
            // A filling row hides its points and shows the user image when the member's food
            // system is 16. Otherwise US, Australian and Canadian locales show the power food
            // icon, other locales show the user image, and the points stay visible.
            boolean isFillingMode = (WWApplication.getMemberUser().getFoodSystem() == 16);
            if (isFillingMode) {
                pointsView.setVisibility(View.INVISIBLE);
                userImage.setVisibility(View.VISIBLE);
            } else if (LocaleUtil.isUS(getActivity()) || LocaleUtil.isAustralia(getActivity()) || LocaleUtil.isCanada(getActivity())) {
                powerfood.setVisibility(View.VISIBLE);
            } else {
                userImage.setVisibility(View.VISIBLE);
            }
        }

        vRow.findViewById(R.id.favIcon).setVisibility(
                row.isFavorite ? View.VISIBLE : View.GONE);

        vRow.findViewById(R.id.memberFoodIcon).setVisibility(
                row.isMember ? View.VISIBLE : View.GONE);

        vRow.findViewById(R.id.RecentlyAddedIconImageView).setVisibility(
                row.isRecent ? View.VISIBLE : View.GONE);
    }

    /**
     * Example: a check fails at time t. A call at t + 4 s returns false without probing, while a
     * call at t + 12 s probes again. A successful probe leaves the timestamp unchanged.
     */
    private boolean isOnline(Context context) {
        // a failed connectivity check is remembered for ten seconds
        boolean online;
        if (lastFailedOnlineCheck > 0 && System.currentTimeMillis() - lastFailedOnlineCheck < 10000) {
            online = false;
        } else {
            online = EnvUtil.hasConnectivity(context);
            if (!online)
                lastFailedOnlineCheck = System.currentTimeMillis();
        }
        return online;
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * One search run. It merges the local cursor adapter with at most one remote adapter and
     * tracks which half has finished. It also holds the set of personal items used to drop
     * duplicates from remote pages.
     */
    private class SearchAdapter extends MergeAdapter {

        private Context context;
        private String searchTerm;
        private Set<String> personalIdSet = new HashSet<String>();
        private boolean isOnline;
        private long startTime;
        private boolean remoteComplete;
        private boolean localComplete;
        private int remoteTotalCount;
        private int localTotalCount;
        private long remoteDuration;
        private long localDuration;

        public SearchAdapter(Context context, String searchTerm) {
            this.context = context;
            // Single quotes are doubled because the term is substituted into SQL text, so mom's
            // becomes mom''s. The remote calls undo this before sending.
            this.searchTerm = searchTerm.replaceAll("'", "''");


            AppFeatures appFeatures = WWApplication.getInstance().getAppFeatures();
            isOnline = isOnline(context) && appFeatures.hasOnlineSearch();
            // Brand search is the fallback remote source. It is used only when connected, with the
            // online search feature off, the Restaurant/Brand tab active and the locale allowing
            // online brands. It therefore never runs together with the other remote adapter.
            boolean onlineBrands = (isOnline(context) && !appFeatures.hasOnlineSearch()
                    && currentTab == SearchTabs.RestaurantBrand && LocaleUtil.useOnlineBrands());

            // With no remote adapter, the remote half counts as finished from the start, so the
            // local completion alone ends the search.
            if (!isOnline && !onlineBrands) {
                remoteComplete = true;
            }
            // local results go first
            addAdapter(new LocalRowAdapter(this));
            // online results follow the local ones
            if (isOnline) {
                addAdapter(new AlgoliaRowAdapter(this));
            }
            if (onlineBrands) {
                addAdapter(new BrandSearchAdapter(this));
            }
            // The no-connection notice shows only when online search is available as a feature but
            // the device is offline.
            setHidden(R.id.search_frag_no_connection, (isOnline || !appFeatures.hasOnlineSearch()));
            // Set last; setListAdapter compares it to reject results from older searches.
            startTime = System.currentTimeMillis();
        }

        public boolean hasPersonalItem(ModelType type, long rowId) {
            return personalIdSet.contains(createKey(type, rowId));
        }

        public void addPersonalItem(ModelType type, long rowId) {
            personalIdSet.add(createKey(type, rowId));
        }

        /**
         * The key is the type name followed by the id, so FOOD and 42 give FOOD42.
         */
        private String createKey(ModelType type, long rowId) {
            return type.name() + rowId;
        }

        /**
         * Called by the local loader with the cursor's row count.
         */
        public void completeLocalSearch(int totalCount) {
            localTotalCount = totalCount;
            localDuration = System.currentTimeMillis() - startTime;
            localComplete = true;
            completeSearch();
        }

        /**
         * Called after the first remote page, with the remote total minus any duplicates removed
         * from that page.
         */
        public void completeRemoteSearch(int totalCount) {
            remoteTotalCount = totalCount;
            remoteDuration = System.currentTimeMillis() - startTime;
            remoteComplete = true;
            completeSearch();
        }

        /**
         * Re-posts itself to the UI thread when called from elsewhere, and gives up if the
         * fragment is detached. On the UI thread every call attaches or refreshes this adapter,
         * but counts, progress and the listener change only once both halves have finished. A
         * deferred empty search is replayed here with the fragment's current term.
         */
        private void completeSearch() {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                final android.app.Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeSearch();
                    }
                });
            } else {
                isSearching = false;
                setListAdapter(SearchAdapter.this);
                if (localComplete && remoteComplete) {
                    Log.d("####", "Search remote: " + remoteDuration + " local: " + localDuration);
                    hideProgress();
                    // The total is the sum of both halves, so 12 local plus 127 remote shows 139.
                    updateCounts(remoteTotalCount + localTotalCount);
                    if (searchListener != null) {
                        searchListener.onSearchCompleted(searchTerm);
                    }
                }
                if (isPendingSearch) {
                    isPendingSearch = false;
                    doSearch(SearchFragment.this.searchTerm);
                }
            }
        }
    }

    /**
     * Pages of 20 rows from CMXServiceCall, shown after the local rows.
     */
    public class AlgoliaRowAdapter extends PagedAdapter<SearchRow> {

        private SearchAdapter searchAdapter;
        private boolean hasMore;
        private boolean morePages;

        public AlgoliaRowAdapter(SearchAdapter adapter) {
            super(adapter.context, R.layout.brand_food_search_row, 20);
            searchAdapter = adapter;
            // The first page is requested in the constructor. hasMore is set true afterwards and
            // then follows morePages each time a page succeeds.
            loadNextPage();
            hasMore = true;
        }

        @Override
        protected View createLoadingPanel() {
            return new TextView(getActivity());
        }

        @Override
        protected void onLoadFailed(Context context, Throwable e) {
            super.onLoadFailed(context, e);
            // An HTTP 501 reply turns the online search feature off for the app, so later searches
            // skip this adapter.
            if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 501) {
                WWApplication.getInstance().getAppFeatures().setHasOnlineSearch(false);
            }
            // Recording the failure makes isOnline return false for ten seconds. The retry below
            // therefore runs as an offline search against the full local data.
            lastFailedOnlineCheck = System.currentTimeMillis();
            SearchHelper searchHelper = ((WWActivity) getActivity()).searchHelper;
            String term = searchAdapter.searchTerm.replace("''", "'");
            // The retry happens only if the search box still holds the same term; the quote
            // doubling is undone for the comparison.
            if (searchHelper != null && term.equals(searchHelper.getSearchViewQuery())) {
                doSearch(term);
            }
        }

        @Override
        protected boolean hasMore() {
            return hasMore;
        }

        /**
         * The row count changes on the UI thread, just before the list is told of the new page.
         */
        @Override
        protected void onLoadSucceed(Context context) {
            // Copies the flag computed in loadPage, so the list learns there are no more pages
            // together with the page that showed it.
            hasMore = morePages;
        }

        @Override
        protected List<SearchRow> loadPage(int page, int pageSize) throws IOException {
            int totalCount = 0;
            List<SearchRow> results;
            try {
                showProgress();
                String facets[] = null;
                // Facets narrow the remote search for each tab; All and Activities send none.
                switch (currentTab) {
                    case MealRecipe:
                        facets = new String[]{"Meal", "Recipe"};
                        break;
                    case RestaurantBrand:
                        facets = new String[]{"Restaurant", "Branded"};
                        break;
                }

                SearchResult searchResult;
                if (currentTab == SearchTabs.Activities) {
                    searchResult = serviceCall.doActivitySearch(searchAdapter.searchTerm.replace("''", "'"), facets, pageSize, page);
                } else {
                    searchResult = serviceCall.doSearch(searchAdapter.searchTerm.replace("''", "'"), facets, onlyFilling, pageSize, page);
                }
                results = searchResult.getRows();
                totalCount = searchResult.getTotalCount();
                // More pages remain while the requested page index is below the reported page
                // count, for example page 1 of 3.
                morePages = page < searchResult.getPages();


                // Rows the local query already listed as favourites, recents or own items are
                // removed, and the total drops by one for each. A page of 20 with 3 duplicates
                // keeps 17 rows.
                if (searchAdapter.isOnline) {
                    ListIterator<SearchRow> iter = results.listIterator();
                    while (iter.hasNext()) {
                        SearchRow row = iter.next();
                        if (searchAdapter.hasPersonalItem(row.type, row.id)) {
                            totalCount--;
                            iter.remove();
                        }
                    }
                }
            } finally {
                hideProgress();
                // In finally, so the first page reports the remote half as done even when the call
                // throws. In that case the count stays 0 and the progress bar does not stay up.
                if (page == 0) {
                    searchAdapter.completeRemoteSearch(totalCount);
                }
            }
            return results;
        }

        @Override
        protected void bind(View vRow, SearchRow row) {
            bindRow(vRow, row);
        }
    }


    /**
     * Pages of 20 branded foods from FoodServiceCall, converted to SearchRow so they bind like the
     * other results.
     */
    private class BrandSearchAdapter extends PagedAdapter<SearchRow> {

        private SearchAdapter searchAdapter;

        public BrandSearchAdapter(SearchAdapter adapter) {
            super(adapter.context, R.layout.brand_food_search_row, 20);
            searchAdapter = adapter;
        }

        @Override
        protected void bind(View vRow, SearchRow row) {
            bindRow(vRow, row);
        }

        @Override
        protected List loadPage(int page, int pageSize) throws IOException {
            FoodServiceCall fsc = new FoodServiceCall(getActivity());
            // Queries with the fragment's current term as typed, while highlighting uses the
            // adapter's term split on whitespace.
            PagedResults pagedResults =
                    fsc.searchBrands(searchTerm, page, pageSize, onlyFilling);

            List<FoodSearchRow> rows = (List<FoodSearchRow>) pagedResults.getResults();
            List<SearchRow> finalRows = new ArrayList<SearchRow>(rows == null
                    ? 0 : rows.size());
            if (rows != null) {
                String searchTerms[] = searchAdapter.searchTerm.split("\\s+");
                // The rows go through FoodSearchRow.applyLocalData before conversion; the
                // favourite flag is read from them afterwards.
                FoodSearchRow.applyLocalData(getActivity(), rows);

                for (FoodSearchRow r : rows) {
                    SearchRow s = new SearchRow();
                    s.id = r.getFoodId();
                    s.name = r.getTitle();
                    s.description = r.getFormattedServingSize(getActivity());
                    s.isFavorite = r.isFavorite();
                    // Points are cast to int, dropping any fraction, and position is -1 as for
                    // local rows.
                    s.points = (int) r.getPoints();
                    s.isMember = false;
                    s.isRecent = false;
                    s.type = ModelType.FOOD;
                    s.position = -1;
                    s.isFilling = r.isFilling();
                    s.styleData(searchTerms);
                    finalRows.add(s);
                }
            }
            // Only the first page reports completion, with the service's total count; a null
            // result list yields an empty page.
            if (page == 0) {
                searchAdapter.completeRemoteSearch(pagedResults.getTotalCount());
            }
            return finalRows;
        }

        @Override
        protected View createLoadingPanel() {
            return new TextView(searchAdapter.context);
        }
    }

    /**
     * Cursor adapter over one of the bundled SQL files, loaded through the fragment's
     * LoaderManager.
     */
    public class LocalRowAdapter extends CursorAdapter {

        private final SearchAdapter searchAdapter;

        public LocalRowAdapter(final SearchAdapter searchAdapter) {
            super(getActivity(), null, true);
            this.searchAdapter = searchAdapter;

            // The previous search's loader is destroyed, and the new one gets a new id, so
            // initLoader creates a fresh loader instead of returning the old one.
            if (loaderId > 0) {
                getLoaderManager().destroyLoader(loaderId - 1);
            }
            getLoaderManager().initLoader(loaderId++, null, new LoaderManager.LoaderCallbacks<Cursor>() {

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    SimpleCursorLoader loader = null;
                    try {
                        String query;
                        switch (currentTab) {
                            case MealRecipe:
                                query = "search_mealrecipe.sql";
                                break;
                            case RestaurantBrand:
                                query = "search_restaurantsbrands.sql";
                                break;
                            case Activities:
                                query = "search_activities.sql";
                                break;
                            default:
                                query = "search_all.sql";
                                break;
                        }

                        // when online or for single-letter terms only the user's own items are searched locally
                        boolean personalDataOnly = searchAdapter.isOnline || searchTerm.length() <= 1;

                        String usernameFilter;
                        String usernameClause;


                        // In personal mode each filter is a union of the user's active favourites,
                        // active recents and own items, and it is handed to createFTSClause to
                        // limit the full-text match. In full mode the filter is null, and
                        // usernameClause admits rows with no username or with this user's name.
                        if (personalDataOnly) {
                            usernameFilter = "select item_id from food_item_favorite where status = 'A' and username = '"
                                    + WWApplication.getUserState().getEscapedUsername() + "' "
                                    + " union select item_id from food_item_recent where status = 'A' and username  = '"
                                    + WWApplication.getUserState().getEscapedUsername() + "'"
                                    + " union select food_item_id as item_id from food_item where username = '"
                                    + WWApplication.getUserState().getEscapedUsername() + "' group by item_id";
                        } else {
                            usernameFilter = null;
                        }
                        if (personalDataOnly) {
                            usernameClause = "";
                        } else {
                            usernameClause = "and (fi.username is null or fi.username = '" +
                                    WWApplication.getUserState().getEscapedUsername() + "')";
                        }

                        // Meals, recipes and exercises get the same three-part filter from their
                        // own tables.
                        String mealUsernameFilter = personalDataOnly
                                ? "select item_id from meal_favorite where status = 'A' and username = '"
                                + WWApplication.getUserState().getEscapedUsername() + "' "
                                + " union select item_id from meal_recent where status = 'A' and username  = '"
                                + WWApplication.getUserState().getEscapedUsername() + "'"
                                + " union select meal_id as item_id from meal where username = '"
                                + WWApplication.getUserState().getEscapedUsername() + "' group by item_id"
                                : null;

                        String recipeUsernameFilter = personalDataOnly
                                ? "select item_id from recipe_favorite where status = 'A' and username = '"
                                + WWApplication.getUserState().getEscapedUsername() + "' "
                                + " union select item_id from recipe_recent where status = 'A' and username  = '"
                                + WWApplication.getUserState().getEscapedUsername() + "'"
                                + " union select recipe_id as item_id from recipe where username = '"
                                + WWApplication.getUserState().getEscapedUsername() + "' group by item_id"
                                : null;

                        String exerciseUsernameFilter = personalDataOnly
                                ? "select item_id from exercise_favorite where status = 'A' and username = '"
                                + WWApplication.getUserState().getEscapedUsername() + "' "
                                + " union select item_id from exercise_recent where status = 'A' and username  = '"
                                + WWApplication.getUserState().getEscapedUsername() + "'"
                                + " union select exer_id as item_id from exercise where username = '"
                                + WWApplication.getUserState().getEscapedUsername() + "' group by item_id"
                                : null;

                        // These values are substituted into the SQL text read from assets and are
                        // also handed to the loader. The companion id column is used only in the
                        // US, and the filling clause adds a satisfaction test when only filling
                        // foods are wanted.
                        Map<String, Object> parameters = MapBuilder.build(
                                new Object[]{"searchTerm", searchAdapter.searchTerm},
                                new Object[]{"username", WWApplication.getUserState().getEscapedUsername()},
                                new Object[]{"companionId", LocaleUtil.isUS(getActivity()) ? "fi.companion_id" : "0"},
                                new Object[]{"simplyFillingClause", (onlyFilling) ? " AND satisfaction=1000" : ""},
                                new Object[]{"foodFtsClause", FTSUtil.createFTSClause("food_item", expandedSearchTerms, usernameFilter)},
                                new Object[]{"mealFtsClause", FTSUtil.createFTSClause("meal", expandedSearchTerms, mealUsernameFilter)},
                                new Object[]{"recipeFtsClause", FTSUtil.createFTSClause("recipe", expandedSearchTerms, recipeUsernameFilter)},
                                new Object[]{"activitiesFtsClause", FTSUtil.createFTSClause("exercise", expandedSearchTerms, exerciseUsernameFilter)},
                                new Object[]{"mealPointSelect", (WWApplication.getMemberUser().getFoodSystem() == 16) ? 1 : 0},
                                new Object[]{"usernameClause", usernameClause}
                        );
                        // A failure to read the asset is logged, and null is returned as the
                        // loader.
                        String sql = StringUtil.replace(IOUtil.readAsString(getResources().getAssets().open("sql/" + query)), parameters);
                        loader = new SimpleCursorLoader(getActivity(), sql, parameters);
                    } catch (IOException e) {
                        Log.e(SearchFragment.class.getSimpleName(), "Could not format food query", e);
                    }
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    // When online, every local row's type and id are recorded before the cursor is
                    // shown, so remote pages can drop duplicates. The cursor is then moved back to
                    // its first row.
                    if (searchAdapter.isOnline) {
                        while (data.moveToNext()) {
                            searchAdapter.addPersonalItem(ModelType.getEnum(data.getInt(data.getColumnIndex("type"))), data.getLong(data.getColumnIndex("_id")));
                        }
                        data.moveToFirst();
                    }
                    swapCursor(data);
                    // Reports the row count as the local total.
                    searchAdapter.completeLocalSearch(data.getCount());
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    // Releases the cursor when the loader is reset, as happens when the next
                    // search destroys this loader.
                    swapCursor(null);
                }
            });
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Each cursor row is turned into a SearchRow via RowItem and then bound by the shared
            // bindRow. A satisfaction of 1000 marks it filling, the same value the filling-only
            // SQL clause tests.
            RowItem item = RowItem.buildRowItem(cursor, context, searchAdapter.searchTerm);
            SearchRow row = new SearchRow();
            row.id = item.getRowId();
            row.name = item.getDisplayValue();
            row.description = ActivityUtil.getServingsStringWithNumber(
                    getActivity(), item.getPortionSize(),
                    item.getPortionType(), item.getPrepStyle(), item.getPortionWeight(),
                    item.getWeightType(), item.getShowPortionWeight(), false);
            row.isFavorite = item.isFavorite();
            row.points = item.getPoints();
            row.isMember = item.isMemberItem();
            row.isRecent = item.isRecentAdd();
            row.type = item.getMemberFoodType();
            row.position = -1;
            row.isFilling = (item.getSatisfaction() == 1000);
            row.styleData(searchTerms);
            bindRow(view, row);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Uses the same row layout as the remote adapters, so all results look alike.
            return ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.brand_food_search_row, parent, false);
        }
    }

    /**
     * Notified when a non-empty search begins and when both halves have finished. The completion
     * call receives the adapter's copy of the term, with single quotes doubled.
     */
    public interface SearchListener {

        public void onSearchStarted(String searchTerm);

        public void onSearchCompleted(String searchTerm);
    }
}
