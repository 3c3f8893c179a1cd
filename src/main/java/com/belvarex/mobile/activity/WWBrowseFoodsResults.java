/*
 * Shows the results of a food browse query as a filterable list, with a multi-add bar and a points
 * filter in the action bar. The SQLTask read from the intent is the state both filters share: the
 * points spinner and the text field each add or remove a named WHERE fragment on it ("points" or
 * "Title") and then rerun its main query, so the two conditions combine, and the back button
 * removes both. Rows whose _id is 0 are drawn as a blank placeholder, while other rows show the
 * title, serving text, points and indicator icons. Tapping a row either toggles its multi-add
 * checkbox or opens the food for tracking with request code 6003, and a 6003 result of 9999 or
 * 6060 is passed back as this screen finishes.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratanex.ui.HideKeyboardListener;
import com.dratanex.util.ProgressBackgroundTask;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.adapter.PointsSpinnerAdapter;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.model.SQLTask;
import com.belvarex.mobile.model.SQLTaskChoice;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.StringUtil;
import com.belvarex.mobile.widget.MultiAddBar;

import java.util.ArrayList;

public class WWBrowseFoodsResults extends WWListActivity
{

	/**
	 * Created with no cursor; the text filter's query provider and fillAdapter both supply the
	 * cursors it shows.
	 */
	private FindCursorAdapter findCursorAdapter;
	/**
	 * Builds the list query from its main SQL plus named WHERE fragments, which stay set between
	 * filter changes.
	 */
	private SQLTask sqlTask;
	private SQLTaskChoice sqlTaskChoice;
	/**
	 * Passed to the multi-add bar and to the tracking screen opened from a row.
	 */
	private Omniture.PathTakenToTrack pathTakenToTrack;

	private AutoCompleteTextView textFilter;
	private RelativeLayout noResultsLayout;

	private MultiAddBar multiAddBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The "sqltask" extra must be present, because getLastact is called on it directly.
		sqlTask = (SQLTask) getIntent().getSerializableExtra("sqltask");
		sqlTaskChoice = sqlTask.getLastact();
		pathTakenToTrack = (Omniture.PathTakenToTrack) getIntent().getSerializableExtra("PathTakenToTrack");
		
		//Default as Browse Foods flow if invalid/missing
		if (pathTakenToTrack == null || pathTakenToTrack == Omniture.PathTakenToTrack.OTHER) {
			pathTakenToTrack = Omniture.PathTakenToTrack.BROWSE_FOODS;
		}

		setContentView(R.layout.browse_results);

		Intent intent = getIntent();
		String titleStr = intent.getStringExtra(getPackageName() + ".sqltasktitle");

		// A non-empty title on the last choice takes precedence over the title passed in the
		// intent extra.
		if(!sqlTaskChoice.getTitle().equals("")){
			titleStr = sqlTaskChoice.getTitle();
		}

		// Add the spinner to the action bar
		View customActionBarView = getLayoutInflater().inflate(R.layout.filter_spinner, null);
		getSupportActionBar().setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		Spinner pointsSpinner = (Spinner)customActionBarView.findViewById(R.id.spinnerPoints);
		pointsSpinner.setAdapter(new PointsSpinnerAdapter(this, R.array.points_spinner_values_food));
		pointsSpinner.setOnItemSelectedListener(new PointsOnItemSelectedListener());
		// The adapter starts with a null cursor, so the first results are loaded when the spinner
		// reports position 0 to PointsOnItemSelectedListener, which clears the points fragment and
		// calls fillAdapter.
		pointsSpinner.setSelection(0);

		textFilter = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewBrowseFilter);

		final View filterCancel = findViewById(R.id.imageButtonCancel);
		filterCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				textFilter.setText("");
			}
		});

		textFilter.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The cancel button shows only while the field holds text.
				filterCancel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);

				// The filter calls runQuery below with the typed text, and the listener receives
				// the new row count, which drives the no-results panel.
				findCursorAdapter.getFilter().filter(s, new Filter.FilterListener() {
					public void onFilterComplete(int count) {
						findCursorAdapter.notifyDataSetChanged();
						noResultsLayout.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
					}
				});
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
			}
		});
		textFilter.setOnKeyListener(new HideKeyboardListener());

		// The keyboard stays hidden when the screen opens, even though the filter field is on the
		// layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		String[] columns = new String[]
		{ "Title"};
		int[] to = new int[]
		{ R.id.listtext };

		findCursorAdapter = new FindCursorAdapter(this, R.layout.foundfoodslistitem, null, columns,
				to);
		setListAdapter(findCursorAdapter);

		findCursorAdapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			public Cursor runQuery(CharSequence constraint)
			{
				if (constraint != null && constraint.length() > 0)
				{
					// For the text "ap" the stored fragment is AND Title LIKE '%ap%';
					// sqlEscapeString adds the quotes and doubles any single quote in the typed
					// text.
					sqlTask.setWheres("Title", "AND Title LIKE " + DatabaseUtils.sqlEscapeString("%" + constraint.toString() + "%"));
				}
				else
				{
					// An empty field drops the title condition, so clearing the text brings back
					// the full list under the current points filter.
					sqlTask.deleteWheres("Title");
				}

				// The query includes whatever points fragment the spinner last set.
				return WWApplication.getDatabase().cursorRawQuery(sqlTask.getMainQuery());
			}
		});

		noResultsLayout = (RelativeLayout) findViewById(R.id.layoutNoMatches);
		// The adapter has no cursor yet, so getCount is 0 and the panel starts visible; bindView
		// hides it once a row is drawn.
		noResultsLayout.setVisibility(findCursorAdapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);

		// The multi-add bar is given the id of the list it works with.
		ArrayList<Integer> myArray = new ArrayList<Integer>();
		myArray.add(android.R.id.list);
		multiAddBar = new MultiAddBar(this, myArray, pathTakenToTrack);

		// Multi-add is turned off when the screen was opened to pick an ingredient.
		multiAddBar.setEnabled(!getIntent().getBooleanExtra("ingredient", false));

		setTitle(titleStr);

	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		super.onActivityResult(reqCode, resCode, data);

		// 6003 is the request code used when a row opens a food for tracking; only result codes
		// 9999 and 6060 are forwarded, and they close this screen too.
		if ((reqCode == 6003)
				&& (resCode == 9999 || resCode == 6060))
		{
			setResult(resCode);
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Both filter fragments are removed before leaving.
		sqlTask.deleteWheres("points");
		sqlTask.deleteWheres("Title");
		super.onBackPressed();
	}

	/**
	 * Closes the adapter's current cursor, queries the main SQL in work() and installs the new
	 * cursor in done(); changeCursor also closes any cursor it replaces.
	 */
	private void fillAdapter()
	{
		Cursor cursor = findCursorAdapter.getCursor();
		if (cursor != null)
		{
			cursor.close();
		}

		new ProgressBackgroundTask(this)
		{
			Cursor cursor;

			@Override
			public void work() throws Exception
			{
				cursor = WWApplication.getDatabase().cursorRawQuery(sqlTask.getMainQuery());
				cursor.moveToFirst();
			}

			@Override
			public void done()
			{
				findCursorAdapter.changeCursor(cursor);
				findCursorAdapter.notifyDataSetChanged();
			}
		};
	}

	private void ApplyFilter(View v, int seq)
	{
		// Position 0 of the spinner clears the points condition, and any other position becomes
		// the sequence to match, so position 2 stores " and sequence=2".
		if (seq == 0)
		{
			sqlTask.deleteWheres("points");
		}
		else
		{
			sqlTask.setWheres("points", " and sequence=" + String.valueOf(seq));
		}

		fillAdapter();
	}

	@Override
	protected void onDestroy()
	{
		Cursor cursor = findCursorAdapter.getCursor();
		// The isClosed check matters because fillAdapter may already have closed this cursor.
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}

		super.onDestroy();
	}

	/**
	 * Draws each result row by hand, setting the visibility of every view on each bind because
	 * list views are recycled.
	 */
	private class FindCursorAdapter extends SimpleCursorAdapter
	{
		public FindCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View v, Context context, Cursor c)
		{
			final long foodId = c.getLong(c.getColumnIndex("_id"));
			// A row with _id 0 is a placeholder: its texts are emptied and its icons hidden.
			if (foodId == 0)
			{
				TextView wrkText = (TextView) v.findViewById(R.id.fooditemdesc);
				wrkText.setText("");

				wrkText = (TextView) v.findViewById(R.id.foodPortionSizeTextView);
				wrkText.setText("");

				wrkText = (TextView) v.findViewById(R.id.fooditempoints);
				wrkText.setText("");

				ImageView tmpimg = (ImageView) v.findViewById(R.id.fillingimg);
				tmpimg.setVisibility(View.INVISIBLE);

				wrkText = (TextView) v.findViewById(R.id.fooditempoints);
				wrkText.setVisibility(View.INVISIBLE);

				tmpimg = (ImageView) v.findViewById(R.id.sfuserimg);
				tmpimg.setVisibility(View.INVISIBLE);

				tmpimg = (ImageView) v.findViewById(R.id.userimg);
				tmpimg.setVisibility(View.GONE);

				tmpimg = (ImageView) v.findViewById(R.id.favoritesimg);
				tmpimg.setVisibility(View.GONE);

				v.setBackgroundResource(R.drawable.midlistselector);

				// Any drawn row means there are results, so the separate no-results panel is
				// hidden.
				noResultsLayout.setVisibility(View.INVISIBLE);
				// Only a placeholder at the top of the list gets the header color and shows the
				// no-matches text; later placeholders hide that text.
				if (c.getPosition() <= 0)
				{
					v.setBackgroundColor(getResources().getColor(R.color.listheader));

					TextView wrkText3 = (TextView) v.findViewById(R.id.nomatchestext);
					wrkText3.setVisibility(View.VISIBLE);
				}
				else
				{
					v.findViewById(R.id.nomatchestext).setVisibility(View.GONE);
				}

				v.setTag(foodId);

				// A recycled view may still hold a food row's click listener, so it is cleared
				// here.
				v.setOnClickListener(null);
			}
			else
			{
				noResultsLayout.setVisibility(View.INVISIBLE);
				v.setBackgroundResource(R.drawable.midlistselector);
				v.findViewById(R.id.nomatchestext).setVisibility(View.GONE);

				TextView wrkText = (TextView) v.findViewById(R.id.fooditemdesc);
				String tmpstr = c.getString(c.getColumnIndex("Title"));

				wrkText.setText(tmpstr);

				wrkText = (TextView) v.findViewById(R.id.foodPortionSizeTextView);

				String portionSize = c.getString(c.getColumnIndex("portion_size"));
				String weight = c.getString(c.getColumnIndex("weight"));
				String weightType = c.getString(c.getColumnIndex("weight_type"));
				String show = c.getString(c.getColumnIndex("show"));
				long portion_id = c.getLong(c.getColumnIndex( "portion_id" ));
				long item_id = c.getLong(c.getColumnIndex("_id"));
				String prepStyle = Portion.getPrepStyle(WWBrowseFoodsResults.this, item_id, portion_id);

				String portionName = c.getString(c.getColumnIndex("portion_name"));
				boolean isFavorite = c.getInt(c.getColumnIndex("favorite")) > 0;
				// An empty portion name falls back to the plural "servings" string.
				if (StringUtil.isEmpty(portionName))
				{
					portionName = getString(R.string.servingsplural);
				}

				// weight and show are parsed with Double.valueOf and Integer.valueOf, so a null or
				// non-numeric column value throws here.
				wrkText.setText(ActivityUtil.getServingsStringWithNumber(WWBrowseFoodsResults.this, portionSize, portionName, prepStyle, Double.valueOf(weight), weightType,
						Integer.valueOf(show), false));

				wrkText = (TextView) v.findViewById(R.id.fooditempoints);
				tmpstr = "";

				try
				{
					// The points blob is decrypted with the food id; on failure the error is
					// logged and the points text stays empty.
					tmpstr += DataUtil.decryptPoints(foodId, c.getBlob(c.getColumnIndex("points")));
				}
				catch (Exception e)
				{
					Log.e(getLocalClassName(), "decrypt failure-" + e.getMessage());
				}

				wrkText.setText(tmpstr);

				ImageView tmpimg = (ImageView) v.findViewById(R.id.fillingimg);

				int fillingPowerIndicator = c.getInt(c.getColumnIndex("satisfaction_indicator"));
				// For indicator 1000, a member with food system 16 sees the ww_powerfood icon in
				// place of the points text; US, Australia and Canada show fillingimg beside the
				// points; other locales show the points with the ww_powerfood icon.
				if (fillingPowerIndicator == 1000)
				{

					if (WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getFoodSystem()==16)
					{
						tmpimg.setVisibility(View.INVISIBLE);
						wrkText.setVisibility(View.INVISIBLE);
						tmpimg = (ImageView) v.findViewById(R.id.sfuserimg);
						tmpimg.setVisibility(View.VISIBLE);
						tmpimg.setImageResource(R.drawable.ww_powerfood);
					}
					else if (LocaleUtil.isUS(WWBrowseFoodsResults.this) || LocaleUtil.isAustralia(WWBrowseFoodsResults.this) || LocaleUtil.isCanada(WWBrowseFoodsResults.this))
					{
						tmpimg.setVisibility(View.VISIBLE);
						wrkText.setVisibility(View.VISIBLE);
						tmpimg = (ImageView) v.findViewById(R.id.sfuserimg);
						tmpimg.setVisibility(View.INVISIBLE);
					}
					else
					{
						tmpimg.setVisibility(View.INVISIBLE);
						wrkText.setVisibility(View.VISIBLE);
						tmpimg = (ImageView) v.findViewById(R.id.sfuserimg);
						tmpimg.setVisibility(View.VISIBLE);
						tmpimg.setImageResource(R.drawable.ww_powerfood);
					}
				}
				else if (fillingPowerIndicator == 1010)
				{
					// For indicator 1010 an icon appears only in the French and Flemish Belgian
					// locales, and the points stay visible in both branches.
					if (LocaleUtil.isFrenchBelgium(WWBrowseFoodsResults.this) || LocaleUtil.isFlemishBelgium(WWBrowseFoodsResults.this))
					{
						tmpimg.setVisibility(View.INVISIBLE);
						wrkText.setVisibility(View.VISIBLE);
						tmpimg = (ImageView) v.findViewById(R.id.sfuserimg);
						tmpimg.setVisibility(View.VISIBLE);
						tmpimg.setImageResource(R.drawable.power_unsatisfying);
					}
					else
					{
						tmpimg.setVisibility(View.INVISIBLE);
						wrkText.setVisibility(View.VISIBLE);
						tmpimg = (ImageView) v.findViewById(R.id.sfuserimg);
						tmpimg.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					// Any other indicator value shows the points with both icons hidden.
					tmpimg.setVisibility(View.INVISIBLE);
					wrkText.setVisibility(View.VISIBLE);
					tmpimg = (ImageView) v.findViewById(R.id.sfuserimg);
					tmpimg.setVisibility(View.INVISIBLE);
				}

				tmpimg = (ImageView) v.findViewById(R.id.userimg);
				tmpimg.setVisibility(View.GONE);
				
				ImageView imageFavorites = (ImageView) v.findViewById(R.id.favoritesimg);
				imageFavorites.setVisibility(isFavorite ? View.VISIBLE : View.GONE);

				// The tag holds the food id, which the tracking click handler reads back.
				v.setTag(foodId);

				// addCheckBox's return value decides what a tap on the row does.
				boolean multiAddEnabled = multiAddBar.addCheckBox((CheckBox) v.findViewById(R.id.multi_add_checkbox), item_id, portion_id, ModelOrigin.NORMAL, ModelType.FOOD);

				if (multiAddEnabled)
				{
					v.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CheckBox checkbox = (CheckBox) v.findViewById(R.id.multi_add_checkbox);
							// The tap is forwarded to the row's checkbox, so the multi-add bar
							// handles the selection.
							checkbox.performClick();
						}
					});
				}
				else
				{
					// Open the food for tracking, passing along the path taken to reach it
					v.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							boolean isAddIngredient = getIntent().getBooleanExtra("ingredient", false);
							// The tag is read back as text and parsed into the food id; the result
							// comes back to onActivityResult with request code 6003.
							WWAddTrackerFood.startForResult(WWBrowseFoodsResults.this, Long.parseLong(v.getTag().toString()), 0L, isAddIngredient, 6003,
									pathTakenToTrack, Omniture.TabSelectionType.NA);
						}
					});
				}
			}
		}
	}

	/**
	 * Turns the spinner position straight into the sequence value given to ApplyFilter.
	 */
	private class PointsOnItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
				
		public PointsOnItemSelectedListener()
		{

		}

		String[] pointsArray = getResources().getStringArray(R.array.points_spinner_values_food);

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			ApplyFilter(view, position);			
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}
}
