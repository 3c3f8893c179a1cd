package com.belvarex.mobile.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base WWActivity for the screens built around a list.
 * <p/>
 * It adds the android.app.ListActivity API to WWActivity: the list is the ListView with id
 * android.R.id.list in the layout given to setContentView, and a view with id android.R.id.empty,
 * if the layout has one, is shown in its place while the adapter has no rows.
 */
public abstract class WWListActivity extends WWActivity {

    private final ListActivityPart listPart = new ListActivityPart();

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        ListView list = listPart.bind(this);
        if (list != null) {
            list.setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Called when an item of the list is clicked. Subclasses override it; the default does nothing.
     *
     * @param l        the ListView where the click happened
     * @param v        the view of the clicked row
     * @param position the position of the row in the list
     * @param id       the row id of the clicked item
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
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
