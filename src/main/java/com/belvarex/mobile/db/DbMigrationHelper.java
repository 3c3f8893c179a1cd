/*
 * Copies rows from an attached database named archive into the main database, keeping rows already
 * present in the main database wherever a key or filter collides. Core and RSS tables are copied
 * wholesale. Member-created items, barcode scans, favorites and recents are copied next, each
 * pulling in any archive rows of the base table they point to. cleanData then copies portions,
 * portion definitions, meal items and recipe parts. It also normalizes a few values, may request a
 * sync, and re-keys positive-id express foods to negative ids. Every statement names archive
 * tables, so that schema must be attached before any method runs.
 */
package com.belvarex.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dratanex.util.LogIt;
import com.dratanex.util.MapBuilder;
import com.belvarex.mobile.WWApplication;

import java.util.Map;

public class DbMigrationHelper {
    /**
     * Manufacturers are copied last, after cleanData has already run inside migrateAllMemberItems.
     */
    protected static void migrateAll(SQLiteDatabase db){
        migrateCoreContent(db);
        migrateRssItems(db);
        migrateAllMemberItems(db);
        migrateManufacturer(db);
    }
    /**
     * INSERT OR IGNORE keeps the main row whenever an archive row hits a unique or primary-key
     * conflict, and SELECT * needs both tables to have the same columns in the same order.
     */
    protected static void migrateCoreContent(SQLiteDatabase db){
        //modern xmldata
        db.execSQL("INSERT OR IGNORE INTO xmldata SELECT * FROM archive.xmldata");

        //modern object
        db.execSQL("INSERT OR IGNORE INTO object SELECT * FROM archive.object");

        //modern untracked
        db.execSQL("INSERT OR IGNORE INTO untracked SELECT * FROM archive.untracked");

        //modern photo urls
        db.execSQL("INSERT OR IGNORE INTO photo_url SELECT * FROM archive.photo_url");

    }

    protected static void migrateRssItems(SQLiteDatabase db){
        //RSS stuff that we can just migrate wholesale
        db.execSQL("INSERT OR IGNORE INTO featured_recipe SELECT * FROM archive.featured_recipe");
        db.execSQL("INSERT OR IGNORE INTO featured_recipe_ingredient SELECT * FROM archive.featured_recipe_ingredient");
        db.execSQL("INSERT OR IGNORE INTO featured_recipe_instruction SELECT * FROM archive.featured_recipe_instruction");
    }

    protected static void migrateAllMemberItems(SQLiteDatabase db){
        // Enables all four categories, so favorites and recents of every kind are copied.
        migrateAllMemberItems(db, true, true, true, true);
    }

    /**
     * The flags gate only favorites and recents; member items and scanned foods are always copied.
     * cleanData must come last because its portion and meal copies look up the food_upc and
     * food_item rows copied by the earlier steps.
     */
    protected static void migrateAllMemberItems(SQLiteDatabase db,
                                                boolean migrateFoods, boolean migrateMeals, boolean migrateActivities, boolean migrateRecipes) {
        migrateMemberItems(db);
        migrateMemberScanned(db);
        migrateMemberFavorite(db, migrateFoods, migrateMeals, migrateActivities, migrateRecipes);
        migrateMemberRecent(db, migrateFoods, migrateMeals, migrateActivities, migrateRecipes);
        cleanData(db);
    }

    //member foods/recipes/meals/activities that are created by user from app
    protected static void migrateMemberItems(SQLiteDatabase db){
        migrateMemberFoods(db);
        migrateMemberMeals(db);
        migrateMemberActivities(db);
        migrateMemberRecipes(db);
    }

    //food items stored from barcode scan.
    protected static void migrateMemberScanned(SQLiteDatabase db){
        //scanned foods
        db.execSQL("INSERT OR IGNORE INTO food_upc SELECT * FROM archive.food_upc");
        // Runs after the food_upc copy so foods behind newly copied barcodes are included; the
        // not-in filter leaves food items already in the main table untouched.
        db.execSQL("insert into food_item select * from archive.food_item fi2 " +
                "where fi2.food_item_id in (select food_id from food_upc) " +
                "and fi2.food_item_id not in (select food_item_id from food_item)");
    }

