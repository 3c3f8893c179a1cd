package com.belvarex.mobile.activity;

import android.view.View;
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

    /**
     * Set whenever the content changes, so it always belongs to the layout on screen.
     */
    private ListView listView;
    /**
     * Kept apart from the list so an adapter set before the content is handed to the list once the
     * layout is there.
     */
    private ListAdapter listAdapter;

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Also called while the window decor is set up, before the screen's layout is there; the
        // list is bound only once the layout that holds it has been set.
        View list = findViewById(android.R.id.list);
        if (list instanceof ListView) {
            listView = (ListView) list;
            View emptyView = findViewById(android.R.id.empty);
            if (emptyView != null) {
                listView.setEmptyView(emptyView);
            }
            if (listAdapter != null) {
                listView.setAdapter(listAdapter);
            }
        }
    }

    /**
     * The ListView of the layout; null until setContentView has set a layout that holds it.
     */
    public ListView getListView() {
        return listView;
    }

    /**
     * Provide the adapter for the list view.
     */
    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * The adapter last given to setListAdapter, or null.
     */
    public ListAdapter getListAdapter() {
        return listAdapter;
    }
}
