/*
 * Keeps tracker entries made while offline in the local untracked table and reads them back.
 * addOffline first folds the new entry together with any matching pending entry for today, then
 * stores a blob holding the webservice id followed by the serialized entry, along with its type,
 * day timestamp and username, and refreshes the pending-count preferences and widget. Readers
 * select the current user's rows in timestamp order, skip the leading int and deserialize each
 * entry. addPhotoMeal saves and registers a meal photo before adding the meal entry through
 * addOffline.
 */
package com.belvarex.mobile.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.belvarex.mobile.Constants;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.DatabaseHelper;
import com.belvarex.mobile.exception.DuplicateMealNameException;
import com.belvarex.mobile.exception.PhotoNotSavedException;
import com.belvarex.mobile.manager.ImageManager;
import com.belvarex.mobile.model.MealPhoto;
import com.belvarex.mobile.model.WWPhotoMeal;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.entry.FoodItemEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.entry.MealItemEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class WWUntracked {

	/**
	 * The int value is what gets stored in the type column, so renumbering would change the
	 * meaning of rows already stored.
	 */
	public enum UntrackedType {
		MEAL(0),
		RECIPE(1),
		FOOD(2),
		ACTIVITY(3),
		QUICK(4);
		
		private final int val;
		UntrackedType(int val)
		{
			this.val = val;
		}
		public int getValue()
		{
			return this.val;
		}
	}

	/**
	 * Before storing, newEntry absorbs any pending entry with the same Id, Name and time of day whose
	 * date is today's tracker day. The amounts are summed into newEntry and the old row is deleted. The
	 * returned Uri is always null; the boolean is false after any exception.
	 */
	public static Pair<Boolean, Uri> addOffline(final Context ctx, UntrackedType type, int wsid, ItemEntry newEntry) {
		// first check if the user is adding the same thing which is already pending
		List<Pair<Long, ItemEntry>> untrackedList = getUnsyncedItems();
		// Each pending entry is checked. A match needs equal Id and Name, the pending entry's date
		// equal to today's tracker day rather than to newEntry's date, and the same TimeDay. The
		// merge runs outside the try below, so a parse error here reaches the caller instead of
		// returning false.
		ListIterator<Pair<Long, ItemEntry> > iter = untrackedList.listIterator();
		while (iter.hasNext())
		{
			Pair<Long, ItemEntry> entry = iter.next();
			boolean sameItem = ((entry.second.Id == newEntry.Id) && (entry.second.Name.equals(newEntry.Name)));
			boolean sameDay = entry.second.Date.equals(WWWebServices.getTodayTrackerDay().ApplicableDate);
			boolean sameTimeOfDay = (entry.second.TimeDay == newEntry.TimeDay);
			
			if (sameItem && sameDay && sameTimeOfDay)
			{
				// Foods merge only when their serving sizes are equal. Servings are summed (1.5 +
				// 2 gives 3.5), and points are recalculated and rounded for the total rather than
				// added.
				if (newEntry instanceof FoodItemEntry &&
					((FoodItemEntry)newEntry).ServingSize != null &&
					((FoodItemEntry)newEntry).ServingSize.equals(((FoodItemEntry)entry.second).ServingSize)) 
				{
					float foodDuplicateServings = Float.parseFloat(((FoodItemEntry)newEntry).ServingCount) + Float.parseFloat(((FoodItemEntry)entry.second).ServingCount);
					int points = Utils.WWMathRound(Utils.calcFoodItemPointValue(newEntry.Id, Integer.parseInt(((FoodItemEntry)newEntry).ServingSize), foodDuplicateServings));
					((FoodItemEntry)newEntry).ServingCount = String.valueOf(foodDuplicateServings);
					((FoodItemEntry)newEntry).Points = String.valueOf(points);
					
					// remove the old duplicate record
					remove(entry.first);
				}
				
				if (newEntry.IsRecipe || newEntry instanceof MealItemEntry)
				{
					// Recipes and meals sum both fields, so Points "4" plus "3" gives "7". The
					// Points values must be integer text for parseInt to succeed.
					float recipeDuplicateServings = Float.parseFloat(newEntry.ServingCount) + Float.parseFloat(entry.second.ServingCount);
					newEntry.ServingCount = String.valueOf(recipeDuplicateServings);
					newEntry.Points = String.valueOf(Integer.parseInt(newEntry.Points) + Integer.parseInt(entry.second.Points));
					
					// remove the old duplicate record
					remove(entry.first);
				}
				
				if (newEntry instanceof ActivityItemEntry)
				{
					ActivityItemEntry activity = (ActivityItemEntry)newEntry;
					// The two converted durations are summed and divided by 60 with integer
					// division, so 90 and 45 give 2 and the remainder is dropped. Points are then
					// recalculated from the member's weight, that total and the intensity.
					long secondsNew = Long.parseLong(Utils.convertTimeToDurationString(activity.Duration));
					long secondsDuplicate = Long.parseLong(Utils.convertTimeToDurationString(((ActivityItemEntry)entry.second).Duration));
					
					activity.Duration = Utils.convertDurationToTimeString(String.valueOf((secondsNew + secondsDuplicate)/60));
					activity.Points =  Utils.ActivityPointsV2String(WWApplication.getMemberUser().getWeight(), 
							(secondsNew + secondsDuplicate)/60, 
							Integer.parseInt(activity.Intensity));
					
					// remove the old duplicate record
					remove(entry.first);
				}
			}
		}
		
		boolean ret = false;
		Uri retUri = null;
		try
		{
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);

			// getUnsyncedItems reads and discards this int before reading the object, so both
			// sides must keep this order.
			oos.writeInt(wsid); // the webservice id precedes the serialized item
			// Java serialization records the runtime class, so the stored object keeps its
			// concrete subtype whichever branch writes it.
			if (newEntry instanceof MealItemEntry)
			{
				MealItemEntry entry = (MealItemEntry)newEntry;
				oos.writeObject(entry);
			}
			else if (newEntry instanceof ActivityItemEntry)
			{
				ActivityItemEntry entry = (ActivityItemEntry)newEntry;
				oos.writeObject(entry);
			}
			else if (newEntry instanceof FoodItemEntry)
			{
				FoodItemEntry entry = (FoodItemEntry)newEntry;
				oos.writeObject(entry);
			}
			else if (newEntry instanceof ItemEntry)
			{
				ItemEntry entry = newEntry;
				oos.writeObject(entry);
			}

			oos.close();

			// newEntry.Date must be yyyy-MM-dd. The timestamp column holds the epoch milliseconds of
			// that day's local midnight. If parsing fails, control jumps to the catch and nothing
			// is stored.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			ContentValues cv = new ContentValues();
			cv.put("item", baos.toByteArray());
			cv.put("type", type.getValue());
			cv.put("timestamp", formatter.parse(newEntry.Date).getTime());
			cv.put("username", WWApplication.getUserState().getUsername());
			WWApplication.getDatabase().replace("untracked", cv);
			// Runs after the row is stored, so the recorded count and badge include the new entry.
			UpdatePrefsIfNeeded(ctx, WWApplication.getDatabase());
			
			ret = true;
		}
		catch(Exception ex)
		{
			Log.e("WWUntracked", "addOffline", ex);
		}
		return new Pair<Boolean, Uri>(ret, retUri);
	}

    public static void addPhotoMeal(Context context, WWPhotoMeal photoMeal, int trackedAt, Bitmap bitmap)
            throws DuplicateMealNameException, PhotoNotSavedException {

        // Prepare meal tracker entry
        MealItemEntry item = new MealItemEntry();
        item.Name = photoMeal.getName();
        // Uses the meal's own points when it has no items, and its ingredient points otherwise.
        item.Points = String.valueOf((photoMeal.getMealItems().size() == 0) ? photoMeal.getPoints() : photoMeal.getIngredientPoints());
        // Today's tracker day, so addOffline can merge this entry with a pending meal of the same
        // name and time of day.
        item.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
        item.TimeDay = trackedAt;

        // Persist image locally
        MealPhoto mealPhoto = new MealPhoto(MealPhoto.MealPhotoType.UNSYNCED_PHOTO, System.currentTimeMillis());
        mealPhoto.setMealName(photoMeal.getName());
        // The image is saved before the date is parsed. If parsing fails, the method returns after
        // saving the image, with no manager entry and no tracker row.
        ImageManager.persistImage(context, bitmap, mealPhoto);

        Calendar date = Calendar.getInstance();
        try {
            date.setTime(Constants.SIMPLE_DATE_FORMAT.parse(item.Date));
        } catch (ParseException e) {
            return;
        }

        // The photo meal is registered with the manager before the tracker row is added, and the
        // result of addOffline is not checked.
        WWApplication.getPhotoMealManager().add(date, photoMeal, mealPhoto);

        // Add it to tracker
        addOffline(context, UntrackedType.MEAL, 20, item);
    }
	
	public static boolean remove(long id)
	{
		// Deletes by row id alone, whatever the username.
		return WWApplication.getDatabase().delete("untracked", "id=" + id);
	}
	
	public static int getUntrackedCount(DatabaseHelper db) {
        // Uses the escaped username, because the query embeds it inside quotes.
        return getUntrackedCount(db, WWApplication.getUserState().getEscapedUsername());
    }
	
	public static int getUntrackedCount(DatabaseHelper db, String username) {
        int size = 0;
        Cursor cur = null;
        try {
            // COUNT(*) always returns one row. If the query throws, the error is logged and 0 is
            // returned, and the cursor is closed either way.
            cur = db.cursorRawQuery("SELECT COUNT(*) FROM untracked WHERE username='" + username + "'");
            if (cur.moveToFirst()) {
                size = cur.getInt(0);
            }        	
        } catch(Exception ex) {
			Log.e("WWUntracked", "untracked badge query", ex);
        } finally {
        	if (cur != null)
        		cur.close();
        }
        return size;
    }
	
	public static List<Pair<Long, ItemEntry>> getUnsyncedItems()
	{
		// Oldest day first, since the timestamp holds the entry's day.
		return getUnsyncedItems(WWApplication.getDatabase().query("SELECT id, item FROM untracked WHERE username='" +
            WWApplication.getUserState().getEscapedUsername() + "' order by timestamp ASC"));
	}

	public static ItemEntry getUnsyncedItem(long id)
	{
		List<Pair<Long, ItemEntry>> results = getUnsyncedItems(WWApplication.getDatabase().query("SELECT id, item FROM untracked WHERE username='" +
				WWApplication.getUserState().getEscapedUsername() + "' and id = " + id + " order by timestamp ASC"));
		// Null when no row of the current user has this id.
		return (results != null && results.size() > 0) ? results.get(0).second : null;
	}

	public static List<Pair<Long, ItemEntry>> getUnsyncedItems(Date date) {
		// java.sql.Date prints as yyyy-MM-dd in local time. The SQL keeps the first 10 digits of
		// the stored millisecond timestamp (whole seconds while it has 13 digits) and turns them
		// into a local date for the comparison.
		java.sql.Date sqlDate = new java.sql.Date(date.getTime());
		return getUnsyncedItems(WWApplication.getDatabase().query("SELECT id, item FROM untracked WHERE username='" +
				WWApplication.getUserState().getEscapedUsername() +
				"' AND DATE(SUBSTR(CAST(timestamp as TEXT), 0, 11), 'unixepoch', 'localtime')='" +
				sqlDate + "' order by timestamp ASC"));
	}

	private static List<Pair<Long, ItemEntry>> getUnsyncedItems(Cursor cursor)
	{
		// A null cursor gives an empty list. A read or class error ends the loop, is logged, and
		// leaves the rows read so far, and the cursor is closed in every case.
		List<Pair<Long, ItemEntry>> list = new ArrayList<Pair<Long, ItemEntry>>();

		if (cursor != null) {
			long id = 0;

			try {
				while(cursor.moveToNext()) {
					id = cursor.getLong(cursor.getColumnIndex("id"));
					Log.d("WWUntracked", "Adding item with id="+id);

					ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("item"))));

					ois.readInt(); // Read past the previous webservice id

					// A stored object that is not an ItemEntry throws ClassCastException, which
					// the catches below do not handle.
					list.add(Pair.create(id, (ItemEntry) ois.readObject()));
					ois.close();
				}
			} catch (ClassNotFoundException cnfe) {
				Log.e("WWUntracked", "Failed to convert item with id="+id, cnfe);
			} catch (IOException ioe) {
				Log.e("WWUntracked", "Failed to read item with id="+id, ioe);
			} finally {
				cursor.close();
			}
		}

		return list;
	}
	
	public static void UpdatePrefsIfNeeded(Context ctx, DatabaseHelper db) {
		try {
			int size = getUntrackedCount(db);
			// Stores the raw count, plus a per-user badge string such as "red,3" for 3 pending
			// rows, or "" when there are none. commit writes synchronously before the widget
			// update runs, and any exception is only logged.
			SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName() + ".classes.WWUntracked", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsed2 = prefs.edit();
			prefsed2.putInt("untracked", size);

			prefsed2.putString("badge_preference_" + WWApplication.getUserState().getUsername(),
					size > 0 ? "red," + size : "");

			prefsed2.commit();
			Utils.updateAppWidget(ctx);
			Log.d("WWUntracked", "setting size to " + size);
		} catch (Exception ex) {
			Log.e("WWUntracked", "UpdatePrefsIfNeeded", ex);
		}
	}
}