    //user favorites for foods, meals, activitys, and recipes
    protected static void migrateMemberFavorite(SQLiteDatabase db){
        migrateMemberFavorite(db, true, true, true, true);
    }

    /**
     * Each flag independently selects one category; with all four false nothing is copied.
     */
    protected static void migrateMemberFavorite(SQLiteDatabase db, boolean migrateFoods, boolean migrateMeals,
                                                boolean migrateActivities, boolean migrateRecipes) {
        if (migrateFoods) {
            migrateMemberFavoriteFoods(db);
        }
        if (migrateMeals) {
            migrateMemberFavoriteMeals(db);
        }
        if (migrateActivities) {
            migrateMemberFavoriteActivities(db);
        }
        if (migrateRecipes) {
            migrateMemberFavoriteRecipes(db);
        }
    }


    //user recent for foods, meals, activitys, and recipes
    protected static void migrateMemberRecent(SQLiteDatabase db, boolean migrateFoods, boolean migrateMeals,
                                              boolean migrateActivities, boolean migrateRecipes) {
        if (migrateFoods) {
            migrateMemberRecentFoods(db);
        }
        if (migrateMeals) {
            migrateMemberRecentMeals(db);
        }
        if (migrateActivities) {
            migrateMemberRecentActivities(db);
        }
        if (migrateRecipes) {
            migrateMemberRecentRecipes(db);
        }
    }

