package com.belvarex.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;

import com.dratanex.util.UIUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An abstraction over BaseAdapter which automatically generates
 * additional views such that the adapter fills, but does not
 * overflow, the screen (within the panel given by
 * UIUtil#getContentPanel(Activity))
 * <p/>
 * It uses #getViewResource() to obtain a resource from which
 * views can be inflated, and #bindView() to fill one or more
 * of the loaded views with data.
 * <p/>
 * In addition, it provides equivalents for many of the methods
 * in ArrayAdapter for convenience.
 * <p/>
 * Item ids are the hashCode of the items, with 0 used for blank
 * rows, so the rows of this adapter should not contain entries
 * whose hashCode is 0.
 *
 * @param <T> the type of items in the list underlying this adapter
 */
public abstract class FillAdapter<T> extends BaseAdapter {

    private final WeakReference<Activity> activity;
    protected final List<T> rows;
    private boolean fillScreenEnabled = true;
    private boolean invisibleBlankItemsEnabled = true;
    /**
     * Stays -1 until the first bound row has been measured, and is then fixed for the life of the
     * adapter.
     */
    private int minRows = -1;   // -1 means uninitialized

    public FillAdapter(Activity activity, T[] rows) {
        this(activity, Arrays.asList(rows));
    }

    public FillAdapter(Activity activity, List<T> rows) {
        this.activity = new WeakReference<>(activity);
        // Copies the rows so later edits to the caller's list have no effect here. The wrapper
        // from Arrays.asList is fixed-size, so the copy is also what lets add, remove and clear
        // work.
        this.rows = new ArrayList<>(rows);
    }

    public void addAll(Collection<? extends T> items) {
        rows.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        rows.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Pads the count with blank rows up to minRows while fill-screen is on. Before measurement
        // this is at least 1, so row 0 is always created and can be measured even with no data.
        // Example: 3 rows and minRows 8 give 8; with fill-screen off they give 3.
        return Math.max(rows.size(), fillScreenEnabled ? Math.max(minRows, 1) : 0);
    }

    @Override
    public T getItem(int i) {
        // Positions past the real rows are blank padding and yield null.
        return i < rows.size() ? rows.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        T item = getItem(i);
        // Blank rows get id 0, which is why items must not hash to 0.
        return item == null ? 0 : item.hashCode();
    }

    @Override
    public View getView(final int i, View view, final ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(getViewResource(), null);
        }

        // If blank items are not hidden, bindView receives a null item and must handle it.
        if (i >= rows.size() && invisibleBlankItemsEnabled) {
            view.setVisibility(View.INVISIBLE);

        } else {
            view.setVisibility(View.VISIBLE);
            bindView(parent.getContext(), i, getItem(i), view);

            // Measures only once, from row 0, and only while minRows is unset.
            if (fillScreenEnabled && minRows == -1 && i == 0) {
                // Measure the first row once it is laid out to know how many rows fit
                final View finalView = view;
                view.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removes itself first so the measurement runs on a single layout
                                // pass only.
                                finalView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                minRows = calcMinRows(finalView, parent);
                                // Redraws so getCount can add the padding rows just computed.
                                notifyDataSetChanged();
                            }
                        }
                );
            }
        }

        return view;
    }

    @Override
    public boolean isEmpty() {
        // Reports emptiness from the real rows, not from the padded count.
        return rows.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        // Blank padding rows are not clickable.
        return position < rows.size();
    }

    public void remove(T object) {
        rows.remove(object);
        notifyDataSetChanged();
    }

    public void replace(T[] rows) {
        replace(Arrays.asList(rows));
    }

    public void replace(Collection<? extends T> items) {
        rows.clear();
        rows.addAll(items);
        notifyDataSetChanged();
    }

    public void setFillScreenEnabled(boolean fillScreenEnabled) {
        this.fillScreenEnabled = fillScreenEnabled;
        notifyDataSetChanged();
    }

    public void setInvisibleBlankItemsEnabled(boolean invisibleBlankItemsEnabled) {
        this.invisibleBlankItemsEnabled = invisibleBlankItemsEnabled;
        notifyDataSetChanged();
    }

    /**
     * Binds one of the views provided by getViewResource(),
     * where the view corresponds to the element with the specified
     * position in this FillAdapter.
     *
     * @param i    the position in this FillAdapter
     * @param item the data item obtained from getItem(int)
     * @param view a view obtained from one of getViewResource()
     */
    protected abstract void bindView(Context context, int i, T item, View view);

    protected abstract int getViewResource();

    private int calcMinRows(View view, ViewGroup parent) {
        // Integer division truncates. Example: panel bottom 1200, parent top 200 and row height
        // 100 give 10 rows, minus one, so 9.
        return (int) Math.floor((UIUtil.getContentPanel(activity.get()).getBottom() - parent.getTop()) / view.getHeight()) - 1;
    }
}
