/*
 * Uploads the signed-in member's queued offline tracker entries from the local untracked table to
 * the web service, oldest first. Each row's blob holds an int type code followed by a serialized
 * entry. The code selects the upload call, and each row that uploads is deleted. A static flag
 * marks a sync in progress so that overlapping runs return early, and broadcasts mark the start
 * and end of each pass. Failed rows trigger timed re-passes, and a local completion broadcast,
 * which listeners join through registerUpdateListener, fires once the loop ends.
 */
package com.belvarex.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.ThreadUtil;
import com.belvarex.mobile.Constants;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.DatabaseInstaller;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.manager.ImageManager;
import com.belvarex.mobile.manager.PhotoMealManager;
import com.belvarex.mobile.model.MealPhoto;
import com.belvarex.mobile.model.WWPhotoMeal;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.net.entry.FoodItemEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.entry.MealItemEntry;
import com.belvarex.mobile.util.ImageUtil;
import com.belvarex.mobile.util.WWUntracked;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xml.sax.SAXException;

/**
 * Background service that uploads untracked items stored in the local database to the web service.
 */
public class UnsyncedItemsService extends WWIntentService
{
    private static final String TAG = UnsyncedItemsService.class.getSimpleName();
    private static final WWWebServices WEB_SERVICE = WWApplication.getInstanceWS();

    /**
     * Static, so it is shared across instances and read by outside callers through isSyncing(). It
     * is set true only when a pass finds at least one row, and it is cleared at the end of every
     * pass.
     */
    private static AtomicBoolean isSyncing = new AtomicBoolean(false);