    protected static void cleanData(SQLiteDatabase db) {
        // Captured before any portion is copied so the later portion_type_id remap reaches only
        // rows added here. For example, with a max rowid of 120, new rows get higher rowids and
        // only those are remapped. On an empty table ifnull yields 0, so every row counts as new.
        final long lastPortionRowId = DatabaseUtils.longForQuery(db, "select ifnull(max(rowid), 0) from food_portion", null);
        // Copies archive portions of scanned foods whose (food_item_id, portion_id) pair is not
        // yet in the main table. The first column gets NULL instead of the archive value.
        db.execSQL("insert or ignore into food_portion " +
                "select NULL, fp.food_item_id, fp.portion_id, fp.portion_type_id, fp.portion_size, fp.weight_type, fp.weight, fp.qty, fp.default_portion_flag, " +
                "fp.calorie, fp.fibre, fp.total_fat, fp.is_set_points, fp.note, fp.obsolete_flag, fp.portion_sugar_alcohol, fp.portion_alcohol, " +
                "fp.portion_protein, fp.portion_total_carb, fp.pv2_points_value, fp.preparation_style_id, fp.is_zero_point_food_flag, fp.satisfaction_indicator, " +
                "fp.show_portion_weight " +
                "from archive.food_portion fp left join (select * from food_portion) ufp " +
                    "on fp.food_item_id = ufp.food_item_id and fp.portion_id = ufp.portion_id " +
                "where fp.food_item_id in (select food_id from food_upc) and ufp.food_item_id is null");

        // Does the same for foods that have a non-null username in the main table; the null check
        // on fi turns the left join into a match requirement. The ufp anti-join also skips pairs
        // inserted by the statement above.
        db.execSQL("insert or ignore into food_portion " +
                "select NULL, fp.food_item_id, fp.portion_id, fp.portion_type_id, fp.portion_size, fp.weight_type, fp.weight, fp.qty, fp.default_portion_flag, " +
                "fp.calorie, fp.fibre, fp.total_fat, fp.is_set_points, fp.note, fp.obsolete_flag, fp.portion_sugar_alcohol, fp.portion_alcohol, " +
                "fp.portion_protein, fp.portion_total_carb, fp.pv2_points_value, fp.preparation_style_id, fp.is_zero_point_food_flag, fp.satisfaction_indicator, " +
                "fp.show_portion_weight " +
                "from archive.food_portion fp left join food_item fi on fi.food_item_id = fp.food_item_id and fi.username is not null " +
                "left join food_portion ufp on fp.food_item_id = ufp.food_item_id and fp.portion_id = ufp.portion_id " +
                "where fi.food_item_id is not null and ufp.food_item_id is null");

        // Portion definitions are reconciled after the portion copies, so only the copied rows are
        // remapped. For the same id: if the name matches, nothing happens; if the name differs or
        // is null, a new definition is added; if the id is missing, the archive row is copied
        // as-is.
        Cursor c = db.rawQuery("select portion_type_id, portion_name, obsolete_flag from archive.food_portion_def", null);
        try {
            while (c != null && c.moveToNext()) {
                long portionTypeId = c.getLong(0);
                String portionName = c.getString(1);
                String portionObsolete = c.getString(2);

                // Looks up the main definition with the same id for each archive definition; only
                // the first matching row is read.
                Cursor currentPortionDef = db.rawQuery("select portion_type_id, portion_name, obsolete_flag from food_portion_def where portion_type_id = ?",
                        new String[]{String.valueOf(portionTypeId)});
                try {
                    if (currentPortionDef != null && currentPortionDef.moveToNext()) {
                        String name = currentPortionDef.getString(1);

                        if (name == null || !name.equals(portionName)) {
                            ContentValues values = new ContentValues();
                            values.put("portion_name", portionName);
                            values.put("obsolete_flag", portionObsolete);
                            // insert returns -1 on failure, so the remap below runs only when a
                            // new definition row was actually created.
                            long newId = db.insert("food_portion_def", null, values);

                            if (newId > 0) {
                                // Example: archive type 7 is named cup but main type 7 is named
                                // slice, so a new definition gets id 42. Copied portions with type
                                // 7 and rowid above lastPortionRowId then move to 42, while older
                                // rows keep 7.
                                db.execSQL("update food_portion set portion_type_id = ? where portion_type_id = ? and rowid > ?", new Object[]{newId, portionTypeId, lastPortionRowId});
                            }
                        }
                    } else {
                        // Reached when the main table has no definition with this id, so the
                        // archive row keeps its own id.
                        db.execSQL("insert into food_portion_def select * from archive.food_portion_def fpd where fpd.portion_type_id = " + portionTypeId);
                    }
                }
                finally {
                    if (currentPortionDef != null) currentPortionDef.close();
                }
            }
        }
        finally {
            if (c != null) c.close();
        }

        // Copies meals item by item only when the meal has no meal_item rows in the main table, so
        // a meal is taken whole or not at all. Example: if the archive holds 3 items for meal 5
        // and the main table holds none, all 3 are copied; if the main table already holds 1, none
        // are.
        db.execSQL("insert or ignore into meal_item select NULL, mi.meal_id, mi.item_seq, mi.food_item_id, mi.portion_id, mi.recipe_id, mi.qty, mi.obsolete_flag from archive.meal_item mi where mi.meal_id in " +
                "(select mi.meal_id from archive.meal_item mi left join meal_item mi2 on mi.meal_id = mi2.meal_id " +
                    "where mi2.meal_id is null)");

        // Same whole-or-nothing rule per recipe, but all archive columns are copied as-is.
        db.execSQL("insert or ignore into recipe_ingradient select i.* from archive.recipe_ingradient i where i.recipe_id in " +
                "(select i.recipe_id from archive.recipe_ingradient i left join recipe_ingradient i2 on i.recipe_id = i2.recipe_id " +
                "where i2.recipe_id is null)");

        db.execSQL("insert or ignore into recipe_instruction select i.* from archive.recipe_instruction i where i.recipe_id in " +
                "(select i.recipe_id from archive.recipe_instruction i left join recipe_instruction i2 on i.recipe_id = i2.recipe_id " +
                "where i2.recipe_id is null)");

        // Empty names become null, and missing quantities fall back to the portion size.
        db.execSQL("update food_item set wwi_food_item_name = null where wwi_food_item_name = ''");
        db.execSQL("update food_portion set qty = portion_size where qty is null");

        // Counts food items with a positive id, obsolete_flag 'N' and no portion rows at all. Any
        // such row clears the last member food sync time and starts a sync. This check runs before
        // express foods are re-keyed.
        SQLiteStatement stmt = db.compileStatement("select count() from (select fi.food_item_id,  fp.count, fi.obsolete_flag from food_item fi left join (select food_item_id, count() as count from food_portion group by food_item_id) fp on fi.food_item_id = fp.food_item_id) where count is null and food_item_id > 0 and obsolete_flag = 'N'");
        try {
            if (stmt.simpleQueryForLong() > 0) {
                WWApplication.getUserState().setLastMemberFoodSync(0);
                WWApplication.getState().sync();
            }
        }
        finally {
            stmt.close();
        }

        // These are the tables and columns that hold a food item id, besides food_portion. All of
        // them are rewritten when an express food is re-keyed; food_portion only when a new id is
        // assigned.
        final Map<String, String> tables = new MapBuilder<String, String>()
                .put("food_item", "food_item_id")
                .put("food_item_favorite", "item_id")
                .put("food_item_recent", "item_id")
                .put("meal_item", "food_item_id")
                .toMap();

        // Both cursors are reopened on each pass, so each is closed before reassignment and again
        // in the finally block.
        Cursor sameNameFood = null, nextExpressId = null;

        try {
            // c is reused; its earlier cursor was already closed above.
            c = db.rawQuery("select food_item_id, food_item_name, pv2_point_off from food_item where food_item_id > 0 and is_express = 1", null);
            if (c.moveToFirst()) do {
                long oldId = c.getLong(c.getColumnIndex("food_item_id"));
                if (sameNameFood != null) sameNameFood.close();
                // Looks for an existing negative-id food with the same name and pv2_point_off
                // value; only the first match is used.
                sameNameFood = db.rawQuery("select food_item_id from food_item where food_item_name = ? and food_item_id < 0 and pv2_point_off = ?", new String[] {
                        c.getString(c.getColumnIndex("food_item_name")), c.getString(c.getColumnIndex("pv2_point_off"))
                });
                long newId;

                if (sameNameFood.moveToFirst()) {
                    newId = sameNameFood.getLong(0);
                    // Merges into the existing negative id: the positive row is deleted and the
                    // table loop below redirects references. Its food_portion rows are not moved
                    // in this branch.
                    db.execSQL("delete from food_item where food_item_id = ?", new Object[] { oldId });
                } else {
                    if (nextExpressId != null) nextExpressId.close();
                    // The inner min is the aggregate and the outer min the two-argument scalar.
                    // Example: if the lowest id is -4, the new id is -5; if every id is positive,
                    // min(…, 0) gives 0 and the new id is -1.
                    nextExpressId = db.rawQuery("select min(min(food_item_id), 0) - 1 from food_item", null);
                    if (nextExpressId.moveToFirst()) {
                        newId = nextExpressId.getLong(0);
                        db.execSQL("update food_portion set food_item_id = ? where food_item_id = ?", new Object[]{newId, oldId});
                    } else {
                        LogIt.w(DbMigrationHelper.class, "Could not get next express ID");
                        // Inside do-while, continue jumps to the c.moveToNext() condition, so the
                        // loop still advances to the next express food.
                        continue;
                    }
                }

                // In the new-id case this also rewrites the food_item key itself; in the merge
                // case the food_item update matches nothing because the row was deleted.
                for (Map.Entry<String, String> table : tables.entrySet()) {
                    db.execSQL("update " + table.getKey() + " set " + table.getValue() + " = ? where " + table.getValue() + " = ?",
                            new Object[]{newId, oldId});
                }
            } while (c.moveToNext());
        }
        finally {
            if (c != null) c.close();
            if (sameNameFood != null) sameNameFood.close();
            if (nextExpressId != null) nextExpressId.close();
        }
    }

