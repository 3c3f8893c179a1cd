/*
 * Shows a two-level brand browser. The list first holds one row per ALPHABET group, and tapping a
 * row stores that group's key in currentChar. It then swaps in brands fetched page by page from
 * the food service when LocaleUtil.useOnlineBrands() is true, or read from the local database
 * otherwise. Tapping a brand opens BrandedListActivity with it, and Back returns to the group
 * list. A null currentChar marks the group level, and each adapter sets the row tags that
 * onListItemClick reads.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.adapter.BrandPagedAdapter;
import com.belvarex.mobile.model.BrowseModifier;
import com.belvarex.mobile.net.call.FoodServiceCall;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Used to display a list of brands; permits selection by category
 */
public class BrandedCharListActivity extends WWListActivity {

    // for returning the list of alpha characters to search on
    private static final Map<Character, List<Character>> ALPHABET =
            ActivityUtil.getAlphaCharacters(WWApplication.getInstance().getString(R.string.brand_alphabet));

    /**
     * %s is filled with an OR of the group's characters compared to firstChar, so only brands
     * whose trimmed, upper-cased name starts with one of them match. GROUP BY keeps one row per
     * manufacturer name.
     */
    private static final String BRAND_QUERY =
            "SELECT fi.food_item_id AS _id, trim(fm.manufacturer_desc) AS manufacturer, upper(SUBSTR(trim(fm.manufacturer_desc), 1, 1)) AS firstChar "
            + "FROM food_item fi "
            + "JOIN food_manufacturer AS fm "
            + "ON fi.manufacturer_id = fm.manufacturer_id "
            + "WHERE fi.manufacturer_id > 0 "
            + "AND (%s) "
            + "AND firstChar <> '' "
            + "GROUP BY fm.manufacturer_desc "
            + "ORDER BY fm.manufacturer_desc COLLATE NOCASE ASC";

    // brands whose first character is not in any other alphabet group
    private static final String BRAND_HASH_QUERY =
            "SELECT fi.food_item_id AS _id, trim(fm.manufacturer_desc) AS manufacturer, UPPER(SUBSTR(trim(fm.manufacturer_desc), 1, 1)) AS firstChar "
            + "FROM food_item fi "
            + "JOIN food_manufacturer AS fm "
            + "ON fi.manufacturer_id = fm.manufacturer_id "
            + "WHERE fi.manufacturer_id > 0 "
            + "AND firstChar <> '' "
            + "AND firstChar NOT IN ('" + TextUtils.join("', '", getNonHashChars()) + "') "
            + "GROUP BY fm.manufacturer_desc "
            + "ORDER BY fm.manufacturer_desc COLLATE NOCASE ASC";

    /**
     * Flattens every ALPHABET group in the map's iteration order and drops the first entry, so
     * that character stays out of BRAND_HASH_QUERY's NOT IN list. BRAND_HASH_QUERY calls this
     * during static initialization, which works only because ALPHABET is declared above it. If
     * ALPHABET were moved lower, it would still be null here.
     */
    protected static List<Character> getNonHashChars() {
        List<Character> list = new LinkedList<Character>();
        for (List<Character> sublist : ALPHABET.values()) {
            list.addAll(sublist);
        }
        return list.subList(1, list.size());
    }

