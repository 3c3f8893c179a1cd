/*
 * Shows either the foods of one brand or the brands of one category, depending on whether the
 * "brand" or "category" intent extra is set, and starts food tracking when a row is tapped.
 * LocaleUtil.useOnlineBrands picks the data source. One option is a paged adapter that asks
 * FoodServiceCall for pages of FoodSearchRow. The other is a cursor adapter fed by a local SQL
 * query built in getLocalCursor. Both adapters fill the same row layout and reveal the nomatching
 * view when their first result set is empty. onResume refreshes the rows once a FindDataChanged
 * flag appears in application state, then clears that flag.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.adapter.BrandPagedAdapter;
import com.belvarex.mobile.adapter.PagedAdapter;
import com.belvarex.mobile.model.FindDataChanged;
import com.belvarex.mobile.model.FoodSearchRow;
import com.belvarex.mobile.net.call.FoodServiceCall;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BrandedListActivity extends WWListActivity{

/**
 * Manufacturer description whose foods are listed. When it is non-empty it takes precedence over
 * category in both the local query and the online loader.
 */
private String brand;
/**
 * Category key used only when brand is empty. It is passed to the brand-by-type SQL asset or to
 * searchBrandsInCategory.
 */
private String category;

/**
 * Two format slots. The first takes the escaped username so the LEFT JOIN marks the user's active
 * favorites. The second takes an already quoted brand literal, which is why it stands unquoted
 * before = fm.manufacturer_desc. A favorite's own points replace the item's points. Each
 * coalesce(x || ' ', '') turns a null part into nothing, and ltrim drops any leading space that
 * remains.
 */
private static final String BRAND_NAME_QUERY =
	"SELECT fi.food_item_id AS _id, fi.satisfaction_indicator, " +
	"case when f.item_id is not null then f.points else fi.pv2_point_off end AS points, " +
	"ltrim(coalesce(fm.manufacturer_desc || ' ', '') || coalesce(fi.brand_name || ' ', '') || " +
	"coalesce(fi.wwi_food_item_name, fi.food_item_name)) AS label, " +
	"CASE WHEN f.item_id IS NOT NULL THEN 1 ELSE 0 END AS favorite " +
	"FROM food_item fi " +
	"JOIN food_manufacturer AS fm " +
	"ON fi.manufacturer_id = fm.manufacturer_id " +
	"LEFT JOIN food_item_favorite f " +
	"ON f.item_id = fi.food_item_id and f.status = 'A' and f.username = '%s' " +
	"WHERE fi.manufacturer_id > 0 " +
	"AND %s = fm.manufacturer_desc " +
	"ORDER BY label COLLATE NOCASE ASC";

