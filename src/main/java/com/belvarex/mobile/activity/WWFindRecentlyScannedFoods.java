/*
 * Lists the foods the current user has recently scanned, read by an SQL asset query, and lets the
 * user open them, delete them or scan more. onStart rebuilds the cursor and adapter through
 * updateCursor, which closes any previous cursor, and onStop closes it again, so a cursor is held
 * only while the screen is visible. FoodCursorAdapter inflates rows that carry a RowItem tag, and
 * bindView fills that tag from each cursor row. The click listeners read the tag to learn which
 * food was touched. A tap opens the tracker-food screen for a result, and a matching result is
 * passed up to the caller before this screen finishes.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.IOUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.UPCDetails;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.LocaleUtil;

public class WWFindRecentlyScannedFoods extends WWListActivity {

	/**
	 * Icons are decoded once and cached in static fields, so every instance and every bound row
	 * reuses the same bitmaps.
	 */
	private static Bitmap favoriteIcon = null;
	private static Bitmap powerFoodIcon = null;
	private static Bitmap memberFoodIcon = null;

	private Cursor cursor;
	/**
	 * Only the item click listener reads this flag; while it is false, a tap opens the food.
	 */
	private boolean editMode = false;

	private AlertDialog dlg;

	/**
	 * Read from the "ingredient" extra and passed on to both the tracker-food screen and the
	 * scanner.
	 */
	private boolean addIngredient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findscanned);

		addIngredient = getIntent().getBooleanExtra("ingredient", false);

		// Each check skips decoding when an earlier instance has already filled the cache.
		if (favoriteIcon == null)
			favoriteIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ww_fav_star);

		if (powerFoodIcon == null)
			powerFoodIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ww_powerfood);

		if (memberFoodIcon == null)
			memberFoodIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ww_myfoods_flag);

		getListView().setFastScrollEnabled(true);

		// A long press asks for confirmation, then deletes the food's UPC rows in a background
		// task under a progress dialog that cannot be cancelled.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					int position, long id) {

				UIUtil.deleteAlertDialog(WWFindRecentlyScannedFoods.this,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// The row's tag holds the RowItem last filled by bindView, so its
								// id matches the row on screen.
								final RowItem rowItem = (RowItem) view.getTag();
								final ProgressDialog progressDialog = ProgressDialog.show(
										WWFindRecentlyScannedFoods.this,
										null,
										getString(R.string.removing) + " "
												+ "\"" + rowItem.name + "\" ",
										true, false);

								// delete asynchronously
								new BackgroundTask() {

									@Override
									public void work() {
										// Removes this food id's rows from food_upc, which drops
										// the food from the scanned list.
										WWApplication.getDatabase()
												.execSQL("delete from food_upc where food_id = " + rowItem.id);
									}

									@Override
									public void done() {
										// Re-querying builds a new adapter, so the deleted row
										// disappears before the dialog is dismissed.
										WWFindRecentlyScannedFoods.this.updateCursor();
										progressDialog.dismiss();
									}

								};

							}
						});

				// Returning true consumes the long press, so no normal item click follows it.
				return true;
			}
		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						if (!editMode) {
							final RowItem rowItem = (RowItem) view.getTag();

							// Request code 10006 is the code onActivityResult checks before
							// forwarding a result.
							WWAddTrackerFood.startForResult(
									WWFindRecentlyScannedFoods.this, // parent activity
									rowItem.id, // food id
									0L, // recipe id
									addIngredient, // is this for an original recipe
									10006, // requestCode for returning result
									Omniture.PathTakenToTrack.SCANNED_FOODS, // path taken to add tracker food
									Omniture.TabSelectionType.NA
							);
						}

					}
				});

		// Built once here and dismissed in onDestroy.
		dlg = Globals.alertDialog(this, "", getString(R.string.foodNeedsConvertedMessage));

		findViewById(R.id.btnBarcodeScanner).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WWFindRecentlyScannedFoods.this,
						ScannerActivity.class);
				intent.putExtra("mode", ScannerActivity.Mode.FULL);
				intent.putExtra("ingredient", addIngredient);
				startActivity(intent);
			}
		});
	}

	/**
	 * Reads the query text from an asset and runs it with the user's username as its argument; any
	 * failure is logged and null is returned, and updateCursor then leaves the current adapter and
	 * empty-state view as they are.
	 */
	private Cursor getFoods() {
		Cursor c = null;
		try {
			String sql = IOUtil.readAsString(getAssets().open("sql/find-recent-scanned.sql"));
			c = WWApplication.getDatabase().query(sql, WWApplication.getUserState().getUsername());
		} catch (Exception ex) {
			Log.e("WWFindRecentlyScannedFoods", "getFavoriteFoods", ex);
		}
		return c;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Running in onStart rather than onCreate refreshes the list each time the screen comes
		// back, for example after returning from the scanner.
		updateCursor();
	}

	private void updateCursor() {
		// The old cursor is closed before it is replaced so it does not leak; a new adapter is
		// built over each fresh cursor.
		if (cursor != null) {
			cursor.close();
		}

		cursor = getFoods();

		if (cursor != null) {
			FoodCursorAdapter sca = new FoodCursorAdapter(this,
					R.layout.findphotofoodrow, cursor, new String[] {}, new int[] {});
			setListAdapter(sca);

			View noFoodsLayout = findViewById(R.id.noScannedLayout);
			// Shows the empty-state layout when the query returned zero rows and hides it
			// otherwise.
			noFoodsLayout.setVisibility(cursor.getCount()==0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Pairs with onStart: the cursor is closed whenever the screen stops and is queried again
		// on the next start.
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		if (dlg != null) {
			dlg.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// Only results from the tracker-food request that carry code 9999 or 6060 are passed on,
		// and this screen then finishes so its caller receives that code.
		if (requestCode == 10006 &&
			(resultCode == 9999 || resultCode == 6060)
		) {
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * Per-row holder stored as the view tag; rows are reused, so bindView overwrites its fields on
	 * each bind.
	 */
	private static class RowItem {
		long id;
		String name;
		boolean isFavorite;
		boolean isMemberFood;
		int satisfactionIndicator;
		String imageUrl;

		int points;
		String portionSize;
		String portionName;
		String upc;
	}

	private class FoodCursorAdapter extends SimpleCursorAdapter {

		private final int layout;

		public FoodCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.layout = layout;
		}

		public void bindView(View panel, Context ctx, Cursor cursor) {

			RowItem rowItem = (RowItem) panel.getTag();
			// Columns are looked up by name on each bind, so the SQL asset must return _id, name,
			// member_food, satisfaction, favorite, image_url, portion_size, portion_name, points
			// and upc.
			rowItem.id = cursor.getLong(cursor.getColumnIndex("_id"));
			rowItem.name = cursor.getString(cursor.getColumnIndex("name"));
			rowItem.isMemberFood = cursor.getInt(cursor.getColumnIndex("member_food")) > 0;
			rowItem.satisfactionIndicator = cursor.getInt(
					cursor.getColumnIndex("satisfaction"));
			rowItem.isFavorite = cursor.getInt(cursor.getColumnIndex("favorite")) > 0;
			rowItem.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
			rowItem.portionSize = cursor.getString(cursor.getColumnIndex("portion_size"));
			rowItem.portionName = cursor.getString(cursor.getColumnIndex("portion_name"));

			// Member foods, and foods with no portion name, show the plural servings string
			// instead.
			if (rowItem.portionName == null || rowItem.isMemberFood) {
				rowItem.portionName = getString(R.string.servingsplural);
			}

			// Points are stored as a blob and decoded with the food id as an extra input.
			rowItem.points = DataUtil.decryptPoints(rowItem.id,
					cursor.getBlob(
							cursor.getColumnIndex("points")));

			rowItem.upc = cursor.getString(cursor.getColumnIndex("upc"));

			// The portion line is the display form of portionSize, then a space, then portionName.
			String portion = FractionUtil.getDisplayString(rowItem.portionSize)
					+ " " + rowItem.portionName;

			WWFindRecentlyScannedFoods.this.setViewText(panel, R.id.descrtext, rowItem.name);
			WWFindRecentlyScannedFoods.this.setViewText(panel, R.id.pointstext, String.valueOf(rowItem.points));
			WWFindRecentlyScannedFoods.this.setViewText(panel, R.id.descradditionaltext, portion);
			setVisible(panel, R.id.pointstext, true);

			// Icons are cleared first because a reused view may still show another food's icons.
			setImage(panel, R.id.fillingIcon, null);
			setImage(panel, R.id.specialIcon, null);
			setImage(panel, R.id.favoriteIcon, rowItem.isFavorite ? favoriteIcon : null);
			setImage(panel, R.id.memberFoodIcon, rowItem.isMemberFood ? memberFoodIcon : null);

			UPCDetails upc = new UPCDetails();
			upc.setId(rowItem.id);
			upc.setImageUrl(rowItem.imageUrl);
			upc.setUpc(rowItem.upc);
			upc.setMemberFood(rowItem.isMemberFood);

			ImageView photo = (ImageView) panel.findViewById(R.id.photo);
			// A placeholder that matches the member-food flag is set first and is replaced by the
			// remote image only when the UPC details report one.
			photo.setImageResource(rowItem.isMemberFood ? R.drawable.food_created_medium : R.drawable.food_noimage_medium);
			photo.setVisibility(View.VISIBLE);
			if (upc.hasImage()) {
				WWApplication.getImageManager().displayImage(upc.getImageUrl(UPCDetails.ImageSize.MEDIUM),photo);
			}

			// A satisfaction value of 1000 triggers the power-food icon; where the icon appears
			// depends on the food system and the locale.
			if (rowItem.satisfactionIndicator == 1000) {

				// With food system 16, the points text is hidden and the icon goes in sfuserimg;
				// in the US, Australia or Canada it goes in specialIcon; elsewhere it goes in
				// sfuserimg and the points stay visible.
				boolean fillingMode = (WWApplication.getMemberUser().getFoodSystem() == 16);

				if (fillingMode) {
					setVisible(panel, R.id.pointstext, false);
					setImage(panel, R.id.sfuserimg, powerFoodIcon);
				} else if (
						LocaleUtil.isUS(WWFindRecentlyScannedFoods.this) ||
						LocaleUtil.isAustralia(WWFindRecentlyScannedFoods.this) ||
						LocaleUtil.isCanada(WWFindRecentlyScannedFoods.this)
				) {
					setImage(panel, R.id.specialIcon, powerFoodIcon);
					setImage(panel, R.id.sfuserimg, null);
				} else {
					setImage(panel, R.id.specialIcon, null);
					setImage(panel, R.id.sfuserimg, powerFoodIcon);
				}
			} else {
				setImage(panel, R.id.specialIcon, null);
				setImage(panel, R.id.sfuserimg, null);
				setVisible(panel, R.id.pointstext, true);
			}

		}

		/**
		 * Inflates the layout passed to the constructor and attaches a new RowItem, which bindView
		 * fills later.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			LayoutInflater vi =
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View panel = vi.inflate(layout, null, false);
			panel.setTag(new RowItem());

			// multi-add checkbox is never shown for scanned foods
			View multiAdd = panel.findViewById(R.id.multi_add_checkbox);
			multiAdd.setVisibility(View.GONE);

			return panel;
		}
	}
}
