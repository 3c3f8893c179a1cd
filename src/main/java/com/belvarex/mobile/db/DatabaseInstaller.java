package com.belvarex.mobile.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.DeletedMemberFoodSet;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.FTSUtil;
import com.belvarex.mobile.util.WWMemberFoods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

/**
 * Installs the food database from a gzipped raw resource into food.db. On upgrade the old file is
 * renamed to food.db.bak and attached during migration so user data can be copied into the new
 * file. Schema scripts and full-text indexing then run against the result.
 */
public class DatabaseInstaller {
    private static final String TAG = DatabaseInstaller.class.getSimpleName();

    /**
     * Static, so it is shared by every instance. It is set at the start of
     * prepareDataBase(boolean) and cleared at its end, and isRunning() reports it.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * any changes that cause the food.db to change in size will need to have this minimum updated to protect
     * against the db not being reinstalled when it should be
     */
    private static final long MIN_DB_FILE_SIZE = 2048000l; //if the food.db is less than this, then something is wrong and we need to reinstall
    /**
     * Number of copy attempts in copyDataBase before it gives up and leaves whatever file the last
     * attempt produced.
     */
    private static final long MAX_DB_INSTALL_RETRIES = 3l; //max number of times to try installing the db

    private final Context context;

    /**
     * Constructor
     *
     * @param context
     */
    public DatabaseInstaller(final Context context) {
        this.context = context;
    }

    /**
     * @param isUpgrade
     * @throws java.io.IOException
     * @throws android.database.SQLException
     */
    public void prepareDataBase(boolean isUpgrade) throws IOException, SQLException {
        isRunning.set(true);
        try {
        // An undersized file is deleted first, so dataBaseExists below is false and a fresh copy
        // always follows. The timers are reset so remote data is fetched again.
        if (isDBInvalid()) {
            deleteDB();
            resetAllDataTimers();  // since we are deleting, reset the data timers
        }

        boolean dataBaseExists = dataBaseExists();
        LogIt.d(this, "createDataBase u:" + isUpgrade + " e:" + dataBaseExists);

        int oldVersion = 0;
        if (isUpgrade || !dataBaseExists) {
            if (dataBaseExists) {
                // The version must be read before the rename, because afterwards getDBPath()
                // points at the fresh copy.
                oldVersion = getOldVersion();
                // A failed rename is only logged; copyDataBase then overwrites the original file
                // in place.
                if (!backupDataBase()) {
                    LogIt.d(this, "Couldn't rename original db file!");
                }
            }
            copyDataBase();

            prepareDataBase();
        }

        // always index at least once
        SQLiteDatabase db = getDatabase();
        try {
            // Indexing errors are logged and swallowed so installation continues.
            FTSUtil.fillFTS(context, db);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't index", e);
        } finally {
            db.close();
        }

        // runs before the migration
        runPreDynamicUpdates();

        // Migration happens only when an existing file was replaced on upgrade. oldVersion is 0 if
        // the old version could not be read. The backup is deleted only after a migration that
        // succeeded, so user data that a failed one could not copy stays in it.
        if (isUpgrade && dataBaseExists) {
            if (migrateData(oldVersion)) {
                deleteBackupDataBase();
            }
        }

        // runs after the migration
        runPostDynamicUpdates();

        // index once more at the end
        db = getDatabase();
        try {
            // Indexing runs again because the migration and the post scripts change the indexed
            // content.
            FTSUtil.fillFTS(context, db);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't index", e);
        } finally {
            db.close();
        }

        if (isUpgrade) {
            //on upgrade always refresh the tracker day
            resetLastTrackerUpdate();
        }

        } finally {
            isRunning.set(false);
        }
    }

