/*
 * Shows the meals matched by an SQLTask received in the "sqltask" extra, running its main query
 * into a cursor adapter and narrowing it in two ways. Text typed in the filter box sets a "Title"
 * LIKE clause through the adapter's filter query provider. The points spinner in the action bar
 * sets a "points" clause through ApplyFilter. Both clauses live in the same sqlTask, so every
 * requery combines whichever are set. fillAdapter reruns the query on each resume and spinner
 * change. Tapping a row either toggles its multi-add checkbox or opens WWAddTrackerMeal, and
 * results 9999 or 6060 from that request close the screen.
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
import android.view.LayoutInflater;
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
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.adapter.PointsSpinnerAdapter;
import com.belvarex.mobile.model.SQLTask;
import com.belvarex.mobile.model.SQLTaskChoice;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.widget.MultiAddBar;

import java.util.ArrayList;

public class WWBrowseMealsResults extends WWListActivity {

    private SQLTask sqlTask;
    private SQLTaskChoice sqlTaskChoice;
    private AutoCompleteTextView textFilter;
    private FoundFoodsCursorAdapter findCursorAdapter;
    private RelativeLayout noResultsLayout;
    private MultiAddBar multiAddBar;
    /**
     * Holds the value picked for ?001, kept only when the task's first choice step is MMealTime;
     * otherwise it is empty, and the tracker screen then gets 0.
     */
    String paramTag ="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Load intent Parameters
        sqlTask = (SQLTask) this.getIntent().getSerializableExtra("sqltask");
        String taskname="";
        // A task from the all-meals path has no choice step, so taskname stays empty and paramTag
        // is cleared below.
        if (sqlTask.getChoicesArray().size() > 0) {
            taskname=sqlTask.getChoicesArray().get(0).getName();
        }
        paramTag=sqlTask.getValue("?001");
        if(!taskname.equals("MMealTime"))
            paramTag ="";
        sqlTaskChoice = sqlTask.getLastact();
        setContentView(R.layout.browse_results);
        // Get the title out of the intent if there, we may be redefining it
        Intent intent = this.getIntent();
        String titleStr = intent.getStringExtra(this.getPackageName() + ".sqltasktitle");
        // The title extra is used only when the last step's title is empty; the all-meals path
        // sets a title, which wins over any extra.
        if (!sqlTaskChoice.getTitle().equals(""))
            titleStr = sqlTaskChoice.getTitle();
        // inflate a customized view and set it as the view for the action bar
        final LayoutInflater inflater = getLayoutInflater();
        View customActionBarView = inflater.inflate(R.layout.filter_spinner, null);
        getSupportActionBar().setCustomView(customActionBarView,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        Spinner pointsSpinner = (Spinner) customActionBarView.findViewById(R.id.spinnerPoints);
        pointsSpinner.setAdapter(new PointsSpinnerAdapter(this, R.array.points_spinner_values_meals));
        pointsSpinner.setOnItemSelectedListener(new PointsOnItemSelectedListener());
        textFilter = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewBrowseFilter);

        final View filterCancel = findViewById(R.id.imageButtonCancel);
        filterCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textFilter.setText("");
            }
        });

        textFilter.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The cancel button shows only while the box has text; clearing the box through it
                // runs this watcher again with an empty string, which removes the Title clause.
                filterCancel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // The filter runs the FilterQueryProvider below off the UI thread; the listener
                // then refreshes the list and shows the no-matches layout when zero rows came
                // back.
                findCursorAdapter.getFilter().filter(s, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        findCursorAdapter.notifyDataSetChanged();
                        noResultsLayout.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            }
        });
        textFilter.setOnKeyListener(new HideKeyboardListener());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Define array to store search result row data
        String[] columns = new String[] { "Title" };
        int[] to = new int[] { R.id.listtext };
        // Define array adapter to hold list of rows to be displayed
        findCursorAdapter = new FoundFoodsCursorAdapter(this, R.layout.foundfoodslistitem, null, columns, to);
        setListAdapter(findCursorAdapter);
        findCursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A non-empty constraint such as "egg" sets the clause AND Title LIKE '%egg%',
                // with the text quoted by sqlEscapeString; a null or empty one drops the clause so
                // the full list returns, and any points clause stays in the query.
                if (constraint != null && constraint.length() > 0) {
                    sqlTask.setWheres("Title",
                            "AND Title LIKE " + DatabaseUtils.sqlEscapeString("%" + constraint.toString() + "%"));
                } else {
                    sqlTask.deleteWheres("Title");
                }
                return WWApplication.getDatabase().cursorRawQuery(sqlTask.getMainQuery());
            }
        });
        noResultsLayout = (RelativeLayout) findViewById(R.id.layoutNoMatches);
        // No cursor is set yet, so the count is 0 and the no-matches layout starts visible until
        // fillAdapter updates it.
        noResultsLayout.setVisibility(findCursorAdapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        ArrayList<Integer> myArray = new ArrayList<Integer>();
        myArray.add(android.R.id.list);
        // The multi-add bar gets the list view id; bindView registers each real row's checkbox
        // with it.
        multiAddBar = new MultiAddBar(this,myArray,Omniture.PathTakenToTrack.BROWSE_MEALS);
        setTitle(titleStr);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        switch (reqCode) {
            // 6003 is the request code used when a row opens WWAddTrackerMeal; codes 9999 and 6060
            // are passed up and this screen finishes.
            case 6003:
                switch (resCode) {
                    case 9999:
                    case 6060:
                        setResult(resCode);
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Both filter clauses are removed from the task before leaving.
        sqlTask.deleteWheres("points");
        sqlTask.deleteWheres("Title");
        super.onBackPressed();
    }

    public class FoundFoodsCursorAdapter extends SimpleCursorAdapter {

        public FoundFoodsCursorAdapter(Context context, int layout, Cursor c, String from[], int[] to) {
            super(context, layout, c, from, to);
        }

        /**
         * A row whose _id is 0 is drawn blank, with no icons and no click handling, and at cursor
         * position 0 it also gets the header colour and the no-matches text. Every other row shows
         * the meal title, points, filling and favorite icons, and is wired for selection.
         */
        @Override
        public void bindView(View v, Context context, Cursor c) {
            long id = c.getLong(c.getColumnIndex("_id"));
            if (id == 0) {
                TextView wrkText = (TextView) v.findViewById(R.id.fooditemdesc);
                wrkText.setText("");
                v.findViewById(R.id.foodPortionSizeTextView).setVisibility(View.GONE);

                TextView wrkText1 = (TextView) v.findViewById(R.id.fooditempoints);
                wrkText1.setText("");
                ((ImageView) v.findViewById(R.id.fillingimg)).setVisibility(View.INVISIBLE);
                wrkText1.setVisibility(View.INVISIBLE);
                ((ImageView) v.findViewById(R.id.sfuserimg)).setVisibility(View.INVISIBLE);
                ((ImageView) v.findViewById(R.id.userimg)).setVisibility(View.INVISIBLE);
                ((ImageView) v.findViewById(R.id.favoritesimg)).setVisibility(View.INVISIBLE);
                v.setBackgroundResource(R.drawable.midlistselector);
                // The separate no-matches layout is hidden whenever such a zero-id row is bound.
                noResultsLayout.setVisibility(View.INVISIBLE);
                if (c.getPosition() <= 0) {
                    v.setBackgroundColor(getResources().getColor(R.color.listheader));
                    wrkText = (TextView) v.findViewById(R.id.nomatchestext);
                    wrkText.setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.nomatchestext).setVisibility(View.GONE);
                }
                v.setTag(Long.valueOf(id));
                // Listeners are cleared because list views are recycled; a view that last held a
                // real row would otherwise keep that row's click handler.
                v.setOnClickListener(null);
                v.setOnTouchListener(null);
            } else {

                v.setBackgroundResource(R.drawable.midlistselector);
                v.findViewById(R.id.nomatchestext).setVisibility(View.GONE);
                TextView wrkText = (TextView) v.findViewById(R.id.fooditemdesc);
                String tmpstr = c.getString(c.getColumnIndex("Title"));
                wrkText.setText(tmpstr);

                TextView wrkText1 = (TextView) v.findViewById(R.id.fooditempoints);
                try {
                    // The points column is read as a blob and decrypted together with the row id;
                    // on failure the error is logged and the points text is left blank, and the
                    // bind goes on.
                    tmpstr = "" + DataUtil.decryptPoints(id, c.getBlob(c.getColumnIndex("points")));
                } catch (Exception e) {
                    Log.e(getLocalClassName(), "points decrypt failure-", e);
                    tmpstr = "";
                }
                wrkText1.setText(tmpstr);

                v.findViewById(R.id.foodPortionSizeTextView).setVisibility(View.GONE);

                ImageView fillingimg = (ImageView) v.findViewById(R.id.fillingimg);
                if (fillingimg != null) {
                    try {
                        // With a value of 1000, food system 16 hides the points and shows
                        // sfuserimg; US, Australia or Canada show fillingimg and the points; any
                        // other locale shows the points with sfuserimg. Any other value shows the
                        // points and neither icon.
                        if (c.getInt(c.getColumnIndex("SATISFACTION_INDICATOR")) == 1000) {
                            if (WWApplication.getMemberUser() != null
                                    && WWApplication.getMemberUser().getFoodSystem() == 16) {
                                fillingimg.setVisibility(View.INVISIBLE);
                                wrkText1.setVisibility(View.INVISIBLE);
                                fillingimg = (ImageView) v.findViewById(R.id.sfuserimg);
                                fillingimg.setVisibility(View.VISIBLE);
                            } else if (LocaleUtil.isUS(WWBrowseMealsResults.this)
                                    || LocaleUtil.isAustralia(WWBrowseMealsResults.this)
                                    || LocaleUtil.isCanada(WWBrowseMealsResults.this)) {
                                fillingimg.setVisibility(View.VISIBLE);
                                wrkText1.setVisibility(View.VISIBLE);
                                fillingimg = (ImageView) v.findViewById(R.id.sfuserimg);
                                fillingimg.setVisibility(View.INVISIBLE);
                            } else {
                                fillingimg.setVisibility(View.INVISIBLE);
                                wrkText1.setVisibility(View.VISIBLE);
                                fillingimg = (ImageView) v.findViewById(R.id.sfuserimg);
                                fillingimg.setVisibility(View.VISIBLE);
                            }
                        } else {
                            fillingimg.setVisibility(View.INVISIBLE);
                            wrkText1.setVisibility(View.VISIBLE);
                            fillingimg = (ImageView) v.findViewById(R.id.sfuserimg);
                            fillingimg.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e(getLocalClassName(), "decrypt failure-" + e.getMessage());
                        fillingimg.setVisibility(View.INVISIBLE);
                    }
                }
                ((ImageView) v.findViewById(R.id.userimg)).setVisibility(View.INVISIBLE);
                ImageView favoritesimg = (ImageView) v.findViewById(R.id.favoritesimg);
                // favorite is the 0/1 column built by the select in WWBrowseMeals.
                favoritesimg.setVisibility(c.getInt(c.getColumnIndex("favorite")) > 0 ? View.VISIBLE : View.INVISIBLE);

                v.setTag(Long.valueOf(id));
                // When addCheckBox returns true, tapping the row clicks its checkbox. Otherwise
                // the tap opens WWAddTrackerMeal for the meal id stored in the tag, passing
                // paramTag parsed as an int, or 0 when it is empty.
                if(multiAddBar.addCheckBox((CheckBox) v.findViewById(R.id.multi_add_checkbox), id, 0L, ModelOrigin.NORMAL, ModelType.MEAL)) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox checkbox = (CheckBox) v.findViewById(R.id.multi_add_checkbox);
                            checkbox.performClick();
                        }
                    });
                }else{
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            v.setPressed(true);
                            WWAddTrackerMeal.startForResult(WWBrowseMealsResults.this, (Long) v.getTag(),
                                    !StringUtil.isEmpty(paramTag) ? Integer.parseInt(paramTag) : 0, 6003,
                                    Omniture.PathTakenToTrack.BROWSE_MEALS, Omniture.TabSelectionType.NA);
                        }
                    });
                }
            }
        }
    }

    /**
     * Closes the old cursor, runs the main query again and swaps in the new cursor with
     * changeCursor, and the no-matches layout follows the new count. Because the Title and points
     * clauses both live in sqlTask, each call applies whichever are currently set.
     */
    private void fillAdapter() {
        Cursor cursor = findCursorAdapter.getCursor();
        if (cursor != null) {
            cursor.close();
        }
        cursor = WWApplication.getDatabase().cursorRawQuery(sqlTask.getMainQuery());
        findCursorAdapter.changeCursor(cursor);
        findCursorAdapter.notifyDataSetChanged();
        noResultsLayout.setVisibility(findCursorAdapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Spinner position 0 removes the points clause; any other position p sets a clause comparing
     * sequence, or sequence_nocount for food system 16, to p+5. For example, position 2 gives "
     * and sequence =7".
     */
    private void ApplyFilter(View v, int seq) {

        if (seq+5 == 5)
            sqlTask.deleteWheres("points");
        else
        {
            boolean isSimplyFilling = WWApplication.getMemberUser().getFoodSystem() == 16;
            sqlTask.setWheres("points",
                    " and " + (isSimplyFilling?"sequence_nocount":"sequence") +
                            " =" + String.valueOf(seq+5));
        }
        fillAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fillAdapter();
    }

    @Override
    protected void onDestroy() {
        // The adapter's current cursor is closed only if it is still open when the activity goes
        // away.
        Cursor cursor = findCursorAdapter.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        super.onDestroy();
    }


    private class PointsOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        String[] pointsArray = getResources().getStringArray(R.array.points_spinner_values_meals);

        public PointsOnItemSelectedListener() {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position, not the row id, picks the filter; see ApplyFilter.
            ApplyFilter(view,position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

}
