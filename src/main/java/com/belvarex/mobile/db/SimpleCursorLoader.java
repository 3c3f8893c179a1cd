/*
 * Gives a support-library loader one cursor from the app database, kept in the cursor field
 * between deliveries. loadInBackground runs the query off the main thread, and deliverResult swaps
 * in the new cursor and closes the one it replaces. onStartLoading hands back the kept cursor and
 * reloads only if the content changed or nothing is loaded yet. onCanceled and onReset close
 * cursors that no client will use, so each cursor is closed by this loader once it is dropped.
 */
package com.belvarex.mobile.db;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.belvarex.mobile.WWApplication;

import java.util.Map;

/**
 * Loads the cursor of a query on the app's database in the background. Placeholders "{key}"
 * still in the SQL are bound from the parameters, as DatabaseHelper.query does.
 */
public class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {

    private final String sql;

    private final Map<String, Object> parameters;

    private Cursor cursor;

    public SimpleCursorLoader(Context context, String sql, Map<String, Object> parameters) {
        super(context);
        this.sql = sql;
        this.parameters = parameters;
    }

    @Override
    public Cursor loadInBackground() {
        // A null result is passed on as is; deliverResult and the close checks all allow for it.
        Cursor result = WWApplication.getDatabase().query(sql, parameters);
        if (result != null) {
            // Fills the window here, off the main thread.
            result.getCount();
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        // After a reset no client takes results any more, so a late cursor is closed here instead
        // of being kept.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one was handed over, so the client never
        // holds a closed cursor; redelivering the same cursor from onStartLoading skips the close
        // because old == data.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // takeContentChanged reports a change flagged while the loader was stopped, so returning
        // to the screen reloads stale data.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
