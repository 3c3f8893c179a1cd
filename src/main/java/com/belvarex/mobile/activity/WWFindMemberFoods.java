/*
 * Shows the member's own foods, recipes and meals in one sectioned list, with four radio buttons
 * choosing which sections appear. Three cursor adapters each read one DAO's members cursor, and
 * changeMode rebuilds the SeparatedListAdapter from whichever of them have rows. A data-set
 * observer swaps the list for an empty layout when no section remains. Tapping a row either
 * toggles its multi-add checkbox or opens the matching tracker screen for a result, and a long
 * press deletes the item in the background and then requeries. While the first member-food sync is
 * still queued, a loading layout is shown and a one-shot receiver refreshes the cursors once that
 * update arrives.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.util.ProgressBackgroundTask;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.adapter.FilterIndexCursorAdapter;
import com.belvarex.mobile.adapter.SeparatedListAdapter;
import com.belvarex.mobile.db.dao.BaseItemDao;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.service.DataUpdateService;
import com.belvarex.mobile.service.command.RecentlyAddedUpdateCommand;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.WWMemberFoods;
import com.belvarex.mobile.widget.MultiAddBar;

import java.util.ArrayList;

/**
 * This class is the activity controller for the 'My Food' screen, which
 * displays member food, recipes and meals.
 */
public class WWFindMemberFoods extends WWListActivity
{
	/**
	 * Decides which adapters changeMode adds as sections; ALL adds every non-empty one, in the
	 * order foods, meals, recipes.
	 */
	public static enum Mode
	{
		ALL, FOOD, RECIPES, MEALS
	}

	/**
	 * Current filter, taken from the intent or defaulted to ALL in onCreate, replaced by each
	 * button click and reapplied by refreshCursors.
	 */
	private Mode mode;
	/**
	 * The adapter actually set on the list; its sections are cleared and rebuilt from the three
	 * adapters below on every changeMode.
	 */
	private SeparatedListAdapter listAdapter;
	private MemberAdapter recipeAdapter;
	private MemberAdapter mealAdapter;
	private MemberAdapter foodAdapter;
	/**
	 * Non-null only while waiting for the first sync; the receiver clears it itself, and onDestroy
	 * unregisters it if it is still set.
	 */
	private BroadcastReceiver dataUpdateReceiver;
	/**
	 * Tracks the rows checked for multi-add; bindView asks it for each row whether that row's
	 * checkbox takes part.
	 */
	private MultiAddBar multiAddBar;