    /**
     * bring the schema of the new db and, if present, the backup db up to date before the migration
     */
    public void runPreDynamicUpdates() {
        // Flag 0 opens the file read-write.
        SQLiteDatabase db = getDatabase();
        SQLiteDatabase oldDb = null;
        // The backup exists from the rename in prepareDataBase(boolean) until
        // deleteBackupDataBase, and stays after a failed migration; otherwise, outside an
        // upgrade only the main file is patched.
        if (getDBTmpPath().exists()) {
            oldDb = SQLiteDatabase.openDatabase(getDBTmpPath().getPath(), null, 0);
        }

        try {
            if (oldDb != null) {
                // The column checks make these scripts run only when needed, so repeated runs do
                // not re-apply them.
                if (!DatabaseHelper.columnExists(oldDb, "food_item_favorite", "status")) {
                    DatabaseHelper.runScriptFromAssets(context, oldDb,
                            "upgrade/add_status_columns");
                }
                if (DatabaseHelper.columnExists(oldDb, "meal_favorite", "duration")) {
                    DatabaseHelper.runScriptFromAssets(context, oldDb,
                            "upgrade/drop_meal_favorite_duration_column");
                }
            }
            if (!DatabaseHelper.columnExists(db, "food_item_favorite", "status")) {
                DatabaseHelper.runScriptFromAssets(context, db,
                        "upgrade/add_status_columns");
            }
            if (DatabaseHelper.columnExists(db, "meal_favorite", "duration")) {
                DatabaseHelper.runScriptFromAssets(context, db,
                        "upgrade/drop_meal_favorite_duration_column");
            }
            DatabaseHelper.runScriptFromAssets(context, db,
                    "upgrade/drop_imagecache_table");
        } finally {
            db.close();

            if (oldDb != null) {
                oldDb.close();
            }
        }
    }

    /**
     * run any updates to the db that need to happen after the migration
     */
    public void runPostDynamicUpdates() {
        SQLiteDatabase db = getDatabase();
        try {
            DatabaseHelper.runScriptFromAssets(context, db, "clear-inactive-items");
            DatabaseHelper.runScriptFromAssets(context, db, "upgrade/update_user_meal_satisfaction_indicator");
        } finally {
            db.close();
        }
    }

    private SQLiteDatabase getDatabase() {
        return SQLiteDatabase.openDatabase(getDBPath().getAbsolutePath(), null, 0);
    }
    
