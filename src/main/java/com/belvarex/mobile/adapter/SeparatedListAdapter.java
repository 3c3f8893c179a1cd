/*
 * Combines several child adapters into one list, each shown under a header row from a string
 * ArrayAdapter. sections keeps titles in insertion order and headers holds the same titles in the
 * same order, so section and header indexes line up. This alignment needs distinct titles: a
 * repeated title replaces the map entry but appends another header. A flat position is resolved by
 * walking the sections, skipping empty ones and subtracting each section's row count plus one for
 * its header. Child changes arrive through one shared DataSetObserver.
 */
package com.belvarex.mobile.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import com.belvarex.mobile.nlnl.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter implements SectionIndexer {

    protected final Map<String, BaseAdapter> sections = new LinkedHashMap<String, BaseAdapter>();
    protected final ArrayAdapter<String> headers;
    private final boolean homogeneous;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Calls the base notify directly. This class's override notifies every child, and each
            // child would call this observer again without end.
            SeparatedListAdapter.super.notifyDataSetChanged();
        }
    };

    public SeparatedListAdapter(Context context, int headerLayout, boolean homogeneous) {
        super();
        this.headers = new ArrayAdapter<String>(context, headerLayout);
        this.homogeneous = homogeneous;
    }

    public void addSection(String section, BaseAdapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
        adapter.registerDataSetObserver(mDataSetObserver);

        // When a FillAdapter joins as the second or later section, its filler rows are turned off.
        // When it is the second section, filler rows are also turned off for the first section if
        // that is a FillAdapter.
        if (adapter instanceof FillAdapter && sections.size() > 1) {
            if (sections.size() == 2) {
                Adapter firstAdapter = getFirstSection();
                if (firstAdapter instanceof FillAdapter) {
                    ((FillAdapter) firstAdapter).setFillScreenEnabled(false);
                }
            }
            ((FillAdapter) adapter).setFillScreenEnabled(false);
        }
    }

    public void clear() {
        // Observers are removed before the references are dropped.
        release();
        sections.clear();
        headers.clear();
    }

    public void release() {
        for (BaseAdapter adapter : sections.values()) {
            // Children stay listed, but their later changes no longer refresh this list.
            adapter.unregisterDataSetObserver(mDataSetObserver);
        }
    }

    public Object getItem(int position) {
        Object item = null;
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            if (!adapter.isEmpty()) {
                // Each non-empty section takes its rows plus one header row. Example: sections of
                // 3 and 2 rows give positions 0 (header A), 1–3 (A items), 4 (header B) and 5–6 (B
                // items). Position 5 becomes 5−4=1 in B, which is B's item 0. Empty sections get
                // no header.
                int size = adapter.getCount() + 1;
                if (position == 0) return section;
                if (position < size) {
                    item = adapter.getItem(position - 1);
                    break;
                }
                position -= size;
            }
        }
        return item;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values()) {
            if (!adapter.isEmpty()) {
                total += adapter.getCount() + 1;
            }
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        if (homogeneous) {
            return 2; // view types: header, item
        } else {
            // Type 0 is every header. Each child's types then take a consecutive range, and
            // getItemViewType uses the same offsets.
            int total = 1; // add one view type for "headers" collectively
            for (Adapter adapter : sections.values()) {
                total += adapter.getViewTypeCount();
            }
            return total;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // type is the first view type of the current section. Empty sections still advance it so
        // that the ranges match getViewTypeCount. A position past the end yields -1.
        int type = 1;
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            if (adapter.isEmpty()) {
                type += adapter.getViewTypeCount();
                continue;
            }
            int size = adapter.getCount() + 1;
            if (position == 0) return 0;
            // Example: with children of 1 and 2 view types, rows of the first section are type 1
            // and rows of the second are type 2 or 3.
            if (position < size) return homogeneous ? 1 : (type + adapter.getItemViewType(position - 1));
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are type 0 and so cannot be clicked.
        return getItemViewType(position) != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Counts empty sections too, so it indexes headers in the same order as sections.
        int sectionnum = 0;
        final int originalPosition = position;
        for (BaseAdapter adapter : sections.values()) {
            if (adapter.isEmpty()) {
                sectionnum++;
                continue;
            }
            int size = adapter.getCount() + 1;
            if (position == 0) {
                view = headers.getView(sectionnum, getConvertView(position, convertView), parent);
                break;
            }
            if (position < size) {
                view = adapter.getView(position - 1, getConvertView(position, convertView), parent);
                break;
            }
            position -= size;
            sectionnum++;
        }

        // getConvertView reads this tag back when the view is later offered for reuse.
        view.setTag(R.id.view_type, getItemViewType(originalPosition));

        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are flat positions, which shift whenever a section's row count changes.
        return false;
    }

    private View getConvertView(int position, View convertView) {
        // The recycled view is passed on only when its stored type tag equals the type computed
        // for position. Otherwise it is dropped so that the child inflates a fresh view.
        if (convertView != null) {
            Integer convertType = (Integer) convertView.getTag(R.id.view_type);

            Integer viewType = getItemViewType(position);

            if (viewType.compareTo(convertType) != 0) {
                convertView.invalidate();
                convertView = null;
            }
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Each child's notify also reaches mDataSetObserver, which calls the base notify, so
        // observers of this list may hear about one change several times.
        for (BaseAdapter adapter : sections.values()) adapter.notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    public void filter(CharSequence cs) {
        for (BaseAdapter adapter : sections.values()) {
            if (adapter instanceof Filterable) {
                ((Filterable) adapter).getFilter().filter(cs);
            }
        }
        // Filter.filter works in the background, so this notify happens before the filtered
        // results are published.
        notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        // Fast-scroll sections are delegated only when there is exactly one section, and its
        // adapter must implement SectionIndexer or the cast throws.
        return sections.size() == 1
                ? ((SectionIndexer) getFirstSection()).getSections()
                : null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return sections.size() == 1
                ? ((SectionIndexer) getFirstSection()).getPositionForSection(sectionIndex)
                : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return sections.size() == 1
                ? ((SectionIndexer) getFirstSection()).getSectionForPosition(position)
                : 0;
    }

    private Adapter getFirstSection() {
        // Finds the first section through the first header title, which depends on headers and
        // sections staying in step.
        return sections.get(headers.getItem(0));
    }
}