	/**
	 * Overrides {@code Activity.onCreate(Bundle)}
	 * @param savedInstanceState a Bundle passed in by Android from the previous saved state of the activity
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set the correct layout
		setContentView(R.layout.findmemberfoods);
		// Assigned before the list adapter exists, so showEmptyView can use it as soon as the
		// observer fires.
		noMemberFoods = (RelativeLayout) findViewById(R.id.noMemberFoodsLayout);
		// The icons go into static fields shared by every instance and every row, and they are
		// reloaded on each onCreate.
		favoriteIcon = getResources().getDrawable(R.drawable.ww_fav_star);
		fillingIcon = getResources().getDrawable(R.drawable.ww_powerfood);
		memberFoodIcon = getResources().getDrawable(R.drawable.ww_myfoods_flag);
		final RadioGroup btnGroup = (RadioGroup) findViewById(R.id.buttonsgroup);
		final Button btnFood = (Button) findViewById(R.id.membtnfoods);

		btnFood.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Checking the group keeps the radio state in line with the new mode, and passing
				// true to changeMode scrolls the list back to the top.
				btnGroup.check(v.getId());
				changeMode(Mode.FOOD, true);
			}
		});

		final Button btnRecipes = (Button) findViewById(R.id.membtnrecipes);
		btnRecipes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				btnGroup.check(v.getId());
				changeMode(Mode.RECIPES, true);
			}
		});

		final Button btnAll = (Button) findViewById(R.id.membtnall);
		btnAll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				btnGroup.check(v.getId());
				changeMode(Mode.ALL, true);
			}
		});

		final Button btnMeals = (Button) findViewById(R.id.membtnmeals);
		btnMeals.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				btnGroup.check(v.getId());
				changeMode(Mode.MEALS, true);
			}
		});

		// if mode provided by the intent, use it
		final String strMode = getIntent().getStringExtra(getPackageName() + ".mode");
		
		// The extra key is the package name plus ".mode". Its value must match a constant exactly,
		// because Mode.valueOf throws IllegalArgumentException otherwise: "FOOD" works, "food"
		// throws.
		if (strMode != null && !strMode.equals(""))
		{
			mode = Mode.valueOf(strMode);

			switch (mode)
			{
			// ALL leaves the group in whatever state the layout defines.
			case ALL:
				break;

			case FOOD:
				btnGroup.check(btnFood.getId());
				break;

			case RECIPES:
				btnGroup.check(btnRecipes.getId());
				break;

			case MEALS:
				btnGroup.check(btnMeals.getId());
			}
		}
		else
		{
			mode = Mode.ALL;
		}

		// set up the list adapters and present the cursor
		listAdapter = new SeparatedListAdapter(this, R.layout.findfoodheader, true);
		foodAdapter = new MemberFoodAdapter(this);
		recipeAdapter = new MemberRecipeAdapter(this);
		mealAdapter = new MemberMealAdapter(this);
		// The observer fires on each notifyDataSetChanged. For example, in RECIPES mode with no
		// recipes, changeMode adds no section, isEmpty is true, and the empty layout replaces the
		// list.
		listAdapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				showEmptyView(listAdapter.isEmpty());
			}
		});
		setListAdapter(listAdapter);
		getListView().setFastScrollEnabled(true);
		final ArrayList<Integer> myArray = new ArrayList<Integer>();
		myArray.add(Integer.valueOf(android.R.id.list));
		multiAddBar = new MultiAddBar(this, myArray, Omniture.PathTakenToTrack.ITEMS_I_CREATED);
		// Multi-add is disabled when the screen was opened with the "ingredient" extra; the same
		// flag is passed on to each tracker screen in onClickItem.
		multiAddBar.setEnabled(!getIntent().getBooleanExtra("ingredient", false));
		// The screen waits only when no member-food sync has happened yet (the last-sync value is
		// 0) and a RecentlyAddedUpdateCommand is still queued. Otherwise the loading layout is
		// hidden and no receiver is registered.
		final boolean isWaitingForData =
				WWApplication.getUserState().getLastMemberFoodSync() == 0
						&& DataUpdateService.isCommandInQueue(RecentlyAddedUpdateCommand.class);
		findViewById(R.id.loadingLayout).setVisibility(isWaitingForData ? View.VISIBLE : View.GONE);

		if (isWaitingForData)
		{
			dataUpdateReceiver = new DataUpdateBroadcastReceiver();
			DataUpdateService.registerUpdateListener(RecentlyAddedUpdateCommand.class, dataUpdateReceiver);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menufindmemberfoods, menu);
		return super.onCreateOptionsMenu(menu);		
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// A manual refresh is ignored while the loading layout is visible, so it never starts
			// while the queued first update is still awaited.
			case R.id.menu_refreshlist:
				// if not looking for server, search for a brand-new list
				if (findViewById(R.id.loadingLayout).getVisibility() != View.VISIBLE)
				{
					refreshList();
				}
				
				break;
		}
		
		return super.onOptionsItemSelected(item);
    }

	/**
	 * Adjust what the list looks like. Possible modes are ALL (show foods,
	 * recipes and meals), FOOD (show foods only), RECIPES (show recipes
	 * only), or MEALS (show meals only)
	 * @param modeIn the mode that we want to enter
	 * @param resetList should the list scroll back to the top?
	 */
	public void changeMode(final Mode modeIn, final boolean resetList)
	{
		// Rebuilding from scratch means a section header appears only for an adapter that
		// currently has rows; empty adapters are skipped.
		mode = modeIn;
		listAdapter.clear();

		if ((mode == Mode.ALL || mode == Mode.FOOD) && !foodAdapter.isEmpty())
		{
			listAdapter.addSection(getString(R.string.foods), foodAdapter);
		}

		if ((mode == Mode.ALL || mode == Mode.MEALS) && !mealAdapter.isEmpty())
		{
			listAdapter.addSection(getString(R.string.meals), mealAdapter);
		}

		if ((mode == Mode.ALL || mode == Mode.RECIPES) && !recipeAdapter.isEmpty())
		{
			listAdapter.addSection(getString(R.string.recipes), recipeAdapter);
		}

		listAdapter.notifyDataSetChanged();
		// The options menu is rebuilt after each mode change.
		supportInvalidateOptionsMenu();
		
		// refreshCursors passes false here, so requerying keeps the current scroll position.
		if (resetList)
		{
			getListView().setSelection(0);			
		}
	}

	/**
	 * The layout shown in place of the list when no section has rows.
	 */
	private RelativeLayout noMemberFoods;