    private static void migrateMemberFoods(SQLiteDatabase db) {
        // Copies only rows with a non-null username; the three methods below follow the same rule
        // for meals, exercises and recipes.
        db.execSQL("insert or ignore into food_item select * from archive.food_item fi2 where fi2.username is not null");
    }

    private static void migrateMemberMeals(SQLiteDatabase db) {
        db.execSQL("insert or ignore into meal select * from archive.meal m2 where m2.username is not null");
    }

    private static void migrateMemberActivities(SQLiteDatabase db) {
        db.execSQL("insert or ignore into exercise select * from archive.exercise e2 where e2.username is not null");
    }

    private static void migrateMemberRecipes(SQLiteDatabase db) {
        db.execSQL("insert or ignore into recipe select * from archive.recipe r2 where r2.username is not null");
    }

    private static void migrateMemberFavoriteFoods(SQLiteDatabase db) {
        db.execSQL("INSERT OR IGNORE INTO food_item_favorite SELECT * FROM archive.food_item_favorite");
        // Pulls in the archive food rows that the copied favorites point to and that are missing
        // from the main table. The other favorite and recent methods below repeat this pattern for
        // their own tables.
        db.execSQL("insert into food_item select * from archive.food_item fi2 " +
                "where fi2.food_item_id in (select item_id from food_item_favorite) " +
                "and fi2.food_item_id not in (select food_item_id from food_item)");
    }

