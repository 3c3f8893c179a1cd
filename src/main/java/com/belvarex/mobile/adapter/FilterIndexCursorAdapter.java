/*
 * Cursor-backed list adapter that supports text filtering and fast-scroll section indexing over a
 * "name" column. Subclasses supply getNewCursor(constraint). The constructor loads the unfiltered
 * cursor, and filter requests run the same query with the typed text. Every non-null cursor swap
 * rebuilds the AlphabetIndexer, so section lookups follow the current rows.
 */
package com.belvarex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.SectionIndexer;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

public abstract class FilterIndexCursorAdapter extends CursorAdapter implements SectionIndexer {

    /**
     * Resolved once, when the class is first loaded, through the application singleton, so
     * WWApplication must already exist by then.
     */
    private static final String ALPHABET = WWApplication.getInstance().getString(R.string.brand_alphabet);
    private final int viewResource;
    private AlphabetIndexer indexer;

    public FilterIndexCursorAdapter(Context context, int viewResource) {
        super(context, null);
        // getNewCursor runs inside the constructor, before viewResource and any subclass fields
        // are assigned, so overrides must not rely on instance state.
        Cursor newCursor = getNewCursor("");
        changeCursor(newCursor);
        this.viewResource = viewResource;
        setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                return getNewCursor(constraint.toString());
            }
        });
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // On a null cursor the previous indexer is kept unchanged.
        if (cursor != null) {
            indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("name"), ALPHABET);
        }
    }

    protected abstract Cursor getNewCursor(String constraint);

    public void refreshCursor(String constraint) {
        changeCursor(getNewCursor(constraint));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(viewResource, null);
    }

    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    public int getSectionForPosition(int position) {
        int section = 0;
        try {
            // AlphabetIndexer moves the cursor to read the row's name. A position outside the
            // cursor throws, and section 0 is reported instead.
            section = indexer.getSectionForPosition(position);
        } catch (CursorIndexOutOfBoundsException e) {
            Log.d(FilterIndexCursorAdapter.class.getSimpleName(), "Could not get correct position in indexer");
        }
        return section;
    }

    public Object[] getSections() {
        return indexer.getSections();
    }
}
