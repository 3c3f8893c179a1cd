package com.belvarex.mobile.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The android.app.ListActivity part of WWListActivity and WWAdMarvelListActivity: the ListView with id
 * android.R.id.list in the screen's layout, with android.R.id.empty as its empty view if there is one, and its
 * adapter.
 */
final class ListActivityPart {

    /**
     * Set whenever the content changes, so it always belongs to the layout on screen.
     */
    private ListView listView;
    /**
     * Kept apart from the list so an adapter set before the content is handed to the list once the
     * layout is there.
     */
    private ListAdapter listAdapter;

    /**
     * Binds the list of the activity's layout; called from onContentChanged. That is also called while the window
     * decor is set up, before the screen's layout is there; the list is bound only once the layout that holds it
     * has been set.
     *
     * @return the list bound now, or null
     */
    ListView bind(Activity activity) {
        View list = activity.findViewById(android.R.id.list);
        if (!(list instanceof ListView)) {
            return null;
        }
        listView = (ListView) list;
        View emptyView = activity.findViewById(android.R.id.empty);
        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }
        if (listAdapter != null) {
            listView.setAdapter(listAdapter);
        }
        return listView;
    }

    ListView getListView() {
        return listView;
    }

    void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    ListAdapter getListAdapter() {
        return listAdapter;
    }
}
