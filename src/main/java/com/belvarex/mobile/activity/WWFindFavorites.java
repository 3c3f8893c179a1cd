/*
 * Shows the user's favorite foods, recipes, meals and activities as one sectioned, searchable
 * list, filtered by a tab bar and an alphabetical jump list. onCreate wires the tab buttons,
 * search box and jump list, then every mode change runs changeModeInternal on the UI thread. That
 * method re-queries the four per-type cursor adapters when the per-user refresh timestamp in
 * shared preferences is newer than the one last seen, and rebuilds the combined adapter from the
 * non-empty ones. Typed text goes to listAdapter.filter, and refreshList or a pending
 * FavoritesUpdateCommand reload the data behind the cursors. Each row either registers a checkbox
 * with the multi-add bar or opens a tracker screen with request code 10004, and onActivityResult
 * closes this screen for two of the codes that screen can return.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.ui.HideKeyboardListener;
import com.dratanex.util.ProgressBackgroundTask;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.adapter.FilterIndexCursorAdapter;
import com.belvarex.mobile.adapter.SeparatedListAdapter;
import com.belvarex.mobile.db.dao.BaseFavoriteDao;
import com.belvarex.mobile.db.model.FavoriteActivity;
import com.belvarex.mobile.db.model.FavoriteFood;
import com.belvarex.mobile.db.model.FavoriteMeal;
import com.belvarex.mobile.db.model.FavoriteRecipe;
import com.belvarex.mobile.listener.ClickMaskListener;
import com.belvarex.mobile.model.MultiAddBarItem;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.service.DataUpdateService;
import com.belvarex.mobile.service.command.FavoritesUpdateCommand;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.StringUtil;
import com.belvarex.mobile.widget.MultiAddBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class WWFindFavorites extends com.belvarex.mobile.activity.WWListActivity {

	private enum Mode { ALL, FOOD, RECIPES, MEALS, ACTIVITIES }
	/**
	 * Static, so every instance shares it, but onCreate always overwrites it from the intent extra
	 * or with ALL, and onResume reapplies whatever value is current.
	 */
	private static Mode mode = Mode.ALL;

	/**
	 * Each adapter wraps a cursor over one favorites table; changeModeInternal adds the non-empty
	 * ones to listAdapter as titled sections.
	 */
	private FavoriteAdapter foodAdapter;
	private FavoriteAdapter recipeAdapter;
	private FavoriteAdapter mealAdapter;
	private FavoriteAdapter activityAdapter;

	private SeparatedListAdapter listAdapter;
	/**
	 * Read from the "ingredient" intent extra. When true, the activities button and section are
	 * left out, the multi-add bar is disabled, and the flag is passed on to the food, recipe and
	 * meal tracker screens.
	 */
	private boolean addIngredient;

	/**
	 * Static drawables loaded in onCreate and reused by bindView for every row of all four
	 * adapters.
	 */
	private static Drawable favoriteIcon;
	private static Drawable fillingIcon;
	private static Drawable memberFoodIcon;

	/**
	 * Last seen value of the per-user "_lastFavsRefresh" preference, in milliseconds. 0 means none
	 * seen yet, and in that case changeModeInternal skips its cursor refresh. It is kept across
	 * recreation through the instance state.
	 */
	private long lastDataRefresh;
	/**
	 * Non-null only while waiting for the first favorites update; the receiver clears it itself,
	 * and onDestroy unregisters it if it is still set.
	 */
	private BroadcastReceiver dataUpdateReceiver;

    private MultiAddBar multiAddBar;

	private EditText searchBox;
	private ImageButton mSearchCancelButton;
    private RelativeLayout noFavsLayout;
    private final AlphabetOnTouchListener mAlphabetOnTouchListener = new AlphabetOnTouchListener();

	/**
	 * Set and cleared by the global layout listener in onCreate when the content panel shrinks or
	 * grows back by more than 100 pixels.
	 */
	private boolean mKeyboardShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.findfavorites);

		addIngredient = getIntent().getBooleanExtra("ingredient", false);

        noFavsLayout = (RelativeLayout) findViewById(R.id.noFavsLayout);

		favoriteIcon = getResources().getDrawable(R.drawable.ww_fav_star);
		fillingIcon = getResources().getDrawable(R.drawable.ww_powerfood);
		memberFoodIcon = getResources().getDrawable(R.drawable.ww_myfoods_flag);

		// The extra key is the package name plus ".mode", and the value must exactly match a Mode
		// constant name, since Enum.valueOf throws IllegalArgumentException otherwise.
		String strMode = getIntent().getStringExtra(getPackageName() + ".mode");
		if (!StringUtil.isEmpty(strMode)) {
			mode = Mode.valueOf(strMode);
		} else {
			mode = Mode.ALL;
		}

        // Each tab button checks itself in the radio group and then changes mode with resetList
        // true, which clears the search text and scrolls back to the top.
        final RadioGroup btnGroup = (RadioGroup) findViewById(R.id.buttonsgroup);
        Button btnFood = (Button) findViewById(R.id.favbtnfoods);
		btnFood.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                btnGroup.check(v.getId());
				changeMode(Mode.FOOD, true);
			}
		});

        Button btnRecipes = (Button) findViewById(R.id.favbtnrecipes);
		btnRecipes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                btnGroup.check(v.getId());
				changeMode(Mode.RECIPES, true);
			}
		});

        Button btnAll = (Button) findViewById(R.id.favbtnall);
		btnAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                btnGroup.check(v.getId());
				changeMode(Mode.ALL, true);
			}
		});

        Button btnMeals = (Button) findViewById(R.id.favbtnmeals);
		btnMeals.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                btnGroup.check(v.getId());
				changeMode(Mode.MEALS, true);
			}
		});

        Button btnActivities = (Button) findViewById(R.id.favbtnactivities);
		btnActivities.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                btnGroup.check(v.getId());
				changeMode(Mode.ACTIVITIES, true);
			}
		});

		// Hide activity button if the user is set to manual activity tracking disabled or an ingredient is being added
		if ((WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getIsManualActivityTrackingDisabled()) || addIngredient) {
			// With the activities button gone, meals becomes the last visible button, so it takes
			// the right-end background and its margins are zeroed.
			btnActivities.setVisibility(View.GONE);
            btnMeals.setBackgroundResource(R.drawable.buttonbar_right);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btnMeals.getLayoutParams();
            params.setMargins(0,0,0,0);
		} else {
			btnActivities.setVisibility(View.VISIBLE);
		}

		searchBox = (EditText) findViewById(R.id.searchbox);
        searchBox.setOnKeyListener(new HideKeyboardListener());
		searchBox.setOnEditorActionListener(null);
		searchBox.addTextChangedListener(new TextWatcher() {
			// Makes trackFavoritesSearch fire only once per watcher, on the first edit that leaves
			// non-empty text.
			private boolean tracked = false;
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!tracked && (s.length() > 0)) {
					WWApplication.getOmniture().trackFavoritesSearch();
					tracked = true;
				}
			}

			// Runs after every edit, including the programmatic clears in the cancel button and
			// changeModeInternal, so the cancel button and the filter always follow the current
			// text.
			public void afterTextChanged(Editable s) {
				if(s.length()>0){
					mSearchCancelButton.setVisibility(View.VISIBLE);
				}
				else{
					mSearchCancelButton.setVisibility(View.GONE);
				}
				listAdapter.filter(s);
			}
		});

		// The watcher above reads this field only on later edits, after this assignment has run.
		mSearchCancelButton=(ImageButton) findViewById(R.id.imageButtonCancel);
		mSearchCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text goes through the watcher, which hides this button and filters
				// the list with an empty string.
				if(searchBox.length()>0){
					searchBox.setText("");
				}
			}
		});

		listAdapter = new SeparatedListAdapter(this, R.layout.findfoodheader, true);
		foodAdapter = new FavoriteFoodAdapter(this);
		recipeAdapter = new FavoriteRecipeAdapter(this);
		mealAdapter = new FavoriteMealAdapter(this);
		activityAdapter = new FavoriteActivityAdapter(this);

        // Every notifyDataSetChanged on the combined adapter swaps between the list and the "no
        // favorites" layout, depending on whether any rows remain.
        listAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                showEmptyView(listAdapter.isEmpty());
            }
        });

		setListAdapter(listAdapter);
		getListView().setFastScrollEnabled(true);

		//common alphanumeric jumplist
		LinearLayout alphabetLinearLayout = (LinearLayout) findViewById(R.id.AlphabetLinearLayout);
        UIUtil.inflateAlphabeticalJumpList(alphabetLinearLayout, mAlphabetOnTouchListener, this);

		// Keyboard detection by height. The first layout pass records the panel height, and a
		// later drop of more than 100 pixels counts as the keyboard being shown. For example, 1200
		// then 700 is a 500-pixel drop: the jump list is hidden and the multi-add bar is hidden
		// and suppressed. When the height recovers, the jump list comes back except in ALL mode,
		// and the bar is unsuppressed.
		getContentPanel().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			int mOriginalHeight = 0;
			@Override
			public void onGlobalLayout() {
				View contentView = getContentPanel();
				// If the first pass reports height 0, mOriginalHeight stays 0 and the next pass
				// records the height instead.
				if (mOriginalHeight == 0) {
					mOriginalHeight = contentView.getHeight();
				} else {
					int panelHeight;
					if (contentView == null) {
						panelHeight = getContentPanel().getHeight();
					} else {
						panelHeight = contentView.getHeight();
					}
					if (mOriginalHeight - panelHeight > 100){
						if (!mKeyboardShown){
							mKeyboardShown = true;
							findViewById(R.id.AlphabetLinearLayout).setVisibility(View.GONE);
							if (multiAddBar.isVisible()) {
								multiAddBar.hide(false);
							}
							multiAddBar.suppressMultiAddBar(true);
						}
					} else if (mKeyboardShown){
						mKeyboardShown = false;
						if (mode != Mode.ALL){
							findViewById(R.id.AlphabetLinearLayout).setVisibility(View.VISIBLE);
						}
						multiAddBar.suppressMultiAddBar(false);
						// Activity.runOnUiThread runs the action at once when already on the UI
						// thread, so the bar reappears right after it is unsuppressed if any items
						// are still checked.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (multiAddBar.itemsChecks())
									multiAddBar.show(false);
							}
						});
					}
				}
			}
		});

		// View ids handed to the multi-add bar: the list container and the list itself.
		ArrayList<Integer> myArray = new ArrayList<Integer>();
		myArray.add(R.id.ListRelativeLayout);
		myArray.add(android.R.id.list);

		multiAddBar = new MultiAddBar(this, myArray, Omniture.PathTakenToTrack.FAVORITES);
		multiAddBar.setEnabled(!addIngredient);

		//start data refresh if necessary
		boolean isWaitingForData = false;
		// The loading overlay shows only when this user has no stored refresh time (0) and a
		// FavoritesUpdateCommand is still queued. In that case the overlay gets a
		// ClickMaskListener and a one-shot receiver waits for the update to finish.
		SharedPreferences prefs = getSharedPreferences(getPackageName() + ".preferences", Context.MODE_PRIVATE);
		if (prefs.getLong(WWApplication.getUserState().getUsername() + "_lastFavsRefresh", 0) == 0) {
			if (DataUpdateService.isCommandInQueue(FavoritesUpdateCommand.class)) {
				isWaitingForData = true;
			}
		}
		findViewById(R.id.loadingLayout).setVisibility(isWaitingForData ? View.VISIBLE : View.GONE);
		if (isWaitingForData) {
			setClickListener(R.id.loadingLayout, new ClickMaskListener());
			dataUpdateReceiver = new DataUpdateBroadcastReceiver();
			DataUpdateService.registerUpdateListener(FavoritesUpdateCommand.class, dataUpdateReceiver);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menufindfavorites, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
		case R.id.menu_refreshlist:
			// Ignored while the loading overlay is up, so a manual reload does not start while the
			// initial update is still awaited.
			if (findViewById(R.id.loadingLayout).getVisibility() != View.VISIBLE) {
				refreshList();
			}
			break;
		}

		return super.onOptionsItemSelected(mi);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the timestamp comparison in changeModeInternal working after the activity is
		// recreated.
		outState.putLong("lastDataRefresh", lastDataRefresh);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		lastDataRefresh = state.getLong("lastDataRefresh", 0);
	}

	/**
	 * Called from the tab buttons, onResume, refreshList and the update receiver. runOnUiThread
	 * runs the change immediately on the UI thread and posts it otherwise.
	 */
	public void changeMode(final Mode modeIn, final boolean resetList) {
		//run on UI thread always -- it's needed anyway if we're coming from background
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				changeModeInternal(modeIn, resetList);
			}
		});
	}

    /**
     * Maps a touch on the jump list to a letter. Each letter view's Integer tag is both its child
     * index in the jump list and the section index passed to getPositionForSection.
     */
    private class AlphabetOnTouchListener implements View.OnTouchListener {
        View selectedView = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean newLetter = false;
            // The touch's raw coordinates are hit-tested against each leaf view's global visible
            // rectangle inside the jump list.
            View currentView = findViewAtPosition(findViewById(R.id.AlphabetLinearLayout), (int)event.getRawX(), (int) event.getRawY());
            if (selectedView != currentView && currentView != null) {
                newLetter = true; //If this is the case then a new letter has been selected
                LinearLayout alphabetLinearLayout = (LinearLayout) findViewById(R.id.AlphabetLinearLayout);
                // The hit view's tag is used as a child index, so selection always lands on the
                // jump list child with that index.
                currentView = alphabetLinearLayout.getChildAt((Integer) currentView.getTag());
            }

            if (newLetter) {
                if (selectedView != null) //Special check for list scrolling logic
                    deselectLetter((TextView) selectedView);
                if (currentView != null) //Special check for list scrolling logic
                    selectLetter((TextView) currentView);
                selectedView = currentView;

                // For example, tag 3 gives getPositionForSection(3), and the list jumps to that
                // row; if there is no adapter, it jumps to row 0.
                Integer sectionPosition = (Integer) currentView.getTag();
                int currentPosition = 0;
                if (listAdapter != null) {
                    currentPosition = listAdapter.getPositionForSection(sectionPosition);
                }

                getListView().setSelection(currentPosition);

                // While the finger moves across letters, the large overlay shows the currently
                // selected letter.
                findViewById(R.id.FastScrollRelativeLayout).setVisibility(View.VISIBLE);
                TextView fastScrollLetter = (TextView) findViewById(R.id.FastScrollTextView);
                String letter = (String) ((TextView)selectedView).getText();
                fastScrollLetter.setText(letter);
            }

            // Lifting the finger restores the letter's colours and hides the overlay; a later
            // touch then counts as a new letter again.
            if (event.getAction() == MotionEvent.ACTION_UP && selectedView != null) {
                deselectLetter((TextView) selectedView);
                selectedView = null;
                findViewById(R.id.FastScrollRelativeLayout).setVisibility(View.GONE);
            }

            return false;
        }

        /**
         * Resets the letter and its neighbours above and below to default colours. The bounds
         * checks skip the missing neighbour at index 0 and at the last child.
         */
        private void deselectLetter(TextView letterTextView) {
            letterTextView.setTextColor(getResources().getColor(R.color.letter_default));
            letterTextView.setBackgroundColor(getResources().getColor(R.color.letter_background_default));
            LinearLayout alphabetLinearLayout = (LinearLayout) findViewById(R.id.AlphabetLinearLayout);
            Integer alphabetNumber = (Integer) letterTextView.getTag();
            if (alphabetNumber > 0) {
                View aboveView = alphabetLinearLayout.getChildAt(alphabetNumber - 1);
                aboveView.setBackgroundColor(getResources().getColor(R.color.letter_background_default));
            }
            if (alphabetNumber < alphabetLinearLayout.getChildCount() - 1) {
                View belowView = alphabetLinearLayout.getChildAt(alphabetNumber + 1);
                belowView.setBackgroundColor(getResources().getColor(R.color.letter_background_default));
            }
        }

        /**
         * Mirrors deselectLetter: the letter gets the pressed colour and its neighbours get the
         * above and below highlight drawables, with their padding kept.
         */
        private void selectLetter(TextView letterTextView) {
            letterTextView.setTextColor(getResources().getColor(R.color.letter_pressed));
            letterTextView.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout alphabetLinearLayout = (LinearLayout) findViewById(R.id.AlphabetLinearLayout);
            Integer alphabetNumber = (Integer) letterTextView.getTag();
            if (alphabetNumber > 0) {
                UIUtil.setBackgroundResourceRetainPadding(alphabetLinearLayout.getChildAt(alphabetNumber - 1), R.drawable.letter_background_above_selected);
            }
            if (alphabetNumber < alphabetLinearLayout.getChildCount() - 1) {
                UIUtil.setBackgroundResourceRetainPadding(alphabetLinearLayout.getChildAt(alphabetNumber + 1), R.drawable.letter_background_below_selected);
            }
        }

        /**
         * Find the view at a given X, Y coordinate (if one exists) in the view given.  This is useful for gestures on UI elements.
         * This is a recursive call which will iterate down the view hierarchy until the full hierarchy has been iterated
         * or a view has been found at the X, Y coordinate given.
         *
         * Warning, this only returns one view and doesn't guarantee it's the "correct" one in the case of overlapping views,
         * it will return the FIRST item that contains the point, not the top item.
         *
         * @param parent The view to examine, in most cases this will be a top level layout the user has pressed on
         * @param x The X coordinate where the user pressed
         * @param y The Y coordinate at which the user pressed
         * @return The view at the given coordinate
         */
        private View findViewAtPosition(View parent, int x, int y) {
            if (parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;

                //Every children of this view group needs to be checked.
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    //Recursive call  here to get each child.
                    //If it's null, then no view here.
                    View view = findViewAtPosition(child, x, y);
                    if (view != null) {
                        //Correct area found to be on the child, return this.
                        return view;
                    }
                }

                //If every child is null then no area found on children
                return null;
            } else {
                //This has no children,
                //check if the coordinates are here.

                //Define the rectangle for this view
                Rect rect = new Rect();
                parent.getGlobalVisibleRect(rect);

                //Is it within?
                return rect.contains(x, y) ? parent : null;
            }
        }
    }

	private void changeModeInternal(final Mode modeIn, final boolean resetList) {
		//check for most recent data and refresh cursors if necessary
		//we only want to go to the data store for cursors as necessary
		SharedPreferences prefs = getSharedPreferences(getPackageName() + ".preferences", Context.MODE_PRIVATE);
		// Defaults to the current time when the preference is missing. Example: seen 1000, stored
		// 2000, so the cursors are re-queried with the current search text and 2000 becomes the
		// new seen value. On the first call (seen 0) nothing is re-queried.
		long lastDataRefresh = prefs.getLong(WWApplication.getUserState().getUsername() + "_lastFavsRefresh", System.currentTimeMillis());
		if ((this.lastDataRefresh > 0) && (this.lastDataRefresh < lastDataRefresh)) {
			refreshCursors(searchBox.getText().toString());
		}
		this.lastDataRefresh = lastDataRefresh;

		//update the mode
		mode = modeIn;
		// Clearing happens before the sections are rebuilt, and through the watcher it also clears
		// the combined adapter's filter.
		if (resetList) searchBox.setText("");

		//clear list
		listAdapter.clear();

		//rebuild adapter
		if ((mode == Mode.ALL || mode == Mode.FOOD) && !foodAdapter.isEmpty()) {
			// Sections are always added in the order foods, recipes, meals, activities, and an
			// adapter with no rows is skipped, so no empty header appears.
			listAdapter.addSection(getString(R.string.foods), foodAdapter);
		}
		if ((mode == Mode.ALL || mode == Mode.RECIPES) && !recipeAdapter.isEmpty()) {
			listAdapter.addSection(getString(R.string.recipes), recipeAdapter);
		}
		if ((mode == Mode.ALL || mode == Mode.MEALS) && !mealAdapter.isEmpty()) {
			listAdapter.addSection(getString(R.string.meals), mealAdapter);
		}
		// The activities section needs a non-null member user with manual tracking enabled, not
		// just a visible button, and is also left out when adding an ingredient.
		if (WWApplication.getMemberUser() != null && !WWApplication.getMemberUser().getIsManualActivityTrackingDisabled()) {
			if ((mode == Mode.ALL || mode == Mode.ACTIVITIES) && !addIngredient && !activityAdapter.isEmpty()) {
				listAdapter.addSection(getString(R.string.activities), activityAdapter);
			}
		}

		// This fires the data set observer, which calls showEmptyView.
		listAdapter.notifyDataSetChanged();

		if (resetList) {
			getListView().setSelection(0);
		}

		// showEmptyView may have made the jump list visible through setHidden, so it is hidden
		// again while the keyboard is up.
		if (mKeyboardShown) {
			findViewById(R.id.AlphabetLinearLayout).setVisibility(View.GONE);
		}

		// Checked items are reconciled only when the bar is showing.
		if (multiAddBar != null && multiAddBar.isVisible()){
			updateMultiAddBar();
		}
	}

	/**
	 * Re-queries all cursors, then looks up each checked item's favorite by secondaryId in the DAO
	 * for its model type. Found items take the favorite's current id and are kept; missing ones
	 * are dropped. For example, three checked items with one favorite deleted leave two. If none
	 * are left, the bar is emptied entirely.
	 */
	private void updateMultiAddBar() {
		refreshCursors(searchBox.getText().toString());
		Set<MultiAddBarItem> newItems = new HashSet<>();

		// Check if there are checked items to update
		for (MultiAddBarItem item : multiAddBar.getCheckedItemsIds()) {
			switch (item.modelType) {
				case FOOD:
					FavoriteFood food = WWApplication.getDatabase().getFavoriteFoodDao().getFor(item.secondaryId);
					// In the switch, continue moves on to the next checked item, so the item is
					// not added to newItems.
					if (food == null) {continue;}
					item.id = food.getId();
					newItems.add(item);
					break;
				case RECIPE:
					FavoriteRecipe recipe = WWApplication.getDatabase().getFavoriteRecipeDao().getFor(item.secondaryId);
					if (recipe == null) {continue;}
					item.id = recipe.getId();
					newItems.add(item);
					break;
				case MEAL:
					FavoriteMeal meal = WWApplication.getDatabase().getFavoriteMealDao().getFor(item.secondaryId);
					if (meal == null) {continue;}
					item.id = meal.getId();
					newItems.add(item);
					break;
				case ACTIVITY:
					FavoriteActivity activity = WWApplication.getDatabase().getFavoriteActivityDao().getFor(item.secondaryId);
					if (activity == null) {continue;}
					item.id = activity.getId();
					newItems.add(item);
					break;
			}
		}
		if (newItems.isEmpty()) {
			multiAddBar.removeAll();
        } else {
			multiAddBar.getCheckedItemsIds().clear();
			multiAddBar.getCheckedItemsIds().addAll(newItems);
		}
	}

	/**
	 * The non-empty branch shows the list and hides the jump list only in ALL mode. The empty
	 * branch picks a message for the current mode and always hides the jump list.
	 */
	public void showEmptyView(boolean show) {
		if (!show) {
			//set layout to visible
			findViewById(R.id.AnswerListRelativeLayout).setVisibility(View.VISIBLE);
			//hide no results string
			noFavsLayout.setVisibility(View.INVISIBLE);
			//hide the word no matching
			findViewById(R.id.nomatching).setVisibility(View.INVISIBLE);
			//hide the jump list in ALL mode
			setHidden(R.id.AlphabetLinearLayout, mode == Mode.ALL);
		} else {
			String message = "";
			TextView txt = (TextView) findViewById(R.id.noFavsString);
			// The message is set only if the layout contains the text view; the no-favorites
			// layout is shown either way.
			if (txt != null) {
				switch (mode) {
					case ALL: message = getString(R.string.favsNone); break;
					case FOOD: message = getString(R.string.favsNoneFoods); break; 
					case MEALS: message = getString(R.string.favsNoneMeals); break;
					case RECIPES: message = getString(R.string.favsNoneRecipes); break;
					case ACTIVITIES: message = getString(R.string.favsNoneActivities); break;
					default: break;
				}
				txt.setText(message);
			}

			//show no favs string
			noFavsLayout.setVisibility(View.VISIBLE);
			//set the relative layout to not visible
			findViewById(R.id.AnswerListRelativeLayout).setVisibility(View.INVISIBLE);
			//hide the word matching failed since we are not searching
			findViewById(R.id.nomatching).setVisibility(View.INVISIBLE);
			//in any case hide alphabetic jump list
			findViewById(R.id.AlphabetLinearLayout).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the current mode without clearing the search, so returning from a tracker
		// screen re-reads the refresh timestamp and rebuilds the sections.
		changeMode(mode, false);
	}

	@Override
	public void onDestroy() {
		// Still set only if the initial update never arrived; the receiver otherwise unregisters
		// itself.
		if (dataUpdateReceiver != null) {
			DataUpdateService.unregisterUpdateListener(dataUpdateReceiver);
		}

		listAdapter.clear();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);

		// 10004 is the request code used by every adapter's onClickItem. When the child returns
		// 9999 or 6060, that code is passed to this screen's caller and this screen closes.
		if ((reqCode == 10004) && ((resCode == 9999) || (resCode == 6060))) {
			setResult(resCode);
			finish();
		}
	}

	/**
	 * work calls loadFavorites and then, on the UI thread, stores the current time and clears the
	 * multi-add bar. done then re-queries the cursors with the current search text and rebuilds
	 * the sections.
	 */
	protected void refreshList() {
		new ProgressBackgroundTask(this) {
			@Override
			public void work() throws Exception {
				//refresh list of favorites
				WWWebServices.loadFavorites();
				WWFindFavorites.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Storing the current time here means changeModeInternal only re-queries
						// if the preference value is newer still; done has already re-queried the
						// cursors itself.
						lastDataRefresh = System.currentTimeMillis();
						multiAddBar.removeAll();
					}
				});
			}

			@Override
			public void done() {
				//refresh the cursors with the newly loaded favorites
				String constraint = searchBox.getText().toString();
				refreshCursors(constraint);
				changeMode(mode, false);
			}
		};
	}

	/**
	 * All four cursors use the same constraint, so the search filter still applies after a reload.
	 */
	private void refreshCursors(String constraint) {
		foodAdapter.refreshCursor(constraint);
		recipeAdapter.refreshCursor(constraint);
		mealAdapter.refreshCursor(constraint);
		activityAdapter.refreshCursor(constraint);
	}

	/**
	 * One-shot receiver. It hides the loading overlay, reloads the cursors and sections, then
	 * clears the field and unregisters itself, so onDestroy does not unregister it again.
	 */
	private class DataUpdateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					refreshCursors(searchBox.getText().toString());
					changeMode(mode, false);
					dataUpdateReceiver = null;
					DataUpdateService.unregisterUpdateListener(DataUpdateBroadcastReceiver.this);
				}
			});
		}

	}

	/**
	 * Binds one favorite row. Subclasses supply the DAO, the serving text, the model type and the
	 * click action, while this class reads the shared columns and fills the views.
	 */
	private abstract class FavoriteAdapter extends FilterIndexCursorAdapter {

		public FavoriteAdapter(Context context) {
			super(context, R.layout.findfoodrow);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			final FavoriteItem favItem = getFavoriteItem(cursor);
			
			TextView txtView = (TextView) view.findViewById(R.id.descrtext);
            String name = favItem.name;
            // Only when the trimmed name starts with a comma, every comma in it is removed: ",
            // Apple, raw" becomes " Apple raw".
            if (name.trim().startsWith(",")) {
                name = name.replace(",", "");
            }
            txtView.setText(name);

			txtView = (TextView) view.findViewById(R.id.descradditionaltext);
			// The serving line is hidden when the text is null or empty, for example for an
			// activity with a duration of 0.
			txtView.setVisibility(StringUtil.isEmpty(favItem.servings) ? View.GONE : View.VISIBLE);
			txtView.setText(favItem.servings);
			
			ImageView imageView = (ImageView) view.findViewById(R.id.favoriteIcon);
			imageView.setImageDrawable(favoriteIcon);
			imageView.setVisibility(View.VISIBLE);

			//photo icon
			ImageView photoIcon = (ImageView) view.findViewById(R.id.photoIcon);
			if (favItem.hasImage){
				photoIcon.setImageResource(R.drawable.photo_meal_tag);
				photoIcon.setVisibility(View.VISIBLE);
			} else {
				photoIcon.setVisibility(View.GONE);
			}

			txtView = (TextView) view.findViewById(R.id.pointstext);
			txtView.setText(String.valueOf(favItem.points));

			//LO foods
			ImageView specialIcon = (ImageView) view.findViewById(R.id.specialIcon);
			ImageView superFoodIcon = (ImageView) view.findViewById(R.id.sfuserimg);
			// Rows whose layout lacks the special icon skip the filling logic entirely, including
			// restoring the points text.
			if (specialIcon != null) {
				//LO foods
				if (favItem.filling) {
					// With food system 16, the filling icon goes in the superFoodIcon slot and the
					// points text is hidden. Otherwise, US, Australia and Canada locales use
					// specialIcon, and other locales use superFoodIcon.
					final boolean fillingMode = (WWApplication.getMemberUser().getFoodSystem() == 16);

					//hide the points text if points are not shown
					if (fillingMode) {
						txtView.setVisibility(View.INVISIBLE);
						superFoodIcon.setImageDrawable(fillingIcon);
					} else {
						// Canada, Australia, US
						if (LocaleUtil.isUS(context) || LocaleUtil.isAustralia(context) || LocaleUtil.isCanada(context)) {
							specialIcon.setImageDrawable(fillingIcon);
							superFoodIcon.setImageDrawable(null);
						} else {
							specialIcon.setImageDrawable(null);
							superFoodIcon.setImageDrawable(fillingIcon);
						}
					}
				} else {
					specialIcon.setImageDrawable(null);
					superFoodIcon.setImageDrawable(null);
					// Cursor adapters reuse row views, so a non-filling row must make the points
					// text visible again after a filling row hid it.
					txtView.setVisibility(View.VISIBLE);
				}
			}

			ImageView img = (ImageView) view.findViewById(R.id.memberFoodIcon);
			img.setImageDrawable(memberFoodIcon);
			img.setVisibility(favItem.member ? View.VISIBLE : View.GONE);
			
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.multi_add_checkbox);
			// Do not add if the grid is disabled (add ingredient)
			if (multiAddBar.addCheckBox(checkbox, favItem.id, favItem.itemId, ModelOrigin.FAVORITES, favItem.modelType)) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox checkbox = (CheckBox) v.findViewById(R.id.multi_add_checkbox);
						checkbox.performClick();
					}
				});
			} else {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickItem(context, favItem.itemId);
					}
				});
			}
		}
		
		@Override
		protected Cursor getNewCursor(String constraint) {
			// The constraint is passed straight to the DAO's favorites query.
			return getDao().getFavoritesCursor(constraint);
		}

		protected abstract BaseFavoriteDao<?> getDao();

		protected abstract void onClickItem(Context context, long itemId);

		protected abstract String getServingText(Cursor cursor);
		
		protected abstract ModelType getModelType();
		
		/**
		 * Columns are read by name. "points_nocount" replaces "points" only when that column
		 * exists and the food system is 16. The points blob is decoded with the row's item_id,
		 * filling requires satisfaction_indicator to equal exactly 1000, and is_member and
		 * has_image count as true when greater than 0.
		 */
		protected FavoriteItem getFavoriteItem(Cursor cursor) {
			String pointsColumn = "points";

			if ((cursor.getColumnIndex("points_nocount") >= 0) && WWApplication.getMemberUser().getFoodSystem() == 16) {
				pointsColumn = "points_nocount";
			}

			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			long item_id = cursor.getLong(cursor.getColumnIndex("item_id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int points = DataUtil.decryptPoints(item_id, cursor.getBlob(cursor.getColumnIndex(pointsColumn)));
			boolean member = (cursor.getInt(cursor.getColumnIndex("is_member")) > 0);
			boolean filling = (cursor.getLong(cursor.getColumnIndex("satisfaction_indicator")) == 1000L);
			boolean hasImage = (cursor.getInt(cursor.getColumnIndex("has_image")) > 0);
			return new FavoriteItem(id, item_id, name, points, getServingText(cursor), member, filling, hasImage, getModelType());
		}

		/**
		 * Immutable snapshot of one row. id is the favorite's _id and itemId is its item_id; both
		 * are passed to addCheckBox, and itemId alone opens the tracker screen.
		 */
		protected class FavoriteItem {
			public final long id;
			public final long itemId;
			public final String name;
			public final String servings;
			public final int points;
			public final boolean member;
			public final boolean filling;
			public final boolean hasImage;
			public final ModelType modelType;

			public FavoriteItem(long id, long itemId, String name, int points, String servings, boolean member, boolean filling, boolean hasImage, ModelType modelType) {
				this.id = id;
				this.itemId = itemId;
				this.name = name;
				this.points = points;
				this.member = member;
				this.filling = filling;
				this.servings = servings;
				this.hasImage = hasImage;
				this.modelType = modelType;
			}
		}

	}

	public class FavoriteFoodAdapter extends FavoriteAdapter {

		public FavoriteFoodAdapter(Context context) {
			super(context);
		}

		@Override
		protected String getServingText(Cursor cursor) {
			// With servings greater than 0, the text is the FractionUtil form of the amount plus
			// the portion name, or the plural servings word if there is none. For example, 0.5 and
			// "cup" give that form of 0.5 followed by " cup". Zero or less gives "1" plus the
			// plural word.
			float servings = cursor.getFloat(cursor.getColumnIndex("servings"));
			String portionName = cursor.getString(cursor.getColumnIndex("portion_name"));
			return (servings > 0) ? FractionUtil.getDisplayString(servings) + " " + (StringUtil.isEmpty(portionName) ? getString(R.string.servingsplural) : portionName) : "1 " + getString(R.string.servingsplural);
		}

		@Override
		protected BaseFavoriteDao<?> getDao() {
			return WWApplication.getDatabase().getFavoriteFoodDao();
		}

		@Override
		protected void onClickItem(Context context, long itemId) {
			WWAddTrackerFood.startForResult((Activity) context, itemId, 0L, addIngredient, 10004, Omniture.PathTakenToTrack.FAVORITES, getOmnitureTab());
		}

		@Override
		protected ModelType getModelType() {
			return ModelType.FOOD;
		}

	}

	public class FavoriteRecipeAdapter extends FavoriteAdapter {

		public FavoriteRecipeAdapter(Context context) {
			super(context);
		}

		@Override
		protected String getServingText(Cursor cursor) {
			// Recipes always show one serving; no column is read.
			return "1 " + getString(R.string.servingsplural);
		}

		@Override
		protected BaseFavoriteDao<?> getDao() {
			return WWApplication.getDatabase().getFavoriteRecipeDao();
		}

		@Override
		protected void onClickItem(Context context, long itemId) {
			WWAddTrackerRecipe.startForResult((Activity) context, itemId, addIngredient, 10004, Omniture.PathTakenToTrack.FAVORITES, getOmnitureTab());
		}

		@Override
		protected ModelType getModelType() {
			return ModelType.RECIPE;
		}

	}

	public class FavoriteMealAdapter extends FavoriteAdapter {

		public FavoriteMealAdapter(Context context) {
			super(context);
		}

		@Override
		protected String getServingText(Cursor cursor) {
			// Meals likewise always show one serving.
			return "1 " + getString(R.string.servingsplural);
		}

		@Override
		protected BaseFavoriteDao<?> getDao() {
			return WWApplication.getDatabase().getFavoriteMealDao();
		}

		@Override
		protected void onClickItem(Context context, long itemId) {
			WWAddTrackerMeal.startForResult((Activity) context, itemId, 0, addIngredient, 10004, Omniture.PathTakenToTrack.FAVORITES, getOmnitureTab());
		}

		@Override
		protected ModelType getModelType() {
			return ModelType.MEAL;
		}

	}

	public class FavoriteActivityAdapter extends FavoriteAdapter {

		public FavoriteActivityAdapter(Context context) {
			super(context);
		}

		@Override
		protected String getServingText(Cursor cursor) {
			// Integer division truncates: 150 gives "2" and 59 gives "0" with the minutes word. A
			// value of 0 or less returns null, which hides the serving line.
			int duration = cursor.getInt(cursor.getColumnIndex("duration"));
			return (duration > 0) ? (duration / 60) + " " + getString(R.string.lcaseminutes) : null;
		}

		@Override
		protected BaseFavoriteDao<?> getDao() {
			return WWApplication.getDatabase().getFavoriteActivityDao();
		}

		@Override
		protected void onClickItem(Context context, long itemId) {
			WWAddTrackerActivity.startForResult((Activity) context, itemId, 10004, Omniture.PathTakenToTrack.FAVORITES, getOmnitureTab());
		}

		@Override
		protected ModelType getModelType() {
			return ModelType.ACTIVITY;
		}

	}

	/**
	 * Maps the current mode to the tab value passed to each tracker screen. Every Mode constant
	 * has its own branch, so NA is reached only if mode matches none of them.
	 */
	public Omniture.TabSelectionType getOmnitureTab() {
		return (mode == Mode.ALL) ? Omniture.TabSelectionType.ALL_TAB : (mode == Mode.FOOD) ? Omniture.TabSelectionType.FOOD_TAB : (mode == Mode.RECIPES) ? Omniture.TabSelectionType.RECIPE_TAB : (mode == Mode.MEALS) ? Omniture.TabSelectionType.MEAL_TAB : (mode == Mode.ACTIVITIES) ? Omniture.TabSelectionType.ACTIVITY_TAB : Omniture.TabSelectionType.NA;
	}

}