    public UnsyncedItemsService()
    {
        // The name labels the IntentService worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Nothing is synced for visitors, when no member is signed in, or while a sync is already
        // running. No completion broadcast is sent in these cases.
        if (WWApplication.getMemberUser() == null || WWApplication.getUserState().isVisitor() || isSyncing()) {
            return;
        }

        // Polls every 10 seconds with no time limit. This blocks the worker thread, so later
        // intents queue behind it.
        while (WWApplication.dbNeedsUpgrade(this) || DatabaseInstaller.isRunning()) {
            // wait for the database to finish being installed/upgraded
            ThreadUtil.sleep(10000);
        }

        boolean isRetrying = false;
        int retryTime = 0;
        // With a 10 second delay and a 60 second cap, retryTime is 0, 10, 20, 30, 40 and 50 before
        // each sleep. A run therefore makes at most six re-passes, seven passes in all, before
        // leaving failed rows for the next intent.
        final int RETRY_DELAY = 10;
        final int RETRY_MAX = 60;

        do {
            isRetrying = false;
            boolean isDirty = false;
            long id = 0L;
            Cursor cursor = null;

            try {
                // Ordering by timestamp sends entries to the server in the order they were queued.
                cursor = WWApplication.getDatabase().query("SELECT id, item, timestamp FROM untracked WHERE username='" + WWApplication.getUserState().getEscapedUsername() + "' order by timestamp ASC");

                // When the table is empty, control goes straight to the finally block, which still
                // sends end_sync even though start_sync was never sent.
                if (cursor != null && cursor.moveToNext()) {
                    Log.d(TAG, "Starting sync.");
                    isSyncing.set(true);
                    sendBroadcast(new Intent("start_sync"));

                    do {
                        boolean success = false;
                        // id is declared outside the loop so the catch blocks can name the row
                        // that failed.
                        id = cursor.getInt(cursor.getColumnIndex("id"));

                        // Blob layout is an int code written before the entry object. The code
                        // must be read first, or readObject would start at the wrong bytes.
                        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("item"))));

                        switch (ois.readInt()) {
                        case 19:
                            Log.d(TAG, "Uploading FoodItemEntry with id=" + id);
                            success = WEB_SERVICE.SetTrackerFoodEntry((FoodItemEntry) ois.readObject());
                            trackTime(success, "SyncFoodItemEntry", cursor.getLong(cursor.getColumnIndex("timestamp")));
                            break;

                        case 20:
                            Log.d(TAG, "Uploading MealItemEntry with id=" + id);
                            MealItemEntry mealItemEntry = (MealItemEntry) ois.readObject();
                            // If a queued meal photo has the entry's name, the meal goes through
                            // the photo upload instead of a plain meal entry.
                            final MealPhoto mealPhoto = WWApplication.getMealPhotoQueue().getByName(mealItemEntry.Name);
                            if (mealPhoto != null) {
                                // Does this meal photo have an attached photo?
                                final PhotoMealManager mealPhotoManager = WWApplication.getPhotoMealManager();
                                Calendar cal = Calendar.getInstance();
                                try {
                                    cal.setTime(Constants.SIMPLE_DATE_FORMAT.parse(mealItemEntry.Date));
                                }
                                catch (ParseException e) {
                                    LogIt.e(this, e);
                                    // Leaves the switch with success still false, so the row is
                                    // kept and a retry is scheduled.
                                    break;
                                }
                                WWPhotoMeal mealToSave = mealPhotoManager.get(cal, mealItemEntry.Name, MealPhoto.MealPhotoType.UNSYNCED_PHOTO);
                                // The bitmap is null when the file cannot be decoded, which is why
                                // the finally block checks it before recycling.
                                Bitmap bitmap = BitmapFactory.decodeFile(new File(ImageManager.getMealPhotoDir(this), mealPhoto.getFileName()).getAbsolutePath());

                                try {
                                    try {
                                        TrackedMeal meal = new TrackedMeal();
                                        meal.setItemId(mealToSave.getId());
                                        meal.setPoints(mealToSave.getIngredientPoints());
                                        // The record date is today's tracker day, not the entry's
                                        // own date. Without it the item stays unsynced and is retried.
                                        if (WWWebServices.getTodayTrackerDay() == null) {
                                            // The finally block below still recycles the bitmap
                                            // before control leaves the switch with success false.
                                            break;
                                        }
                                        meal.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                                        meal.setServings(1.0F);
                                        meal.setTimeOfDay(mealItemEntry.TimeDay);

                                        ImageUtil.makeNewPhotoMeal(this, meal, mealToSave, bitmap, Omniture.PathTakenToTrack.OTHER, false);

                                        // if we succeeded in saving the meal photo then we don't need the tracked meal
                                        mealPhotoManager.removeMealForDay(cal, mealItemEntry.Name, MealPhoto.MealPhotoType.UNSYNCED_PHOTO);

                                        success = true;
                                    } catch (SAXException e) {
                                        // the item stays unsynced and is retried
                                        LogIt.e(this, e);
                                    }
                                }
                                finally {
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                }

                            }
                            else {
                                // With no queued photo, the meal is uploaded as an ordinary meal
                                // entry.
                                success = WEB_SERVICE.SetTrackerMealEntry(mealItemEntry);
                            }
                            trackTime(success, "SyncMealItemEntry", cursor.getLong(cursor.getColumnIndex("timestamp")));
                            break;

                        case 21:
                            Log.d(TAG, "Uploading RecipeItemEntry with id=" + id);
                            success = WEB_SERVICE.SetTrackerRecipeEntry((ItemEntry) ois.readObject());
                            trackTime(success, "SyncRecipeItemEntry", cursor.getLong(cursor.getColumnIndex("timestamp")));
                            break;

                        case 22:
                            Log.d(TAG, "Uploading ActivityItemEntry with id=" + id);
                            success = WEB_SERVICE.SetTrackerActivityEntry((ActivityItemEntry) ois.readObject());
                            trackTime(success, "SyncActivityEntry", cursor.getLong(cursor.getColumnIndex("timestamp")));
                            break;

                        // An unknown code leaves success false, so the row is kept and a retry is
                        // scheduled.
                        default:
                            break;
                        }

                        ois.close();

                        if (success) {
                            isDirty = true;
                            // A failed deletion is only logged, and the row can be sent again on a
                            // later pass.
                            if (!WWUntracked.remove(id)) {
                                Log.e(TAG, "Failed to delete item with id=" + id);
                            }
                            // This runs after every successful row, not once per pass.
                            WWUntracked.UpdatePrefsIfNeeded(this, WWApplication.getDatabase());
                        }
                        else {
                            // let us know to try again later
                            isRetrying = true;
                        }
                    }
                    // we need to check for connectivity since this interacts with the web service internally
                    while (cursor.moveToNext() && EnvUtil.hasConnectivity(this));
                }

            }
            catch (final ClassNotFoundException e) {
                // Conversion and read failures end the pass without setting isRetrying themselves.
                // Rows after the bad one wait unless an earlier row already requested a retry.
                Log.e(TAG, "Failed to convert item with id=" + id, e);
            }
            catch (final IOException e) {
                Log.e(TAG, "Failed to read item with id=" + id, e);
            }
            catch (IllegalMonitorStateException e) {
                // Lock and busy errors are treated as transient, so the pass is repeated after the
                // delay.
                isRetrying = true;
                Log.e(TAG, "Database is locked, retrying later...", e);
            }
            catch (SQLiteException e) {
                isRetrying = true;
                Log.e(TAG, "Database is busy, retrying later...", e);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
                // isDirty means at least one row uploaded this pass. Today's tracker day is then
                // fetched again so the app picks up the new entries.
                if (isDirty && EnvUtil.hasConnectivity(this) && WWWebServices.getTodayTrackerDay() != null) {
                    Log.d(TAG, "Updating tracker...");
                    DateEntry entry = new DateEntry();
                    entry.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
                    entry.Referrer = TAG;

                    WWWebServices.GetTrackerDay(entry);
                }
                Log.d(TAG, "Finished sync.");
                // Cleared before the retry sleep below, so isSyncing() reports false while this
                // run waits to try again.
                isSyncing.set(false);
                sendBroadcast(new Intent("end_sync"));

                // do this at the end of the queue in case there are any failed items we need to retry
                if (isRetrying && retryTime < RETRY_MAX) {
                    Log.d(TAG, "Retrying failed sync items in " + RETRY_DELAY + " seconds...");
                    retryTime += RETRY_DELAY;
                    ThreadUtil.sleep(RETRY_DELAY * 1000);
                }
                else {
                    // Clearing the flag here ends the do-while even if some rows still failed.
                    isRetrying = false;
                }
                // try running again
            }
        } while (isRetrying);

        // Fires once per handled intent that passed the early checks, after all passes have
        // finished.
        fireCompletionBroadcast();
    }

    public static boolean isSyncing()
    {
        return isSyncing.get();
    }

    private static void trackTime(boolean success, String taskName, long startTime)
    {
        if (success) {
            long secondsTaken = System.currentTimeMillis() - startTime;
        }
    }

    private void fireCompletionBroadcast()
    {
        // The action is the class name and the type is "unsynced/complete", matching the filter in
        // registerUpdateListener, so the two must change together.
        Intent brodcastIntent = new Intent(UnsyncedItemsService.class.getName());
        brodcastIntent.setType("unsynced/complete");
        LocalBroadcastManager.getInstance(WWApplication.getInstance()).sendBroadcast(brodcastIntent);
    }

    public static void registerUpdateListener(BroadcastReceiver updateListener)
    {
        try {
            // A receiver matches only when both the action and the MIME type match. The
            // constructor declares a checked exception for malformed types, which is why it is
            // caught.
            IntentFilter filter = new IntentFilter(UnsyncedItemsService.class.getName(), "unsynced/complete");
            LocalBroadcastManager.getInstance(WWApplication.getInstance()).registerReceiver(updateListener, filter);
        }
        catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "can't happen", e);
        }
    }

    public static void unregisterUpdateListener(BroadcastReceiver updateListener)
    {
        // Pass the same receiver that was registered to stop further completion broadcasts.
        LocalBroadcastManager.getInstance(WWApplication.getInstance()).unregisterReceiver(updateListener);
    }
}
