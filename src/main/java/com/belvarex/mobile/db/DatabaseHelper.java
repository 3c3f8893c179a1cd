/*
 * Wraps the app's SQLite database file through OrmLite, offering typed DAO getters, thin
 * pass-throughs to SQLiteDatabase, and runners for SQL files kept under the assets "sql/" folder.
 * The pass-through methods reach the database through getDatabase, so they share the writable
 * connection that SQLiteOpenHelper keeps open. Script files are read as text, cut into statements
 * on semicolons, stripped of "#" comments and run together in one transaction. Queries read from
 * assets go through the static query method, which turns "{key}" placeholders into bound arguments
 * taken from a map. Callers that manage transactions themselves must call beginTransaction, then
 * transactionSuccess, then endTransaction in a finally block.
 */
package com.belvarex.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dratanex.util.IOUtil;
import com.dratanex.util.StringUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.ActivityDao;
import com.belvarex.mobile.db.dao.FavoriteActivityDao;
import com.belvarex.mobile.db.dao.FavoriteFoodDao;
import com.belvarex.mobile.db.dao.FavoriteMealDao;
import com.belvarex.mobile.db.dao.FavoriteRecipeDao;
import com.belvarex.mobile.db.dao.FeaturedRecipeDao;
import com.belvarex.mobile.db.dao.FeaturedRecipeIngredientDao;
import com.belvarex.mobile.db.dao.FeaturedRecipeInstructionDao;
import com.belvarex.mobile.db.dao.FoodDao;
import com.belvarex.mobile.db.dao.FoodManufacturerDao;
import com.belvarex.mobile.db.dao.MealDao;
import com.belvarex.mobile.db.dao.MealItemDao;
import com.belvarex.mobile.db.dao.PortionDao;
import com.belvarex.mobile.db.dao.RecentActivityDao;
import com.belvarex.mobile.db.dao.RecentFoodDao;
import com.belvarex.mobile.db.dao.RecentMealDao;
import com.belvarex.mobile.db.dao.RecentRecipeDao;
import com.belvarex.mobile.db.dao.RecipeDao;
import com.belvarex.mobile.db.dao.RecipeIngredientDao;
import com.belvarex.mobile.db.dao.RecipeInstructionDao;
import com.belvarex.mobile.db.dao.TrackedActivityDao;
import com.belvarex.mobile.db.dao.TrackedFoodDao;
import com.belvarex.mobile.db.dao.TrackedMealDao;
import com.belvarex.mobile.db.dao.TrackedMealItemDao;
import com.belvarex.mobile.db.dao.TrackedRecipeDao;
import com.belvarex.mobile.db.dao.UPCDetailsDao;
import com.belvarex.mobile.db.model.Activity;
import com.belvarex.mobile.db.model.FavoriteActivity;
import com.belvarex.mobile.db.model.FavoriteFood;
import com.belvarex.mobile.db.model.FavoriteMeal;
import com.belvarex.mobile.db.model.FavoriteRecipe;
import com.belvarex.mobile.db.model.FeaturedRecipe;
import com.belvarex.mobile.db.model.FeaturedRecipeIngredient;
import com.belvarex.mobile.db.model.FeaturedRecipeInstruction;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.FoodManufacturer;
import com.belvarex.mobile.db.model.Meal;
import com.belvarex.mobile.db.model.MealItem;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.db.model.RecentActivity;
import com.belvarex.mobile.db.model.RecentFood;
import com.belvarex.mobile.db.model.RecentMeal;
import com.belvarex.mobile.db.model.RecentRecipe;
import com.belvarex.mobile.db.model.Recipe;
import com.belvarex.mobile.db.model.RecipeIngredient;
import com.belvarex.mobile.db.model.RecipeInstruction;
import com.belvarex.mobile.db.model.TrackedActivity;
import com.belvarex.mobile.db.model.TrackedFood;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.db.model.TrackedMealItem;
import com.belvarex.mobile.db.model.TrackedRecipe;
import com.belvarex.mobile.db.model.UPCDetails;
import com.belvarex.mobile.model.SQLTask;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = DatabaseHelper.class.getSimpleName();

	/**
	 * File name handed to SQLiteOpenHelper; it is opened from the app's default database
	 * directory.
	 */
	public static final String DB_NAME = "food.db";
	public static final int DB_VERSION = 10;

	/**
	 * Group 1 is the single character before the brace, which must not be a backslash, or the
	 * start of the text; group 2 is the key, matched lazily up to the first closing brace. So
	 * "\{x\}" is never matched and is later unescaped to a literal "{x}".
	 */
	private static final Pattern REPLACE_PATTERN = Pattern.compile("([^\\\\]|^)\\{(.+?)\\}");
	/**
	 * Needed only to open asset files in the script and query runners.
	 */
	private final Context context;

    /**
     * Passes a null cursor factory, so the platform's default cursors are used.
     */
    public DatabaseHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }



    public SQLiteStatement compileStatement(String sql) {
    	return getDatabase().compileStatement(sql);
    }

    public void beginTransaction(){
    	 // The listener is tagged with this class name. Opening on the writable database means
    	 // nested calls join the outer transaction.
    	 getDatabase().beginTransactionWithListener(new CrittercismSQLiteTransactionListener(getClass().getName()));
    }

    /**
     * Marks the work as committed; without it, endTransaction rolls back everything since
     * beginTransaction.
     */
    public void transactionSuccess(){
    	getDatabase().setTransactionSuccessful();
    }

    public void endTransaction(){
    	getDatabase().endTransaction();
    }

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

	}

	/**
	 * Stores one URL per meal and size, keyed as "width-height", for example 320 and 240 give
	 * "320-240". The insert result is discarded, so a failed insert passes silently.
	 */
	public void setImageURL(long mealID, int width, int height, String url) {
		ContentValues values = new ContentValues();
		values.put("meal_id", mealID);
		values.put("key", width + "-" + height);
		values.put("url", url);
		getDatabase().insert("photo_url", null, values);
	}

	/**
	 * Looks up the key built exactly as setImageURL builds it and returns the first matching row's
	 * URL, or null when there is none.
	 */
	public String getImageURL(long mealID, int width, int height) {
		Cursor c = null;
		try {
			c = getDatabase().rawQuery("select url from photo_url where meal_id=? and key=?", new String[] {String.valueOf(mealID),
					width + "-" + height});
			if (c == null || !c.moveToNext()) {
				return null;
			}
			return c.getString(0);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public Cursor query(String sql, String... selectionArgs) {
		return getDatabase().rawQuery(sql, selectionArgs);
	}

	public Cursor cursorRawQuery(String QueryString) {
		return getDatabase().rawQuery(QueryString, null);
	}

	public int update(String table, ContentValues values, String selection, String[] selectionArgs) {
		return getDatabase().update(table, values, selection, selectionArgs);
	}

	public Cursor cursorRawQuery(String QueryString, String[] args) {
		return getDatabase().rawQuery(QueryString, args);
	}

	public Cursor query(SQLiteQueryBuilder queryBuilder, String[] projection, String selection, String[] selectionArgs,
			String orderBy) {
		return queryBuilder.query(getDatabase(), projection, selection, selectionArgs, null, null, orderBy);
	}

	public Cursor executeQuery(SQLTask inTask) {
		String QueryString = inTask.getMainQuery();
		return getDatabase().rawQuery(QueryString, null);
	}

	/**
	 * Passes an empty argument array, so the where clause must not contain "?" placeholders.
	 * Returns true only when at least one row was removed.
	 */
	public boolean delete(String tablename, String where) {
		return getDatabase().delete(tablename, where, new String[] {}) > 0;
	}

	public int delete(String table, String selection, String[] selectionArgs) {
		return getDatabase().delete(table, selection, selectionArgs);
	}

	public void execSQL(String sql) {
		getDatabase().execSQL(sql);
	}

	/**
	 * The middle argument is SQLite's null column hack, used when the values set is empty.
	 */
	public long replace(String tablename, String hack, ContentValues cv) {
		return getDatabase().replace(tablename, hack, cv);
	}

	public Cursor query(boolean distinct, String table, String[] columns) {
		return getDatabase().query(distinct, table, columns, null, null, null, null, null, null);
	}

	public Cursor query(boolean distinct, String table, String[] columns, String selection) {
		return getDatabase().query(distinct, table, columns, selection, null, null, null, null, null);
	}

	/**
	 * SQLiteOpenHelper caches the open database, so repeated calls return the same connection
	 * rather than reopening the file.
	 */
	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	/**
	 * All rows go in under one transaction. If any insert throws, transactionSuccess is skipped
	 * and endTransaction rolls back every row. A row whose insert only returns -1 does not stop
	 * the rest.
	 */
	public void insertAll(String table, Collection<ContentValues> values) {
		try {
			beginTransaction();
			for (ContentValues data : values) {
				getDatabase().insert(table, null, data);
			}
			transactionSuccess();
		} finally {
			endTransaction();
		}
	}

	/**
	 * Returns the new row id, or -1 when the insert fails without throwing.
	 */
	public long insert(String table, ContentValues values) {
		long id;
		try {
			beginTransaction();
			id = getDatabase().insert(table, null, values);
			transactionSuccess();
		} finally {
			endTransaction();
		}
		return id;
	}

	public long replace(String table, ContentValues values) {
		long id;
		try {
			beginTransaction();
			id = getDatabase().replace(table, null, values);
			transactionSuccess();
		} finally {
			endTransaction();
		}
		return id;
	}

	/**
	 * The query must hold exactly one "?", bound to id. The first column of the first row is read
	 * as an int, and 0 is returned when there are no rows. It runs through the helper returned by
	 * WWApplication.getDatabase, not through this instance.
	 */
	public int getCount(String query, long id){
		Cursor cursor = null;
		try{
			cursor = WWApplication.getDatabase().cursorRawQuery(query, new String[] {String.valueOf(id)});
			if(cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Every DAO getter below follows this pattern: OrmLite's getDao is asked for the entity's DAO
	 * and the result is cast to the typed DAO. On SQLException the error is logged and null is
	 * returned, so callers must check for null. A mismatched mapping would throw
	 * ClassCastException instead.
	 */
	public  FoodDao getFoodDao(){
		FoodDao dao = null;
		try {
			dao = (FoodDao)getDao(Food.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  FavoriteFoodDao getFavoriteFoodDao(){
		FavoriteFoodDao dao = null;
		try {
			dao = (FavoriteFoodDao)getDao(FavoriteFood.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  FavoriteRecipeDao getFavoriteRecipeDao(){
		FavoriteRecipeDao dao = null;
		try {
			dao = (FavoriteRecipeDao)getDao(FavoriteRecipe.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  RecentRecipeDao getRecentRecipeDao(){
		RecentRecipeDao dao = null;
		try {
			dao = (RecentRecipeDao)getDao(RecentRecipe.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  RecentFoodDao getRecentFoodDao(){
		RecentFoodDao dao = null;
		try {
			dao = (RecentFoodDao)getDao(RecentFood.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  RecentMealDao getRecentMealDao(){
		RecentMealDao dao = null;
		try {
			dao = (RecentMealDao)getDao(RecentMeal.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  RecentActivityDao getRecentActivityDao(){
		RecentActivityDao dao = null;
		try {
			dao = (RecentActivityDao)getDao(RecentActivity.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  PortionDao getPortionDao(){
		PortionDao dao = null;
		try {
			dao = (PortionDao)getDao(Portion.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  FeaturedRecipeDao getFeaturedRecipeDao(){
		FeaturedRecipeDao dao = null;
		try {
			dao = (FeaturedRecipeDao)getDao(FeaturedRecipe.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  FeaturedRecipeInstructionDao getFeaturedRecipeInstructionDao(){
		FeaturedRecipeInstructionDao dao = null;
		try {
			dao = (FeaturedRecipeInstructionDao)getDao(FeaturedRecipeInstruction.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  RecipeInstructionDao getRecipeInstructionDao(){
		RecipeInstructionDao dao = null;
		try {
			dao = (RecipeInstructionDao)getDao(RecipeInstruction.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  RecipeIngredientDao getRecipeIngredientDao(){
		RecipeIngredientDao dao = null;
		try {
			dao = (RecipeIngredientDao)getDao(RecipeIngredient.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  FeaturedRecipeIngredientDao getFeaturedRecipeIngredientDao(){
		FeaturedRecipeIngredientDao dao = null;
		try {
			dao = (FeaturedRecipeIngredientDao)getDao(FeaturedRecipeIngredient.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  TrackedActivityDao getTrackedActivityDao(){
		TrackedActivityDao dao = null;
		try {
			dao = (TrackedActivityDao)getDao(TrackedActivity.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  TrackedFoodDao getTrackedFoodDao(){
		TrackedFoodDao dao = null;
		try {
			dao = (TrackedFoodDao)getDao(TrackedFood.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  TrackedMealDao getTrackedMealDao(){
		TrackedMealDao dao = null;
		try {
			dao = (TrackedMealDao)getDao(TrackedMeal.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  TrackedRecipeDao getTrackedRecipeDao(){
		TrackedRecipeDao dao = null;
		try {
			dao = (TrackedRecipeDao)getDao(TrackedRecipe.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public  MealDao getMealDao(){
		MealDao dao = null;
		try {
			dao = (MealDao)getDao(Meal.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public FavoriteActivityDao getFavoriteActivityDao() {
		FavoriteActivityDao dao = null;
		try {
			dao = (FavoriteActivityDao)getDao(FavoriteActivity.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}

	public RecipeDao getRecipeDao() {
		RecipeDao dao = null;
		try {
			dao = (RecipeDao)getDao(Recipe.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get dao", e);
		}
		return dao;
	}

	public FavoriteMealDao getFavoriteMealDao() {
		FavoriteMealDao dao = null;
		try {
			dao = (FavoriteMealDao)getDao(FavoriteMeal.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get dao", e);
		}
		return dao;
	}

	public ActivityDao getActivityDao() {
		ActivityDao dao = null;
		try {
			dao = (ActivityDao)getDao(Activity.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get dao", e);
		}
		return dao;
	}

	public MealItemDao getMealItemDao() {
		MealItemDao dao = null;
		try {
			dao = (MealItemDao)getDao(MealItem.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get dao", e);
		}
		return dao;
	}

	public TrackedMealItemDao getTrackedMealItemDao() {
		TrackedMealItemDao dao = null;
		try {
			dao = (TrackedMealItemDao)getDao(TrackedMealItem.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get dao", e);
		}
		return dao;
	}

	public  UPCDetailsDao getUPCDetailsDao() {
		UPCDetailsDao dao = null;
		try {
			dao = (UPCDetailsDao)getDao(UPCDetails.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get dao", e);
		}
		return dao;
	}

	public  FoodManufacturerDao getFoodManufacturerDao(){
		FoodManufacturerDao dao = null;
		try {
			dao = (FoodManufacturerDao)getDao(FoodManufacturer.class);
		} catch (SQLException e) {
			Log.e(TAG, "Failure to get  dao", e);
		}
		return dao;
	}


	/**
	 * Instance forms bind this helper's context and writable database to the static script runner.
	 */
	public void runScriptFromAssets(String assetFilename, Map<String, Object> paramMap) {
		runScriptFromAssets(context, getDatabase(), assetFilename, paramMap);
	}

	public void runScriptFromAssets(String assetFilename) {
		runScriptFromAssets(context, getDatabase(), assetFilename, null);
	}

    public static boolean columnExists(SQLiteDatabase db, String tableName, String columnName){
    	Cursor c = null;
        try{
	    	c = db.rawQuery("PRAGMA table_info(" + tableName + ")", new String[]{});
	    	while(c.moveToNext()){
	    		// Compares exactly and case-sensitively, so "Name" does not match "name".
	    		String colName = c.getString(c.getColumnIndex("name"));
	    		if(colName != null && colName.equals(columnName)){
	    			return true;
	    		}
	    	}
	    	return false;
        }
        finally{
            if(c != null){
            	c.close();
            }
        }
    }

    public static void runScriptFromAssets(Context context, SQLiteDatabase db, String assetFilename) {
    	runScriptFromAssets(context, db, assetFilename, null);
    }

    /**
     * The name is normalized first, for example "init" becomes "sql/init.sql". A read failure is
     * logged and swallowed, so the caller cannot tell that nothing ran.
     */
    public static void runScriptFromAssets(Context context, SQLiteDatabase db, String assetFilename, Map<String,Object> paramMap) {
		try {
			assetFilename = getSqlAssetFilename(assetFilename);
			runScript(db, IOUtil.readAsString(context.getAssets().open(assetFilename)), paramMap);
		} catch (IOException e) {
			Log.e(TAG, "Could not run script", e);
		}
	}

	public static void runScript(SQLiteDatabase db, String sqlScript) {
		runScript(db, sqlScript, null);
	}

	/**
	 * Returns the first column of the first row. It returns 0 when the asset could not be read or
	 * the query gave no rows, so 0 cannot tell these apart from a real zero.
	 */
	public long queryFromAssetsForLong(String assetFilename, Map<String, Object> paramMap) {
		Cursor c = null;
		try {
			c = queryFromAssets(assetFilename, paramMap);
			if (c == null) {
				return 0;
			}
			if (!c.moveToFirst()) {
				return 0;
			}
			return c.getLong(0);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public Cursor queryFromAssets(String assetFilename) {
		return queryFromAssets(assetFilename, null);
	}

	/**
	 * Returns null when the asset cannot be opened or read; the caller owns and must close a
	 * returned cursor.
	 */
	public Cursor queryFromAssets(String assetFilename, Map<String, Object> paramMap) {
		try {
			assetFilename = getSqlAssetFilename(assetFilename);
			return query(getDatabase(), IOUtil.readAsString(context.getAssets().open(assetFilename)), paramMap);
		} catch (IOException e) {
			Log.e(TAG, "Could not run script", e);
		}
		return null;
	}

	public Cursor query(String sql, Map<String, Object> paramMap) {
		return query(getDatabase(), sql, paramMap);
	}

	/**
	 * With a null map the SQL is run as is, with no placeholder replacement. With a map, each
	 * unescaped "{key}" becomes a "?" bound from the map, or NULL for a null value, in order of appearance.
	 */
	public static Cursor query(SQLiteDatabase db, String sql, Map<String, Object> paramMap) {
		if (paramMap != null) {
			// Sized by every "{" in the text, escaped ones included, so it can only be too large.
			// The copyOf below trims it to the number of values actually bound.
			String[] args = new String[StringUtil.countOf(sql, '{')];
			Matcher matcher = REPLACE_PATTERN.matcher(sql);
			StringBuilder builder = new StringBuilder();
			int i = 0;
			int idx = 0;
			while (matcher.find()) {
				String key = matcher.group(2);
				if (!paramMap.containsKey(key)) {
					Log.d("####", "Could not find parameter for sql script: " + key);
				}
				// A key missing from the map, or mapped to null, is written as SQL NULL. Other
				// values are bound as their String.valueOf text.
				Object value = paramMap.get(key);
				if (value != null) {
					args[idx++] = String.valueOf(value);
				}
				// Keeps text up to and including the character captured before the brace, then
				// swaps the placeholder for a bind marker, or NULL for a null value. For example, "where id={id}" becomes
				// "where id=?" with args[0] set to the "id" value.
				builder.append(sql.substring(i, matcher.start() == 0 ? 0 : matcher.start() + 1));
				builder.append(value != null ? "?" : "NULL");
				i = matcher.end();
			}
			// Appends the tail after the last placeholder, or the whole text when there was none.
			builder.append(sql.substring(i, sql.length()));
			args = Arrays.copyOf(args, idx);
			// Escaped braces are unescaped only after matching, so they reach SQLite as literal
			// braces and never become bind markers.
			String result = builder.toString().replace("\\{", "{").replace("\\}", "}");
			return db.rawQuery(result, args);
		}
		// The empty array means the SQL must carry no "?" of its own.
		return db.rawQuery(sql, new String[] { });
	}

	/**
	 * The whole script runs in one transaction. If any statement throws, setTransactionSuccessful
	 * is skipped and every earlier statement in the script is rolled back.
	 */
	public static void runScript(SQLiteDatabase db, String sqlScript, Map<String, Object> paramMap) {
		db.beginTransactionWithListener(new CrittercismSQLiteTransactionListener(DatabaseHelper.class.getName() + ".runScript"));
		try {
			sqlScript += "\n"; // provide a trailing row terminator since we are parsing our own statements on ;
			sqlScript += ";";  // always insert trailing terminator too for good measure.

			StringBuilder stmtBuilder = new StringBuilder();

			// A "#" or ";" is acted on wherever it appears, including inside quoted literals, so
			// script text must not use either in string values.
			for (String line : sqlScript.split("\n")) {
				// Trim off the spaces at the beginning and end, but do not trim in the middle of the
				// SQL statement. Spaces in the middle can be important for sql strings like:
				// "select * from mytable where mycol ilke 'ABC%'". A properly formatted statement
				// should be unaffected.
				line = DatabaseHelper.trim(line);

				// get rid of comments ...
				int idx = line.indexOf("#");
				// For example "delete from t; # clear" becomes "delete from t; ", and a line
				// holding only a comment becomes empty.
				if (idx >= 0) { // remove pound / hash tag comments to eol ie
					line = line.substring(0, idx);
				}

				idx = line.indexOf(";"); // statement separator ...
				if (idx < 0) { // no statement separator, and not a sql comment, so must be part of a multi-line statement, keep reading lines ..
					// The trailing space keeps words from fusing when the next line is joined, so
					// "select *" then "from t;" becomes "select * from t".
					stmtBuilder.append(line).append(" ");
					continue;
				}
				// Each ";" on the line closes the current statement. Text after the last one
				// starts the next statement.
				while (idx >= 0) {
					stmtBuilder.append(line.substring(0, idx));

					// now we've found what we think is a trailing terminator ( ; )
					String sql = stmtBuilder.toString(); // grab our statement for execution
					// The builder is reset before the text after the ";" is looked at, so that
					// text starts the next statement.
					stmtBuilder.setLength(0); // drop all but the last little bit for the next statement
					line = line.substring(idx + 1);
					// The remainder is carried over only when it has no further ";". Otherwise the
					// next loop pass appends it up to that ";" and runs it as its own statement,
					// so "a;b;c" runs a and b and carries c.
					if (line.length() > 0 && line.indexOf(";") < 0) {
						stmtBuilder.append(line).append(" ");
					}

					// Skips the empty pieces left by ";;", by a line ending in ";", and by the
					// trailing ";" added above.
					if (!StringUtil.isEmpty(sql)) { // don't bother to try to execute empty sql
						if (paramMap != null) {
							// Unlike query, each value is bound as the object itself, null
							// included, through execSQL's argument array, so no NULL literal is
							// written.
							Object[] args = new Object[StringUtil.countOf(sql, '{')];
							Matcher matcher = REPLACE_PATTERN.matcher(sql);
							StringBuilder builder = new StringBuilder();
							int i = 0;
							// The line's separator index is reused here as the argument counter.
							// That is why it is recomputed from the line after the statement runs.
							idx = 0;
							while (matcher.find()) {
								String key = matcher.group(2);
								if (!paramMap.containsKey(key)) {
									Log.d("####", "Could not find parameter for sql script: " + key);
								}
								args[idx++] = paramMap.get(key);
								// Keeps the text through the character captured before the brace;
								// a match at offset 0 keeps no prefix.
								builder.append(sql.substring(i, matcher.start() == 0 ? 0 : matcher.start() + 1));
								builder.append("?");
								i = matcher.end();
							}
							builder.append(sql.substring(i, sql.length()));
							args = Arrays.copyOf(args, idx);
							String result = builder.toString();
							result = result.replace("\\{", "{");
							result = result.replace("\\}", "}");

							sql = result;
							db.execSQL(sql, args);
						} else
							db.execSQL(sql);
					}
					// Finds the next separator in what is left of the line; -1 ends the loop and
					// moves on to the next line.
					idx = line.indexOf(";");
				}
			}
			// Reached only if every statement ran without throwing.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds the "sql/" prefix and ".sql" suffix only when they are missing: "init" becomes
	 * "sql/init.sql", "sql/init" becomes "sql/init.sql", and "sql/init.sql" is returned as is.
	 */
	public static String getSqlAssetFilename(String assetFilename) {
		if (!assetFilename.startsWith("sql/")) {
			assetFilename = "sql/" + assetFilename;
		}
		if (!assetFilename.endsWith(".sql")) {
			assetFilename += ".sql";
		}
		return assetFilename;
	}

	// Strips leading and trailing whitespace only.
	private static String trim(String value) {
		// Uses Character.isWhitespace, so for example "  a b  " becomes "a b" and inner spaces are
		// kept.
		int start = 0;
		while (start < value.length() && Character.isWhitespace(value.charAt(start))) {
			start++;
		}

		int end = value.length() - 1;
		// An all-whitespace line leaves start equal to the length, so the loop is skipped and
		// substring(start, start) gives an empty string. An empty line has end of -1 and also
		// gives an empty string.
		if (start < value.length()) {
			while (end > start && Character.isWhitespace(value.charAt(end))) {
				end--;
			}
		}

		return value.substring(start, end + 1);
	}
}
