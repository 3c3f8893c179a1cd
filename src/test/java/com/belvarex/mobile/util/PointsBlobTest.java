/*
 * Stores food points with DataUtil.encryptPoints in an in-memory SQLite table, keyed by each
 * food's id. It reads them back through RowItem.buildRowItem from a query that aliases the columns
 * to the names a search row uses.
 */
package com.belvarex.mobile.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belvarex.mobile.model.RowItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Points stored encrypted in a food row, as the seed writes them, read back by the search rows. */
@RunWith(RobolectricTestRunner.class)
public class PointsBlobTest {

    @Test
    public void searchRowReadsThePointsStoredForItsFood() {
        // A null path gives an in-memory database that lives only for this test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE food_item (food_item_id INTEGER PRIMARY KEY, food_item_name TEXT, pv2_point_off BLOB)");
        // The two foods have different ids and points, 0 and 7, so each row must decode with its
        // own id to give its number back.
        insertFood(db, 417L, "Apple", 0f);
        insertFood(db, 90210L, "Pizza slice", 7f);

        // ORDER BY puts id 417 (0 points) before 90210 (7 points), matching the order of the
        // assertions.
        Cursor cursor = db.rawQuery("SELECT food_item_id AS _id, food_item_name AS displayValue, 1 AS type, "
                + "pv2_point_off AS points, '' AS prep_style FROM food_item ORDER BY food_item_id", null);
        cursor.moveToFirst();
        assertEquals(0, RowItem.buildRowItem(cursor, RuntimeEnvironment.getApplication(), "").getPoints());
        cursor.moveToNext();
        assertEquals(7, RowItem.buildRowItem(cursor, RuntimeEnvironment.getApplication(), "").getPoints());
        cursor.close();
    }

    private static void insertFood(SQLiteDatabase db, long id, String name, float points) {
        ContentValues values = new ContentValues();
        values.put("food_item_id", id);
        values.put("food_item_name", name);
        // The id is passed with the points, so the stored blob depends on both.
        values.put("pv2_point_off", DataUtil.encryptPoints(id, points));
        db.insert("food_item", null, values);
    }
}
