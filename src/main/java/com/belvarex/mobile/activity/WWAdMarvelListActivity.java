package com.belvarex.mobile.activity;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base WWActivity for the list screens that have an AdMarvel banner displayed.
 * <p/>
 * The banner comes from WWAdMarvelActivity (admarvel_view and admarvel_mask in the layout, the
 * site ID from getSiteId); the list is handled as in WWListActivity: the ListView with id
 * android.R.id.list in the layout, with android.R.id.empty as its empty view if there is one.
 */
public abstract class WWAdMarvelListActivity extends WWAdMarvelActivity {

    private final ListActivityPart listPart = new ListActivityPart();

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        listPart.bind(this);
    }

    /**
     * The ListView of the layout; null until setContentView has set a layout that holds it.
     */
    public ListView getListView() {
        return listPart.getListView();
    }

    /**
     * Provide the adapter for the list view.
     */
    public void setListAdapter(ListAdapter adapter) {
        listPart.setListAdapter(adapter);
    }

    /**
     * The adapter last given to setListAdapter, or null.
     */
    public ListAdapter getListAdapter() {
        return listPart.getListAdapter();
    }
}
