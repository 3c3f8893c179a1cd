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
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dratanex.ui.HideKeyboardListener;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.adapter.PointsSpinnerAdapter;
import com.belvarex.mobile.model.SQLTask;
import com.belvarex.mobile.model.SQLTaskChoice;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.DataUtil;

public class WWBrowseRecipesResults extends WWListActivity {

	private SQLTask sqlTask;
	private SQLTaskChoice sqlTaskChoice;
	private RelativeLayout noResultsLayout;
	private AutoCompleteTextView textFilter;

	private FoundFoodsCursorAdapter findCursorAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// force portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// the query this list is built from
		sqlTask = (SQLTask) getIntent().getSerializableExtra("sqltask");
		// The "sqltask" extra must be present; everything on this screen reads and edits this one
		// query object.
		sqlTaskChoice = sqlTask.getLastact();

		// load layout from res/layout/browse_results.xml
		setContentView(R.layout.browse_results);

		// we set the title of the activity here ...
		Intent intent = getIntent();
		String titleStr = intent.getStringExtra(getPackageName() + ".sqltasktitle");
		// A non-empty title on the last choice wins over the title passed in the intent.
		if (!sqlTaskChoice.getTitle().equals("")) {
			titleStr = sqlTaskChoice.getTitle();
		}

		// we want to have the points selector on the same line as the custom title
		View customActionBarView = getLayoutInflater().inflate(R.layout.filter_spinner, null);
		// WRAP_CONTENT for both width and height, so the spinner keeps its own size at the
		// right of the action bar.
		this.getSupportActionBar().setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		this.getSupportActionBar().setDisplayShowCustomEnabled(true);

		// hook up the point spinner
		Spinner pointsSpinner = (Spinner) customActionBarView.findViewById(R.id.spinnerPoints);
		SpinnerAdapter pointsSpinnerAdapter = new PointsSpinnerAdapter(this, R.array.points_spinner_values_recipes);
		pointsSpinner.setAdapter(pointsSpinnerAdapter);
		// Every selection, including the one the spinner reports for its initial item, reruns the
		// query through ApplyFilter.
		pointsSpinner.setOnItemSelectedListener(new PointsOnItemSelectedListener());

