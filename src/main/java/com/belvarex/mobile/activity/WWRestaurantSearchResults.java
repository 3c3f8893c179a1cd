/*
 * Shows the foods, meals and recipes of one restaurant that match a search term, so the user can
 * pick one to track. onCreate reads the restaurant name and term from the intent, and onStart
 * starts a PerformSearch whenever there is no adapter yet or the "onlyfilling" preference has
 * changed. PerformSearch.work() expands and stems the term, fills an SQL template from assets,
 * runs the query and builds a sorted adapter; done() hands that adapter to the list. Tapping a row
 * opens the matching add screen with request code 10003, whose result is then passed up or
 * redirected to the daily tracker.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.adapter.FillAdapter;
import com.belvarex.mobile.db.DataManager;
import com.belvarex.mobile.model.RowItem;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.FTSUtil;
import com.belvarex.mobile.util.LocaleUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WWRestaurantSearchResults extends WWListActivity
{
   /**
    * Static, so the value survives across instances of this screen; onStart compares it with the
    * stored preference to decide whether the current results are stale.
    */
   private static boolean sOnlyFilling = false;

   /**
    * Null until the first successful search; taps on the list are ignored while it is null.
    */
   private FoodItemAdapter mAdapter = null;

   private String mRestaurantName;

   private String mSearchTerm;

   private boolean mAddIngredient;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      setContentView(R.layout.search_restaurant_results);

      // Both extras are keyed with the package name as prefix; the screen finishes when either is
      // missing.
      mRestaurantName = getIntent().getStringExtra(getPackageName() + ".RESTAURANT_NAME");
      mSearchTerm = getIntent().getStringExtra(getPackageName() + ".SEARCH_TERM");
      // Defaults to false and is passed unchanged to whichever add screen a tapped row opens.
      mAddIngredient = getIntent().getBooleanExtra("ingredient", false);
      if (mRestaurantName == null || mSearchTerm == null)
      {
         LogIt.e(this, "No restaurant name or Search Term sent to activity!");
         finish();
      }

      setTitle(mRestaurantName);
   }

   @Override
   public void onStart()
   {
      super.onStart();

      SharedPreferences prefs = getSharedPreferences(getPackageName() + ".preferences", MODE_PRIVATE);

      // Example: the preference was false at the last start and the user has since switched it on,
      // so previous is false, the new value is true and the search runs again.
      boolean previousOnlyFilling = sOnlyFilling;
      sOnlyFilling = prefs.getBoolean("onlyfilling", false);

      // redo search if there is no adapter yet OR the onlyfilling filter was changed
      if (mAdapter == null || previousOnlyFilling != sOnlyFilling)
         new PerformSearch();
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Each pause resets the result to cancelled; onActivityResult sets its own code just before
      // finishing when a child screen asks for it.
      setResult(RESULT_CANCELED);
   }

   @Override
   public void onActivityResult(int reqCode, int resCode, Intent data)
   {
      super.onActivityResult(reqCode, resCode, data);

      // 10003 is the request code onListItemClick uses for all three add screens.
      if (reqCode == 10003)
      {
         if (resCode == 9999)
         {
            // Forwards 9999 to this screen's caller so it can react to the same outcome, then
            // closes this screen.
            setResult(resCode);
            finish();
         }
         else if (resCode == 6060)
         {
            // REORDER_TO_FRONT brings an existing tracker activity forward if one is in the task,
            // instead of stacking a new one.
            Intent intent = new Intent(this, WWDailyTracker.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
         }
      }
   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id)
   {
      if (mAdapter != null)
      {
         RowItem viewRowItem = mAdapter.getItem(position);

         // Dispatch goes by each row's own type; any type other than food, meal or recipe is only
         // logged and the tap does nothing.
         switch (viewRowItem.getMemberFoodType())
         {
         case FOOD:
            WWAddTrackerFood.startForResult(this, viewRowItem.getRowId(), 0L, mAddIngredient, 10003, Omniture.PathTakenToTrack.SEARCH, Omniture.TabSelectionType.NA);
            break;
         case MEAL:
            WWAddTrackerMeal.startForResult(this, viewRowItem.getRowId(), 0, mAddIngredient, 10003, Omniture.PathTakenToTrack.SEARCH, Omniture.TabSelectionType.NA);
            break;
         case RECIPE:
            WWAddTrackerRecipe.startForResult(this, viewRowItem.getRowId(), mAddIngredient, 10003, Omniture.PathTakenToTrack.SEARCH, Omniture.TabSelectionType.NA);
            break;
         default:
            LogIt.e(this, "RowItem type" + viewRowItem.getMemberFoodType() + " not valid for Restaurant results");
            break;
         }
      }
   }

   private class PerformSearch extends BackgroundTask
   {
      /**
       * Stays null if the query fails, which makes done() keep the previous adapter.
       */
      private FoodItemAdapter mNewAdapter;

      @Override
      public void work() throws Exception
      {
         // Each String[] is one expansion of the term; each becomes a set of stemmed words, and
         // the list of sets feeds both full-text clauses below.
         List<String[]> words = DataManager.expandSynonyms(mSearchTerm);
         List<Set<String>> stemWords = new LinkedList<Set<String>>();
         for (String[] wordSet : words)
            stemWords.add(FTSUtil.getStemmedWords(wordSet));

         String searchTerm = mSearchTerm.toLowerCase();

         // When no expansion comes back, the lowercased raw term is the only set, e.g. "Pizza"
         // gives [{"pizza"}].
         if (stemWords.isEmpty())
         {
            Set<String> set = new HashSet<String>();
            set.add(searchTerm);
            stemWords.add(set);
         }

         // sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so it
         // can be placed in the SQL text as a string literal.
         String restaurant = DatabaseUtils.sqlEscapeString(mRestaurantName);

         List<RowItem> list = new ArrayList<RowItem>();

         Cursor cursor = null;
         try
         {
            InputStream is = getAssets().open("sql/restaurant_detail_search.sql");
            String sql = IOUtil.readAsString(is);

            // Argument order must match the template's placeholders: the companion_id column for
            // US locales or a literal 0, the escaped username twice, the optional satisfaction
            // filter, the food_item and food_manufacturer full-text clauses, and the quoted
            // restaurant name.
            sql = String.format(sql, LocaleUtil.isUS(WWRestaurantSearchResults.this) ? "companion_id" : "0", WWApplication.getUserState().getEscapedUsername(), WWApplication
                  .getUserState().getEscapedUsername(), (sOnlyFilling ? " AND fi.satisfaction_indicator=1000" : ""), FTSUtil.createFTSClause("food_item", stemWords), FTSUtil
                  .createFTSClause("food_manufacturer", stemWords), restaurant);

            cursor = WWApplication.getDatabase().cursorRawQuery(sql);

            // Rows are built as FOOD models and the original search term is passed along for
            // building each row.
            list.addAll(RowItem.buildRowItems(cursor, ModelType.FOOD, WWRestaurantSearchResults.this, mSearchTerm));
         }
         catch (Exception ex)
         {
            // Returning here leaves mNewAdapter null, so a failed search keeps whatever list was
            // already shown.
            LogIt.e(this, ex);
            return;
         }
         finally
         {
            // Runs on both the normal and the early-return path, so the cursor is always closed.
            if (cursor != null)
               cursor.close();
         }

         // Rows are ordered by RowItem.sort before the adapter wraps them.
         mNewAdapter = new FoodItemAdapter(RowItem.sort(list));
      }

      @Override
      public void done()
      {
         if (mNewAdapter != null)
            mAdapter = mNewAdapter;
         // The adapter is set only when the progress bar is found in the layout; if the first
         // search failed, mAdapter is still null and the list gets a null adapter.
         ProgressBar progresBar = (ProgressBar) findViewById(R.id.progressbar);
         if (progresBar != null)
         {
            progresBar.setVisibility(View.INVISIBLE);
            setListAdapter(mAdapter);
         }
      }
   }

   /**
    * Binds RowItem values into search_row views; an item fills name, points, servings and flag
    * icons, while a null item blanks them all.
    */
   private class FoodItemAdapter extends FillAdapter<RowItem>
   {
      public FoodItemAdapter(List<RowItem> rowList)
      {
         super(WWRestaurantSearchResults.this, rowList);
      }

      @Override
      protected void bindView(Context context, int position, RowItem item, View view)
      {
         if (item != null)
         {
            try
            {
               String name = item.getDisplayValue();

               // The tag carries the item itself so code holding only the view can reach its data.
               view.setTag(item);

               TextView txtView = (TextView) view.findViewById(R.id.descrtext);
               txtView.setText(name);

               TextView pointsView = (TextView) view.findViewById(R.id.pointstext);
               pointsView.setText(String.valueOf(item.getPoints()));
               pointsView.setVisibility(View.VISIBLE);

               TextView txtView1 = (TextView) view.findViewById(R.id.additionaldesctext);
               if (item.getMemberFoodType() != ModelType.ACTIVITY)
               {
                  // Builds the servings line from portion size, portion type, prep style, weight,
                  // weight type and the show-weight flag; it is skipped for ACTIVITY rows.
                  txtView1.setText(ActivityUtil.getServingsStringWithNumber(WWRestaurantSearchResults.this, item.getPortionSize(), item.getPortionType(), item.getPrepStyle(), item
                        .getPortionWeight(), item.getWeightType(), item.getShowPortionWeight(), false));
               }

               // Each icon is cleared when its flag is off, so the view shows no image left over
               // from an earlier bind.
               ImageView wimg = (ImageView) view.findViewById(R.id.needsPV2Icon);
               if (wimg != null)
                  wimg.setImageBitmap(null);

               ImageView img = (ImageView) view.findViewById(R.id.photoIcon);
               if (img != null)
               {
                  if (item.hasImage())
                  {
                     img.setImageResource(R.drawable.photo_meal_tag);
                     img.setVisibility(View.VISIBLE);
                  }
                  else
                     img.setImageBitmap(null);
               }

               img = (ImageView) view.findViewById(R.id.memberFoodIcon);
               if (img != null)
               {
                  if (item.isMemberItem())
                  {
                     img.setImageResource(R.drawable.ww_myfoods_flag);
                     img.setVisibility(View.VISIBLE);
                  }
                  else
                     img.setImageBitmap(null);
               }

               img = (ImageView) view.findViewById(R.id.favIcon);
               if (img != null)
               {
                  if (item.isFavorite())
                  {
                     img.setImageResource(R.drawable.ww_fav_star);
                     img.setVisibility(View.VISIBLE);
                  }
                  else
                     img.setImageBitmap(null);
               }

               ImageView specialIcon = (ImageView) view.findViewById(R.id.specialIcon);
               // Both icons start hidden and at most one is shown below, only for rows whose
               // satisfaction is 1000, the same value the onlyfilling filter selects in the query.
               specialIcon.setVisibility(View.GONE);
               ImageView superFoodIcon = (ImageView) view.findViewById(R.id.sfuserimg);
               superFoodIcon.setVisibility(View.GONE);

               if (specialIcon != null && item.getSatisfaction() == 1000)
               {
                  // Food system 16 counts as filling mode: the points are hidden and the superfood
                  // icon replaces them. Otherwise points stay, and US, Australia or Canada show
                  // specialIcon while other locales show the superfood icon.
                  boolean fillingMode = (WWApplication.getMemberUser().getFoodSystem() == 16);
                  if (fillingMode)
                  {
                     pointsView.setVisibility(View.INVISIBLE);
                     superFoodIcon.setVisibility(View.VISIBLE);
                  }
                  else
                  {
                     // US, Australia and Canada have own treatment of SuperFood Icon
                     if (LocaleUtil.isUS(WWRestaurantSearchResults.this) || LocaleUtil.isAustralia(WWRestaurantSearchResults.this) || LocaleUtil.isCanada(WWRestaurantSearchResults.this))
                        specialIcon.setVisibility(View.VISIBLE);
                     else
                        superFoodIcon.setVisibility(View.VISIBLE);
                  }
               }

               // Hidden first, then shown with the recently-added image only when the item is
               // flagged as recently added.
               ImageView img2 = (ImageView) view.findViewById(R.id.RecentlyAddedIconImageView);
               img2.setVisibility(View.GONE);
               if (img2 != null)
               {
                  if (item.isRecentAdd())
                  {
                     img2.setImageResource(R.drawable.ww_search_recentlyadded);
                     img2.setVisibility(View.VISIBLE);
                  }
               }

            }
            catch (Exception ex)
            {
               // Any failure while binding is logged and the row keeps whatever was set before the
               // failing step.
               LogIt.e(this, "bindView", ex);
            }
         }
         else
         {
            // Null item: every text is blanked and every icon cleared or hidden, so the row shows
            // nothing.
            TextView txtView = (TextView) view.findViewById(R.id.descrtext);
            txtView.setText("");

            TextView txtView1 = (TextView) view.findViewById(R.id.pointstext);
            txtView1.setText("");

            TextView txtView2 = (TextView) view.findViewById(R.id.additionaldesctext);
            txtView2.setText("");

            ImageView wimg = (ImageView) view.findViewById(R.id.needsPV2Icon);
            if (wimg != null)
               wimg.setImageBitmap(null);

            ImageView img = (ImageView) view.findViewById(R.id.photoIcon);
            if (img != null)
               img.setImageBitmap(null);

            img = (ImageView) view.findViewById(R.id.memberFoodIcon);
            if (img != null)
               img.setImageBitmap(null);

            img = (ImageView) view.findViewById(R.id.favIcon);
            if (img != null)
               img.setImageBitmap(null);

            img = (ImageView) view.findViewById(R.id.specialIcon);
            img.setVisibility(View.GONE);
            img = (ImageView) view.findViewById(R.id.sfuserimg);
            img.setVisibility(View.GONE);
            img = (ImageView) view.findViewById(R.id.RecentlyAddedIconImageView);
            img.setVisibility(View.GONE);
         }
      }

      @Override
      protected int getViewResource()
      {
         // Row layout whose ids bindView looks up.
         return R.layout.search_row;
      }
   }
}
