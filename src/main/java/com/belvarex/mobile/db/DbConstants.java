/*
 * Names the tables and columns of the food database, and when the class loads builds, for each of
 * five column classes, an identity projection map (each column name mapped to itself) and an array
 * of its column names. DatabaseInstaller uses the synonym and common search term names when it
 * creates and fills those tables. The static block fills the maps by reflection and then copies
 * the arrays from them, so both are ready before any member is read.
 */
package com.belvarex.mobile.db;

import android.provider.BaseColumns;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DbConstants {

    public static final String TABLE_PORTIONS = "food_portion";

    public static final String SYNONYM_TABLE_NAME = "synonym";

    /**
     * Each map starts empty and is filled only by the static block below, one key per column
     * value.
     */
    public static Map<String, String> synonymProjectionMap = new HashMap<String, String>();
    public static Map<String, String> brandedNavigatorsProjectionMap = new HashMap<String, String>();
    public static Map<String, String> brandedModifiersProjectionMap = new HashMap<String, String>();
    public static Map<String, String> brandedResultsProjectionMap = new HashMap<String, String>();
    public static Map<String, String> commonSearchTermsProjectionMap = new HashMap<String, String>();


    public static String[] SYNONYM_PROJECTION;
    public static String[] BRANDED_NAVIGATORS_PROJECTION;
    public static String[] BRANDED_MODIFIERS_PROJECTION;
    public static String[] BRANDED_RESULTS_PROJECTION;
    public static String[] COMMON_SEARCH_TERMS_PROJECTION;

    // Table columns
    public static final class SynonymColumns implements BaseColumns {
        /**
         * Reflection reads only the fields a class declares itself, so inherited BaseColumns
         * constants are not picked up; this ID field is how "_id" gets into each projection.
         */
        public static final String ID = "_id";
        public static final String WORD = "word";
        public static final String LIST = "list";

    }

    public static final String BRANDED_NAVIGATORS_TABLE_NAME = "branded_navigators";

    public static final class BrandedNavigatorsColumns implements BaseColumns {
        public static final String ID = "_id";
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String MAP = "map";
    }

    public static final String BRANDED_MODIFIERS_TABLE_NAME = "branded_modifiers";

    public static final class BrandedModifiersColumns implements BaseColumns {
        public static final String ID = "_id";
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String NAVIGATOR_KEY = "nav_key";
        public static final String MAP = "map";
    }

    public static final String BRANDED_RESULTS_TABLE_NAME = "branded_results";

    public static final class BrandedResultsColumns implements BaseColumns {
        public static final String ID = "_id";
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String NAVIGATOR_KEY = "nav_key";
        public static final String MODIFIER_KEY = "modifier_key";
        public static final String MAP = "map";
    }

    public static final String COMMON_SEARCH_TERMS_TABLE_NAME = "common_search_term";

    public static final class CommonSearchTermsColumns implements BaseColumns {
        public static final String ID = "_id";
        public static final String TERM = "term";
    }


    static {
        // The map and class arrays are paired by index, so a new column class must be added to
        // both at the same position.
        Map[] mapArray = {synonymProjectionMap, brandedNavigatorsProjectionMap,brandedModifiersProjectionMap,
                brandedResultsProjectionMap,commonSearchTermsProjectionMap};
        Class[] classArray = {SynonymColumns.class, BrandedNavigatorsColumns.class, BrandedModifiersColumns.class,
                BrandedResultsColumns.class, CommonSearchTermsColumns.class};


        for(int index = 0; index< mapArray.length;index++ ) {
            Class classType = classArray[index];
            Map<String, String> mapType = mapArray[index];
        // generate the projection map used to convert which columns are returned based on the selects
        try {
            // loop through the fields and get the values to plug into the map
            Field[] declaredFields = classType.getDeclaredFields();
            // The instance only serves as the receiver for Field.get; it needs the nested class's
            // implicit no-argument constructor.
            Object item = classType.newInstance();
            for (Field declaredField : declaredFields) {
                // Every declared field must hold a String; any other type throws
                // ClassCastException, which is not caught here and stops the class from loading.
                String column = (String) declaredField.get(item);
                // A value seen twice becomes one key; SynonymColumns, for example, yields the
                // three keys _id, word and list.
                mapType.put(column, column);
            }
        } catch (IllegalAccessException ex) {
            // After a failure the map keeps whatever was added before it, and the loop goes on
            // with the next class.
            Log.e(DbConstants.class.getName(), "exception trying to get all the " + classType);
        } catch (InstantiationException ex) {
            Log.e(DbConstants.class.getName(), "exception trying to get all the " + classType);
        }
        }
        // Runs only after the loop, so each array holds every key its map received;
        // BrandedResultsColumns yields six names, in HashMap iteration order, which is not fixed.
        SYNONYM_PROJECTION = synonymProjectionMap.keySet().toArray(new String[]{});
        BRANDED_NAVIGATORS_PROJECTION = brandedNavigatorsProjectionMap.keySet().toArray(new String[]{});
        BRANDED_MODIFIERS_PROJECTION = brandedModifiersProjectionMap.keySet().toArray(new String[]{});
        BRANDED_RESULTS_PROJECTION = brandedResultsProjectionMap.keySet().toArray(new String[]{});
        COMMON_SEARCH_TERMS_PROJECTION = commonSearchTermsProjectionMap.keySet().toArray(new String[]{});

    }

}
