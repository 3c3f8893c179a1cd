/*
 * Lists the user's photo meals so one can be opened for tracking, deleted with a long press, or
 * started from a new camera picture. onCreate wires the click handlers and then calls
 * loadPhotoMeals, whose BackgroundTask runs a bundled SQL query; buildRowItems merges database
 * rows, queued meal photos and image files without a row into one name-sorted list, which
 * PhotoMealAdapter draws. The camera Uri lives in a field and in the saved instance state, because
 * the camera result arrives later in onActivityResult, possibly after the activity was recreated.
 * Picking a row starts a tracker screen with request code 10004, and its result codes 9999 or 6060
 * close this screen too.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.CollectionUtil;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.adapter.FillAdapter;
import com.belvarex.mobile.model.MealPhoto;
import com.belvarex.mobile.model.WWPhotoMeal;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.WWMemberFoods;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class extending ListActivity to find a meal.
 */
public class WWFindPhotoMeal extends WWListActivity {

	/**
	 * Read from the "ingredient" extra; it hides the bottom bar and is forwarded to whichever
	 * tracker screen a row opens.
	 */
	private boolean addIngredient;
	/**
	 * Uri returned by takePhoto, kept across recreation so the TAKE_PHOTO result can still open
	 * the picture.
	 */
	private Uri cameraPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The icons are static, so they are decoded once per process and then shared by every
		// instance and by the adapter.
		if (favoriteIcon == null) {
			favoriteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ww_fav_star);
		}

		if (powerFoodIcon == null) {
			powerFoodIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ww_powerfood);
		}

		setContentView(R.layout.findphotomeal);
		addIngredient = getIntent().getBooleanExtra("ingredient", false);
		if (savedInstanceState != null) {
			cameraPhoto = savedInstanceState.getParcelable("cameraPhoto");
		}

		getListView().setFastScrollEnabled(true);

		setHidden(R.id.bottomBar, addIngredient);

		setClickListener(R.id.btnPhotoMeal, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a camera the click does nothing and cameraPhoto keeps its previous
				// value.
				if (EnvUtil.hasCamera(WWFindPhotoMeal.this)) {
					cameraPhoto = WWAddTrackerPhotoMeal.takePhoto(WWFindPhotoMeal.this);
				}
			}
		});

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
                final RowItem item = (RowItem) parent.getItemAtPosition(position);

                // The row is changed only after the user confirms. Express rows are marked
                // obsolete locally under the FOOD model type, while other rows go through
                // deleteMemberFoods. Either way the item is taken out of the adapter directly,
                // with no reload of the list.
                UIUtil.deleteAlertDialog(WWFindPhotoMeal.this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (item.isExpress()) {
                            WWMemberFoods.setLocalObsolete(item.getRowId(), ModelType.FOOD.value());
                        }
                        else {
                            WWMemberFoods.deleteMemberFoods(WWFindPhotoMeal.this, item.getRowId());
                        }
                        ((FillAdapter) parent.getAdapter()).remove(item);
                    }
                });

                // Returning true consumes the long press.
                return true;
            }
        });

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
				RowItem selectedItem = (RowItem) p.getItemAtPosition(pos);

				Intent next;

				// Express rows open the photo meal screen on the image file stored for that row
				// id, and other rows open the meal tracker with the row id.
				if (selectedItem.isExpress) {
					next = new Intent(WWFindPhotoMeal.this, WWAddTrackerPhotoMeal.class);
					next.setData(Uri.fromFile(WWApplication.getImageManager().getImageFile(selectedItem.getRowId())));
					next.putExtra("PathTakenToTrack", Omniture.PathTakenToTrack.SNAP_AND_TRACK);
					
					// The queue is searched by name. On a match, a WWPhotoMeal carrying only the
					// name is passed along with whether the photo is a draft; with no match those
					// extras are left out.
					MealPhoto mp = WWApplication.getMealPhotoQueue().getByName(selectedItem.getName());
					
					if (mp != null) {
						WWPhotoMeal pm = new WWPhotoMeal();
						pm.setName(selectedItem.getName());
						next.putExtra("photo_meal_is_draft", mp.getType() == MealPhoto.MealPhotoType.DRAFT_PHOTO);
						next.putExtra("photo_meal", pm);
					}
				}
				else {
					next = new Intent(WWFindPhotoMeal.this, WWAddTrackerMeal.class);
					next.putExtra("id", selectedItem.getRowId());
					next.putExtra("PathTakenToTrack", Omniture.PathTakenToTrack.SNAP_AND_TRACK);
				}

				next.putExtra("ingredient", addIngredient);
				// The request code 10004 is matched in onActivityResult to close this screen when
				// the tracker finishes.
				startActivityForResult(next, 10004);
			}
		});
		loadPhotoMeals();
	}

	/**
	 * work builds the adapter and done installs it, but only when work did not call fail, so a
	 * failed load leaves the current list in place.
	 */
	private void loadPhotoMeals() {
		new BackgroundTask() {
			private PhotoMealAdapter adapter;

			@Override
			public void work() {
				try {
					// The query text is read from assets on each load, and its single bound
					// argument is the current username.
					String sqlFindPhotoMeal = IOUtil.readAsString(getAssets().open("sql/find-photo-meal.sql"));
					Cursor cursor = WWApplication.getDatabase().query(sqlFindPhotoMeal, WWApplication.getUserState().getUsername());
					if (cursor != null) {
						List<RowItem> items = buildRowItems(cursor);
						adapter = new PhotoMealAdapter(WWFindPhotoMeal.this, items);
						// The cursor is closed only after buildRowItems has read every row.
						cursor.close();
					}
					else {
						adapter = new PhotoMealAdapter(WWFindPhotoMeal.this, new ArrayList<RowItem>());
					}
				}
				catch (Exception ex) {
					LogIt.e(this, "getPhotoMeals", ex);
					fail(ex);
				}
			}

			@Override
			public void done() {
				if (!failed()) {
					// The empty-state layout is shown exactly when the adapter has no rows.
					setHidden(R.id.noPhotoMealLayout, !adapter.isEmpty());
					setListAdapter(adapter);
					supportInvalidateOptionsMenu();
				}
			}
		};
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraPhoto", cameraPhoto);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 9999 or 6060 from the tracker is passed on to this screen's caller, so the
		// whole chain closes.
		if (requestCode == 10004 && (resultCode == 9999 || resultCode == 6060)) {
			// activity was finished, close this one too
			setResult(resultCode);
			finish();
		}
		// the camera's picture opens as a new photo meal, which takes this screen's place
		if (requestCode == WWAddTrackerPhotoMeal.TAKE_PHOTO && resultCode == RESULT_OK) {
			// The Uri saved before the camera opened is handed to a new photo meal screen, and
			// finish lets that screen take this one's place.
			Intent next = new Intent(this, WWAddTrackerPhotoMeal.class).setData(cameraPhoto);
			next.putExtra("PathTakenToTrack", Omniture.PathTakenToTrack.SNAP_AND_TRACK);
			startActivity(next);
			finish();
		}
	}

	/**
	 * Rows come from three sources in this order: database, meal photo queue, then image files
	 * that no earlier row covers. getColumnIndex returns -1 for an absent column, which is why
	 * points are read only when colPoints is at least 0.
	 */
	private List<RowItem> buildRowItems(Cursor cursor) {
		List<RowItem> items = new ArrayList<RowItem>();
		int colRowId = cursor.getColumnIndex("rowId");
		int colName = cursor.getColumnIndex("name");
		int colPoints = cursor.getColumnIndex("points");
		int colPointsNoCount = cursor.getColumnIndex("points_nocount");
		int colFavorite = cursor.getColumnIndex("favorite");
		int colSatisfaction = cursor.getColumnIndex("satisfaction");
		String portionType = getString(R.string.servingsplural);

		while (cursor.moveToNext()) {
			long rowId = cursor.getLong(colRowId);
			String points = "";
			if (colPoints >= 0) {
				try {
					// Food system 16 reads the points_nocount blob instead of points, and the row
					// id is passed into decryption. If decryption throws, points stays "" and the
					// row is still listed.
					int decryptedPoints = DataUtil.decryptPoints(rowId, cursor.getBlob(WWApplication.getMemberUser().getFoodSystem() == 16 ? colPointsNoCount : colPoints));
					points = String.valueOf(decryptedPoints);
				}
				catch (Exception e) {
					LogIt.e(this, e, "Unencrypted data found");
				}
			}
			// Database rows get portion "1" with the plural servings label, count as express when
			// rowId is negative, and count as favorites when the column is above 0.
			items.add(new RowItem(rowId, cursor.getString(colName), "1", portionType, points, rowId < 0, cursor.getInt(colFavorite) > 0,
					cursor.getInt(colSatisfaction)));
		}

		for (MealPhoto os : WWApplication.getMealPhotoQueue()) {
			// Queued photos have no portion or points, and they count as express only when their
			// type is DRAFT_PHOTO.
			items.add(new RowItem(os.getId(), os.getMealName(), "", "", "", os.getType() == MealPhoto.MealPhotoType.DRAFT_PHOTO, false, 0));
		}

		// Handle meals with photo but no display info in the database
		Map<Long, File> mealPhotos = WWApplication.getImageManager().getMealPhotos(this);
		Set<RowItem> imageRows = new HashSet<WWFindPhotoMeal.RowItem>(mealPhotos.size());
		for (Map.Entry<Long, File> imageInfo : mealPhotos.entrySet()) {
			// Every image file becomes an express row with an empty name.
			imageRows.add(new RowItem(imageInfo.getKey().longValue(), "", "", "", "", true, false, 0));
		}
		
		// Filter out images with meals we already have
		items.addAll(CollectionUtil.filter(imageRows, new CollectionUtil.Predicate<WWFindPhotoMeal.RowItem>() {
			@Override
			public boolean apply(RowItem object) {
				for (RowItem comparison : items) {
					if (comparison.getRowId() == object.getRowId()) {
						return false;
					}
				}
				return true;
			}
		}));
		
		Collections.sort(items, new Comparator<RowItem>() {
			public int compare(RowItem lhs, RowItem rhs) {
				// The sort is case-insensitive through lowercasing. Image-only rows have empty
				// names, so they sort first, because "" compares below any non-empty name.
				return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
			}
		});

		return items;
	}

	/**
	 * RowItem does not override equals or hashCode, so sets of RowItem compare by identity, and
	 * removing repeated ids is left to the filter in buildRowItems.
	 */
	public class RowItem {
		private long rowId;
		private String name;
		private String portionSize;
		private String portionType;
		private String points;
		private boolean isExpress;
		/**
		 * A value of 1000 makes the adapter show the power food icon.
		 */
		private final int satisfaction;
		private final boolean isFavorite;

		public RowItem(long rowId, String name, String portionSize, String portionType, String points, boolean isExpress, boolean isFavorite, int satisfaction) {
			this.rowId = rowId;
			this.name = name;
			this.portionSize = portionSize;
			this.portionType = portionType;
			this.points = points;
			this.isExpress = isExpress;
			this.isFavorite = isFavorite;
			this.satisfaction = satisfaction;
		}

		public long getRowId() {
			return rowId;
		}

		public String getName() {
			return name;
		}

		public String getPoints() {
			return points;
		}

		public boolean isExpress() {
			return isExpress;
		}

		/**
		 * A database row gives "1" plus the servings label, while queued and image rows give a
		 * single space.
		 */
		public String getPortionDisplayValue() {
			return portionSize + " " + portionType;
		}

	}

	private static Bitmap favoriteIcon = null;
	private static Bitmap powerFoodIcon = null;

	private class PhotoMealAdapter extends FillAdapter<RowItem> {

		public PhotoMealAdapter(Activity activity, List<RowItem> items) {
			super(activity, items);
		}

		@Override
		protected int getViewResource() {
			return R.layout.findphotofoodrow;
		}

		@Override
		public void bindView(Context context, int index, RowItem object, View view) {
			// The photo is cleared first so a reused row view does not keep the previous row's
			// picture.
			view.findViewById(R.id.multi_add_checkbox).setVisibility(View.GONE);
			((ImageView) view.findViewById(R.id.photo)).setImageDrawable(null);

			TextView description = (TextView) view.findViewById(R.id.descrtext);
			description.setText(object.getName());
			TextView portion = (TextView) view.findViewById(R.id.descradditionaltext);
			portion.setText(object.getPortionDisplayValue());
			TextView points = (TextView) view.findViewById(R.id.pointstext);
			points.setText(object.getPoints());
			points.setVisibility(View.VISIBLE);
			setImage(view, R.id.favoriteIcon, object.isFavorite ? WWFindPhotoMeal.favoriteIcon : null);

			// The row id and express flag reach fillImage through this activity's own intent
			// extras. They are overwritten on every bind, so afterward the intent holds the most
			// recently bound row.
			getIntent().putExtra(getPackageName() + ".id", object.getRowId());
			getIntent().putExtra(getPackageName() + ".express", object.isExpress());
			ActivityUtil.fillImage((ImageView) view.findViewById(R.id.photo), getIntent(), WWFindPhotoMeal.this, false);

			ImageView iv = (ImageView) view.findViewById(R.id.specialIcon);
			ImageView sfuserimg = (ImageView) view.findViewById(R.id.sfuserimg);

			// With food system 16, points are hidden and the icon goes into sfuserimg. In the US,
			// Australia and Canada locales it goes into the special icon slot, and in other
			// locales into sfuserimg. Rows below 1000 clear both images so reused views lose old
			// icons.
			if (object.satisfaction == 1000) {
				boolean isFillingMode = (WWApplication.getMemberUser().getFoodSystem() == 16);
				if (isFillingMode) {
					points.setVisibility(View.INVISIBLE);
					sfuserimg.setImageBitmap(powerFoodIcon);
				}
				else if (LocaleUtil.isUS(WWFindPhotoMeal.this) || LocaleUtil.isAustralia(WWFindPhotoMeal.this) || LocaleUtil.isCanada(WWFindPhotoMeal.this)) {
					iv.setImageBitmap(powerFoodIcon);
					sfuserimg.setImageBitmap(null);
					iv.setVisibility(View.VISIBLE);
				}
				else {
					iv.setImageBitmap(null);
					iv.setVisibility(View.VISIBLE);
					sfuserimg.setImageBitmap(powerFoodIcon);
				}
			}
			else {
				iv.setImageBitmap(null);
				sfuserimg.setImageBitmap(null);
			}
		}

	}
}
