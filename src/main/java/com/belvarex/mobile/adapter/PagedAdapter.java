/*
 * Loads results one page at a time in a BackgroundTask and appends them as the user scrolls.
 * Asking getView for the row past the last result shows a shared loading panel and calls
 * loadNextPage. loadNextPage runs loadPage in work() and merges the page into results in done().
 * page, hasMore and isLoadingMore track progress. generation is bumped by loadFrom and reload, so
 * a load started before a reset is discarded instead of merging stale rows.
 */
package com.belvarex.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.nlnl.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class PagedAdapter<T> extends BaseAdapter {

    private final Context context;
    private final int containerResource;
    private final List<T> results;
    private final View loadingPanel;
    private final int resultsPerPage;
    /**
     * Index of the next page to request; it advances only after a successful merge.
     */
    private int page = 0;
    /**
     * While true, getCount adds one extra row for the loading panel. A short or null page, or an
     * IOException, clears it.
     */
    private boolean hasMore = true;
    private boolean isLoadingMore = false;
    /**
     * Each load captures this value; a mismatch in done() means loadFrom ran meanwhile.
     */
    private int generation = 0;

    public PagedAdapter(Context context, int containerResource, int resultsPerPage) {
        this.results = new ArrayList<T>();
        this.context = context;
        this.resultsPerPage = resultsPerPage;
        this.containerResource = containerResource;
        // createLoadingPanel is overridable and runs from this constructor, after context is set
        // but before any subclass field is initialized.
        this.loadingPanel = createLoadingPanel();
    }

    /**
     * Override to customize the loading panel shown while more data is being loaded.
     */
    protected View createLoadingPanel() {
        return LayoutInflater.from(context).inflate(R.layout.load_more_results, null);
    }

    public Context getContext() {
        return context;
    }

    public List<T> getData() {
        return results;
    }

    @Override
    public int getCount() {
        // Example: 20 results with more to come gives 21 rows, the last being the loading panel.
        return results.size() + (hasMore() ? 1 : 0);
    }

    @Override
    public T getItem(int position) {
        return position >= 0 && position < results.size()
                ? results.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected boolean hasMore() {
        return hasMore;
    }

    @Override
    public View getView(int i, View view, ViewGroup group) {
        if (i < results.size()) {
            // The loading panel is one shared view and must never be rebound as a result row, so a
            // fresh row is inflated instead.
            if (view == null || view == loadingPanel) {
                view = LayoutInflater.from(context).inflate(containerResource, group, false);
            }
            bind(view, getItem(i));

        } else {
            // Reaching the extra last row is what triggers paging; calls made while a load is
            // running are ignored by loadNextPage.
            loadNextPage();
            view = loadingPanel;
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;   // loading next page views, results
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        // The loading row has no item, so only result rows are clickable.
        return getItem(i) != null;
    }

    /**
     * Clears neither results nor the display. Rows already held at or beyond the new page are
     * overwritten as pages arrive, and any load in flight is discarded by the generation check.
     */
    public void loadFrom(int page) {
        this.page = page;
        this.hasMore = true;
        this.generation++;
    }

    public void reload() {
        this.results.clear();
        loadFrom(0);
        notifyDataSetChanged();
    }

    protected void onLoadSucceed(Context context) {
    }

    protected void onLoadFailed(Context context, Throwable throwable)  {
        LogIt.e(context, throwable);
    }

    public synchronized void loadNextPage() {
        if (!isLoadingMore) {
            isLoadingMore = true;

            new BackgroundTask() {

                List<T> nextPage;
                // Private copy of the flag. work() writes it, and done() publishes it to the
                // adapter only when generation still matches.
                boolean hasMore = PagedAdapter.this.hasMore;
                // Results from a load started before loadFrom are discarded.
                final int loadGeneration = generation;

                @Override
                public void work() {
                    try {
                        // Set nextPage before hasMore
                        nextPage = loadPage(page, resultsPerPage);
                        // Only a full page keeps paging. With resultsPerPage 20, a page of 20 rows
                        // keeps hasMore, while 13 rows or a null page ends it.
                        hasMore = nextPage != null && nextPage.size() == resultsPerPage;

                    } catch (IOException e) {
                        hasMore = false;
                        fail(e);
                    }
                }

                @Override
                public void done() {
                    // Cleared before the generation check so that a discarded load does not block
                    // the next one. The notify lets a visible loading row request again.
                    isLoadingMore = false;
                    if (loadGeneration != generation) {
                        notifyDataSetChanged();
                        return;
                    }
                    PagedAdapter.this.hasMore = hasMore;

                    if (!failed()) {
                        for (int i = 0; nextPage != null && i < nextPage.size(); i++) {
                            // Each row goes to its absolute slot. With resultsPerPage 20, item 3
                            // of page 2 lands at index 43, appended if results is shorter and
                            // otherwise replacing the existing row.
                            int where = page * resultsPerPage + i;
                            if (results.size() <= where) {
                                results.add(nextPage.get(i));
                            } else {
                                results.set(where, nextPage.get(i));
                            }
                        }

                        onLoadSucceed(context);
                        // After a failure page stays put and hasMore is false, so no loading row
                        // appears until loadFrom or reload resets it.
                        page++;

                    } else {
                        onLoadFailed(context, getException());
                    }
                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Loads the {@code page}th page of at most {@code resultsPerPage} results.
     * If fewer than {@code resultsPerPage} results are returned,
     * no more pages are loaded.
     */
    protected abstract List<T> loadPage(int page, int resultsPerPage) throws IOException;

    /**
     * Binds the given view to the given data.  The view is provided
     * by the hierarchy specified by the resource given in the
     * constructor.
     */
    protected abstract void bind(View view, T data);

}
