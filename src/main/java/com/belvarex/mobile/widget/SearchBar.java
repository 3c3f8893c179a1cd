package com.belvarex.mobile.widget;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dratanex.util.UIUtil;
import com.belvarex.mobile.nlnl.R;

/**
 * Controller for the search bar layout.
 */
public class SearchBar {

    private EditText searchField;

    /**
     * constructs a new SearchBar.
     *
     * @param activity owning activity for the search bar layout
     */
    public SearchBar(Activity activity) {
        // The activity layout must contain searchField. Otherwise findViewById returns null and
        // every method here throws.
        searchField = (EditText) activity.findViewById(R.id.searchField);
    }

    /**
     * clear text from the search field.
     */
    public void clearSearch() {
        // Setting text fires any registered text watchers.
        searchField.setText("");
    }

    /**
     * returns the current text in the search field.
     *
     * @return search field text
     */
    public String getSearchText() {
        return searchField.getText().toString();
    }

    /**
     * hides keyboard if it's visible and associated with search field.
     */
    public void hideKeyboard() {
        UIUtil.hideKeyboard(searchField);
    }

    /**
     * sets the search field hint text in the search bar.
     *
     * @param resource resource id of the string to display as the search field hint
     */
    public void setSearchHint(int resource) {
        searchField.setHint(resource);
    }

    /**
     * sets the focus change listener for the search field.
     *
     * @param focusChangeListener focus change listener
     */
    public void setFocusListener(View.OnFocusChangeListener focusChangeListener) {
        // Replaces any previously set focus listener.
        searchField.setOnFocusChangeListener(focusChangeListener);
    }

    /**
     * sets a key listener callback for the search field.
     *
     * @param keyListener on key callback
     */
    public void setKeyListener(View.OnKeyListener keyListener) {
        // Replaces any previously set key listener.
        searchField.setOnKeyListener(keyListener);
    }

    /**
     * add a callback that notifies the caller of text changing events for the search field.
     *
     * @param textWatcher text watcher callback
     */
    public void setTextWatcher(TextWatcher textWatcher) {
        // Adds rather than replaces, so calling this twice keeps both watchers active.
        searchField.addTextChangedListener(textWatcher);
    }

}