    private static void migrateMemberFavoriteMeals(SQLiteDatabase db) {
        db.execSQL("INSERT OR IGNORE INTO meal_favorite SELECT * FROM archive.meal_favorite");
        db.execSQL("insert into meal select * from archive.meal m2 " +
                "where m2.meal_id in (select item_id from meal_favorite) " +
                "and m2.meal_id not in (select meal_id from meal)");
    }

    private static void migrateMemberFavoriteActivities(SQLiteDatabase db) {
        db.execSQL("INSERT OR IGNORE INTO exercise_favorite SELECT * FROM archive.exercise_favorite");
        db.execSQL("insert into exercise select * from archive.exercise e2 " +
                "where e2.exer_id in (select item_id from exercise_favorite) " +
                "and e2.exer_id not in (select exer_id from exercise)");
    }

    private static void migrateMemberFavoriteRecipes(SQLiteDatabase db) {
        db.execSQL("INSERT OR IGNORE INTO recipe_favorite SELECT * FROM archive.recipe_favorite");
        db.execSQL("insert into recipe select * from archive.recipe r2 " +
                "where r2.recipe_id in (select item_id from recipe_favorite) " +
                "and r2.recipe_id not in (select recipe_id from recipe)");
    }

    private static void migrateMemberRecentFoods(SQLiteDatabase db) {
        db.execSQL("INSERT OR IGNORE INTO food_item_recent SELECT * FROM archive.food_item_recent");
        db.execSQL("insert into food_item select * from archive.food_item fi2 " +
                "where fi2.food_item_id in (select item_id from food_item_recent) " +
                "and fi2.food_item_id not in (select food_item_id from food_item)");
    }

    private static void migrateMemberRecentMeals(SQLiteDatabase db) {
        db.execSQL("INSERT OR IGNORE INTO meal_recent SELECT * FROM archive.meal_recent");
        db.execSQL("insert into meal select * from archive.meal m2 " +
                "where m2.meal_id in (select item_id from meal_recent) " +
                "and m2.meal_id not in (select meal_id from meal)");
    }

    private static void migrateMemberRecentActivities(SQLiteDatabase db) {
        db.execSQL("INSERT OR IGNORE INTO exercise_recent SELECT * FROM archive.exercise_recent");
        db.execSQL("insert into exercise select * from archive.exercise e2 " +
                "where e2.exer_id in (select item_id from exercise_recent) " +
                "and e2.exer_id not in (select exer_id from exercise)");
    }

    private static void migrateMemberRecentRecipes(SQLiteDatabase db) {
        db.execSQL("INSERT OR IGNORE INTO recipe_recent SELECT * FROM archive.recipe_recent");
        db.execSQL("insert into recipe select * from archive.recipe r2 " +
                "where r2.recipe_id in (select item_id from recipe_recent) " +
                "and r2.recipe_id not in (select recipe_id from recipe)");
    }

    private static void migrateManufacturer(SQLiteDatabase db){
        // Plain insert; the not-in filter skips manufacturer ids already in the main table.
        db.execSQL("insert into food_manufacturer select * from archive.food_manufacturer r2 " +
                "where r2.manufacturer_id not in (select manufacturer_id from food_manufacturer)");
    }
}
