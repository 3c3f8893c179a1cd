/*
 * Installs the shipped database through DatabaseInstaller and checks the result. One test damages
 * an installed file and then asks for an upgrade, expecting a ".bak" copy. The other checks the
 * version, index state and seed tables, runs each asset query with parameters built the way its
 * caller builds them and each script for errors, and ends with the upgrade scripts on an in-memory
 * database with the older table layout. sql reads an asset's text, params builds the maps
 * DatabaseHelper.query takes, and read asserts a row count and closes the cursor.
 */
package com.belvarex.mobile.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dratanex.util.IOUtil;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.FTSUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A fresh install copies raw/food, indexes it, and every query and script in assets/sql runs
 * against the result the way its caller loads and fills it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShippedDatabaseTest {

    /**
     * The apostrophe makes every query that splices the name into SQL text depend on escaping; esc
     * doubles it to o''neil.
     */
    private static final String USER = "o'neil";
    private static final String DATE = "2015-06-01";

    /**
     * Each test assigns these itself, as there is no setUp; sql needs context and count needs an
     * open db.
     */
    private Context context;
    private SQLiteDatabase db;

    @Test
    public void anUpgradeWhoseMigrationFailsKeepsTheOldDatabase() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DatabaseInstaller installer = new DatabaseInstaller(context);
        // A fresh install first, so that the file exists and can be damaged.
        installer.prepareDataBase(false);
        // a file of an earlier version without the photo addresses' table: its rows cannot all be copied
        db = SQLiteDatabase.openDatabase(context.getDatabasePath(DatabaseHelper.DB_NAME).getPath(), null, 0);
        db.execSQL("drop table photo_url");
        db.close();

        // Installs again as an upgrade; the assertion checks only that the .bak file exists, not
        // its contents.
        installer.prepareDataBase(true);
        assertTrue(context.getDatabasePath(DatabaseHelper.DB_NAME + ".bak").exists());
    }

    @Test
    public void freshInstallIndexesTheCatalogueAndEveryAssetQueryRuns() throws Exception {
        // setDefault is never undone, so US stays the default locale for the rest of this JVM,
        // including any test that runs afterwards.
        Locale.setDefault(Locale.US);
        context = RuntimeEnvironment.getApplication();
        new DatabaseInstaller(context).prepareDataBase(false);

        File file = context.getDatabasePath(DatabaseHelper.DB_NAME);
        // A database file below 2048000 bytes fails this check.
        assertTrue(file.length() >= 2048000L);
        db = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        try {
            assertEquals(10, db.getVersion());
            // A fresh install must leave food_item_fts_proc empty, while synonym and
            // common_search_term must hold rows.
            assertEquals(0, count("select count(*) from food_item_fts_proc"));
            assertTrue(count("select count(*) from synonym") > 0);
            assertTrue(count("select count(*) from common_search_term") > 0);

            // the catalogue is searchable, as SearchFragment searches it
            String esc = USER.replace("'", "''");
            // One list entry because the search has a single term; each createFTSClause call
            // builds the match clause for one table from it.
            List<Set<String>> terms = Collections.singletonList(FTSUtil.getStemmedWords("chicken"));
            // The same map is used twice: StringUtil.replace fills the placeholders in the SQL
            // text, then DatabaseHelper.query receives it as bound parameters. companionId is a
            // column expression, and usernameClause carries the escaped name.
            Map<String, Object> search = MapBuilder.build(
                    new Object[]{"searchTerm", "chicken"},
                    new Object[]{"username", esc},
                    new Object[]{"companionId", "fi.companion_id"},
                    new Object[]{"simplyFillingClause", ""},
                    new Object[]{"foodFtsClause", FTSUtil.createFTSClause("food_item", terms)},
                    new Object[]{"mealFtsClause", FTSUtil.createFTSClause("meal", terms)},
                    new Object[]{"recipeFtsClause", FTSUtil.createFTSClause("recipe", terms)},
                    new Object[]{"activitiesFtsClause", FTSUtil.createFTSClause("exercise", terms)},
                    new Object[]{"mealPointSelect", 0},
                    new Object[]{"usernameClause", "and (fi.username is null or fi.username = '" + esc + "')"});
            // The displayValue of every row from all four queries is joined with a trailing bar,
            // so a value that only starts with "Chicken breast, skinless" does not match.
            String found = "";
            for (String name : new String[]{"search_all", "search_mealrecipe", "search_restaurantsbrands", "search_activities"}) {
                Cursor c = DatabaseHelper.query(db, StringUtil.replace(sql(name), search), search);
                while (c.moveToNext()) {
                    found += c.getString(c.getColumnIndex("displayValue")) + "|";
                }
                c.close();
            }
            assertTrue(found, found.contains("Chicken breast, skinless|"));

            // two loads of the same tracker day: only the second stays, and its points read back
            for (int load = 0; load < 2; load++) {
                // Inserts the same tracked, favorite and recent rows on each pass and then runs
                // the update scripts. Points are encrypted with the item id, so decryptPoints(114,
                // …) returns 3.
                db.execSQL("insert into food_item_tracked (item_id, username, status, record_date, portion_id, servings, points, timeOfDay)"
                        + " values (114, ?, 'A', ?, 1, 1, ?, 1)", new Object[]{USER, DATE, DataUtil.encryptPoints(114, 3)});
                db.execSQL("insert into food_item_favorite (item_id, username, status, portion_id, servings, points)"
                        + " values (114, ?, 'A', 1, 1, ?)", new Object[]{USER, DataUtil.encryptPoints(114, 3)});
                db.execSQL("insert into food_item_recent (item_id, username, status, record_date, portion_id, servings, points)"
                        + " values (114, ?, 'A', ?, 1, 1, ?)", new Object[]{USER, DATE, DataUtil.encryptPoints(114, 3)});
                DatabaseHelper.runScriptFromAssets(context, db, "update-trackerday", params("date", DATE, "username", USER));
                DatabaseHelper.runScriptFromAssets(context, db, "update-favorites", params("username", USER));
                DatabaseHelper.runScriptFromAssets(context, db, "update-recentlyadded", params("username", USER));
            }
            Cursor day = DatabaseHelper.query(db, sql("dailyitems"), params("date", DATE, "username", USER, "isSimplyFilling", 0));
            // One row after two loads: the second run of update-trackerday must leave only one
            // copy of the day's item.
            assertEquals(1, day.getCount());
            day.moveToFirst();
            assertEquals(3, DataUtil.decryptPoints(114, day.getBlob(day.getColumnIndex("points"))));
            // The favorite flag is 1 because the inserted favorite row matches the same item and
            // user.
            assertEquals(1, day.getInt(day.getColumnIndex("favorite")));
            day.close();

            read(DatabaseHelper.query(db, sql("find-recent-tracked"), params("username", USER, "isSimplyFilling", 1, "ingredientActivity", 1)), 1);
            read(DatabaseHelper.query(db, sql("find-favorite-foods"), params("constraint", "%", "username", USER)), 1);
            // A scanned UPC for this user, which find-recent-scanned must return as its one row.
            db.execSQL("insert into food_upc (food_id, upc, username, member_food, lastupdated) values (303, '023456789014', ?, 0, 1)", new Object[]{USER});
            read(db.rawQuery(sql("find-recent-scanned"), new String[]{USER}), 1);
            // No photo meal was inserted, so this query must return no rows.
            read(db.rawQuery(sql("find-photo-meal"), new String[]{USER}), 0);
            read(db.rawQuery(sql("get-prep-style"), new String[]{"114", "1"}), 1);
            // These assets use positional String.format slots rather than named parameters; eight
            // Fast Food brands are expected in the shipped catalogue.
            read(db.rawQuery(String.format(sql("brand-by-type"), esc, "Fast Food"), null), 8);
            read(db.rawQuery(String.format(sql("restaurant_detail_search"), "companion_id", esc, esc, "",
                    FTSUtil.createFTSClause("food_item", terms), FTSUtil.createFTSClause("food_manufacturer", terms),
                    DatabaseUtils.sqlEscapeString("Burger Barn")), null), 1);
            // Neither id 501 nor id 502 is expected in the shipped data, so this check returns no
            // rows.
            read(db.rawQuery(String.format(sql("check_obsolete_photo_meal"), "501,502"), null), 0);

            // These scripts are only run; the test fails only if one of them throws.
            for (String script : new String[]{"prepare_db", "clear-inactive-items", "upgrade/drop_imagecache_table",
                    "upgrade/update_user_meal_satisfaction_indicator"}) {
                DatabaseHelper.runScript(db, sql(script));
            }
        } finally {
            // Closes the database even when an assertion above fails.
            db.close();
        }

        // the upgrade scripts, on tables as older databases had them
        SQLiteDatabase old = SQLiteDatabase.create(null);
        for (String prefix : new String[]{"food_item", "meal", "recipe", "exercise"}) {
            for (String kind : new String[]{"_favorite", "_recent", "_tracked"}) {
                old.execSQL("create table " + prefix + kind + " (id integer primary key, item_id integer, username text,"
                        + " record_date text, servings real, points blob, points_nocount blob, duration integer)");
            }
        }
        // add_status_columns must add status, which is checked on exercise_tracked; the second
        // script must remove duration from meal_favorite.
        DatabaseHelper.runScript(old, sql("upgrade/add_status_columns"));
        DatabaseHelper.runScript(old, sql("upgrade/drop_meal_favorite_duration_column"));
        assertTrue(DatabaseHelper.columnExists(old, "exercise_tracked", "status"));
        assertTrue(!DatabaseHelper.columnExists(old, "meal_favorite", "duration"));
        old.close();
    }

    private String sql(String name) throws Exception {
        // Reads assets/sql/<name>.sql as one string.
        return IOUtil.readAsString(context.getAssets().open("sql/" + name + ".sql"));
    }

    private long count(String query) {
        // The first column of the first row, such as a count(*).
        return DatabaseUtils.longForQuery(db, query, null);
    }

    private static Map<String, Object> params(Object... keysAndValues) {
        // Takes keys and values in alternating order; with an odd number of arguments the last key
        // has no value and the array access throws.
        MapBuilder<String, Object> builder = new MapBuilder<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.toMap();
    }

    private static void read(Cursor cursor, int rows) {
        // Closes the cursor even when the count does not match.
        try {
            assertEquals(rows, cursor.getCount());
        } finally {
            cursor.close();
        }
    }
}
