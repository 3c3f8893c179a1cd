/*
 * Saves a photographed meal on the server and records it locally. The meal is uploaded first, and
 * a response holding an exception marker aborts the process. Otherwise the tracker entry is
 * written: an express meal gets its sequence id by refreshing the tracker day and searching the
 * local tracked items, and a regular meal takes its new id from the response. The image is then
 * uploaded, saved on the server against that id, stored on the device, and the member food list
 * and the analytics event are updated, in that order.
 */
package com.belvarex.mobile.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.Meal;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.manager.ImageManager;
import com.belvarex.mobile.model.ImageUploadUrls;
import com.belvarex.mobile.model.MealPhoto;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.call.FoodServiceCall;
import com.belvarex.mobile.net.call.ImageServiceSaveCall;
import com.belvarex.mobile.net.call.ImageServiceUploadCall;
import com.belvarex.mobile.net.call.TrackerServiceCallLegacy;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.net.model.MealEntry;
import com.belvarex.mobile.nlnl.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.xml.sax.SAXException;

public class ImageUtil {

  // ****************************************************
  // Constants
  // ****************************************************
  private static final String TAG = ImageUtil.class.getSimpleName();

  public static void makeNewPhotoMeal(Context context, TrackedMeal trackedMeal, Meal meal, Bitmap image,
                                      Omniture.PathTakenToTrack pathTakenToTrack, boolean timeOfDayAltered) throws IOException,
      NoConnectionException, NoConnectivityException, SocketTimeoutException, SAXException {

    FoodServiceCall foodServiceCall = new FoodServiceCall(context);
    trackedMeal.setMealItems(meal.getMealItems());

    String resp;
    try {
      // Any failure other than an IOException is wrapped in one, so callers see only the declared
      // exception types.
      resp = foodServiceCall.uploadMeal(new MealEntry(trackedMeal, meal, Globals.DirtyState.ADD));
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
    // A marker at position 0 is not caught by the greater-than-zero test; only a marker that
    // appears later in the response counts as a server error.
    if (resp.indexOf("<ExceptionId>") > 0) {
      Log.e(TAG, "Could not save meal: " + resp);

      throw new IOException(context.getString(R.string.serverError));
    } else {
      TrackerServiceCallLegacy trackerServiceCall = new TrackerServiceCallLegacy(context);
      long sequenceId = 0;

      // An express meal does not use the response for its id. Its sequence id is read back from
      // the refreshed tracker data, so GetTrackerDay must finish before the local query runs.
      if (meal.isExpress()) {
        trackerServiceCall.setTrackerEntry(trackedMeal, meal, "settracker-quickadd-");

        // Refresh tracker so we can also get the new sequence id
        DateEntry trackerDateEntry = new DateEntry();
        trackerDateEntry.Date = trackedMeal.getRecordDate();
        trackerDateEntry.Referrer = "PMTrackerController";
        WWWebServices.GetTrackerDay(trackerDateEntry);
        // Single quotes are doubled so the name stays inside its SQL string literal.
        String mealName = meal.getName() == null ? null : meal.getName().replace("'", "''");
        Cursor cursor = WWApplication.getDatabase().cursorRawQuery(
            "select item_id, t.sequence_id from food_item_tracked t left join food_item fi on "
                + "t.item_id = fi.food_item_id "
                + "where t.status = 'A' and t.username = '" + WWApplication.getUserState().getEscapedUsername() + "' "
                + "and record_date = '" + trackedMeal.getShortRecordDate() + "' and timeOfDay = " + trackedMeal.getTimeOfDay() + " "
                + "and fi.food_item_name = '" + mealName + "'");
        try {
        // If no matching tracked item is found, sequenceId stays 0 and no food item row is
        // flagged.
        if (cursor != null && cursor.moveToFirst()) {
          long itemId = cursor.getLong(cursor.getColumnIndex("item_id"));
          sequenceId = cursor.getLong(cursor.getColumnIndex("sequence_id"));

          // Flag the food item as having an image and store its sequence id
          WWApplication.getDatabase().execSQL("update food_item set has_image = 1, sequence = " + sequenceId + " where food_item_id = " + itemId);
        }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      } else {
        // Only regular meals take their id from the upload response, and the tracked meal must
        // carry that id before its tracker entry is written.
        meal.setId(XmlUtil.getIdFromXmlResp(resp));
        trackedMeal.setItemId(meal.getId());
        trackerServiceCall.setTrackerEntry(trackedMeal, meal);

      }
      // For an express meal this is whatever id the meal already had, since it was not set from
      // the response.
      long id = meal.getId();

      ImageServiceUploadCall imageServiceUploadCall = new ImageServiceUploadCall(context);
      // Get the urls and upload the image
      List<ImageUploadUrls> imageUploadUrlAndIds = imageServiceUploadCall.getUrlsAndUpload(image, ImageServiceUploadCall.UploadSection.VISUAL_TRACKING);

      ImageServiceSaveCall imageServiceSaveCall = new ImageServiceSaveCall(context);
      // Express meals are saved against their tracker sequence id, and regular meals against their
      // meal id.
      imageServiceSaveCall.saveImages(imageUploadUrlAndIds, (meal.isExpress() ? sequenceId : id), (meal.isExpress() ? ImageServiceSaveCall.ContentType.EXPRESS_MEAL : ImageServiceSaveCall.ContentType.REGULAR_MEAL));

      // The local copy is always keyed by the meal id, even for express meals.
      ImageManager.persistImage(context, image, new MealPhoto(MealPhoto.MealPhotoType.MEAL_PHOTO, id));

      // Update the Member Foods
      WWApplication.getInstanceWS().MemberFoods(Food.getMemberFoodEntry(true, true, true));

      Omniture.TrackedItemType trackedItemType = Omniture.TrackedItemType.PHOTO_MEAL;
      if (meal.isExpress()) {
        trackedItemType = Omniture.TrackedItemType.PHOTO_QUICK_ADD;
      }
      // The event uses the same id choice as the image save, and it is flagged offline when the
      // device has no connectivity.
      WWApplication.getOmniture().trackAddToTrackerEvent(meal.getName(),
                                                         (meal.isExpress() ? sequenceId : id),
                                                         trackedItemType,
                                                         pathTakenToTrack,
                                                         trackedMeal.getTimeOfDay(),
                                                         false,
                                                         timeOfDayAltered,
                                                         false,
                                                         Omniture.TabSelectionType.NA,
                                                         !EnvUtil.hasConnectivity(context));
    }
  }
}
