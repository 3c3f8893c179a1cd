/*
 * Shows a logged-out visitor's favorite recipes and lets the visitor delete them. Up to ten recipe
 * ids are kept in the "VisFavs" shared preferences under the keys "VisFavs0", "VisFavs1" and so
 * on, with a count under "VisFavs_CUR". The static methods keep an in-memory id list and that
 * count in step with those preferences, and load them lazily on first use, so they can be called
 * before this activity ever runs. changeMode is the single refresh path: it sets the mode, rereads
 * the stored ids, looks each one up in the database and pushes the results into the adapter, whose
 * bindView shows a number, a delete icon or a delete button for each row according to the mode.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.dratanex.util.LogIt;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.adapter.FillAdapter;
import com.belvarex.mobile.db.model.FeaturedRecipe;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class WWShowFavoritesVisitor extends WWAdMarvelListActivity {

	/**
	 * Stays null until initFavorites runs, and every static method checks it first, so the first
	 * call of any of them loads the stored favorites.
	 */
	private static SharedPreferences settings = null;
	/**
	 * Stored favorite count; changeMode reads no slot at or past this value, apart from slot 0.
	 */
	private static int VISITOR_FAVS_CUR = 0;
	private static List<Long> visitorFavs = new ArrayList<Long>();
	/**
	 * Id of the one row whose delete button is showing, with -1 meaning none; being static, it is
	 * shared across instances.
	 */
	public static long deleteBtnOnId = -1;

	private List<FeaturedRecipe> recipeList = new ArrayList<FeaturedRecipe>();
	/**
	 * Null until the first onResume, which is why onPrepareOptionsMenu tests for null.
	 */
	private EditMode editMode = null;

	/**
	 * In VIEW a row tap opens the recipe; EDIT shows a delete icon on each valid row; EDIT_DELETE
	 * also shows the delete button on the row matching deleteBtnOnId.
	 */
	public enum EditMode {
		VIEW, EDIT, EDIT_DELETE
	}

	@Override
	public void onBackPressed() {
		// Back steps down one level, EDIT_DELETE to EDIT to VIEW, and leaves the screen only from
		// VIEW.
		switch (editMode) {
			case VIEW:
				super.onBackPressed();
				break;
			case EDIT:
				changeMode(EditMode.VIEW);
				break;
			case EDIT_DELETE:
				changeMode(EditMode.EDIT);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.visitorfavorites);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume starts in VIEW, and later resumes reapply the kept mode, which also
		// reloads the list, so favorites changed on other screens show up here.
		if (editMode == null) {
			changeMode(EditMode.VIEW);
		} else {
			changeMode(editMode);
		}
	}

	@Override
	protected String getSiteId() {
		return getString(R.string.FavoritesVisitor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menufavoriterecipelist_vis, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The Edit group is shown only in VIEW and only while at least one favorite is listed.
		menu.setGroupVisible(R.id.editGroup, editMode != null && editMode == EditMode.VIEW && !recipeList.isEmpty());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.edit:
				if (!recipeList.isEmpty() && editMode == EditMode.VIEW) {
					// The switch to EDIT is queued on the content panel to run 30 ms later rather
					// than inside this callback; the item counts as handled even when the
					// conditions fail.
					getContentPanel().postDelayed(new Runnable() {
						@Override
						public void run() {
							changeMode(EditMode.EDIT);
						}
					}, 30);
				}
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void changeMode(EditMode editMode) {
		this.editMode = editMode;

		// Any mode other than EDIT_DELETE closes an open delete button.
		if (editMode != EditMode.EDIT_DELETE) {
			deleteBtnOnId = -1;
		}
		recipeList.clear();

		if (settings == null) {
			initFavorites();
		}

		// The do-while always reads slot 0, even when the count is 0, then continues until ten
		// slots or the stored count is reached. With a count of 3 it reads VisFavs0 to VisFavs2,
		// skips zero ids and drops ids that have no recipe in the database.
		int cur = 0;
		do {
			long recipeId = settings.getLong("VisFavs" + cur, 0);
			if (recipeId > 0) {
				FeaturedRecipe recipe = WWApplication.getDatabase().getFeaturedRecipeDao().get(recipeId);
				if (recipe != null) {
					recipeList.add(recipe);
				}
			}
		} while (++cur < 10 && cur < VISITOR_FAVS_CUR);

		// The first call wraps recipeList in a new adapter; later calls refill the existing
		// adapter and notify it.
		if (getListAdapter() == null) {
			setListAdapter(new ItemsArrayAdapter(this, recipeList));
		} else {
			ItemsArrayAdapter adapter = (ItemsArrayAdapter) getListAdapter();
			adapter.clear();
			adapter.addAll(recipeList);
			adapter.notifyDataSetChanged();
		}
		// Rebuilds the menu so the visibility of the Edit group follows the new mode and list.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Removes the id from storage, then changeMode reloads from the preferences, going to VIEW
	 * when nothing is left and back to EDIT otherwise; errors are only logged, and the delete
	 * button is closed either way.
	 */
	private void deleteRecipe(FeaturedRecipe recipe) {
		try {
			removeFavorite(recipe.getRecipeId());
			recipeList.remove(recipe);
			if (recipeList.isEmpty()) {
				changeMode(EditMode.VIEW);
			} else {
				changeMode(EditMode.EDIT);
			}
		} catch (Exception ex) {
			LogIt.e(this, "deleteRecipe", ex);
		} finally {
			deleteBtnOnId = -1;
		}
	}

	public class ItemsArrayAdapter extends FillAdapter<FeaturedRecipe> {

		public ItemsArrayAdapter(Activity activity, List<FeaturedRecipe> items) {
			super(activity, items);
			setInvisibleBlankItemsEnabled(false);
		}

		@Override
		protected int getViewResource() {
			return R.layout.visitorfavoritesitem;
		}

		@Override
		protected void bindView(Context context, int position, final FeaturedRecipe recipe, View v) {
			// A null recipe or one with a non-positive id shows placeholder text, no points and no
			// delete controls, and its row does nothing when tapped.
			final boolean recipeValid = recipe != null && recipe.getRecipeId() > 0;

			WWShowFavoritesVisitor.this.setEnabled(v, R.id.favNumber, recipeValid);
			WWShowFavoritesVisitor.this.setViewText(v, R.id.favNumber, String.valueOf(position + 1));
			WWShowFavoritesVisitor.this.setViewText(v, R.id.descrtext,
					recipeValid ? recipe.getTitle() : getString(R.string.showfavorites_visitor_no_recipe));
			WWShowFavoritesVisitor.this.setViewText(v, R.id.pointstext, recipeValid ? getPointsText(recipe) : "");

			// In the edit modes, valid rows hide their number so the delete icon takes its place.
			WWShowFavoritesVisitor.this.setHidden(v, R.id.favNumber, editMode != EditMode.VIEW && recipeValid);
			WWShowFavoritesVisitor.this.setHidden(v, R.id.deleteIcon, editMode == EditMode.VIEW || !recipeValid);
			// The delete button appears only in EDIT_DELETE and only on the row whose id equals
			// deleteBtnOnId.
			WWShowFavoritesVisitor.this.setHidden(v, R.id.deleteButton,
					editMode != EditMode.EDIT_DELETE || !recipeValid || recipe.getRecipeId() != deleteBtnOnId);

			ImageView favImage = (ImageView) v.findViewById(R.id.favoriteImage);
			// The default image is set before each load because row views are reused; failed or
			// cancelled loads put it back.
			favImage.setImageResource(R.drawable.ww_recipes_default_med);

			if (recipeValid && !StringUtil.isEmpty(recipe.getMediumImageUrl())) {
				WWApplication.getImageManager().displayImage(recipe.getMediumImageUrl(), favImage,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								((ImageView) view).setImageResource(R.drawable.ww_recipes_default_med);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								((ImageView) view).setImageResource(R.drawable.ww_recipes_default_med);
							}
						});
			}

			WWShowFavoritesVisitor.this.setClickListener(v, R.id.deleteIcon, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks this row as the one with the open delete button, then rebinds every
					// row through changeMode.
					deleteBtnOnId = recipeValid ? recipe.getRecipeId() : -1;
					WWShowFavoritesVisitor.this.changeMode(EditMode.EDIT_DELETE);

				}
			});

			WWShowFavoritesVisitor.this.setClickListener(v, R.id.deleteButton, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteRecipe(recipe);
				}
			});

			// The listener is cleared in the other cases so a reused view doesn't keep the
			// previous row's click action.
			if (recipeValid && editMode == EditMode.VIEW) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(WWShowFavoritesVisitor.this, WWViewRecipe.class);
						intent.putExtra("recipe_id", recipe.getRecipeId());
						startActivity(intent);
					}
				});
			} else {
				v.setOnClickListener(null);
			}
		}

		private SpannableStringBuilder getPointsText(FeaturedRecipe recipe) {
			// Joins the points number, the PointsPlus text and the value string with single
			// spaces, for example "5", a space, PointsPlus, a space and value.
			return new SpannableStringBuilder() //
					.append(String.valueOf(recipe.getPoints())) //
					.append(" ") //
					.append(getText(R.string.PointsPlus)) //
					.append(" ") //
					.append(getString(R.string.value));
		}
	}

	/*
	 * Visitor's Favorites functionality starts: lets logged-out users mark
	 * up to 10 recipes as their favorites, kept in shared preferences.
	 */
	public static void initFavorites() {
		// Loads the count, then copies ids from slots 0 up to the count into visitorFavs, skipping
		// zero ids and ids it already holds.
		settings = WWApplication.getInstance().getSharedPreferences("VisFavs", Context.MODE_PRIVATE);
		VISITOR_FAVS_CUR = settings.getInt("VisFavs_CUR", 0);
		if (VISITOR_FAVS_CUR > 0) {
			int cur = 0;
			long id;
			do {
				id = settings.getLong("VisFavs" + cur, 0);
				if (id > 0 && !visitorFavs.contains(id)) {
					visitorFavs.add(id);
				}
			} while (++cur < VISITOR_FAVS_CUR);
		}
	}

	public static boolean addFavorite(long recipeid) {
		if (settings == null) {
			initFavorites();
		}

		boolean added = false;

		// Accepts only a new id while fewer than ten are held, raises the count, then rewrites the
		// whole list; it returns false for a duplicate or a full list.
		if (!visitorFavs.contains(recipeid) && visitorFavs.size() < 10) {
			visitorFavs.add(recipeid);
			VISITOR_FAVS_CUR++;
			// save it:
			reflectFavoritesInPreferences();

			added = true;
		}
		return added;
	}

	public static void removeFavorite(long recipeid) {
		if (settings == null) {
			initFavorites();
		}
		if (visitorFavs.contains(recipeid)) {
			SharedPreferences.Editor editor;
			// Removes the first match and its key, then reflectFavoritesInPreferences rewrites the
			// count and slots from 0, shifting later ids down. For example, removing 9 from
			// [7,9,4] leaves VisFavs0=7, VisFavs1=4 and a count of 2.
			for (int i = 0; i < visitorFavs.size(); i++) {
				if (visitorFavs.get(i) == recipeid) {
					visitorFavs.remove(i);
					editor = settings.edit();
					editor.remove("VisFavs" + i);
					editor.commit();

					VISITOR_FAVS_CUR--;
					reflectFavoritesInPreferences();
					return;
				}
			}
		}
	}

	public static void reflectFavoritesInPreferences() {
		if (settings == null) {
			initFavorites();
		}

		SharedPreferences.Editor editor = settings.edit();
		// The stored count comes from the list size, not from VISITOR_FAVS_CUR.
		editor.putInt("VisFavs_CUR", visitorFavs.size());
		for (int i = 0; i < visitorFavs.size(); i++) {
			editor.putLong("VisFavs" + i, visitorFavs.get(i));
		}
		editor.commit();
	}

	public static void clearVisitorFavoritesArray() {
		if (settings == null) {
			initFavorites();
		}

		// Zeroes the count and removes slots 0 up to the list size in one commit, then empties the
		// in-memory state.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("VisFavs_CUR", 0);
		for (int i = 0; i < visitorFavs.size(); i++) {
			editor.remove("VisFavs" + i);
		}
		editor.commit();
		visitorFavs.clear();
		VISITOR_FAVS_CUR = 0;

	}
	/*
	 * Visitor's Favorites functionality ends
	 */
}