    /**
     * Returns 0 when the file cannot be opened, which routes migrateData to migrateMemberContent0.
     */
    private int getOldVersion() {
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            return db.getVersion();
        } catch (SQLiteException e) {
            return 0;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private File getDBPath() {
        return context.getDatabasePath("food.db");
    }

    private File getDBTmpPath() {
        return context.getDatabasePath("food.db.bak");
    }

    /**
     * Check if the database already exists.
     *
     * @return true if it exists, false if it doesn't
     */
    public boolean dataBaseExists() {
        return getDBPath().exists();
    }

    /**
     * rename the original DB file
     */
    private boolean backupDataBase() throws IOException {
        // renameTo reports failure through its return value, not by throwing.
        return getDBPath().renameTo(getDBTmpPath());
    }

    /**
     * delete the backup DB file from the upgrade
     */
    private boolean deleteBackupDataBase() throws IOException {
        return getDBTmpPath().delete();
    }

    /**
     * Copies the database from the compressed raw resource to the database path,
     * from where it can be accessed and handled.
     * This is done by transferring bytestream.
     */
    private void copyDataBase() throws IOException {

        // Each attempt truncates and rewrites the file. An attempt is retried only when the result
        // is under MIN_DB_FILE_SIZE. After the last failure this only logs and does not throw.
        for (int i = 0; i < MAX_DB_INSTALL_RETRIES; i ++) {

            // Open your local db as the input stream
            InputStream myInput = new GZIPInputStream(context.getResources().openRawResource(R.raw.food));

            // The databases directory may not exist yet on a first install.
            File outFile = getDBPath();
            //noinspection ResultOfMethodCallIgnored
            outFile.getParentFile().mkdirs();

            // Open the empty db as the output stream
            FileOutputStream myOutput = new FileOutputStream(outFile);

            // transfer bytes from the inputfile to the outputfile
            IOUtil.copyAndClose(myInput, myOutput);

            if (isDBInvalid()) {
                Log.d(DatabaseInstaller.class.getSimpleName(), "Installed db is invalid, trying again");
            } else {
                return;
            }
        }

        if (isDBInvalid()) {
            Log.d(DatabaseInstaller.class.getSimpleName(), "Even after " + MAX_DB_INSTALL_RETRIES + " tries we still couldn't create the correct DB");
        }

    }

    /**
     * A missing file is not invalid. Only an existing file shorter than 2,048,000 bytes counts as
     * invalid.
     */
    private boolean isDBInvalid() {
        File dbPath = getDBPath();

        if (dbPath.exists()) {
            if (dbPath.length() < MIN_DB_FILE_SIZE) {
                //there is a db but its too small, consider it invalid
                return true;
            }
        }

        return false;
    }

    private void deleteDB() {
        File dbPath = getDBPath();
        if (dbPath.exists()) {
            //delete the db
            dbPath.delete();
        }
    }

    public static boolean isRunning() {
        return isRunning.get();
    }

    /**
     * Migrate any unsynced or userstate info in the old db into the new
     *
     * @return whether the user data was copied over; false when the migration was rolled back
     */
    public boolean migrateData(int oldVersion) {
        LogIt.d(this, "OldVersion: " + oldVersion);

        int previousBuildVersion = 0;
        try {
            // retrieve our previous versionCode
            previousBuildVersion = context.getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE)
                    .getInt("dbVersionCode", 0);
        } catch (Exception ex) {
            Log.e(TAG, "retrieving versionCode exception", ex);
        }

        boolean migrated = false;
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            // The backup is attached as "archive" so migration SQL can read archive.* tables. It
            // is detached in the finally block.
            db.execSQL("attach '" + getDBTmpPath() + "' as archive");
            try {
                // The whole migration is one transaction. On SQLException, endTransaction without
                // setTransactionSuccessful rolls it all back, the timers are reset so data is
                // reloaded, and the migration is skipped instead of thrown.
                db.beginTransactionWithListener(
                        new CrittercismSQLiteTransactionListener(getClass().getName() + ".migrateData"));

                // Versions 2 to 6, 10 and any unknown version get the full migration. Only 0, 1/7
                // and 8/9 take the narrower paths.
                if (oldVersion == 10) {
                    DbMigrationHelper.migrateAll(db);
                } else {
                    switch (oldVersion) {
                        case 0:
                            migrateMemberContent0(db);
                            break;

                        case 1:
                        case 7:
                            migrateMemberContent1(db);
                            break;

                        case 8:
                        case 9:
                            migrateMemberContent2(db);
                            break;

                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        default:
                            DbMigrationHelper.migrateAll(db);
                            break;
                    }
                }

                db.setTransactionSuccessful();
                migrated = true;
            } catch (SQLException e) {
                resetAllDataTimers();
                LogIt.e(this, e, "Could not migrate data, skipping");
            } finally {
                db.endTransaction();
            }

            // This runs after and outside the migration transaction. A missing or unreadable
            // dbVersionCode counts as 0, so the update runs. It sets satisfaction_indicator to 0
            // for meals that have a recipe item and also an item with no food_item_id.
            if (previousBuildVersion < 138) {
                try {
                    db.execSQL(
                            "update meal " +
                            "set satisfaction_indicator = 0 where meal_id in (" +
                            "select distinct meal_id from meal_item where meal_id in (" +
                            "select meal_id From meal_item where recipe_id <> '') and food_item_id is null)");
                } catch (SQLException e) {
                    Log.e(TAG, "Error updating meals", e);
                }
            }
        } finally {
            if (db != null) {
                try {
                    // Detach can fail when the attach itself failed; that failure is ignored so
                    // close still runs.
                    db.execSQL("detach archive");
                } catch (SQLException e) {
                } // just in case
                db.close();
            }
        }
        return migrated;
    }

    private void migrateMemberContent2(SQLiteDatabase db) {
        DbMigrationHelper.migrateCoreContent(db);
        DbMigrationHelper.migrateRssItems(db);
        DbMigrationHelper.migrateMemberScanned(db);
        DbMigrationHelper.cleanData(db);
        resetAllDataTimers();

        // any member foods that were deleted get marked as obsolete
        for (long foodId : DeletedMemberFoodSet.get()) {
            WWMemberFoods.setLocalObsolete(foodId, ModelType.FOOD.value());
            WWMemberFoods.setLocalObsolete(foodId, ModelType.MEAL.value());
            WWMemberFoods.setLocalObsolete(foodId, ModelType.RECIPE.value());
        }
        DeletedMemberFoodSet.remove();  // cleanup
    }

    private void migrateMemberContent1(SQLiteDatabase db) {
        DbMigrationHelper.migrateCoreContent(db);
        DbMigrationHelper.migrateMemberItems(db);
        DbMigrationHelper.migrateMemberScanned(db);
        DbMigrationHelper.migrateMemberFavorite(db, false, true, true, true);
        DbMigrationHelper.migrateMemberRecent(db, false, true, true, true);
        DbMigrationHelper.cleanData(db);
        resetAllDataTimers();
    }

    /**
     * Visitors and registered users get only core content, because there is no member-specific
     * data to carry over.
     */
    private void migrateMemberContent0(SQLiteDatabase db) {
        DbMigrationHelper.migrateCoreContent(db);
        resetAllDataTimers(); // make sure we reload core foods and anything else
        if (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) {
            return;
        }

        String uname = WWApplication.getUserState().getUsername();

        String[] params = {uname};
        // Restores archived foods that food_upc references but the new food_item lacks. Rows with
        // a member_foods match get the username bound as the parameter, and the rest get null.
        db.execSQL("insert into food_item " +
                "select food_item_id, wwi_food_item_name, food_item_name, brand_name, cuisine1_id, " +
                "cuisine2_id, manufacturer_id, point_off, is_core, has_set_points, " +
                "restaraunt_flag,  generic_flag, obsolete_flag, category_id, pv2_point_off, " +
                "is_zero_point_food_flag, satisfaction_indicator, companion_id,  food_source, 1, " +
                "case when mf.item_id is null then null else ? end, 0, 0, " +
                "sequence, 0 from archive.food_item fi " +
                "left join archive.member_foods mf on fi.food_item_id = mf.item_id " +
                "where food_item_id in (select food_id from food_upc where food_id not in (select " +
                "food_item_id from food_item))", params);

        // copy the archived portions of foods that have none yet
        db.execSQL("insert into food_portion " +
                "select fpm.max+fp.rowid as rowid, fp.* from archive.food_portion fp, " +
                "(select max(rowid) as max from food_portion) as fpm " +
                "where fp.food_item_id in (select fi.food_item_id from food_item fi " +
                "left join food_portion fp2 on fi.food_item_id = fp2.food_item_id where fp2.food_item_id is null)");

        // copy the archived portion definitions that are referenced but missing
        db.execSQL("insert into food_portion_def " +
                "select * from archive.food_portion_def where portion_type_id in (" +
                "select fp.portion_type_id from food_portion fp " +
                "left join food_portion_def fpd on fp.portion_type_id = fpd.portion_type_id " +
                "where fp.portion_type_id is not null and fpd.portion_type_id is null)");

        // Empty names are normalized to null.
        db.execSQL("update food_item set wwi_food_item_name = null where wwi_food_item_name = ''");

        db.execSQL("update food_portion set qty = portion_size where qty is null");
        // fall back to the portion size where the qty is missing
    }

    /**
     * Global timers are always reset, and per-user keys only for members who are neither visitor
     * nor registered. commit() writes synchronously before the state sync below.
     */
    private void resetAllDataTimers() {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".preferences",
                Context.MODE_PRIVATE);
        prefs.edit()
            .putLong("lastFeaturedRecipesUpdate", 0L)
            .putLong("lastArticlesUpdate", 0L)
            .commit();

        if (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) {
            return;
        }

        String uname = WWApplication.getUserState().getUsername();
        prefs.edit()
            .putLong(uname + "_lastFavsRefresh", 0L)
            .putLong(uname + "_lastRARefresh", 0L)
            .commit();

        // reset the last member food sync time, after the other timers
        WWApplication.getUserState().setLastMemberFoodSync(0L);
        WWApplication.getState().sync();

        resetLastTrackerUpdate();
    }

    /**
     * Only subscribers have this key. Here the username is a suffix, while the favorite keys use
     * it as a prefix.
     */
    private void resetLastTrackerUpdate() {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".preferences",
                Context.MODE_PRIVATE);
        if (WWApplication.getUserState().isSubscriber()) {
            String uname = WWApplication.getUserState().getUsername();
            prefs.edit()
                .putLong("lastTrackerDayUpdate" + uname, 0L)
                .commit();
        }
    }

    /**
     * run any updates to the db that need to happen on install/upgrades before the migration,
     * and fill the common search term and synonym tables
     */
    public void prepareDataBase() {
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            DatabaseHelper.runScriptFromAssets(context, db, "prepare_db");
            insertCommonSearchTerms(db);
            insertSynonyms(db);
        } finally {
            if (db != null) db.close();
        }
    }

    private void insertSynonyms(SQLiteDatabase db) {
        long start = System.currentTimeMillis();
        int count = 0;
        BufferedReader reader = null;
        SQLiteStatement insertSynonymStatement = null;

        try {
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS synonym (_id INTEGER PRIMARY KEY,word TEXT,list TEXT);");
            // The table is emptied first so a rerun does not duplicate rows. This delete is
            // outside the transaction, so an IO failure leaves the table empty.
            db.execSQL("delete from synonym");

            String synonymQuery = "insert into " + DbConstants.SYNONYM_TABLE_NAME + " ([" + DbConstants.SynonymColumns.WORD + "], ["
                    + DbConstants.SynonymColumns.LIST + "]) values (?,?)";
            insertSynonymStatement = db.compileStatement(synonymQuery);

            db.beginTransactionWithListener(
                    new CrittercismSQLiteTransactionListener(getClass().getName() + ".insertSynonyms"));
            reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.synonyms),
                    "UTF-8"));
            String line;
            int separatorIndex;
            String synonymWord, synonymList;
            while ((line = reader.readLine()) != null) {
                // Only the first colon splits a line, and lines with no colon or a leading colon
                // are skipped. For example, "soda:pop,cola" gives word "soda" and list "pop,cola".
                separatorIndex = line.indexOf(":");
                if (separatorIndex >= 1) {
                    synonymWord = line.substring(0, separatorIndex);
                    synonymList = line.substring(separatorIndex + 1);
                    insertSynonymStatement.bindString(1, synonymWord);
                    insertSynonymStatement.bindString(2, synonymList);
                    insertSynonymStatement.execute();
                    count++;
                }
            }

            db.setTransactionSuccessful();
        } catch (IOException e) {
            LogIt.d(this, "Could not import synonyms: " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogIt.d(this, e);
                }
            }
            // Ending without setTransactionSuccessful rolls back every insert from this run.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        long duration = System.currentTimeMillis() - start;
        LogIt.d(this, "Added " + count + " synonyms in " + duration + "ms");
    }

    private void insertCommonSearchTerms(SQLiteDatabase db) {
        long start = System.currentTimeMillis();
        int count = 0;
        BufferedReader reader = null;
        SQLiteStatement insertCommonSearchTermsStatement = null;

        try {
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + DbConstants.COMMON_SEARCH_TERMS_TABLE_NAME + " (" + DbConstants.CommonSearchTermsColumns.ID +
                            " INTEGER PRIMARY KEY," + DbConstants.CommonSearchTermsColumns.TERM + " TEXT);");
            db.execSQL("delete from " + DbConstants.COMMON_SEARCH_TERMS_TABLE_NAME);

            String commonSearchTermsQuery = "insert into " + DbConstants.COMMON_SEARCH_TERMS_TABLE_NAME + " ([" + DbConstants.CommonSearchTermsColumns.TERM + "]) values (?)";
            insertCommonSearchTermsStatement = db.compileStatement(commonSearchTermsQuery);

            db.beginTransactionWithListener(
                    new CrittercismSQLiteTransactionListener(getClass().getName() + ".insertCommonSearchTerms"));
            reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.common_terms),
                    "UTF-8"));
            String line;
            // Every line is trimmed and inserted, so blank lines become empty terms.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                insertCommonSearchTermsStatement.bindString(1, line);
                insertCommonSearchTermsStatement.execute();
                count++;
            }

            db.setTransactionSuccessful();
        } catch (IOException e) {
            LogIt.e("DatabaseInstaller", e, "CategoryTest IO Error looking for Common Search Terms");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogIt.e(this, e);
                }
            }
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        long duration = System.currentTimeMillis() - start;
        LogIt.d(this, "Added " + count + " common search terms in " + duration + "ms");
    }

}
