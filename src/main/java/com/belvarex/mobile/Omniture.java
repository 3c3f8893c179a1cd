/*
 * Builds analytics payloads for app events and screen views and sends them through the Analytics
 * library, or, when the application reports it is testing, stores them in the static trackMap
 * instead. Public track and load methods build event-specific key/value maps, then pass them to
 * the private trackAction or trackState pair. That pair first adds standard parameters: time,
 * locale, version, an A/B label and, for users with a member number, weight, BMI and tenure
 * figures. TrackerBatch collects tracked items and flattens each field into a comma-joined string,
 * and the nested enums supply the labels written into payloads. The constructor must run first,
 * since it sets the library's context and supplies the resources used by trackPageName.
 */
package com.belvarex.mobile;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.dratanex.util.DeviceUtil;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.belvarex.featureconfig.Feature;
import com.belvarex.mobile.activity.WebBrowser;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.util.BarcodeUtil;
import com.belvarex.mobile.util.DataUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Omniture {

    // =========================================================================
    // MEMBERS

    public static Map<String, Map<String, Object>> trackMap = new LinkedHashMap<String, Map<String, Object>>();
    /**
     * Set once by the constructor; trackPageName uses it for string resources, the package name
     * and the version name.
     */
    private Application mApplication = null;

    // =========================================================================
    // CONSTRUCTORS

    public Omniture(Application app) {
        // Hands the analytics library the application context before any lifecycle or tracking
        // call made through this instance.
        Config.setContext(app);
        mApplication = app;
    }

    /**
     * Because applyStandardParameters runs after this map is built, a user with a non-empty member
     * number gets ww.MemberType overwritten by getRoles(), so "Visitor" is sent only otherwise;
     * the same holds for loadRegistered.
     */
    public void loadVisitor() {
        trackState("userInfo","ww.MemberType", "Visitor");
    }
    public void loadRegistered() {
        trackState("userInfo","ww.MemberType", "Registered");
    }
    public void loadOSDevice(String osVersion, String internalMemory, String externalMemory) {
        // The three values are sent exactly as passed, with no conversion or units added.
        trackState("deviceInfo", map(
                new Object[]{ "ww.OSVersion", osVersion }
                , new Object[]{ "ww.InternalMemory", internalMemory }
                , new Object[]{ "ww.ExternalMemory", externalMemory }
        ));
    }

    public void trackRatings(boolean clickedYes) {
        // The boolean becomes the label "Yes" or "No" under ww.RatingDialogEvent.
        trackAction("ratingDialogEvent", "ww.RatingDialogEvent", clickedYes ? "Yes" : "No");
    }

    /**
     * should be called when your activity becomes visible
     */
    public void startActivity() {
        // In testing mode lifecycle collection is skipped, matching how tracking calls divert to
        // trackMap instead of the library.
        if (!WWApplication.getInstance().isTesting()) {
            Config.collectLifecycleData();
        }
    }

    /**
     * should be called when an activity becomes hidden
     */
    public void stopActivity() {
        if (!WWApplication.getInstance().isTesting()) {
            Config.pauseCollectingLifecycleData();
        }
    }

    public void trackMFSearch(String searchCriteria) {
        trackAction("meetingFinder", "ww.MeetingFinderSearchCriteria", searchCriteria);
    }

    public void trackMFSearchComplete() {
        // The value 1 is sent as an Integer flag marking that the event happened, not as a count.
        trackAction("meetingFinderCompleted", "ww.CompletedMeetingFinderEvent", 1);
    }
    public void trackSearchSuccess(String query, String selectionList, String selectionName, String selectionDesc,
                                   int selectionPoints, int page, int selectionPositionOnPage,
                                   int selectionAbsolutePosition, int totalResults) {

        // selectionList must be non-null because toLowerCase is called on it; lowercasing makes
        // "Foods" and "foods" report the same list.
        Map map = map(
                new Object[]{"ww.SearchAppObject", "success"}
                , new Object[]{"ww.SearchQuery", query}
                , new Object[]{"ww.PageCategory", "food_search"}
                , new Object[]{"ww.SearchResults", totalResults}
                , new Object[]{"ww.SearchSelectionList", selectionList.toLowerCase()}
                , new Object[]{"ww.SearchSelectionName", selectionName}
                , new Object[]{"ww.SearchSelectionDesc", selectionDesc}
                , new Object[]{"ww.SearchSelectionPoints", selectionPoints}
                , new Object[]{"ww.SearchSelectionPage", page}
                , new Object[]{"ww.SearchSelectionPositionOnPage", selectionPositionOnPage}
                , new Object[]{"ww.SearchSelectionAbsolutePosition", selectionAbsolutePosition}
        );


        trackAction("food_search", map  );
    }

    /**
     * The calculator and tracker variants differ only in the ww.SearchAppObject label passed down.
     */
    public void trackSearchNoResultsCalculator(String query, String selectionList) {
        trackSearchNoResults(query, selectionList, "no_results_calculator");
    }

    public void trackSearchNoResultsTracker(String query, String selectionList) {
        trackSearchNoResults(query, selectionList, "no_results_quick_add");
    }

    private void trackSearchNoResults(String query, String selectionList, String searchAppObject) {
        // ww.SearchResults is fixed at 0 because this path only runs for empty result sets;
        // selectionList must be non-null.
        Map map = map(
                new Object[]{"ww.SearchAppObject", searchAppObject}
                , new Object[]{ "ww.SearchQuery", query}
                , new Object[]{"ww.PageCategory", "food_search"}
                , new Object[]{"ww.SearchResults", 0}
                , new Object[]{"ww.SearchSelectionList", selectionList.toLowerCase()}
        );

        trackAction("food_search", map);
    }

    public void trackSearchRecent(String query) {
        // A recent-search selection carries no result count or selection list, only the query and
        // page category.
        Map map = map(
                new Object[]{"ww.SearchAppObject", "recent_search_selected"}
                , new Object[]{"ww.PageCategory", "food_search"}
                , new Object[]{ "ww.SearchQuery", query}
        );

        trackAction("food_search", map);
    }


    public void trackSearchCancel(String query, String selectionList, int totalResuilts) {

        // totalResuilts is reported as given under ww.SearchResults; selectionList must be
        // non-null for toLowerCase.
        Map map = map(
                new Object[]{"ww.SearchAppObject", "cancel"}
                , new Object[]{ "ww.SearchQuery", query}
                , new Object[]{"ww.PageCategory", "food_search"}
                , new Object[]{"ww.SearchSelectionList", selectionList.toLowerCase()}
                , new Object[]{"ww.SearchResults", totalResuilts}
        );

        trackAction("food_search", map);
    }

    /**
     * Track the performing of a scan.
     * @param upcCode barcode received
     * @param passedFormat barcode format received, may be null
     * @param foodName name of food received
     * @param mfgName name of manufacturer received
     * @param success reported as 'Success' if true, otherwise 'Failure'
     */
    public void trackScan(String upcCode, BarcodeUtil.Format passedFormat, String foodName, String mfgName, boolean success) {
        //PREPARE MAP
        Map<String, Object> map = map(
                new Object[]{"ww.UPC", upcCode}
                ,new Object[]{"ww.UPCType", passedFormat != null ? passedFormat.getOmnitureString() : null }
                ,new Object[]{"ww.FoodName", foodName}
                ,new Object[]{"ww.ManufacturerName", mfgName}
                ,new Object[]{"ww.FoodScanStatus", success ? "Success" : "Failure"}
        );
        // ww.UPCType is null when no format was passed, and the null entry stays in the map handed
        // to trackAction.
        trackAction( "scanner", map);
    }

    public void trackPageName(String key) {
        // The key selects a string resource, for example key "search" looks up the resource named
        // "omniture_search".
        String pageName = "omniture_" + key;
        String packageName = mApplication.getPackageName();
        int nameId = mApplication.getResources().getIdentifier(pageName, "string", packageName);

        // getIdentifier returns 0 when no such string resource exists, and then nothing is tracked
        // at all.
        if (nameId != 0) {
            String name = mApplication.getResources().getString(nameId);
            // get version name
            String version = "0.0";
            // The version stays "0.0" if the package manager cannot find this app's own package.
            try {
                PackageInfo packageInfo = mApplication.getPackageManager().getPackageInfo(
                        mApplication.getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e(Omniture.class.getSimpleName(), "Could not get version name", ex);
            }

            // fill in common params
            Locale locale = Locale.getDefault();
            // These page-level keys use plain names such as site_language, so they sit beside the
            // ww.* standard keys that trackState adds.
            Map<String, Object> params = MapBuilder.build(
                    new Object[]{ "site_language", locale.getLanguage() }
                    , new Object[]{ "site_region", locale.getCountry() }
                    , new Object[]{ "site_version", version }
                    , new Object[]{ "channel", "android" }
            );

            WWMemberUser user = WWApplication.getMemberUser();
            // User fields are added only when a member user is present, each converted with
            // String.valueOf, so a missing numeric value still yields a string.
            if (user != null) {
                Map<String, Object> userParams = MapBuilder.build(
                        new Object[]{"user_age", String.valueOf(user.getAge())}
                        , new Object[]{"user_gender", String.valueOf(user.getGender())}
                        , new Object[]{"user_height", String.valueOf(user.getHeight())}
                        , new Object[]{"user_weight", String.valueOf(user.getWeight())}
                        , new Object[]{"user_subscription_type", WWApplication.getUserState().getUserType()}
                        , new Object[]{"user_cmx_id", String.valueOf(user.getCMXId())}
                );
                params.putAll(userParams);
            }

            // The resolved string, not the key, is the page name. trackState then adds standard
            // parameters, which may replace user_cmx_id with the unconverted getCMXId() value when
            // the member has a member number.
            trackState(name, params);
        }
    }

    public void trackContent(String contentTitle, WebBrowser.BrowserDestination contentType) {
        // contentType must be non-null; its getOmnitureContentTypeName() value is what gets
        // reported.
        Map map = map(
                new Object[]{"ww.ContentTitle", contentTitle}
                , new Object[]{"ww.ContentType", contentType.getOmnitureContentTypeName()}
        );

        trackState("content", map);
    }

    public void trackAddToTrackerEvent(String name, long id, TrackedItemType type, PathTakenToTrack pathTaken,
                                       int timeOfDay, boolean multiAdd, boolean timeOfDayAltered,
                                       boolean servingsAltered, TabSelectionType tabSelection,
                                       boolean itemsTrackedWhileOffline) {

        // A single item is wrapped in a one-entry batch so single and batch adds share one payload
        // shape; ww.MultiAddDetail then comes out "No" because the batch size is 1.
        TrackerBatch batch = new TrackerBatch();
        batch.add(id, name, type, timeOfDay, timeOfDayAltered, servingsAltered);
        trackAddToTrackerEvent(batch, pathTaken, tabSelection, itemsTrackedWhileOffline);
    }

    public void trackAddToTrackerEvent(TrackerBatch batch, PathTakenToTrack pathTaken,
                                       TabSelectionType tabSelection, boolean itemsTrackedWhileOffline) {

        // Each batch getter returns a comma list in the same entry order, so positions line up.
        // For example, two items give "Apple,Bread", "wwFood,memberFood" and "Morning,Evening",
        // with ww.MultiAddDetail "Yes".
        Map map = map(
                new Object[]{ "ww.TrackedItem", batch.getNames()}
                , new Object[]{ "ww.TrackedItemType", batch.getTypes()}
                , new Object[]{ "ww.DailyMealPeriod", batch.getTimes()}
                , new Object[]{ "ww.PathTakenToTrack", pathTaken.toString()}
                , new Object[]{ "ww.FoodID", batch.getIds()}
                , new Object[]{ "ww.MultiAddDetail", batch.size() > 1 ? "Yes" : "No" }
                , new Object[]{ "ww.TimeOfDayAltered", batch.getTimesAltered()}
                , new Object[]{ "ww.ServingsAltered", batch.getServingsAltered()}
                , new Object[]{ "ww.TabSelection", tabSelection.toString()}
                , new Object[]{ "ww.ItemsTrackedWhileOffline", itemsTrackedWhileOffline ? "Yes" : "No"}
        );

        trackAction("tracker", map);
    }

    /** Activities only */
    public void trackAddActivityToTracker(String name, TrackedItemType type, PathTakenToTrack pathTaken, boolean trackedWhileOffline) {
        // Activities use fixed values: meal period "Activities" and FoodID 0. They carry no
        // altered-time, altered-servings or multi-add keys.
        Map map = map(
                new Object[]{"ww.TrackedItem", name}
                , new Object[]{ "ww.TrackedItemType", type.toString()}
                , new Object[]{"ww.DailyMealPeriod", "Activities"}
                , new Object[]{"ww.PathTakenToTrack", pathTaken.toString()}
                , new Object[]{"ww.AllDailyMealPeriodCombination", "Activities"}
                , new Object[]{"ww.FoodID", 0}
                , new Object[]{ "ww.ItemsTrackedWhileOffline", trackedWhileOffline ? "Yes" : "No"}
        );

        trackAction("tracker", map);
    }

    public void trackWeightEvent() {
        trackAction("trackWeightEvent", "ww.TrackWeightEvent", 1);
    }


    public void trackHealthyChecksSaveEvent() {
        trackAction("healthyChecks", "ww.HealthyChecksSaveEvent", 1);
    }

    public void trackTechniqueChangeEvent() {
        trackAction("dietTypeChange", "ww.DietTypeChangeEvent", 1);
    }

    public void trackUploadPhoto() {
        trackAction("PhotoCropper", "ww.UploadPhotoEvent", 1);
    }

    public static String getTimeOfDayStringFromInt(int timeOfDay) {
        // 1 gives Morning, 2 Midday, 3 Anytime and 5 Activities; any other value, including 4, 0
        // or a negative, falls through to "Evening".
        String timeOfDayString = "Evening";
        if (timeOfDay == 1)
            timeOfDayString =  "Morning";
        else if (timeOfDay == 2)
            timeOfDayString = "Midday";
        else if (timeOfDay == 3)
            timeOfDayString = "Anytime";
        else if (timeOfDay == 5)
            timeOfDayString = "Activities";
        return timeOfDayString;
    }

    private void trackAction(String page, String key, Object val) {
        // Wraps the single key/value in a one-entry map so both overloads share the same send
        // path.
        trackAction(page, map(key, val));
    }

    private void trackAction(String page, Map<String, Object> vals) {
        // A null map is replaced with an empty HashMap so the standard parameters still have
        // somewhere to go.
        if (vals == null) {
            vals = new HashMap<String, Object>();
        }
        // Standard parameters are written after the caller's entries, so on any shared key such as
        // ww.MemberType the standard value wins.
        applyStandardParameters(vals);

        if (!WWApplication.getInstance().isTesting()) {
            Analytics.trackAction(page, vals);
        } else {
            trackMap.put(page, vals);
        }
    }

    private void applyStandardParameters(Map<String, Object> vals) {
        // One Calendar snapshot feeds the timestamp, weekday, hour and tenure, so all of them
        // describe the same instant.
        Calendar c = Calendar.getInstance();
        vals.put("ww.TimeStamp", String.valueOf(c.getTimeInMillis()));
        // The weekday name uses the English locale before lowercasing, giving for example "monday"
        // whatever the device language.
        vals.put("ww.TimeDayOfWeek", c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).toLowerCase());
        vals.put("ww.TimeHourOfDay", c.get(Calendar.HOUR_OF_DAY));
        vals.put("ww.Locale", Locale.getDefault().getCountry().toLowerCase());
        // The country code is lowercased, for example "us". The language is its display name in
        // the device's own locale, so a French device sends "français" rather than "french".
        vals.put("ww.Language", Locale.getDefault().getDisplayLanguage().toLowerCase());
        vals.put("ww.Channel", "Android");
        vals.put("ww.Version", DeviceUtil.getAppVersion(WWApplication.getInstance()));
        vals.put("ww.ABGroup", WWApplication.getFeatureManager().hasFeature(Feature.SETTINGS_ABOUT_LABEL) ? "wwlabelA" : "wwlabelB");

        // send member details if the user has a member number
        WWMemberUser memberUser = WWApplication.getMemberUser();
        // Member details are added only when the user exists and has a non-empty member number;
        // otherwise only the general fields above are sent.
        if (memberUser != null && !StringUtil.isEmpty(memberUser.getMemberNumber())) {
            vals.put("user_cmx_id", memberUser.getCMXId());
            double currentWeight = memberUser.getCalculatedWeight();
            // A missing start or goal weight counts as 0, so with a current weight of 180 the
            // weight lost comes out "-180.0".
            double startWeight = (memberUser.getStartWeight() != null) ? memberUser.getStartWeight().getValue() : 0;
            double weightLost = startWeight - currentWeight;
            double goalWeight = (memberUser.getGoalWeight() != null) ? memberUser.getGoalWeight().getValue() : 0;
            int height = (int)memberUser.getHeight(); // this is currently in inches

            // -1 stays as the tenure when there is no enrollment date.
            long numWeeks = -1;
            Date joinDate = memberUser.getEnrollmentDate();
            if (joinDate != null) {
                // Cloning keeps the time zone and week rules of the current calendar, so both week
                // numbers are computed the same way.
                Calendar joinDateCalendar = (Calendar)c.clone();
                joinDateCalendar.setTime(joinDate);
                int myYear = weekYear(c);
                int joinYear = weekYear(joinDateCalendar);
                // Tenure counts every week-year as 52 weeks. For example, joining in week 50 and
                // now being in week 3 of the next week-year gives 1*52 + (3-50) = 5.
                numWeeks = (myYear-joinYear)*52 + (c.get(Calendar.WEEK_OF_YEAR) - joinDateCalendar.get(Calendar.WEEK_OF_YEAR));
            }

            vals.put("ww.MemberType", memberUser.getRoles());
            vals.put("ww.DietType", memberUser.getFoodSystem() == 16 ? "Simply Filling" : "Tracking");
            // Each weight is rounded half-up to one decimal. For example, current 180.25 gives
            // "180.3", start 200 gives "200.0", lost 19.75 gives "19.8", and goal 160 gives a
            // to-goal of -20.25, shown as "-20.3".
            vals.put("ww.CurrentWeight", new BigDecimal(currentWeight).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
            vals.put("ww.StartWeight", new BigDecimal(startWeight).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
            vals.put("ww.WeightLost", new BigDecimal(weightLost).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
            vals.put("ww.WeightToGoal", new BigDecimal(goalWeight-currentWeight).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
            vals.put("ww.Height", height);
            // Only gender value 2 maps to "male"; every other value, including unset ones, reports
            // "female".
            vals.put("ww.Gender", memberUser.getGender() == 2 ? "male" : "female");
            vals.put("ww.Age", memberUser.getAge());
            vals.put("ww.ActiveLinkUser", memberUser.getIsActiveLink() ? "Yes" : "No");
            if (joinDate != null) {
                // The join date is formatted as month/day/four-digit year with the default time
                // zone, and only when an enrollment date exists.
                vals.put("ww.JoinDate", new SimpleDateFormat("MM/dd/yyyy").format(joinDate));
            }
            vals.put("ww.Tenure", numWeeks);
            // BMI uses the truncated integer height and the same start and current weights sent
            // above, including 0 for a missing start weight.
            vals.put("ww.StartingBMI", DataUtil.calculateBMI(height, startWeight));
            vals.put("ww.CurrentBMI", DataUtil.calculateBMI(height, currentWeight));
        }
    }

    /**
     * Returns the year that the week number belongs to. A late-December day in week 1 counts
     * toward the next year, and an early-January day in week 51 or later counts toward the
     * previous one, so the tenure subtraction stays consistent.
     */
    private static int weekYear(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        if (cal.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1) {
            return year + 1;
        }
        if (cal.get(Calendar.MONTH) == Calendar.JANUARY && week > 50) {
            return year - 1;
        }
        return year;
    }

    private void trackState(String page, String key, Object val) {
        trackState(page, map(key, val));
    }

    /**
     * Mirrors trackAction but calls Analytics.trackState. In testing mode it shares trackMap, so a
     * state and an action with the same page name overwrite each other.
     */
    private void trackState(String page, Map<String, Object> vals) {
        if (vals == null) {
            vals = new HashMap<String, Object>();
        }
        applyStandardParameters(vals);

        if (!WWApplication.getInstance().isTesting()) {
            Analytics.trackState(page, vals);
        } else {
            trackMap.put(page, vals);
        }
    }

    // =========================================================================
    // HELPERS

    private Map<String, Object> map(String key, Object val) {
        return MapBuilder.build(key, val);
    }
    private Map<String, Object> map(Object[]... map) {
       return MapBuilder.build(map);
    }

    // =========================================================================
    // CLASSES

    public static class TrackerBatch {
        /**
         * Holds one tracked item; each getter in TrackerBatch reads a single field from every
         * entry.
         */
        private static class Entry {
            long id;
            int timeOfDay;
            TrackedItemType type;
            String name;
            boolean timeAltered;
            boolean servingsAltered;
            private Entry(long i, String n, TrackedItemType t, int time, boolean timeAlt, boolean servAlt) {
                id = i; name = n; timeOfDay = time; type = t; timeAltered = timeAlt; servingsAltered = servAlt;
            }
        }

        /**
         * Entries keep insertion order, which every getter iterates, so the Nth value of each
         * comma list refers to the same item.
         */
        private List<Entry> entryList = new LinkedList<Entry>();

        public void add(long id, String name, TrackedItemType type, int timeOfDay, boolean timeAltered,
                        boolean servingsAltered) {
            entryList.add(new Entry(id, name, type, timeOfDay, timeAltered, servingsAltered));
        }

        /**
         * An empty batch yields "", and one entry yields its id with no comma.
         */
        public String getIds() {
            StringBuilder sb = new StringBuilder();
            for (Entry e : entryList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(e.id);
            }
            return sb.toString();
        }

        public String getTypes() {
            StringBuilder sb = new StringBuilder();
            for (Entry e : entryList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                // StringBuilder.append writes a null type as the text "null".
                sb.append(e.type);
            }
            return sb.toString();
        }

        public String getNames() {
            StringBuilder sb = new StringBuilder();
            for (Entry e : entryList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                // Commas inside a name become spaces so the joined list still splits into one part
                // per item, for example "Salt, pepper" becomes "Salt  pepper". A null name would
                // throw here.
                sb.append(e.name.replaceAll(",", " "));
            }
            return sb.toString();
        }

        public String getTimesAltered() {
            StringBuilder sb = new StringBuilder();
            for (Entry e : entryList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(e.timeAltered ? "Yes" : "No");
            }
            return sb.toString();
        }

        public String getServingsAltered() {
            StringBuilder sb = new StringBuilder();
            for (Entry e : entryList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(e.servingsAltered ? "Yes" : "No");
            }
            return sb.toString();
        }

        public String getTimes() {
            StringBuilder sb = new StringBuilder();
            for (Entry e : entryList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                // Each entry's numeric period is mapped through getTimeOfDayStringFromInt, so
                // unknown values appear as "Evening".
                sb.append(getTimeOfDayStringFromInt(e.timeOfDay));
            }
            return sb.toString();
        }

        public int size() { return entryList.size(); }
    }

    public enum TrackedItemType {
        WW_ACTIVITY("wwActivity")
        , MEMBER_ACTIVITY("memberActivity")
        , WW_FOOD("wwFood")
        , MEMBER_FOOD("memberFood")
        , WW_MEAL("wwMeal")
        , MEMBER_MEAL("memberMeal")
        , WW_RECIPE("wwRecipe")
        , MEMBER_RECIPE("memberRecipe")
        , PHOTO_MEAL("PhotoMeal")
        , QUICK_ADD("QuickAdd")
        , PHOTO_QUICK_ADD("PhotoQuickAdd");

        private final String mTitle;
        private TrackedItemType(String title) { mTitle = title; }
        @Override
        public String toString() { return mTitle; }
    }

    public enum PathTakenToTrack {
        FAVORITES("Favorites")
        , ITEMS_I_CREATED("Items I Created")
        , RECENTLY_ADDED("Recently Added")
        , SCANNED_FOODS("Scanned Foods")
        , SNAP_AND_TRACK("Snap & Track")
        , SEARCH("Search")
        , CHEATSHEETS("Cheatsheets")
        , RESTAURANTS("Restaurants")
        , CALCULATOR("Calculator")
        , QUICK_ADD("Quick Add")
        , ACTIVITIES("Activities")
        , FEATURED_RECIPES("Featured Recipes")
        , BROWSE_FOODS("Browse Foods")
        , BROWSE_MEALS("Browse Meals")
        , BROWSE_RECIPES("Browse Recipes")
        , BROWSE_BRANDS("Browse Brands")
        , OTHER("Other");

        private final String mTitle;
        private PathTakenToTrack(String title) { mTitle = title; }
        @Override
        public String toString() { return mTitle; }
    }

    public enum TabSelectionType {
        ALL_TAB("All")
        , ACTIVITY_TAB("Activities")
        , MEAL_RECIPE_TAB("Meal&Recipe")
        , RESTAURANT_BRAND_TAB("Restaurant&Brand")
        , FOOD_TAB("Foods")
        , RECIPE_TAB("Recipes")
        , MEAL_TAB("Meals")
        , NA("NA");

        private final String mTitle;
        private TabSelectionType(String title) { mTitle = title; }
        @Override
        public String toString() { return mTitle; }
    }

    public enum DeviceOrientation {
        PORTRAIT(Configuration.ORIENTATION_PORTRAIT),
        LANDSCAPE(Configuration.ORIENTATION_LANDSCAPE);

        private final int orientation;

        private DeviceOrientation(int orientation) {
            this.orientation = orientation;
        }

        @Override
        public String toString() {
            // Reports the lowercased constant name, "portrait" or "landscape", rather than the
            // stored platform value.
            return name().toLowerCase();
        }

        public static DeviceOrientation from(int orientation){
            // Only the platform's landscape value maps to LANDSCAPE; any other value, including
            // undefined orientations, is reported as PORTRAIT.
            return (orientation == LANDSCAPE.orientation) ? LANDSCAPE : PORTRAIT;
        }
    }

    public void trackDeviceOrientation(int deviceOrientation) {
        // Sent as a state under the "deviceOrientation" page, so it also picks up the standard
        // parameters.
        trackState("deviceOrientation",
                map("ww.DeviceOrientation", DeviceOrientation.from(deviceOrientation).toString()));
    }

    public void trackMultiAddCount(int count){
        // The count is sent unchanged as an int under ww.NumberOfItems.
        trackAction("trackMultiAdd", "ww.NumberOfItems", count);
    }

    public void trackFavoritesSearch() {
        // Like the other event flags, it sends 1 to mark that the search happened.
        trackAction("Favorites", "ww.FavoriteSearch", new Integer(1));
    }
}