	/**
	 * displays the empty view
	 * 
	 * @param show is the view shown
	 */
	public void showEmptyView(boolean show)
	{
		// Both views use INVISIBLE rather than GONE, so each keeps its layout space while hidden.
		if (!show)
		{
			getListView().setVisibility(View.VISIBLE);
			noMemberFoods.setVisibility(View.INVISIBLE);

		}
		else
		{
			getListView().setVisibility(View.INVISIBLE);
			noMemberFoods.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rows for member foods. A tap opens WWAddTrackerFood with request code 10004, which
	 * onActivityResult checks for.
	 */
	public class MemberFoodAdapter extends MemberAdapter
	{
		public MemberFoodAdapter(final Context context)
		{
			super(context);
		}

		@Override
		protected BaseItemDao<?> getDao()
		{
			return WWApplication.getDatabase().getFoodDao();
		}

		@Override
		protected void onClickItem(Context context, final long id)
		{
			// The cast holds because the adapters are built with this activity as their context.
			WWAddTrackerFood.startForResult((Activity) context, id, 0L, getIntent().getBooleanExtra("ingredient", false),
					10004, Omniture.PathTakenToTrack.ITEMS_I_CREATED, getOmnitureTab());
		}

		@Override
		protected ModelType getModelType()
		{
			return ModelType.FOOD;
		}
	}

	/**
	 * Rows for member recipes, opened in WWAddTrackerRecipe with the same request code 10004.
	 */
	public class MemberRecipeAdapter extends MemberAdapter
	{
		public MemberRecipeAdapter(Context context)
		{
			super(context);
		}

		@Override
		protected BaseItemDao<?> getDao()
		{
			return WWApplication.getDatabase().getRecipeDao();
		}

		@Override
		protected void onClickItem(Context context, final long id)
		{
			WWAddTrackerRecipe.startForResult((Activity) context, id, getIntent().getBooleanExtra("ingredient", false),
					10004, Omniture.PathTakenToTrack.ITEMS_I_CREATED, getOmnitureTab());
		}

		@Override
		protected ModelType getModelType()
		{
			return ModelType.RECIPE;
		}
	}

	/**
	 * Rows for member meals, opened in WWAddTrackerMeal with the same request code 10004.
	 */
	public class MemberMealAdapter extends MemberAdapter
	{
		public MemberMealAdapter(final Context context)
		{
			super(context);
		}

		@Override
		protected BaseItemDao<?> getDao()
		{
			return WWApplication.getDatabase().getMealDao();
		}

		@Override
		protected void onClickItem(Context context, final long id)
		{
			WWAddTrackerMeal.startForResult((Activity) context, id, 0, 
					getIntent().getBooleanExtra("ingredient", false),
					10004, Omniture.PathTakenToTrack.ITEMS_I_CREATED, getOmnitureTab());
		}

		@Override
		protected ModelType getModelType()
		{
			return ModelType.MEAL;
		}
	}

	/**
	 * These static drawables are set in onCreate and read by bindView for every row.
	 */
	private static Drawable favoriteIcon;
	private static Drawable fillingIcon;
	private static Drawable memberFoodIcon;
	/**
	 * Binds one row per member item from a cursor; each subclass supplies the DAO, the model type
	 * and the tap action. The filter constraint is ignored when requerying.
	 */
	private abstract class MemberAdapter extends FilterIndexCursorAdapter
	{
		public MemberAdapter(final Context context)
		{
			super(context, R.layout.findfoodrow);
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor)
		{
			// The cursor's values are copied into an immutable MemberItem once, so the listeners
			// below capture fixed values rather than the cursor, which moves as other rows bind.
			final MemberItem memberItem = getMemberItem(cursor);
			final TextView txtView = (TextView) view.findViewById(R.id.descrtext);

			String name = memberItem.name;
			
			// A leading comma, checked after trimming, causes every comma in the name to be
			// removed, not just the first: ", Soup, hot" becomes " Soup hot".
			if (name != null && name.trim().startsWith(","))
			{
				name = name.replace(",", "");
			}
			
			txtView.setText(name);

			final TextView txtView1 = (TextView) view.findViewById(R.id.descradditionaltext);
			// The servings value is formatted by FractionUtil and always followed by the plural
			// servings label, whatever the count.
			txtView1.setText(FractionUtil.getDisplayString(memberItem.servings) + " " + getString(R.string.servingsplural));

			final ImageView imageView = (ImageView) view.findViewById(R.id.favoriteIcon);
			imageView.setImageDrawable(favoriteIcon);
			imageView.setVisibility(memberItem.isFavorite ? View.VISIBLE : View.GONE);

			final ImageView photoIcon = (ImageView) view.findViewById(R.id.photoIcon);
			if (memberItem.hasImage)
			{
				photoIcon.setImageResource(R.drawable.photo_meal_tag);
				photoIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				photoIcon.setVisibility(View.GONE);
			}

			final TextView txtView2 = (TextView) view.findViewById(R.id.pointstext);
			txtView2.setText(String.valueOf(memberItem.points));
			final ImageView specialIcon = (ImageView) view.findViewById(R.id.specialIcon);
			final ImageView superFoodIcon = (ImageView) view.findViewById(R.id.sfuserimg);
			
			// The filling icons are handled only when the row layout has a specialIcon view.
			if (specialIcon != null)
			{
				if (memberItem.filling)
				{
					// A filling item hides the points text and puts the icon in superFoodIcon when
					// the food system equals 16. Otherwise the US, Australia and Canada locales
					// put it in specialIcon, and every other locale puts it in superFoodIcon.
					final boolean fillingMode = WWApplication.getMemberUser().getFoodSystem() == 16;
					
					if (fillingMode)
					{
						txtView2.setVisibility(View.INVISIBLE);
						superFoodIcon.setImageDrawable(fillingIcon);
					}
					else if (LocaleUtil.isUS(WWFindMemberFoods.this) || LocaleUtil.isAustralia(WWFindMemberFoods.this) || LocaleUtil.isCanada(WWFindMemberFoods.this))
					{
						specialIcon.setImageDrawable(fillingIcon);
						superFoodIcon.setImageDrawable(null);						
					}
					else
					{
						specialIcon.setImageDrawable(null);
						superFoodIcon.setImageDrawable(fillingIcon);
					}
				}
				else
				{
					specialIcon.setImageDrawable(null);
					superFoodIcon.setImageDrawable(null);
					txtView2.setVisibility(View.VISIBLE);
				}
			}

			final ImageView img = (ImageView) view.findViewById(R.id.memberFoodIcon);
			img.setImageDrawable(memberFoodIcon);
			img.setVisibility(View.VISIBLE);

			// When addCheckBox returns true, tapping the row toggles its checkbox through
			// performClick; when it returns false, the tap opens the item via onClickItem.
			if (multiAddBar.addCheckBox((CheckBox) view.findViewById(R.id.multi_add_checkbox),
					memberItem.id, 0L, ModelOrigin.NORMAL, memberItem.modelType))
			{
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CheckBox checkbox = (CheckBox)v.findViewById(R.id.multi_add_checkbox);
						checkbox.performClick();
					}
				});
			}
			else
			{
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						onClickItem(context, memberItem.id);
					}
				});
			}

			// A long press asks for confirmation, then deletes the item inside a
			// ProgressBackgroundTask. done() removes the item from the multi-add selection and
			// requeries whether or not the deletion succeeded, and shows the server error only on
			// failure. Returning true consumes the long press.
			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					UIUtil.deleteAlertDialog(WWFindMemberFoods.this, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							new ProgressBackgroundTask(WWFindMemberFoods.this)
							{
								// This flag is written in work() and read in done().
								private boolean success;

								@Override
								public void work()
								{
									success = WWMemberFoods.deleteMemberFoods(getContext(), memberItem.id);
								}

								@Override
								public void done()
								{
									multiAddBar.remove(memberItem.id, 0L, memberItem.modelType);
									// Only this adapter is requeried; the empty constraint is
									// ignored by getNewCursor.
									MemberAdapter.this.changeCursor(MemberAdapter.this.getNewCursor(""));

									if (!success)
									{
										new AlertDialog.Builder(getContext()).setMessage(R.string.serverError).setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(final DialogInterface dialog, final int which)
													{
														dialog.dismiss();
													}
												}).show();
									}
								}
							};
						}
					});

					return true;
				}
			});
		}

		/**
		 * An immutable snapshot of one cursor row; onResume compares its id with the id passed in
		 * the intent.
		 */
		private class MemberItem
		{
			public final long id;
			public final String name;
			public final int points;
			public final float servings;
			public final boolean filling;
			public final boolean isFavorite;
			public final boolean hasImage;
			public final ModelType modelType;

			public MemberItem(final long id, final String name, final int points, final float servings, final boolean filling, final boolean isFavorite, final boolean hasImage, final ModelType modelType)
			{
				super();
				this.id = id;
				this.name = name;
				this.points = points;
				this.servings = servings;
				this.filling = filling;
				this.isFavorite = isFavorite;
				this.hasImage = hasImage;
				this.modelType = modelType;
			}
		}

		@Override
		public MemberItem getItem(final int position)
		{
			// The superclass returns the cursor positioned at that row; any other value gives
			// null.
			final Object item = super.getItem(position);

			if (item instanceof Cursor)
			{
				return getMemberItem((Cursor) item);
			}
			else
			{
				return null;
			}
		}

		@Override
		protected Cursor getNewCursor(final String constraint)
		{
			return getDao().getMembersCursor();
		}

		protected abstract BaseItemDao<?> getDao();

		protected MemberItem getMemberItem(final Cursor cursor)
		{
			// Each column is looked up by name, so the DAO's members cursor must supply _id, name,
			// points, servings, satisfaction_indicator, favorite and has_image.
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			final String name = cursor.getString(cursor.getColumnIndex("name"));
			// Points are stored as a blob and turned into an int by DataUtil together with the row
			// id.
			final int points = DataUtil.decryptPoints(id, cursor.getBlob(cursor.getColumnIndex("points")));
			final float servings = cursor.getFloat(cursor.getColumnIndex("servings"));
			// An item counts as filling only when satisfaction_indicator is exactly 1000; favorite
			// and has_image are true for any positive value.
			final boolean filling = cursor.getLong(cursor.getColumnIndex("satisfaction_indicator")) == 1000;
			final boolean isFavorite = cursor.getLong(cursor.getColumnIndex("favorite")) > 0;
			final boolean hasImage = cursor.getInt(cursor.getColumnIndex("has_image")) > 0;
			return new MemberItem(id, name, points, servings, filling, isFavorite, hasImage, getModelType());
		}

		protected abstract ModelType getModelType();

		protected abstract void onClickItem(Context context, long id);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// re-present the cursor
		refreshCursors();

		// is there an item ID set? if so, make sure that item is visible
		final long inId = getIntent().getLongExtra(getPackageName() + ".id", 0);

		if (inId != 0)
		{
			for (int i = 0; i < getListAdapter().getCount(); i++)
			{
				final Object item = getListAdapter().getItem(i);

				if (item instanceof MemberAdapter.MemberItem)
				{
					if (((MemberAdapter.MemberItem) item).id == inId)
					{
						getListView().setSelection(i);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// The receiver is still registered here only if the first sync never finished.
		if (dataUpdateReceiver != null)
		{
			DataUpdateService.unregisterUpdateListener(dataUpdateReceiver);
		}

		if (listAdapter != null)
		{
			listAdapter.clear();
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int reqCode, final int resCode, final Intent data)
	{
		super.onActivityResult(reqCode, resCode, data);

		// Only results coming from the tracker screens with code 9999 or 6060 are handled; this
		// activity returns the same code to its caller and closes. Any other result leaves it
		// open.
		if (reqCode == 10004 && (resCode == 9999 || resCode == 6060))
		{
			setResult(resCode);
			finish();
		}
	}

	/**
	 * Fetches member foods through the web service in work(), then requeries all three adapters in
	 * done().
	 */
	protected void refreshList()
	{
		new ProgressBackgroundTask(WWFindMemberFoods.this)
		{
			@Override
			public void work() throws Exception
			{
				WWApplication.getInstanceWS().MemberFoods(Food.getMemberFoodEntry(true, true, true));
			}

			@Override
			public void done()
			{
				refreshCursors();
			}
		};
	}

	/**
	 * All three adapters must be requeried before changeMode, because changeMode decides which
	 * sections to add from each adapter's isEmpty.
	 */
	private void refreshCursors()
	{
		foodAdapter.refreshCursor("");
		recipeAdapter.refreshCursor("");
		mealAdapter.refreshCursor("");
		changeMode(mode, false);
	}

	/**
	 * NA is returned only when mode is null, since every constant is matched before it.
	 */
	public Omniture.TabSelectionType getOmnitureTab()
	{
		return mode == Mode.ALL ? Omniture.TabSelectionType.ALL_TAB
				: mode == Mode.FOOD ? Omniture.TabSelectionType.FOOD_TAB
						: mode == Mode.RECIPES ? Omniture.TabSelectionType.RECIPE_TAB
								: mode == Mode.MEALS ? Omniture.TabSelectionType.MEAL_TAB : Omniture.TabSelectionType.NA;
	}

	/**
	 * A one-shot listener: after its first broadcast it hides the loading layout, refreshes the
	 * cursors and unregisters itself.
	 */
	private class DataUpdateBroadcastReceiver extends BroadcastReceiver
	{
		public DataUpdateBroadcastReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The work is posted to the UI thread because it changes views and adapters.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					refreshCursors();
					// Clearing the field keeps onDestroy from unregistering the receiver a second
					// time.
					WWFindMemberFoods.this.dataUpdateReceiver = null;
					DataUpdateService.unregisterUpdateListener(DataUpdateBroadcastReceiver.this);
				}
			});
		}
	}
}