/** Called when the activity is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.brandlist);
    
    Intent intent = getIntent();
    
    brand = intent.getStringExtra("brand");
    category = intent.getStringExtra("category");
    
    // A plain View that is never added to the layout serves as the empty view. The no-results
    // message is shown separately through showNoResults.
    getListView().setEmptyView(new View(this));
    
    // Must come after brand and category are read, because both adapters consult those fields.
    updateList();
    
    this.setTitle(intent.getStringExtra("item_selected"));
}

@Override
protected void onResume() {
	// FindDataChanged acts as a one-shot flag: rows are refreshed only while it is set, and it is
	// cleared below so later resumes skip this work.
	FindDataChanged findChanged = WWApplication.getState().get(FindDataChanged.class);
	if (findChanged != null) {
		// This branch casts the current adapter to PagedAdapter and redraws only when
		// applyLocalData reports that it changed the loaded rows.
		if (LocaleUtil.isUS(this)) {
			@SuppressWarnings("unchecked")
			PagedAdapter<FoodSearchRow> adapter = (PagedAdapter<FoodSearchRow>)getListAdapter();
			if (FoodSearchRow.applyLocalData(this, adapter.getData()))
				adapter.notifyDataSetChanged();
		}
		else {
			// A fresh cursor adapter is installed before the old one's cursor is closed with
			// changeCursor(null), so the list never binds against a closed cursor.
			ListAdapter oldAdapter = getListAdapter();
			setListAdapter(new LocalBrandAdapter(this, R.layout.brand_food_search_row, getLocalCursor()));
			if (oldAdapter instanceof LocalBrandAdapter)
				((LocalBrandAdapter) oldAdapter).changeCursor(null);
		}
		WWApplication.getState().set(FindDataChanged.class, null);
	}
	super.onResume();
}

@Override
protected void onDestroy() {
	// changeCursor(null) closes the local cursor. The online adapter holds no cursor.
	if (getListAdapter() instanceof LocalBrandAdapter)
		((LocalBrandAdapter) getListAdapter()).changeCursor(null);
	super.onDestroy();
}

private void updateList() {
	// The local adapter's query runs here on the calling thread, while the online adapter loads
	// its pages through loadPage.
	if (LocaleUtil.useOnlineBrands()) {
		setListAdapter(new OnlineBrandAdapter(this));
	}
	else {
		setListAdapter(new LocalBrandAdapter(this, R.layout.brand_food_search_row, getLocalCursor()));
	}
}

@Override
protected void onListItemClick(ListView l, View v, int position, long id) {
	super.onListItemClick(l, v, position, id);
	if (LocaleUtil.useOnlineBrands()) {
		findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		new BackgroundTask() {
			@Override
			public void work() {
				// Only items missing from the local food DAO are fetched. The row tag, set to the
				// food source in OnlineBrandAdapter.bind, is passed along with the id.
				if (!WWApplication.getDatabase().getFoodDao().isLocal(id))
					try {
						FoodServiceCall call = new FoodServiceCall(BrandedListActivity.this);
						call.getFoodDetails(id, (Integer) v.getTag());
					} catch (Exception e) {
						// fail records the error so that done() shows the server alert instead of
						// opening the tracker.
						fail(e, e.getMessage() );
						LogIt.e(this, e, e.getMessage());
					}
			}
			@Override
			public void done() {
				findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
				if (!failed()) {
					addTrackerFood(id);
				} else {
					alert(getString( R.string.serverError ), 
							getString( R.string.serverErrorMessage ));
				}
			}
		};
	}
	else {
		// Local rows already come from the database, so tracking starts immediately.
		addTrackerFood(id);
	}
}

public void addTrackerFood(long id) {
	// Passes 0 as the third argument and tags the start with the browse-brands path and an NA tab
	// selection.
	WWAddTrackerFood.start(this, id, 0, Omniture.PathTakenToTrack.BROWSE_BRANDS, Omniture.TabSelectionType.NA);
}

	/**
	 * Returns null when both brand and category are empty or when the category query throws.
	 * LocalBrandAdapter treats a null cursor as no results.
	 */
	private Cursor getLocalCursor() {
		
		if (!StringUtil.isEmpty(brand)) {
			// sqlEscapeString wraps brand in quotes and doubles any inner quotes, which matches
			// the unquoted slot in BRAND_NAME_QUERY.
			return WWApplication.getDatabase().cursorRawQuery(String.format(
					BRAND_NAME_QUERY, WWApplication.getUserState().getEscapedUsername(), DatabaseUtils.sqlEscapeString(brand)));
		}
		else if (!StringUtil.isEmpty(category)) {
			try {
		        // The category SQL is read from assets and formatted with the escaped username
		        // first and the category second.
		        String sql = IOUtil.readAsString(getAssets().open("sql/brand-by-type.sql"));
				return WWApplication.getDatabase().cursorRawQuery(
						String.format(sql, WWApplication.getUserState().getEscapedUsername(), category));
			} catch (IOException e) {
				LogIt.d(this, e);
			} catch (Exception e) {
				LogIt.d(this, e);
			}
		}
		return null;
	}
	
	/**
	 * Called from adapter constructors and from loadPage, which may run off the UI thread, so the
	 * view change is posted with runOnUiThread.
	 */
	private void showNoResults() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.nomatching).setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Columns are looked up by name, so any query returning _id, label, points,
	 * satisfaction_indicator and favorite can feed this adapter. The no-results check runs only
	 * once, when the adapter is built.
	 */
	private class LocalBrandAdapter extends ResourceCursorAdapter
	{
		public LocalBrandAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
			if (c == null || c.getCount() == 0)
				showNoResults();
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			final int labelColumn = c.getColumnIndex("label");
			final int satisfactionColumn = c.getColumnIndex("satisfaction_indicator");
			final int pointsColumn = c.getColumnIndex("points");
			final int idColumn = c.getColumnIndex("_id");
			
			TextView text = (TextView) view.findViewById(R.id.valueLabel);
			text.setText(c.getString(labelColumn));
			
			View powerFoodVisible = view.findViewById(R.id.sfuserimg);
			View lightningHousing = view.findViewById(R.id.powerfoodicon);
		
			final long id = c.getLong(idColumn);
			// Points are stored as a blob and turned into a float by DataUtil.decryptPoints, keyed
			// by the item id, with 0.0F passed as the default.
			byte[] bPoints = c.getBlob(pointsColumn);
			float fPoints = DataUtil.decryptPoints(id, bPoints, 0.0F);
			// String.valueOf keeps the decimal, so 3 points shows as "3.0", unlike the rounded
			// online rows.
			String points = String.valueOf(fPoints);
			final TextView pointsLabel = (TextView) view.findViewById(R.id.pointsLabel);
			pointsLabel.setVisibility(View.VISIBLE);
			pointsLabel.setText(points);
			
			powerFoodVisible.setVisibility(View.GONE);
			
			final View favIcon = view.findViewById(R.id.favIcon);
			final int favorite = c.getInt(c.getColumnIndex("favorite"));
			favIcon.setVisibility(favorite == 1 ? View.VISIBLE : View.INVISIBLE);
			
			final int satVal = c.getInt(satisfactionColumn); 
			// A satisfaction_indicator of 1000 selects the special-icon branch. Any other value
			// clears the points background and hides the lightning icon.
			if (satVal == 1000){
	
				/*
				 * For members on food system 16 the points are hidden and the super food icon is shown instead
				 */
				if (WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getFoodSystem() == 16) {
					pointsLabel.setVisibility(View.INVISIBLE);
					powerFoodVisible.setVisibility(View.VISIBLE);
				} else {
					
					// US, Australia and Canada show the lightning icon and hide the superfood
					// image. Other locales do the reverse.
					if(LocaleUtil.isUS(BrandedListActivity.this)||LocaleUtil.isAustralia(BrandedListActivity.this)||LocaleUtil.isCanada(BrandedListActivity.this)){
						lightningHousing.setVisibility(View.VISIBLE);
						powerFoodVisible.setVisibility(View.INVISIBLE);
					} else{
						lightningHousing.setVisibility(View.INVISIBLE);
						powerFoodVisible.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				pointsLabel.setBackgroundResource(0);
				
				lightningHousing.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public long getItemId(int position) {
			// getItem returns the cursor moved to that position, so _id is read from it directly.
			// This is the id that onListItemClick receives.
			Cursor c = (Cursor) getItem(position);
			return c.getLong(c.getColumnIndex("_id"));
		}
	}
	
	private class OnlineBrandAdapter extends BrandPagedAdapter<FoodSearchRow>
	{
			
		public OnlineBrandAdapter(Context context) {
			super(context, R.layout.brand_food_search_row, 100 /* per page */);
		}

		@Override
		protected List<FoodSearchRow> loadPage(int offset, int fetchSize) throws IOException {
			List<FoodSearchRow> results = new ArrayList<FoodSearchRow>();
			FoodServiceCall call;
			if (!StringUtil.isEmpty(brand)) {
				// this is the food list
				call = new FoodServiceCall(BrandedListActivity.this);
				results.addAll((Collection<? extends FoodSearchRow>) call.searchFoodsInBrand(brand, offset, fetchSize).getResults());
			}
			else if (!StringUtil.isEmpty( category ) ) {
				// this is the brand list
				call = new FoodServiceCall(BrandedListActivity.this);
				results.addAll((Collection<? extends FoodSearchRow>) call.searchBrandsInCategory(
						category, offset, fetchSize ).getResults() );
			}

			// match points values from server to ones we have locally
			FoodSearchRow.applyLocalData(BrandedListActivity.this, results);
			// Only an empty first page (offset 0) triggers the no-results message.
			if (offset == 0 && results.size() == 0 )
				showNoResults();
			
			return results;
		}
		
		@Override
		protected void bind(View container, FoodSearchRow model) {
			TextView text = (TextView) container.findViewById(R.id.valueLabel);
			text.setText( model.getTitle() );
			
			TextView pointsLabel = (TextView) container.findViewById(R.id.pointsLabel);
			// Server points are rounded, so 2.6 displays as "3".
			String points = String.valueOf(Math.round(model.getPoints()));
			pointsLabel.setText( points );

			View powerFoodVisible = container.findViewById(R.id.sfuserimg);
			
			View lightningHousing = container.findViewById(R.id.powerfoodicon);
			// fruitVeggie is the same pointsLabel view, looked up again under another name.
			View fruitVeggie = container.findViewById(R.id.pointsLabel);
			 powerFoodVisible.setVisibility(View.GONE);
			 fruitVeggie.setVisibility(View.VISIBLE);
			 container.findViewById(R.id.favIcon).setVisibility(model.isFavorite() ? View.VISIBLE : View.INVISIBLE);
			
			if (model.isFilling()) {
				/*
				 * For members on food system 16 the points are hidden and the super food icon is shown instead
				 */
				if (WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getFoodSystem() == 16) {
					fruitVeggie.setVisibility(View.INVISIBLE);
					powerFoodVisible.setVisibility(View.VISIBLE);
		  		} else {
			  		
		  			if(LocaleUtil.isUS(BrandedListActivity.this) || LocaleUtil.isAustralia(BrandedListActivity.this)|| LocaleUtil.isCanada(BrandedListActivity.this)){
		  				lightningHousing.setVisibility(View.VISIBLE);
		  				powerFoodVisible.setVisibility(View.INVISIBLE);
					} else {
						lightningHousing.setVisibility(View.INVISIBLE);
						powerFoodVisible.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				fruitVeggie.setBackgroundResource(0);
				lightningHousing.setVisibility(View.INVISIBLE);
			}
			// onListItemClick reads this tag back as an Integer for getFoodDetails.
			container.setTag(model.getFoodSource());
		}

       @Override
       public long getItemId(int position) {
	       FoodSearchRow model =  getItem(position);
	       // Returns -1 when getItem yields null for the position.
	       return model == null ? -1 : model.getFoodId();
       }
    }
}