    /**
     * Null while the group list is shown, and otherwise the key of the group whose brands are
     * listed.
     */
    private Character currentChar = null;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.choiceslist_brands);
        getListView().setEmptyView(new View(this));
        setListAdapter(new BrandedCharAdapter());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id) {
        super.onListItemClick(l, v, pos, id);

        // At group level the row tag is the group key set by BrandedCharAdapter. At brand level it
        // is the brand string set by the local or online adapter.
        if (currentChar == null) {
            currentChar = (Character) v.getTag();
            this.setTitle(getString(R.string.browse_branded_label) + " - " + currentChar);
            if (LocaleUtil.useOnlineBrands()) {
                setListAdapter(new OnlineBrandAdapter(this, currentChar));
            } else {
                String query;
                // The '#' group uses its own query, which excludes the other groups' characters
                // instead of matching a list.
                if (currentChar.equals('#')) {
                    query = BRAND_HASH_QUERY;
                } else {
                    // A group holding A and B builds 'A' = firstChar or 'B' = firstChar, and
                    // firstTime keeps the first term free of a leading or.
                    StringBuilder statement = new StringBuilder();
                    boolean firstTime=true;
                    for (Character character : ALPHABET.get(currentChar)) {
                        if(!firstTime) {
                            statement.append(" or ");
                        }
                        firstTime=false;
                        statement.append("'").append(character).append("' = firstChar");
                    }

                    // replace the placeholder in the query string
                    query = String.format(BRAND_QUERY, statement.toString());
                }

                // The adapter owns this cursor from here, and onBackPressed releases it through
                // changeCursor(null).
                setListAdapter(new LocalBrandAdapter(this, R.layout.browse_list,
                        WWApplication.getDatabase().cursorRawQuery(query)));
            }
        } else {
            // The same brand string is sent under both extras.
            Intent intent = new Intent(this, BrandedListActivity.class);
            intent.putExtra("brand", v.getTag().toString());
            intent.putExtra("item_selected", v.getTag().toString());
            startActivity(intent);
        }
    }

    /**
     * Because it posts through runOnUiThread, this can be called from any thread, such as from
     * loadPage. hideNoResults on Back hides the view again.
     */
    protected void showNoResults() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.nomatching).setVisibility(View.VISIBLE);
            }
        });
    }

    protected void hideNoResults() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.nomatching).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        hideNoResults();
        // At group level Back leaves the activity. At brand level it resets currentChar and
        // returns to the group list instead.
        if (currentChar == null) {
            super.onBackPressed();
        } else {
            currentChar = null;
            this.setTitle(R.string.browse_branded_label);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // changeCursor(null) closes the local adapter's cursor before that adapter is
                    // replaced.
                    if (getListAdapter() instanceof LocalBrandAdapter) {
                        ((LocalBrandAdapter) getListAdapter()).changeCursor(null);
                    }
                    setListAdapter(new BrandedCharAdapter());
                }
            });
        }
    }

    private class BrandedCharAdapter extends BaseAdapter {

        List<Character> charList = new ArrayList<Character>();

        /**
         * Rows follow the iteration order of ALPHABET's keys.
         */
        public BrandedCharAdapter() {
            for (Character character : ALPHABET.keySet()) {
                charList.add(character);
            }
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View myView;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                myView = inflater.inflate(R.layout.browse_list, viewGroup, false);
            } else {
                myView = convertView;
            }
            // The row shows the group's characters joined, so a group of A and B reads AB. The tag
            // holds only the key, which onListItemClick looks up in ALPHABET.
            Character character = getItem(i);
            StringBuilder chars = new StringBuilder();
            for (Character subChar : ALPHABET.get(character)) chars.append(subChar);
            ((TextView) myView.findViewById(R.id.listtext)).setText(chars.toString());
            myView.setTag(character);

            return myView;
        }

        @Override
        public int getCount() {
            return charList.size();
        }

        @Override
        public Character getItem(int i) {
            return charList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    private class LocalBrandAdapter extends ResourceCursorAdapter {

        private final Context context;

        public LocalBrandAdapter(Context context, int layout, Cursor cursor) {
            super(context, layout, cursor);
            // An empty result shows the no-match view once, at construction.
            if (cursor.getCount() == 0) showNoResults();
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates and binds rows here directly, first moving the shared cursor to the row's
            // position.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.browse_list, parent, false);
            }

            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            bindView(convertView, context, cursor);
            return convertView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            String manufacturer = cursor.getString(cursor.getColumnIndex("manufacturer"));
            TextView brandName = (TextView) view.findViewById(R.id.listtext);
            brandName.setText(manufacturer);
            view.setTag(manufacturer);
        }
    }

    private class OnlineBrandAdapter extends BrandPagedAdapter<BrowseModifier> {

        private final Character character;

        public OnlineBrandAdapter(Context context, Character character) {
            // Brands are requested in pages of 100.
            super(context, R.layout.browse_list, 100);
            this.character = character;
        }

        @Override
        protected List<BrowseModifier> loadPage(int pagenum, int pagesize) throws IOException {
            List<BrowseModifier> results = new ArrayList<BrowseModifier>();
            results.addAll((Collection<? extends BrowseModifier>) new FoodServiceCall(getContext())
                    .getBrandsInCategory(character.charValue(), pagenum, pagesize).getResults());

            // Only an empty first page shows the no-match view, and empty later pages do not.
            if (pagenum == 0 && results.size() == 0) showNoResults();
            return results;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ImageView background = (ImageView) view.findViewById(R.id.listimg);
            if (background != null) {
                // The first row gets the top background, the last row the bottom one, and all
                // others the middle one. A single row counts as first and gets the top background.
                if (position == 0) {
                    background.setImageResource(R.drawable.top_list_selector);
                } else if (position == getCount() - 1) {
                    background.setImageResource(R.drawable.bottom_list_selector);
                } else {
                    background.setImageResource(R.drawable.middle_list_selector);
                }
            }
            return view;
        }

        @Override
        protected void bind(View view, BrowseModifier browseModifier) {
            // The tag holds the brand's value, which onListItemClick passes to
            // BrandedListActivity, while the row displays its name.
            view.setTag(browseModifier.getValue());
            TextView brandName = (TextView) view.findViewById(R.id.listtext);
            brandName.setText(browseModifier.getName());
        }
    }
}