		// text filter
		textFilter = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewBrowseFilter);

		// cancel responded to getting pressed
		final View filterCancel = findViewById(R.id.imageButtonCancel);
		filterCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// clear out the text
				textFilter.setText("");
			}
		});

		// hook up the textFilter to the cursor where the real filtering
		// happens
		textFilter.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// only show if the filter has something in it
				filterCancel.setVisibility((s.length()) > 0 ? View.VISIBLE : View.GONE);

				// kick off filtering
				findCursorAdapter.getFilter().filter(s, new Filter.FilterListener() {
					// Results arrive on the UI thread; a count of 0 shows the no-matches layout,
					// and any other count hides it.
					public void onFilterComplete(int count) {
						// after each completion we re-draw the badge AND
						// tell the
						// adapter
						findCursorAdapter.notifyDataSetChanged();
						// turn on/off based on recipe count (0=none or >0)
						noResultsLayout.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
					}
				});
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		textFilter.setOnKeyListener(new HideKeyboardListener());
		// don't open up the keyboard automatically on start
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		String[] from = { "Title" };
		int[] to = { R.id.listtext };

		findCursorAdapter = new FoundFoodsCursorAdapter(this, R.layout.foundrecipeslistitem, null, from, to);
		setListAdapter(findCursorAdapter);

		findCursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				// A null or empty constraint drops the title condition, so clearing the text
				// brings back the unfiltered list.
				if ((constraint != null) && (constraint.length() > 0)) {
					// add new where
					sqlTask.setWheres("Title", "AND " + "Title" + " LIKE "
							+ DatabaseUtils.sqlEscapeString("%" + constraint.toString() + "%"));
				} else {
					// remove old
					sqlTask.deleteWheres("Title");
				}

				// fire off query
				return WWApplication.getDatabase().cursorRawQuery(sqlTask.getMainQuery());
			}
		});

		// initialize the no results text
		// at start you have > 0 recipes so no badge shows
		// at start in most cases
		// - when you are in points still typing, gets drawn by textFilter code
		noResultsLayout = ((RelativeLayout) findViewById(R.id.layoutNoMatches));
		noResultsLayout.setVisibility(findCursorAdapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);

		setTitle(titleStr);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);

		// 6003 is the request code used when a row opens WWAddTrackerRecipe; only result codes
		// 9999 or 6060 are passed back to this screen's caller and close it.
		if (reqCode == 6003 && ((resCode == 9999) || (resCode == 6060))) {
			setResult(resCode);
			finish(); // exit us boys, off we get
		}
	}

	@Override
	public void onBackPressed() {
		// clear this filter and pressed going back
		sqlTask.deleteWheres("points");
		sqlTask.deleteWheres("Title");
		super.onBackPressed();
	}

	/**
	 * Fills the adapter from the current query.
	 */
	private void fillAdapter() {
		Cursor wrkcursor = findCursorAdapter.getCursor();
		// kill off old one
		if (wrkcursor != null)
			wrkcursor.close();

		// The query is rebuilt from sqlTask's current conditions, so any earlier setWheres or
		// deleteWheres shows up here.
		wrkcursor = WWApplication.getDatabase().cursorRawQuery(sqlTask.getMainQuery());
		findCursorAdapter.changeCursor(wrkcursor);
		noResultsLayout.setVisibility(findCursorAdapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);

		findCursorAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds a points filter to the main query.
	 */
	private void ApplyFilter(View v, int seq) {
		// the sequence count from the spinner is zero based. Add 10 to it to
		// make then 10 - ...
		seq += 10;
		if (seq == 10) {
			// clear where
			sqlTask.deleteWheres("points");
		} else {
			sqlTask.setWheres("points", " and " + "sequence" + "=" + String.valueOf(seq));
		}
		fillAdapter();
	}

	private class PointsOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		String[] pointsArray = (getResources().getStringArray(R.array.points_spinner_values_recipes));

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			ApplyFilter(view, pos);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first start and the return from the 6003 screen, so
		// the list is always re-queried.
		fillAdapter();
	}

	protected void onDestroy() {

		// The adapter still owns the last cursor here, so it is closed only if nothing has closed
		// it yet.
		Cursor wrkcursor = findCursorAdapter.getCursor();
		if (wrkcursor != null && !wrkcursor.isClosed())
			wrkcursor.close();

		super.onDestroy();
	}

	public class FoundFoodsCursorAdapter extends SimpleCursorAdapter {

		public FoundFoodsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(final View v, Context context, Cursor c) {

			// An _id of 0 marks a placeholder row rather than a recipe.
			long currseq = c.getLong(c.getColumnIndex("_id"));

			// Row views are reused, so every field and listener is set in both branches to clear
			// what a previous row left behind.
			if (currseq == 0) {
				// typically the first row that's puts in "No match found"
				((TextView) v.findViewById(R.id.fooditemdesc)).setText("");
				((TextView) v.findViewById(R.id.fooditempoints)).setText("");
				((ImageView) v.findViewById(R.id.fillingimg)).setVisibility(View.INVISIBLE);
				((ImageView) v.findViewById(R.id.userimg)).setVisibility(View.INVISIBLE);
				((ImageView) v.findViewById(R.id.favoritesimg)).setVisibility(View.INVISIBLE);
				v.setBackgroundResource(R.drawable.midlistselector);
				// and disable the no results text
				noResultsLayout.setVisibility(View.INVISIBLE);
				// Only a placeholder at the first position gets the header colour and the
				// no-matches text.
				if (c.getPosition() <= 0) {
					// no match found or no data here...
					v.setBackgroundColor(getResources().getColor(R.color.listheader));
					((TextView) v.findViewById(R.id.nomatchestext)).setVisibility(View.VISIBLE);
					
				} else {
					((TextView) v.findViewById(R.id.nomatchestext)).setVisibility(View.GONE);
				}

				v.setTag(currseq);
				// kill off any selectors
				v.setOnClickListener(null);
				// override the standard on touch
				v.setOnTouchListener(null);
			} else {
				// this layout has good data on it
				v.setBackgroundResource(R.drawable.midlistselector);
				((TextView) v.findViewById(R.id.nomatchestext)).setVisibility(View.GONE);

				TextView wrkText = (TextView) v.findViewById(R.id.fooditemdesc);
				String tmpstr = c.getString(c.getColumnIndex("Title"));
				wrkText.setText(tmpstr);

				wrkText = (TextView) v.findViewById(R.id.fooditempoints);
				// The points value is stored as a blob and decoded with this row's _id as an
				// input.
				tmpstr = String.valueOf(DataUtil.decryptPoints(currseq, c.getBlob(c.getColumnIndex("points"))));
				wrkText.setText(tmpstr);

				((ImageView) v.findViewById(R.id.fillingimg)).setVisibility(View.INVISIBLE);
				((ImageView) v.findViewById(R.id.userimg)).setVisibility(View.INVISIBLE);
				ImageView favoritesimg = (ImageView) v.findViewById(R.id.favoritesimg);
				favoritesimg.setVisibility(c.getInt(c.getColumnIndex("favorite")) > 0 ? View.VISIBLE : View.INVISIBLE);

				// The tag holds the boxed Long that the click listener casts back to get the
				// recipe id.
				v.setTag(currseq);
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						v.setPressed(true);
						WWAddTrackerRecipe.startForResult(WWBrowseRecipesResults.this, (Long) v.getTag(), 6003,
								Omniture.PathTakenToTrack.BROWSE_RECIPES, Omniture.TabSelectionType.NA);
					}
				});

				// override the standard on touch
				v.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, android.view.MotionEvent event) {
						if (event.getAction() == android.view.MotionEvent.ACTION_DOWN)
							v.setPressed(true);
						// Returning false leaves the event unconsumed, so the click listener still
						// fires after the pressed state is set.
						return false;
					}
				});
			}
		}
	}
}
